package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import harness.Emu;

@RunWith(Emu.Runner.class)
public class EvidenceSceneTest {
    /** Chapter 2's evidence scene: pick up the note, select it in the PDA, use it on the safe → won. */
    @Test
    public void matchingTheEvidenceWins() throws Exception {
        Play p = Play.start(Play.save("Kim", 1, 1, 3, false, 0, 1, 2, 3, 5), null).toScene();
        assertEquals(2, p.game.getGameType());
        int[] cards = (int[]) Play.get(p.game, "activeCards"); // the note, the safe
        p.hit(cards[0]);
        p.until("activeCount", 1); // the note is in the PDA
        while (p.busy()) {
            p.key(Play.FIRE);
        }
        p.key(Play.SOFT_LEFT).until("subState", 4).key(Play.FIRE).until("subState", 1);
        assertEquals(0, p.num("selectedSlot"));
        p.hit(cards[1]);
        p.result();
        assertTrue(p.game.isCurrentCellDone());
        assertEquals(1, ((int[][]) Play.get(p.game, "cellMarks"))[1][0]);
    }
}
