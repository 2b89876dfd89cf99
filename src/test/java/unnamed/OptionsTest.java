/*
 * Starts from an all-zero settings record "b", opens Options and, after each fire, compares the
 * whole seven-byte record: sound sets byte 0, vibration byte 1 and tips byte 6.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import harness.Emu;

@RunWith(Emu.Runner.class)
public class OptionsTest {
    /** Main menu > Options: fire on sound, vibration and tips turns each on and saves record "b" at once. */
    @Test
    public void eachToggleIsSavedToRecordB() throws Exception {
        // With record "b" present the language choice (menu 50) is skipped, so the sound question
        // (menu 1) comes first.
        Play p = Play.start(null, new byte[] {0, 0, 0, 0, 0, 0, 0}).await(4).menu(1).key(Play.FIRE).menu(3).key('5').menu(5);
        p.key(Play.DOWN).key(Play.DOWN).key(Play.DOWN).key(Play.DOWN).key(Play.FIRE).menu(26);
        // The first DOWN leaves the menu's top item for the sound toggle.
        p.key(Play.DOWN).key(Play.FIRE);
        assertArrayEquals(new byte[] {1, 0, 0, 0, 0, 0, 0}, Play.record("b"));
        assertEquals("Sound: on", new String(GameScreen.readText((short[]) Play.get(null, "activeTree"), 185)));
        p.key(Play.DOWN).key(Play.FIRE);
        assertArrayEquals(new byte[] {1, 1, 0, 0, 0, 0, 0}, Play.record("b"));
        p.key(Play.DOWN).key(Play.FIRE);
        assertArrayEquals(new byte[] {1, 1, 0, 0, 0, 0, 1}, Play.record("b"));
        assertTrue(p.game.hasFlag(1) && p.game.hasFlag(2));
    }
}
