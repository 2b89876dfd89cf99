package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import harness.Emu;

@RunWith(Emu.Runner.class)
public class HintTest {
    /** In a scene the hint soft key spends a hint and leads the cursor, along a trail, to an object to find. */
    @Test
    public void hintLeadsToAnObject() throws Exception {
        Play p = Play.start().mainMenu();
        p.key(Play.FIRE).phase(0).key(Play.FIRE).phase(1).key(Play.RIGHT).key(Play.FIRE).phase(3);
        p.key(Play.FIRE).phase(4);
        int hints = p.game.hintsLeft();
        p.key(Play.SOFT_LEFT);
        assertEquals(hints - 1, p.game.hintsLeft());
        assertTrue(p.num("focusIndex") >= 0);
        Thread.sleep(1500);
        assertTrue(p.num("trailCount") > 0);
        int[] box = (int[]) Play.get(p.game, "bounds");
        int x = (p.num("targetX") >> 12) + p.game.getOffsetX(), y = (p.num("targetY") >> 12) + p.game.getOffsetY();
        assertTrue(Math.abs(x - box[0]) <= box[2] + (p.num("cursorWidth") >> 12));
        assertTrue(Math.abs(y - box[1]) <= box[3] + (p.num("cursorHeight") >> 12));
    }
}
