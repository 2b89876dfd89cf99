package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

import harness.Emu;

@RunWith(Emu.Runner.class)
public class HistoryTest {
    /**
     * setHistory replaces the top state; pushPauseState stacks the pause menu (6) on a scene only, popHistory returns to it;
     * the entry/exit hooks load the pause menu, drop it, drop the scene and end quick play on the way to the menu.
     */
    @Test
    public void stackAndHooks() throws Exception {
        Play p = Play.start().mainMenu();
        p.key(Play.FIRE).phase(0).key(Play.FIRE).phase(1);
        MIDletBridge.getMIDletAccess(p.midlet).pauseApp(); // on the map: no pause menu
        Thread.sleep(300);
        MIDletBridge.getMIDletAccess(p.midlet).startApp();
        p.key(Play.RIGHT);
        assertEquals(0, p.num("historyIndex"));
        assertEquals(1, p.num("cursorCell"));
        p.key(Play.SOFT_RIGHT).await(4).menu(5).key(Play.DOWN).key(Play.DOWN);
        assertEquals(22, p.node());
        p.key(Play.FIRE).phase(3).key(Play.FIRE).phase(4); // quick search
        p.key(Play.SOFT_RIGHT).await(6).menu(42); // the pause menu over the scene
        assertEquals(1, p.num("historyIndex"));
        assertEquals(7, ((int[]) Play.get(p.game, "history"))[0]);
        p.key(Play.FIRE).phase(4); // resume
        assertEquals(0, p.num("historyIndex"));
        assertEquals(-1, p.num("currentNode"));
        p.key(Play.SOFT_RIGHT).await(6).menu(42);
        for (int i = 0; i < 4; i++) p.key(Play.DOWN);
        assertEquals(248, p.node());
        p.key(Play.FIRE).await(4).menu(5); // quit to the menu
        assertEquals(0, p.num("historyIndex"));
        assertNull(Play.get(p.game, "sceneSprites"));
        assertEquals(Boolean.FALSE, Play.get(p.game, "quickPlay"));
    }
}
