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
        int[] cells = new int[done];
        for (int i = 0; i < done; i++) cells[i] = i;
        return save(name, row, col, hints, completed, cells);
    }

    /** The same record with the cells listed (numbered row by row from 0) finished. */
    static byte[] save(String name, int row, int col, int hints, boolean completed, int... done) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        out.writeUTF(name);
        out.writeInt(row);
        out.writeInt(col);
        out.writeInt(hints);
        out.write(new byte[4 * (2 + 19 + 19 + 7)]); // score, attempts, clues and their chapters, tips
        for (short[][] cells : GameScreen.tileData) out.write(new byte[cells.length]); // objects found
        int cell = 0;
        for (short[][] cells : GameScreen.tileData) {
            for (int c = 0; c < cells.length; c++, cell++) {
                int d = 0;
                for (int i = 0; i < done.length; i++) if (done[i] == cell) d = 1;
                out.writeInt(d);
            }
        }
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
        return SpriteSet.getId((short[]) get(null, "activeTree"), ((Integer) get(null, "currentNode")).intValue());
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
                if (state() == s && (s != 4 || get(null, "activeTree") != null)) {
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

    /** Waits for the menu tree of a showMenu code to be the one shown. */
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

    /** Holds a key down for ms milliseconds, as a player keeps an arrow pressed. */
    Play hold(int code, long ms) throws Exception {
        Emu.display(midlet).keyPressed(code);
        Thread.sleep(ms);
        Emu.display(midlet).keyReleased(code);
        Emu.sync(midlet);
        Thread.sleep(100);
        return this;
    }

    /** A message is up (it takes the fire key until it is dismissed). */
    boolean busy() throws Exception {
        return ((Boolean) get(game, "busy")).booleanValue();
    }

    /** From the main menu's first item (new game, or continue with a save) into play, as intoScene goes. */
    Play toScene() throws Exception {
        return mainMenu().key(FIRE).intoScene();
    }

    /** From a chapter title, the map's cell, its dialog pages or the game-type intro into play: fire on each screen on the way. */
    Play intoScene() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (state() != 7 || num("phase") != 4 || num("subState") != 1) {
            assertTrue("state " + state() + " phase " + num("phase"), System.currentTimeMillis() < end);
            if (state() == 7 && num("phase") >= 0 && num("phase") <= 3) {
                key(FIRE);
            }
            Thread.sleep(50);
        }
        Thread.sleep(200);
        return this;
    }

    /** Waits up to 20 s for an int field of the game to hold the value. */
    Play until(String field, int value) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (num(field) != value) {
            assertTrue(field + " " + num(field) + " state " + state(), System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        Thread.sleep(200);
        return this;
    }

    /** Waits up to 20 s for the scene's result panel (subState 3), pressing fire on each message that comes up first. */
    Play result() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (num("subState") != 3) {
            assertTrue("subState " + num("subState"), System.currentTimeMillis() < end);
            if (busy()) {
                key(FIRE);
            }
            Thread.sleep(50);
        }
        Thread.sleep(200);
        return this;
    }

    /** Steers the scene cursor with the arrow keys onto scene element e, then presses fire on it (no-op once the scene ended). */
    Play hit(int e) throws Exception {
        int[] b = game.objectBounds(game.objectCode(e));
        int[] rate = {8, 8}, last = {0, 0}; // ms held per pixel to go, halved on each overshoot
        for (int i = 0; i < 80 && num("subState") != 3; i++) {
            if (busy()) {
                key(FIRE); // a message is up: the player reads it and goes on
                continue;
            }
            int[] d = toGo(b);
            if (Math.abs(d[0]) < 5 && Math.abs(d[1]) < 5) {
                Thread.sleep(100); // the cursor drifts on a little after a key's release: fire once it stays there
                d = toGo(b);
                if (Math.abs(d[0]) < 5 && Math.abs(d[1]) < 5) {
                    return key(FIRE);
                }
            }
            int a = Math.abs(d[0]) >= 5 ? 0 : 1;
            if (d[a] * last[a] < 0 && rate[a] > 1) rate[a] /= 2;
            last[a] = d[a];
            hold(a == 0 ? (d[0] < 0 ? LEFT : RIGHT) : (d[1] < 0 ? UP : DOWN), Math.min(400, 40 + rate[a] * Math.abs(d[a])));
        }
        assertTrue("cursor did not reach element " + e, num("subState") == 3);
        return this;
    }

    /** The pixels from the cursor to the centre of the bounds b, in x and y. */
    private int[] toGo(int[] b) throws Exception {
        return new int[] {b[0] + b[2] / 2 - (num("cameraX") >> 12) - (num("targetX") >> 12),
                b[1] + b[3] / 2 - (num("cameraY") >> 12) - (num("targetY") >> 12)};
    }

    /** Finds the scene's listed objects with the cursor, one after another, up to its result panel. */
    Play findAll() throws Exception {
        int[] cards = (int[]) get(game, "activeCards");
        for (int i = 0; i < cards.length; i++) {
            hit(cards[i]);
        }
        return result();
    }

    BufferedImage frame() throws Exception {
        return Emu.frame(midlet);
    }
}
