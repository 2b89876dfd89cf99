package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import harness.Emu;

@RunWith(Emu.Runner.class)
public class QuickPlayWonCellTest {
    /** Quick zoom search of the zoom cell won in the story (count 3 of 3 saved) starts from nothing found and leaves the story's count. */
    @Test
    public void wonStoryCellStartsFromNothing() throws Exception {
        byte[] a = Play.save("Kim", 0, 3, 3, false, 0, 1, 2);
        a[2 + 3 + 4 * 3 + 4 * 47 + 2] = 3; // after the name, chapter, cell, hints and 47 ints: chapter 1's counts
        Play p = Play.start(a, null).mainMenu();
        for (int i = 0; i < 12 && p.node() != 23; i++) p.key(Play.DOWN);
        p.key(Play.FIRE).intoScene();
        assertEquals(2, p.game.currentCol());
        assertEquals(0, p.game.foundCount());
        Thread.sleep(1500);
        assertEquals(1, p.num("subState")); // no result panel without a find
        assertFalse(p.game.isCurrentCellDone());
        p.key(Play.SOFT_RIGHT).menu(42).key(Play.DOWN).key(Play.DOWN).key(Play.DOWN).key(Play.DOWN).key(Play.FIRE);
        p.await(4).menu(5);
        assertEquals(3, ((byte[][]) Play.get(p.game, "foundCounts"))[0][2]);
    }
}
