package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import harness.Emu;

@RunWith(Emu.Runner.class)
public class CreditsTest {
    /** Credits (only cheat #6679 starts them): medals, credit lines, the scenes' clue lines, the closing pair; fire on it → play. */
    @Test
    public void creditsRunThroughEveryLine() throws Exception {
        Play p = Play.start().toScene().dial("#6679").until("subState", 6);
        long end = System.currentTimeMillis() + 60000;
        while (p.num("debugIndex") != -1) { // -1: the closing pair is up
            assertTrue("credit " + p.num("debugIndex"), System.currentTimeMillis() < end);
            if (p.busy()) {
                p.key(Play.FIRE);
            }
            Thread.sleep(50);
        }
        assertEquals(GameScreen.mapLinks.length, p.num("chapterIndex"));
        while (p.num("subState") != 1) {
            assertTrue("leaving the credits", System.currentTimeMillis() < end);
            p.key(Play.FIRE);
        }
        assertFalse(GameScreen.forceEnd);
        assertFalse(p.game.isClockFrozen());
    }
}
