package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import harness.Emu;

@RunWith(Emu.Runner.class)
public class TopBarTest {
    /** The top bar is tall enough for a line of text: the count of objects left and the names box lie inside the screen. */
    @Test
    public void topBarShowsTheCountAndTheNames() throws Exception {
        Play p = Play.start().toScene();
        int bar = p.num("hudHeight"), line = ((SpriteSet) Play.get(p.game, "font")).lineHeight();
        assertTrue("count at y " + (bar - line) / 2, (bar - line) / 2 >= 0);
        assertTrue("names box " + bar, bar - ((SpriteSet) Play.get(p.game, "hudSprites")).frameHeight(20) >= line);
    }
}
