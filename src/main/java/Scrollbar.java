import javax.microedition.lcdui.Graphics;

/**
 * A 4 px wide scrollbar. position is the far end of what is shown and visible how much is shown,
 * both out of total: the thumb is visible / total of the height and ends at position / total.
 */
public final class Scrollbar {
    private static int left;
    private static int top;
    private static int height;
    private static int visible;
    private static int position;
    private static int total;
    private static Graphics graphics;
    private static int barColor;
    private static int backColor;

    public static void init(int x, int y, int h, int visibleCount, int positionCount, int totalCount, Graphics g) {
        left = x;
        top = y;
        height = h;
        visible = visibleCount;
        position = positionCount;
        total = totalCount;
        graphics = g;
    }

    public static void setColors(int bar, int back) {
        barColor = bar;
        backColor = back;
    }

    public static void setPosition(int p) {
        position = p;
    }

    public static void paint() {
        graphics.setColor(backColor);
        graphics.fillRect(left, top, 4, height);
        // total must be above 0. position is capped at total. With height 100, total 50 and
        // position 25, the thumb ends at 50.
        int end = Math.min(position, total) * height / total;
        // The thumb is at least 2 px: 1 visible out of 1000 over 100 px gives 0, which becomes 2.
        int thumb = Math.max(visible * height / total, 2);
        graphics.setColor(barColor);
        // The thumb is cut to end so it never starts above top. With end 1 and thumb 2, 1 px is
        // drawn from top.
        graphics.fillRect(left, top + Math.max(end - thumb, 0), 4, Math.min(thumb, end));
    }
}
