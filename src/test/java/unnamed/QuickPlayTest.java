package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import harness.Emu;

@RunWith(Emu.Runner.class)
public class QuickPlayTest {
    /** Quick search after the game is completed plays a random search cell of any chapter, apart from the story. */
    @Test
    public void quickSearch() throws Exception {
        Play p = Play.start(Play.save("alice", 1, 3, 2, 8, true), null).mainMenu();
        p.key(Play.DOWN).key(Play.DOWN);
        assertEquals(22, p.node());
        p.key(Play.FIRE).phase(3);
        assertEquals(Boolean.TRUE, Play.get(p.game, "quickPlay"));
        assertEquals(0, p.game.gameTypeAt(p.game.currentRow(), p.game.currentCol()));
        assertEquals(GameScreen.chapterHints[p.game.currentRow()], p.game.hintsLeft());
        assertEquals(1, p.num("storyRow")); // the story stays in chapter 2
    }
}
