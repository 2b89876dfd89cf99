/*
 * Tests GameScreen's static text helpers: looking up strings by id in per-language text files,
 * filling "$" templates with arguments, and wrapping character arrays into lines by font width.
 * One game is started for the whole class and brought to the language menu; it supplies the loaded
 * text and the font that the wrapping test measures with.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import harness.Emu;

@RunWith(Emu.Runner.class)
public class TextTest {
    /**
     * Shared by every test in the class; set once in start and read by wrapping for the game's
     * font.
     */
    static Play p;

    @BeforeClass
    public static void start() throws Exception {
        // Waits until menu 50, the language choice, so that the text tables and font are loaded
        // before any test reads them.
        p = Play.start().await(4).menu(50);
    }

    /**
     * Turns each wrapped line into a String so that assertArrayEquals compares the lines by
     * content.
     */
    static String[] strings(char[][] lines) {
        String[] s = new String[lines.length];
        for (int i = 0; i < s.length; i++) s[i] = new String(lines[i]);
        return s;
    }

    /** loadTextTable: chunk n of "/text_.utf8" with the language code inserted; text id = chunk << 16 | index. */
    @Test
    public void textFileChunksAndLanguage() {
        // no language chosen yet: the first one's file
        assertEquals("Play with sound?", new String(GameScreen.charsAt(16)));
        // 65739 = 1 << 16 | 203, which is index 203 of chunk 1.
        assertEquals("$0\nVersion $1\n$2", new String(GameScreen.charsAt(65739)));
        GameScreen.setLanguage(1);
        GameScreen.loadTextTable(2, "/text_.utf8");
        GameScreen.setLanguage(-1);
        // 131114 = 2 << 16 | 42, which is index 42 of the chunk 2 loaded above under language 1.
        assertEquals("$0 : dans ton PDA.", new String(GameScreen.charsAt(131114)));
        assertEquals("Play with sound?", new String(GameScreen.charsAt(16)));
    }

    /** $0-$9 (fillDigits), also $* and $# (fillTemplate) take arguments; $$ is '$'; anything else (a bare * or #) stays. */
    @Test
    public void templates() {
        char[][] args = new char[12][];
        for (int i = 0; i < 12; i++) args[i] = ("a" + i).toCharArray();
        assertEquals("Press 5 to continue", new String(GameScreen.fillTemplate("Press $0 to continue".toCharArray(), new char[][] {{'5'}})));
        // $9 takes args[9], $* takes args[10], $# takes args[11], $$ becomes '$', and $x is left
        // as it is.
        assertEquals("a9 a10 a11 5$ $x", new String(GameScreen.fillTemplate("$9 $* $# 5$$ $x".toCharArray(), args)));
        assertEquals("5 * 3 #", new String(GameScreen.fillTemplate("5 * 3 #".toCharArray(), args)));
        // Only $0-$9 are filled here, so $* and $# stay, while $$ still becomes '$'.
        assertEquals("a9 $* $# 5$ $x", new String(GameScreen.fillDigits("$9 $* $# 5$$ $x".toCharArray(), args)));
        char[] plain = "no $ here".toCharArray();
        // When there is nothing to fill, the same array comes back.
        assertSame(plain, GameScreen.fillTemplate(plain, args));
        assertSame(plain, GameScreen.fillDigits(plain, null));
    }

    /** wrapLines/wrapText: break at the last space that fits, at '\n', at a soft break (U+00AD adds '-'), else in a word. */
    @Test
    public void wrapping() throws Exception {
        SpriteSet font = (SpriteSet) Play.get(p.game, "font");
        // w is exactly the width of "the cat", so " sat" must go to the next line.
        int w = font.textWidth("the cat".toCharArray(), 0, 7);
        assertArrayEquals(new String[] {"the cat", "sat"}, strings(GameScreen.wrapText(font, "the cat sat".toCharArray(), w)));
        assertArrayEquals(new String[] {"the", "cat sat"}, strings(GameScreen.wrapLines(font, "the\ncat sat".toCharArray(), w)));
        assertArrayEquals(new String[] {"the", "catsat"}, strings(GameScreen.wrapLines(font, "the\u200bcatsat".toCharArray(), w)));
        assertArrayEquals(new String[] {"the-", "catsat"}, strings(GameScreen.wrapLines(font, "the\u00adcatsat".toCharArray(), w)));
        w = font.textWidth("thecat".toCharArray(), 0, 6);
        // With no break point, the line is cut after the longest prefix that fits.
        assertArrayEquals(new String[] {"thecat", "jump"}, strings(GameScreen.wrapLines(font, "thecatjump".toCharArray(), w)));
        char[] empty = new char[0];
        assertSame(empty, GameScreen.wrapLines(font, empty, w)[0]);
    }
}
