package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import harness.Emu;

@RunWith(Emu.Runner.class)
public class LanguageTest {
    /** Choosing the second language loads the texts of /text_fr.utf8 and saves the choice in record "b"; without the list, one page. */
    @Test
    public void secondLanguageLoadsItsTextsAndIsSaved() throws Exception {
        Play.start().await(4).menu(50).key(Play.DOWN).key(Play.FIRE).menu(1);
        assertEquals("Jouer avec le son ?", new String(GameScreen.charsAt(16)));
        assertEquals("D'autres jeux sont dans le catalogue.", new String(GameScreen.charsAt(65733)));
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 1, 0}, Play.record("b"));
        // With no language list loaded (no /langs.utf8), the language menu is built with its one page.
        java.lang.reflect.Field names = GameScreen.class.getDeclaredField("languageNames");
        names.setAccessible(true);
        names.set(null, null);
        assertEquals(124 + 31 + 30, GameScreen.buildLanguageMenu(false).length);
    }
}
