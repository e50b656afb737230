import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The reader's MIDlet: keeps its Display and itself where ReaderCanvas reads them, and shows the
 * canvas.
 */
public class NDGE extends MIDlet {
    public static Display display;
    public static NDGE midlet;
    private ReaderCanvas canvas;

    protected void startApp() {
        // After a pause the same canvas is shown again; its thread goes on where it was.
        if (canvas == null) {
            // Both are set before the canvas is built, so they are in place whenever ReaderCanvas
            // reads them.
            display = Display.getDisplay(this);
            midlet = this;
            canvas = new ReaderCanvas();
        }
        display.setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // This tells the platform the MIDlet has ended. Nothing else is released here.
        notifyDestroyed();
    }
}
