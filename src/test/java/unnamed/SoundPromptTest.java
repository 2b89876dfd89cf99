package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import harness.Emu;

@RunWith(Emu.Runner.class)
public class SoundPromptTest {
    /** With sound saved off the question starts on No; Yes turns sound flag 1 on and saves it, then the title. */
    @Test
    public void yesTurnsSoundOnAndSavesIt() throws Exception {
        Play p = Play.start(null, new byte[] {0, 0, 0, 0, 0, 0, 0}).await(4).menu(1);
        assertEquals(214, ((Integer) Play.get(null, "currentNode")).intValue());
        p.key(Play.UP).key(Play.FIRE).menu(3);
        assertTrue(p.game.hasFlag(1));
        assertArrayEquals(new byte[] {1, 0, 0, 0, 0, 0, 0}, Play.record("b"));
        assertNotNull(Play.record("a"));
    }
}
