package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import harness.Emu;

@RunWith(Emu.Runner.class)
public class CheatTest {
    /**
     * Codes typed on the keypad: #4686 + chapter + cell on the chapter title loads that cell's
     * scene; #7867 in play stops the clock.
     */
    @Test
    public void dialledCodesJumpAndStopTheClock() throws Exception {
        Play p = Play.start().newGame().dial("#468613").await(7);
        assertEquals(0, p.game.currentRow());
        assertEquals(2, p.game.currentCol());
        p.key(Play.FIRE).dial("#7867");
        int left = p.game.timeLeftMs;
        Thread.sleep(1000);
        assertEquals(left, p.game.timeLeftMs);
    }
}
