import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** Images from the jar and the changes made to them, and the music's player. */
public final class ImageUtil {
    /**
     * The one player: loadSound replaces it and playSound starts the last one loaded. Calling
     * playSound before any loadSound throws a NullPointerException.
     */
    private static Player player;

    public static Image loadImage(String path) throws IOException {
        return Image.createImage(path);
    }

    private static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    /** The image scaled to exactly w x h. */
    public static Image resize(Image image, int w, int h) {
        int[] from = pixels(image);
        int[] to = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Nearest neighbour: the source row is y * height / h and the column is x * width
                // / w, both truncated. Widening 10 px to 20 maps x = 5 to column 2.
                to[y * w + x] = from[y * image.getHeight() / h * image.getWidth() + x * image.getWidth() / w];
            }
        }
        return Image.createRGBImage(to, w, h, true);
    }

    /** The image made see-through: each pixel keeps alpha / 255 of its opacity. */
    public static Image blend(Image image, int alpha) {
        int[] rgb = pixels(image);
        for (int i = 0; i < rgb.length; i++) {
            // The shift with >>> keeps the old alpha in 0..255. alpha is taken as 0..255, so 128
            // turns an opaque pixel into 255 * 128 / 255 = 128.
            rgb[i] = ((rgb[i] >>> 24) * alpha / 255) << 24 | rgb[i] & 0xFFFFFF;
        }
        return Image.createRGBImage(rgb, image.getWidth(), image.getHeight(), true);
    }

    /** A copy with every pixel's alpha set to alpha. */
    public static Image fade(Image image, int alpha) {
        int[] rgb = pixels(image);
        for (int i = 0; i < rgb.length; i++) {
            // alpha must be 0..255: any higher bits are shifted out of the int.
            rgb[i] = alpha << 24 | rgb[i] & 0xFFFFFF;
        }
        return Image.createRGBImage(rgb, image.getWidth(), image.getHeight(), true);
    }

    /** Lays the see-through colour argb over the area. */
    public static void fillAlpha(Graphics g, int x, int y, int w, int h, int argb) {
        int[] rgb = new int[w * h];
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = argb;
        }
        g.drawRGB(rgb, 0, w, x, y, w, h, true);
    }

    /** A player for the jar's sound file name, its type from the extension. */
    public static void loadSound(String name) throws Exception {
        // A name with no '.' gives lastIndexOf -1, so the whole name becomes the extension.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String type = "audio/" + extension;
        if (extension.equals("mid")) {
            type = "audio/midi";
        } else if (extension.equals("wav")) {
            type = "audio/x-wav";
        } else if (extension.equals("mp3")) {
            type = "audio/mpeg";
        }
        // The name is taken from the jar's root.
        player = Manager.createPlayer(ImageUtil.class.getResourceAsStream("/" + name), type);
    }

    public static void playSound() throws Exception {
        player.start();
    }
}
