import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.microemu.app.Headless;

/** Starts the reader in MicroEmulator's headless device and drives it as the phone does. */
final class Phone {
    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * MIDP key codes as the emulator sends them. The soft keys match SoftKeys' defaults.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Starts the MIDlet as a new VM would, skips the splash and answers the sound question. */
    static void start(boolean sound) throws Exception {
        Thread old = thread();
        if (old != null) {
            // The reader's loops never end by themselves: the phone ends the whole VM.
            old.stop();
            old.join();
        }
        set(ReaderCanvas.class, "menuDepth", 0);
        set(ReaderCanvas.class, "menuSelection", new int[51]);
        set(ImageUtil.class, "player", null);
        Object canvas = ReaderCanvas.instance;
        // The emulator runs on a thread of its own, so the test goes on meanwhile.
        new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "NDGE"})).start();
        // A new instance marks the new MIDlet's canvas.
        waitFor(() -> ReaderCanvas.instance != canvas);
        // '0' is pressed until the sound question shows.
        key('0', () -> at("confirm"));
        // the logo stays 1.5 s: a press that long unanswered is not lost, so it is not pressed again
        ReaderCanvas.instance.keyPressed(sound ? LEFT_SOFT : RIGHT_SOFT);
        waitFor(() -> at("loadMenu"));
        ReaderCanvas.instance.keyReleased(sound ? LEFT_SOFT : RIGHT_SOFT);
    }

    /** The reader's own thread. */
    static Thread thread() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // The reader's thread is found by its stack, since nothing else names it.
            if (Arrays.toString(thread.getStackTrace()).contains("ReaderCanvas.run(")) {
                return thread;
            }
        }
        return null;
    }

    private static final java.util.List<String> SCREENS = Arrays.asList("loadMenu", "loadText", "confirm", "showMessage", "run");
    private static final java.util.List<String> LOOPS = Arrays.asList("sleep", "pollTouchZone", "paintMenu", "paintText");

    /**
     * True while the reader shows the screen of its method (loadMenu, loadText, confirm or
     * showMessage) and waits in its loop: loaded, drawn, the keys of the screen before cleared.
     * The wait for a remote load sleeps in loadMenu and loadText too.
     */
    static boolean at(String method) {
        Thread thread = thread();
        StackTraceElement[] stack = thread == null ? new StackTraceElement[0] : thread.getStackTrace();
        for (int i = 0; i < stack.length; i++) {
            // The innermost screen method decides. Its callee on the stack shows whether it is
            // waiting in its loop.
            if (stack[i].getClassName().equals("ReaderCanvas") && SCREENS.contains(stack[i].getMethodName())) {
                return stack[i].getMethodName().equals(method)
                        && (method.equals("showMessage") || i > 0 && LOOPS.contains(stack[i - 1].getMethodName()));
            }
        }
        return false;
    }

    /** How many calls of the method the reader's thread is in. */
    static int frames(String method) {
        return (int)Arrays.stream(thread().getStackTrace()).filter(frame -> frame.getMethodName().equals(method)).count();
    }

    /** The colour of a pixel that the reader has drawn. */
    static int pixel(int x, int y) throws Exception {
        Field buffer = javax.microedition.lcdui.game.GameCanvas.class.getDeclaredField("offscreenBuffer");
        buffer.setAccessible(true);
        int[] rgb = new int[1];
        ((javax.microedition.lcdui.Image)buffer.get(ReaderCanvas.instance)).getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is dropped so the value compares with the colours given to setColor.
        return rgb[0] & 0xffffff;
    }

    static void waitFor(Condition condition) throws Exception {
        // Gives the reader 10 s. The failure message shows where its thread is stuck.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("the reader stays at " + Arrays.toString(thread().getStackTrace()));
            }
            Thread.sleep(5);
        }
    }

    /**
     * Holds the key until the reader shows its effect, then lets go and waits for the pass that
     * read it to end.
     * A press that lands while a pass clears the keys of the one before is lost, as on the phone:
     * it is pressed again.
     */
    static void key(int code, Condition effect) throws Exception {
        // Up to 5 presses, each held for at most 3 s, then a last 10 s wait.
        for (int attempt = 0; attempt < 5; attempt++) {
            ReaderCanvas.instance.keyPressed(code);
            long end = System.currentTimeMillis() + 3000;
            while (!effect.holds() && System.currentTimeMillis() < end) {
                Thread.sleep(5);
            }
            ReaderCanvas.instance.keyReleased(code);
            // pressedKey back at 0 means the reader has taken the release.
            waitFor(() -> number(ReaderCanvas.class, "pressedKey") == 0);
            if (effect.holds()) {
                return;
            }
        }
        waitFor(effect);
    }

    /** Moves the selection down from the first item to the item-th. */
    static void choose(int item) throws Exception {
        // item counts from 1 below the first item. Each step waits for its index, so no press is
        // lost.
        for (int i = 1; i <= item; i++) {
            final int index = i;
            key(DOWN, () -> TextLayout.getSelectedIndex() == index);
        }
    }

    static int depth() throws Exception {
        return number(ReaderCanvas.class, "menuDepth");
    }

    static void drag(int x, int fromY, int toY, Condition effect) throws Exception {
        ReaderCanvas.instance.pointerPressed(x, fromY);
        // The pause lets the reader see the press before the drag.
        Thread.sleep(50);
        ReaderCanvas.instance.pointerDragged(x, toY);
        waitFor(effect);
        ReaderCanvas.instance.pointerReleased(x, toY);
        Thread.sleep(50);
    }

    static Object get(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // Only static fields: get has no instance to read from.
        return field.get(null);
    }

    static int number(Class<?> owner, String name) throws Exception {
        return ((Integer)get(owner, name)).intValue();
    }

    static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
