package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import harness.Emu;

@RunWith(Emu.Runner.class)
public class MoreGamesTest {
    /** With UNITYGAMECATALOGURL set, More games > Open asks the platform for that URL and comes back to the main menu. */
    @Test
    public void moreGamesOpensTheCatalogue() throws Exception {
        Emu.appProperty("UNITYGAMECATALOGURL", "http://127.0.0.1:8765/catalog");
        try {
            Play p = Play.start().mainMenu();
            for (int i = 0; i < 12 && p.node() != 34; i++) p.key(Play.DOWN);
            p.key(Play.FIRE).menu(28).key(Play.SOFT_LEFT).menu(5);
            Thread.sleep(500);
            assertEquals("http://127.0.0.1:8765/catalog", Emu.requested);
            for (int i = 0; i < 12 && p.node() != 34; i++) p.key(Play.DOWN);
            p.key(Play.FIRE).menu(28).key(Play.SOFT_RIGHT).menu(5);
        } finally {
            Emu.appProperty("UNITYGAMECATALOGURL", null);
        }
    }
}
