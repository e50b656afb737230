/*
 * Starts the emulated phone with the sound question answered no and then yes, checking the root
 * menu's title, item count and first selection, and whether ImageUtil's player is absent or
 * playing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest {
    @Test
    public void soundAnsweredNoGoesOnToTheRootMenuWithoutMusic() throws Exception {
        // False answers no to the sound question, so no music player should be made.
        Phone.start(false);
        assertEquals("Menu", ((String[])Phone.get(ReaderCanvas.class, "menuTitles"))[0]);
        // The test book's main.mnu: six items, its last target with no line end.
        assertEquals(6, TextLayout.getCount());
        assertEquals("Qisqa", TextLayout.getSelectedText());
        assertNull(Phone.get(ImageUtil.class, "player"));
    }

    @Test
    public void soundAnsweredHaPlaysTheMusic() throws Exception {
        Phone.start(true);
        assertEquals(Player.STARTED, ((Player)Phone.get(ImageUtil.class, "player")).getState());
    }
}
