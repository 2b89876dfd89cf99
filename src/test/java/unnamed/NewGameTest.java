package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;

import harness.Emu;

@RunWith(Emu.Runner.class)
public class NewGameTest {
    /** New game over a saved one asks for a name (menu 39), typed with multi-tap; OK starts a fresh session saved under it. */
    @Test
    public void namedNewGame() throws Exception {
        Play p = Play.start(Play.save("alice", 1, 1, 2, 5, false), null).mainMenu();
        p.key(Play.DOWN).key(Play.FIRE).menu(39).key(Play.DOWN);
        assertEquals(233, p.node());
        for (int i = 0; i < 5; i++) p.key(Play.SOFT_RIGHT); // Delete
        p.key('2').key('2'); // b
        Thread.sleep(1200); // the pending letter is kept
        p.key('6').key('6').key('6'); // o
        short[] menu = (short[]) Play.get(null, "activeTree");
        assertEquals("bo", new String(GameScreen.readTextArray(menu, p.num("currentNode"))[0]).substring(0, 2));
        p.key(Play.SOFT_LEFT).phase(0); // OK: the first chapter's title
        DataInputStream a = new DataInputStream(new ByteArrayInputStream(Play.record("a")));
        assertEquals("bo", a.readUTF());
        assertEquals(0, a.readInt());
        assertEquals(0, a.readInt());
        assertFalse(p.game.isChapterDone());
    }
}
