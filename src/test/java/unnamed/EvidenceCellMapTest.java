package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import harness.Emu;

@RunWith(Emu.Runner.class)
public class EvidenceCellMapTest {
    /** Chapter 2 with its zoom cell done: left and right stay on the evidence cell, the one left open, and fire plays it. */
    @Test
    public void leftAndRightAnswerWhenOnlyTheEvidenceCellIsOpen() throws Exception {
        Play p = Play.start(Play.save("alice", 1, 1, 5, false, 0, 1, 2, 3, 5), null).mainMenu();
        p.key(Play.FIRE).phase(1).key(Play.RIGHT).key(Play.LEFT).key(Play.LEFT);
        assertEquals(0, p.num("cursorCell"));
        p.key(Play.FIRE).phase(2); // its dialog
        assertEquals(2, p.game.gameTypeAt(1, p.game.currentCol()));
    }
}
