package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import harness.Emu;

@RunWith(Emu.Runner.class)
public class ExitTest {
    /** destroyApp ends the session: the loop stops and both records, progress "a" and settings "b", are saved. */
    @Test
    public void destroyAppSavesBothRecords() throws Exception {
        Play p = Play.start(null, new byte[] {0, 1, 0, 0, 0, 0, 1}).await(4).menu(1);
        Play.put("a", null);
        Play.put("b", null);
        Emu.destroy(p.midlet);
        p.game.gameThread.join(5000);
        assertFalse(p.game.gameThread.isAlive());
        assertArrayEquals(new byte[] {0, 1, 0, 0, 0, 0, 1}, Play.record("b"));
        assertEquals(0, new java.io.DataInputStream(new java.io.ByteArrayInputStream(Play.record("a"))).readUTF().length());
    }
}
