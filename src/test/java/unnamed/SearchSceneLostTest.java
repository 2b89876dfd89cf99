package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import harness.Emu;

@RunWith(Emu.Runner.class)
public class SearchSceneLostTest {
    /** A search scene whose seconds run out (cheat #8463: a tenth of them) → lost panel, finds undone; OK → the same cell on the map. */
    @Test
    public void runningOutOfTimeLoses() throws Exception {
        Play p = Play.start().toScene().dial("#8463");
        assertTrue(p.game.timeLeftMs <= 12000);
        p.hit(((int[]) Play.get(p.game, "activeCards"))[0]);
        p.result();
        assertTrue(p.game.timeLeftMs <= 0);
        assertFalse(p.game.isCurrentCellDone());
        assertEquals(0, ((byte[][]) Play.get(p.game, "foundCounts"))[0][0]);
        p.key(Play.FIRE).phase(1);
        assertEquals(0, p.num("cursorCell"));
    }
}
