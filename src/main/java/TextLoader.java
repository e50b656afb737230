import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Reads a menu, text or settings file line by line, as UTF-8, from the jar or from an http://
 * address. A remote load runs on a thread of its own: status is 0 while it runs, 1 once the whole
 * body is in, -1 when the address cannot be reached or does not answer with the file, -2 when the
 * body cannot be read.
 */
public final class TextLoader implements Runnable {
    /**
     * Written by the loader thread and polled by others.
     */
    public static volatile int status;
    private static String text = "";
    private static int position;
    private static boolean eof;
    private static String url;
    private static Thread loader;
    private static HttpConnection connection;

    public static void open(String path) throws Exception {
        position = 0;
        eof = false;
        text = "";
        if (!path.startsWith("http://")) {
            // A jar file is read whole at once, so status is 1 on return and no thread is used.
            text = read(TextLoader.class.getResourceAsStream(path));
            status = 1;
            return;
        }

        url = path;
        status = 0;
        // loader, url and connection are single static slots. complete() must end one remote load
        // before the next one opens.
        loader = new Thread(new TextLoader());
        loader.start();
    }

    public void run() {
        try {
            connection = (HttpConnection)Connector.open(url);
            // Any answer but 200 counts as -1. The connection stays open until complete() closes
            // it.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                status = -1;
                return;
            }
        } catch (Exception e) {
            status = -1;
            return;
        }

        try {
            text = read(connection.openInputStream());
            status = 1;
        } catch (Exception e) {
            status = -2;
        }
    }

    /** Waits for the remote load to end and closes its connection; the body is then read as a file. */
    public static void complete() throws Exception {
        // Only valid after a remote open, since loader is null until the first one.
        loader.join();
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        // The body is decoded in one piece, so a UTF-8 character is never split across buffers.
        return new String(out.toByteArray(), "UTF-8");
    }

    /** The next line without its line end; at the end an empty line, and isEof() is then true. */
    public static String readLine() {
        int end = text.indexOf('\n', position);
        if (end == -1) {
            end = text.length();
        }
        // After the last line, position can pass the end. The min then yields an empty line
        // instead of throwing.
        String line = text.substring(Math.min(position, end), end);
        position = end + 1;
        // For "a\n", reading "a" leaves position at 2 out of 2, so eof is already true.
        eof = position >= text.length();
        // Strips the '\r' of a "\r\n" line end.
        if (line.endsWith("\r")) {
            line = line.substring(0, line.length() - 1);
        }
        return line;
    }

    public static boolean isEof() {
        return eof;
    }

    public static void close() {
        text = "";
        position = 0;
    }
}
