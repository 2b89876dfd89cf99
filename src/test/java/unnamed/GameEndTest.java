package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import harness.Emu;

@RunWith(Emu.Runner.class)
public class GameEndTest {
    /** Winning the last chapter's last cell: clue list, game end, then the main menu; the save marks the game completed. */
    @Test
    public void lastChapterDoneEndsTheGame() throws Exception {
        Play p = Play.start(Play.save("Kim", 1, 2, 3, 7, false), null).toScene();
        assertEquals(1, p.game.currentRow());
        p.findAll().key(Play.FIRE).phase(6).key(Play.FIRE).phase(8);
        p.key(Play.FIRE).await(4).menu(5);
        byte[] a = Play.record("a");
        assertEquals(1, a[a.length - 1]);
    }
}
