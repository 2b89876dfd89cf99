package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import harness.Emu;

@RunWith(Emu.Runner.class)
public class StartTest {
    /** Start and loading: the splash with its loading bar, then the language choice of /langs.utf8. */
    @Test
    public void loadsToTheLanguageChoice() throws Exception {
        Play p = Play.start();
        assertTrue(p.game.running);
        p.await(4).menu(50);
        assertEquals(2, ((char[][]) Play.get(null, "languageNames")).length);
        assertEquals("English", new String(((char[][]) Play.get(null, "languageNames"))[0]));
    }
}
