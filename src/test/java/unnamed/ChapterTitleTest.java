package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import org.junit.Test;
import org.junit.runner.RunWith;

import harness.Emu;

@RunWith(Emu.Runner.class)
public class ChapterTitleTest {
    /** Rows of the screen, above the softkeys, that hold white text. */
    static int textLines(BufferedImage img) {
        int lines = 0;
        boolean before = false;
        for (int y = 0; y < 200; y++) {
            boolean white = false;
            for (int x = 0; x < img.getWidth(); x++) white |= (img.getRGB(x, y) & 0xffffff) == 0xffffff;
            if (white && !before) lines++;
            before = white;
        }
        return lines;
    }

    /** A finished chapter's text leads to the next chapter's title ("Chapter 2", its name), and fire to its map. */
    @Test
    public void titleOfTheNextChapter() throws Exception {
        Play p = Play.start(Play.save("alice", 0, 3, 2, 4, false), null).mainMenu();
        p.key(Play.FIRE).phase(7); // "Chapter complete" and its text
        p.key(Play.FIRE).phase(0);
        assertEquals(1, p.game.currentRow());
        // the game thread paints the screen too: a copy taken while it paints may miss the text
        int lines = textLines(p.frame());
        for (int i = 0; i < 20 && lines != 2; i++) {
            Thread.sleep(100);
            lines = textLines(p.frame());
        }
        assertEquals(2, lines);
        p.key(Play.FIRE).phase(1);
        assertEquals(1, p.game.currentRow());
    }
}
