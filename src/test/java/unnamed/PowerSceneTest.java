package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import harness.Emu;

@RunWith(Emu.Runner.class)
public class PowerSceneTest {
    /** Continue a save with cells 0 and 1 done: the map's next cell is a zoom (power) scene; finding its count of the objects shown → won. */
    @Test
    public void findingItsCountOfObjectsWins() throws Exception {
        Play p = Play.start(Play.save("Kim", 0, 1, 3, 2, false), null).toScene();
        assertEquals(2, p.game.currentCol());
        assertEquals(1, p.game.getGameType());
        p.findAll();
        assertTrue(p.game.isCurrentCellDone());
        assertEquals(GameScreen.tileData[0][2][2], ((byte[][]) Play.get(p.game, "foundCounts"))[0][2]);
        assertEquals(1, ((int[][]) Play.get(p.game, "cellMarks"))[0][2]);
    }
}
