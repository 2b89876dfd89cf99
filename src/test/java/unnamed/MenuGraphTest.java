package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import harness.Emu;

@RunWith(Emu.Runner.class)
public class MenuGraphTest {
    /** loadMenuGraphs: trees numbered from the first byte; node records by type (container, text, field, image). */
    @Test
    public void readsTheMenuGraphs() throws Exception {
        Play.start(null, new byte[] {0, 0, 0, 0, 0, 0, 0}).await(4).menu(1);
        short[][] trees = (short[][]) Play.get(null, "menuTrees");
        assertEquals(1, ((Integer) Play.get(null, "firstTreeId")).intValue());
        assertEquals(42, trees.length);
        short[] t = trees[39 - 1]; // new game: 296@121 list of 228@154, 304@184, 233@214
        assertEquals(3, t[32 + 26]); // image align, low byte first
        assertArrayEquals(new short[] {3, 154, 184, 214}, new short[] {t[121 + 26], t[121 + 30], t[121 + 31], t[121 + 32]});
        assertArrayEquals(new short[] {121, 2}, new short[] {t[214 + 9], t[214 + 10]});
        assertEquals(-1, t[154 + 21]);
        assertEquals("OK", new String(SpriteSet.getPrimaryText(t, 154)));
        assertNull(SpriteSet.getSecondaryText(t, 154));
        assertEquals("Your name:", new String(GameScreen.readText(t, 184)));
        assertEquals(25, SpriteSet.getType(t, 214));
        assertEquals(252, SpriteSet.getId(trees[41 - 1], 121)); // the tree after a text field is in step
        GameScreen.loadMenuGraphs("/PauseMenuGraph.twe");
        assertEquals(42, ((Integer) Play.get(null, "firstTreeId")).intValue());
        t = ((short[][]) Play.get(null, "menuTrees"))[0];
        assertArrayEquals(new short[] {293, 224, 248, 5}, new short[] {t[1], t[121 + 1], t[276 + 1], t[121 + 26]});
    }
}
