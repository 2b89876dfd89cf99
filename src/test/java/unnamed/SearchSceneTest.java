package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import harness.Emu;

@RunWith(Emu.Runner.class)
public class SearchSceneTest {
    /** New game, first cell (search): the cursor finds each listed object → won panel; OK → the map offers the next cell. */
    @Test
    public void findingEveryListedObjectWins() throws Exception {
        Play p = Play.start().toScene();
        assertEquals(0, p.game.getGameType());
        assertEquals(4, ((int[]) Play.get(p.game, "activeCards")).length);
        p.findAll();
        assertEquals(4, ((byte[][]) Play.get(p.game, "foundCounts"))[0][0]);
        assertTrue(p.game.isCurrentCellDone());
        p.key(Play.FIRE).phase(1);
        assertEquals(1, p.num("cursorCell"));
    }
}
