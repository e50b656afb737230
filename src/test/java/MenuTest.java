/*
 * Checks how the reader moves through menus, with Phone driving it: going back from a submenu,
 * scrolling a 30-row submenu by keys and by dragging, selecting and opening a row by taps, and the
 * exit prompt. offset() rebuilds the scroll position in pixels from the two parts that
 * TextLayout.select stores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
    /**
     * For example, with rowHeight 20, firstRow 5 and rowOffset 7 this gives 107.
     */
    private static int offset() throws Exception {
        return TextLayout.firstRow * Phone.number(ReaderCanvas.class, "rowHeight") + TextLayout.rowOffset;
    }

    private static void openSubmenu() throws Exception {
        // The item at index 2 opens the submenu.
        Phone.choose(2);
        Phone.key(Phone.FIRE, () -> Phone.depth() == 1 && Phone.at("loadMenu"));
    }

    @Test
    public void backReturnsToTheParentOnItsItemAndForgetsTheSubmenusSelection() throws Exception {
        Phone.start(false);
        openSubmenu();
        assertEquals("Bo'lim", ((String[])Phone.get(ReaderCanvas.class, "menuTitles"))[1]);
        assertEquals(30, TextLayout.getCount());
        Phone.key(Phone.DOWN, () -> TextLayout.getSelectedIndex() == 1);
        // '#' works as back here.
        Phone.key('#', () -> Phone.depth() == 0 && Phone.at("loadMenu"));
        assertEquals("Bo'lim", TextLayout.getSelectedText());
        // back returns to the root menu's own call
        assertEquals(1, Phone.frames("loadMenu"));
        Phone.key(Phone.FIRE, () -> Phone.depth() == 1 && Phone.at("loadMenu"));
        // The submenu opens again on row 0.
        assertEquals(0, TextLayout.getSelectedIndex());
    }

    @Test
    public void longMenuScrollsWithTheSelectionAndByDragging() throws Exception {
        Phone.start(false);
        openSubmenu();
        int rowHeight = Phone.number(ReaderCanvas.class, "rowHeight");
        int view = Phone.number(TextLayout.class, "height");
        // The offset at which the bottom of row 29 meets the bottom of the view. With rowHeight 20
        // and a 200 px view it is 400.
        int end = 30 * rowHeight - view;
        // the once-a-second clock refresh leaves the scrollbar's thumb in place
        Thread.sleep(1100);
        assertEquals(Phone.number(Scrollbar.class, "barColor"), Phone.pixel(ReaderCanvas.instance.getWidth() - 2, Phone.number(TextLayout.class, "top") + 1));
        // each press lands on a row other than the selected one, which it would open
        Phone.drag(50, 150, 50, () -> offset() == 100);
        Phone.drag(50, 60, 200, () -> offset() == 0);
        for (int i = TextLayout.getSelectedIndex() + 1; i < 30; i++) {
            final int index = i;
            Phone.key(Phone.DOWN, () -> TextLayout.getSelectedIndex() == index);
            // the selected row is kept in view
            assertTrue(offset() <= i * rowHeight && (i + 1) * rowHeight <= offset() + view);
        }
        assertEquals(end, offset());
        // Dragging 100 px down moves the view 100 px back.
        Phone.drag(50, 40, 140, () -> offset() == end - 100);
        // dragging past the end pins the view to the last page
        Phone.drag(50, 160, 40, () -> offset() == end);
    }

    @Test
    public void tapSelectsARowAndASecondTapOpensIt() throws Exception {
        Phone.start(false);
        int rowHeight = Phone.number(ReaderCanvas.class, "rowHeight");
        // The middle of row 1 while the list is scrolled to its top.
        int y = Phone.number(TextLayout.class, "top") + rowHeight * 3 / 2;
        ReaderCanvas.instance.pointerPressed(50, y);
        Phone.waitFor(() -> TextLayout.getSelectedIndex() == 1);
        ReaderCanvas.instance.pointerReleased(50, y);
        Thread.sleep(100);
        // Still in loadMenu, so the first tap only selected the row.
        assertTrue(Phone.at("loadMenu"));
        ReaderCanvas.instance.pointerPressed(50, y);
        Phone.waitFor(() -> Phone.at("loadText"));
    }

    @Test
    public void exitPromptAnsweredNoStaysAndHaEndsTheMidlet() throws Exception {
        Phone.start(false);
        // Right soft opens the prompt, and a second right soft answers no.
        Phone.key(Phone.RIGHT_SOFT, () -> Phone.at("confirm"));
        Phone.key(Phone.RIGHT_SOFT, () -> Phone.at("loadMenu"));
        assertEquals(NDGE.midlet, MIDletBridge.getCurrentMIDlet());
        // Index 5 is the exit item. Fire opens its prompt and left soft answers yes.
        Phone.choose(5);
        Phone.key(Phone.FIRE, () -> Phone.at("confirm"));
        // the ended MIDlet's thread waits for a repaint that no longer comes
        ReaderCanvas.instance.keyPressed(Phone.LEFT_SOFT);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != NDGE.midlet);

    }
}
