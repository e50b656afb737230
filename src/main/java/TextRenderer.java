import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text in the bitmap font and lays out the text page: its lines, wrapped to the width, and
 * its images, scrolled by an offset that is the bottom edge of the view.
 */
public final class TextRenderer {
    /** The characters of the font, in the order of the cells of its glyph image. */
    private static String characters = "";
    /** Every pixel's alpha, row by row, of the glyph image: one cell a character. */
    private static int[] mask;
    private static int imageWidth;
    private static int cellWidth;
    private static int cellHeight;
    private static int[] glyphWidths;
    /**
     * Holds one coloured glyph image per colour, at the current scale. It is emptied when the font
     * or scale changes.
     */
    private static Hashtable coloured = new Hashtable();
    private static int scale = 1;
    private static int spacing;
    private static int color;
    /** Colour of the selected item in the menus drawn by TextLayout. */
    static int accentColor;
    private static Vector images = new Vector();
    /** The page's rows: a String for a line of text, an Image for an image. */
    private static Vector rows = new Vector();
    private static int left;
    private static int top;
    private static int width;
    private static int height;
    private static int textHeight;
    private static int offset;

    /** Reads path + ".png", the glyphs side by side in cells of one size, and path + ".txt", their characters. */
    public static void loadFont(String path) throws Exception {
        TextLoader.open(path + ".txt");
        characters = TextLoader.readLine();
        TextLoader.close();
        Image image = Image.createImage(path + ".png");
        imageWidth = image.getWidth();
        cellHeight = image.getHeight();
        // One cell per character: a 960 px image with 96 characters gives cells of 10. The
        // character line must not be empty.
        cellWidth = imageWidth / characters.length();
        mask = new int[imageWidth * cellHeight];
        image.getRGB(mask, 0, imageWidth, 0, 0, imageWidth, cellHeight);
        glyphWidths = new int[characters.length()];
        for (int i = 0; i < mask.length; i++) {
            // Only the alpha, 0..255, is kept; the font's colour comes from setColor.
            mask[i] >>>= 24;
            int column = i % imageWidth;
            if (mask[i] != 0) {
                // A glyph is as wide as its rightmost opaque column plus 1. With cells of 10,
                // column 37 is cell 3, which gets a width of at least 8.
                glyphWidths[column / cellWidth] = Math.max(glyphWidths[column / cellWidth], column % cellWidth + 1);
            }
        }
        for (int i = 0; i < glyphWidths.length; i++) {
            // A blank glyph, such as the space, takes half a cell.
            if (glyphWidths[i] == 0) {
                glyphWidths[i] = cellWidth / 2;
            }
        }
        coloured.clear();
    }

    public static void setScale(int n) {
        scale = n;
        // Cached images at the old size would be drawn wrongly, so they are dropped.
        coloured.clear();
    }

    public static void setSpacing(int px) {
        spacing = px;
    }

    public static void setColor(int c) {
        color = c;
    }

    public static void setAccentColor(int c) {
        accentColor = c;
    }

    public static int getFontHeight() {
        return cellHeight * scale;
    }

    private static int glyph(char c) {
        int index = characters.indexOf(c);
        // A character not in the font is drawn as '?'. A font without '?' then throws on the -1
        // index.
        return index != -1 ? index : characters.indexOf('?');
    }

    public static int stringWidth(String s) {
        int total = 0;
        for (int i = 0; i < s.length(); i++) {
            // spacing follows every character, the last one included.
            total += glyphWidths[glyph(s.charAt(i))] * scale + spacing;
        }
        return total;
    }

    /** Draws s with its top-left corner at x, y, in the colour of setColor. */
    public static void drawString(String s, int x, int y) {
        // Hashtable keys must be objects, so the int colour is wrapped.
        Integer key = new Integer(color);
        Image font = (Image)coloured.get(key);
        if (font == null) {
            int[] pixels = new int[mask.length];
            for (int i = 0; i < mask.length; i++) {
                pixels[i] = mask[i] << 24 | color & 0xFFFFFF;
            }
            font = Image.createRGBImage(pixels, imageWidth, cellHeight, true);
            if (scale != 1) {
                // The image is scaled after colouring, so the cached image is already at the
                // current scale.
                font = ImageUtil.resize(font, imageWidth * scale, cellHeight * scale);
            }
            coloured.put(key, font);
        }
        for (int i = 0; i < s.length(); i++) {
            int index = glyph(s.charAt(i));
            // The source x is the cell's left edge in the scaled image: index 3, cell 10 and scale
            // 2 give 60.
            ReaderCanvas.graphics.drawRegion(font, index * cellWidth * scale, 0, glyphWidths[index] * scale, cellHeight * scale, 0, x, y, Graphics.TOP | Graphics.LEFT);
            x += glyphWidths[index] * scale + spacing;
        }
    }

