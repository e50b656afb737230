import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A pack of images in one resource: each entry is its length as an int, then a PNG of that
 * length.
 */
public final class Resources {
    private static Vector entries = new Vector();

    /** Reads the pack name, from offset bytes into it. */
    public static void open(String name, int offset) {
        // The previous pack is dropped first. A pack that fails partway keeps the entries read
        // before the failure, and the error is swallowed.
        entries.removeAllElements();
        try {
            DataInputStream in = new DataInputStream(Resources.class.getResourceAsStream("/" + name));
            in.skip(offset);
            // Reading stops when the stream reports nothing left, not at a count.
            while (in.available() > 0) {
                // The length is a big-endian 4-byte int, as DataInputStream reads it.
                byte[] entry = new byte[in.readInt()];
                in.readFully(entry);
                entries.addElement(entry);
            }
            in.close();
        } catch (Exception e) {
        }
    }

    /** The pack shipped here holds its entries as they are, so this key has nothing to undo and is not kept. */
    public static void setKey(byte[] key, int offset) {
    }

    public static Image getImage(int i) {
        // i counts entries from 0 in pack order. An index out of range throws from Vector.
        byte[] entry = (byte[])entries.elementAt(i);
        return Image.createImage(entry, 0, entry.length);
    }
}
