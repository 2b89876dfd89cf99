package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;

import harness.Emu;

@RunWith(Emu.Runner.class)
public class RecordsTest {
    /** Records "a" (read in start-up step 10, written by saveGame) and "b" (step 11, saveSettings) come back as read. */
    @Test
    public void savedRecordsMatchTheOnesReadAtStartUp() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream a = new DataOutputStream(bytes);
        a.writeUTF("Ann");
        a.writeInt(0); // row
        a.writeInt(2); // column
        a.writeInt(3); // hints
        for (int i = 0; i < 2 + 19 + 19 + 7; i++) a.writeInt(i + 100); // score, tries, clues, chapters, tips
        for (short[][] row : GameScreen.tileData) for (int c = 0; c < row.length; c++) a.writeByte(c + 1);
        for (short[][] row : GameScreen.tileData) for (int c = 0; c < row.length; c++) a.writeInt(c * 3);
        a.writeInt(3); // scene 0 has 3 used-object flags, scenes 1-9 none
        a.write(new byte[] {1, 0, 1});
        for (int s = 1; s < 10; s++) a.writeInt(0);
        a.write(new byte[] {1, 1, 0, 1, 1, 1}); // highest row, audioOn, 3 intro flags, completed
        byte[] recordA = bytes.toByteArray(), recordB = {1, 0, 0, 0, 0, 1, 1};
        Play p = Play.start(recordA, recordB).await(4).menu(1);
        assertEquals(2, p.game.currentCol());
        assertEquals(3, p.game.hintsLeft());
        assertTrue(p.game.hasFlag(1) && !p.game.hasFlag(2));
        Play.put("a", null);
        Play.put("b", null);
        assertTrue(p.game.saveGame(-1) && p.game.saveSettings(-1));
        assertArrayEquals(recordA, Play.record("a"));
        assertArrayEquals(recordB, Play.record("b"));
    }
}
