package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that runs both the step-by-step loader and the per-frame state machine. Most state is
 * static, so every reference held in instance, loadingInstance, secondaryInstance and activeCanvas
 * shares the same tables.
 */
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {

    /**
     * volatile so that a write from another thread is seen by the running loop.
     */
    volatile boolean running;

        public static final String[] labels;
        public static final String[][] textTable;
        public static final int[][][] frameData;
        public static final int[] frameCounts;
        public static final int[][][] offsetTable;
        public static final int[] speeds;
        public static final int[] flagTable;
        public static final short[][][] tileData;
        public static final int[][] colorTable;
        public static final int[] bonusIds;
        public static final int[] itemIds;
        public static final int[] cellWidths;
        public static final int[] eventIds;
        public static final int[] flagIds;
        protected static SpriteSet currentMenu;
        private static char[][] languageNames;
        private static short[] animFrames;
        private static GameScreen instance;
        private static SpriteSet activeSprites;
        private static char[][] keypadChars;
        private static int[] charWidths;
        private static char[] languageCodes;
        private static char[][] digitChars;
        private static GameScreen loadingInstance;
        private static GameScreen secondaryInstance;
        private static GameScreen activeCanvas;
        private static int[] intBufferH;
        private static Image backImage;
        private static SpriteSet iconFont;
        private static SpriteSet defaultBuffer;
        private static int[] goalValues;
        private static boolean soundEnabled;
        private static int[] itemCounts;
        private static int pendingAction;
        /**
         * -1 means no screen has been chosen yet. Load step 4 checks for it.
         */
        private static int currentScreen = -1;
        private static int gridScale;
        private static int lineHeight;
        private static int lastMenuCode;
        private static int currentNode;
        private static int currentPhase;
        private static int layoutFlags;
        private static int battleMode;
        public static boolean paused;
        public static boolean settingFlag;
        public static boolean modeFlag;
        public static boolean savedToggle;
        public static boolean[][] visitedFlags;
        public static boolean toggleFlag;
        public static int counter;
        public static SpriteSet bubbleSprites;
        public static SpriteSet awardSprites;
        static short[][] animationFrames;
        static int animCount;
        private int selectedIndex;
        private SpriteSet cursorSprite;
        private boolean[] savedFlags;
        private int phase;
        private boolean audioOn;
        private int focusIndex;
        private byte[] byteBuffer;
        private int[] history;
        private boolean canAct;
        private SpriteSet fontSmall;
        private int cursorOffset;
        private boolean extraFlag;
        private SpriteSet font;
        private char[] versionChars;
        private SpriteSet fontMenu;
        private int cursorX;
        private char[] vendorChars;
        private SpriteSet fontSkill;
        private Image iplayImage;
        private char[] midletNameChars;
        private char[] playerName;
        private boolean catalogEnabled;
        private long lastUpdateTime;
        private char[][] textGrid;
        private int attemptCount;
        private int bonusCount;
        private int fadeLevel;
        private int actorCount;
        private int clipX;
        private int bonusLevel;
        private int energy;
        private int lifeCount;
        private int demoFlag;
        public SpriteSet characterSprites;
        public byte[][] boardBytes;
        public int elapsedMs;
        public int[][] actorLayout;
        public SpriteSet borderSprite;
        public int[][] actorEvents;
        public boolean dataLoaded;
        public boolean settingsLoaded;
        public SpriteSet buttonSprites;
        public SpriteSet backdrop;
        public SpriteSet dialogSprite;
        public SpriteSet nextScreen;
        public boolean demoMode;
        public char[][] textLines;
        public Player[] players;
        public int[] playerValues;
        public boolean[] playerActive;
        public int[] actorTargets;
        public Object playerLock;
        int[] alphas;
        int activeIndex;
        int carried;
        int boundH;


    /**
     * Parses an animation graph resource into animationFrames, one short array per animation
     * holding variable-size records back to back. Any read error is swallowed, leaving entries
     * filled up to the failing record.
     */
    public static void loadAnimations(String path) {
        DataInputStream in = null;
        try {
            in = openResource(path);
            // read() yields 0..255, or -1 at end of stream. A -1 count makes the allocation throw
            // before animationFrames is replaced, so the old contents stay.
            animCount = in.read();
            int count = in.read();
            animationFrames = new short[count][];
            for (int i = 0; i < count; i++) {
                in.readShort();
                // Length in shorts. readShort is signed, so a value above 32767 arrives negative
                // and the allocation throws.
                short[] cur = new short[in.readShort()];
                animationFrames[i] = cur;
                cur[9] = -1;
                int pos = 0;
                do {
                    int dataDef = 25;
                    short flag = in.readShort();
                    SpriteSet.initNode(cur, pos, flag, in.readShort(), (short) (in.read()));
                    cur[pos + 24] = (short) in.readByte();
                    char[] tRes = null;
                    byte tFlag = in.readByte();
                    // A text index follows only when the flag is neither 0 nor -3. For those two
                    // values no int is read and null text is stored.
                    if(tFlag != 0 && tFlag != -3)
                        tRes = charsAt(in.readInt());
                    SpriteSet.setPrimaryText(cur, pos, tRes, tFlag);
                    tRes = null;
                    tFlag = in.readByte();
                    if(tFlag != 0 && tFlag != -3)
                        tRes = charsAt(in.readInt());
                    SpriteSet.setSecondaryText(cur, pos, tRes, tFlag);

                    // find the highest 3-bit group that holds a record type
                    int base = 0;
                    for (; (flag >>> base) != 0; base += 3) {
                    }
                    base -= 3;

                    // Counts 3-bit groups in flag up to the highest non-zero one. The loop below
                    // then walks from that group down to bit 0. For flag 25 (octal 31), base stops
                    // at 6 and is backed off to 3.
                    do {
                        // Each pass switches on flag shifted right by base without masking, so it
                        // sees the upper groups together rather than one group alone. With flag
                        // 25, the first pass sees 3 (case 3) and the second sees 25 (case 25).
                        switch (flag >>> base) {
                            case 1:
                                // An explicit record size in shorts, read from the stream and
                                // replacing the default of 25.
                                dataDef = in.readShort();
                                break;
                            case 2:
                                cur[pos + 25] = (short) in.read();
                                int tilesCount = in.read();
                                cur[pos + 26] = (short) tilesCount;
                                for (int tIdx = 0; tIdx < tilesCount; tIdx++) {
                                    setLinks(cur, pos, tIdx, in.readShort());
                                }
                                // The record size grows with the link count: 4 links give 34
                                // shorts.
                                dataDef = tilesCount + 30;
                                break;
                            case 25:
                                cur[pos + 30] = (short) in.read();
                                dataDef = 33;
                                break;
                            case 3:
                                cur[pos + 29] = -1;
                                cur[pos + 25] = -1;
                                cur[pos + 26] = -1;
                                tRes = charsAt(in.readInt());
                                setTextField(cur, pos, tRes);
                                setSlot(cur, pos, in.readShort());
                                dataDef = 30;
                                break;
                            case 4:
                                cur[pos + 25] = -1;
                                // Two bytes combined low byte first, unlike the big-endian shorts
                                // around them: bytes 0x34 then 0x12 give 0x1234.
                                cur[pos + 26] = (short) (in.read() | in.read() << 8);
                                dataDef = 27;
                                break;
                            default:
                                break;
                        }

                        base -= 3;
                    } while(base >= 0);

                    // Advances by the size of the last case that matched, or 25 if none did.
                    // Record sizes must add up to exactly the length read for this animation, or
                    // an index goes past the end and the load aborts.
                    pos += dataDef;
                } while (pos < cur.length);
            }
        } catch (Exception ignored) {
        } finally {
            try {
                // If openResource threw, in is still null, and the resulting NullPointerException
                // is absorbed by this catch.
                in.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * One tick: first queued load steps from intBufferH, then the one-shot delayed sound, then
     * per-state logic chosen by getHistory(). maxTicks is kept in counter and handed to
     * updateState in state 7.
     */
    private synchronized void runStateMachine(int maxTicks) {
        counter = maxTicks;

        if (intBufferH != null) {
            if (gridScale < intBufferH.length) {
                long startTime = System.currentTimeMillis();


                // Runs at least one step per call, then continues only while steps remain and
                // under 100 ms have passed, so a long load is spread over many ticks. A slow step
                // such as the one-second sleep ends the batch after itself.
                do {
                    GameScreen screen = loadingInstance;
                    int current = intBufferH[gridScale];
                    char[][] grid = screen.textGrid;

                    switch (current) {

                        case 3:
                            loadTextTable(1, "/text_.utf8");
                            break;
                        case 6:
                            loadTextTable(2, "/text_.utf8");
                            break;
                        case 0:
                            loadTextTable(0, "/text_.utf8");
                            break;
                        case 24:
                            screen.loadRoomCells();
                            break;
                        case 7:
                            loadAnimations("/PauseMenuGraph.twe");
                            break;
                        case 4:
                            // The menu graph and background load only once currentScreen has moved
                            // away from its initial -1.
                            if (currentScreen != -1) {
                                allocateTimers(2);
                                loadAnimations("/MainMenuGraph.twe");
                                resetTimer(1);
                                if (currentMenu == null) {
                                    System.gc();
                                    currentMenu = new SpriteSet(loadImage("/menubg.png"));
                                    System.gc();
                                }

                                screen.loadRoomCells();
                            }
                            break;
                        case 27:
                            break;
                        case 15:
                            if (!screen.hasMultipleChoices()) {
                                setPendingStage(0);
                            }
                            break;
                        case 17:
                            if (!screen.canAct) {
                                screen.loadLevel(screen.findHintMove(screen.currentRow(), screen.currentCol()));
                                int t2 = screen.carried;
                                int t3 = screen.alphas.length;
                                // visitedFlags has 10 rows, so carried must be below 10. A row is
                                // sized to alphas.length only the first time it is needed.
                                if (visitedFlags == null)
                                    visitedFlags = new boolean[10][];
                                if (visitedFlags[t2] == null)
                                    visitedFlags[t2] = new boolean[t3];
                            } else {
                                screen.loadLevel(screen.findHintMove(screen.currentRow(), screen.currentCol()));
                            }

                            screen.cursorSprite = SpriteSet.load("/cursor.uspac", "/cursoranim.png");
                            if (screen.cursorSprite != null)
                                screen.setCursor(new SpriteSet(screen.cursorSprite, 0, true));
                            break;

                        case 10:
                            screen.clearHold();

                            boolean flagged = false;
                            if (screen.demoFlag != 0) {
                                flagged = true;
                            }

                            // The save record is read only when demoFlag is non-zero or history is
                            // 1. Otherwise the session is reset and this step leaves dataLoaded
                            // untouched.
                            if (!flagged && screen.getHistory() != 1) {
                                screen.resetSession();
                                break;
                            }

                            byte data[];
                            ByteArrayInputStream bais;
                            DataInputStream dis;
                            // Record "a" is read field by field in a fixed order that its writer
                            // must use too. charWidths, goalValues and itemCounts need at least
                            // 19, 19 and 7 slots, and visitedFlags must already exist. A short
                            // record stops reading silently, keeping the values read so far.
                            data = loadRecord("a");
                            if (data != null) {
                                bais = new ByteArrayInputStream(data);
                                dis = new DataInputStream(bais);
                                try {
                                    int i;


                                    screen.playerName = dis.readUTF().toCharArray();
                                    screen.setBoundX(dis.readInt());
                                    screen.energy = dis.readInt();
                                    screen.setDelay(dis.readInt());
                                    screen.bonusLevel = dis.readInt();
                                    screen.attemptCount = dis.readInt();


                                    for (i = 0; i < 19; i++) {
                                        charWidths[i] = dis.readInt();
                                    }


                                    for (i = 0; i < 19; i++) {
                                        goalValues[i] = dis.readInt();
                                    }


                                    for (i = 0; i < 7; i++) {
                                        itemCounts[i] = dis.readInt();
                                    }


                                    for (i = 0; i < screen.boardBytes.length; i++) {
                                        dis.read(screen.boardBytes[i]);
                                    }


                                    for (i = 0; i < screen.actorLayout.length; i++) {
                                        for (int j = 0; j < screen.actorLayout[i].length; j++) {
                                            screen.actorLayout[i][j] = dis.readInt();
                                        }
                                    }

                                    for (i = 0; i < visitedFlags.length; i++) {
                                        // A length of 0 or less stores null for that row.
                                        int len = dis.readInt();
                                        if (len > 0) {
                                            visitedFlags[i] = new boolean[len];
                                            for (int j = 0; j < len; j++) {
                                                visitedFlags[i][j] = dis.readBoolean();
                                            }
                                        } else {
                                            visitedFlags[i] = null;
                                        }
                                    }

                                    // Masking turns the signed byte into 0..255: byte -1 becomes
                                    // 255.
                                    screen.lifeCount = dis.readByte() & 255;
                                    screen.audioOn = dis.readBoolean();

                                    for (i = 0; i < screen.savedFlags.length; i++) {
                                        screen.savedFlags[i] = dis.readBoolean();
                                    }

                                    savedToggle = dis.readBoolean();

                                } catch (Exception ignored) {
                                } finally {
                                    try {
                                        dis.close();
                                    } catch (Exception ignored) {
                                    }
                                }
                            }

                            // Set even when the record is missing or truncated.
                            screen.dataLoaded = true;

                            break;
                        case 25:
                            if (bubbleSprites == null) {
                                bubbleSprites = SpriteSet.load("/bubble.uspac", "/bubble.png");
                            }

                            if (tileValueAt(screen.currentRow(), screen.currentCol()) == 2) {
                                screen.nextScreen = SpriteSet.load("/pda.uspac", "/pda.png,/dropicon.png");
                            }

                            screen.buttonSprites = SpriteSet.load("/hud.uspac", "/hud.png");
                            awardSprites = SpriteSet.load("/award.uspac", "/award_medal.png");
                            break;
                        case 14:
                            screen.iplayImage = loadImage("/iplay.png");
                            SpriteSet.clearCache();
                            iconFont = SpriteSet.load("/menu.uspac", "/bar_selection.png,/bar_selection_mask.png,/menuarrows.png,/menuarrows_mask.png");
                            defaultBuffer = new SpriteSet(iconFont, -1, false);

                            if (currentMenu == null) {
                                System.gc();
                                currentMenu = new SpriteSet(loadImage("/menubg.png"));
                                System.gc();
                            }

                            if (bubbleSprites == null) {
                                bubbleSprites = SpriteSet.load("/bubble.uspac", "/bubble.png");
                            }

                            backImage = loadImage("/splash.png");
                            screen.borderSprite = SpriteSet.load("/loadingscreen.uspac", "/loadingscreen.png");
                            pendingAction = -1;

                            SpriteSet.clearCache();
                            break;
                        case 28:
                            screen.markVisited();
                            screen.saveKeyStates();
                            break;
                        case 8:
                            if (!screen.canAct) {
                                screen.saveGame(-1);
                            }
                            break;
                        case 2:
                            // Eighteen slots. Every target starts at 1 and every slot starts
                            // inactive, all set up before playIntro runs.
                            screen.players = new Player[18];
                            screen.actorTargets = new int[18];

                            for (int i = 0; i < 18; i++) {
                                screen.actorTargets[i] = 1;
                            }

                            screen.playerValues = new int[screen.players.length];
                            screen.playerActive = new boolean[screen.players.length];

                            for (int i = 0; i < screen.players.length; i++) {
                                screen.playerActive[i] = false;
                            }

                            screen.playerLock = new Object();

                            screen.playIntro();
                            break;
                        case 26:
                            try {
                                // Sleeps a full second on the calling thread. This exceeds the 100
                                // ms budget, so the batch ends after this step.
                                Thread.sleep(1000);
                            } catch (Exception ignored) {
                            }
                            break;
                        case 12:
                            try {
                                dis = openResource("/langs.utf8");
                                try {
                                    // The header short is the total number of code chars, two per
                                    // language. A header of 6 gives 3 names, with codes at offsets
                                    // 0, 2 and 4. Each code string needs at least 2 chars, or
                                    // arraycopy throws and the list stops there.
                                    short i = dis.readShort();
                                    languageNames = new char[i / 2][];
                                    languageCodes = new char[i];

                                    String tmp2 = null;
                                    for (i = 0; i < languageNames.length; i++) {
                                        languageNames[i] = dis.readUTF().toCharArray();
                                        tmp2 = dis.readUTF();
                                        System.arraycopy(tmp2.toCharArray(), 0, languageCodes, i << 1, 2);
                                    }

                                } catch (Exception ignored) {
                                } finally {
                                    try {
                                        dis.close();
                                    } catch (Exception ignored) {
                                    }
                                }
                            } catch (Exception ignored) {
                            }
                            break;
                        case 11:

                            data = loadRecord("b");
                            if (data != null) {
                                bais = new ByteArrayInputStream(data);
                                dis = new DataInputStream(bais);
                                try {
                                    screen.setFlag(1, dis.readBoolean());
                                    screen.setFlag(2, dis.readBoolean());
                                    setPendingStage(dis.readInt());
                                    soundEnabled = dis.readBoolean();
                                } catch (Exception ignored) {
                                } finally {
                                    try {
                                        dis.close();
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                            // Set even when record "b" is missing, so earlier defaults remain.
                            screen.settingsLoaded = true;
                            break;
                        case 13:
                            // Fonts must be registered under ids 72, 80 and 40 before the
                            // SpriteSets below are built from those ids.
                            SpriteSet.loadFont(new int[]{72}, "/fontMedium");
                            SpriteSet.loadFont(new int[]{80}, "/menufont");
                            SpriteSet.loadFont(new int[]{40}, "/skfont");
                            screen.fontSmall = new SpriteSet(72, false);
                            screen.font = new SpriteSet(72, false);
                            screen.fontMenu = new SpriteSet(80, false);
                            screen.fontSkill = new SpriteSet(40, false);

                            break;
                        case 5:
                            // Only the presence of the property matters, not its value.
                            screen.catalogEnabled = ((MIDlet) MidletHolder.midlet).getAppProperty("UNITYGAMECATALOGURL") != null;

                            String tmp = ((MIDlet) MidletHolder.midlet).getAppProperty("MIDlet-Version");
                            if (tmp == null) {
                                tmp = "?.?.?";
                            }
                            screen.versionChars = tmp.toCharArray();

                            tmp = ((MIDlet) MidletHolder.midlet).getAppProperty("MIDlet-Vendor");
                            if (tmp == null) {
                                tmp = "??";
                            }
                            screen.vendorChars = tmp.toCharArray();

                            tmp = ((MIDlet) MidletHolder.midlet).getAppProperty("MIDlet-Name");
                            if (tmp == null) {
                                tmp = "??";
                            }
                            screen.midletNameChars = tmp.toCharArray();

                            // Reads fontSkill, so step 13 must come earlier in the queue than this
                            // step, or getHeight runs on null.
                            activeSprites = screen.fontSkill;
                            instance = screen;
                            secondaryInstance = screen;
                            activeCanvas = screen;
                            lineHeight = activeSprites.getHeight();
                            layoutFlags = 1;


                            initAssets();

                            currentPhase = -1;
                            break;
                        case 20:
                            screen.playIntro();
                            break;
                        case 9:
                            boolean demoProperty;
                            if (((MIDlet) MidletHolder.midlet).getAppProperty("UNITYDEMOMODE") != null) {
                                demoProperty = true;
                            } else {
                                demoProperty = false;
                            }

                            screen.demoMode = demoProperty;
                            break;
                        case 18:
                            screen.backdrop = SpriteSet.load("/map.uspac", "/locations.png,/map_bkg.png");
                            screen.characterSprites = SpriteSet.load("/characters.uspac", "/cindy.png,/claire.png,/lindsay.png");
                            screen.dialogSprite = SpriteSet.load("/dialogbubble.uspac", "/dialogbubble.png");
                            break;
                        case 1:
                            screen.setFlag(1, false);

                            screen.addLine("#3000");
                            screen.addLine("#6736");
                            screen.addLine("#289");
                            screen.addLine("#7469");
                            screen.addLine("#4747");
                            screen.addLine("#9767");
                            screen.addLine("#9762");
                            screen.addLine("#9797");
                            screen.addLine("#8463");
                            screen.addLine("#4468");
                            screen.addLine("#4444");
                            screen.addLine("#7867");
                            screen.addLine("#4836");

                            // One line per tileData entry, with 1-based indices appended directly:
                            // row 2, entry 3 gives "#468623".
                            for (int i = 1; i < tileData.length + 1; i++) {
                                for (int j = 1; j < tileData[i - 1].length + 1; j++) {
                                    screen.addLine(new StringBuffer("#4686").append(i).append("").append(j).toString());
                                }
                            }

                            screen.addLine("#4646");
                            screen.addLine("#6679");
                            screen.addLine("#3939");
                            screen.addLine("#7324");
                            screen.addLine("#2846");

                            // Indexed by keypad digit. Slot 10 is null and slot 11 holds the
                            // underscore.
                            keypadChars = new char[][]{
                                    "0".toCharArray(), "1".toCharArray(), "abc2".toCharArray(), "def3".toCharArray(), "ghi4".toCharArray(),
                                    "jkl5".toCharArray(), "mno6".toCharArray(), "pqrs7".toCharArray(), "tuv8".toCharArray(), "wxyz9".toCharArray(), null, "_".toCharArray()
                            };

                            digitChars = new char[10][];
                            for (int i = 0; i <= 9; i++) {
                                // 48 is '0', so entry 7 holds the character '7'.
                                digitChars[i] = new char[]{(char) (i + 48)};
                            }

                            battleMode = -1;

                            screen.initScreen();

                            break;
                        case 21:
                            screen.applyLabels(labels, 2);
                            break;

                        default:
                            break;
                        case 22:
                            // The base mask has none of bits 5 to 7 set, so a recognised hint move
                            // adds exactly one of them. Move 1 sets bit 6, giving 142912. Any
                            // other move leaves the base mask alone.
                            int mask = 142848;
                            int shift = -1;
                            switch (screen.findHintMove(screen.currentRow(), screen.currentCol())) {
                                case 0:
                                case 4:
                                    shift = 5;
                                    break;
                                case 1:
                                case 6:
                                case 7:
                                    shift = 6;
                                    break;
                                case 3:
                                case 5:
                                case 2:
                                    shift = 7;
                                    break;
                                default:
                                    break;
                            }

                            if (shift >= 0) {
                                mask = 142848 | 1 << shift;
                            }

                            screen.applyLabels(labels, mask);
                            break;
                    }
                } while (++gridScale < intBufferH.length && System.currentTimeMillis() - startTime < 100);
            } else {
                // Reached on the call after the last step ran. Clearing the queue makes later
                // ticks skip loading entirely.
                intBufferH = null;
            }
        }

        // Fires at most once after more than 500 ms since lastUpdateTime, then disarms by setting
        // it to -1.
        if (lastUpdateTime != -1 && System.currentTimeMillis() - lastUpdateTime > 500) {
            if (getHistory() == 4 && lastMenuCode != 3 && lastMenuCode != 2 && lastMenuCode != 1 && lastMenuCode != 41) {
                playSound(0);
            }

            if (getHistory() == 7 && phase == 1) {
                playSound(1);
            }

            lastUpdateTime = -1L;
        }

        // States 1 to 3, 8 and 9 to 12 wait until getScaleStep() returns -4096 before moving on.
        // State 0 moves to 1 at once.
        switch (getHistory()) {
            case 11:
            case 12:
                if (getScaleStep() == -4096) {
                    pushHistory(7);
                    return;
                }
                break;

            case 4:
            case 6:
                if (animFrames != null) {
                    boolean bln = true;
                    if (currentNode != -1) {
                        // Input trees run in a fixed priority order, and each returns whether to
                        // keep going. The first false skips every later check in this tick.
                        for (int i = 0; bln && i <= 9; i++) {
                            if (instance.isFlagged(i)) {
                                bln = runTree(i);
                            }
                        }

                        if (bln && instance.isFlagged(10)) {
                            bln = runTree(10);
                        }

                        if (bln && instance.isFlagged(11)) {
                            bln = runTree(11);
                        }

                        if (bln && instance.anyHeld(flagIds)) {
                            bln = runTree(16);
                        }

                        if (bln && instance.anyHeld(bonusIds)) {
                            bln = runTree(12);
                        }

                        if (bln && instance.anyHeld(itemIds)) {
                            bln = runTree(14);
                        }

                        if (bln && instance.anyHeld(cellWidths)) {
                            bln = runTree(13);
                        }

                        if (bln && instance.anyHeld(eventIds)) {
                            bln = runTree(15);
                        }

                        if (bln && instance.isFlagged(21)) {
                            bln = checkPhase(0);
                        }

                        if (bln && instance.isFlagged(20)) {
                            bln = checkPhase(2);
                        }

                        if (bln && instance.isFlagged(22)) {
                            // Its result is not kept because nothing follows it.
                            checkPhase(2);
                        }
                    }
                }

                // Runs whenever animFrames is loaded, even when currentNode is -1.
                if (animFrames != null) {
                    processNode(animFrames, 0);
                }


                refreshTitles();
                return;
            case 7:
                updateState(maxTicks);
                return;
            case 10:
            case 9:
            case 3:
            case 2:
            case 1:
                if (getScaleStep() == -4096) {
                    pushHistory(4);
                    return;
                }
                break;
            case 8:
                if (getScaleStep() == -4096) {
                    // A pending pause takes priority: value 6 is pushed instead of entering state
                    // 7.
                    if (consumePause()) {
                        pushValue(6);
                        break;
                    }

                    // The tileData value is taken as seconds and scaled to ms: 90 becomes 90000.
                    elapsedMs = tileData[currentRow()][currentCol()][4] * 1000;
                    pushHistory(7);
                    return;

                } else {
                    // Until the scale step completes, visits and key states are recorded on every
                    // tick.
                    markVisited();
                    saveKeyStates();
                    return;
                }
            case 0:
                pushHistory(1);
                return;
            default:
                break;
        }
    }
}
