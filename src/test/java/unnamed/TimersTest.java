package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import harness.Emu;

@RunWith(Emu.Runner.class)
public class TimersTest {
    /**
     * A pause from t = 5000 ms for 2000 ms (shiftTimers): a running timer leaves it out, a timer
     * stopped before it keeps its time, one stopped during it (the play clock under the pause menu)
     * reads the time up to the pause. resetTimer starts a timer from 0, stopTimer stops it.
     */
    @Test
    public void pausesAreLeftOut() throws Exception {
        Emu.init();
        GameScreen g = new GameScreen();
        GameScreen.timerStarts = new long[] {System.currentTimeMillis() - 3000, 1000, 1000};
        GameScreen.timerStops = new long[] {0, 3000, 6000};
        g.shiftTimers(5000, 2000);
        assertEquals(1000, GameScreen.elapsedTime(0), 100);
        assertEquals(2000, GameScreen.elapsedTime(1));
        assertEquals(4000, GameScreen.elapsedTime(2));
        GameScreen.resetTimer(1);
        Thread.sleep(200);
        GameScreen.stopTimer(1);
        long t = GameScreen.elapsedTime(1);
        assertEquals(200, t, 100);
        Thread.sleep(200);
        assertEquals(t, GameScreen.elapsedTime(1));
    }
}
