package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import harness.Emu;

@RunWith(Emu.Runner.class)
public class PauseExitTest {
    /** The pause menu's right soft key, "Exit game", runs command 224: the game ends. */
    @Test
    public void pauseMenuRightSoftKeyExits() throws Exception {
        Play p = Play.start().toScene().key(Play.SOFT_RIGHT).menu(42);
        assertEquals("Exit game", new String(SpriteSet.getSecondaryText((short[]) Play.get(null, "activeTree"), 121)));
        p.key(Play.SOFT_RIGHT);
        p.game.gameThread.join(5000);
        assertFalse(p.game.gameThread.isAlive());
    }
}
