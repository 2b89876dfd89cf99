package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import harness.Emu;

@RunWith(Emu.Runner.class)
public class ExitItemTest {
    /** The main menu's last item, Exit (command 236), ends the game: the loop stops and both records are saved. */
    @Test
    public void exitItemEndsTheGame() throws Exception {
        Play p = Play.start().mainMenu();
        Play.put("a", null);
        Play.put("b", null);
        for (int i = 0; i < 12 && p.node() != 236; i++) p.key(Play.DOWN);
        p.key(Play.FIRE);
        p.game.gameThread.join(5000);
        assertFalse(p.game.gameThread.isAlive());
        assertNotNull(Play.record("a"));
        assertNotNull(Play.record("b"));
    }
}
