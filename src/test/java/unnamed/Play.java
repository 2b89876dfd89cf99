package unnamed;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.rms.RecordStore;

import com.ixtatec.wmc.WMC;

import harness.Emu;

/** Drives the game as a player does: WMC started in the emulator, keys pressed on its display. */
final class Play {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final WMC midlet;
    final GameScreen game;

    private Play(WMC midlet) {
        this.midlet = midlet;
        this.game = GameMIDlet.game;
    }

    /** Starts WMC with the record stores "a" and "b" as given (null: no record). */
    static Play start(byte[] a, byte[] b) throws Exception {
        return start(WMC.class, a, b);
    }

    /** Starts the given MIDlet class (WMC or one built on it, such as ExtendTorpedoMidlet). */
    static Play start(Class<? extends WMC> type, byte[] a, byte[] b) throws Exception {
        org.microemu.log.StdOutAppender.enabled = false;
        Emu.init();
        put("a", a);
        put("b", b);
        return new Play(Emu.start(type));
    }

    static Play start() throws Exception {
        return start(null, null);
    }

    static void put(String name, byte[] data) throws Exception {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
        if (data != null) {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        }
    }

    /**
     * Record "a" as saveGame writes it: the name, chapter row and column, hints left, the first `done` cells
     * (row by row) finished, and whether the game was completed; every other value 0.
     */
    static byte[] save(String name, int row, int col, int hints, int done, boolean completed) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        out.writeUTF(name);
        out.writeInt(row);
        out.writeInt(col);
        out.writeInt(hints);
        out.write(new byte[4 * (2 + 19 + 19 + 7)]); // score, attempts, clues and their chapters, tips
        for (short[][] cells : GameScreen.tileData) out.write(new byte[cells.length]); // objects found
        int cell = 0;
        for (short[][] cells : GameScreen.tileData) for (int c = 0; c < cells.length; c++) out.writeInt(cell++ < done ? 1 : 0);
        out.write(new byte[4 * 10]); // objects used per scene
        out.writeByte(row);
        out.write(new byte[1 + 3]); // audio, game-type intros seen
        out.writeBoolean(completed);
        return bytes.toByteArray();
    }

    static byte[] record(String name) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    /** Presses and releases a key, then gives the game thread time to read it. */
    Play key(int code) throws Exception {
        Emu.key(midlet, code);
        Thread.sleep(150);
        return this;
    }

    /** From the start through the language choice (English), the sound question (no) and the continue prompt. */
    Play mainMenu() throws Exception {
        await(4).menu(50).key(FIRE).menu(1).key(FIRE).menu(3).key(FIRE);
        return menu(5);
    }

    /** The id of the focused menu node. */
    int node() throws Exception {
        return SpriteSet.getId((short[]) get(null, "animFrames"), ((Integer) get(null, "currentNode")).intValue());
    }

    /** From the language choice to the first chapter's title: English, the sound question's default (off), "New game". */
    Play newGame() throws Exception {
        return mainMenu().key(FIRE).await(7);
    }

    /** Types the keys of s ('0'..'9', '*', '#') one after another, as on the keypad. */
    Play dial(String s) throws Exception {
        for (int i = 0; i < s.length(); i++) {
            key(s.charAt(i));
        }
        return this;
    }

    int state() {
        return game.getHistory();
    }

    /** Waits up to 20 s for the screen state (GameScreen.getHistory) to become one of the given. */
    Play await(int... states) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            for (int s : states) {
                if (state() == s && (s != 4 || get(null, "animFrames") != null)) {
                    Thread.sleep(200);
                    return this;
                }
            }
            Thread.sleep(50);
        }
        assertTrue("state " + state(), false);
        return this;
    }

    /** Waits up to 20 s for play (state 7) on the given screen (phase: 0 chapter title, 1 map, 2 dialog, 3 game-type
     *  intro, 4 scene, ...). */
    Play phase(int phase) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (state() != 7 || num("phase") != phase) {
            assertTrue("state " + state() + " phase " + num("phase"), System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        Thread.sleep(200);
        return this;
    }

    /** Waits for the menu tree of a loadStage code to be the one shown. */
    Play menu(int code) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (((Integer) get(null, "lastMenuCode")).intValue() != code || ((Integer) get(null, "currentNode")).intValue() == -1) {
            assertTrue("menu " + get(null, "lastMenuCode") + " state " + state(), System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        Thread.sleep(200);
        return this;
    }

    /** A field of the game (static when on is null) that the game keeps private. */
    static Object get(Object on, String name) throws Exception {
        java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(on);
    }

    /** An int (or byte/short) field of the game, static or not. */
    int num(String name) throws Exception {
        return ((Number) get(game, name)).intValue();
    }

    BufferedImage frame() throws Exception {
        return Emu.frame(midlet);
    }
}
