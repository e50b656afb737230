/**
 * Finds the phone's soft key codes from the key names it gives. Where it names none, the common
 * codes -6 (left) and -7 (right) stand.
 */
public final class SoftKeys {
    /**
     * Every candidate is tried in order, and a later match overwrites an earlier one.
     */
    private static final int[] CANDIDATES = {-6, -7, -21, -22, 21, 22, -202, -203, -1, -4, 57345, 57346};
    private static int leftSoftKey = -6;
    private static int rightSoftKey = -7;

    public static void detect() {
        for (int i = 0; i < CANDIDATES.length; i++) {
            String name;
            try {
                // getKeyName throws for a code that is not a key on this phone. Those codes, and a
                // missing name, are skipped.
                name = ReaderCanvas.instance.getKeyName(CANDIDATES[i]).toUpperCase();
            } catch (Exception e) {
                continue;
            }
            if (name.indexOf("SOFT") != -1) {
                // "1" or "LEFT" is checked first, so a name holding both markers counts as left.
                if (name.indexOf('1') != -1 || name.indexOf("LEFT") != -1) {
                    leftSoftKey = CANDIDATES[i];
                } else if (name.indexOf('2') != -1 || name.indexOf("RIGHT") != -1) {
                    rightSoftKey = CANDIDATES[i];
                }
            }
        }
    }

    public static int getLeftSoftKey() {
        return leftSoftKey;
    }

    public static int getRightSoftKey() {
        return rightSoftKey;
    }
}
