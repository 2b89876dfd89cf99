package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import harness.Emu;

@RunWith(Emu.Runner.class)
public class PauseMenuTest {
    /**
     * The right soft key in play opens the pause menu (tree 42) and stops the clock; Resume goes on
     * with the time that was left, "Quit to menu" leads to the main menu.
     */
    @Test
    public void resumeThenQuitToMenu() throws Exception {
        Play p = Play.start().newGame().dial("#468613").await(7).key(Play.FIRE);
        p.key(Play.SOFT_RIGHT).menu(42);
        assertEquals(6, p.state());
        int left = p.game.timeLeftMs;
        Thread.sleep(1500);
        p.key(Play.FIRE).await(7);
        assertEquals(4, Play.get(p.game, "phase"));
        assertTrue(left - p.game.timeLeftMs < 1000);
        Thread.sleep(500);
        assertTrue(p.game.timeLeftMs < left);
        p.key(Play.SOFT_RIGHT).menu(42).key(Play.DOWN).key(Play.DOWN).key(Play.DOWN).key(Play.DOWN).key(Play.FIRE);
        p.await(4).menu(5);
    }
}
