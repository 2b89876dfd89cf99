package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import harness.Emu;

@RunWith(Emu.Runner.class)
public class TipsTest {
    /** Tips on: a search scene's first tip comes up once with its text; after Tips off in the pause menu, a tip not yet seen stays away. */
    @Test
    public void tipsComeUpOnceWithTheirTextsWhileOn() throws Exception {
        Play p = Play.start(null, new byte[] {0, 0, 0, 0, 0, 0, 1}).await(4).menu(1).key(Play.FIRE).menu(3).key('5').menu(5);
        p.key(Play.FIRE).intoScene();
        for (int i = 0; i < 100 && !p.busy(); i++) Thread.sleep(50);
        assertEquals(new String(GameScreen.charsAt(94)), new String((char[]) Play.get(p.game, "bodyText")));
        assertTrue(GameScreen.charsAt(94).length > 0);
        for (int i = 0; i < 20 && p.busy(); i++) {
            p.key(Play.FIRE); // the panel takes OK once it has opened
            Thread.sleep(200);
        }
        Thread.sleep(1000);
        assertFalse(p.busy());
        assertTrue(GameScreen.isTipShown(1));
        p.key(Play.SOFT_RIGHT).menu(42).key(Play.DOWN).key(Play.DOWN).key(Play.DOWN).key(Play.FIRE).key(Play.UP).key(Play.UP)
                .key(Play.UP).key(Play.FIRE).await(7);
        p.dial("55555"); // five quick presses: tip 98 (showTip(5)) were tips on
        Thread.sleep(500);
        assertFalse(p.busy());
        assertFalse(GameScreen.isTipShown(5));
    }
}
