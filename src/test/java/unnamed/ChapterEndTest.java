package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import harness.Emu;

@RunWith(Emu.Runner.class)
public class ChapterEndTest {
    /** Winning chapter 1's last cell: its clue list, its closing text, then chapter 2's title (saved, game not completed). */
    @Test
    public void lastCellOfAChapterLeadsToTheNextChapter() throws Exception {
        Play p = Play.start(Play.save("Kim", 0, 2, 3, 3, false), null).toScene();
        assertEquals(3, p.game.currentCol());
        p.findAll().key(Play.FIRE).phase(6);
        assertEquals(0, p.game.currentRow());
        p.key(Play.FIRE).phase(7);
        assertEquals(0, p.game.currentRow());
        p.key(Play.FIRE).phase(0);
        assertEquals(1, p.game.currentRow());
        byte[] a = Play.record("a");
        java.io.DataInputStream saved = new java.io.DataInputStream(new java.io.ByteArrayInputStream(a));
        saved.readUTF();
        assertEquals(1, saved.readInt()); // saved in chapter 2
        assertEquals(0, a[a.length - 1]); // not yet the game completed
    }
}
