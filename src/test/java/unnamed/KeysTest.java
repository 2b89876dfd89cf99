package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

import harness.Emu;

@RunWith(Emu.Runner.class)
public class KeysTest {
    static Play p;

    /** One game for both tests: a saved one, so that "New game" leads to the name field. */
    static Play play() throws Exception {
        if (p == null) p = Play.start(Play.save("alice", 0, 0, 3, 0, false), null).mainMenu();
        return p;
    }

    /** With the game loop paused, each key lands in its slot and is reported once per press by the snapshots. */
    @Test
    public void keySlots() throws Exception {
        GameScreen g = play().game;
        MIDletBridge.getMIDletAccess(p.midlet).pauseApp();
        while (p.num("pauseState") != 2) Thread.sleep(20); // the loop waits: no snapshots but ours
        try {
            int[][] slots = {{'0', 0}, {'7', 7}, {'*', 10}, {'#', 11}, {Play.FIRE, 14}, {Play.UP, 15}, {Play.DOWN, 16},
                    {Play.LEFT, 17}, {Play.RIGHT, 18}, {Play.SOFT_LEFT, 21}, {Play.SOFT_RIGHT, 22}, {'a', -1}};
            for (int[] s : slots) {
                Emu.key(p.midlet, s[0]); // pressed and released before the snapshot
                g.saveKeyStates();
                for (int i = 0; i < 23; i++) assertEquals(s[0] + " in " + i, i == s[1], g.isKeyHit(i));
                g.saveKeyStates();
                assertFalse(s[1] >= 0 && g.isKeyHit(s[1]));
            }
            int[][] keys = {GameScreen.leftKeys, GameScreen.rightKeys, GameScreen.upKeys, GameScreen.downKeys, GameScreen.fireKeys};
            char[] digits = {'4', '6', '2', '8', '5'};
            for (int k = 0; k < keys.length; k++) {
                Emu.display(p.midlet).keyPressed(digits[k]);
                Emu.sync(p.midlet);
                g.saveKeyStates();
                for (int j = 0; j < keys.length; j++) assertEquals(digits[k] + " " + j, k == j, g.anyHit(keys[j]));
                g.saveKeyStates(); // still held: pressed, but not hit again
                assertFalse(g.anyHit(keys[k]));
                assertTrue(g.anyDown(keys[k]));
                Emu.display(p.midlet).keyReleased(digits[k]);
                Emu.sync(p.midlet);
                g.saveKeyStates();
                assertFalse(g.anyDown(keys[k]));
            }
            Emu.display(p.midlet).keyReleased(Play.FIRE); // a release without a press leaves nothing
            Emu.sync(p.midlet);
            g.saveKeyStates();
            assertFalse(g.anyHit(GameScreen.fireKeys));
        } finally {
            g.saveKeyStates();
            g.saveKeyStates();
            MIDletBridge.getMIDletAccess(p.midlet).startApp();
        }
    }

    static String name() throws Exception {
        return new String(GameScreen.readText((short[]) Play.get(null, "activeTree"), p.num("currentNode")));
    }

    /** Multi-tap in the name field: a key cycles its letters and digit, '*' the case, another key starts the next
     *  letter, 8 letters at most, Delete removes the last and, on an empty field, goes back. */
    @Test
    public void nameEntry() throws Exception {
        play().key(Play.DOWN).key(Play.FIRE).menu(39).key(Play.DOWN);
        for (int i = 0; i < 5; i++) p.key(Play.SOFT_RIGHT);
        assertEquals("", name());
        for (int i = 0; i < 4; i++) p.key('2');
        assertEquals("2", name());
        p.key('2').key('*');
        assertEquals("A", name());
        p.key('3').key('*');
        assertEquals("Ad", name());
        for (char c = '4'; c <= '9'; c++) p.key(c);
        p.key('0');
        assertEquals("Adgjmptw", name());
        assertEquals(233, p.node());
        for (int i = 0; i < 8; i++) p.key(Play.SOFT_RIGHT);
        assertEquals("", name());
        p.key(Play.SOFT_RIGHT).menu(5);
    }
}
