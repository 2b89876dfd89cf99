package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import harness.Emu;

@RunWith(Emu.Runner.class)
public class ContinueTest {
    /** Continue resumes record "a" on its chapter's map, and again after going back to the menu. */
    @Test
    public void resumesTheSavedChapter() throws Exception {
        Play p = Play.start(Play.save("alice", 1, 0, 2, 4, false), null).mainMenu();
        assertEquals(28, p.node());
        for (int i = 0; i < 2; i++) {
            p.key(Play.FIRE).phase(1); // the map
            assertEquals(1, p.game.currentRow());
            assertEquals(2, p.game.hintsLeft());
            assertEquals(0, p.num("cursorCell")); // chapter 2's first offered cell, an evidence scene
            p.key(Play.SOFT_RIGHT).await(4).menu(5);
        }
    }
}
