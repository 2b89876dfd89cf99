package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import harness.Emu;

@RunWith(Emu.Runner.class)
public class MainMenuTest {
    /** The title asks for the continue key; '5' opens the main menu, on "New game" while no name is saved. */
    @Test
    public void continueKeyOnTheTitleOpensTheMainMenu() throws Exception {
        Play p = Play.start(null, new byte[] {0, 0, 0, 0, 0, 0, 0}).await(4).menu(1).key(Play.FIRE).menu(3);
        assertEquals("Press 5 to continue", new String(GameScreen.readText((short[]) Play.get(null, "activeTree"), 118)));
        p.key('5').menu(5);
        short[] tree = (short[]) Play.get(null, "activeTree");
        assertEquals(29, SpriteSet.getId(tree, ((Integer) Play.get(null, "currentNode")).intValue()));
    }
}
