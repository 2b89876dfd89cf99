package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import harness.Emu;

@RunWith(Emu.Runner.class)
public class MapTest {
    /** Left/right step the map cursor over the cells offered (wrapping); fire plays the chosen one. */
    @Test
    public void choosesACell() throws Exception {
        Play p = Play.start().mainMenu();
        p.key(Play.FIRE).phase(0).key(Play.FIRE).phase(1); // new game, chapter title, map
        assertEquals(0, p.num("cursorCell"));
        p.key(Play.RIGHT);
        assertEquals(1, p.num("cursorCell"));
        p.key(Play.RIGHT);
        assertEquals(0, p.num("cursorCell"));
        p.key(Play.LEFT);
        assertEquals(1, p.num("cursorCell"));
        p.key(Play.FIRE).phase(3); // no dialog before cell 1: its scene loads, then the game-type intro
        assertEquals(1, p.game.currentCol());
        assertEquals(GameScreen.tileData[0][1][0], p.num("sceneId"));
    }
}
