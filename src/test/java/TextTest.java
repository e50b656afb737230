/*
 * Drives the emulated reader through key presses and drags on a long page, waiting after each
 * input until a condition on the scroll offset or the menu holds. openLongPage selects the second
 * menu item, opens it and stores the first offset and the full text height in static fields, which
 * each test then uses as its page step, its top and its end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TextTest {
    /**
     * Offset right after the page loads; also the top that '3' returns to and the step RIGHT must
     * cover.
     */
    private static int page;
    private static int textHeight;

    /** Opens the test book's long page: forty lines with an image. */
    static void openLongPage() throws Exception {
        Phone.start(false);
        // DOWN moves the menu selection to the second item, which opens the long page.
        Phone.key(Phone.DOWN, () -> TextLayout.getSelectedIndex() == 1);
        Phone.key(Phone.FIRE, () -> Phone.at("loadText") && TextRenderer.getOffset() > 0);
        page = TextRenderer.getOffset();
        textHeight = Phone.number(TextRenderer.class, "textHeight");
    }

    /** Lets a key be held for a tenth of a second. */
    private static boolean held() throws InterruptedException {
        Thread.sleep(100);
        return true;
    }

    @Test
    public void longPageScrollsByLineByPageToTheEndAndToTheTop() throws Exception {
        openLongPage();
        assertEquals(220 - 40, page);
        Vector rows = (Vector)Phone.get(TextRenderer.class, "rows");
        assertTrue(rows.elementAt(5) instanceof Image);
        // Forty font-height rows plus 30 more pixels give the full height, which '9' must reach
        // exactly.
        assertEquals(40 * TextRenderer.getFontHeight() + 30, textHeight);
        Phone.key(Phone.DOWN, () -> TextRenderer.getOffset() > page);
        int line = TextRenderer.getOffset();
        Phone.key(Phone.RIGHT, () -> TextRenderer.getOffset() >= line + page);
        Phone.key(Phone.UP, () -> TextRenderer.getOffset() < line + page);
        Phone.key('9', () -> TextRenderer.getOffset() == textHeight);
        // At the end, a held DOWN must leave the offset at textHeight; LEFT at the top likewise
        // stays put.
        Phone.key(Phone.DOWN, TextTest::held);
        assertEquals(textHeight, TextRenderer.getOffset());
        Phone.key('3', () -> TextRenderer.getOffset() == page);
        Phone.key(Phone.LEFT, TextTest::held);
        assertEquals(page, TextRenderer.getOffset());
        Phone.drag(50, 150, 50, () -> TextRenderer.getOffset() == page + 100);
        Phone.key(Phone.RIGHT_SOFT, () -> Phone.at("loadMenu"));
        assertEquals("Uzun", TextLayout.getSelectedText());
    }

    @Test
    public void autoScrollChangesSpeedRunsToTheEndAndStopsThere() throws Exception {
        openLongPage();
        Phone.key(Phone.FIRE, () -> TextRenderer.getOffset() > page);
        // while it runs, down is a step faster and a drag a step slower
        int speed = Phone.number(ReaderCanvas.class, "autoScrollSpeed");
        Phone.key(Phone.DOWN, () -> Phone.number(ReaderCanvas.class, "autoScrollSpeed") == speed + 1);
        Phone.drag(50, 50, 150, () -> Phone.number(ReaderCanvas.class, "autoScrollSpeed") == speed);
        Phone.waitFor(() -> TextRenderer.getOffset() == textHeight);
        // stopped: up scrolls a line again instead of changing the speed
        Phone.key(Phone.UP, () -> TextRenderer.getOffset() < textHeight);
    }
}
