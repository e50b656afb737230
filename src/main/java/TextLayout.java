import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The list that menus and the link list are drawn with: one row a title, a selection kept in
 * view, scrolled by firstRow and rowOffset.
 */
public final class TextLayout {
    /** The first row in view. */
    public static int firstRow;
    /** The pixels of the first row scrolled out above the view. */
    public static int rowOffset;
    private static Vector items = new Vector();
    /**
     * Starts at 1 so select and tap never divide by zero before setRowHeight. It must stay above
     * 0.
     */
    private static int rowHeight = 1;
    private static int left;
    private static int top;
    private static int width;
    private static int height;
    private static int selected;
    private static int activated;
    private static int fillColor;
    private static int borderColor;
    private static int textColor;
    private static int itemColor;

    public static void clear() {
        items.removeAllElements();
        selected = 0;
        activated = 0;
        firstRow = 0;
        rowOffset = 0;
    }

    public static void add(String title) {
        items.addElement(title);
    }

    public static int getCount() {
        return items.size();
    }

    public static int getHeight() {
        return items.size() * rowHeight;
    }

    public static void setRowHeight(int h) {
        rowHeight = h;
    }

    public static void setBounds(int x, int y, int w, int h) {
        left = x;
        top = y;
        width = w;
        height = h;
    }

    /** text: the colour the text is drawn in after the list; item: the items' colour. The selected item takes the accent colour. */
    public static void setTextColors(int text, int item) {
        textColor = text;
        itemColor = item;
    }

    public static void setHighlightColors(int fill, int border) {
        fillColor = fill;
        borderColor = border;
    }

    /** Selects row i and scrolls the least that brings it into view. */
    public static void select(int i) {
        selected = i;
        // The pixels scrolled: rowHeight 20, firstRow 3 and rowOffset 5 give 65.
        int offset = firstRow * rowHeight + rowOffset;
        if (i * rowHeight < offset) {
            offset = i * rowHeight;
        } else if ((i + 1) * rowHeight > offset + height) {
            // The row's bottom meets the view's bottom. With height 100 and rowHeight 20,
            // selecting row 6 from offset 0 gives 140 - 100 = 40.
            offset = (i + 1) * rowHeight - height;
        }
        // Splits the pixel offset back into a whole row and a remainder: 65 becomes row 3 plus 5
        // px.
        firstRow = offset / rowHeight;
        rowOffset = offset - firstRow * rowHeight;
    }

    public static void moveUp() {
        // select does not check bounds. moveUp and moveDown keep the selection in 0..count - 1,
        // and an empty list never moves.
        if (selected > 0) {
            select(selected - 1);
        }
    }

    public static void moveDown() {
        if (selected < items.size() - 1) {
            select(selected + 1);
        }
    }

    public static int getSelectedIndex() {
        return selected;
    }

    public static String getSelectedText() {
        return (String)items.elementAt(selected);
    }

    /** A tap on a row selects it; a tap on the row already selected activates it. */
    public static void tap(int x, int y) {
        if (x < left || x >= left + width || y < top || y >= top + height) {
            return;
        }
        // The row under the tap, counted from the top of the whole list rather than the view.
        int row = (y - top + firstRow * rowHeight + rowOffset) / rowHeight;
        if (row == selected) {
            activated = 1;
        } else if (row < items.size()) {
            selected = row;
        }
    }

    /** 1 after a tap on the selected row, until update(). */
    public static int getActivated() {
        return activated;
    }

    public static void update() {
        activated = 0;
    }

    private static int rowTop(int row) {
        return top + (row - firstRow) * rowHeight - rowOffset;
    }

    public static void paintBackground() {
        Graphics g = ReaderCanvas.graphics;
        // The clip cuts a highlight that is partly scrolled out at the list's edges. The whole
        // screen is restored afterwards.
        g.setClip(left, top, width, height);
        g.setColor(fillColor);
        // drawRect covers w + 1 by h + 1 pixels, so one less keeps the outline inside the row.
        g.fillRect(left, rowTop(selected), width - 1, rowHeight - 1);
        g.setColor(borderColor);
        g.drawRect(left, rowTop(selected), width - 1, rowHeight - 1);
        g.setClip(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);
    }

    public static void paintItems() {
        ReaderCanvas.graphics.setClip(left, top, width, height);
        // Stops at the first row that starts below the view.
        for (int row = firstRow; row < items.size() && rowTop(row) < top + height; row++) {
            TextRenderer.setColor(row == selected ? TextRenderer.accentColor : itemColor);
            // The text is centred vertically in its row.
            TextRenderer.drawString((String)items.elementAt(row), left + 3, rowTop(row) + (rowHeight - TextRenderer.getFontHeight()) / 2);
        }
        // Drawing items changed the colour, so the text colour is put back.
        TextRenderer.setColor(textColor);
        ReaderCanvas.graphics.setClip(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);
    }
}