    /** The lines of s, broken at '\r' and between words so that each fits width. */
    public static Vector wrap(String s, int width) {
        Vector lines = new Vector();
        int start = 0;
        do {
            // Only '\r' breaks lines here. A '\n' is treated as an ordinary character.
            int end = s.indexOf('\r', start);
            if (end == -1) {
                end = s.length();
            }
            String line = "";
            int word = start;
            while (word < end) {
                int next = s.indexOf(' ', word);
                // A space past this line's break belongs to a later line.
                if (next == -1 || next > end) {
                    next = end;
                }
                String joined = line.length() == 0 ? s.substring(word, next) : line + " " + s.substring(word, next);
                // The first word on a line is always taken, even when too wide. The loop below
                // then cuts it.
                if (stringWidth(joined) <= width || line.length() == 0) {
                    line = joined;
                } else {
                    lines.addElement(line);
                    line = s.substring(word, next);
                }
                // A word wider than the line is cut where it no longer fits.
                while (stringWidth(line) > width && line.length() > 1) {
                    int cut = line.length() - 1;
                    // At least one character stays on each cut line, so the loop always moves on.
                    while (cut > 1 && stringWidth(line.substring(0, cut)) > width) {
                        cut--;
                    }
                    lines.addElement(line.substring(0, cut));
                    line = line.substring(cut);
                }
                // Skips the space. Two spaces in a row give an empty word, which joins as an extra
                // space.
                word = next + 1;
            }
            lines.addElement(line);
            start = end + 1;
        } while (start < s.length());
        return lines;
    }

    public static void reset() {
        images.removeAllElements();
        rows.removeAllElements();
        textHeight = 0;
        offset = 0;
    }

    public static void addImage(Image image) {
        images.addElement(image);
    }

    public static void setBounds(int x, int y, int w, int h) {
        left = x;
        top = y;
        width = w;
        height = h;
    }

    /** Lays out the '\r'-separated lines; a line "[IMG n]" stands for the n-th image added. Returns the height. */
    public static int setText(String content) {
        rows.removeAllElements();
        textHeight = 0;
        Vector lines = wrap(content, width);
        for (int i = 0; i < lines.size(); i++) {
            String line = (String)lines.elementAt(i);
            if (line.startsWith("[IMG ") && line.endsWith("]")) {
                // n counts from 0 in addImage order. The marker is matched after wrapping, so it
                // must fit the width on one line.
                Image image = (Image)images.elementAt(Integer.parseInt(line.substring(5, line.length() - 1)));
                rows.addElement(image);
                textHeight += image.getHeight();
            } else {
                rows.addElement(line);
                textHeight += getFontHeight();
            }
        }
        // The view starts at the top: its bottom edge is height, or textHeight if the text is
        // shorter.
        offset = Math.min(height, textHeight);
        return textHeight;
    }

    public static void paint() {
        Graphics g = ReaderCanvas.graphics;
        // Rows start above top by the part scrolled out. With height 100 and offset 250, y starts
        // at top - 150.
        int y = top - Math.max(offset - height, 0);
        for (int i = 0; i < rows.size() && y < top + height; i++) {
            Object row = rows.elementAt(i);
            int rowHeight = row instanceof Image ? ((Image)row).getHeight() : getFontHeight();
            // Rows wholly above the view are not drawn but still move y down.
            if (y + rowHeight > top) {
                if (row instanceof Image) {
                    g.drawImage((Image)row, left, y, Graphics.TOP | Graphics.LEFT);
                } else {
                    drawString((String)row, left, y);
                }
            }
            y += rowHeight;
        }
    }

    /** The bottom edge of the view, in pixels from the top of the text. */
    public static int getOffset() {
        return offset;
    }

    public static void scrollDown(int px) {
        offset = Math.min(offset + px, textHeight);
    }

    public static void scrollUp(int px) {
        // offset stays between min(height, textHeight) and textHeight.
        offset = Math.max(offset - px, Math.min(height, textHeight));
    }
}
