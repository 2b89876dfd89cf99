package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import harness.Emu;

@RunWith(Emu.Runner.class)
public class SpriteSetTest {
    /** Images and resources come through the current MIDlet. */
    @BeforeClass
    public static void start() throws Exception {
        Play.start();
    }

    /**
     * Generated packages through load: frame bounds from the origin, parts drawn at their place,
     * markers searched from an index; one instance per name, null for a missing file.
     */
    @Test
    public void packages() throws Exception {
        SpriteSet cursor = SpriteSet.load("/cursor.uspac", "/cursoranim.png");
        assertSame(cursor, SpriteSet.load("/cursor.uspac", "/cursoranim.png"));
        assertNull(SpriteSet.load("/none.uspac", "/cursoranim.png"));
        int[] r = new int[4];
        cursor.getFrameBounds(1, r);
        assertArrayEquals(new int[] {-7, -7, 14, 14}, r);
        SpriteSet pda = SpriteSet.load("/pda.uspac", "/pda.png,/dropicon.png");
        assertEquals(1, pda.findMarker(r, 0, 6, 1));
        assertArrayEquals(new int[] {0, -24, 0, 0}, r);
        assertEquals(-1, pda.findMarker(r, 0, 6, 3));
        SpriteSet hud = SpriteSet.load("/hud.uspac", "/hud.png");
        Image img = Image.createImage(20, 20);
        hud.drawFrame(img.getGraphics(), 5, -8, -8, 128); // blended, half off the image: only the part inside is drawn
        hud.drawFrame(img.getGraphics(), 12, 10, 10, 0);
        int[] px = new int[2];
        img.getRGB(px, 0, 2, 9, 17, 2, 1);
        assertTrue((px[0] & 0xFFFFFF) != 0xFFFFFF);
        assertEquals(0xFFFFFF, px[1] & 0xFFFFFF);
    }

    /** A scene as loadLevel and the play code read its table: one layer, 20 elements, names, places. */
    @Test
    public void sceneAsTheGameReadsIt() throws Exception {
        GameScreen g = new GameScreen();
        assertTrue(g.loadLevel(4));
        assertArrayEquals(new int[] {0}, g.layerIds);
        assertEquals(20, g.objectStates.length);
        assertEquals(1, g.objectAnims.length);
        assertEquals(131112, g.sceneSprites.nameIndex(g.objectFrame(g.objectStates[0])));
        assertEquals(131113, g.sceneSprites.nameIndex(g.objectFrame(g.objectStates[1])));
        assertArrayEquals(new int[] {112, 30, 16, 16}, g.objectBounds(g.objectStates[1]));
        assertEquals(-1, g.sceneSprites.nameIndex(0));
    }

    /** Animation steps: a looping one starts over, one with a repeat count ends on its last frame. */
    @Test
    public void animations() throws Exception {
        SpriteSet a = new SpriteSet(SpriteSet.load("/cursor.uspac", "/cursoranim.png"), 0, true);
        assertFalse(a.tick(299));
        assertEquals(0, a.state[1]);
        a.tick(1);
        assertEquals(1, a.state[1]);
        a.tick(300);
        assertEquals(0, a.state[1]);
        a.setAnimation(2, 1, 0, true);
        assertFalse(a.tick(240));
        assertEquals(12, a.state[1]);
        assertTrue(a.tick(240));
        assertEquals(14, a.state[1]);
    }

    /** loadFont: every id gives the font, widths as in the file, the sheet height per line, '?' for a missing character. */
    @Test
    public void fonts() throws Exception {
        SpriteSet.loadFont(new int[] {1, 2}, "/menufont");
        SpriteSet f = new SpriteSet(2, false);
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/menufont"));
        int w = 0;
        for (int n = in.readUnsignedShort(); n > 0; n--) {
            char c = in.readChar();
            in.readShort();
            int width = in.readUnsignedByte();
            w += c == '\u00e9' || c == '?' ? width : 0;
        }
        assertEquals(w, f.textWidth("\u00e9\u4e00".toCharArray(), 0, 2));
        assertEquals(Image.createImage("/menufont.png").getHeight(), new SpriteSet(1, false).lineHeight());
    }
}
