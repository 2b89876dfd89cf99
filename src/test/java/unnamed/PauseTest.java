package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import harness.Emu;

@RunWith(Emu.Runner.class)
public class PauseTest {
    /**
     * pauseApp in play: the game puts up the pause menu and its thread stops; startApp lets the
     * thread go on from there, and the timers leave the paused time out.
     */
    @Test
    public void pauseAppStopsTheGameUntilStartApp() throws Exception {
        Play p = Play.start().newGame().dial("#468613").await(7).key(Play.FIRE);
        MIDletAccess app = MIDletBridge.getMIDletAccess(p.midlet);
        app.pauseApp();
        p.menu(42);
        assertEquals(6, p.state());
        Object frames = Play.get(p.game, "framesRun");
        long blink = GameScreen.elapsedTime(1);
        Thread.sleep(1500);
        assertEquals(frames, Play.get(p.game, "framesRun"));
        app.startApp();
        Thread.sleep(300);
        assertFalse(frames.equals(Play.get(p.game, "framesRun")));
        assertEquals(6, p.state());
        assertTrue(GameScreen.elapsedTime(1) - blink < 1000);
    }
}
