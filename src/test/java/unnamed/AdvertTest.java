package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.junit.runner.RunWith;

import harness.Emu;

@RunWith(Emu.Runner.class)
public class AdvertTest {
    /**
     * ExtendTorpedoMidlet shows the advert first; a key leads into the game's loading and its first
     * menu (not the black "press 5" notice), as under WMC, with no pause left over.
     */
    @Test
    public void keyOnTheAdvertStartsTheGame() throws Exception {
        Play p = Play.start(ExtendTorpedoMidlet.class, null, null);
        Emu.sync(p.midlet);
        Display d = Display.getDisplay(p.midlet);
        assertTrue(d.getCurrent() instanceof AdvertTorpedoLi);
        assertNull(p.game.gameThread);
        p.key('1');
        assertSame(p.game, d.getCurrent());
        p.await(4).menu(50);
        assertTrue((p.frame().getRGB(1, 1) & 0xFFFFFF) != 0);
        assertEquals(-1L, p.game.pauseTime);
    }
}
