package unnamed;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    volatile int pendingTick;
    volatile boolean running;
    public static final String[] labels;
    public static final String[][] textTable;
    public static final int[][][] frameData;
    public static final int[] frameCounts;
    public static final int[][][] tileMap2;
    public static final int[] flagTable;
    public static final int[][] itemData;
    public static final short[][][] tileData;
    public static final int[][][][] animFrameTable;
    public static final int[][] cellTypes;
    public static final int[][] colorTable;
    private static char[][] charGridStatic;
    private static short[] animFrames;
    private static GameScreen instance;
    private static Vector messages;
    private static char[] charBuffer;
    private static char[][] charTable;
    private static GameScreen instance2;
    private static boolean ready;
    private static int[] scaleSteps;
    private static int[][] cellOrder;
    private static char[] inputChars;
    private static short[] blockData;
    private static short[] commandBuffer;
    private static Image backImage;
    private static boolean soundEnabled;
    private static int[] itemCounts;
    private static int pendingAction;
    private static int currentScreen = -1;
    private static int gridScale;
    private static int lastMenuCode;
    private static int currentNode;
    private static int currentPhase;
    private static int caretMode;
    public static long[] elapsedTimes;
    public static long[] durations;
    public static boolean paused;
    public static boolean dirty2;
    public static boolean optionFlag;
    public static boolean[][] visitedFlags;
    public static int[] markers;
    public static int[] currentItem;
    public static short[] bonusTable;
    public static int frameCounter;
    public static boolean suspended;
    public static int counter;
    public static SpriteSet bubbleSprites;
    public static SpriteSet awardSprites;
    private Object lock;
    private int[] bounds;
    private byte[] keyStates;
    private boolean dirty;
    private int focusIndex2;
    private byte[] lastKeyStates;
    private int[] history;
    private boolean canAct;
    private StringBuffer textBuffer;
    private Vector dialKeys;
    private int cursorX;
    private int cursorY;
    private int focusTimer;
    private int focusAnim;
    private int dialogState;
    private char[] texts;
    private int lifeCount;
    private long lastUpdateTime;
    private char[][] stringTable;
    private int collisionHeight;
    private int collisionWidth;
    private int fadeLevel;
    private int cameraOffset;
    private int fadeTarget;
    private int blockTimer;
    private int bonusLevel;
    private int bonusCounter;
    private int alertLevel;
    private int delayTicks;
    private int pauseTicks;
    private int frameTick;
    private int cursor;
    private int cursorIndex;
    private int historyIndex;
    private int confirmed;
    private int maxDialLength;
    private int dialIndex;
    public long elapsedMs;
    public int pendingCount;
    public int[][] explored;
    public SpriteSet buttonSprites;
    public int[][] layout;
    public int[] activeCards;
    public boolean saveEnabled;
    public SpriteSet tileMap;
    public int dialogCounter;
    public int selectedIndex;
    public char[][] lines;
    public Player[] players;
    public Object soundLock;
    public int width;
    public int height;
    byte[] pauseLock;
    SpriteSet sceneObjects;
    SpriteSet currentLayer;
    SpriteSet[] layerMaps;
    int[] alphas;
    int scrollOffset;
    int focusedObject;
    boolean busy;
    int stepX;
    int stepY;

    public final boolean saveState(final int n) {
        boolean b = false;
        // Saving is refused for slots above 4 or when saving is disabled. The write order below is
        // the record layout, so any reader must match it.
        if (n <= 4 && this.saveEnabled) {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            try {
                dataOutputStream.writeBoolean(this.hasFlag(1));
                dataOutputStream.writeBoolean(this.hasFlag(2));
                dataOutputStream.writeInt(GameScreen.currentScreen);
                dataOutputStream.writeBoolean(GameScreen.soundEnabled);
                dataOutputStream.flush();
                // If writing or saving throws, b stays false and the failure is reported as an
                // unsaved record.
                b = saveRecord(byteArrayOutputStream.toByteArray(), "b");
                try {
                    dataOutputStream.close();
                    return b;
                }
                catch (Exception ex) {
                    return b;
                }
            }
            catch (Throwable t) {
                try {
                    dataOutputStream.close();
                    throw t;
                }
                catch (Exception ex2) {
                    // a failed write leaves the record unsaved
                }
            }
            return b;
        }
        return false;
    }

    protected final boolean tryResume() {
        // Resuming is allowed only with no pending count. Flag 2 adds a 1000 ms vibration, and a
        // failure to vibrate is ignored.
        boolean b = this.pendingCount <= 0;
        if (b && this.hasFlag(2)) {
            try {
                this.vibrate(1000);
            }
            catch (Exception ex) {}
        }
        return b;
    }

    public final boolean canAdvance() {
        // Advancing needs busy set, the stage unfinished, and no movement unless moveState is 2.
        // With a cursor set, layer states 10 and 12 must also be nonzero.
        if (this.busy && !this.isStageDone() && (!this.isMoving() || this.moveState() == 2)) {
            int n = 1;
            if (this.cursor != -1) {
                n = ((this.currentLayer.state[10] != 0) ? 1 : 0);
                if (n != 0) {
                    n = ((this.currentLayer.state[12] != 0) ? 1 : 0);
                }
            }
            if (n != 0) {
                return true;
            }
        }
        return false;
    }

    public final boolean consumeItem() {
        // Returns false in free mode, and on the last step once the stage is done. dirty2 grants
        // the action without using up a delay tick.
        if (this.isFreeMode() || (this.currentStep() == this.stepCount() - 1 && this.isStageDone())) {
            return false;
        }
        if (GameScreen.dirty2) {
            return true;
        }
        if (this.getDelay() <= 0) {
            return false;
        }
        this.setDelay(this.getDelay() - 1);
        // Effect 11 ends when the delay reaches exactly zero through this call.
        if (this.getDelay() == 0 && this.hasEffect(11)) {
            this.removeEffect(11);
        }
        return true;
    }

    // Bit 0x8000000 selects the live key states, otherwise the snapshot taken by saveKeyStates.
    public final boolean isKeyHit(final int n) {
        final boolean live = (n & 0x8000000) != 0;
        final int index = n & 0xf7ffffff;
        final byte[] states = live ? this.keyStates : this.lastKeyStates;
        // The live query first asks the snapshot with the selector bit cleared, so a press already
        // caught by the last snapshot still counts.
        if (live && this.isKeyHit(index)) {
            return true;
        }
        // A key counts as hit when bit 1 (pressed) is set and bit 4 (already seen by a snapshot)
        // is clear, so each press reports once per snapshot.
        final boolean hit = (states[index] & 1) != 0 && (states[index] & 4) == 0;
        if (live && hit) {
            // Setting bit 2 on a live hit makes the next saveKeyStates clear the key, as if it had
            // been released.
            this.keyStates[index] |= 2;
        }
        return hit;
    }

    private void setKeyState(final int n, final int newState) {
        // Maps a key code to one of the 23 state slots used by saveKeyStates: digits 0 to 9, '*'
        // 10, '#' 11, and the listed codes 14 to 22. Any other code is dropped.
        int index;
        if (n >= 48 && n <= 57) {
            index = n - 48;
        }
        else {
            switch (n) {
                case -11: {
                    index = 20;
                    break;
                }
                case -7: {
                    index = 22;
                    break;
                }
                case -6: {
                    index = 21;
                    break;
                }
                case -5: {
                    index = 14;
                    break;
                }
                case -4: {
                    index = 18;
                    break;
                }
                case -3: {
                    index = 17;
                    break;
                }
                case -2: {
                    index = 16;
                    break;
                }
                case -1: {
                    index = 15;
                    break;
                }
                case 35: {
                    index = 11;
                    break;
                }
                case 42: {
                    index = 10;
                    break;
                }
                case 100: {
                    index = 19;
                    break;
                }
                default: {
                    index = -1;
                    break;
                }
            }
        }
        synchronized (this.lock) {
            if (index == -1) {
                return;
            }
            if (newState != 1) {
                // A release for a key with no recorded press is ignored, so it cannot leave a
                // stray state.
                if (this.keyStates[index] == 0) {
                    return;
                }
                this.keyStates[index] |= (byte)newState;
            }
            else {
                // A press overwrites the whole byte, which discards any release or seen bits from
                // an earlier press.
                this.keyStates[index] = (byte)newState;
            }
        }
    }

    public final void saveKeyStates() {
        synchronized (this.lock) {
            // The snapshot must be copied before the live states are changed, because isKeyHit
            // reads lastKeyStates as they were before this call.
            System.arraycopy(this.keyStates, 0, this.lastKeyStates, 0, 23);
            for (int i = 0; i < 23; ++i) {
                // A state of 3 or 7 means pressed and then released, so the key is cleared. A key
                // still held gets bit 4, so it is not reported again until pressed anew.
                if (this.keyStates[i] == 7 || this.keyStates[i] == 3) {
                    this.keyStates[i] = 0;
                }
                else if (this.keyStates[i] != 0) {
                    this.keyStates[i] |= 4;
                }
            }
        }
    }

    public final void pause() {
        synchronized (this.pauseLock) {
            // Only the first pause time is kept. A value of -1 means no pause is being timed.
            if (this.elapsedMs == -1L) {
                this.elapsedMs = System.currentTimeMillis();
            }
            if (this.soundLock != null) {
                synchronized (this.soundLock) {
                    this.stopPlayers(true);
                }
            }
            // A pause is only requested while running. A value of 2 is never overwritten here.
            if (this.running && this.pendingTick != 2) {
                this.pendingTick = 1;
            }
        }
    }

    public final void onShow() {
        synchronized (this.pauseLock) {
            // A show during a pending pause moves the state to 3 instead of waking the loop.
            // Otherwise waiters on pauseLock are released with state 0.
            if (this.pendingTick != 1) {
                if (this.pendingTick != 3) {
                    this.pendingTick = 0;
                    this.pauseLock.notifyAll();
                }
            }
            else {
                this.pendingTick = 3;
            }
        }
    }

    public final void resumeSound() {
        if (this.soundLock != null) {
            synchronized (this.soundLock) {
                this.stopPlayers(false);
            }
        }
    }

    public static void clearScript() {
        if (GameScreen.animFrames == null) {
            return;
        }
        selectNode(-1);
        final int lastMenuCode = GameScreen.lastMenuCode;
        GameScreen.lastMenuCode = 0;
        GameScreen.animFrames = null;
        final GameScreen instance2 = GameScreen.instance2;
        final char[][] stringTable = instance2.stringTable;
        // The code and script are cleared before handling. Code 1 saves both records and loads
        // stage 3 on success or stage 41 on failure. Code 3 drops the back image.
        final int n = (lastMenuCode != 0) ? 1 : 0;
        switch (lastMenuCode) {
            case 1: {
                if (n != 0) {
                    final boolean stateSaved = instance2.saveState(-1);
                    final boolean gameSaved = instance2.saveGame(-1);
                    if (!(stateSaved && gameSaved)) {
                        loadStage(41);
                        break;
                    }
                    loadStage(3);
                    return;
                }
                break;
            }
            case 3: {
                if (0 != 3) {
                    GameScreen.backImage = null;
                    return;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    private static void startScript(final int lastMenuCode, final short[] animFrames) {
        final char[][] stringTable = GameScreen.instance2.stringTable;
        if (lastMenuCode == 3) {
            resetTimer(0);
        }
        GameScreen.animFrames = animFrames;
        GameScreen.lastMenuCode = lastMenuCode;
        unlinkNode(animFrames, 0);
        GameScreen.currentNode = -1;
        layoutElement(animFrames, 0, GameScreen.instance.width, GameScreen.instance.height, GameScreen.instance.height);
        final GameScreen instance = GameScreen.instance2;
        final char[][] instanceTable = instance.stringTable;
        int n;
        switch (lastMenuCode) {
            case 1: {
                // Code 1 starts on node 184 or 214 depending on flag 1. Other scripts read their
                // start node from slot 3.
                n = (instance.hasFlag(1) ? 184 : 214);
                break;
            }
            default: {
                n = SpriteSet.readValue(animFrames, 3);
                break;
            }
        }
        selectNode(n);
    }

    protected static short[] buildOptionsMenu(final boolean withHint) {
        final int pageCount = getPageCount();
        final int listSize = pageCount + 30;
        // The array holds the fixed nodes at 0 to 123, then the page list node with pageCount + 30
        // slots, then one 30-slot entry per page. With 2 pages the size is 32 + 124 + 60 = 216,
        // and the entries sit at 156 and 186.
        final short[] menu = new short[listSize + 124 + pageCount * 30];
        menu[9] = -1;
        initNode(menu, 0, 2, 293, 3, 1, 2);
        SpriteSet.setNodeParams(menu, 32, 4, 1, 1);
        menu[32 + 25] = -1;
        menu[32 + 26] = 3;
        initNode(menu, 62, 2, 294, 35, 3, 2);
        linkChild(menu, 0, 0, 32);
        linkChild(menu, 0, 1, 62);
        initLeaf(menu, 94, 3, 295, 33);
        setNodeText(menu, 94, getText(65738));
        initNode(menu, 124, 2, 296, 67, 2, pageCount);
        SpriteSet.setNodeCaption(menu, 124, getText(11), -2);
        if (withHint) {
            SpriteSet.setNodeHint(menu, 124, getText(9), 26);
        }
        int i = 0;
        final int pagesStart = listSize + 124;
        linkChild(menu, 62, 0, 94);
        linkChild(menu, 62, 1, 124);
        // one 30-slot entry per page, linked under the page list node
        for (; i < pageCount; ++i) {
            final int entry = pagesStart + i * 30;
            initLeaf(menu, entry, 3, i + 297, 11);
            setNodeText(menu, entry, GameScreen.charGridStatic[i]);
            linkChild(menu, 124, i, entry);
            SpriteSet.setNodeLink(menu, entry, -1);
        }
        return menu;
    }

    private void drawBackground(final Graphics graphics) {
        drawBackdrop(graphics);
        final int top = this.tileMap.frameHeight(5);
        drawLayer(graphics, 0, top, 3);
        // scrollOffset is 20.12 fixed point, so only its integer part shifts the strip.
        final int bottom = top + (this.scrollOffset >> 12) + this.tileMap.frameHeight(18);
        graphics.setClip(0, 0, this.width, this.height);
        // The frame-18 strip is tiled across the full width so that its bottom edge lands exactly
        // on bottom.
        final int rowY = bottom - this.tileMap.frameHeight(18);
        for (int x = 0; x < this.width; x += this.tileMap.frameWidth(18)) {
            this.tileMap.drawFrame(graphics, 18, x, rowY, 0);
        }
        drawLayer(graphics, 0, bottom, 4);
        drawOverlay(graphics, true);
        drawHud(graphics);
    }

    public final int[] objectBounds(final int n) {
        // The code packs the object index in bits 0 to 11 and the layer in bits 12 to 15.
        // objectFrame and drawObject use the same packing, and drawObject also reads a layer map
        // index from bits 16 to 23.
        final int index = n & 0xfff;
        final SpriteSet sceneObjects = this.sceneObjects;
        final int layer = (n & 0xf000) >> 12;
        if (layer >= 0 && index >= 0) {
            final short[] data = sceneObjects.getData();
            // The layer header is 8 shorts starting at offset 3. Its slot 6 gives the start of
            // that layer's 4-short object records.
            final int entry = data[3 + (layer << 3) + 6] + (index << 2);
            final short frame = data[entry];
            // Frames of -2 or below mark a placed object. Frames of -16384 or below are resolved
            // indirectly. For example, frame -5 means frame 3, whose record is at 3 + 3*8 = 27,
            // with width at 29 and height at 30.
            if (frame <= -2) {
                final int[] result = new int[4];
                result[0] = data[entry + 1];
                result[1] = data[entry + 2];
                if (frame <= -16384) {
                    final int offset = 3 + (sceneObjects.resolveFrame(-16384 - frame, 0, 0) << 3);
                    result[2] = data[offset + 2];
                    result[3] = data[offset + 3];
                    return result;
                }
                final int offset = 3 + (-2 - frame << 3);
                result[2] = data[offset + 2];
                result[3] = data[offset + 3];
                return result;
            }
        }
        // Returns null when the object has no placed frame.
        return null;
    }

    public final void focusObject(final int focusedObject, final int scale) {
        if (focusedObject >= 0) {
            // The animation and timer 3 restart only when the focus moves to a different object.
            if (focusedObject != this.focusedObject) {
                this.focusAnim = 0;
                resetTimer(3);
                this.focusedObject = focusedObject;
            }
            final int[] position = this.objectBounds(objectCode(focusedObject));
            final int[] frame = new int[4];
            this.sceneObjects.getFrameBounds(this.objectFrame(objectCode(focusedObject)), frame);
            this.bounds = new int[4];
            // The focus centre is the object position plus the frame offset plus half the frame
            // size. The half extents are multiplied by scale: a frame 20 wide at scale 3 gives 30.
            this.bounds[0] = position[0] + frame[0] + frame[2] / 2;
            this.bounds[1] = position[1] + frame[1] + frame[3] / 2;
            this.bounds[2] = scale * frame[2] / 2;
            this.bounds[3] = scale * frame[3] / 2;
            this.focusTimer = 0;
            this.setInputMode(1);
        }
    }

    public final int popValue(final boolean b) {
        // history is a stack. The top is popped and the new top is returned. Returning to state 7
        // with b set resets timers 0 and 3 and shows screen 4.
        final int n = this.history[this.historyIndex];
        final int n2 = this.history[--this.historyIndex];
        updateState(n, n2);
        if (b) {
            switch (n2) {
                case 7: {
                    updateSelection();
                    resetTimer(0);
                    resetTimer(3);
                    setScreen(4);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        return n2;
    }

    public final void pushValue(final int n) {
        final int i = this.history[this.historyIndex];
        // State 6 is always pushed. Leaving state 7 restarts the players and timers 0 and 3.
        this.history[++this.historyIndex] = 6;
        switch (i) {
            case 7: {
                startPlayers();
                startTimer(0);
                startTimer(3);
                break;
            }
            default: {
                break;
            }
        }
        enqueue(6, i);
    }

    public final void markVisited(final int n) {
        // canAct selects which field records the mark, as in setDelay and addDamage.
        if (!this.canAct) {
            this.explored[currentRow()][currentCol()] = 1;
        }
        else {
            this.confirmed = 1;
        }
    }

    public final void setDelay(final int n) {
        if (this.canAct) {
            this.alertLevel = n;
        }
        else {
            this.delayTicks = n;
        }
    }

    public final void setInputMode(final int n) {
        if (n == 0) {
            this.dirty = true;
        }
        else {
            this.dirty = false;
        }
        this.fadeLevel = n;
    }

    public final void keyReleased(final int n) {
        if (!GameScreen.suspended) {
            this.setKeyState(n, 2);
        }
        else if (n == 53) {
            GameScreen.suspended = false;
            this.showNotify();
        }
    }

    public final void keyPressed(final int n) {
        if (GameScreen.suspended) {
            return;
        }
        // '#' starts a key code; a completed code selects its index in dialKeys
        if (n == 35) {
            this.textBuffer = new StringBuffer();
        }
        if (this.textBuffer != null) {
            // '*' and '#' are appended even past maxDialLength, because the length check only
            // guards digits. Any other key abandons the code.
            if (this.textBuffer.length() < this.maxDialLength && n >= 48 && n <= 57 || n == 42 || n == 35) {
                this.textBuffer.append((char)n);
                final int index = this.dialKeys.indexOf(this.textBuffer.toString());
                if (index != -1) {
                    this.textBuffer = null;
                    this.dialIndex = index;
                }
            }
            else {
                this.textBuffer = null;
            }
        }
        System.currentTimeMillis();
        this.setKeyState(n, 1);
    }

    public final String listItemNames() {
        String s = "";
        for (int i = 0; i < this.activeCards.length; ++i) {
            if (this.activeCards[i] != -1) {
                final int type = objectCode(this.activeCards[i]) >> 24;
                if (type == 2 || type == 10 || type == 11) {
                    s = new StringBuffer().append(s).append(this.objectName(objectCode(this.activeCards[i]))).append(", ").toString();
                }
            }
        }
        // Drops the trailing separator. Returns an empty string when no card is of type 2, 10 or
        // 11.
        if (s.length() >= ", ".length()) {
            return s.substring(0, s.length() - ", ".length());
        }
        return "";
    }

    public final String objectName(final int n) {
        final int frame = this.objectFrame(n);
        final int nameIndex = this.sceneObjects.nameIndex(frame);
        if (nameIndex == -1) {
            // Objects without a name fall back to "Object " plus the index from bits 0 to 11.
            return new StringBuffer().append("Object ").append(n & 0xfff).toString();
        }
        return new String(getText(nameIndex));
    }

    public final int objectFrame(final int n) {
        if (hasOwnLayer(n)) {
            final int frame = this.sceneObjects.frameAt((n & 0xf000) >> 12, n & 0xfff);
            return this.sceneObjects.resolveFrame(frame, 0, 0);
        }
        return this.sceneObjects.frameAt((n & 0xf000) >> 12, n & 0xfff);
    }

    public final void drawObject(final Graphics graphics, final int n, final int x, final int y, final int anchor) {
        if (!hasOwnLayer(n)) {
            this.sceneObjects.drawTile(graphics, (n & 0xf000) >> 12, n & 0xfff, null, x, y, anchor);
            return;
        }
        this.sceneObjects.drawTile(graphics, (n & 0xf000) >> 12, n & 0xfff, this.layerMaps[n >> 16 & 0xff], x, y, anchor);
    }

    public static int layoutField(final short[] node, final int index, final int n2, final int n3, final int n4) {
        char[] text = getNodeText(node, index);
        // the node being edited shows a trailing caret
        if (GameScreen.currentNode == index && GameScreen.caretMode == 3) {
            text = extendChars(text, 1);
            text[text.length - 1] = '*';
        }
        return layoutText(node, index, n3, n4, n2, false, text);
    }

    public static boolean isOptionEnabled(final short[] node, final int index, final int option) {
        final boolean enabled = SpriteSet.hasNodeFlag(node, index, option);
        if (enabled && (option == 15 || option == 13)) {
            // An enabled option 15 is still turned off when option bit 2 is set.
            if (hasOptionBit(node, index, option - 14 << 1)) {
                return false;
            }
            return true;
        }
        return enabled;
    }

    private int indexOfPlayer(final Player player) {
        int i = -1;
        int n = 0;
        while (n < this.players.length && i == -1) {
            if (this.players[n] != null && this.players[n].equals(player)) {
                i = n;
            }
            ++n;
        }
        return i;
    }

    public static final int maxTextWidth(final char[][] array, final SpriteSet set) {
        int n = 0;
        for (int i = 0; i < array.length; ++i) {
            final int width = set.textWidth(array[i], 0, array[i].length);
            if (n < width) {
                n = width;
            }
        }
        return n;
    }

    public final int indexOfCard(final int n) {
        for (int i = 0; i < this.activeCards.length; ++i) {
            if (this.activeCards[i] == n) {
                // When focusIndex2 is set, only that slot can match.
                if (this.focusIndex2 == -1 || i == this.focusIndex2) {
                    return i;
                }
            }
        }
        return -1;
    }

    private boolean allRowsFilled(final int n) {
        for (int i = 0; i < GameScreen.tileData[n].length; ++i) {
            if (!isWalkable(n, i)) {
                return false;
            }
        }
        return true;
    }

    public static short registerObject(final Object o, short n) {
        if (n == -1) {
            if (o == null) {
                return -1;
            }
            // With slot -1 the object takes the first free slot, or a new slot at the end. Storing
            // null frees a slot and returns -1.
            n = (short)GameScreen.messages.indexOf(null);
            if (n == -1) {
                n = (short)GameScreen.messages.size();
                GameScreen.messages.addElement(o);
                return n;
            }
        }
        GameScreen.messages.setElementAt(o, n);
        return (short)((o != null) ? n : -1);
    }

    // Flag bits: 1 prefetch, 2 realize, 0x10 stop, 4 deallocate, 8 close.
    public static void controlPlayer(final Player player, final int n) {
        try {
            // The steps run in this fixed order whatever bits are set, and any exception ends the
            // sequence silently.
            if ((n & 0x1) > 0) {
                player.prefetch();
            }
            if ((n & 0x2) > 0) {
                player.realize();
            }
            if ((n & 0x10) > 0) {
                player.stop();
            }
            if ((n & 0x4) > 0) {
                player.deallocate();
            }
            if ((n & 0x8) > 0) {
                player.close();
            }
        }
        catch (Exception ex) {}
    }

    public final void finishSession(final boolean b) {
        this.running = false;
        // running is cleared before onShow, so a thread waiting on pauseLock wakes and sees that
        // the session has ended.
        this.onShow();
        if (!this.canAct) {
            saveGame(-1);
        }
        // The state record is skipped only when history is 4 and the menu code is 50.
        if (getHistory() != 4 || GameScreen.lastMenuCode != 50) {
            this.saveState(-1);
        }
    }

    public final void addDamage(final int n) {
        if (!this.canAct) {
            this.bonusLevel += n;
        }
    }

    public void playerUpdate(final Player player, final String s, final Object o) {
        if (s == "endOfMedia") {
            this.indexOfPlayer(player);
            this.indexOfPlayer(player);
        }
    }

    public static int getScaleStep() {
        if (GameScreen.scaleSteps != null) {
            // The result is in 20.12 fixed point. Grid scale 3 over 4 steps gives 12288 / 4 =
            // 3072, that is 0.75. -4096 is -1.0 and means no steps are set.
            return (GameScreen.gridScale << 12) / GameScreen.scaleSteps.length;
        }
        return -4096;
    }

    public static int getPageCount() {
        if (GameScreen.charGridStatic != null) {
            return GameScreen.charGridStatic.length;
        }
        return 1;
    }

    public static boolean isPhase(final int n) {
        return GameScreen.currentPhase == n;
    }

    public static boolean hasItems(final int n) {
        return GameScreen.itemCounts[n] > 0;
    }

    public static boolean isSpecialItem(final int n) {
        return n == 195 || n == 190 || n == 200 || n == 205 || n == 210 || n == 215 || n == 220 || n == 268 || n == 274 || n == 280 || n == 286 || n == 292 || n == 224 || n == 228 || n == 167 || n == 171 || n == 252;
    }

    public final int countEntries(final int n) {
        final int[] unlockedIndices = getUnlockedIndices(n);
        if (unlockedIndices == null) {
            return 0;
        }
        return unlockedIndices.length;
    }

    private static void setLastChar(final char[] array, final char c) {
        array[array.length - 1] = (GameScreen.ready ? Character.toUpperCase(c) : c);
    }

    private static char[] extendChars(final char[] array, final int n) {
        final char[] array2 = new char[array.length + n];
        // A negative n truncates the text. A positive n keeps all of it and leaves the new slots
        // as '\0'.
        System.arraycopy(array, 0, array2, 0, (n < 0) ? array2.length : array.length);
        return array2;
    }

    // Values above 32767 encode negative shorts.
    public static short[] readShortArray(final int n, final String s) {
        int i = n + 1;
        final short[] array = new short[s.charAt(n)];
        for (int j = 0; j < array.length; ++j) {
            final int n2 = i + 1;
            int c = s.charAt(i);
            // For example, 32768 becomes -1 and 40000 becomes -7233. The char at n gives the
            // length.
            if (c > 32767) {
                c = 32767 - c;
            }
            i = n2;
            array[j] = (short)c;
        }
        return array;
    }

    public static int[] readIntArray(int i, final String s) {
        // The first char is the length. Each following char is one value in 0 to 65535.
        final int[] array = new int[s.charAt(i)];
        int n = 0;
        ++i;
        while (n < array.length) {
            array[n] = s.charAt(i);
            ++n;
            ++i;
        }
        return array;
    }

    static boolean isInSpriteTable(final int n) {
        final int[][][] frameData2 = GameScreen.frameData;
        for (int i = 0; i < frameData2.length; ++i) {
            if (frameData2[i] != null) {
                for (int j = 0; j < frameData2[i].length; ++j) {
                    if (n == frameData2[i][j][0]) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean hasPosition(final int n, final int n2, final int n3) {
        final int[][] itemData = GameScreen.itemData;
        for (int i = 0; i < itemData.length; ++i) {
            // Columns 0 and 1 of itemData are one-based, while n and n2 are zero-based.
            if (itemData[i][0] - 1 == n && itemData[i][1] - 1 == n2 && itemData[i][2] == n3) {
                return true;
            }
        }
        return false;
    }

    public final int countMatchingTiles(final int n, final int n2) {
        // The stored count is raised by each link of type 2, 10 or 11.
        int n3 = GameScreen.tileData[n][n2][2];
        for (int i = 0; i < mapLinksAt(n, n2).length; ++i) {
            final int n4 = mapLinksAt(n, n2)[i][2];
            if (n4 == 2 || n4 == 10 || n4 == 11) {
                ++n3;
            }
        }
        return n3;
    }

    public final void shiftTimers(final long n, final long n2) {
        if (GameScreen.elapsedTimes != null) {
            for (int i = 0; i < GameScreen.elapsedTimes.length; ++i) {
                GameScreen.elapsedTimes[i] += n2;
                // A duration of zero is left untouched. Nonzero durations either move to n + n2 or
                // shift by n2.
                if (GameScreen.durations[i] != 0L) {
                    if (n < GameScreen.durations[i]) {
                        GameScreen.durations[i] = n + n2;
                    }
                    else {
                        GameScreen.durations[i] += n2;
                    }
                }
            }
        }
        this.lastUpdateTime = System.currentTimeMillis();
        startPlayers();
    }

    void applyLabels(final String[] array, final int n) {
        int i = 0;
        // Entries come in pairs of resource and second argument for player slot i / 2. Bit i / 2
        // of n selects which slots load, and slots that already have a player are skipped.
        while (i < array.length) {
            if (array[i] != "") {
                if (!hasPlayer(i / 2)) {
                    if ((n & 1 << i / 2) != 0) {
                        if (array[i] != "") {
                            loadPlayer(readResource(array[i]), array[i + 1], i / 2);
                        }
                    }
                }
            }
            i += 2;
        }
    }
}
