package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import harness.Emu;

@RunWith(Emu.Runner.class)
public class EvidenceSceneLostTest {
    /** The evidence scene whose seconds run out (cheat #8463) → lost panel; OK → back on the map. */
    @Test
    public void runningOutOfTimeLoses() throws Exception {
        Play p = Play.start(Play.save("Kim", 1, 1, 3, false, 0, 1, 2, 3, 5), null).toScene().dial("#8463");
        assertEquals(2, p.game.getGameType());
        p.result();
        assertTrue(p.game.timeLeftMs <= 0);
        assertFalse(p.game.isCurrentCellDone());
        p.key(Play.FIRE).phase(1);
        assertEquals(0, p.num("cursorCell"));
    }
}
