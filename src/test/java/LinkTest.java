import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

import com.sun.net.httpserver.HttpServer;

public class LinkTest {
    private static HttpServer server;
    /**
     * Set from the message listener and read by the test's waitFor loop, so it is volatile.
     */
    private static volatile String request;

    /** Serves the remote part of the test book, at the addresses its main.mnu names. */
    @BeforeClass
    public static void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18765), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = path.equals("/tarmoq.mnu") ? "Sahifa\nhttp://127.0.0.1:18765/sahifa.txt\n"
                    : path.equals("/sahifa.txt") ? "Tarmoqdagi sahifa\n" : null;
            byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
            // For this server a length of 0 means a chunked body, so the 404 still ends with an
            // empty body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
            // Closing the body stream ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    @Test
    public void remoteMenuAndPageReadAsLocalOnes() throws Exception {
        Phone.start(false);
        // Moves the selection to the item at index 3, the remote menu.
        Phone.choose(3);
        // while the load runs, the reader waits in loadMenu too, with no items yet
        Phone.key(Phone.FIRE, () -> Phone.depth() == 1 && TextLayout.getCount() == 1);
        assertEquals("Sahifa", TextLayout.getSelectedText());
        // An offset above 0 shows that setText has laid out at least one row.
        Phone.key(Phone.FIRE, () -> Phone.at("loadText") && TextRenderer.getOffset() > 0);
        // rows is private and is read by reflection. Its first row is the served line, with its
        // line end stripped.
        assertEquals("Tarmoqdagi sahifa", ((java.util.Vector)Phone.get(TextRenderer.class, "rows")).elementAt(0));
    }

    @Test
    public void deadRemoteSubmenuShowsItsMessageThenTheMenuItWasChosenFrom() throws Exception {
        Phone.start(false);
        // Index 4 is the item whose submenu fails to load.
        Phone.choose(4);
        Phone.key(Phone.FIRE, () -> Phone.at("showMessage"));
        // Depth 0 with the same item selected, and a single loadMenu frame, show the reader is
        // back in the root menu's own call.
        Phone.key(Phone.RIGHT_SOFT, () -> Phone.at("loadMenu"));
        assertEquals(0, Phone.depth());
        assertEquals("O'lik", TextLayout.getSelectedText());
        assertEquals(1, Phone.frames("loadMenu"));
    }

    @Test
    public void linkListShowsTheChosenAddressInABoxThatOpensIt() throws Exception {
        // The test takes the opening of the address as a message whose text ends with that
        // address.
        Message.addListener((level, title, text, e) -> request = text);
        TextTest.openLongPage();
        Phone.key(Phone.LEFT_SOFT, () -> TextLayout.getCount() == 7 && Phone.at("loadText"));
        assertEquals("Sayt", TextLayout.getSelectedText());
        Phone.key(Phone.FIRE, () -> NDGE.display.getCurrent() instanceof TextBox);
        TextBox box = (TextBox)NDGE.display.getCurrent();
        assertEquals("http://127.0.0.1:18765/sayt", box.getString());
        // The commands are private, so they are read by reflection and passed straight to
        // commandAction.
        ReaderCanvas.instance.commandAction((javax.microedition.lcdui.Command)Phone.get(ReaderCanvas.class, "openCommand"), box);
        Phone.waitFor(() -> request != null && request.endsWith("http://127.0.0.1:18765/sayt"));
        ReaderCanvas.instance.commandAction((javax.microedition.lcdui.Command)Phone.get(ReaderCanvas.class, "backCommand"), box);
        Phone.waitFor(() -> NDGE.display.getCurrent() == ReaderCanvas.instance);
        // back leaves the list, whose scrollbar counts its seven rows, then the page
        Phone.key(Phone.RIGHT_SOFT, () -> Phone.number(Scrollbar.class, "total") != 7);
        Phone.key(Phone.RIGHT_SOFT, () -> Phone.at("loadMenu"));
        // the menu's own call shows its items again
        assertEquals(1, Phone.frames("loadMenu"));
        assertEquals("Uzun", TextLayout.getSelectedText());
    }
}
