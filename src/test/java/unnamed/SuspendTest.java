package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.junit.runner.RunWith;

import harness.Emu;

@RunWith(Emu.Runner.class)
public class SuspendTest {
    /**
     * Another screen over the game in play (hideNotify): the game goes to the pause menu and, back on
     * screen, shows only the "press 5" notice and ignores keys; 5 lets it go on.
     */
    @Test
    public void hiddenInPlayWaitsForKey5() throws Exception {
        Play p = Play.start().newGame().dial("#468613").await(7).key(Play.FIRE);
        Display d = Display.getDisplay(p.midlet);
        d.setCurrent(new Form("Call"));
        d.setCurrent(p.game);
        p.menu(42);
        assertTrue(GameScreen.suspended);
        assertEquals(0, p.frame().getRGB(1, 1) & 0xFFFFFF);
        Object node = Play.get(null, "currentNode");
        p.key(Play.DOWN);
        assertEquals(node, Play.get(null, "currentNode"));
        p.key('5').key(Play.DOWN);
        assertFalse(GameScreen.suspended);
        assertFalse(node.equals(Play.get(null, "currentNode")));
        assertTrue((p.frame().getRGB(1, 1) & 0xFFFFFF) != 0);
    }
}
