package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import harness.Emu;

@RunWith(Emu.Runner.class)
public class DialogTest {
    /** The text of the dialog page on screen, without spaces. */
    static String page(Play p) throws Exception {
        StringBuffer b = new StringBuffer();
        for (char[] line : (char[][]) Play.get(p.game, "wrappedLines")) b.append(line);
        return b.toString().replace(" ", "");
    }

    /** Cell 0 has a dialog: fire shows its pages in turn, then the scene loads. */
    @Test
    public void pagesBeforeTheScene() throws Exception {
        Play p = Play.start().mainMenu();
        p.key(Play.FIRE).phase(0).key(Play.FIRE).phase(1).key(Play.FIRE).phase(2);
        int[][] pages = GameScreen.dialogPages[0][0];
        for (int i = 0; i < pages.length; i++) {
            assertEquals(new String(GameScreen.charsAt(pages[i][1])).replace(" ", ""), page(p));
            p.key(Play.FIRE);
        }
        p.phase(3);
        assertEquals(0, p.game.currentCol());
    }
}
