package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import java.util.Random;
import java.util.Vector;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.control.MIDIControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.lcdui.Display;

/**
 * Main game canvas; renders the loading, menu and play screens.
 */
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    /**
     * Pause handshake with the loop: 1 asks it to block on pauseLock until notified, 2 is set
     * while it waits and stays set afterwards, 3 resumes without waiting and returns it to 0.
     */
    volatile int pauseState;
    /**
     * Checked once per frame; when it is false the loop ends and the MIDlet is told it was
     * destroyed.
     * Volatile, so a write made on one thread is seen by any other thread reading it.
     */
    volatile boolean running;
	// Pairs of sound resource name and content type, indexed by sound id
    public static final String[] soundFiles;
    public static final String[][] sceneFiles;
    public static final int[][][] mapLinks;
    public static final int[] frameCounts;
    public static final int[][][] mapSteps;
        public static final int[] chapterHints;
        public static final int[] locationNameIds;
    public static final int[][] hiddenLayers;
    public static final short[][][] tileData;
    public static final int[][][][] dialogPages;
    public static final int[][] medalObjects;
    public static final int[][] achievementGroups;
    /**
     * Each key array lists every key code that counts as that direction. anyHit() is always given
     * a whole array.
     */
    public static final int[] leftKeys;
    public static final int[] rightKeys;
    public static final int[] upKeys;
    public static final int[] downKeys;
    public static final int[] fireKeys;
    public char[][] promptArgs;
    protected static SpriteSet menuBackground;
        private static char[][] languageNames;
    private static short[] activeTree;
    private static GameScreen instance;
    private static Random random;
    private static SpriteSet softkeyFont;
    private static char[][] keypadChars;
    private static int[] medalStates;
    private static Vector nodeObjects;
    private static char[] languageCodes;
        private static char[][] digitChars;
        private static GameScreen loadingInstance;
    private static GameScreen menuCanvas;
	private static boolean pauseRequested;
    private static char[][][] textChunks;
    private static int[] chunkOffsets;
    private static GameScreen activeCanvas;
    private static boolean upperCase;
        private static int[] loadSteps;
    private static int[][] cellOrder;
	private static char[] leftLabel;
	private static char[] rightLabel;
	private static int[][] valueGrid;
    private static short[] leftSoftkeyNode;
	private static short[] rightSoftkeyNode;
	private static int[][] coordTable;
    private static int[][] actorFlags;
    private static int[][] actorStates;
    private static Image backImage;
    private static SpriteSet menuSprites;
    private static SpriteSet menuNodeSprites;
    private static int[] medalChapters;
    private static boolean tipsEnabled;
        private static int[] tipsShown;
    private static int randomScene;
    /**
     * -1 means no language has been chosen yet. Load step 4 checks for it; leaveState case 1 then
     * shows the language menu instead of menu 1.
     */
    private static int languageIndex = -1;
        private static int loadStep;
    private static int[] menuOptions;
    private static int[] menuEnabled;
        private static int lineHeight;
	private static int softkeyInsetX;
    private static int lastMenuCode;
    private static int currentNode;
	private static int softkeyInsetY;
        private static int pendingSoftkey;
    static int layoutFlags;
    private static int textEntryMode;
    private static int inputTimer;
    private static int lastKey;
    private static int keyCharIndex;
    public static long[] timerStarts;
    public static long[] timerStops;
    public static boolean showHitboxes;
    public static boolean debugBrowse;
    public static boolean clockStopped;
    public static boolean infiniteHints;
    public static boolean forceEnd;
    public static boolean debugUnlock;
    public static boolean allUnlocked;
    public static boolean[][] visitedFlags;
    public static int[] unlockedIndices;
    public static int[] currentItem;
    public static short[] levelValues;
    public static int debugIndex;
    public static int chapterIndex;
    public static boolean suspended;
    public static int frameMillis;
    public static SpriteSet bubbleSprites;
    public static SpriteSet awardSprites;
        static short[][] menuTrees;
        static int firstTreeId;
    protected int subState;
    private long lastTickTime;
    private boolean scrollReady;
    private long messageTime;
    private Object keyLock;
    private boolean statusDirty;
    private int selectedIndex;
    private int[] cursorBounds;
    private int stepY;
    private int popupTargetHeight;
    private int comboCount;
    private int[] bounds;
    private byte[] keyStates;
    private SpriteSet cursorSprite;
	private int comboCount2;
    private int[] trailY;
    private boolean cursorVisible;
        private boolean[] introShown;
    private int phase;
    private boolean blink;
    private SpriteSet messageIcon;
    private boolean hudExpanded;
    private int messageIconFrame;
    private char[] messageTitle;
    private boolean scoreChanged;
	private int defaultTop;
    private int pickedRow;
    private int remY;
    private int lastTrigger;
        private boolean audioOn;
    /** Debug readouts: frames per second, free memory and total memory. */
    private char[][] debugLines;
    private int offset;
    private boolean hidePrompt;
    private int onlyCardSlot;
    private byte[] lastKeyStates;
        private int[] history;
    private boolean quickPlay;
    private int popupCurWidth;
    private int achievementId;
    private StringBuffer dialBuffer;
    private Vector dialKeys;
    private int selectedIndex2;
	private int panelOffset;
    private int alignFlags;
    private int savedScroll;
	private int currentTop;
	private int expandedTop;
    private int statusTextHeight;
    private int messagePriority;
    private boolean needsTitleRefresh;
    private char[] charBufferW;
    private int offsetY;
    private int revealBudget;
    private char[][] statusLines;
	private char[] statusText;
	private int panelWidth;
	private boolean canExpand;
    private SpriteSet debugFont;
    private int popupOuterWidth;
    private int popupCurHeight;
    private int menuSelection;
    private int remX;
    private int hoverTarget;
    private int trailCount;
    private int focusMillis;
    private int stepCount;
    private boolean skipMessage;
    private int[] trailX;
    private int selectedSlot;
    private int listCursor;
    private SpriteSet font;
    /**
     * Index of the page of the current text sequence; it must stay below that sequence's page
     * count.
     */
    private int pageIndex;
    private boolean keepScroll;
    private int dialogX;
    private int stepX;
    private boolean timeBarBlink;
    private int focusAnim;
        private char[] versionChars;
    private SpriteSet fontMenu;
    private int dialogState;
        private char[] vendorChars;
        private SpriteSet fontSoftkey;
    private Image splashImage;
    private int dialogWidth;
        private char[] midletNameChars;
    private char[] playerName;
    private int dialogHeight;
    private int offsetX;
    private int menuSize;
    private boolean showTimer;
    private int textWidth;
    private int firstLine;
    /**
     * Number of wrapped lines in the visible window that starts at firstLine.
     */
    private int visibleLines;
    private int maxLines;
    private int totalScore;
    private int progress;
    private int mode;
    private int selection;
    private int frameCounter;
    private boolean trackingAchievement;
    private boolean achievementEarned;
    private boolean catalogEnabled;
        private long resumeTime;
    private char[][] wrappedLines;
    /**
     * Holds 12 fraction bits and is compared after a right shift by 12.
     */
    private int scrollOffset;
    private int hudHeight;
    private int bottomY;
    private int promptHeight;
    /**
     * Records of four ints: row, column, tile id and a shared id. Record i starts at index i * 4.
     */
    private int[] unlockTable;
    private int animFrame;
        private int attemptCount;
	private long idleMillis;
    private int titleHeight;
	private int bodyTextHeight;
    private int messagePhase;
    private int cursorSpeedX;
        private int forcedDirections;
    private int deltaX;
        private int cursorSpeedY;
    private int actionValue;
    private int unlockCount;
    private int quickPlayRow;
    private int clipX;
    private int wrapWidth;
    private char[][] pageLines;
    private int cursorCell;
    private boolean lockedHintShown;
    private int remainingCount;
    private int savedClipX;
    /**
     * Indexed [target row][unit row]. The extra last column (index rows.length) records that the
     * one-off hint for that target has been shown, so each message appears once per pairing.
     */
    private boolean[][] pairMessageShown;
    private boolean chainFired;
    private int clipHeight;
    private int clipY;
        private int score;
    private int bonusCounter;
    private int quickPlayHints;
    private int storyHints;
    private int cellCursor;
    private int quickPlayCol;
    private int pageScroll;
    private int scrollLimit;
    private boolean matchStatusDirty;
    private int pendingScore;
    private int round;
    private int stepIndex;
    private int tickCount;
        private int storyCol;
    private int deltaY;
    private int stepLimit;
    private int cursorLoops;
    private int clipWidth;
    private int scrollOffset3;
    private int trailPhase;
        private int highestRow;
	private int storyRow;
	private int pressCount;
	private int sessionStage;
	private int messageCount;
    private int historyIndex;
    private int framesRun;
    private int quickPlayDone;
    private int maxDialLength;
	private int flagBits;
    private int dialIndex;
    private int combo;
    private int gameStarted;
        public SpriteSet characterSprites;
    /**
     * On resume, shiftTimers gets this value and the time elapsed since it, and then it is set to
     * -1.
     */
    public long pauseTime;
    public byte[][] foundCounts;
    public int timeLeftMs;
    public int[][] cellMarks;
    public SpriteSet frameSprites;
    /**
     * stepCells[stepIndex] is the ring of cells that screen 1's cursor cycles through.
     * cellCursor indexes it.
     */
    public int[][] stepCells;
    /**
     * The first getRows().length slots hold the card for each row. Any slots after that hold
     * randomly chosen extra items. -1 marks a slot not filled yet.
     */
    public int[] activeCards;
    public int[] activeUnits;
    public int activeCount;
    public int penaltyCount;
        public boolean dataLoaded;
        public boolean settingsLoaded;
    public SpriteSet hudSprites;
    public SpriteSet backgroundSprites;
        public SpriteSet dialogSprite;
    public boolean exitRequested;
    public SpriteSet popupSprites;
    public char[] primaryLabel;
    public char[] secondaryLabel;
    public int boxHeight;
    public int boxWidth;
    public int boxTop;
    public char[] bodyText;
    public int boxLeft;
    public char[][] bodyTexts;
	public char[][] titleTexts;
    public boolean[] queuedHidePrompts;
    public SpriteSet[] queuedIcons;
    public int[] queuedIconFrames;
        public boolean demoMode;
        public char[][] textLines;
        public Player[] players;
        public int[] playerValues;
        public boolean[] playerActive;
    public int[] playerLoops;
    public Object playerLock;
    public int width;
    public int height;
    byte[] pauseLock;
    SpriteSet sceneSprites;
    SpriteSet cursorLayer;
    SpriteSet[] objectAnims;
    int[] layerIds;
    int[] objectStates;
    int cameraX;
    int cameraY;
    int viewWidth;
    int viewHeight;
    long lastSoundTime;
    int focusIndex;
    boolean busy;
    int fadingObject;
    int queuedMessages;
    int newestMessageSlot;
	// Fade level in fixed point with 12 fraction bits
    int fadeTimer;
    int targetX;
    int targetY;
    int sceneId;
    int cursorHeight;
    int highlightedObject;
    int cursorWidth;
    Thread gameThread;

    static {
        // {resource, MIME type} per sound id 0..17; "" = no sound (playSound compares with ==).
        // 0 menu, 1 map, 2 won, 3 lost, 4 game end, 5-7 scene music, 8 hint, 9 found, 10 miss,
        // 12 wrong match; 11, 13 and 17 are only preloaded (17 also when sound option node 243 is chosen).
        soundFiles = new String[] {
                "/s0.mid", "audio/midi", "/s1.mid", "audio/midi", "/s2.mid", "audio/midi",
                "/s3.mid", "audio/midi", "/s4.mid", "audio/midi", "/s5.mid", "audio/midi",
                "/s6.mid", "audio/midi", "/s7.mid", "audio/midi", "/s8.mid", "audio/midi",
                "/s9.mid", "audio/midi", "/s10.mid", "audio/midi", "/s11.mid", "audio/midi",
                "/s12.mid", "audio/midi", "/s13.mid", "audio/midi", "", "", "", "", "", "",
                "/s17.mid", "audio/midi"};
        // {sprite package, PNG list} per scene id 0..9 (loadLevel).
        sceneFiles = new String[][] {
                {"/scene0.uspac", "/scene0.png"}, {"/scene1.uspac", "/scene1.png"}, {"/scene2.uspac", "/scene2.png"},
                {"/scene3.uspac", "/scene3.png"}, {"/scene4.uspac", "/scene4.png"}, {"/scene5.uspac", "/scene5.png"},
                {"/scene6.uspac", "/scene6.png"}, {"/scene7.uspac", "/scene7.png"}, {"/scene8.uspac", "/scene8.png"},
                {"/scene9.uspac", "/scene9.png"}};
        // Map-link rows per scene id (also the credit lines of updateCredits): {name id, 0, kind,
        // flags, hint text, message text, anchor frame, hover frame, animation, PDA icon,
        // new state, track bits, sound, match id}. Scene 4 (evidence): pick up the note (kind 2,
        // state 9 = into the PDA), then use it on the safe (kind 10, match = the note's id).
        mapLinks = new int[][][] {
                {}, {}, {}, {},
                {{131112, 0, 2, 0x20, -1, 131114, -1, 0, -1, -1, 9, 0, -1, 0},
                 {131113, 0, 10, 0x20, 131115, 131116, -1, 0, -1, -1, 0, 0, -1, 131112}},
                {}, {}, {}, {}, {}};
        frameCounts = new int[0];
        // Per chapter: steps of the map, each listing the columns offered together.
        mapSteps = new int[][][] {
                {{0, 1}, {2}, {3}},
                {{0, 1}, {2}, {3}}};
        // Hints per chapter.
        chapterHints = new int[] {5, 5};
        // Location name text ids by scene id 0..9, and 10 (random).
        locationNameIds = new int[] {115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125};
        // {row + 1, col + 1, layer frame} hidden in that cell: none.
        hiddenLayers = new int[0][];
        // Chapters of 4 cells {scene id, game type, count, extra objects, seconds, bonus}.
        tileData = new short[][][] {
                {{0, 0, 4, 4, 120, 1}, {1, 0, 4, 4, 120, 1}, {2, 1, 3, 4, 150, 2}, {3, 0, 5, 5, 120, 1}},
                {{4, 2, 0, 0, 180, 2}, {5, 1, 3, 4, 150, 2}, {6, 0, 5, 5, 120, 1}, {7, 0, 5, 5, 120, 1}}};
        // Dialog pages {character frame, text id, placement} before a cell, or null; the last
        // row holds the ending dialog.
        dialogPages = new int[][][][] {
                {{{0, 131117, 0}, {1, 131118, 1}}, null, {{2, 131119, 0}}, null},
                {{{0, 131120, 0}, {2, 131121, 1}}, null, null, null},
                {{{1, 131122, 0}, {0, 131123, 1}}}};
        // {medal, object name id, scene id}: the key in scene 0 earns medal 10.
        medalObjects = new int[][] {{10, 131072, 0}};
        // {medal, unit id...}: matching with the note earns medal 11.
        achievementGroups = new int[][] {{11, 131112}};
        // Key-state slots (setKeyState): arrows 15-18, fire 14, keypad 2/4/6/8/5.
        leftKeys = new int[] {17, 4};
        rightKeys = new int[] {18, 6};
        upKeys = new int[] {15, 2};
        downKeys = new int[] {16, 8};
        fireKeys = new int[] {14, 5};
    }

    /**
     * Layers are drawn in this order so that the bars and the HUD cover the scene, and the message
     * box comes last.
     */
    private void drawPlayView(Graphics graphics) {
        paintMapDefault(graphics, 0, hudSprites.frameHeight(5));
        drawBottomBar(graphics, true);
        drawHud(graphics);
        drawMessage(graphics);
    }

    /**
     * Used for view mode 2. It draws the same four layers in the same order as drawPlayView.
     */
    private void drawPlayViewAlt(Graphics graphics) {
        paintMapDefault(graphics, 0, hudSprites.frameHeight(5));
        drawBottomBar(graphics, true);
        drawHud(graphics);
        drawMessage(graphics);
    }

    /**
     * Synchronized on this canvas, so painting never overlaps other synchronized methods of this
     * instance.
     */
    public final synchronized void paint(Graphics graphics) {
        // While suspended, only the multilingual "press 5" notice is drawn instead of any game
        // screen.
        if (!suspended) {
            switch (getHistory()) {
                case 1:
                case 2:
                case 3:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    {
                        // Colours are 0xRRGGBB values. 663081 is the dark background colour shared
                        // by loading and blank screens.
                        graphics.setColor(663081);
                        graphics.setClip(0, 0, width, height);
                        graphics.fillRect(0, 0, width, height);
                        if (menuBackground != null) {
                            menuBackground.draw(graphics, (width - menuBackground.getWidth()) / 2, (height - menuBackground.getHeight()) / 2);
                        }
                        // progress is 12-bit fixed point; -4096 means no bar, the prompt is shown instead
                        int progress = getLoadProgress();
                        // State 1 is the splash screen, drawn on white. Every other loading state
                        // draws the tiled frame, or falls back to a flat fill if the frame sprites
                        // are not loaded yet.
                        if (getHistory() != 1) {
                            if (frameSprites != null) {
                                int x = frameSprites.frameWidth(0);
                                int rightWidth = frameSprites.frameWidth(1);
                                int step = frameSprites.frameWidth(2);
                                frameSprites.drawFrame(graphics, 0, 0, 0, 0);
                                frameSprites.drawFrame(graphics, 3, 0, height, 0);
                                // Middle tiles are laid from the end of the left cap up to just
                                // before the right cap's width. The right cap is drawn afterwards,
                                // so it covers any overlap from the last tile.
                                for (; x < width - rightWidth - 1; x += step) {
                                    frameSprites.drawFrame(graphics, 2, x, 0, 0);
                                    frameSprites.drawFrame(graphics, 5, x, height, 0);
                                }
                                frameSprites.drawFrame(graphics, 1, width, 0, 0);
                                frameSprites.drawFrame(graphics, 4, width, height, 0);
                            } else {
                                graphics.setColor(663081);
                                graphics.setClip(0, 0, width, height);
                                graphics.fillRect(0, 0, width, height);
                            }
                        } else {
                            graphics.setColor(16777215);
                            graphics.fillRect(0, 0, width, height);
                            // If no splash image is loaded, the splash state draws only the white
                            // background.
                            if (splashImage == null) {
                                break;
                            }
                            // Anchor 3 is HCENTER | VCENTER, so the splash is centred on the
                            // screen.
                            graphics.drawImage(splashImage, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        // With no progress bar there is nothing more to draw, except in state 8.
                        // That state falls through so the blinking prompt below can still show.
                        if (progress == -4096 && getHistory() != 8) {
                            break;
                        }
                        // Equals height * 10. Percentages below are then taken as parts per
                        // thousand of that value. For example, a height of 208 gives 2080, so barY
                        // = 2080 * 85 / 1000 = 176, about 85% of the height.
                        int heightScaled = height * 1000 / 100;
                        int barY = heightScaled * 85 / 1000;
                        // In state 8 the title is drawn only while a bar is shown. The prompt
                        // below takes its place once progress reaches -4096.
                        if (getHistory() != 1 && isTextLoaded(0)
                                && (getHistory() != 8 || getHistory() == 8 && progress != -4096)) {
                            char[] title = charsAt(0);
                            graphics.setColor(0);
                            this.font.drawChars(graphics, title, 0, title.length,
                                    width / 2 - this.font.textWidth(title, 0, title.length) / 2,
                                    barY - this.font.lineHeight(), Graphics.TOP | Graphics.LEFT);
                        }
                        if (progress != -4096) {
                            // About 4% of the height. With heightScaled 2080 this is 8320 / 1000 =
                            // 8 pixels, leaving a 5-pixel fill.
                            int barHeight = (heightScaled << 2) / 1000;
                            int fillHeight = barHeight - 3;
                            int widthScaled = width * 1000 / 100;
                            // The bar spans 70% of the width and starts at 15%. For a width of
                            // 176, widthScaled is 1760, barWidth is 123 and barX is 26, so
                            // fillMaxWidth is 120.
                            int barWidth = widthScaled * 70 / 1000;
                            int barX = widthScaled * 15 / 1000;
                            int barTop = barY + 1;
                            int fillY = barTop + 2;
                            int fillX = barX + 2;
                            int fillMaxWidth = barWidth - 3;
                            if (frameSprites != null) {
                                // The clip is saved here because the bar code changes it. It is
                                // restored once the bar is drawn.
                                int clipX = graphics.getClipX();
                                int clipY = graphics.getClipY();
                                int clipWidth = graphics.getClipWidth();
                                int clipHeight = graphics.getClipHeight();
                                frameSprites.drawFrame(graphics, 6, barX, barTop, 0);
                                int segmentX = barX;
                                frameSprites.drawFrame(graphics, 7, barX + barWidth, barTop, 0);
                                // Clipping to the bar width keeps the last track tile, which may
                                // run past the end, inside the bar. clipRect below narrows this
                                // clip further, to the filled part.
                                graphics.setClip(barX, 0, barWidth, height);
                                for (; segmentX < barX + barWidth; segmentX += frameSprites.frameWidth(8)) {
                                    frameSprites.drawFrame(graphics, 8, segmentX, barTop, 0);
                                }
                                // Takes the 12-bit fixed-point width, scales it by progress
                                // through mulFixed, then shifts back to pixels. The fill tiles are
                                // clipped to this width, so the last tile is cut at the progress
                                // point.
                                int filled = mulFixed(fillMaxWidth << 12, progress) >> 12;
                                graphics.clipRect(barX, 0, filled, height);
                                for (int fillSegmentX = barX; fillSegmentX < barX + filled;
                                        fillSegmentX += frameSprites.frameWidth(9)) {
                                    frameSprites.drawFrame(graphics, 9, fillSegmentX, barTop + 1, 0);
                                }
                                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                            } else {
                                graphics.setColor(0);
                                graphics.drawRect(barX, barTop, barWidth, barHeight);
                                graphics.setColor(11206665);
                                graphics.fillRect(fillX, fillY, mulFixed(fillMaxWidth << 12, progress) >> 12, fillHeight);
                            }
                        }
                        // The prompt blinks from the wall clock: it is visible for the first 500
                        // ms of each second. It blinks only while paint keeps being called.
                        if (getHistory() != 1 && progress == -4096 && System.currentTimeMillis() % 1000 < 500) {
                            char[][] lines = wrapText(this.font, fillTemplate(charsAt(1), promptArgs), width);
                            int textY = barY - lines.length * this.font.lineHeight();
                            drawLines(graphics, lines, 0, lines.length, this.font, width / 2, textY, 0, 17);
                        }
                        break;
                    }
                // States 4 and 6 run the command script from its start, then draw the softkeys
                // over it.
                case 4:
                case 6:
                    drawElement(activeTree, 0, graphics);
                    drawSoftkeys(graphics);
                    break;
                case 7:
                    switch (phase) {
                        case 0:
                            {
                                backgroundSprites.drawFrame(graphics, 0,
                                        (width - backgroundSprites.frameWidth(0)) / 2,
                                        (height - backgroundSprites.frameHeight(0)) / 2, 0);
                                dialogWidth = width - 6;
                                // The panel is four font lines tall and vertically centred.
                                // Heading and name sit on its second and third lines.
                                dialogHeight = this.font.lineHeight() << 2;
                                int panelY = (height - dialogHeight) / 2;
                                drawDialog(graphics, 3, panelY);
                                int lineY = panelY + this.font.lineHeight();
                                // The level number is shown 1-based. Level names are stored as
                                // consecutive text ids starting at 188.
                                char[][] args = {new StringBuffer().append("").append(currentRow() + 1).toString().toCharArray()};
                                char[] heading = fillTemplate(charsAt(187), args);
                                this.font.drawChars(graphics, heading, 0, heading.length, width / 2, lineY, Graphics.HCENTER);
                                int nameY = lineY + this.font.lineHeight();
                                int nameId = 188 + currentRow();
                                this.font.drawChars(graphics, charsAt(nameId), 0, charsAt(nameId).length, width / 2, nameY, Graphics.HCENTER);
                                break;
                            }
                        case 1:
                            {
                                backgroundSprites.drawFrame(graphics, 0,
                                        (width - backgroundSprites.frameWidth(0)) / 2,
                                        (height - backgroundSprites.frameHeight(0)) / 2, 0);
                                int boxHeight = menuSprites.frameHeight(0) * 3;
                                int rowY = height - boxHeight;
                                for (int index = 0; index < stepCells[stepIndex].length; index++) {
                                    // Slots already marked done for this level are not drawn, but
                                    // they keep their index position in the row.
                                    if (!isCellDone(currentRow(), stepCells[stepIndex][index])) {
                                        int slot = stepCells[stepIndex][index];
                                        // Column 0 of a slot entry is its type. It picks
                                        // background frame type+1 for the selected slot and type+9
                                        // otherwise.
                                        short sceneId = tileData[currentRow()][slot][0];
                                        // Slots sit a third of the screen apart. x is clamped so
                                        // the unselected frame still fits inside the right edge.
                                        // For a width of 176, index 0 lands at (58, 18) and index
                                        // 1 at (116, 76).
                                        int slotX = Math.min(width / 3 + index * width / 3,
                                                width - backgroundSprites.frameWidth(sceneId + 9));
                                        int slotY = width / 3 + (index * (width / 3) - 40);
                                        if (cursorCell == slot) {
                                            backgroundSprites.drawFrame(graphics, sceneId + 1, slotX, slotY, 0);
                                        } else {
                                            backgroundSprites.drawFrame(graphics, sceneId + 9, slotX, slotY, 0);
                                        }
                                    }
                                }
                                SpriteSet font = this.font;
                                menuSprites.drawFrame(graphics, 6, width / 2, rowY, 0);
                                short selectedScene = tileData[currentRow()][cursorCell][0];
                                char[] slotName = charsAt(locationNameIds[selectedScene]);
                                int nameY;
                                if (menuSprites != null) {
                                    nameY = rowY + (menuSprites.frameHeight(6) - font.lineHeight()) / 2;
                                } else {
                                    nameY = rowY;
                                }
                                font.drawChars(graphics, slotName, 0, slotName.length, width / 2, nameY, Graphics.HCENTER);
                                int secondBoxY = rowY + 2 + menuSprites.frameHeight(6);
                                menuSprites.drawFrame(graphics, 6, width / 2, secondBoxY, 0);
                                int arrowY = secondBoxY - 1;
                                if (menuSprites != null) {
                                    rowY = secondBoxY + (menuSprites.frameHeight(6) - font.lineHeight()) / 2;
                                }
                                int typeLabelId = -1;
                                // Game types 0 to 2 map to labels 111 to 113. Any other type
                                // leaves typeLabelId at -1.
                                switch (gameTypeAt(currentRow(), cursorCell)) {
                                    case 0:
                                        typeLabelId = 111;
                                        break;
                                    case 1:
                                        typeLabelId = 112;
                                        break;
                                    case 2:
                                        typeLabelId = 113;
                                        break;
                                    default:
                                        break;
                                }
                                font.drawString(graphics, new String(getLabel(typeLabelId)), width / 2, rowY, Graphics.HCENTER);
                                // Page arrows are drawn only when there is more than one slot to
                                // choose from. They sit 2 pixels outside each side of the name
                                // box.
                                if (remainingCount > 1) {
                                    int boxWidth = menuSprites.frameWidth(6);
                                    int rightArrowX = (width + boxWidth) / 2 + 2;
                                    menuSprites.drawFrame(graphics, 5, rightArrowX, arrowY, 0);
                                    int leftArrowX = (width - boxWidth) / 2 - 2;
                                    menuSprites.drawFrame(graphics, 4, leftArrowX, arrowY, 0);
                                }
                                break;
                            }
                        case 2:
                            drawDialogPage(graphics, false);
                            break;
                        case 3:
                            graphics.setColor(663081);
                            graphics.setClip(0, 0, width, height);
                            graphics.fillRect(0, 0, width, height);
                            this.font.drawString(graphics,
                                    new StringBuffer().append("GAME TYPE INTRO SCREEN ")
                                    .append(gameTypeAt(currentRow(), currentCol())).toString(),
                                    width / 2, 10, Graphics.HCENTER);
                            if (System.currentTimeMillis() % 1000 < 500) {
                                char[][] lines = wrapText(this.font, fillTemplate(charsAt(1), promptArgs), width);
                                int linesHeight = lines.length * this.font.lineHeight();
                                drawLines(graphics, lines, 0, lines.length, this.font, width / 2,
                                        height - linesHeight, 0, 17);
                            }
                            break;
                        case 4:
                            // The view mode picks the renderer, and subState picks what goes on
                            // top. Sub-state 3 adds the dialog over the view.
                            switch (getGameType()) {
                                case 0:
                                    switch (subState) {
                                        case 1:
                                        case 6:
                                            drawPlayView(graphics);
                                            break;
                                        case 3:
                                            drawPlayView(graphics);
                                            drawResultPanel(graphics);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 1:
                                    switch (subState) {
                                        case 1:
                                        case 6:
                                            drawBackground(graphics);
                                            break;
                                        case 2:
                                            // In view mode 1, sub-state 2 shows only the flat
                                            // background.
                                            graphics.setColor(663081);
                                            graphics.setClip(0, 0, width, height);
                                            graphics.fillRect(0, 0, width, height);
                                            break;
                                        case 3:
                                            drawBackground(graphics);
                                            drawResultPanel(graphics);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 2:
                                    switch (subState) {
                                        case 1:
                                        case 6:
                                            drawPlayViewAlt(graphics);
                                            break;
                                        case 3:
                                            drawPlayViewAlt(graphics);
                                            drawResultPanel(graphics);
                                            break;
                                        case 4:
                                            paintMapDefault(graphics, 0, hudSprites.frameHeight(5));
                                            drawBottomBar(graphics, true);
                                            drawHud(graphics);
                                            if (!isMessageShown()) {
                                                // The full popup is drawn only once the growing
                                                // rectangle has reached its target height. Its
                                                // trailing break skips drawMessage, so the message
                                                // appears only while the popup is animating or still
                                                // growing.
                                                if (popupCurHeight >= popupTargetHeight) {
                                                    int[] rect = new int[4];
                                                    int centerX = width / 2;
                                                    int centerY = height / 2;
                                                    popupSprites.drawFrame(graphics, 0, centerX, centerY, 0);
                                                    int item = this.listCursor - 1;
                                                    int marker = -1;
                                                    // Three carousel cells are drawn, for listCursor-1,
                                                    // listCursor and listCursor+1. Each findMarker call
                                                    // starts one past the previous hit, so the cells
                                                    // take the type 6 markers of frame 0 in order. The
                                                    // call runs even for empty cells so that later cells
                                                    // keep their own markers.
                                                    for (; item <= this.listCursor + 1; item++) {
                                                        marker = popupSprites.findMarker(rect, 0, 6, marker + 1);
                                                        if (item >= 0 && item < activeCount) {
                                                            int slotX = centerX + rect[0];
                                                            int slotY = centerY + rect[1];
                                                            int itemId = activeUnits[item];
                                                            int icon = getRows()[itemId][9];
                                                            if (icon != -1) {
                                                                // rect is reused here to hold the icon's frame
                                                                // bounds, so the icon is centred on the marker
                                                                // point. The next findMarker call overwrites rect
                                                                // again.
                                                                sceneSprites.getFrameBounds(icon, rect);
                                                                int iconX = slotX - rect[2] / 2;
                                                                int iconY = slotY - rect[3] / 2;
                                                                sceneSprites.drawFrame(graphics, icon, iconX, iconY, 0);
                                                            }
                                                        } else if (hasSelectedUnit() && item == -1) {
                                                            int slotX = centerX + rect[0];
                                                            int slotY = centerY + rect[1];
                                                            popupSprites.getFrameBounds(4, rect);
                                                            int iconX = slotX - rect[2] / 2;
                                                            int iconY = slotY - rect[3] / 2;
                                                            popupSprites.drawFrame(graphics, 4, iconX, iconY, 0);
                                                        }
                                                    }
                                                    // The name of the item under the cursor is centred
                                                    // in the type 7 marker box. The extra slot uses
                                                    // label 114 instead.
                                                    if (this.listCursor >= 0 && this.listCursor < activeCount) {
                                                        char[] itemName = getLabel(getRowId(activeUnits[this.listCursor]));
                                                        popupSprites.getMarker(rect, 0, 7);
                                                        int textX = centerX + rect[0] + rect[2] / 2;
                                                        int textY = centerY + rect[1] + (rect[3] - this.font.lineHeight()) / 2;
                                                        this.font.drawChars(graphics, itemName, 0, itemName.length, textX, textY, Graphics.HCENTER);
                                                    } else if (hasSelectedUnit() && this.listCursor == -1) {
                                                        char[] itemName = getLabel(114);
                                                        popupSprites.getMarker(rect, 0, 7);
                                                        int textX = centerX + rect[0] + rect[2] / 2;
                                                        int textY = centerY + rect[1] + (rect[3] - this.font.lineHeight()) / 2;
                                                        this.font.drawChars(graphics, itemName, 0, itemName.length, textX, textY, Graphics.HCENTER);
                                                    }
                                                    if (menuSelection == 0) {
                                                        int cursor = this.listCursor;
                                                        int extraSlots;
                                                        if (hasSelectedUnit()) {
                                                            extraSlots = 1;
                                                        } else {
                                                            extraSlots = 0;
                                                        }
                                                        // The left arrow appears while the cursor is above
                                                        // its lowest valid index, which is 0, or -1 when the
                                                        // extra slot exists. The right arrow appears until
                                                        // the cursor is on the last item. Both arrows are
                                                        // shown only while action 0 is the selected action.
                                                        if (cursor >= 1 - extraSlots) {
                                                            popupSprites.getMarker(rect, 0, 4);
                                                            int arrowX = centerX + rect[0];
                                                            int arrowY = centerY + rect[1] + rect[3] / 2;
                                                            popupSprites.drawFrame(graphics, 2, arrowX, arrowY, 0);
                                                        }
                                                        if (this.listCursor < activeCount - 1) {
                                                            popupSprites.getMarker(rect, 0, 4);
                                                            int arrowX = centerX + rect[0] + rect[2];
                                                            int arrowY = centerY + rect[1] + rect[3] / 2;
                                                            popupSprites.drawFrame(graphics, 3, arrowX, arrowY, 0);
                                                        }
                                                    }
                                                    int action = 0;
                                                    int actionMarker = -1;
                                                    // Action buttons take the type 5 markers of frame 0
                                                    // in order, one per entry of menuOptions. The
                                                    // selected one gets highlight frame 1.
                                                    while (action < menuOptions.length) {
                                                        actionMarker = popupSprites.findMarker(rect, 0, 5, actionMarker + 1);
                                                        if (action == menuSelection) {
                                                            int buttonX = centerX + rect[0];
                                                            int buttonY = centerY + rect[1];
                                                            popupSprites.drawFrame(graphics, 1, buttonX, buttonY, 0);
                                                        }
                                                        // Action 1 gets popup frame 6 drawn over it whenever
                                                        // hintsLeft() is zero.
                                                        if (action == 1 && hintsLeft() == 0) {
                                                            int buttonX = centerX + rect[0];
                                                            int buttonY = centerY + rect[1];
                                                            popupSprites.drawFrame(graphics, 6, buttonX, buttonY, 0);
                                                        }
                                                        char[] actionLabel = charsAt(menuOptions[action]);
                                                        // The label was read before this increment, so it
                                                        // still belongs to the button whose marker is in
                                                        // rect.
                                                        action++;
                                                        int textX = centerX + rect[0] + rect[2] / 2;
                                                        int textY = centerY + rect[1] + (rect[3] - this.font.lineHeight()) / 2;
                                                        this.font.drawChars(graphics, actionLabel, 0, actionLabel.length, textX, textY, Graphics.HCENTER);
                                                    }
                                                    break;
                                                }
                                                int popupX = (width - popupOuterWidth) / 2;
                                                // Before the popup reaches full height, a plain
                                                // rectangle is drawn whose bottom edge stays fixed
                                                // at height/2 + popupTargetHeight/2, so it
                                                // grows upward as popupCurHeight rises. For example,
                                                // with height 208, target 100 and popupCurHeight
                                                // 40, it spans y 114 to 154.
                                                int popupY = (height + popupTargetHeight) / 2 - popupCurHeight;
                                                graphics.setColor(2316925);
                                                graphics.fillRect(popupX, popupY, popupCurWidth, popupCurHeight);
                                                break;
                                            }
                                            drawMessage(graphics);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 6:
                            {
                                int gap = menuSprites.frameHeight(2);
                                backgroundSprites.drawFrame(graphics, 0,
                                        (width - backgroundSprites.frameWidth(0)) / 2,
                                        (height - backgroundSprites.frameHeight(0)) / 2, 0);
                                dialogWidth = width - 6;
                                dialogHeight = height - fontSoftkey.lineHeight() - 3;
                                drawDialog(graphics, 3, 3);
                                this.font.drawString(graphics, new String(charsAt(108)), width / 2, 6, Graphics.HCENTER | Graphics.TOP);
                                int textTop = 6 + (this.font.lineHeight() + gap);
                                menuSprites.drawFrame(graphics, 2, width / 2, textTop, 0);
                                // The visible text window is the panel height minus the top
                                // margin, title line and two gaps. Lines scrolled outside it are
                                // clipped away, and the full clip is restored right after.
                                int textHeight = dialogHeight - 6 - this.font.lineHeight() - (gap << 1);
                                graphics.setClip(0, textTop, width, textHeight);
                                // scrollOffset shifts every line relative to the top of the text
                                // window.
                                drawText(graphics, pageLines, 0, pageLines.length, this.font, width / 2,
                                        textTop + pageScroll, 0, 17);
                                graphics.setClip(0, 0, width, height);
                                // The closing frame sits 13 pixels above the panel's bottom edge.
                                menuSprites.drawFrame(graphics, 3, width / 2, dialogHeight - 13, 0);
                                break;
                            }
                        case 7:
                            {
                                backgroundSprites.drawFrame(graphics, 0,
                                        (width - backgroundSprites.frameWidth(0)) / 2,
                                        (height - backgroundSprites.frameHeight(0)) / 2, 0);
                                dialogWidth = width - 6;
                                dialogHeight = height - 27;
                                drawDialog(graphics, 3, 3);
                                this.font.drawString(graphics, new String(charsAt(109)), width / 2, 10, Graphics.HCENTER);
                                // Page text is centred around 10 pixels below mid-screen.
                                drawText(graphics, pageLines, 0, pageLines.length, this.font, width / 2,
                                        10 + height / 2, 2, Graphics.HCENTER | Graphics.VCENTER);
                                break;
                            }
                        case 8:
                            graphics.setColor(663081);
                            graphics.setClip(0, 0, width, height);
                            graphics.fillRect(0, 0, width, height);
                            this.font.drawString(graphics, "GAME END", width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        case 10:
                            drawDialogPage(graphics, true);
                            break;
                        default:
                            break;
                    }
                    // Softkeys are drawn after every menu sub-state, so they always sit on top.
                    drawSoftkeys(graphics);
                    break;
                default:
                    break;
            }
            if (showTimer) {
                graphics.setClip(0, 0, width, height);
                graphics.setColor(16711935);
                graphics.fillRect(width - 40, 0, width, 16);
                graphics.setColor(16777215);
                // Seconds are not zero-padded, so 65000 ms shows as "1:5".
                int seconds = timeLeftMs / 1000;
                int minutes = seconds / 60;
                graphics.drawString(new StringBuffer().append(minutes).append(":").append(seconds % 60).toString(),
                        width - 39, 1, 0);
            }
            // Up to three debug lines are drawn, each on a magenta strip as wide as its own text.
            // Lines that are null keep their row empty.
            if ((debugLines[0] != null || debugLines[2] != null) && debugFont != null) {
                graphics.setClip(0, 0, width, height);
                // One extra pixel of spacing separates the debug rows.
                int lineHeight = debugFont.lineHeight() + 1;
                int lineY = 0;
                int line = 0;
                while (line < 3) {
                    char[] text = debugLines[line];
                    if (text != null) {
                        int textWidth = debugFont.textWidth(text, 0, text.length);
                        graphics.setColor(16711935);
                        graphics.fillRect(0, lineY, textWidth, lineHeight);
                        graphics.setColor(0);
                        debugFont.drawChars(graphics, text, 0, text.length, 0, lineY, Graphics.TOP | Graphics.LEFT);
                    }
                    line++;
                    lineY += lineHeight;
                }
            }
        } else {
            // Face 0, style 0 and size 8 are the MIDP constants for the system face, plain style
            // and small size.
            Font smallSystemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            Font previousFont = graphics.getFont();
            graphics.setFont(smallSystemFont);
            String[] messages = new String[5];
            messages[0] = "Press 5 to Continue";
            messages[1] = "Appuie sur 5 pour continuer";
            messages[2] = "Premi 5 per continuare";
            messages[3] = "Dr\u00fccke 5 zum Fortfahren";
            messages[4] = "Pulsa 5 para continuar";
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(16777215);
            // The first line starts two font heights down, plus the screen height divided by the
            // total text height. For example, a height of 208 with a 12-pixel font gives 208 / 60
            // + 24 = 27.
            int textY = getHeight() / (graphics.getFont().getHeight() * messages.length)
                    + (graphics.getFont().getHeight() << 1);
            for (int index = 0; index < messages.length; index++) {
                // Every message is centred using the width of messages[1], so all lines share one
                // left edge.
                graphics.drawString(messages[index],
                        (getWidth() >> 1) - (graphics.getFont().stringWidth(messages[1]) >> 1), textY, Graphics.TOP | Graphics.LEFT);
                // Line spacing uses the default font's height plus 5, not the small font that is
                // set here.
                textY += 5 + Font.getDefaultFont().getHeight();
            }
            // The previous font is restored so later painting is not left in the small system
            // font.
            graphics.setFont(previousFont);
        }
    }

    // HUD rendering: time bar, counter and status text
    protected final void drawHud(Graphics graphics) {
        // A scratch array that receives frame points and offsets.
        int[] point = new int[4];
        for (int x = 0; x < this.width; x += this.hudSprites.frameWidth(5)) {
            this.hudSprites.drawFrame(graphics, 5, x, 0, 0);
        }

        if (!hudExpanded) {
            if (!quickPlay) {
                this.hudSprites.findMarker(point, 13, 15, 0);
                int left = point[0];
                int barY = this.hudSprites.frameHeight(5);
                this.hudSprites.findMarker(point, 12, 15, 0);
                // Frame 12 is drawn at x = width, so its point is taken relative to the right
                // edge.
                int right = this.width + point[0];
                int barWidth = right - left + 1;
                int totalMs = getTimeMs(currentCol());
                // totalMs must not be zero, or this integer division throws. For example, barWidth
                // 100, timeLeftMs 2500 and totalMs 10000 give 25 pixels.
                int fillWidth = barWidth * timeLeftMs / totalMs;
                this.hudSprites.drawFrame(graphics, 13, 0, barY, 0);
                graphics.setClip(left, 0, barWidth, height);

                for (; left <= right; left += this.hudSprites.frameWidth(14)) {
                    this.hudSprites.drawFrame(graphics, 14, left, barY, 0);
                }

                graphics.setClip(0, 0, width, height);
                this.hudSprites.drawFrame(graphics, 12, width, barY, 0);
                int fillFrame;
                // With timeBarBlink, frame 11 shows for the first 250 ms of every 500 ms and frame 15
                // for the rest. Without it, frame 11 is always used.
                if (timeBarBlink && System.currentTimeMillis() % 500L < 250L || !timeBarBlink) {
                    fillFrame = 11;
                } else {
                    fillFrame = 15;
                }

                // The fill grows leftward from the right end of the bar.
                int x = right - fillWidth;
                graphics.setClip(x, 0, fillWidth, height);

                for (; x < right; x += this.hudSprites.frameWidth(fillFrame)) {
                    this.hudSprites.drawFrame(graphics, fillFrame, x, barY, 0);
                }
            }

            graphics.setClip(0, 0, width, height);
            // When the tile here is 1, the counter box is skipped and the status area shows
            // current/max centred instead.
            if (gameTypeAt(currentRow(), currentCol()) != 1) {
                drawHudBox(graphics, 0, 0, 40, hudHeight, 4);
                int textY = (hudHeight - this.font.lineHeight()) / 2;
                int remaining = this.requiredCount() - this.foundCount();
                this.font.drawString(graphics, remaining + "", 18, textY, Graphics.HCENTER);
            }
        }

        drawHudBox(graphics, panelOffset, 0, panelWidth, hudHeight, 4);
        if (gameTypeAt(currentRow(), currentCol()) != 1) {
            this.hudSprites.getMarker(point, 19, 16);
            int textX = this.panelOffset + point[0];
            int textY = point[1];
            int areaHeight = hudHeight - this.hudSprites.frameHeight(20);
            this.hudSprites.getMarker(point, 21, 16);
            int areaWidth = width + point[0] - textX + 1;
            graphics.setClip(textX, textY, areaWidth, areaHeight);
            if (this.statusLines != null) {
                // Blinking text is visible for the first 666 ms of each second. For example, at
                // 700 ms the check gives 350, which is not below 333.
                if (!blink || elapsedTime(1) % 1000L / 2L < 333) {
                    if ((alignFlags & 1) != 0) {
                        textX += areaWidth / 2;
                    }

                    // long status text scrolls; the offset is kept in 20.12 fixed point
                    if (statusTextHeight > hudHeight) {
                        // For example, a scroll value of -8192 gives a text offset of -2 pixels.
                        textY = scrollOffset >> 12;
                    }

                    if ((alignFlags & 2) != 0) {
                        textY += areaHeight / 2;
                    }

                    drawText(graphics, this.statusLines, this.font, textX, textY, 0, alignFlags);
                    int gap = this.font.lineHeight() / 2;
                    // Once the text has scrolled up, a second copy follows one text height plus
                    // half a line lower, so the scroll wraps without a blank gap.
                    if (textY < 0) {
                        drawText(graphics, this.statusLines, this.font, textX, textY + statusTextHeight + gap, 0, alignFlags);
                    }
                }

                graphics.setClip(0, 0, width, height);
            }
            // Skips the centred current/max text, which is only drawn for tile value 1.
            return;
        }

        int centerX = width / 2;
        int textY = (hudHeight - this.font.lineHeight()) / 2;
        this.font.drawString(graphics, foundCount() + "/" + this.requiredCount(), centerX, textY, Graphics.HCENTER);
    }

    // result panel drawn over the game
    protected final void drawResultPanel(Graphics graphics) {
        this.drawHud(graphics);
        this.drawBottomBar(graphics, false);
        graphics.setClip(0, 0, this.width, this.height);
        char[] text;
        int lineHeight = this.font.lineHeight();
        this.boxLeft = 10;
        this.boxWidth = this.width - 20;
        int textWidth = this.boxWidth - 20;
        SpriteSet menuFont = this.debugFont;
        if (!isCurrentCellDone()) {
            text = charsAt(131295);
        } else {
            text = charsAt(131294);
        }

        // Passing no Graphics measures the wrapped height first. The total adds 10 padding above
        // and below, a half-line gap and one line for the prompt.
        this.boxHeight = drawText(null, menuFont, text, textWidth, this.width / 2, 0, 0, Graphics.HCENTER | Graphics.VCENTER) + 10 + lineHeight / 2 + lineHeight + 10;
        this.boxTop = (this.height - this.boxHeight) / 2;
        this.drawBubbleBox(graphics);
        int y = this.boxTop + 10;
        if (!isCurrentCellDone()) {
            int textBottom = y + drawText(graphics, this.debugFont, charsAt(131295), textWidth, this.width / 2, y, 0, Graphics.HCENTER);
            if (!this.quickPlay) {
                this.font.drawString(graphics, new String(charsAt(131297)), this.width / 2, textBottom + lineHeight / 2, Graphics.HCENTER);
            }
        } else {
            int textBottom = y + drawText(graphics, this.debugFont, charsAt(131294), textWidth, this.width / 2, y, 0, Graphics.HCENTER);
            if (!this.quickPlay) {
                this.font.drawString(graphics, new String(charsAt(131297)), this.width / 2, textBottom + lineHeight / 2, Graphics.HCENTER);
                return;
            }
        }
    }

    // message queue
    public final void showNextMessage() {
        // Nothing is dequeued while a message is showing or messages are blocked.
        if (!busy && !isMessageQueueEmpty()) {
            // oldest queued message in the five-slot ring buffer
            int slot = (5 + this.newestMessageSlot - (this.queuedMessages - 1)) % 5;
            char[] header = titleTexts[slot];
            char[] body = bodyTexts[slot];
            boolean promptHidden = this.queuedHidePrompts[slot];
            SpriteSet icon = this.queuedIcons[slot];
            int iconFrame = this.queuedIconFrames[slot];
            this.bodyText = (body != null) ? fillTemplate(body, promptArgs) : null;
            this.messageTitle = header;
            this.busy = true;
            this.hidePrompt = promptHidden;
            this.messagePhase = 6;
            this.boxWidth = this.width - 10 - 10;
            int textWidth = this.boxWidth - 20;
            if (this.messageTitle != null) {
                // Measured without drawing, so the box height is known before drawMessage draws
                // it.
                this.titleHeight = drawText(null, this.font, this.messageTitle, textWidth, 0, 0, 0, Graphics.HCENTER | Graphics.TOP);
                this.titleHeight += this.font.lineHeight() / 2;
            } else {
                this.titleHeight = 0;
            }

            if (this.bodyText != null) {
                this.bodyTextHeight = drawText(null, this.font, this.bodyText, textWidth, 0, 0, 0, Graphics.HCENTER | Graphics.TOP);
                this.titleHeight += this.font.lineHeight() / 2;
            } else {
                this.bodyTextHeight = 0;
            }

            this.bodyTextHeight += this.font.lineHeight() / 2;
            this.promptHeight = drawText(null, this.font, fillTemplate(charsAt(1), promptArgs), textWidth, 0, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
            this.boxHeight = this.font.lineHeight() / 2 + this.titleHeight + this.bodyTextHeight + this.promptHeight;
            this.messageIcon = icon;
            this.messageIconFrame = iconFrame;
            if (icon != null) {
                this.boxHeight += icon.frameHeight(iconFrame);
                this.boxHeight += this.font.lineHeight() / 2;
            }

            this.boxLeft = 10;
            this.boxTop = (this.height - this.boxHeight) / 2;
            // The bottom edge is one pixel higher unless the game type is 1.
            this.bottomY = this.boxTop + this.boxHeight - (getGameType() == 1 ? 0 : 1);
            // Only the icon reference of the consumed slot is cleared.
            queuedIcons[slot] = null;
            // The count of queued messages never drops below zero.
            queuedMessages = Math.max(0, queuedMessages - 1);
        }
    }

    // message box drawn on top of game
    public final void drawMessage(Graphics graphics) {
        if (isMessageShown()) {
            this.drawBubbleBox(graphics);
            int y = this.boxTop + this.font.lineHeight() / 2;
            int textWidth = this.boxWidth - 20;
            if (this.messageTitle != null) {
                this.titleHeight = drawText(graphics, this.font, this.messageTitle, textWidth, this.boxLeft + this.boxWidth / 2, y, 0, Graphics.HCENTER | Graphics.TOP);
                y += this.titleHeight + this.font.lineHeight() / 2;
            }

            if (this.bodyText != null) {
                this.bodyTextHeight = drawText(graphics, this.font, this.bodyText, textWidth, this.boxLeft + this.boxWidth / 2, y, 0, Graphics.HCENTER | Graphics.TOP);
                y += this.bodyTextHeight + this.font.lineHeight() / 2;
            }

            if (this.messageIcon != null) {
                this.messageIcon.drawFrame(graphics, this.messageIconFrame, this.boxLeft + this.boxWidth / 2, y, 0);
                y += this.messageIcon.frameHeight(this.messageIconFrame) + this.font.lineHeight() / 2;
            }

            // The prompt blinks, showing for the first 500 ms of each second, and only when
            // allowed to move.
            if (!this.hidePrompt && this.canSkipMessage() && System.currentTimeMillis() % 1000L < 500L) {
                drawText(graphics, this.font, fillTemplate(charsAt(1), this.promptArgs), textWidth, this.boxLeft + this.boxWidth / 2, y, 0, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    private static void processNode(short[] tree, int node) {
        if (SpriteSet.isVisible(tree, node)) {
            if (SpriteSet.isActive(tree, node)) {
                if (SpriteSet.hasType(tree, node, 25)) {
                    // In text entry, mode 1 means a character is pending, 3 and 4 alternate every
                    // 500 ms, 0 means the field is full, and -1 means no text node is focused. The
                    // timer loses 50 per visit.
                    if (currentNode == node && textEntryMode > 0) {
                        inputTimer = inputTimer - 50;
                        if (inputTimer < 0) {
                            if (textEntryMode == 3 || textEntryMode == 4) {
                                // XOR with 7 turns 3 into 4 and 4 into 3, so the pending state
                                // alternates every 500 ms until the mode changes.
                                textEntryMode ^= 7;
                                inputTimer = 500;
                            } else if (readText(tree, node).length >= tree[node + 32]) {
                                textEntryMode = 0;
                            } else {
                                textEntryMode = 3;
                                inputTimer = 500;
                            }

                            // Re-initialised after every mode change so the new state is shown.
                            relayoutField(tree, node);
                        }
                    }
                }

                GameScreen screen = menuCanvas;
                switch (SpriteSet.getId(tree, node)) {
                    case 15: {
                        long elapsed = elapsedTime(0);
                        // During the first 10 s, node 90 is visible for the first 500 ms of each
                        // second. After that, every pass either sends key 16 through the tree or
                        // pushes history entry 8.
                        if (elapsed < 10000L) {
                            boolean shown;
                            if (elapsed % 1000L >= 500L) {
                                shown = false;
                            } else {
                                shown = true;
                            }

                            SpriteSet.setVisible(tree, 90, shown);
                        } else if (!screen.isDemo()) {
                            dispatchKey(16);
                        } else {
                            screen.setHistory(8);
                        }
                        break;
                    }
                    case 233: {
                        boolean hasText;
                        // An empty text sets both labels to null with value 0. Any text sets
                        // labels 11 and 10 with value -1.
                        if (readText(tree, node).length == 0) {
                            hasText = false;
                        } else {
                            hasText = true;
                        }

                        char[] primaryLabel;
                        if (!hasText) {
                            primaryLabel = null;
                        } else {
                            primaryLabel = charsAt(11);
                        }

                        int primaryValue;
                        if (!hasText) {
                            primaryValue = 0;
                        } else {
                            primaryValue = -1;
                        }

                        SpriteSet.setPrimaryText(tree, node, primaryLabel, primaryValue);
                        char[] secondaryLabel;
                        if (!hasText) {
                            secondaryLabel = null;
                        } else {
                            secondaryLabel = charsAt(10);
                        }

                        int secondaryValue;
                        if (!hasText) {
                            secondaryValue = 0;
                        } else {
                            secondaryValue = -1;
                        }

                        SpriteSet.setSecondaryText(tree, node, secondaryLabel, secondaryValue);
                        setMenuLabels();
                        break;
                    }
                    default:
                        break;
                }
            }

            if (SpriteSet.hasType(tree, node, 2)) {
                // Child node indices are stored from node + 30, and their count is at node + 26.
                // Recursion depth follows tree depth.
                int end = tree[node + 26] + node + 30;

                for (int child = node + 30; child < end; ++child) {
                    processNode(tree, tree[child]);
                }
            }
        }
    }

    // 10 toggles the input flag and 12 deletes the last character
    public static boolean handleKey(short[] tree, int node, int key) {
        char[] text = readText(tree, node);
        boolean unhandled = true;
        boolean changed = false;
        char[][] table;
        if (tree[node + 30] == 1) {
            table = digitChars;
        } else {
            table = keypadChars;
        }

        boolean toggled;
        char[] extended;
        switch (key) {
            case 10:
                unhandled = false;
                // Flips upperCase on each press of key 10.
                if (!upperCase) {
                    toggled = true;
                } else {
                    toggled = false;
                }

                upperCase = toggled;
                // While a character is pending, it is rewritten and the node re-initialised.
                if (textEntryMode == 1) {
                    setLastChar(text, table[lastKey][keyCharIndex]);
                    changed = true;
                }
                break;
            // Key 11 shares the default path with digits 0-9.
            case 11:
            default:
                if (key < 0 || key > 11) {
                    break;
                }

                // A different key, or no pending character, starts a new character. The same key
                // while one is pending cycles it instead.
                if (lastKey != key || textEntryMode != 1) {
                    // A full field consumes the key without adding anything.
                    if (text.length >= tree[node + 32]) {
                        unhandled = false;
                        textEntryMode = 0;
                        break;
                    }

                    unhandled = false;
                    lastKey = key;
                    keyCharIndex = 0;
                    extended = extendChars(text, 1);
                    setLastChar(extended, table[key][keyCharIndex]);
                    changed = true;
                    text = extended;
                    // A row with a single character has nothing to cycle, so it is committed at
                    // once instead of waiting 1000 ms.
                    if (table[key].length <= 1) {
                        if (text.length >= tree[node + 32]) {
                            textEntryMode = 0;
                        } else {
                            textEntryMode = 3;
                            inputTimer = 500;
                        }
                    } else {
                        textEntryMode = 1;
                        inputTimer = 1000;
                    }
                    break;
                }

                // For example, a row of length 3 cycles through indices 0, 1, 2, 0.
                keyCharIndex = (keyCharIndex + 1) % table[key].length;
                setLastChar(text, table[key][keyCharIndex]);
                // Each cycle restarts the 1000 ms window for pressing the same key again.
                inputTimer = 1000;
                changed = true;
                unhandled = false;
                break;
            case 12:
                // Deleting from an empty text leaves the key unhandled.
                if (text.length <= 0) {
                    break;
                }

                unhandled = false;
                extended = extendChars(text, -1);
                textEntryMode = 3;
                inputTimer = 500;
                changed = true;
                text = extended;
        }

        // The text is written back even when unchanged. Only a change re-initialises the sprite.
        setTextField(tree, node, text);
        if (changed) {
            relayoutField(tree, node);
        }

        return unhandled;
    }

    public static void selectNode(int node) {
        short[] tree = activeTree;
        int previous = currentNode;
        if (previous != -1 && SpriteSet.hasType(tree, previous, 25)) {
            int oldMode = textEntryMode;
            // Leaving a text node always resets the mode to -1. A node left in mode 3 is
            // re-initialised so it is redrawn in that state.
            textEntryMode = -1;
            if (oldMode == 3) {
                relayoutField(tree, previous);
            }
        }

        // Entry setup runs only while the mode is -1.
        if (textEntryMode == -1 && node != -1 && SpriteSet.hasType(tree, node, 25)) {
            // Clearing lastKey makes the next key start a new character rather than cycle an old
            // one.
            lastKey = -1;
            if (readText(tree, node).length < tree[node + 32]) {
                textEntryMode = 3;
                inputTimer = 500;
                relayoutField(tree, node);
            } else {
                textEntryMode = 0;
            }
        }

        short[] frames = activeTree;
        if (node != -1) {
            SpriteSet.setScrollStart(frames, node, 0);
        }

        currentNode = node;
        SpriteSet.setFocused(activeTree, currentNode, true);
        int container = currentNode;
        if (container != -1) {
            int child = 0;
            short[] nodes = activeTree;
            // A leaf starts the walk at its parent, using itself as the child to keep visible.
            if (!SpriteSet.hasType(nodes, container, 2)) {
                child = container;
                container = SpriteSet.getParent(nodes, container);
            }

            // scroll every scrollable ancestor so that the focused child stays in view
            while (container != -1) {
                if (SpriteSet.isScrollable(nodes, container)) {
                    short index = nodes[child + 10];
                    short count = nodes[container + 26];
                    int viewHeight = SpriteSet.getHeight(nodes, container);
                    // Large enough that stepping by up to maxStep in both directions reaches every
                    // position.
                    int maxStep = Math.max(count - index, index);
                    int top = SpriteSet.getY(nodes, child);
                    int first = index;
                    int bottom = top + SpriteSet.getHeight(nodes, child);
                    int last = index;
                    int step = 1;

                    // steps alternate 1, -1, 2, -2, ... around the focused child
                    while (step <= maxStep) {
                        int position = index + step;
                        if (position >= 0 && position < count) {
                            int item = getLinkTarget(nodes, container, position);
                            int itemTop = SpriteSet.getY(nodes, item);
                            if (step > 0) {
                                int itemHeight = SpriteSet.getHeight(nodes, item);
                                // A later item is taken only if the span from the current top to
                                // its bottom still fits viewHeight.
                                if (itemTop + itemHeight - top <= viewHeight) {
                                    bottom = itemTop + itemHeight;
                                    last = position;
                                }
                            } else if (bottom - itemTop <= viewHeight) {
                                top = itemTop;
                                first = position;
                            }
                        }

                        // For step 1 the sign bit is 0 and the result is -1; for -1 the unsigned
                        // shift gives 1 and the result is 2. The loop ends once step passes
                        // maxStep, so every position on both sides gets checked.
                        step = -step + (step >>> 31);
                    }

                    // The height of the chosen span is stored at offset 29.
                    nodes[container + 29] = (short) (bottom - top);
                    SpriteSet.setScrollStart(nodes, container, first);
                    SpriteSet.setVisibleCount(nodes, container, last - first + 1);
                    SpriteSet.setTotalCount(nodes, container, count);
                }

                child = container;
                container = SpriteSet.getParent(nodes, container);
            }
        }

        setMenuLabels();
    }

    // passes the key up from the focused node until a handler consumes it
    public static boolean dispatchKey(int key) {
        short[] tree = activeTree;
        int next = currentNode;
        int node = -1;
        boolean unhandled;

        do {
            int previous = node;
            node = next;
            // Handlers are packed three bits each and tried lowest first. Shifting stops at the
            // first handler that consumes the key.
            int handlers = SpriteSet.getRawType(tree, node);

            do {
                switch (handlers) {
                    case 2:
                        unhandled = SpriteSet.processKey(tree, node, key);
                        if (unhandled && (key == 15 || key == 13)) {
                            // Key 15 gives +1 and key 13 gives -1. Only these two keys are
                            // considered for scrolling or focus moves.
                            int direction = key - 14;
                            if (SpriteSet.scrollsContent(tree, node)) {
                                if (SpriteSet.isScrollable(tree, node)) {
                                    int scrollStart = SpriteSet.getScrollPos(tree, node);
                                    int scrollCount = SpriteSet.getVisibleCount(tree, node);
                                    short rangeStart = tree[node + 27];
                                    int rangeSize = tree[node + 28] - rangeStart + 1;
                                    // A scroll that would move the window before the first item or
                                    // past the end of the range is ignored, and the key stays
                                    // unhandled.
                                    if (scrollStart + direction >= 0 && scrollStart + direction + scrollCount <= rangeSize) {
                                        int first = scrollStart + rangeStart;
                                        int span = 0;
                                        int viewHeight = SpriteSet.getHeight(tree, node);
                                        int shown;
                                        if (direction == 1) {
                                            int end = first + scrollCount - 1;
                                            int item;
                                            // Skips invisible children. A visible child must exist
                                            // beyond the current window, or the index runs past
                                            // the range.
                                            do {
                                                end++;
                                                item = getLinkTarget(tree, node, end);
                                            } while (!SpriteSet.isVisible(tree, item));

                                            int bottom = SpriteSet.getY(tree, item) + SpriteSet.getHeight(tree, item);
                                            int position = end;
                                            // Grows the window upward from the new last item while
                                            // the span still fits viewHeight, so the view is
                                            // bottom-aligned.
                                            while (true) {
                                                int itemTop = SpriteSet.getY(tree, getLinkTarget(tree, node, position));
                                                if (bottom - itemTop > viewHeight) {
                                                    break;
                                                }

                                                span = bottom - itemTop;
                                                position--;
                                            }

                                            // position stopped on the first item that no longer
                                            // fits, so the window starts one item lower.
                                            first = position + 1;
                                            shown = end - first + 1;
                                        } else {
                                            int item;
                                            do {
                                                first--;
                                                item = getLinkTarget(tree, node, first);
                                            } while (!SpriteSet.isVisible(tree, item));

                                            int top = SpriteSet.getY(tree, item);
                                            int position = first;
                                            while (true) {
                                                int current = getLinkTarget(tree, node, position);
                                                int itemBottom = SpriteSet.getY(tree, current) + SpriteSet.getHeight(tree, current);
                                                if (itemBottom - top > viewHeight) {
                                                    break;
                                                }

                                                span = itemBottom - top;
                                                position++;
                                            }

                                            // The loop stopped on the first item that did not fit,
                                            // so it is not counted.
                                            shown = position - first;
                                        }

                                        tree[node + 29] = (short) span;
                                        SpriteSet.setScrollStart(tree, node, first - rangeStart);
                                        unhandled = false;
                                        SpriteSet.setVisibleCount(tree, node, shown);
                                    }
                                }
                                // A node that scrolls its content never moves focus with these
                                // keys, even when the scroll was refused.
                                break;
                            }

                            // Searches from the index of the child the key bubbled up from. If
                            // nothing is found in that direction, a wrapping node retries from -1.
                            int target = SpriteSet.findFocusable(tree, node, tree[previous + 10], direction, 9);
                            if (target == -1 && SpriteSet.wrapsAround(tree, node)) {
                                target = SpriteSet.findFocusable(tree, node, -1, direction, 9);
                            }

                            if (target != -1) {
                                selectNode(target);
                                unhandled = false;
                            }
                        }
                        break;
                    case 3:
                        unhandled = isOptionEnabled(tree, node, key);
                        break;
                    case 4:
                        unhandled = SpriteSet.processKey(tree, node, key);
                        break;
                    case 25:
                        unhandled = handleKey(tree, node, key);
                        if (unhandled) {
                            unhandled = isOptionEnabled(tree, node, key);
                        }
                        break;
                    // Unknown handler codes consume the key.
                    default:
                        unhandled = false;
                        break;
                }

                handlers >>>= 3;
            } while (handlers != 0 && unhandled);

            // An unconsumed key moves on to the parent. It is returned as unhandled once the root
            // is passed.
            next = SpriteSet.getParent(tree, node);
        } while (unhandled && next != -1);

        return unhandled;
    }

    /**
     * Draws one element and, for containers, its children recursively. The clip and translation
     * are restored before returning, so siblings draw in the parent's coordinates.
     */
    static void drawElement(short[] tree, int node, Graphics g) {
        if (SpriteSet.isVisible(tree, node)) {
            int x = SpriteSet.getX(tree, node);
            int y = SpriteSet.getY(tree, node);
            g.translate(x, y);
            int w = SpriteSet.getElementWidth(tree, node);
            int h = SpriteSet.getHeight(tree, node);
            // Saved here because the element types below may change the clip; it is put back once
            // drawing finishes.
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            boolean wraps = SpriteSet.wrapsAround(tree, node);
            if (SpriteSet.isScrollable(tree, node)) {
                boolean special = isSpecialItem(SpriteSet.getId(tree, node));
                // Arrows for special items are offset from the middle of the element; others sit
                // 30 px in from the right edge and 15 px down.
                int dx = special ? (w / 2) : w - 30;
                int dy = special ? 0 : 15;
                g.translate(dx, dy);
                int startIndex = SpriteSet.getScrollPos(tree, node),
                        viewRows = SpriteSet.getVisibleCount(tree, node),
                        totalRows = SpriteSet.getTotalCount(tree, node);
                // Scroll arrows are shown where more rows exist, or always when wrapping
                boolean hasLeft = startIndex > 0 || wraps,
                        hasRight = startIndex + viewRows < totalRows || wraps;
                int elementId = SpriteSet.getId(tree, node),
                        elementHeight = SpriteSet.getHeight(tree, node);
                int arrowHeight = menuSprites.frameHeight(2);

                // For special items the arrows move outward by one arrow height, so they frame the
                // content rather than overlap it.
                int arrowShift = isSpecialItem(elementId) ? -arrowHeight : 0;

                if (hasLeft) {
                    menuSprites.drawFrame(g, 2, 0, arrowShift, 0);
                }

                if (hasRight) {
                    menuSprites.drawFrame(g, 3, 0, elementHeight - arrowShift, 0);
                }

                g.translate(-dx, -dy);

            }

            switch (SpriteSet.getType(tree, node)) {
                case 2: {
                    int elementId = SpriteSet.getId(tree, node);
                    SpriteSet.drawBackground(tree, node, g, w, h);
                    int scrollY;
                    int firstIndex;
                    int shownCount;
                    if (SpriteSet.isScrollable(tree, node)) {
                        // The first visible child is centred vertically in the view. Example:
                        // h=100, slot 29 = 20, child y=30 gives 40 - 30 + 15 = 25.
                        int viewH = h - tree[node + 29];
                        firstIndex = SpriteSet.getScrollPos(tree, node) + tree[node + 27];
                        shownCount = SpriteSet.getVisibleCount(tree, node);
                        int firstChild = getLinkTarget(tree, node, firstIndex);
                        scrollY = viewH / 2 - SpriteSet.getY(tree, firstChild) + 15;
                    } else {
                        firstIndex = 0;
                        shownCount = tree[node + 26];
                        scrollY = 0;
                    }
                    // Border ids run from 63 to 153 in steps of 5.
                    boolean drawBorder = (elementId == 63 || elementId == 68 || elementId == 73 || elementId == 78 || elementId == 83 || elementId == 88 || elementId == 93 || elementId == 98 || elementId == 103 || elementId == 108 || elementId == 113 || elementId == 118 || elementId == 123 || elementId == 128 || elementId == 133 || elementId == 138 || elementId == 143 || elementId == 148 || elementId == 153);
                    // Draw border
                    if (drawBorder) {
                        drawNodeBorder(tree, node, g, w, h);
                    }
                    int childIndex = firstIndex;
                    // Undone straight after the children, so the scroll offset never leaks to the
                    // caller.
                    g.translate(0, scrollY);
                    for (; childIndex < firstIndex + shownCount; childIndex++) {
                        drawElement(tree, getLinkTarget(tree, node, childIndex), g);
                    }
                    g.translate(0, -scrollY);
                    break;

                }
                case 3: {
                    drawLabel(tree, node, g, w, h);
                    break;
                }
                case 4: {
                    int imageX = 0;
                    SpriteSet.drawBackground(tree, node, g, w, h);
                    SpriteSet image = readObject(tree, node);
                    short imageAlign = tree[node + 26];
                    // Masks use the MIDP Graphics anchor bits: 13 = HCENTER|LEFT|RIGHT and 50 =
                    // VCENTER|TOP|BOTTOM. LEFT and TOP keep 0, centre halves the slack, and
                    // anything else aligns to the far edge. Example: w=100, image width 40,
                    // HCENTER gives (100-40)/2 = 30.
                    int halign = (imageAlign & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT));
                    if (halign != Graphics.LEFT) {
                        imageX += (w - image.getWidth());

                        if (halign == Graphics.HCENTER) {
                            imageX /= 2;
                        }
                    }
                    int imageY = 0;
                    int valign = (imageAlign & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM));
                    if (valign != Graphics.TOP) {

                        imageY += (h - image.getHeight());

                        if (valign == Graphics.VCENTER) {
                            imageY /= 2;
                        }
                    }
                    boolean fillX = (imageAlign & 256) != 0;
                    if (fillX) {
                        // Steps the start back to 0 or less so tiles cover the left edge. Example:
                        // 30 with width 40 becomes -10. The image width must be positive when this
                        // bit is set, or the loop never ends.
                        while (imageX > 0) {
                            imageX -= image.getWidth();
                        }
                    }
                    boolean fillY = (imageAlign & 512) != 0;
                    if (fillY) {
                        while (imageY > 0) {
                            imageY -= image.getHeight();
                        }
                    }
                    int drawX = imageX;

                    // Tile the image across the element where filling is requested
                    do {
                        image.draw(g, drawX, imageY);
                        if (fillX) {
                            drawX += image.getWidth();
                            if (drawX < w) {
                                continue;
                            }
                        }
                        if (fillY) {
                            drawX = imageX;
                            imageY += image.getHeight();
                            if (imageY < h) {
                                continue;
                            }
                        }
                        break;
                    } while (true);
                    break;
                }
                case 25: {
                    drawLabel(tree, node, g, w, h);
                    break;
                }
                default:
                    break;
            }
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            g.translate(-x, -y);

        }

    }

    /**
     * Draws a text element: background, optional check mark, the cursor on the focused node, then
     * the visible rows.
     */
    public static void drawLabel(short[] tree, int node, Graphics g, int w, int h) {
        int elementId = SpriteSet.getId(tree, node);
        SpriteSet.drawBackground(tree, node, g, w, h);
        short textAlign = tree[node + 27];
        int x = 0;
        int halign = textAlign & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT);
        // LEFT anchors at 0, HCENTER at w/2, anything else at w - 15, leaving a 15 px right
        // margin.
        if (halign != Graphics.LEFT) {
            x = 0 + w;
            if (halign == Graphics.HCENTER) {
                x /= 2;
            } else {
                x -= 15;
            }
        }

        int y = 0;
        int valign = textAlign & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM);
        // TOP anchors at 0, VCENTER at h/2, anything else at the bottom edge h.
        if (valign != Graphics.TOP) {
            y = 0 + h;
            if (valign == Graphics.VCENTER) {
                y /= 2;
            }
        }
        g.setColor(SpriteSet.getColor(tree, node, 2));
        SpriteSet textFont = getFont(tree, node);
        short lineGap = tree[node + 28];
        char[][] items = readTextArray(tree, node);
        int firstRow, rowCount;
        if (!SpriteSet.isScrollable(tree, node)) {
            firstRow = 0;
            rowCount = items.length;
        } else {
            firstRow = SpriteSet.getScrollPos(tree, node);
            rowCount = SpriteSet.getVisibleCount(tree, node);
        }

        SpriteSet rowCursor = null;
        if (SpriteSet.getPrimarySprites(tree, node) != null) {
            rowCursor = SpriteSet.getPrimarySprites(tree, node).getSprite();
        }
        int textWidth = GameScreen.maxTextWidth(items, textFont);
        if (SpriteSet.isScrollable(tree, node)) {
            g.translate(0, 0);
        }

        if (lastMenuCode != 3) {
            // Elements 41..59 carry a check mark for the matching entry
            int medal;
            // The case value is the element id minus 41, giving entries 0 to 18.
            switch (elementId) {
                case 41:
                    medal = 0;
                    break;
                case 42:
                    medal = 1;
                    break;
                case 43:
                    medal = 2;
                    break;
                case 44:
                    medal = 3;
                    break;
                case 45:
                    medal = 4;
                    break;
                case 46:
                    medal = 5;
                    break;
                case 47:
                    medal = 6;
                    break;
                case 48:
                    medal = 7;
                    break;
                case 49:
                    medal = 8;
                    break;
                case 50:
                    medal = 9;
                    break;
                case 51:
                    medal = 10;
                    break;
                case 52:
                    medal = 11;
                    break;
                case 53:
                    medal = 12;
                    break;
                case 54:
                    medal = 13;
                    break;
                case 55:
                    medal = 14;
                    break;
                case 56:
                    medal = 15;
                    break;
                case 57:
                    medal = 16;
                    break;
                case 58:
                    medal = 17;
                    break;
                case 59:
                    medal = 18;
                    break;
                default:
                    medal = -1;
                    break;
            }
            if (medal != -1) {
                if (rowCursor == null) {
                    if (hasMedal(medal)) {
                        GameScreen.getFont(tree, node).textWidth("(V)".toCharArray(), 0, "(V)".length());
                        // Placed 2 px past the right end of the centred text, anchored TOP|LEFT
                        // (20). The mark appears only on elements without a cursor.
                        GameScreen.getFont(tree, node).drawString(g, "(V)", ((w + textWidth) >> 1) + 2, 0, Graphics.TOP | Graphics.LEFT);

                    } else {
                        GameScreen.getFont(tree, node).textWidth("(X)".toCharArray(), 0, "(X)".length());
                        GameScreen.getFont(tree, node).drawString(g, "(X)", ((w + textWidth) >> 1) + 2, 0, Graphics.TOP | Graphics.LEFT);
                    }
                } else if (!hasMedal(medal)) {
                }
            }
            // Highlight selected items
            if (SpriteSet.isSelectable(tree, node) && node == currentNode && rowCursor != null) {
                // Only the focused node shows cursors, one per item, stacked by the cursor frame
                // height at the right edge.
                int cursorH = rowCursor.frameHeight(0);
                for (int i = 0; i < items.length; i++) {
                    int cursorTop = cursorH * i;
                    rowCursor.drawFrame(g, 0, w - rowCursor.frameWidth(0), cursorTop, 0);
                }
            }
            if (isSpecialItem(elementId)) {
                drawNodeBorder(tree, node, g, w, h);
            }

            // For scrollable text only rows from the scroll position through the visible count are
            // drawn.
            drawText(g, items, firstRow, firstRow + rowCount, textFont,
                    x, y, lineGap, textAlign);
            if (SpriteSet.isScrollable(tree, node)) {
                g.translate(0, 0);
            }
        } else {
            y -= 1;
            GameScreen.maxTextWidth(items, textFont);
            textFont.textWidth(new char[]{'a'}, 0, 1);

            int blockHeight = items.length * textFont.lineHeight();
            if (rowCursor != null) {
                switch (textAlign & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM)) {
                    case Graphics.VCENTER:
                        y -= blockHeight / 2;
                        break;

                    case Graphics.BOTTOM:
                        y -= blockHeight;
                        break;
                }
                switch (textAlign & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM)) {
                    case Graphics.VCENTER:
                        y += blockHeight / 2;
                        break;

                    case Graphics.BOTTOM:
                        y += blockHeight;
                        break;
                }
            }

            drawText(g, items, 0, items.length, textFont, x, y, 0, textAlign);
        }
    }

    /**
     * Lays out a text element and returns its height, which is never below minHeight. Scroll state is
     * reset first so a relayout starts at the top. A visible element must have a cursor, whose
     * sprite gives the row height and arrow heights.
     */
    protected static int layoutText(short[] tree, int node, int minHeight, int maxHeight, int w, boolean scrollable, char[] text) {
        int elementId = SpriteSet.getId(tree, node);
        SpriteSet.setScrollable(tree, node, scrollable);
        SpriteSet.setScrollStart(tree, node, 0);
        if (!SpriteSet.isVisible(tree, node)) {
            return 0;
        }
        SpriteSet rowCursor = SpriteSet.getPrimarySprites(tree, node).getSprite();

        char[][] items = wrapText(getFont(tree, node), text, w - 20);
        setTextArray(tree, node, items);

        short lineGap = tree[node + 28];
        int rowHeight;
        if (isSpecialItem(elementId)) {
            rowHeight = getFont(tree, node).lineHeight();
        } else {
            rowHeight = rowCursor.frameHeight(0);
        }
        // Spacing falls only between rows. Example: spacing 4, row height 12, 5 rows gives 16*5 -
        // 4 = 76.
        int listHeight = (lineGap + rowHeight) * items.length - lineGap;
        boolean overflows = false;
        if (listHeight > maxHeight) {
            overflows = true;
        }

        if (overflows) {
            if (scrollable) {
                // Example: maxHeight 60, spacing 4, row height 12 gives 64/16 = 4 visible rows.
                SpriteSet.setVisibleCount(tree, node, (maxHeight + lineGap) / (rowHeight + lineGap));
                SpriteSet.setTotalCount(tree, node, items.length);
                listHeight = maxHeight;
            } else {
                // Lay out again with room for the scroll arrows
                int arrowsHeight = rowCursor.frameHeight(2) + rowCursor.frameHeight(3) << 1;
                minHeight -= arrowsHeight;
                // Passes scrollable=true, so the inner call takes the scrolling branch and never
                // recurses again.
                listHeight = layoutText(tree, node, minHeight, maxHeight - arrowsHeight, w, true, text);
            }
        }

        // Check that the list height is at least as high as the minimum limit
        if (listHeight < minHeight) {
            listHeight = minHeight;
        }
        SpriteSet.setSize(tree, node, w, listHeight);
        return listHeight;
    }

    /**
     * Returns true only when the scroll position moved. Element types other than 2, 3 and 4 never
     * scroll.
     */
    public static boolean stepScroll(short[] tree, int node, int keyDir) {
        if (keyDir == 0 || !SpriteSet.isScrollable(tree, node)) {
            return false;
        }

        boolean scrollChanged = false;
        switch (SpriteSet.getType(tree, node)) {
            case 2: {
                scrollChanged = SpriteSet.scroll(tree, node, keyDir);
                break;
            }

            case 3: {
                int startIndex = SpriteSet.getScrollPos(tree, node);
                int viewRows = SpriteSet.getVisibleCount(tree, node);
                int totalRows = readTextArray(tree, node).length;
                // Odd steps scroll a whole page
                if ((keyDir & 1) == 0) {
                    // Example: 2 scrolls one row down and -2 one row up; -1 with 4 visible rows
                    // scrolls 4 rows up.
                    keyDir >>= 1;
                } else {
                    keyDir *= viewRows;
                }

                // down
                if (keyDir > 0) {
                    if (startIndex + viewRows < totalRows) {
                        // Clamped so the last page stays full and the position never goes below 0.
                        startIndex = Math.min(startIndex + keyDir, totalRows - viewRows);
                        scrollChanged = true;
                    }
                } else // up
                {
                    if (startIndex > 0) {
                        startIndex = Math.max(startIndex + keyDir, 0);
                        scrollChanged = true;
                    }
                }
                SpriteSet.setScrollStart(tree, node, startIndex);
                break;
            }
            case 4: {
                scrollChanged = SpriteSet.scroll(tree, node, keyDir);
                break;
            }
            default:
                scrollChanged = false;
                break;
        }
        if (scrollChanged) {
            setMenuLabels();
        }

        return scrollChanged;
    }

    /**
     * Sets the element's size and returns its height. minHeight is the minimum height and maxHeight the space
     * available. Types with no layout return 0.
     */
    public static int layoutElement(short[] tree, int node, int w, int minHeight, int maxHeight) {
        switch (SpriteSet.getType(tree, node)) {
            case 2: {
                int clampedMinHeight;

                if (layoutFlags != 0) {
                    if ((SpriteSet.getFlags(tree, node) & 32) != 0) {

                        int offset = 0;

                        // Bit 1 reserves 27 px at the bottom. Bit 2 reserves 27 px at the top and
                        // moves the element down by the same amount.
                        if ((layoutFlags & 1) != 0) {
                            maxHeight -= 27;
                        }
                        if ((layoutFlags & 2) != 0) {

                            offset += 27;
                            maxHeight -= 27;
                        }
                        SpriteSet.setPosition(tree, node, 0, offset);
                        clampedMinHeight = (maxHeight >= minHeight) ? minHeight : maxHeight;

                    } else {
                        clampedMinHeight = minHeight;
                    }
                } else {
                    clampedMinHeight = minHeight;
                }

                GameScreen screen = menuCanvas;

                try {
                    short layout = tree[node + 25];
                    switch (layout) {
                        case 1: {
                            short childCount = tree[node + 26];

                            for (int i = 0; i < childCount; i++) {

                                layoutElement(tree, getLinkTarget(tree, node, i), w, maxHeight, maxHeight);
                            }
                            break;
                        }
                        case 3:
                        case 4: {
                            // Split the height between two children, one stacked above the other
                            int side = layout - 3;
                            int child = getLinkTarget(tree, node, side);
                            int split = 0 + layoutElement(tree, child, w, 0, maxHeight);
                            int otherChild = getLinkTarget(tree, node, side ^ 1);
                            layoutElement(tree, otherChild, w, maxHeight - split, maxHeight - split);
                            if (side == 0) {
                                child = otherChild;
                            }
                            if (side != 0) {
                                split = maxHeight - split;
                            }
                            SpriteSet.setPosition(tree, child, 0, split);
                            break;
                        }
                        default:
                            maxHeight = screen.layoutColumn(tree, node, w, clampedMinHeight, maxHeight, false);
                            break;
                    }
                    SpriteSet.setSize(tree, node, w, maxHeight);
                } catch (java.lang.RuntimeException e) {
                    // Logs which element failed, then rethrows so the failure still reaches the
                    // caller.
                    System.out.println("Failed laying out " + SpriteSet.getId(tree, node));
                    throw e;
                }

                // Remember the first and last visible children
                short childCount = tree[node + 26];
                for (int i = 0; i < childCount; i++) {
                    if (SpriteSet.isVisible(tree, getLinkTarget(tree, node, i))) {
                        tree[node + 27] = (short) i;
                        break;
                    }
                }
                for (int i = childCount - 1; i >= 0; i--) {
                    if (SpriteSet.isVisible(tree, getLinkTarget(tree, node, i))) {
                        tree[node + 28] = (short) i;
                        break;
                    }
                }

                break;
            }
            case 3:
                return layoutText(tree, node, minHeight, maxHeight, w, false, readText(tree, node));
            case 4: {
                // Element id 1 keeps its stored height instead of the image height. Either way the
                // height is raised to at least minHeight.
                if (SpriteSet.getId(tree, node) != 1) {
                    maxHeight = readObject(tree, node).getHeight();
                } else {

                    maxHeight = SpriteSet.getHeight(tree, node);
                }
                maxHeight = (maxHeight < minHeight) ? minHeight : maxHeight;
                SpriteSet.setSize(tree, node, w, maxHeight);
                break;
            }
            case 25:
                return layoutField(tree, node, w, minHeight, maxHeight);
            default:
                return 0;
        }

        return maxHeight;
    }

    public final void handleCommand(short[] tree, int node) {
        int elementId = SpriteSet.getId(tree, node);
        if (elementId == 17) {
            setHistory(8);
            backImage = null;
            return;
        }
        if (elementId == -45) {
            showMenu(26);
            return;
        }
        switch (elementId) {
            case 7: {
                setFlag(1, currentNode == 184);
                closeMenu();
                return;
            }

            case 22:
            case 23: {
                int gameType = elementId == 22 ? 0 : 1;
                quickPlay = false;
                quickPlayRow = quickPlayCol = 0;
                // Candidate cells hold a row and a column; columns run 0 to 3.
                int[][] cells = new int[tileData.length << 2][2];

                int actCol = currentCol();
                int actRow = currentRow();
                int j = 0;

                // Collect the reachable cells holding the wanted value
                for (int i = 0; i < tileData.length; i++) {
                    for (int k = 0; k < 4; k++) {
                        // Cells at or before the current row and column, in row-major order, count
                        // as reachable unless everything is unlocked.
                        if ((allUnlocked
                                || i < actRow || i == actRow && k <= actCol)
                                && gameTypeAt(i, k) == gameType) {
                            cells[j][0] = i;
                            cells[j][1] = k;
                            j++;
                        }
                    }

                }
                if (j > 0) {
                    j = Math.abs(new Random().nextInt()) % j;
                    quickPlayRow = cells[j][0];
                    quickPlayCol = cells[j][1];
                } else {
                    // Fallback: row 0, last column holding the wanted value. If none holds it,
                    // column 0 is kept.
                    quickPlayRow = 0;
                    for (int i = 0; i < 4; i++) {
                        if (gameTypeAt(quickPlayRow, i) == gameType) {
                            quickPlayCol = i;
                        }
                    }
                }
                // Set again only after the cursor is placed; it is cleared at the start of the
                // selection.
                quickPlay = true;
                setHintsLeft(getMaxHints());
                // A quick play starts from nothing found and not won. Its finds go to the cell's
                // count, which the menu reads back from record "a" for the story.
                clearCell();
                quickPlayDone = 0;
                setHistory(8);
                return;
            }
            case 28: {
                if (!isChapterDone()) {
                    setHistory(11);
                    return;
                }
                advanceChapter();
                return;
            }
            case 29:
            case 31: {
                // An empty name falls back to "default" and restarts the level. Otherwise stage 39
                // loads. gameStarted is set either way.
                boolean hasName = playerName.length == 0 ? false : true;

                gameStarted = 1;
                if (!hasName) {
                    clearMessages();
                    playerName = "default".toCharArray();
                    setHistory(12);
                    startNewGame();
                    return;
                }
                showMenu(39);
                return;
            }
            case 34:
                showMenu(28);
                return;

            case 159:
                showMenu(51, buildLanguageMenu(true));
                return;

            case 160:
            case 243: {
                // Each toggle is saved at once. When the flag ends up on, flag 0 or 17 is applied
                // depending on the id. The whole tree is then laid out again from offset 0 at full
                // screen size.
                setFlag(1, !hasFlag(1));

                saveSettings(-1);

                if (elementId != 243) {
                    if (hasFlag(1)) {
                        playSound(0);
                    }
                } else if (hasFlag(1)) {
                    playSound(17);
                }
                fillNode(tree, node);
                layoutElement(tree, 0, width, height, height);
                return;
            }
            case 161:
            case 244: {
                setFlag(2, !hasFlag(2));
                saveSettings(-1);
                if (hasFlag(2)) {
                    try {
                        // Any failure is ignored, so a device that cannot vibrate still keeps the
                        // new setting.
                        vibrate(500);
                    } catch (Exception exception) {
                    }
                }
                fillNode(tree, node);
                layoutElement(tree, 0, width, height, height);
                return;
            }
            case 162:
            case 245:
                tipsEnabled = !tipsEnabled;
                saveSettings(-1);
                fillNode(tree, node);
                layoutElement(tree, 0, width, height, height);
                break;

            case 236:
                showMenu(3);
                return;

            case 242:
                popHistory(true);
                return;

            default:
                if (lastMenuCode == 51) {
                    // The stage number is the id minus 297. Example: id 300 selects stage 3.
                    setLanguage(elementId - 297);
                    saveSettings(-1);
                    setHistory(9);
                } else if (lastMenuCode == 50) {
                    setLanguage(elementId - 297);
                    saveSettings(-1);
                    setHistory(10);
                }
                break;
        }
    }

    /**
     * Fills the node at offset node by its id: sprites first, then font and layout when
     * flag 3 is set, then opcode-specific text or visibility.
     */
    public final void fillNode(short[] tree, int node) {
        int elementId = SpriteSet.getId(tree, node);
        SpriteSet.setPrimarySprites(tree, node, menuNodeSprites);
        SpriteSet.setSecondarySprites(tree, node, bubbleSprites);
        // commands with flag 3 set get a font and layout attributes
        if (SpriteSet.hasType(tree, node, 3)) {
            boolean plainText;
            switch (elementId) {
                case -53:
                case -18:
                case 6:
                case 13:
                case 20:
                case 26:
                case 39:
                case 62:
                case 67:
                case 72:
                case 77:
                case 82:
                case 87:
                case 92:
                case 97:
                case 102:
                case 107:
                case 112:
                case 117:
                case 122:
                case 127:
                case 132:
                case 137:
                case 142:
                case 147:
                case 152:
                case 157:
                case 166:
                case 170:
                case 174:
                case 178:
                case 188:
                case 193:
                case 198:
                case 203:
                case 208:
                case 213:
                case 218:
                case 223:
                case 227:
                case 231:
                case 240:
                case 256:
                case 266:
                case 295:
                    plainText = true;
                    break;
                default:
                    plainText = false;
                    break;
            }
            // Plain-text opcodes get the menu font, their default offset and the slot 27 bit
            // change. Special and highlighted items get the main font with the same bit change.
            // All others get only the menu font.
            if (!plainText) {
                if (isSpecialItem(elementId)) {
                    setFont(tree, node, this.font);
                    // Clears bits 4 and 8 of slot 27 and sets bit 1, keeping the other bits; for
                    // example 14 becomes 3 and 13 becomes 1.
                    setSlot(tree, node, (tree[node + 27] & (~(8 | 4))) | 1);
                } else {
                    boolean highlighted;
                    switch (elementId) {
                        case 64:
                        case 69:
                        case 74:
                        case 79:
                        case 84:
                        case 89:
                        case 94:
                        case 99:
                        case 104:
                        case 109:
                        case 114:
                        case 119:
                        case 124:
                        case 129:
                        case 134:
                        case 139:
                        case 144:
                        case 149:
                        case 154:
                            highlighted = true;
                            break;
                        default:
                            highlighted = false;
                            break;
                    }
                    if (!highlighted) {
                        setFont(tree, node, this.fontMenu);
                    } else {
                        setFont(tree, node, this.font);
                        setSlot(tree, node, (tree[node + 27] & (~(8 | 4))) | 1);
                    }
                }
            } else {
                setFont(tree, node, this.fontMenu);
                SpriteSet.setRowGap(tree, node, SpriteSet.defaultRowGap(tree, node));
                setSlot(tree, node, (tree[node + 27] & (~(8 | 4))) | 1);
            }
            // Applied to every flag-3 command, whichever font was chosen above.
            SpriteSet.setAttribute(tree, node, -531796, 4);
            SpriteSet.setAttribute(tree, node, 0, 2);
        }
        // This switch runs whether or not flag 3 was set, so an opcode can receive both a font and
        // content.
        switch (elementId) {
            case -49:
            case 233:
                setTextField(tree, node, this.playerName);
                tree[node + 32] = 8;
                return;
            case -41:
                SpriteSet.setVisible(tree, node, false);
                return;
            case -15:
            case -14:
            case -13:
            case -12:
            case -11:
            case -10:
            case -9:
            case -8:
            case -7:
            case -6:
            case -5:
            case -4:
            case -3:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
                // The item id comes from slot 10 and its name from text 48+medal. Owned items are
                // prefixed with "□ ", others with "■ ".
                short medal = tree[node + 10];
                char[] nameChars = charsAt(48 + medal);
                String medalName = new String(nameChars);
                System.err.println("item: " + medal + " " + medalName);
                setTextField(tree, node, (hasMedal(medal) ? "□ " + medalName : "■ " + medalName).toCharArray());
                return;
            case 0:
                resolveSlot(tree, node, new SpriteSet(backImage));
                return;
            case 1:
            case 238:
            case 249:
            case 254:
            case 264:
            case 270:
            case 276:
            case 282:
            case 288:
                resolveSlot(tree, node, menuBackground);
                return;
            case 8:
                setTextField(tree, node, charsAt(65733));
                return;
            case 14:
                SpriteSet.setCursor(tree, node, 0);
                setTextField(tree, node, fillTemplate(charsAt(1), this.promptArgs));
                return;
            case 17:
                setTextField(tree, node, fillTemplate(charsAt(1), this.promptArgs));
                // The cursor is set to -1 only in the demo; otherwise it keeps its current
                // value.
                if (isDemo()) {
                    SpriteSet.setCursor(tree, node, -1);
                    return;
                }
                return;
            case 28:
                // Opcodes 28 and 31 show only with a non-empty player name, and 29 only with an
                // empty one, so the two groups never show together.
                SpriteSet.setVisible(tree, node, this.playerName.length != 0);
                return;
            case 29:
                SpriteSet.setVisible(tree, node, this.playerName.length == 0);
                return;
            case 31:
                SpriteSet.setVisible(tree, node, this.playerName.length != 0);
                return;
            case 34:
                if (!this.catalogEnabled) {
                    SpriteSet.setVisible(tree, node, false);
                    return;
                }
                return;
            case 159:
                SpriteSet.setVisible(tree, node, hasMultipleLanguages());
                return;
            case 160:
            case 243:
                // Text 25 is shown when flag 1 is set and 26 when it is not. The next two cases
                // follow the same on/off pairing.
                setTextField(tree, node, charsAt(!hasFlag(1) ? 26 : 25));
                return;
            case 161:
            case 244:
                setTextField(tree, node, charsAt(!hasFlag(2) ? 30 : 29));
                return;
            case 162:
            case 245:
                setTextField(tree, node, charsAt(!tipsEnabled ? 28 : 27));
                return;
            case 163:
                if (isDemo()) {
                    SpriteSet.setVisible(tree, node, false);
                    return;
                }
                return;
            case 195:
            case 274:
                setTextField(tree, node, (new String(fillDigits(charsAt(41), this.promptArgs)) + "\n" + new String(charsAt(42))).toCharArray());
                return;
            case 220:
                char[][] args = {this.midletNameChars, this.versionChars, this.vendorChars};
                setTextField(tree, node, fillTemplate(charsAt(65739), args));
                return;
            case 252:
                setTextField(tree, node, charsAt(46));
                return;
            default:
                return;
        }
    }

    public final void setScreen(int nextPhase) {
        // The old phase must be read before it is overwritten, so that leaving phase 4 can be
        // detected below.
        int previousPhase = this.phase;
        this.phase = nextPhase;
        // Counters are reset on entering phase 4, including 4 to 4, and on leaving it. Other
        // transitions keep them.
        if (nextPhase == 4) {
            resetSoftkeyLayout(2, 2);
            currentItem = null;
            // currentItem becomes the first medalObjects row whose column 2 equals sceneId, or stays
            // null when none does. Only an unearned match has its medal lost or reset, depending
            // on the tile at the current position.
            for (int i = 0; i < medalObjects.length; i++) {
                if (medalObjects[i][2] == this.sceneId) {
                    currentItem = medalObjects[i];
                    break;
                }
            }
            if (currentItem != null && !hasMedal(currentItem[0])) {
                if (gameTypeAt(currentRow(), currentCol()) == 1) {
                    loseMedal(currentItem[0]);
                } else {
                    resetMedal(currentItem[0]);
                }
            }
        } else if (previousPhase == 4) {
            resetSoftkeyLayout(2, 2);
        }
        switch (nextPhase) {
            case 0:
                this.primaryLabel = textOf(11);
                this.secondaryLabel = textOf(9);
                refreshSoftkeys();
                // The wrap width is the screen width less 14, so 176 gives 162.
                this.wrapWidth = this.width - 14;
                return;
            case 1: {
                int entry = 0;
                if (!this.quickPlay) {
                    // Outside quick play, picks the first cell that neither has mark 2
                    // nor is done in the current chapter. If every cell is one of those, the
                    // choice falls back to entry 0. When quickPlay is set, entry 0 is used directly.
                    while (true) {
                        // stepCells[stepIndex] must be non-empty, because the selection below
                        // reads the chosen entry even when the scan finds nothing.
                        if (entry >= this.stepCells[this.stepIndex].length) {
                            entry = 0;
                            break;
                        }
                        int cell = this.stepCells[this.stepIndex][entry];
                        if (!isTileTypeTwo(currentRow(), cell) && !isCellDone(currentRow(), cell)) {
                            break;
                        }
                        entry++;
                    }
                }
                this.cellCursor = entry;
                this.cursorCell = this.stepCells[this.stepIndex][this.cellCursor];
                this.remainingCount = 0;
                // Counts all cells of this step that are not done in the current chapter,
                // whichever entry was selected.
                for (int j = 0; j < this.stepCells[this.stepIndex].length; j++) {
                    if (!isCellDone(currentRow(), this.stepCells[this.stepIndex][j])) {
                        this.remainingCount++;
                    }
                }
                this.primaryLabel = textOf(11);
                this.secondaryLabel = textOf(9);
                refreshSoftkeys();
                playSound(1);
                return;
            }
            case 2:
            case 10:
                this.primaryLabel = textOf(8);
                this.secondaryLabel = textOf(9);
                refreshSoftkeys();
                this.pageIndex = 0;
                layoutPages(nextPhase == 10);
                return;
            case 3:
                this.primaryLabel = textOf(11);
                this.secondaryLabel = textOf(9);
                refreshSoftkeys();
                return;
            case 4:
                // Frame indices 2 and 3 get text 14 with no secondary label, while 1, 4 and 5 go
                // through setPlayLabels. Any other index keeps the labels from the previous screen.
                if (this.subState == 3 || this.subState == 2) {
                    this.primaryLabel = textOf(14);
                    this.secondaryLabel = null;
                } else if (this.subState == 1 || this.subState == 4 || this.subState == 5) {
                    setPlayLabels();
                }
                refreshSoftkeys();
                break;
            // Phase 8 plays its sound and then shares the label setup of 6 and 7. It rebuilds no
            // wrapped text, and resetClickCount runs before the titles are refreshed.
            case 8:
                playSound(4);
                // falls through
            case 6:
            case 7:
                if (nextPhase == 7) {
                    this.wrapWidth = this.width - 14;
                    // Phase 7 rewraps text 180+row but leaves scrollOffset and scrollLimit as they
                    // were.
                    this.pageLines = wrapLines(this.font, charsAt(180 + currentRow()), this.wrapWidth);
                } else if (nextPhase == 6) {
                    this.wrapWidth = this.width - 14;
                    int curRow = currentRow();
                    String medalText = "";
                    // medalStates and medalChapters must hold at least 19 entries. Each entry with a
                    // positive width whose goal is the current row adds its name (text 48+medal) and
                    // description (text 67+medal), then a blank line. With no match the text stays
                    // empty.
                    for (int medal = 0; medal < 19; medal++) {
                        if (medalStates[medal] > 0 && medalChapters[medal] == curRow) {
                            medalText = medalText + new String(charsAt(medal + 48)) + "\n";
                            medalText = medalText + new String(charsAt(medal + 67)) + "\n\n";
                        }
                    }
                    this.pageLines = wrapLines(this.font, medalText.toCharArray(), this.wrapWidth);
                    this.pageScroll = 0;
                    // This is the total pixel height of the wrapped text; for example, 10 lines at
                    // a line height of 12 give 120.
                    this.scrollLimit = this.font.lineHeight() * this.pageLines.length;
                }
                this.primaryLabel = textOf(11);
                this.secondaryLabel = textOf(9);
                if (nextPhase == 8) {
                    resetClickCount();
                }
                refreshSoftkeys();
                return;
            case 9:
                clearCell();
                return;
            default:
                return;
        }
    }

    protected final void updateState(int elapsed) {
        // Runs once per frame. Most cases give flag 22 or phase 2 priority over the confirm inputs
        // (flag 21, fire keys, phase 0).
        switch (phase) {
            case 0:
                // The flag 22 / phase 2 check wins: it goes to history entry 2 even when confirm
                // inputs are also active.
                if (!isKeyHit(22) && !isPhase(2)) {
                    if (!isKeyHit(21) && !anyHit(fireKeys) && !isPhase(0)) {
                        break;
                    }
                    setHistory(11);
                    break;
                }
                setHistory(2);
                break;
            case 1:
                if (anyHit(rightKeys)) {
                    // Step forward until the cursor lands on a cell that neither has mark 2
                    // nor is done. The group must contain at least one such cell, or this loop
                    // never stops.
                    do {
                        cellCursor = ++cellCursor % stepCells[stepIndex].length;
                        cursorCell = stepCells[stepIndex][cellCursor];
                    } while (isTileTypeTwo(currentRow(), cursorCell) || isCellDone(currentRow(), cursorCell));
                }
                if (anyHit(leftKeys)) {
                    // Same skip rule as the right key, stepping backwards.
                    do {
                        // Java's % keeps the sign of the dividend, so the length is added first.
                        // For example, with length 5 and cursor 0, (-1 + 5) % 5 = 4 rather than
                        // -1.
                        cellCursor = (--cellCursor + stepCells[stepIndex].length) % stepCells[stepIndex].length;
                        cursorCell = stepCells[stepIndex][cellCursor];
                    } while (isTileTypeTwo(currentRow(), cursorCell) || isCellDone(currentRow(), cursorCell));
                }
                if (!isKeyHit(21) && !anyHit(fireKeys) && !isPhase(0)) {
                    if (isKeyHit(22) || isPhase(2)) {
                        setScreen(9);
                        setHistory(2);
                    }
                } else if (!isCellDone(currentRow(), cursorCell)) {
                    storyCol = cursorCell;
                    // A row may have no cell table, or no entry for this column. Only a cell with
                    // data opens screen 2. Any other cell goes to history entry 8.
                    if (dialogPages[currentRow()] != null && dialogPages[currentRow()][currentCol()] != null) {
                        setScreen(2);
                    } else {
                        setHistory(8);
                    }
                }
                // The hint and titles are refreshed on every frame of this screen, not only when
                // the cursor moves.
                primaryLabel = textOf(11);
                refreshSoftkeys();
                break;
            case 2:
                advancePage(false);
                break;
            case 3:
                if (!isKeyHit(22) && !isPhase(2)) {
                    if (!anyHit(fireKeys) && !isKeyHit(21) && !isPhase(0)) {
                        break;
                    }
                    // The cell is marked done before saveGame, so the saved state already includes
                    // it. The game type must be a valid index into introShown.
                    int gameType = getGameType();
                    introShown[gameType] = true;
                    saveGame(-1);
                    startScene();
                    break;
                }
                setHistory(2);
                break;
            case 4:
                switch (getGameType()) {
                    case 0:
                        switch (subState) {
                            case 0:
                                initLayout();
                                pickSearchObjects(2, 2);
                                updateViewport();
                                setSearchLabels();
                                refreshSoftkeys();
                                setState(1);
                                resetSoftkeyLayout();
                                statusDirty = true;
                                // A value of -1 in hoverTarget and selectedSlot means nothing is
                                // hovered or selected.
                                this.combo = 0;
                                penaltyCount = 0;
                                hoverTarget = -1;
                                selectedSlot = -1;
                                break;
                            case 1:
                                if (!forceEnd) {
                                    showNextMessage();
                                    if (!isMessageShown()) {
                                        updateHintFocus(elapsed);
                                        stepPhysics(elapsed, 0, 0);
                                        showTip(1);
                                        if (!isClockFrozen() && !quickPlay) {
                                            updateTimer();
                                        }
                                        if (isKeyHit(21) || isPhase(0) || isKeyHit(0)) {
                                            int focusScale;
                                            // focusScale is 2 only while neither quickPlay nor the
                                            // final phase holds. Otherwise it is 1.
                                            if (!quickPlay && !isClockFrozen()) {
                                                focusScale = 2;
                                            } else {
                                                focusScale = 1;
                                            }
                                            // Because && short-circuits, useHint() is only
                                            // called when nothing is selected.
                                            if (!hasHintFocus() && useHint()) {
                                                focusObject(pickTarget(), focusScale);
                                                playSound(8);
                                                // The hint disappears once no actions are left.
                                                this.primaryLabel = (hintsLeft() <= 0 ? null : textOf(24));
                                                refreshSoftkeys();
                                            } else if (hasHintFocus() && hintsLeft() > 0) {
                                                focusObject(focusIndex, focusScale);
                                            }
                                        }
                                        updateStatusPanel(elapsed);
                                        if (debugBrowse) {
                                            if (anyHit(leftKeys)) {
                                                // In debug browse, left steps forward and right
                                                // steps back through items. Both wrap at the ends.
                                                if (++debugIndex >= this.objectStates.length) {
                                                    debugIndex = 0;
                                                }
                                                focusObject(debugIndex, 1);
                                                setStatusText(textOf(objectNameId(objectCode(debugIndex))), 3, false, true, false, 1);
                                            }
                                            if (anyHit(rightKeys)) {
                                                if (--debugIndex < 0) {
                                                    debugIndex = this.objectStates.length - 1;
                                                }
                                                focusObject(debugIndex, 1);
                                                setStatusText(textOf(objectNameId(objectCode(debugIndex))), 3, false, true, false, 1);
                                            }
                                        }
                                        if (debugUnlock && anyHit(fireKeys)) {
                                            // Debug unlock cycles debugIndex through 0..18. It
                                            // shares debugIndex with debug browse.
                                            if (++debugIndex >= 19) {
                                                debugIndex = 0;
                                            }
                                            awardMedal(debugIndex);
                                        }
                                        if (anyHit(fireKeys)) {
                                            countClick();
                                            int targetCandId = findTargetAt(getPosition());
                                            if (targetCandId >= 0 && targetCandId != fadingObject) {
                                                startFadeOut(targetCandId);
                                                drawString(new StringBuffer().append(new String(textOf(110))).append(" ").append(objectName(objectCode(targetCandId))).toString(), 3, true, false, false, 0);
                                                statusDirty = true;
                                                focusObject(targetCandId, 1);
                                                if (currentItem != null && objectNameId(objectCode(targetCandId)) == currentItem[1] && !hasMedal(currentItem[0])) {
                                                    awardMedal(currentItem[0]);
                                                }
                                                raiseCombo();
                                                if (this.combo >= 5 && !hasMedal(1)) {
                                                    awardMedal(1);
                                                }
                                                // The bonus grows only for combos 1 to 5. For
                                                // example, combo 3 gives 5 + 15 = 20, while combo 0
                                                // or combo 6 gives 5. The most it can give is 30.
                                                addScore(5 + 5 * ((this.combo > 0 && this.combo <= 5) ? this.combo : 0));
                                                playSound(9);
                                            } else {
                                                showTip(0);
                                                resetCombo();
                                                playSound(10);
                                            }
                                        }
                                        updateFade(elapsed);
                                        // The status line is redrawn only after a change and only
                                        // once no action is pending. A change made during an
                                        // action shows after it ends.
                                        if (!isFadingOut() && statusDirty) {
                                            statusDirty = false;
                                            drawString(listItemNames(), 20, false, false, true, 0);
                                        }
                                        // checkTimeUp() is not evaluated when time has already run
                                        // out, because of the ||.
                                        if (!this.busy && (allFound() || checkTimeUp())) {
                                            countClick();
                                            // A normal finish clears the cell and shows the next
                                            // message. It moves to subState 3 only if no message
                                            // is waiting.
                                            if (!allFound()) {
                                                // Slot 14 is cleared only if it is not already held
                                                // and quickPlay is false.
                                                if (!this.quickPlay && !hasMedal(14)) {
                                                    loseMedal(14);
                                                }
                                                clearCell();
                                                showNextMessage();
                                                if (!isMessageShown()) {
                                                    setState(3);
                                                }
                                            } else {
                                                // Running out of time costs 100 per cell flag. For
                                                // example, 3 flags give 300.
                                                markCellDone(1);
                                                addScore(100 * getCellBonus());
                                                if (!checkAchievements()) {
                                                    setState(3);
                                                }
                                            }
                                        }
                                        tryOpenMenu();
                                        break;
                                    }
                                    // While a message can advance, only the message is updated;
                                    // the game step is skipped for that frame.
                                    updateMessage(elapsed);
                                    break;
                                }
                                // forceEnd skips the rest of play and shows the end screen.
                                setState(6);
                                break;
                            case 3:
                                // Flag 14 also confirms here, in addition to the usual confirm
                                // inputs. Flag 22 / phase 2 is ignored once quickPlay is set.
                                if (!isKeyHit(21) && !isKeyHit(14) && !isPhase(0) && !anyHit(fireKeys)) {
                                    if ((!isKeyHit(22) && !isPhase(2)) || this.quickPlay) {
                                        break;
                                    }
                                    setHistory(2);
                                    break;
                                }
                                randomScene = -1;
                                handleConfirm();
                                break;
                            case 6:
                                updateCredits(elapsed);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        switch (subState) {
                            case 0:
                                initLayout();
                                pickSearchObjects(3, 4);
                                // Coordinates are scaled by 4096 (12 fractional bits). The clip
                                // height is half of what is left after the three button frames.
                                // For example, height 320 with frames of 20, 30 and 20 gives (320
                                // - 70) / 2 = 125, then << 12.
                                setViewport(0, 0, getWidth() << 12, (this.height - hudSprites.frameHeight(4) - hudSprites.frameHeight(18) - hudSprites.frameHeight(5)) / 2 << 12);
                                // The position starts at the centre of the view.
                                setPosition(viewWidth >> 1, viewHeight >> 1);
                                setState(1);
                                setSearchLabels();
                                refreshSoftkeys();
                                this.combo = 0;
                                penaltyCount = 0;
                                hoverTarget = -1;
                                selectedSlot = -1;
                                break;
                            case 1:
                                if (!forceEnd) {
                                    showNextMessage();
                                    if (!isMessageShown()) {
                                        updateHintFocus(elapsed);
                                        stepPhysics(elapsed, 0, 0);
                                        showTip(2);
                                        if (!isClockFrozen() && !this.quickPlay) {
                                            updateTimer();
                                        }
                                        if (isKeyHit(21) || isPhase(0) || isKeyHit(0)) {
                                            int focusScale;
                                            if (!this.quickPlay && !isClockFrozen()) {
                                                focusScale = 2;
                                            } else {
                                                focusScale = 1;
                                            }
                                            if (!hasHintFocus() && useHint()) {
                                                focusObject(pickTarget(), focusScale);
                                                playSound(8);
                                                this.primaryLabel = (hintsLeft() > 0 ? textOf(24) : null);
                                                refreshSoftkeys();
                                            } else if (hasHintFocus() && hintsLeft() > 0) {
                                                focusObject(focusIndex, focusScale);
                                            }
                                        }
                                        if (anyHit(fireKeys)) {
                                            countClick();
                                            int targetCandId = findTargetAt(getPosition());
                                            if (targetCandId >= 0 && targetCandId != fadingObject) {
                                                raiseCombo();
                                                startFadeOut(targetCandId);
                                                focusObject(targetCandId, 1);
                                                addScore(5 + 5 * ((this.combo > 0 && this.combo <= 5) ? this.combo : 0));
                                                if (!this.quickPlay) {
                                                    // Sums the power of every type-1 tile in rows 0
                                                    // through the current row. This feeds the unlock
                                                    // thresholds of 9 and 19.
                                                    int power = 0;
                                                    for (int i = 0; i <= currentRow(); i++) {
                                                        for (int j = 0; j < tileData[i].length; j++) {
                                                            if (gameTypeAt(i, j) == 1) {
                                                                short value;
                                                                if (i == currentRow() && j == currentCol()) {
                                                                    // The current cell's power is computed live instead
                                                                    // of read from the tile.
                                                                    value = foundCountAt(i, j);
                                                                } else if (tileData[i][j][1] != 2) {
                                                                    value = tileData[i][j][2];
                                                                } else {
                                                                    // The byte cast keeps only the low 8 bits of the
                                                                    // count, so counts above 127 wrap to negative
                                                                    // values.
                                                                    value = (byte) countMatchingTiles(i, j);
                                                                }
                                                                power += value;
                                                            }
                                                        }
                                                    }
                                                    // Both thresholds are checked on the same press, so
                                                    // a jump straight to 19 or more unlocks both 4 and
                                                    // 5.
                                                    if (!hasMedal(4) && power >= 9) {
                                                        awardMedal(4);
                                                    }
                                                    if (!hasMedal(5) && power >= 19) {
                                                        awardMedal(5);
                                                    }
                                                }
                                                playSound(9);
                                            } else {
                                                resetCombo();
                                                playSound(10);
                                            }
                                        }
                                        updateFade(elapsed);
                                        if (!this.busy && (allFound() || checkTimeUp())) {
                                            countClick();
                                            if (!allFound()) {
                                                if (!this.quickPlay && !hasMedal(14)) {
                                                    loseMedal(14);
                                                }
                                                if (!checkAchievements()) {
                                                    setState(3);
                                                }
                                            } else {
                                                markCellDone(1);
                                                addScore(100 * getCellBonus());
                                                if (!checkAchievements()) {
                                                    setState(3);
                                                }
                                            }
                                        }
                                        tryOpenMenu();
                                        break;
                                    }
                                    updateMessage(elapsed);
                                    break;
                                }
                                setState(6);
                                break;
                            case 2:
                                if (!anyHit(fireKeys) && !isKeyHit(21) && !isPhase(0)) {
                                    break;
                                }
                                setState(1);
                                setSearchLabels();
                                refreshSoftkeys();
                                break;
                            case 3:
                                if (!isKeyHit(21) && !isKeyHit(14) && !isPhase(0) && !anyHit(fireKeys)) {
                                    if ((!isKeyHit(22) && !isPhase(2)) || this.quickPlay) {
                                        break;
                                    }
                                    setHistory(2);
                                    break;
                                }
                                randomScene = -1;
                                handleConfirm();
                                break;
                            case 6:
                                updateCredits(elapsed);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        switch (subState) {
                            case 0: {
                                initLayout();
                                // activeUnits holds row indices. Only its first activeCount
                                // entries are in use.
                                activeUnits = new int[getRows().length];
                                this.activeCount = 0;
                                // getRandomObjectCount() extra slots follow the row slots. They are filled
                                // with random items further down.
                                this.activeCards = new int[getRows().length + getRandomObjectCount()];
                                for (int i = 0; i < this.activeCards.length; i++) {
                                    this.activeCards[i] = -1;
                                }
                                clearCell();
                                for (int i = 0; i < getRows().length; i++) {
                                    for (int j = 0; j < this.objectStates.length; j++) {
                                        // For each row, the first item whose name id matches takes
                                        // the slot. Later matches are skipped because the slot is
                                        // no longer -1.
                                        if (objectNameId(objectCode(j)) != getRowId(i) || this.activeCards[i] != -1) {
                                            continue;
                                        }
                                        this.activeCards[i] = j;
                                        setObjectState(j, getRowType(i));
                                        // Rows of type 9 are queued as soon as their card is
                                        // placed.
                                        if (getRowType(i) == 9) {
                                            enqueue(i);
                                        }
                                        break;
                                    }
                                }
                                refillObjectPool(this.activeCards, 2, 2);
                                // Fill the extra slots, starting right after the row slots.
                                int extraSlot = getRows().length;
                                unlockedIndices = new int[this.activeCards.length];
                                int[] unlockedRef = getUnusedObjects(this.sceneId);
                                while (extraSlot < this.activeCards.length) {
                                    // Picks repeat until every extra slot is filled. unlockedRef
                                    // must contain at least one type-1 item outside the sprite
                                    // table, or this never ends. The same item may be picked more
                                    // than once.
                                    int chosen = unlockedRef[randomUpTo(unlockedRef.length - 1)];
                                    // The top byte of an item's data is its type. For example,
                                    // 0x0A000123 >> 24 = 10.
                                    if (objectCode(chosen) >> 24 == 1 && !isEvidenceObject(objectNameId(objectCode(chosen)))) {
                                        setObjectState(chosen, 2);
                                        this.activeCards[extraSlot] = chosen;
                                        unlockedIndices[extraSlot] = chosen;
                                        extraSlot++;
                                    }
                                }
                                // currentItem[0] is a medal and currentItem[1] an object name id.
                                // Only the first item with that count is considered.
                                boolean foundPendingPair = false;
                                if (currentItem != null) {
                                    int[] itemsRef = this.objectStates;
                                    for (int i = 0; i < itemsRef.length; i++) {
                                        if (objectNameId(itemsRef[i]) == currentItem[1]) {
                                            if (!hasMedal(currentItem[0])) {
                                                foundPendingPair = true;
                                                // State 12 marks the item as the pair target while
                                                // its medal is still unearned. If the medal is already
                                                // earned, the item is reset to state 0.
                                                setObjectState(i, 12);
                                            } else {
                                                setObjectState(i, 0);
                                            }
                                            break;
                                        }
                                    }
                                }
                                // The pair is dropped unless a target was found and its medal was
                                // not yet earned. Later code checks currentItem for null.
                                if (!foundPendingPair) {
                                    currentItem = null;
                                }
                                this.pairMessageShown = new boolean[getRows().length][getRows().length + 1];
                                updateViewport();
                                setPdaLabels();
                                refreshSoftkeys();
                                setState(1);
                                resetSoftkeyLayout();
                                this.matchStatusDirty = true;
                                this.combo = 0;
                                this.pickedRow = -1;
                                this.hoverTarget = -1;
                                this.selectedSlot = -1;
                                this.listCursor = 0;
                                // The menu array is sized from menuOptions. Only entries 0 and 1
                                // are set, so menuOptions needs at least two options.
                                this.menuSize = menuOptions.length;
                                menuEnabled = new int[this.menuSize];
                                // The first option is always enabled. The second depends on
                                // hasHints().
                                menuEnabled[0] = 1;
                                menuEnabled[1] = (hasHints() ? 1 : 0);
                                this.comboCount = 0;
                                this.penaltyCount = 0;
                                // Medals not yet earned are reset, so progress toward
                                // them starts fresh at each setup.
                                for (int i = 0; i < achievementGroups.length; i++) {
                                    if (!hasMedal(achievementGroups[i][0])) {
                                        resetMedal(achievementGroups[i][0]);
                                    }
                                }
                                // Timer 4 paces the random highlight below, which fires at most
                                // once every 3000 ms.
                                resetTimer(4);
                                break;
                            }
                            case 1:
                                if (!forceEnd) {
                                    showNextMessage();
                                    if (!isMessageShown()) {
                                        updateHintFocus(elapsed);
                                        // Checks whether any card is type 10 or 11. If so, one of
                                        // them is chosen at random to be highlighted.
                                        boolean hasTargets = false;
                                        for (int i = 0; i < activeCards.length; i++) {
                                            if (objectCode(activeCards[i]) >> 24 == 10 || objectCode(activeCards[i]) >> 24 == 11) {
                                                hasTargets = true;
                                            }
                                        }
                                        if (hasTargets) {
                                            int rand;
                                            // This retry loop ends because hasTargets proved that
                                            // at least one card of type 10 or 11 exists.
                                            do {
                                                rand = randomUpTo(activeCards.length - 1);
                                            } while (objectCode(activeCards[rand]) >> 24 != 10 && objectCode(activeCards[rand]) >> 24 != 11);
                                            if (elapsedTime(4) > 3000) {
                                                resetTimer(4);
                                                int targetId = activeCards[rand];
                                                // The highlight moves only to a different card, and
                                                // only when no highlight is still running.
                                                if (targetId != this.highlightedObject && !isHighlighting()) {
                                                    // This is 255 scaled by 4096, so fadeTimer uses the
                                                    // same 12-bit fixed point as positions.
                                                    this.fadeTimer = 255 << 12;
                                                    this.highlightedObject = targetId;
                                                }
                                            }
                                        }
                                        stepPhysics(elapsed, 0, 0);
                                        showTip(3);
                                        if (!isClockFrozen() && !this.quickPlay) {
                                            updateTimer();
                                        }
                                        if (isKeyHit(0)) {
                                            int focusScale;
                                            if (!this.quickPlay && !isClockFrozen()) {
                                                focusScale = 2;
                                            } else {
                                                focusScale = 1;
                                            }
                                            if (!hasHintFocus() && useHint()) {
                                                focusObject(pickTarget(), focusScale);
                                                playSound(8);
                                            } else if (hasHintFocus() && hintsLeft() > 0) {
                                                focusObject(focusIndex, focusScale);
                                            }
                                        }
                                        // Board input is handled only when neither flag 21 nor
                                        // phase 0 is active. Either of those opens the side panel
                                        // below instead.
                                        if (!isKeyHit(21) && !isPhase(0)) {
                                            updateStatusPanel(elapsed);
                                            if (hasSelectedUnit()) {
                                                int candId = findTargetAt(getPosition());
                                                int targetPos = indexOfCard(candId);
                                                // Only row cards can be hovered. The random extra
                                                // cards never set hoverTarget.
                                                if (candId != -1 && targetPos != -1 && targetPos < getRows().length) {
                                                    this.hoverTarget = candId;
                                                } else {
                                                    this.hoverTarget = -1;
                                                }
                                            } else {
                                                this.hoverTarget = -1;
                                            }
                                            if (anyHit(fireKeys)) {
                                                countClick();
                                                int targetId = findTargetAt(getPosition());
                                                if (targetId >= 0 && targetId != fadingObject) {
                                                    int targetPos = indexOfCard(targetId);
                                                    // A targetPos of -1 also passes this test. The
                                                    // targetPos >= 0 checks below stop such a target
                                                    // from doing anything.
                                                    if (targetPos < getRows().length) {
                                                        if (!hasSelectedUnit()) {
                                                            // With no unit selected, type 2 completes its row
                                                            // directly. Types 10 and 11 only give a hint and an
                                                            // alert.
                                                            this.comboCount = 0;
                                                            if (targetPos >= 0 && objectCode(targetId) >> 24 == 2) {
                                                                triggerRow(targetPos);
                                                                this.matchStatusDirty = true;
                                                                focusObject(targetId, 1);
                                                            } else if (targetPos >= 0 && objectCode(targetId) >> 24 == 10) {
                                                                if (!this.pairMessageShown[targetPos][getRows().length]) {
                                                                    // Column 4 of a row is its hint text id. -1 falls
                                                                    // back to the shared text.
                                                                    int textId = getRows()[targetPos][4];
                                                                    if (textId != -1) {
                                                                        addMessage(null, textOf(textId), false);
                                                                    } else {
                                                                        addMessage(null, textOf(131614), false);
                                                                    }
                                                                    this.pairMessageShown[targetPos][getRows().length] = true;
                                                                }
                                                                resetCombo();
                                                                playSound(12);
                                                            }
                                                            if (targetPos >= 0 && objectCode(targetId) >> 24 == 11) {
                                                                if (getRowId(targetPos) != 131465) {
                                                                    if (!this.pairMessageShown[targetPos][getRows().length]) {
                                                                        addMessage(null, textOf(131614), false);
                                                                        this.pairMessageShown[targetPos][getRows().length] = true;
                                                                    }
                                                                } else if (!this.lockedHintShown) {
                                                                    // This hint is shown once while lockedHintShown
                                                                    // stays set.
                                                                    addMessage(null, textOf(131642), false);
                                                                    this.lockedHintShown = true;
                                                                }
                                                                resetCombo();
                                                                playSound(12);
                                                            }
                                                        } else {
                                                            // With a unit selected, a type-10 target matches
                                                            // when the unit's row id equals the target row's
                                                            // match id.
                                                            if (targetPos >= 0 && objectCode(targetId) >> 24 == 10) {
                                                                int selectedRowIndex = this.activeUnits[this.selectedSlot];
                                                                if (getRowId(selectedRowIndex) == getRowMatch(targetPos)) {
                                                                    this.comboCount++;
                                                                    // The unlock happens exactly on the fourth match in
                                                                    // a row. Any miss or unfocused press resets
                                                                    // comboCount to 0.
                                                                    if (this.comboCount == 4 && !hasMedal(8)) {
                                                                        awardMedal(8);
                                                                    }
                                                                    triggerRow(targetPos);
                                                                    this.selectedSlot = -1;
                                                                    this.matchStatusDirty = true;
                                                                    this.hoverTarget = -1;
                                                                    this.listCursor = 0;
                                                                    // single-use units leave the list once matched
                                                                    if ((getRows()[selectedRowIndex][3] & 0x80) != 0) {
                                                                        // Find the unit's position among the first
                                                                        // activeCount entries, or -1 if it is not there.
                                                                        int removeSlot = 0;
                                                                        while (true) {
                                                                            if (removeSlot >= this.activeCount) {
                                                                                removeSlot = -1;
                                                                                break;
                                                                            }
                                                                            if (this.activeUnits[removeSlot] == selectedRowIndex) {
                                                                                break;
                                                                            }
                                                                            removeSlot++;
                                                                        }
                                                                        if (removeSlot > -1) {
                                                                            // Shift the later entries left by one, so the in-use
                                                                            // part of activeUnits stays packed.
                                                                            for (; removeSlot < this.activeCount - 1; removeSlot++) {
                                                                                this.activeUnits[removeSlot] = this.activeUnits[removeSlot + 1];
                                                                            }
                                                                            this.activeCount--;
                                                                        }
                                                                        // The matched unit's own row card goes back to state
                                                                        // 0.
                                                                        setObjectState(this.activeCards[selectedRowIndex], 0);
                                                                    }
                                                                    // The match is recorded so that the check after this
                                                                    // press can unlock the tracked achievement.
                                                                    if (this.trackingAchievement) {
                                                                        this.achievementEarned = true;
                                                                    }
                                                                    playSound(9);
                                                                } else {
                                                                    resetCombo();
                                                                    playSound(12);
                                                                    this.comboCount = 0;
                                                                    // The wrong-pair message and the vibration happen
                                                                    // only on the first try of each target/unit pair.
                                                                    if (!this.pairMessageShown[targetPos][selectedRowIndex]) {
                                                                        addMessage(null, textOf(131615), false);
                                                                        this.pairMessageShown[targetPos][selectedRowIndex] = true;
                                                                        if (hasFlag(2)) {
                                                                            // A failure to vibrate is ignored so the frame can
                                                                            // continue.
                                                                            try {
                                                                                vibrate(1000);
                                                                            } catch (Exception e) {
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                            if (targetPos >= 0 && objectCode(targetId) >> 24 == 11) {
                                                                System.err.println("ACTIVATE_ME");
                                                            }
                                                        }
                                                    } else if (!hasSelectedUnit()) {
                                                        this.matchStatusDirty = true;
                                                        this.comboCount = 0;
                                                        startFadeOut(targetId);
                                                        drawString(new StringBuffer().append(new String(textOf(110))).append(" ").append(objectName(objectCode(targetId))).toString(), 3, true, false, false, 0);
                                                        focusObject(targetId, 1);
                                                        if (currentItem != null && objectNameId(objectCode(targetId)) == currentItem[1] && !hasMedal(currentItem[0])) {
                                                            awardMedal(currentItem[0]);
                                                        }
                                                        playSound(9);
                                                    }
                                                } else {
                                                    this.comboCount = 0;
                                                    resetCombo();
                                                    playSound(10);
                                                }
                                                // Tracking survives only while presses keep
                                                // matching. A press without a match ends tracking
                                                // and loses the medal unless it is already earned. A
                                                // matched press awards it.
                                                if (this.trackingAchievement) {
                                                    if (!this.achievementEarned) {
                                                        this.trackingAchievement = false;
                                                        this.achievementEarned = false;
                                                        if (!hasMedal(achievementId)) {
                                                            loseMedal(achievementId);
                                                        }
                                                    } else if (!hasMedal(achievementId)) {
                                                        awardMedal(achievementId);
                                                    }
                                                }
                                            }
                                            updateFade(elapsed);
                                            if (!isFadingOut() && this.matchStatusDirty) {
                                                this.matchStatusDirty = false;
                                                drawString(listItemNames(), 20, false, false, true, 0);
                                            }
                                            // This mode also waits for an idle board, no pending
                                            // action, no waiting message and not busy before
                                            // finishing a move.
                                            if ((allFound() || checkTimeUp()) && isCursorIdle() && !isFadingOut() && !isMessageShown() && !this.busy) {
                                                countClick();
                                                if (!allFound()) {
                                                    if (!this.quickPlay && !hasMedal(14)) {
                                                        loseMedal(14);
                                                    }
                                                    clearCell();
                                                    if (!checkAchievements()) {
                                                        setState(3);
                                                    }
                                                } else {
                                                    markCellDone(1);
                                                    addScore(100 * getCellBonus());
                                                    if (!checkAchievements()) {
                                                        setState(3);
                                                    }
                                                }
                                            }
                                            tryOpenMenu();
                                            break;
                                        }
                                        // open the side panel, starting at a third of its size
                                        showTip(4);
                                        this.menuSelection = 0;
                                        // Select the first enabled option. Since entry 0 is always
                                        // 1, this normally selects 0.
                                        for (int i = 0; i < menuOptions.length; i++) {
                                            if (menuEnabled[i] == 1) {
                                                this.menuSelection = i;
                                                break;
                                            }
                                        }
                                        this.listCursor = 0;
                                        this.popupOuterWidth = this.popupSprites.frameWidth(0);
                                        this.popupTargetHeight = this.popupSprites.frameHeight(0);
                                        // The panel grows in thirds, and the remainder adds one
                                        // extra pixel per step until it is used up. For example,
                                        // width 100 gives stepX 33 and remX 1, so the widths are
                                        // 33, 67, then 100.
                                        this.stepX = this.popupOuterWidth / 3;
                                        this.remX = this.popupOuterWidth % 3;
                                        this.stepY = this.popupTargetHeight / 3;
                                        this.remY = this.popupTargetHeight % 3;
                                        this.popupCurWidth = this.stepX;
                                        this.popupCurHeight = this.stepY;
                                        setState(4);
                                        setPdaLabels();
                                        refreshSoftkeys();
                                        break;
                                    }
                                    updateMessage(elapsed);
                                    break;
                                }
                                setState(6);
                                break;
                            case 3:
                                if (!isKeyHit(21) && !isKeyHit(14) && !isPhase(0) && !anyHit(fireKeys)) {
                                    if (!isKeyHit(22) && !isPhase(2)) {
                                        break;
                                    }
                                    resetSoftkeyLayout();
                                    setHistory(2);
                                    break;
                                }
                                resetSoftkeyLayout();
                                randomScene = -1;
                                handleConfirm();
                                break;
                            case 4:
                                showNextMessage();
                                if (!isMessageShown()) {
                                    // panel grows while stepY > 0 and shrinks while stepY < 0
                                    animation: {
                                        // When stepY is 0 the panel neither grows nor shrinks.
                                        // Once growth reaches full height, or the close finishes,
                                        // input is handled in that same frame.
                                        if (this.stepY <= 0) {
                                            if (this.stepY < 0) {
                                                if (this.popupCurHeight > 0) {
                                                    this.popupCurWidth += this.stepX + ((this.remX >= 0) ? 0 : -1);
                                                    this.remX++;
                                                    this.popupCurHeight += this.stepY + ((this.remY < 0) ? -1 : 0);
                                                    this.remY++;
                                                    break animation;
                                                }
                                                setState(1);
                                                setPdaLabels();
                                                refreshSoftkeys();
                                            }
                                        } else if (this.popupCurHeight < this.popupTargetHeight) {
                                            this.popupCurWidth += this.stepX + ((this.remX <= 0) ? 0 : 1);
                                            this.remX--;
                                            this.popupCurHeight += this.stepY + ((this.remY <= 0) ? 0 : 1);
                                            this.remY--;
                                            break animation;
                                        }
                                        // The same inputs that opened the panel close it.
                                        if (!isKeyHit(21) && !isPhase(0)) {
                                            if (anyHit(rightKeys) && this.menuSelection == 0) {
                                                this.listCursor++;
                                                // The list cursor stops at the last in-use unit.
                                                // With activeCount 0 this is -1.
                                                int last = this.activeCount - 1;
                                                if (this.listCursor >= last) {
                                                    this.listCursor = last;
                                                }
                                            } else if (anyHit(leftKeys) && this.menuSelection == 0) {
                                                this.listCursor--;
                                                // With a unit selected, the list gains an entry at
                                                // -1 that deselects it.
                                                int min = 0 - (hasSelectedUnit() ? 1 : 0);
                                                if (this.listCursor < min) {
                                                    this.listCursor = min;
                                                }
                                            } else if (!anyHit(downKeys)) {
                                                if (!anyHit(upKeys)) {
                                                    if (anyHit(fireKeys)) {
                                                        switch (this.menuSelection) {
                                                            case 0: {
                                                                int cursor = this.listCursor;
                                                                // With an empty unit list, fire does nothing and the
                                                                // panel stays open.
                                                                if (this.activeUnits != null && this.activeCount > 0) {
                                                                    // Cursor -1 can only be reached with focus. It
                                                                    // clears the selection instead of choosing a unit.
                                                                    if (!hasSelectedUnit() || cursor != -1) {
                                                                        // achievementGroups rows are laid out as
                                                                        // [achievement id, unit id, unit id, ...]. The
                                                                        // search stops at the first row that lists this
                                                                        // unit.
                                                                        int group = 0;
                                                                        this.selectedSlot = cursor;
                                                                        showTip(6);
                                                                        setStatusText(getLabel(getRowId(this.activeUnits[cursor])), 3, false, false, false, 0);
                                                                        int unitRow = this.activeUnits[cursor];
                                                                        int unitId = getRows()[unitRow][0];
                                                                        int[][] groups = achievementGroups;
                                                                        int foundGroup;
                                                                        // find the achievement whose group lists this unit
                                                                        search: while (true) {
                                                                            if (group >= groups.length) {
                                                                                foundGroup = -1;
                                                                                break;
                                                                            }
                                                                            for (int k = 1; k < groups[group].length; k++) {
                                                                                if (groups[group][k] == unitId) {
                                                                                    foundGroup = groups[group][0];
                                                                                    break search;
                                                                                }
                                                                            }
                                                                            group++;
                                                                        }
                                                                        this.achievementId = foundGroup;
                                                                        // Only ids 0 to 19 are tracked. A -1 from a failed
                                                                        // search turns tracking off.
                                                                        this.trackingAchievement = (this.achievementId >= 0 && this.achievementId <= 19);
                                                                        this.achievementEarned = false;
                                                                        // Column 8 of a row is its animation index. A
                                                                        // negative value means it has none.
                                                                        int animation = getRows()[unitRow][8];
                                                                        if (animation >= 0) {
                                                                            setCurrentLayer(new SpriteSet(this.sceneSprites, 0, true));
                                                                            setCursorAnimation(animation, -1);
                                                                        }
                                                                    } else {
                                                                        this.listCursor = 0;
                                                                        this.matchStatusDirty = true;
                                                                        this.selectedSlot = -1;
                                                                        setCurrentLayer(new SpriteSet(getCursorSprite(), 0, true));
                                                                        setCursorAnimation(0, -1);
                                                                    }
                                                                    setState(1);
                                                                    setPdaLabels();
                                                                    refreshSoftkeys();
                                                                }
                                                                break;
                                                            }
                                                            case 1: {
                                                                // Option 1 spends an action. It is disabled once
                                                                // hasHints() reports none left.
                                                                setPdaLabels();
                                                                int focusScale;
                                                                if (!this.quickPlay && !isClockFrozen()) {
                                                                    focusScale = 2;
                                                                } else {
                                                                    focusScale = 1;
                                                                }
                                                                if (!hasHintFocus() && useHint()) {
                                                                    focusObject(pickTarget(), focusScale);
                                                                    playSound(8);
                                                                    if (!hasHints()) {
                                                                        menuEnabled[1] = 0;
                                                                    }
                                                                } else if (hasHintFocus() && hintsLeft() > 0) {
                                                                    focusObject(focusIndex, focusScale);
                                                                    if (!hasHints()) {
                                                                        menuEnabled[1] = 0;
                                                                    }
                                                                }
                                                                setState(1);
                                                                setPdaLabels();
                                                                refreshSoftkeys();
                                                                break;
                                                            }
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                } else {
                                                    // Up and down only cycle options 0 and 1. Option 1
                                                    // is skipped when no actions remain.
                                                    this.menuSelection--;
                                                    if (this.menuSelection < 0) {
                                                        this.menuSelection = 1;
                                                    }
                                                    if (this.menuSelection == 1 && hintsLeft() == 0) {
                                                        this.menuSelection = 0;
                                                    }
                                                }
                                            } else {
                                                this.menuSelection++;
                                                if (this.menuSelection >= 2) {
                                                    this.menuSelection = 0;
                                                }
                                                if (this.menuSelection == 1 && hintsLeft() == 0) {
                                                    this.menuSelection = 0;
                                                }
                                            }
                                        } else {
                                            // start closing the panel
                                            countClick();
                                            this.popupOuterWidth = this.popupSprites.frameWidth(0);
                                            this.popupTargetHeight = this.popupSprites.frameHeight(0);
                                            // Closing mirrors opening with negative steps,
                                            // starting one step below full size. The close ends
                                            // once popupCurHeight is no longer positive.
                                            this.stepX = -(this.popupOuterWidth / 3);
                                            this.remX = -(this.popupOuterWidth % 3);
                                            this.stepY = -(this.popupTargetHeight / 3);
                                            this.remY = -(this.popupTargetHeight % 3);
                                            this.popupCurWidth = this.popupOuterWidth + this.stepX;
                                            this.popupCurHeight = this.popupTargetHeight + this.stepY;
                                        }
                                    }
                                    tryOpenMenu();
                                    break;
                                }
                                updateMessage(elapsed);
                                break;
                            case 6:
                                updateCredits(elapsed);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 6: {
                // The text area leaves room for two frame-2 heights, one line and a 6-pixel
                // margin.
                int shiftY = menuSprites.frameHeight(2) << 1;
                int limit = this.dialogHeight - 6 - this.font.lineHeight() - shiftY;
                // Scrolling happens only when the content is taller than the area, one line per
                // press. The offset runs from 0 down to about limit - scrollLimit. Because the
                // check comes before the step, it can go past that by less than one line.
                if (this.scrollLimit > limit) {
                    if (anyHit(upKeys) && this.pageScroll < 0) {
                        this.pageScroll += this.font.lineHeight();
                    }
                    if (anyHit(downKeys) && this.pageScroll > limit - this.scrollLimit) {
                        this.pageScroll -= this.font.lineHeight();
                    }
                }
                if (!isKeyHit(21) && !anyHit(fireKeys) && !isPhase(0)) {
                    if (!isKeyHit(22) && !isPhase(2)) {
                        break;
                    }
                    advanceChapter();
                    setHistory(2);
                    break;
                }
                // On the last stage, confirming goes to screen 8 instead of advancing the turn.
                if (isLastChapterDone()) {
                    setScreen(8);
                    break;
                }
                advanceChapter();
                break;
            }
            case 7:
                if (!isKeyHit(22) && !isPhase(2)) {
                    if (!isKeyHit(21) && !anyHit(fireKeys) && !isPhase(0)) {
                        break;
                    }
                    if (!isLastChapterDone()) {
                        advanceChapter();
                        break;
                    }
                    setScreen(8);
                    break;
                }
                setHistory(2);
                break;
            case 8: {
                if (!isKeyHit(21) && !anyHit(fireKeys) && !isPhase(0)) {
                    break;
                }
                setScreen(9);
                setHistory(2);
                // The pending score joins the total once and is then zeroed, so it cannot be added
                // twice. The save happens after the merge.
                this.totalScore += this.pendingScore;
                this.pendingScore = 0;
                this.scoreChanged = true;
                clearMessages();
                saveGame(-1);
                break;
            }
            case 10:
                advancePage(true);
                break;
            default:
                break;
        }
        // A stored key is cleared after every frame, so it is seen by one update only.
        pendingSoftkey = -1;
    }

    protected final void pickSearchObjects(final int evenState, final int oddState) {
        if (this.objectStates != null && this.objectStates.length > 0) {
            // Every element is reset to kind 1 first, so selection starts from a uniform pool.
            for (int i = 0; i < this.objectStates.length; ++i) {
                setObjectState(i, 1);
            }
        }
        this.activeCards = new int[getRandomObjectCount()];
        clearHintFocus();
        int i = placeRemainingObjects(this.activeCards, evenState, oddState);
        final int entryCount = countUnusedObjects(this.sceneId);
        final int[] indices = getUnusedObjects(this.sceneId);
        if (getRandomObjectCount() <= entryCount) {
            unlockedIndices = new int[getRandomObjectCount()];
            // Picks are random with replacement. This loop runs until every remaining slot holds
            // an entry whose kind reads 1 and which is neither an evidence object nor the current
            // item. If too few such entries exist, it does not end.
            while (i < getRandomObjectCount()) {
                final int key = randomUpTo(entryCount - 1);
                final boolean isKindOne = objectCode(indices[key]) >> 24 == 1;
                final boolean isEvidence = isEvidenceObject(objectNameId(objectCode(indices[key])));
                objectName(objectCode(indices[key]));
                int isCurrentItem;
                if (currentItem != null && objectNameId(objectCode(indices[key])) == currentItem[1]) {
                    isCurrentItem = 1;
                }
                else {
                    isCurrentItem = 0;
                }
                if (isKindOne && !isEvidence && isCurrentItem == 0) {
                    final int element = indices[key];
                    int state;
                    // Even slots get state evenState and odd slots get state oddState.
                    if (i % 2 == 0) {
                        state = evenState;
                    }
                    else {
                        state = oddState;
                    }
                    setObjectState(element, state);
                    this.activeCards[i] = indices[key];
                    unlockedIndices[i] = indices[key];
                    ++i;
                }
            }
            int found = 0;
            // Only the first element matching currentItem[1] is considered. It gets state 12 when
            // the medal conditions hold and 0 otherwise. currentItem survives only in the first
            // case.
            if (currentItem != null) {
                final int[] elements = this.objectStates;
                int j = 0;
                while (j < elements.length) {
                    if (objectNameId(elements[j]) != currentItem[1]) {
                        ++j;
                        continue;
                    }
                    if (!hasMedal(currentItem[0]) && isMedalOpen(currentItem[0]) && !this.quickPlay) {
                        found = 1;
                        setObjectState(j, 12);
                        break;
                    }
                    setObjectState(j, 0);
                    break;
                }
            }
            if (found == 0) {
                currentItem = null;
            }
        }
    }

    private void triggerRow(final int row) {
        // A value of -1 turns off recording. Otherwise the row is stored one-based.
        if (this.lastTrigger != -1) {
            this.lastTrigger = row + 1;
        }
        // Column 12 holds a sound id, and a negative value means no sound.
        if (this.getRows()[row][12] >= 0) {
            this.playSound(this.getRows()[row][12]);
        }
        this.cursorLoops = 0;
        this.cursorLayer.setAnimation(this.stepIndex, this.cursorLoops, 0, true);

        // When bit 2 of column 11 is set, the row starts the card fading out instead of changing its
        // state.
        if (2 != (this.getRows()[row][11] & 0x2)) {
            if (this.objectCode(this.activeCards[row]) >> 24 != 11) {
                if (this.objectCode(this.activeCards[row]) >> 24 != 13) {
                    if (this.getRowId(row) == 131458 && this.objectCode(this.activeCards[row]) >> 24 != 10) {
                        this.setObjectState(this.activeCards[row], 10);
                    } else {
                        this.setObjectState(this.activeCards[row], this.getRows()[row][10]);
                        addFound();
                    }
                } else {
                    this.setObjectState(this.activeCards[row], this.getRows()[row][10]);
                }
            } else {
                this.setObjectState(this.activeCards[row], 10);
                // This suppresses the next message once. The 0x20 block below clears the flag
                // without showing anything.
                this.skipMessage = true;
            }
        } else {
            this.startFadeOut(this.activeCards[row]);
        }

        if (this.getRows()[row][10] == 9) {
            this.enqueue(row);
        }
        // The sum is already 2 when the row has 15 columns, so any column past 13 triggers the
        // log.
        if (this.getRows()[row].length - 14 + 1 > 1) {
            System.err.println("multitrigger");
        }
        final int flags = this.getRows()[row][3];
        if ((flags & 0x4) != 0x0 && this.hasOwnLayer(this.objectCode(this.activeCards[row]))) {
            final int element = this.activeCards[row];
            final int anim = this.sceneSprites.elementFrameOrAnim((this.objectStates[element] & 0xF000) >> 12, this.objectStates[element] & 0xFFF);
            this.objectAnims[this.objectStates[element] >> 16 & 0xFF].setAnimation(anim, 0, 0, true);
        }

        if ((flags & 0x1) != 0x0 && row + 1 < this.activeCards.length) {
            for (int i = row + 1; i <= row + 1; ++i) {
                this.setObjectState(this.activeCards[i], 2);
            }
        }
        if ((flags & 0x20) > 0) {
            final int anchorFrame = this.getRows()[row][6];
            if (this.getRowId(row) == 131458 && this.objectCode(this.activeCards[row]) >> 24 == 10) {
                this.addMessage(null, charsAt(131632), false);
            } else if (!this.skipMessage) {
                // Column 6 is an anchor frame on the tile map, and -1 means a plain message.
                if (anchorFrame == -1) {
                    this.addMessage(null, this.buildLabel(row), false);
                } else {
                    this.addMessage(null, this.buildLabel(row), false, this.sceneSprites, anchorFrame);
                }
            } else {
                this.skipMessage = false;
            }
        }

        // Column 14 onward holds row ids to fire in turn. Each one recurses, so link lists must
        // not form a cycle.
        if ((flags & 0x40) != 0x0) {
            final int[] rowData = this.getRows()[row];
            // fire every linked trigger listed after the fixed columns
            for (int j = 14; j < rowData.length; ++j) {
                int i = 0;
                final int target = rowData[j];
                while (true) {
                    if (i >= this.getRows().length) {
                        i = -1;
                        break;
                    }
                    if (this.getRowId(i) == target) {
                        break;
                    }
                    ++i;
                }
                this.triggerRow(i);
            }
            this.chainFired = true;
        }
    }

    public final int pickTarget() {
        if (!this.hasSelectedUnit()) {
            int tableCount = 0;
            int kindTenCount = 0;
            int ordinaryCount = 0;
            for (int i = 0; i < this.activeCards.length; ++i) {
                // Kinds 2, 3 and 4 are counted separately from kind 10. Entries in the sprite
                // table count toward the second tier only when the tile under the cursor is 2.
                if (this.objectCode(this.activeCards[i]) >> 24 == 2 || this.objectCode(this.activeCards[i]) >> 24 == 3 || this.objectCode(this.activeCards[i]) >> 24 == 4) {
                    if (this.gameTypeAt(this.currentRow(), this.currentCol()) == 2) {
                        if (isEvidenceObject(objectNameId(objectCode(this.activeCards[i])))) {
                            ++tableCount;
                        } else {
                            ++ordinaryCount;
                        }
                    } else {
                        ++ordinaryCount;
                    }
                }
                if (this.objectCode(this.activeCards[i]) >> 24 == 10) {
                    ++kindTenCount;
                }
            }
            // Tiers are tried in order: ordinary targets first, then sprite-table kind 2, then
            // kind 10. Each loop retries random slots and stops only because the counts above
            // showed a match exists.
            if (ordinaryCount > 0) {
                int ordinarySlot;
                do {
                    ordinarySlot = randomUpTo(this.activeCards.length - 1);
                } while (this.objectCode(this.activeCards[ordinarySlot]) >> 24 != 2 && this.objectCode(this.activeCards[ordinarySlot]) >> 24 != 3 && this.objectCode(this.activeCards[ordinarySlot]) >> 24 != 4
                        || isEvidenceObject(objectNameId(this.objectCode(this.activeCards[ordinarySlot]))));
                return this.activeCards[ordinarySlot];
            }
            if (tableCount > 0) {
                int tableSlot;
                do {
                    tableSlot = randomUpTo(this.activeCards.length - 1);
                } while (this.objectCode(this.activeCards[tableSlot]) >> 24 != 2);
                return this.activeCards[tableSlot];
            }
            if (kindTenCount > 0) {
                int kindTenSlot;
                do {
                    kindTenSlot = randomUpTo(this.activeCards.length - 1);
                } while (this.objectCode(this.activeCards[kindTenSlot]) >> 24 != 10);
                return this.activeCards[kindTenSlot];
            }
        } else if (this.hasSelectedUnit()) {
            // With focus, the result is the card whose row size matches the selected unit's row
            // id, and -1 when none does.
            final int unit = this.activeUnits[this.selectedSlot];
            for (int j = 0; j < this.getRows().length; ++j) {
                if (getRowMatch(j) == getRowId(unit)) {
                    return this.activeCards[j];
                }
            }
        }
        return -1;
    }

    public final void paintMap(final Graphics graphics, final int x, final int y, final int shownKind) {
        this.savedClipX = graphics.getClipX();
        this.clipY = graphics.getClipY();
        this.clipWidth = graphics.getClipWidth();
        // The clip height is kept in clipHeight and restored at the end, so callers get their clip
        // back.
        this.clipHeight = graphics.getClipHeight();
        // Canvas size and camera are 12-bit fixed point. Shifting by 12 turns them into pixels.
        graphics.setClip(x, y, this.viewWidth >> 12, this.viewHeight >> 12);
        final int mapX = x - (this.cameraX >> 12);
        final int mapY = y - (this.cameraY >> 12);
        if (this.sceneSprites != null) {
            int i = 0;
            for (int j = 0; j < this.layerIds.length; ++j) {
                if (!isLayerHidden(this.currentRow(), this.currentCol(), j)) {
                    this.sceneSprites.drawFrame(graphics, this.layerIds[j], mapX, mapY, 0);
                    while (i < this.objectStates.length) {
                        if ((this.objectStates[i] & 0xF000) >> 12 > this.layerIds[j]) {
                            break;
                        }
                        if (debugBrowse && i == debugIndex) {
                            graphics.translate(mapX, mapY);
                            this.drawHitboxes(graphics, this.objectStates[i], true);
                            graphics.translate(-mapX, -mapY);
                        }
                        if (this.objectStates[i] >> 24 == 1 || this.objectStates[i] >> 24 == 2 || this.objectStates[i] >> 24 == 10 || this.objectStates[i] >> 24 == 11 || this.objectStates[i] >> 24 == 12 || this.objectStates[i] >> 24 == shownKind) {
                            this.drawObject(graphics, this.objectStates[i], mapX, mapY, 0);
                            if (showHitboxes) {
                                graphics.translate(mapX, mapY);
                                this.drawHitboxes(graphics, this.objectStates[i], false);
                                graphics.translate(-mapX, -mapY);
                            }
                        }
                        ++i;
                    }
                }
            }
        }
        graphics.setClip(x, y, this.viewWidth >> 12, this.viewHeight >> 12);
        final int pendingX = x - (this.cameraX >> 12);
        final int pendingY = y - (this.cameraY >> 12);
        if (this.isHighlighting()) {
            final int pendingKind = this.objectStates[this.highlightedObject] >> 24;
            if (pendingKind == shownKind || pendingKind == 2 || pendingKind == 10 || pendingKind == 11) {
                this.drawObject(graphics, this.objectCode(this.highlightedObject), pendingX, pendingY, this.fadeTimer >> 12);
            }
        }
        if (this.hoverTarget != -1) {
            final int hoverX = x - (this.cameraX >> 12);
            final int hoverY = y - (this.cameraY >> 12);
            final int hoverElement = this.hoverTarget;
            final int hoverRow = this.indexOfCard(hoverElement);
            final int hoverFrame = this.getRows()[hoverRow][7];
            final int[] spriteCell = this.objectBounds(this.objectStates[hoverElement]);
            graphics.translate(hoverX, hoverY);
            this.sceneSprites.drawFrame(graphics, hoverFrame, spriteCell[0], spriteCell[1], 0);
            graphics.translate(-hoverX, -hoverY);
        }
        if (this.hasHintFocus() && (((this.objectCode(this.focusIndex) >> 24 == shownKind) || this.objectCode(this.focusIndex) >> 24 == 2) || this.objectCode(this.focusIndex) >> 24 == 10 || this.objectCode(this.focusIndex) >> 24 == 11 || this.objectCode(this.focusIndex) >> 24 == 12)) {
            final int selectionX = x - (this.cameraX >> 12);
            final int selectionY = y - (this.cameraY >> 12);
            if (this.hasHintFocus() && !debugBrowse && this.trailCount > 0) {
                // The trail is painted from the oldest point down to the head, so the head ends on
                // top. Point k uses frame k + 2.
                for (int k = this.trailCount; k >= 0; --k) {
                    this.cursorSprite.paintFrame(graphics, k + 2, 0, selectionX + this.trailX[k], selectionY + this.trailY[k], 0, 0);
                }
            }
        }
        if (this.cursorVisible) {
            this.cursorLayer.drawAnimation(graphics, x + (this.targetX >> 12), y + (this.targetY >> 12), 0, 0);
        }
        graphics.setClip(this.savedClipX, this.clipY, this.clipWidth, clipHeight);
    }

    public final void updateHintFocus(final int elapsed) {
        // A selection ends once 3000 units of timer 3 have built up.
        if (this.hasHintFocus() && this.focusMillis >= 3000) {
            this.endHintFocus();
        }
        if (this.hasHintFocus()) {
            // The timer is read and then reset each frame, so only the time since the last update
            // is added. It is also reset while nothing is selected so idle time is never counted.
            this.focusMillis += (int) elapsedTime(3);
            resetTimer(3);
            if (this.isSteering()) {
                int sideFlags = 0;
                // The flags are 1 when the cursor is right of the bounds box plus margin, 2 when
                // it is left, 4 when it is below and 8 when it is above. The box is centred on
                // bounds[0..1] with half-sizes bounds[2..3].
                if ((this.targetX >> 12) > this.bounds[0] + this.bounds[2] + (this.cursorWidth >> 12) - this.getOffsetX()) {
                    sideFlags = 1;
                }
                if ((this.targetX >> 12) < this.bounds[0] - this.bounds[2] - (this.cursorWidth >> 12) - this.getOffsetX()) {
                    sideFlags |= 2;
                }
                if ((this.targetY >> 12) > this.bounds[1] + this.bounds[3] + (this.cursorHeight >> 12) - this.getOffsetY()) {
                    sideFlags |= 4;
                }
                if ((this.targetY >> 12) < this.bounds[1] - this.bounds[3] - (this.cursorHeight >> 12) - this.getOffsetY()) {
                    sideFlags |= 8;
                }
                this.setSteering(sideFlags);
            }
            if (this.objectCode(this.focusIndex) >> 24 == 0 || this.objectCode(this.focusIndex) >> 24 == 1 || this.objectCode(this.focusIndex) >> 24 == 9) {
                this.endHintFocus();
                return;
            }
            // The trail grows one point per update until it fills damageTable.
            if (this.trailCount < this.trailX.length - 1) {
                ++this.trailCount;
            }
            for (int i = 0; i <= this.trailCount; ++i) {
                // fixed-point cosine of the trail angle, folded into the first quadrant
                int signX = 1;
                final int[] damageTable = this.trailX;
                final int originX = this.bounds[0];
                final int radiusX = this.bounds[2];
                // The angle unit is 12-bit fixed point, where 25734 is one full turn (2π × 4096),
                // 12867 is π and 6433 and 19300 are π/2 and 3π/2. Each trail point i uses phase
                // trailPhase - i, so later points lag one phase step behind the head.
                int angle = remainderFixed(elapsed * (this.trailPhase - i << 12) / 150, 25734);
                if (angle > 6433 && angle <= 12867) {
                    signX = -1;
                    angle = 12867 - angle;
                } else if (angle > 6433 && angle <= 19300) {
                    signX = -1;
                    angle -= 12867;
                } else if (angle > 19300) {
                    angle = 25734 - angle;
                }
                final int squared = mulFixed(angle, angle);
                // The bracket is a polynomial in angle² with 4096 as 1.0. At angle 0 it is exactly
                // 4096, so the point sits at originX + radiusX. signX is negative only in the
                // second and third quadrants, as cosine needs.
                damageTable[i] = originX + (radiusX * ((mulFixed(mulFixed(145, squared) - 2034, squared) + 4096) * signX) >> 12);
                // fixed-point sine of the same angle
                final int[] trailY = this.trailY;
                final int originY = this.bounds[1];
                final int radiusY = this.bounds[3];
                int angleY = remainderFixed(elapsed * (this.trailPhase - i << 12) / 150, 25734);
                int signY = 1;
                if (angleY > 6433 && angleY <= 12867) {
                    angleY = 12867 - angleY;
                } else if (angleY > 12867 && angleY <= 19300) {
                    angleY -= 12867;
                    signY = -1;
                } else if (angleY > 19300) {
                    signY = -1;
                    angleY = 25734 - angleY;
                }
                final int squaredY = mulFixed(angleY, angleY);
                // The sine folding differs from the cosine one above. The second quadrant keeps a
                // positive sign, and the third and fourth are negative. The polynomial is
                // multiplied by angleY, so angle 0 gives originY.
                trailY[i] = originY + (radiusY * (signY * mulFixed(mulFixed(mulFixed(31, squaredY) - 680, squaredY) + 4096, angleY)) >> 12);
            }
            if (this.hudExpanded) {

            }
        } else {
            resetTimer(3);
        }
    }

    public final boolean loadLevel(final int carried) {
        // The cache is cleared before the new tile map loads, so sprites from the previous level
        // are not reused.
        SpriteSet.clearCache();
        this.sceneId = carried;
        this.fadeTimer = 0;
        this.fadingObject = -1;
        this.highlightedObject = -1;
        if (GameScreen.sceneFiles[carried][0] != "") {
            this.sceneSprites = SpriteSet.load(GameScreen.sceneFiles[carried][0], GameScreen.sceneFiles[carried][1]);
            final short frameCount = this.sceneSprites.getData()[1];
            int[] layerFrames = new int[frameCount];
            int layerCount = 0;
            for (int i = 0; i < frameCount; ++i) {
                boolean isLayer = false;
                final SpriteSet tileMap = this.sceneSprites;
                final int index = i;
                Label_0287:
                {
                    if (index >= 0) {
                        final short[] data = tileMap.getData();
                        final int frameRecord = 3 + (index << 3);
                        final short firstPart = data[frameRecord + 6];
                        final short partCount = data[frameRecord + 7];
                        int j = 0;
                        while (j < partCount) {
                            if (data[firstPart + (j << 2)] < 0) {
                                isLayer = true;
                                break Label_0287;
                            }
                            ++j;
                        }
                    }
                    isLayer = false;
                }
                if (isLayer) {
                    layerFrames[layerCount++] = i;
                }
            }
            this.layerIds = new int[layerCount];
            int[][] layerElements = new int[layerCount][];
            int elementCount = 0;
            int animatedCount = 0;
            for (int k = 0; k < layerCount; ++k) {
                this.layerIds[k] = layerFrames[k];
                final SpriteSet sceneSprites = this.sceneSprites;
                final int layerFrame = this.layerIds[k];
                int[] elements = null;
                if (layerFrame >= 0) {
                    final short[] sceneData = sceneSprites.getData();
                    final int layerRecord = 3 + (layerFrame << 3);
                    final short layerFirstPart = sceneData[layerRecord + 6];
                    final short layerPartCount = sceneData[layerRecord + 7];
                    final int[] candidates = new int[layerPartCount];
                    int candidateCount = 0;
                    for (int l = 0; l < layerPartCount; ++l) {
                        // Only module ids of -2 or lower become map elements. Each module entry is
                        // 4 shorts: id, x, y and one more.
                        if (sceneData[layerFirstPart + (l << 2)] <= -2) {
                            candidates[candidateCount++] = l;
                        }
                    }
                    if (candidateCount > 0) {
                        elements = new int[candidateCount];
                        for (int c = 0; c < candidateCount; ++c) {
                            elements[c] = candidates[c];
                        }
                    }
                }
                layerElements[k] = elements;
                // animatedCount is counted before allocation so objectAnims is sized exactly to the animated
                // elements.
                for (int m = 0; m < layerElements[k].length; ++m) {
                    if (this.sceneSprites.hasAnimation(this.layerIds[k], layerElements[k][m])) {
                        ++animatedCount;
                    }
                }
                elementCount += layerElements[k].length;
            }
            int elementIndex = 0;
            int layerMapIndex = 0;
            this.objectStates = new int[elementCount];
            this.objectAnims = new SpriteSet[animatedCount];
            // Elements are appended layer by layer in ascending layer order. paintMap walks objectStates
            // with one shared index across layers and relies on this order.
            for (int layer = 0; layer < layerCount; ++layer) {
                for (int e = 0; e < layerElements[layer].length; ++e, ++elementIndex) {
                    if (this.sceneSprites.hasAnimation(this.layerIds[layer], layerElements[layer][e])) {
                        this.objectAnims[layerMapIndex] = new SpriteSet(this.sceneSprites, 0, true);
                        final int anim = this.sceneSprites.elementFrameOrAnim(this.layerIds[layer], layerElements[layer][e]);
                        this.objectAnims[layerMapIndex].setAnimation(anim, -1, 0, true);
                        // Element words are read back elsewhere in this class like this: the top
                        // byte is the kind, bits 16-23 are the objectAnims index (255 when the
                        // element has no animation), bits 12-15 are the layer frame and the low 12
                        // bits are the element index within that frame. Layer frames therefore
                        // must stay below 16 and element indices below 4096.
                        this.objectStates[elementIndex] = packColor(1, layerMapIndex, this.layerIds[layer], layerElements[layer][e]);
                        ++layerMapIndex;
                    } else {
                        this.objectStates[elementIndex] = packColor(1, 255, this.layerIds[layer], layerElements[layer][e]);
                    }
                }
            }
            return true;
        }
        return false;
    }

    public final int findTargetAt(final int[] rect) {
        // The walk runs from last to first. Later elements are painted later, so the element drawn
        // on top wins the hit test.
        for (int i = this.objectStates.length - 1; i >= 0; --i) {
            if (!isLayerHidden(this.currentRow(), this.currentCol(), (this.objectStates[i] & 0xF000) >> 12)) {
                if (this.objectStates[i] >> 24 == 2 || this.objectStates[i] >> 24 == 10 || this.objectStates[i] >> 24 == 11 || this.objectStates[i] >> 24 == 3 || this.objectStates[i] >> 24 == 4 || this.objectStates[i] >> 24 == 12) {
                    final int element = this.objectStates[i];
                    final int[] spriteCell = this.objectBounds(element);
                    // The query rectangle {x, y, w, h} is moved into the element's local space
                    // before it is compared with module boxes.
                    final int[] localRect = {rect[0] - spriteCell[0], rect[1] - spriteCell[1], rect[2], rect[3]};
                    final SpriteSet tileMap = this.sceneSprites;
                    final int frame = this.objectFrame(element);

                    if (frame >= 0) {
                        final short[] data = tileMap.getData();
                        final int frameRecord = 3 + (frame << 3);
                        final short firstPart = data[frameRecord + 6];
                        final short partCount = data[frameRecord + 7];
                        final int moduleBase = SpriteSet.moduleTableOffset(data);
                        final int[] box = new int[4];
                        for (int j = 0; j < partCount; ++j) {
                            final int part = firstPart + (j << 2);
                            final short moduleId = data[part];
                            // Entries with ids below -2 are skipped.
                            if (moduleId >= -2) {
                                box[0] = data[part + 1];
                                box[1] = data[part + 2];
                                // Module records are 5 shorts each, with width at +3 and height at
                                // +4.
                                final int moduleRecord = moduleBase + moduleId * 5;
                                box[2] = data[moduleRecord + 3];
                                box[3] = data[moduleRecord + 4];
                                boolean hit = false;
                                Label_0354:
                                {
                                    // Edges are inclusive, so rectangles that only touch count as
                                    // a hit. Boxes with zero or negative width or height never
                                    // hit.
                                    if (box[2] > 0 && box[3] > 0 && localRect[2] > 0 && localRect[3] > 0) {
                                        if (box[0] <= localRect[0] + localRect[2]) {
                                            if (box[0] + box[2] >= localRect[0]) {
                                                if (box[1] <= localRect[1] + localRect[3]) {
                                                    if (box[1] + box[3] >= localRect[1]) {
                                                        hit = true;
                                                        break Label_0354;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    hit = false;
                                }
                                if (hit) {
                                    return i;
                                }
                            }
                        }
                    }
                }
            }
        }
        return -1;
    }

    public final void drawHitboxes(final Graphics graphics, final int element, final boolean force) {
        Label_0023:
        {
            // Kind 1 is outlined only when force is set.
            if (!force) {
                if (element >> 24 == 1) {
                    break Label_0023;
                }
            }
            final int[] spriteCell = this.objectBounds(element);
            final SpriteSet tileMap = this.sceneSprites;
            final int frame = this.objectFrame(element);
            int[][] boxes = null;
            Label_0381:
            {
                if (frame >= 0) {
                    final short[] data = tileMap.getData();
                    final int frameRecord = 3 + (frame << 3);
                    final short firstPart = data[frameRecord + 6];
                    final short partCount = data[frameRecord + 7];
                    boxes = new int[partCount][4];
                    final int moduleBase = SpriteSet.moduleTableOffset(data);
                    for (int i = 0; i < partCount; ++i) {
                        final int part = firstPart + (i << 2);
                        final int moduleRecord = moduleBase + data[part] * 5;
                        boxes[i][0] = data[part + 1];
                        boxes[i][1] = data[part + 2];
                        boxes[i][2] = data[moduleRecord + 3];
                        boxes[i][3] = data[moduleRecord + 4];
                    }
                    break Label_0381;
                }
                boxes = null;
            }
            // Red is used for names and green for module boxes.
            graphics.setColor(16711680);
            if (element >> 24 == 2 && !force) {
                graphics.drawString(objectName(element), spriteCell[0], spriteCell[1], 0);
            }
            for (int j = 0; boxes != null && j < boxes.length; ++j) {
                graphics.setColor(65280);
                graphics.drawRect(spriteCell[0] + boxes[j][0], spriteCell[1] + boxes[j][1], boxes[j][2], boxes[j][3]);
            }
        }
    }

    public static void loadTextTable(final int chunk, final String fileName) {
        char[][] texts = null;
        String localizedName = fileName;
        if (GameScreen.languageCodes != null) {
            int screen;
            if (GameScreen.languageIndex != -1) {
                screen = GameScreen.languageIndex;
            } else {
                screen = 0;
            }
            // insert the two suffix characters of the current screen before the file extension
            final StringBuffer sb = new StringBuffer(fileName);
            // The two characters of the current screen go right before the last '.'. With suffix
            // x, y, "t.bin" becomes "txy.bin". The name must contain a '.', because this insert is
            // outside the try.
            final int dotIndex = fileName.lastIndexOf(46);
            char[] suffix;
            if (GameScreen.languageCodes != null) {
                // Screen s owns languageCodes[2s] and languageCodes[2s + 1]. Screen 0 is used when
                // none is set.
                suffix = new char[] { GameScreen.languageCodes[screen << 1], GameScreen.languageCodes[(screen << 1) + 1] };
            } else {
                suffix = null;
            }
            localizedName = sb.insert(dotIndex, suffix).toString();
        }
        try {
            texts = null;
            final DataInputStream in = openResource(localizedName);
            try {
                int total = 0;
                // The file layout is a chunk count, then one short per chunk giving its string
                // count, then all strings. Sizes 3 and 5 give offsets {0, 3, 8}, so chunk 1 holds
                // strings 3 through 7.
                final int chunkCount = in.readUnsignedByte();
                GameScreen.chunkOffsets = new int[chunkCount + 1];
                for (int i = 0; i < chunkCount; ++i) {
                    total += in.readShort();
                    GameScreen.chunkOffsets[i + 1] = total;
                }
                final int first = GameScreen.chunkOffsets[chunk];
                final int end = GameScreen.chunkOffsets[chunk + 1];
                texts = new char[end - first][];
                final int firstSlot = 0;
                int j = 0;
                int slot = firstSlot;
                // Strings before the chunk are read and dropped, because the stream can only be
                // read forward.
                while (j < end) {
                    final String utf = in.readUTF();
                    if (utf == null) {
                        break;
                    }
                    if (j >= first) {
                        texts[slot++] = utf.toCharArray();
                    }
                    ++j;
                }
            } finally {
                in.close();
            }
        } catch (Exception ex) {}
        // textChunks is sized once, from the first file's chunk count. Later calls must use chunk
        // indices below that count.
        if (GameScreen.textChunks == null) {
            char[][][] chunks;
            if (GameScreen.chunkOffsets != null) {
                chunks = new char[GameScreen.chunkOffsets.length - 1][][];
            } else {
                chunks = new char[0][][];
            }
            GameScreen.textChunks = chunks;
        }
        GameScreen.textChunks[chunk] = texts;
    }

    /**
     * Parses a menu graph resource into menuTrees, one short array per menu tree
     * holding variable-size records back to back. Any read error is swallowed, leaving entries
     * filled up to the failing record.
     */
    public static void loadMenuGraphs(String path) {
        DataInputStream in = null;
        try {
            in = openResource(path);
            // read() yields 0..255, or -1 at end of stream. A -1 count makes the allocation throw
            // before menuTrees is replaced, so the old contents stay.
            firstTreeId = in.read();
            int count = in.read();
            menuTrees = new short[count][];
            for (int i = 0; i < count; i++) {
                in.readShort();
                // Length in shorts. readShort is signed, so a value above 32767 arrives negative
                // and the allocation throws.
                short[] cur = new short[in.readShort()];
                menuTrees[i] = cur;
                cur[9] = -1;
                int pos = 0;
                do {
                    int recordSize = 25;
                    short flag = in.readShort();
                    SpriteSet.initNode(cur, pos, flag, in.readShort(), in.read());
                    cur[pos + 24] = in.readByte();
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
                                recordSize = in.readShort();
                                break;
                            case 2:
                                cur[pos + 25] = (short) in.read();
                                int linkCount = in.read();
                                cur[pos + 26] = (short) linkCount;
                                for (int link = 0; link < linkCount; link++) {
                                    setLinks(cur, pos, link, in.readShort());
                                }
                                // The record size grows with the link count: 4 links give 34
                                // shorts.
                                recordSize = linkCount + 30;
                                break;
                            case 25:
                                cur[pos + 30] = (short) in.read();
                                recordSize = 33;
                                break;
                            case 3:
                                cur[pos + 29] = -1;
                                cur[pos + 25] = -1;
                                cur[pos + 26] = -1;
                                tRes = charsAt(in.readInt());
                                setTextField(cur, pos, tRes);
                                setSlot(cur, pos, in.readShort());
                                recordSize = 30;
                                break;
                            case 4:
                                cur[pos + 25] = -1;
                                // Two bytes combined low byte first, unlike the big-endian shorts
                                // around them: bytes 0x34 then 0x12 give 0x1234.
                                cur[pos + 26] = (short) (in.read() | in.read() << 8);
                                recordSize = 27;
                                break;
                            default:
                                break;
                        }

                        base -= 3;
                    } while(base >= 0);

                    // Advances by the size of the last case that matched, or 25 if none did.
                    // Record sizes must add up to exactly the length read for this animation, or
                    // an index goes past the end and the load aborts.
                    pos += recordSize;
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
     * One tick: first queued load steps from loadSteps, then the one-shot delayed sound, then
     * per-state logic chosen by getHistory(). maxTicks is kept in frameMillis and handed to
     * updateState in state 7.
     */
    private synchronized void runStateMachine(int maxTicks) {
        frameMillis = maxTicks;

        if (loadSteps != null) {
            if (loadStep < loadSteps.length) {
                long startTime = System.currentTimeMillis();

                // Runs at least one step per call, then continues only while steps remain and
                // under 100 ms have passed, so a long load is spread over many ticks. A slow step
                // such as the one-second sleep ends the batch after itself.
                do {
                    GameScreen screen = loadingInstance;
                    int step = loadSteps[loadStep];

                    switch (step) {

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
                            loadMenuGraphs("/PauseMenuGraph.twe");
                            break;
                        case 4:
                            // The menu graph and background load only once languageIndex has moved
                            // away from its initial -1.
                            if (languageIndex != -1) {
                                allocateTimers(5);
                                loadMenuGraphs("/MainMenuGraph.twe");
                                resetTimer(1);
                                if (menuBackground == null) {
                                    System.gc();
                                    menuBackground = new SpriteSet(loadImage("/menubg.png"));
                                    System.gc();
                                }

                                screen.loadRoomCells();
                            }
                            break;
                        case 27:
                            break;
                        case 15:
                            if (!screen.hasMultipleLanguages()) {
                                setLanguage(0);
                            }
                            break;
                        case 17:
                            if (!screen.quickPlay) {
                                screen.loadLevel(screen.pickSceneId(screen.currentRow(), screen.currentCol()));
                                int scene = screen.sceneId;
                                int elementCount = screen.objectStates.length;
                                // visitedFlags has 10 rows, so sceneId must be below 10. A row is
                                // sized to objectStates.length only the first time it is needed.
                                if (visitedFlags == null)
                                    visitedFlags = new boolean[10][];
                                if (visitedFlags[scene] == null)
                                    visitedFlags[scene] = new boolean[elementCount];
                            } else {
                                screen.loadLevel(screen.pickSceneId(screen.currentRow(), screen.currentCol()));
                            }

                            screen.cursorSprite = SpriteSet.load("/cursor.uspac", "/cursoranim.png");
                            if (screen.cursorSprite != null)
                                screen.setCurrentLayer(new SpriteSet(screen.cursorSprite, 0, true));
                            break;

                        case 10:
                            screen.clearMedalsAndTips();

                            boolean flagged = false;
                            if (screen.gameStarted != 0) {
                                flagged = true;
                            }

                            // The save record is read only when gameStarted is non-zero or history is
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
                            // must use too. medalStates, medalChapters and tipsShown need at least
                            // 19, 19 and 7 slots, and visitedFlags must already exist. A short
                            // record stops reading silently, keeping the values read so far.
                            data = loadRecord("a");
                            if (data != null) {
                                // A stored game is read again on each return to the menu, so
                                // the menu's continue resumes it rather than a reset session.
                                screen.gameStarted = 1;
                                bais = new ByteArrayInputStream(data);
                                dis = new DataInputStream(bais);
                                try {
                                    int i;

                                    screen.playerName = dis.readUTF().toCharArray();
                                    screen.setStoryRow(dis.readInt());
                                    screen.storyCol = dis.readInt();
                                    screen.setHintsLeft(dis.readInt());
                                    screen.score = dis.readInt();
                                    screen.attemptCount = dis.readInt();

                                    for (i = 0; i < 19; i++) {
                                        medalStates[i] = dis.readInt();
                                    }

                                    for (i = 0; i < 19; i++) {
                                        medalChapters[i] = dis.readInt();
                                    }

                                    for (i = 0; i < 7; i++) {
                                        tipsShown[i] = dis.readInt();
                                    }

                                    for (i = 0; i < screen.foundCounts.length; i++) {
                                        dis.read(screen.foundCounts[i]);
                                    }

                                    for (i = 0; i < screen.cellMarks.length; i++) {
                                        for (int j = 0; j < screen.cellMarks[i].length; j++) {
                                            screen.cellMarks[i][j] = dis.readInt();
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
                                    screen.highestRow = dis.readByte() & 255;
                                    screen.audioOn = dis.readBoolean();

                                    for (i = 0; i < screen.introShown.length; i++) {
                                        screen.introShown[i] = dis.readBoolean();
                                    }

                                    allUnlocked = dis.readBoolean();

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

                            if (gameTypeAt(screen.currentRow(), screen.currentCol()) == 2) {
                                screen.popupSprites = SpriteSet.load("/pda.uspac", "/pda.png,/dropicon.png");
                            }

                            screen.hudSprites = SpriteSet.load("/hud.uspac", "/hud.png");
                            awardSprites = SpriteSet.load("/award.uspac", "/award_medal.png");
                            break;
                        case 14:
                            screen.splashImage = loadImage("/iplay.png");
                            SpriteSet.clearCache();
                            menuSprites = SpriteSet.load("/menu.uspac", "/bar_selection.png,/bar_selection_mask.png,/menuarrows.png,/menuarrows_mask.png");
                            menuNodeSprites = new SpriteSet(menuSprites, -1, false);

                            if (menuBackground == null) {
                                System.gc();
                                menuBackground = new SpriteSet(loadImage("/menubg.png"));
                                System.gc();
                            }

                            if (bubbleSprites == null) {
                                bubbleSprites = SpriteSet.load("/bubble.uspac", "/bubble.png");
                            }

                            backImage = loadImage("/splash.png");
                            screen.frameSprites = SpriteSet.load("/loadingscreen.uspac", "/loadingscreen.png");
                            randomScene = -1;

                            SpriteSet.clearCache();
                            break;
                        case 28:
                            screen.clearKeyStates();
                            screen.saveKeyStates();
                            break;
                        case 8:
                            if (!screen.quickPlay) {
                                screen.saveGame(-1);
                            }
                            break;
                        case 2:
                            // Eighteen slots. Every target starts at 1 and every slot starts
                            // inactive, all set up before loadMenuMusic runs.
                            screen.players = new Player[18];
                            screen.playerLoops = new int[18];

                            for (int i = 0; i < 18; i++) {
                                screen.playerLoops[i] = 1;
                            }

                            screen.playerValues = new int[screen.players.length];
                            screen.playerActive = new boolean[screen.players.length];

                            for (int i = 0; i < screen.players.length; i++) {
                                screen.playerActive[i] = false;
                            }

                            screen.playerLock = new Object();

                            screen.loadMenuMusic();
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

                                    String code = null;
                                    for (i = 0; i < languageNames.length; i++) {
                                        languageNames[i] = dis.readUTF().toCharArray();
                                        code = dis.readUTF();
                                        System.arraycopy(code.toCharArray(), 0, languageCodes, i << 1, 2);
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
                                    setLanguage(dis.readInt());
                                    tipsEnabled = dis.readBoolean();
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
                            screen.debugFont = new SpriteSet(72, false);
                            screen.font = new SpriteSet(72, false);
                            screen.fontMenu = new SpriteSet(80, false);
                            screen.fontSoftkey = new SpriteSet(40, false);

                            break;
                        case 5:
                            // Only the presence of the property matters, not its value.
                            screen.catalogEnabled = ((MIDlet) GameMIDlet.app).getAppProperty("UNITYGAMECATALOGURL") != null;

                            String property = ((MIDlet) GameMIDlet.app).getAppProperty("MIDlet-Version");
                            if (property == null) {
                                property = "?.?.?";
                            }
                            screen.versionChars = property.toCharArray();

                            property = ((MIDlet) GameMIDlet.app).getAppProperty("MIDlet-Vendor");
                            if (property == null) {
                                property = "??";
                            }
                            screen.vendorChars = property.toCharArray();

                            property = ((MIDlet) GameMIDlet.app).getAppProperty("MIDlet-Name");
                            if (property == null) {
                                property = "??";
                            }
                            screen.midletNameChars = property.toCharArray();

                            // Reads fontSoftkey, so step 13 must come earlier in the queue than this
                            // step, or getHeight runs on null.
                            softkeyFont = screen.fontSoftkey;
                            instance = screen;
                            menuCanvas = screen;
                            activeCanvas = screen;
                            lineHeight = softkeyFont.getHeight();
                            layoutFlags = 1;

                            initSoftkeys();

                            pendingSoftkey = -1;
                            break;
                        case 20:
                            screen.loadMenuMusic();
                            break;
                        case 9:
                            boolean demoProperty;
                            if (((MIDlet) GameMIDlet.app).getAppProperty("UNITYDEMOMODE") != null) {
                                demoProperty = true;
                            } else {
                                demoProperty = false;
                            }

                            screen.demoMode = demoProperty;
                            break;
                        case 18:
                            screen.backgroundSprites = SpriteSet.load("/map.uspac", "/locations.png,/map_bkg.png");
                            screen.characterSprites = SpriteSet.load("/characters.uspac", "/cindy.png,/claire.png,/lindsay.png");
                            screen.dialogSprite = SpriteSet.load("/dialogbubble.uspac", "/dialogbubble.png");
                            break;
                        case 1:
                            screen.setFlag(1, false);

                            screen.addCheatCode("#3000");
                            screen.addCheatCode("#6736");
                            screen.addCheatCode("#289");
                            screen.addCheatCode("#7469");
                            screen.addCheatCode("#4747");
                            screen.addCheatCode("#9767");
                            screen.addCheatCode("#9762");
                            screen.addCheatCode("#9797");
                            screen.addCheatCode("#8463");
                            screen.addCheatCode("#4468");
                            screen.addCheatCode("#4444");
                            screen.addCheatCode("#7867");
                            screen.addCheatCode("#4836");

                            // One line per tileData entry, with 1-based indices appended directly:
                            // row 2, entry 3 gives "#468623".
                            for (int i = 1; i < tileData.length + 1; i++) {
                                for (int j = 1; j < tileData[i - 1].length + 1; j++) {
                                    screen.addCheatCode(new StringBuffer("#4686").append(i).append("").append(j).toString());
                                }
                            }

                            screen.addCheatCode("#4646");
                            screen.addCheatCode("#6679");
                            screen.addCheatCode("#3939");
                            screen.addCheatCode("#7324");
                            screen.addCheatCode("#2846");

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

                            textEntryMode = -1;

                            screen.initScreen();

                            break;
                        case 21:
                            screen.loadSounds(soundFiles, 2);
                            break;

                        default:
                            break;
                        case 22:
                            // The base mask has none of bits 5 to 7 set, so a recognised hint move
                            // adds exactly one of them. Move 1 sets bit 6, giving 142912. Any
                            // other move leaves the base mask alone.
                            int mask = 142848;
                            int shift = -1;
                            switch (screen.pickSceneId(screen.currentRow(), screen.currentCol())) {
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

                            screen.loadSounds(soundFiles, mask);
                            break;
                    }
                } while (++loadStep < loadSteps.length && System.currentTimeMillis() - startTime < 100);
            } else {
                // Reached on the call after the last step ran. Clearing the queue makes later
                // ticks skip loading entirely.
                loadSteps = null;
            }
        }

        // Fires at most once after more than 500 ms since resumeTime, then disarms by setting
        // it to -1.
        if (resumeTime != -1 && System.currentTimeMillis() - resumeTime > 500) {
            if (getHistory() == 4 && lastMenuCode != 3 && lastMenuCode != 2 && lastMenuCode != 1 && lastMenuCode != 41) {
                playSound(0);
            }

            if (getHistory() == 7 && phase == 1) {
                playSound(1);
            }

            resumeTime = -1L;
        }

        // States 1 to 3, 8 and 9 to 12 wait until getLoadProgress() returns -4096 before moving on.
        // State 0 moves to 1 at once.
        switch (getHistory()) {
            case 11:
            case 12:
                if (getLoadProgress() == -4096) {
                    setHistory(7);
                    return;
                }
                break;

            case 4:
            case 6:
                if (activeTree != null) {
                    boolean keepGoing = true;
                    if (currentNode != -1) {
                        // Input trees run in a fixed priority order, and each returns whether to
                        // keep going. The first false skips every later check in this tick.
                        for (int i = 0; keepGoing && i <= 9; i++) {
                            if (instance.isKeyHit(i)) {
                                keepGoing = dispatchKey(i);
                            }
                        }

                        if (keepGoing && instance.isKeyHit(10)) {
                            keepGoing = dispatchKey(10);
                        }

                        if (keepGoing && instance.isKeyHit(11)) {
                            keepGoing = dispatchKey(11);
                        }

                        if (keepGoing && instance.anyHit(fireKeys)) {
                            keepGoing = dispatchKey(16);
                        }

                        if (keepGoing && instance.anyHit(leftKeys)) {
                            keepGoing = dispatchKey(12);
                        }

                        if (keepGoing && instance.anyHit(rightKeys)) {
                            keepGoing = dispatchKey(14);
                        }

                        if (keepGoing && instance.anyHit(upKeys)) {
                            keepGoing = dispatchKey(13);
                        }

                        if (keepGoing && instance.anyHit(downKeys)) {
                            keepGoing = dispatchKey(15);
                        }

                        if (keepGoing && instance.isKeyHit(21)) {
                            keepGoing = runScript(0);
                        }

                        if (keepGoing && instance.isKeyHit(20)) {
                            keepGoing = runScript(2);
                        }

                        if (keepGoing && instance.isKeyHit(22)) {
                            // Its result is not kept because nothing follows it.
                            runScript(2);
                        }
                    }
                }

                // Runs whenever activeTree is loaded, even when currentNode is -1.
                if (activeTree != null) {
                    processNode(activeTree, 0);
                }

                refreshSoftkeys();
                return;
            case 7:
                updateState(maxTicks);
                return;
            case 10:
            case 9:
            case 3:
            case 2:
            case 1:
                if (getLoadProgress() == -4096) {
                    setHistory(4);
                    return;
                }
                break;
            case 8:
                if (getLoadProgress() == -4096) {
                    // A pending pause takes priority: value 6 is pushed instead of entering state
                    // 7.
                    if (consumePause()) {
                        pushPauseState(6);
                        break;
                    }

                    // The tileData value is taken as seconds and scaled to ms: 90 becomes 90000.
                    timeLeftMs = tileData[currentRow()][currentCol()][4] * 1000;
                    setHistory(7);
                    return;

                } else {
                    // Until the scale step completes, visits and key states are recorded on every
                    // tick.
                    clearKeyStates();
                    saveKeyStates();
                    return;
                }
            case 0:
                setHistory(1);
                return;
            default:
                break;
        }
    }

    /**
     * Runs the game loop: applies a pending debug command, updates and
     * repaints the screen every 50 ms and handles pause and resume requests
     * via {@link #pauseState}.
     */
    public final void run() {
        allocateBuffers();
        lastTickTime = System.currentTimeMillis();
        long lastFpsTime = System.currentTimeMillis();
        int frames = 0;

        while (running) {
            // -1 means no command is pending. It is reset to -1 afterwards, so each command runs
            // on one frame only.
            if (dialIndex != -1) {
                if (dialIndex == 0) {
                    // Toggles the frames-per-second readout. Null hides it, and "N/A" shows until
                    // the next one-second count replaces it.
                    debugLines[0] = debugLines[0] == null ? "N/A".toCharArray() : null;
                } else if (dialIndex == 2) {
                    // Index 2 toggles both memory readouts together, and both slots share one
                    // array until the next sample.
                    debugLines[1] = debugLines[2] = debugLines[2] == null ? "N/A".toCharArray() : null;
                } else {
                    // Any other index must be a valid position in dialKeys. Indexes 0 and 2 never
                    // reach this lookup.
                    String key = (String) dialKeys.elementAt(dialIndex);
                    if (!key.equals("#3000")) {
                        if (key.equals("#6736")) {
                            if (quickPlay) {
                                allUnlocked = !allUnlocked;

                                if (phase == 1) {
                                    storyCol = 0;
                                    quickPlay = true;
                                    setHintsLeft(5);

                                    // Clear every found count before stamping in the new set.
                                    for (int rr = 0; rr < tileData.length; rr++) {
                                        foundCounts[rr] = new byte[tileData[rr].length];
                                    }

                                    // This is read before unlockCount is reset, so every new
                                    // record gets the id held by the first record of the previous
                                    // table.
                                    int nextId = unlockTable[3];
                                    // Unless everything is unlocked, only rows 0 to highestRow
                                    // inclusive are scanned, so highestRow must be below
                                    // tileData.length.
                                    int maxRoom = allUnlocked ? tileData.length - 1 : highestRow;
                                    unlockCount = 0;
                                    int scanned;

                                    for (scanned = 0; scanned <= maxRoom; scanned++) {
                                        for (int c = 0; c < tileData[scanned].length; c++) {
                                            // A cell counts if everything is unlocked, if it is
                                            // done, or if audioOn is set.
                                            if (!allUnlocked && !isCellDone(scanned, c) && !audioOn) {
                                                continue;
                                            }
                                            int i;
                                            short tile = tileData[scanned][c][0];
                                            // A linear search for a record with the same tile id.
                                            // The first cell found for an id wins, and id 10 is
                                            // never recorded. unlockTable needs four slots per
                                            // distinct id.
                                            for (i = 0; i < unlockCount && (unlockTable[(i << 2) + 2] != tile); i++) {}
                                            if (i == unlockCount && tileData[scanned][c][0] != 10) {
                                                unlockTable[(unlockCount << 2)] = scanned;
                                                unlockTable[(unlockCount << 2) + 1] = c;
                                                unlockTable[(unlockCount << 2) + 2] = tileData[scanned][c][0];
                                                unlockTable[(unlockCount << 2) + 3] = nextId;
                                                unlockCount++;
                                            }
                                        }
                                    }
                                    setScreen(1);
                                    setHistory(11);
                                }
                            }
                        } else if (key.equals("#289")) {
                            if (lastMenuCode == 5) {
                                exitRequested = true;
                            }
                        } else if (key.equals("#7469")) {
                            showHitboxes = !showHitboxes;
                        } else if (key.equals("#4747")) {
                            debugBrowse = !debugBrowse;
                            debugIndex = 0;
                        } else if (key.equals("#4444")) {
                            startScene();
                            saveGame(-1);
                        } else if (key.equals("#7867")) {
                            clockStopped = !clockStopped;
                        } else if (key.equals("#4836")) {
                            if (gameTypeAt(currentRow(), currentCol()) == 0) {
                                clearCell();
                                // Clears every visited flag of the sceneId index before the
                                // unlocked set is marked again.
                                visitedFlags[sceneId] = new boolean[objectStates.length];
                                activeCards = unlockedIndices = getUnusedObjects(sceneId);

                                for (int idx = 0; idx < activeCards.length; idx++) {
                                    setObjectState(activeCards[idx], 2);
                                }
                                // Stores the cell type less the number of active cards.
                                foundCounts[currentRow()][currentCol()] = (byte) (getRandomObjectCount() - activeCards.length);
                                drawString(listItemNames(), 20, false, false, true, 0);
                            }
                        } else if (key.equals("#9762")) {
                            if (phase == 1) {
                                setStoryRow(currentRow() + 1);
                                storyCol = 0;
                                loadRoomCells();

                                saveGame(-1);
                                setHistory(11);
                            }
                        } else if (key.equals("#9767")) {
                            foundCounts[currentRow()][currentCol()] = (byte) requiredCount();
                        }
                        else if (key.equals("#9797")) {
                            timeLeftMs = 0;
                            setState(3);
                        } else if (key.equals("#8463")) {
                            // This is a tenth of the time setState(1) gives for the same cell: a
                            // field value of 30 becomes 3000 ms instead of 30000.
                            timeLeftMs = (tileData[currentRow()][currentCol()][4] * 1000) / 10;
                        } else if (key.startsWith("#4686")) {
                            // The digits after the prefix are read as tens and units. A suffix of
                            // 23 gives setStoryRow(1) and storyCol 2. A suffix that is not a decimal
                            // integer makes Integer.parseInt throw.
                            int parsed = Integer.parseInt(key.substring("#4686".length()));
                            setStoryRow(parsed / 10 - 1);
                            storyCol = parsed % 10 - 1;

                            setHistory(8);
                        } else if (key.equals("#2846")) {
                            showTimer = !showTimer;
                        }
                        else if (key.equals("#6679")) {
                            debugIndex = 0;
                            chapterIndex = 0;
                            // Both flags take the new value of forceEnd, whatever clockStopped held
                            // before.
                            clockStopped = forceEnd = forceEnd == false;
                        } else if (key.equals("#3939")) {
                            debugUnlock = !debugUnlock;
                            debugIndex = 0;
                        } else if (key.equals("#4646")) {
                            if (getHistory() == 7 && phase == 4 && subState == 1) {
                                if (getGameType() == 0) {
                                    pickSearchObjects(2, 2);
                                } else if (getGameType() == 1) {
                                    pickSearchObjects(3, 4);
                                }
                            }
                        } else if (key.equals("#4468")) {
                            infiniteHints = infiniteHints ? false : true;
                        }
                    } else {
                        saveGame(-1);
                    }
                }
                dialIndex = -1;
            }

            frames++;
            saveKeyStates();
            runStateMachine(50);
            repaint();
            serviceRepaints();
            framesRun++;

            boolean immediate = true;
            // Both pause branches run under the pauseLock monitor, which wait() requires. The
            // waking side has to notify on the same object.
            synchronized (pauseLock) {
                if (pauseState == 1) {
                    clearKeyStates();
                    pauseState = 2;
                    showPauseMenu();
                    try {
                        // An interrupt is swallowed and handled like a notify.
                        pauseLock.wait();
                    } catch (Exception ex) {
                    }
                    shiftTimers(pauseTime, System.currentTimeMillis() - pauseTime);
                    pauseTime = -1;
                    resumeSound();
                } else if (pauseState == 3) {
                    clearKeyStates();
                    showPauseMenu();
                    shiftTimers(pauseTime, System.currentTimeMillis() - pauseTime);
                    pauseTime = -1;
                    resumeSound();
                    pauseState = 0;
                }
            }

            do {
                long current = System.currentTimeMillis();
                // This is what is left of the 50 ms frame. A frame that took 32 ms sleeps 18 ms,
                // which gives about 20 frames per second.
                int toSleep = (int) (50 - (current - lastTickTime));

                // The first pass always sleeps at least 1 ms
                if (immediate) {
                    immediate = false;
                    toSleep = Math.max(1, toSleep);
                }

                if (toSleep <= 0) {
                    // The next frame is timed from now, not from the previous deadline, so an
                    // overrun is never made up.
                    lastTickTime = current;
                    char[][] lines = debugLines;
                    // Frames are counted over windows of just over one second. The count is shown
                    // only while the readout is on.
                    if (current - lastFpsTime > 1000) {
                        if (lines[0] != null) {
                            lines[0] = Integer.toString(frames).toCharArray();
                        }
                        frames = 0;
                        lastFpsTime = current;
                    }

                    // Memory is sampled only while the readouts are on.
                    if (lines[2] != null) {
                        lines[2] = Integer.toString((int) Runtime.getRuntime().totalMemory()).toCharArray();
                        lines[1] = Integer.toString((int) Runtime.getRuntime().freeMemory()).toCharArray();
                    }
                    break;
                } else {
                    try {
                        Thread.sleep(toSleep);
                    } catch (Exception ex) {
                    }
                }
            } while (true);
        }

        if (GameMIDlet.app != null) {
            ((MIDlet) GameMIDlet.app).notifyDestroyed();
        }
    }

    /** Switches to {@code nextState}, running that state's entry actions. */
    public final void setState(int nextState) {
        // Values without a case only set subState. It changes after the entry actions, so those
        // actions still see the previous state.
        switch (nextState) {
            case 0:
                resetPlayers();
                // Slot 11 is set up only when it is missing: it is reset if hintsLeft() reaches
                // getMaxHints(), and cleared otherwise.
                if (!hasMedal(11)) {
                    if (hintsLeft() >= getMaxHints()) {
                        resetMedal(11);
                    } else {
                        loseMedal(11);
                    }
                }
                timeBarBlink = false;
                break;
            case 3:
                resetPlayers();
                lastSoundTime = System.currentTimeMillis() - 300 - 1L;
                setStatusExpanded(false);
                if (isCurrentCellDone()) {
                    playSound(2);
                    // The flags are set before saveGame, so the save includes the unlocked
                    // indices.
                    for (int ii = 0; ii < unlockedIndices.length; ++ii) {
                        visitedFlags[sceneId][unlockedIndices[ii]] = true;
                    }
                    saveGame(-1);
                    if (isLastChapterDone()) {
                        allUnlocked = true;
                    }
                } else {
                    playSound(3);
                }
                primaryLabel = textOf(11);
                if (!quickPlay) {
                    secondaryLabel = textOf(7);
                } else {
                    secondaryLabel = null;
                }
                refreshSoftkeys();
                break;
            case 1:
                resetTimer(0);
                if (quickPlay) {
                    // Field 4 of the cell counts whole seconds, so 45 gives 45000 ms. Without
                    // quickPlay, timeLeftMs keeps its value.
                    timeLeftMs = tileData[currentRow()][currentCol()][4] * 1000;
                }
                resetClickCount();
                break;
        }
        subState = nextState;
    }

    /**
     * Scrolls the hint line and, when a skip key is pressed, moves on to the
     * next message.
     */
    public final void updateMessage(int frameTime) {
        // A skip in the previous call sets needsTitleRefresh, so the titles are reset and redrawn
        // once more on this call.
        if (!needsTitleRefresh) {
        } else {
            clearPrimaryLabel();
            refreshSoftkeys();
            needsTitleRefresh = false;
        }

        if (!canSkipMessage() && scrollReady) {
            // Integer division means a boxHeight below 6 leaves the line still, while 30 moves
            // it by 5. The scroll ends once the line has passed above animFrame, promptHeight and one
            // line height.
            bottomY -= boxHeight / 6;
            if (bottomY < -animFrame - promptHeight - font.lineHeight()) {
                messagePhase = 0;
            }
        }

        // This is set before the skip test, which therefore always sees it true. Only the scroll
        // step above can find it false.
        scrollReady = true;
        boolean skipRequested;

        if (hidePrompt) {
            skipRequested = isKeyHit(22) || isKeyHit(21) || isPhase(0) || isPhase(2);
        } else {
            tryOpenMenu();
            skipRequested = anyHit(fireKeys);
        }

        // Scrolling needs !canSkipMessage() and skipping needs canSkipMessage(), so a single call never does
        // both.
        if (skipRequested && (canSkipMessage() && scrollReady)) {
            busy = false;
            needsTitleRefresh = true;

            messageIcon = null;
            resetTimer(0);
            resetTimer(3);
            showNextMessage();

            setPlayLabels();
            refreshSoftkeys();
        }
    }

    /**
     * Advances the reveal of the current message and scrolls a message that
     * is wider than the revealed area.
     */
    public final void updateStatusPanel(int elapsed) {
        if (!isKeyHit(10)) {
            if (isKeyDown(10) && (!isMessageShown())) {
                if (hudHeight < expandedTop) {
                    // Adds one only while revealBudget is positive. The budget is still
                    // decremented and can go below zero.
                    hudHeight += ((0 + (revealBudget > 0 ? 1 : 0)));
                    --revealBudget;
                }
            } else {
                setStatusExpanded(false);
            }
        } else {
            setStatusExpanded(true);
        }

        if (statusTextHeight > hudHeight) {
            int fontHeight = font.lineHeight();
            // The step works out to statusTextHeight * elapsed / scrollDuration. With width 200, line height
            // 10 and elapsed 50 that is 200 * 50 / 40000 = 0.25 per call, and the width cancels out.
            // scrollDuration / elapsed must not be 0.
            int scrollDuration = 2000 * statusTextHeight / fontHeight;
            // Scrolling starts only after timer 2 passes 1000.
            if (elapsedTime(2) > 1000) {
                scrollOffset -= divFixed(statusTextHeight << 12, (scrollDuration / elapsed) << 12);
            }
            // Wraps back once the text has moved past its own width plus half a line height.
            if ((scrollOffset >> 12) <= -statusTextHeight - fontHeight / 2) {
                scrollOffset = 0;
            }
        } else {
            scrollOffset = 0;
        }
    }

    /**
     * Replaces the current message text and style.
     *
     * <p>A message of lower priority than the current one is ignored until the
     * current one has been shown for more than 5 seconds.
     *
     * @param text      message text
     * @param style     text style mask
     * @param blinking  blink the message and restart its timer when {@code true}
     * @param keepPage  not used
     * @param keepOffset preserve the scroll position when {@code true}
     * @param priority  message priority
     */
    public final void setStatusText(char[] text, int style, boolean blinking, boolean keepPage,
            boolean keepOffset, int priority) {
        // A message of equal or higher priority always replaces the current one. A lower-priority
        // message is dropped until more than 5000 of timer 1 have passed since the current one was
        // shown.
        if (priority < messagePriority && !(elapsedTime(1) - messageTime > 5000)) {
            return;
        }

        // When a message that kept its scroll is followed by one that does not, the offset is
        // saved so a later keeping message can resume it.
        if (!keepOffset && keepScroll) {
            if (scrollOffset != 0) {
                savedScroll = scrollOffset;
            }
        }

        resetStatusScroll();
        alignFlags = style;
        messagePriority = priority;
        blink = blinking;
        layoutText(text);

        if (keepOffset) {
            if (savedScroll != 0) {
                // The saved offset is restored unless the current offset already lies past the
                // wrap point.
                if ((scrollOffset >> 12) <= -statusTextHeight - font.lineHeight() / 2) {
                    scrollOffset = 0;
                } else {
                    scrollOffset = savedScroll;
                }
            }
        }
        // Remembered for the next call.
        keepScroll = keepOffset;
        if (blinking) {
            resetTimer(1);
        }
        // Without blinking, timer 1 is not reset, so the five-second window counts from its running
        // value.
        messageTime = elapsedTime(1);
    }

    /**
     * Runs the script from {@link #currentNode} until an opcode that acts.
     *
     * <p>Opcodes: {@code 0} moves to the next node, {@code -3} ends the script,
     * {@code -2} opens screen 16, {@code -1} runs a command by its code,
     * {@code -5} calls {@code handleConfirm()} when its condition holds and
     * otherwise acts like {@code 0}; any other value loads that stage.
     *
     * @param mode offset added to the opcode position
     * @return {@code true} if the script ended without an acting opcode
     */
    static boolean runScript(int mode) {
        boolean cont = true;
        short[] script = activeTree;
        int node = currentNode;
        do {
            // mode shifts where the opcode is read, so mode 2 reads node + 23.
            short op = script[node + (mode + 21)];
            switch (op) {
                case -5:
                    // The condition is checked against currentNode, the starting node, not the
                    // node reached so far.
                    if (isOptionEnabled(script, currentNode, 1)) {
                        cont = false;
                        handleConfirm();
                        break;
                    }
                    // falls through: the condition does not hold
                case 0:
                    node = SpriteSet.getParent(script, node);
                    break;
                case -3:
                    // Ends the loop with cont still true, so the caller gets true.
                    node = -1;
                    break;
                case -2: {
                    cont = false;
                    dispatchKey(16);
                    break;
                }
                case -1: {
                    cont = false;
                    GameScreen screen = activeCanvas;
                    // Nonzero modes read the name in its wide form.
                    char[] name = mode != 0 ? SpriteSet.getSecondaryText(script, node) : SpriteSet.getPrimaryText(script, node);
                    int code = SpriteSet.getId(script, node);
                    if (code == 241) {
                        screen.popHistory(true);
                    } else if (code == 248) {
                        if (mode == 0) {
                            screen.popHistory(false);
                            screen.setScreen(9);
                            screen.setHistory(2);
                            randomScene = -1;
                        }
                    } else if (code == 169) {
                        if (mode == 0) {
                            // Only mode 0 starts the worker thread. Mode 2 loads stage 5 without
                            // it, and other modes do nothing.
                            new WorkerThread(screen).start();
                            showMenu(5);
                        } else if (mode == 2) {
                            showMenu(5);
                        }
                    } else if (code == 11) {
                        dispatchKey(16);
                    } else if (code == 15 || code == 236) {
                        screen.finishSession(false);
                    } else if (code == 7) {
                        screen.setFlag(1, false);
                        closeMenu();
                    } else if (code == 224) {
                        screen.finishSession(false);
                    } else if (code == 233) {
                        // == compares array identity, so this branch runs only when charsAt(11)
                        // returns the very array read as the name.
                        if (name == charsAt(11)) {
                            screen.playerName = readText(script, node);
                            screen.setHistory(12);
                            screen.startNewGame();
                        } else {
                            handleKey(script, node, 12);
                        }
                    } else if (code == 228) {
                        resetMedalsAndTips();
                        screen.resetSession();
                        screen.saveGame(-1);
                        screen.playerName = "default".toCharArray();
                        screen.setHistory(12);
                        screen.startNewGame();
                    } else if (code == 167) {
                        screen.startScene();
                        screen.saveGame(-1);
                        showMenu(5);
                    }
                    break;
                }
                default:
                    cont = false;
                    // Any opcode without a case, including negative ones, is taken as a stage
                    // number.
                    showMenu(op);
                    break;
            }
        } while (node != -1 && cont);
        return cont;
    }

    /**
     * Moves the view by the pressed direction keys (or the forced direction
     * {@link #forcedDirections}) and advances the current layer.
     */
    public final void stepPhysics(int elapsed, int elapsedSinceLastFrame, int alpha) {
        int directions = 0;
        if (forcedDirections == 0) {
            // Direction bits: 1 and 2 are horizontal, 4 and 8 vertical. 1 wins over 2 and 4 wins
            // over 8. A nonzero forcedDirections replaces the keys with its own bits.
            directions = anyDown(leftKeys) ? 1 : (anyDown(rightKeys) ? 2 : 0);
            directions |= anyDown(upKeys) ? 4 : (anyDown(downKeys) ? 8 : 0);
        } else {
            directions = forcedDirections;
        }

        // The speed cap doubles while the cursor is steered towards a hint.
        int maxSpeed = isCursorSteered() ? 700 : 350;
        if ((directions & 1) != 0) {
            // Reversing direction first drops the speed to zero. The speed then ramps by 25 per
            // frame, so from rest it reaches the 350 cap after 14 frames.
            if (cursorSpeedX > 0) {
                cursorSpeedX = 0;
            }
            // While a key is held, the speed is added both before and after the ramp step.
            deltaX += cursorSpeedX * elapsed;
            cursorSpeedX -= 25;
            if (cursorSpeedX <= -maxSpeed) {
                cursorSpeedX = -maxSpeed;
            }
        } else if ((directions & 2) != 0) {
            if (cursorSpeedX < 0) {
                cursorSpeedX = 0;
            }
            deltaX += cursorSpeedX * elapsed;
            cursorSpeedX += 25;
            if (cursorSpeedX >= maxSpeed) {
                cursorSpeedX = maxSpeed;
            }
        } else {
            cursorSpeedX = 0;
        }

        if ((directions & 4) != 0) {
            if (cursorSpeedY > 0) {
                cursorSpeedY = 0;
            }
            deltaY += cursorSpeedY * elapsed;
            cursorSpeedY -= 25;
            if (cursorSpeedY <= -maxSpeed) {
                cursorSpeedY = -maxSpeed;
            }
        } else if ((directions & 8) != 0) {
            if (cursorSpeedY < 0) {
                cursorSpeedY = 0;
            }
            deltaY += cursorSpeedY * elapsed;
            cursorSpeedY += 25;
            if (cursorSpeedY >= maxSpeed) {
                cursorSpeedY = maxSpeed;
            }
        } else {
            cursorSpeedY = 0;
        }

        deltaX += cursorSpeedX * elapsed;
        deltaY += cursorSpeedY * elapsed;
        targetX += deltaX;
        targetY += deltaY;
        // The target stays between 0 and the size less half the bound: x against viewWidth and
        // cursorWidth, y against viewHeight and cursorHeight.
        targetX = Math.max(targetX, 0);
        targetY = Math.max(targetY, 0);
        targetX = Math.min(targetX, viewWidth - cursorWidth / 2);
        targetY = Math.min(targetY, viewHeight - cursorHeight / 2);
        int cx = scaleFixed(targetX, viewWidth - cursorWidth / 2, getSceneWidth() - viewWidth);
        int cy = scaleFixed(targetY, viewHeight - cursorHeight / 2, getSceneHeight() - viewHeight);
        int dx = cx - cameraX;
        int dy = cy - cameraY;
        cameraX += dx;
        cameraY += dy;
        // The view is clamped with x against getSceneWidth() - viewWidth and y against getSceneHeight() -
        // viewHeight.
        cameraX = Math.max(cameraX, 0);
        cameraY = Math.max(cameraY, 0);
        cameraX = Math.min(cameraX, getSceneWidth() - viewWidth);
        cameraY = Math.min(cameraY, getSceneHeight() - viewHeight);

        // Halving makes the motion decay, so 100 becomes 50 and then 25. Integer division
        // truncates toward zero.
        deltaY /= 2;
        deltaX /= 2;

        anyHit(fireKeys);
        boolean animationEnded = cursorLayer.tick(elapsed);
        if (cursorLoops != -1 && animationEnded) {
            setCurrentLayer(new SpriteSet(getCursorSprite(), 0, true));
            setCursorAnimation(0, -1);
        }
    }

    /**
     * Moves on through a text sequence when a confirm key is held: first to the
     * next block of lines, then to the next page, and after the last page
     * leaves the screen.
     *
     * <p>With {@code isLevel} the pages come from the last entry of
     * {@link #dialogPages}, otherwise from the entry of the current row and
     * column.
     */
    private void advancePage(boolean isLevel) {
        // 2 for the level sequence and 8 otherwise. It is used when the sequence ends or has no
        // pages.
        int direction = isLevel ? 2 : 8;
        // Without confirm input, a back input leaves (2 for the level sequence, 11 otherwise), and
        // anything else does nothing.
        if (!anyHit(fireKeys) && !isKeyHit(21) && !isPhase(0)) {
            if (isKeyHit(22) || isPhase(2)) {
                setHistory(isLevel ? 2 : 11);
                return;
            }
            return;
        }
        int[][] pages = isLevel ? dialogPages[dialogPages.length - 1][0] : dialogPages[currentRow()][currentCol()];
        if (pages == null) {
        } else {
            // Lines remain on this page, so the window moves on by the lines just shown.
            if (firstLine + visibleLines != wrappedLines.length) {
                firstLine += visibleLines;
                // When a full window would leave exactly one line over, it shows one line less.
                // For 9 lines with maxLines 4, the windows hold 4, 3 and 2 lines instead of 4, 4
                // and 1.
                if (firstLine + maxLines != wrappedLines.length - 1) {
                    visibleLines = Math.min(wrappedLines.length - firstLine, maxLines);
                } else {
                    visibleLines = maxLines - 1;
                }
                // Margins plus the lines plus 2 between lines. This is the same formula as in
                // layoutPages, so the two must stay in step.
                dialogHeight =
                        (dialogSprite.frameHeight(6) +
                                dialogSprite.frameHeight(7) +
                                font.lineHeight() * visibleLines) +
                                (visibleLines - 1) * 2;
                return;
            }
            // The sequence ends after its last page.
            if (pageIndex >= pages.length - 1) {
                setHistory(direction);
                return;
            }
            pageIndex++;

            layoutPages(isLevel);
            return;
        }
        setHistory(direction);
    }

    /**
     * Loads the text of page {@code pageIndex}, wraps it to the dialog width
     * and recalculates the visible line window.
     *
     * @param isLevel if {@code true}, loads from the last entry, page set
     *              {@code 0}; otherwise from the current row and column
     */
    private void layoutPages(boolean isLevel) {
        int[][] pages = isLevel ? dialogPages[dialogPages.length - 1][0] : dialogPages[currentRow()][currentCol()];
        SpriteSet fontSet = font;
        // dialogX is taken off both sides.
        dialogWidth = width - (2 * dialogX);
        int leftEdge = dialogSprite.frameWidth(4);
        int rightEdge = dialogSprite.frameWidth(5);
        int screenPadTop = dialogSprite.frameHeight(6);
        int screenPadBot = dialogSprite.frameHeight(7);
        textWidth = dialogWidth - leftEdge - rightEdge;
        // The text id sits in column 1 of the page entry, and pageIndex must be below
        // pages.length.
        wrappedLines = wrapLines(fontSet, charsAt(pages[pageIndex][1]), textWidth);
        firstLine = 0;
        // n lines need n * lineHeight + (n - 1) * 2, hence the +2 before dividing by lineHeight +
        // 2. Example: height 320, pads 10 and 10, margin 40 and lineHeight 12 give 222 / 14 = 15
        // lines, which use 208 of the 220 available.
        maxLines = ((height
                - 20
                - 20
                - screenPadTop
                - screenPadBot
                - characterSprites.frameHeight(0)) + 2)
                / (fontSet.lineHeight() + 2);
        if (wrappedLines.length <= maxLines) {
            visibleLines = wrappedLines.length;
        } else {
            // Same one-line-remainder rule as in advancePage.
            if (firstLine + maxLines == wrappedLines.length - 1) {
                visibleLines = maxLines - 1;
            } else {
                visibleLines = maxLines;
            }
        }
        dialogHeight = screenPadTop + screenPadBot + fontSet.lineHeight() * visibleLines + 2 * (visibleLines - 1);
    }

    private void drawDialogPage(final Graphics graphics, final boolean isLevel) {
        this.backgroundSprites.drawFrame(graphics, 0, (this.width - this.backgroundSprites.frameWidth(0)) / 2, (this.height - this.backgroundSprites.frameHeight(0)) / 2, 0);
        int[][] pages;
        if (!isLevel) {
            pages = dialogPages[this.currentRow()][this.currentCol()];
        }
        else {
            // When isLevel is set, the first entry of the last row is used instead of the current cell's
            // entry.
            pages = dialogPages[dialogPages.length - 1][0];
        }
        if (pages != null) {
            // Rows are picked by pageIndex; column 0 is the character frame and column 2 the
            // placement flag.
            final int characterFrame = pages[this.pageIndex][0];
            final int placement = pages[this.pageIndex][2];
            // Default layout: character at (20,20), box top 20 below the character.
            int boxY = 20 + this.characterSprites.frameHeight(characterFrame + 0) + 20;
            int characterY = 20;
            int characterX = 20;
            // Placement 1 puts the character at the bottom-right, 20 from the edges, with the box
            // above it.
            if (placement == 1) {
                characterX = this.width - this.characterSprites.frameWidth(characterFrame + 0) - 20;
                characterY = this.height - this.characterSprites.frameHeight(characterFrame + 0) - 20;
                // Box sits 20 above the character and uses dialogHeight as it stands before
                // drawDialog runs, which may then recompute it.
                boxY = characterY - 20 - this.dialogHeight;
            }
            this.characterSprites.drawFrame(graphics, characterFrame + 0, characterX, characterY, 0);
            this.drawDialog(graphics, this.dialogX, boxY);
            graphics.setClip(0, 0, this.width, this.height);
            // Anchor 3 is HCENTER|VCENTER, so the text block is centered on the box's middle. The
            // gap of 2 must match the line spacing used for the box height in drawDialog.
            drawLines(graphics, this.wrappedLines, this.firstLine, this.firstLine + this.visibleLines, this.font, this.dialogX + this.dialogWidth / 2, boxY + this.dialogHeight / 2, 2, 3);
        }
    }

    /**
     * Tiled box with corners 0-3, left/right edges 4/5, top/bottom edges 6/7 and fill 8, at (x,
     * y).
     */
    private void drawDialog(final Graphics graphics, final int x, final int y) {
        // dialogWidth and dialogHeight are offsets of the right column and bottom row from the box
        // origin. The inner width leaves out both side edges.
        final int innerWidth = this.dialogWidth - this.dialogSprite.frameWidth(4) - this.dialogSprite.frameWidth(5);
        final int topEdge = this.dialogSprite.frameHeight(6);
        final int bottomEdge = this.dialogSprite.frameHeight(7);
        if (this.phase == 10 || this.phase == 2) {
            // Box height is recomputed only in phases 10 and 2; other phases keep the last height.
            // The "-2" matches drawLines, which adds no gap after the last line. Example: edge
            // heights 4 and 4, line height 10, 3 lines gives 8 + 3*12 - 2 = 42.
            this.dialogHeight = topEdge + bottomEdge + this.visibleLines * (this.font.lineHeight() + 2) - 2;
        }
        final int innerHeight = this.dialogHeight - this.dialogSprite.frameHeight(6) - this.dialogSprite.frameHeight(7);
        this.dialogSprite.drawFrame(graphics, 0, x, y, 0);
        this.dialogSprite.drawFrame(graphics, 1, x + this.dialogWidth, y, 0);
        this.dialogSprite.drawFrame(graphics, 2, x, y + this.dialogHeight, 0);
        this.dialogSprite.drawFrame(graphics, 3, x + this.dialogWidth, y + this.dialogHeight, 0);
        final int innerX = x + this.dialogSprite.frameWidth(4);
        final int innerY = y + this.dialogSprite.frameHeight(6);
        graphics.setClip(innerX, y, innerWidth, this.dialogHeight);
        for (int i = 0; i < innerWidth; i += this.dialogSprite.frameWidth(6)) {
            this.dialogSprite.drawFrame(graphics, 6, innerX + i, y, 0);
            this.dialogSprite.drawFrame(graphics, 7, innerX + i, y + this.dialogHeight, 0);
        }
        graphics.setClip(x, innerY, this.dialogWidth, innerHeight);
        for (int j = 0; j < innerHeight; j += this.dialogSprite.frameHeight(4)) {
            this.dialogSprite.drawFrame(graphics, 4, x, innerY + j, 0);
            this.dialogSprite.drawFrame(graphics, 5, x + this.dialogWidth, innerY + j, 0);
        }
        int k = 0;
        while (k < innerHeight) {
            for (int l = 0; l < innerWidth; l += this.dialogSprite.frameWidth(8)) {
                this.dialogSprite.drawFrame(graphics, 8, innerX + l, innerY + k, 0);
            }
            k += this.dialogSprite.frameHeight(8);
        }
        graphics.setClip(0, 0, this.width, this.height);
    }

    public final void drawBubbleBox(final Graphics graphics) {
        bubbleSprites.drawFrame(graphics, 0, this.boxLeft, this.boxTop, 0);
        int x = this.boxLeft + bubbleSprites.frameWidth(0);
        final int topWidth = bubbleSprites.frameWidth(1);
        final int topRightWidth = bubbleSprites.frameWidth(2);
        while (x <= this.boxLeft + this.boxWidth - topRightWidth) {
            bubbleSprites.drawFrame(graphics, 1, x, this.boxTop, 0);
            x += topWidth;
        }
        bubbleSprites.drawFrame(graphics, 2, this.boxLeft + this.boxWidth, this.boxTop, 0);
        int i = this.boxTop + bubbleSprites.frameHeight(0);
        final int bottomHeight = bubbleSprites.frameHeight(6);
        graphics.setClip(this.boxLeft, this.boxTop, this.boxWidth, this.boxHeight - bottomHeight);
        while (i <= this.boxTop + this.boxHeight - bottomHeight) {
            bubbleSprites.drawFrame(graphics, 3, this.boxLeft, i, 0);
            int j = this.boxLeft + bubbleSprites.frameWidth(3);
            int rightWidth = bubbleSprites.frameWidth(5);
            while (j <= this.boxLeft + this.boxWidth - rightWidth) {
                bubbleSprites.drawFrame(graphics, 4, j, i, 0);
                j += bubbleSprites.frameWidth(4);
            }
            bubbleSprites.drawFrame(graphics, 5, this.boxLeft + this.boxWidth, i, 0);
            i += bubbleSprites.frameHeight(3);
        }
        graphics.setClip(0, 0, this.width, this.height);
        bubbleSprites.drawFrame(graphics, 6, this.boxLeft, this.boxTop + this.boxHeight, 0);
        int k = this.boxLeft + bubbleSprites.frameWidth(6);
        final int bottomWidth = bubbleSprites.frameWidth(7);
        final int bottomRightWidth = bubbleSprites.frameWidth(8);
        while (k <= this.boxLeft + this.boxWidth - bottomRightWidth) {
            bubbleSprites.drawFrame(graphics, 7, k, this.boxTop + this.boxHeight, 0);
            k += bottomWidth;
        }
        bubbleSprites.drawFrame(graphics, 8, this.boxLeft + this.boxWidth, this.boxTop + this.boxHeight, 0);
    }

    protected final void drawBottomBar(final Graphics graphics, final boolean showPips) {
        final int bottom = this.height;
        if (this.getGameType() == 1) {
            final int freeHeight = this.height - hudSprites.frameHeight(5) - hudSprites.frameHeight(4);
            // Separator line when the remaining space does not split evenly
            if (freeHeight != (freeHeight - hudSprites.frameHeight(18)) / 2 * 2 + hudSprites.frameHeight(18)) {
                graphics.setColor(0x223840);
                graphics.drawLine(0, bottom - hudSprites.frameHeight(4) - 1, this.width, bottom - hudSprites.frameHeight(4) - 1);
            }
        }
        for (int i = 0; i < this.width; i += hudSprites.frameWidth(4)) {
            hudSprites.drawFrame(graphics, 4, i, bottom, 0);
        }
        if (showPips) {
            final int speed = this.getMaxHints();
            int pipWidth = hudSprites.frameWidth(16);
            // Pips are centered with a 1-pixel gap between them. Example: 5 pips 6 wide span 5*7-1
            // = 34, starting at (width-34)/2.
            int pipX = (this.width - (speed * (pipWidth + 1) - 1)) / 2;
            // Pips are vertically centered on the bar of frame 4 tiles.
            final int pipY = this.height - hudSprites.frameHeight(4) / 2;
            for (int j = 0; j < speed; ++j) {
                // Pips below hintsLeft use frame 16; the rest use frame 17.
                if (j < this.hintsLeft()) {
                    hudSprites.drawFrame(graphics, 16, pipX, pipY, 0);
                }
                else {
                    hudSprites.drawFrame(graphics, 17, pipX, pipY, 0);
                }
                pipX += pipWidth + 1;
            }
        }
    }

    private void drawHudBox(final Graphics graphics, final int x, final int y, final int trackWidth, final int trackHeight, final int n5) {
        graphics.setColor(0x15232F);
        graphics.fillRect(x + hudSprites.frameWidth(19), 0, trackWidth - hudSprites.frameWidth(19) - hudSprites.frameWidth(21), trackHeight - hudSprites.frameHeight(20));
        // The caller's clip is saved here and restored at the end, so the tiling clips do not leak
        // out.
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        int i = 0;
        graphics.setClip(x, 0, trackWidth, trackHeight - hudSprites.frameHeight(24));
        while (i < trackHeight - hudSprites.frameHeight(24)) {
            hudSprites.drawFrame(graphics, 19, x, i, 0);
            hudSprites.drawFrame(graphics, 21, x + trackWidth, i, 0);
            i += hudSprites.frameHeight(19);
        }
        graphics.setClip(x, 0, trackWidth, trackHeight);
        hudSprites.drawFrame(graphics, 24, x, 0 + trackHeight, 0);
        hudSprites.drawFrame(graphics, 22, x + trackWidth, trackHeight + 0, 0);
        graphics.setClip(x, 0, trackWidth - hudSprites.frameWidth(22), trackHeight);
        for (int j = x + hudSprites.frameWidth(24); j < x + trackWidth - hudSprites.frameWidth(22); j += hudSprites.frameWidth(20)) {
            hudSprites.drawFrame(graphics, 20, j, 0 + trackHeight, 0);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws a 3x3 tiled box (frames 0-8 in row order) from the current translated origin, outerWidth wide.
     * Its height is contentHeight plus the style's frame 2 height, half of which extends above the origin.
     */
    public static void drawNodeBorder(short[] data, final int node, final Graphics graphics, final int outerWidth, final int contentHeight) {
        final SpriteSet frameSet = SpriteSet.frameSpriteOf(data, node);
        final int cursorHeight = SpriteSet.getPrimarySprites(data, node).getSprite().frameHeight(2);
        final int top = 0 - cursorHeight / 2;
        final int outerHeight = contentHeight + cursorHeight;
        final int innerWidth = outerWidth - frameSet.frameWidth(3) - frameSet.frameWidth(5);
        final int innerHeight = outerHeight - frameSet.frameHeight(1) - frameSet.frameHeight(7);
        frameSet.drawFrame(graphics, 0, 0, top, 0);
        frameSet.drawFrame(graphics, 2, outerWidth + 0, top, 0);
        frameSet.drawFrame(graphics, 6, 0, top + outerHeight, 0);
        frameSet.drawFrame(graphics, 8, outerWidth + 0, top + outerHeight, 0);
        final int innerX = 0 + frameSet.frameWidth(3);
        final int innerY = top + frameSet.frameHeight(1);
        graphics.setClip(innerX, top, innerWidth, outerHeight);
        for (int i = 0; i < innerWidth; i += frameSet.frameWidth(1)) {
            frameSet.drawFrame(graphics, 1, innerX + i, top, 0);
            frameSet.drawFrame(graphics, 7, innerX + i, top + outerHeight, 0);
        }
        graphics.setClip(0, innerY, outerWidth, innerHeight);
        for (int j = 0; j < innerHeight; j += frameSet.frameHeight(3)) {
            frameSet.drawFrame(graphics, 3, 0, innerY + j, 0);
            frameSet.drawFrame(graphics, 5, outerWidth + 0, innerY + j, 0);
        }
        for (int k = 0; k < innerHeight;) {
            for (int l = 0; l < innerWidth; l += frameSet.frameWidth(4)) {
                frameSet.drawFrame(graphics, 4, innerX + l, innerY + k, 0);
            }
            k += frameSet.frameHeight(4);
        }
        // The clip is left at the box bounds, not the full screen, so callers must reset it before
        // drawing elsewhere.
        graphics.setClip(0, 0, outerWidth, outerHeight);
    }

    // Splits text into lines no wider than maxWidth, breaking at spaces, newlines and soft-break characters
    public static char[][] wrapLines(final SpriteSet spriteSet, final char[] text, final int maxWidth) {
        final int length = text.length;
        final Vector<char[]> vector = new Vector<char[]>();
        // Empty input yields one empty line, which is the input array itself.
        if (length == 0) {
            vector.addElement(text);
        }
        else {
            int lineStart = 0;
            int lastSpace = 0;
            StringBuffer sb = new StringBuffer();
            int lengthAtSpace = 0;
            for (int j = 0; j < length; ++j) {
                final char c = text[j];
                int emit = 0;
                // Newlines and the three soft-break marks are never copied into a line; they only
                // decide where breaks may fall.
                if (c != '\n' && c != '\u0082' && c != '\u200b' && c != '\u00ad') {
                    sb.append(c);
                }
                // A break is considered only at a space, a newline or the last character.
                if (c == ' ' || j == length - 1 || c == '\n') {
                    int measuredLength = sb.length();
                    // The trailing space is not measured, so a line may end exactly at the limit.
                    if (c == ' ') {
                        --measuredLength;
                    }
                    final char[] measuredChars = new char[measuredLength];
                    if (measuredLength != 0) {
                        sb.getChars(0, measuredLength, measuredChars, 0);
                    }
                    if (spriteSet.textWidth(measuredChars, 0, measuredLength) > maxWidth) {
                        if (lastSpace == 0) {
                            int tailLength = 0;
                            boolean found = false;
                            // No earlier space fits, so scan back for a soft-break mark whose
                            // prefix fits.
                            for (int k = j; k >= lineStart; --k) {
                                if (text[k] == '\u0082' || text[k] == '\u200b' || text[k] == '\u00ad') {
                                    final boolean isHyphen = text[k] == '\u00ad';
                                    // A soft hyphen break must also leave room for the '-'
                                    // appended after it.
                                    final int limit = isHyphen ? (maxWidth - spriteSet.textWidth(new char[] { '-' }, 0, 1)) : maxWidth;
                                    if (spriteSet.textWidth(measuredChars, 0, sb.length() - tailLength) <= limit) {
                                        sb.setLength(sb.length() - tailLength);
                                        if (isHyphen) {
                                            sb.append('-');
                                        }
                                        j = k;
                                        found = true;
                                        break;
                                    }
                                }
                                else {
                                    ++tailLength;
                                }
                            }
                            if (!found) {
                                // With no usable soft break, the word is cut at the first
                                // character that overflows. Example: if 7 characters fit and 8 do
                                // not, 7 are kept and scanning resumes at lineStart + 7.
                                for (int l = 2; l <= sb.length(); ++l) {
                                    if (spriteSet.textWidth(measuredChars, 0, l) > maxWidth) {
                                        j = lineStart + (l - 1) - 1;
                                        sb.setLength(l - 1);
                                    }
                                }
                            }
                        }
                        else {
                            // Rewind to the last space that still fit; lengthAtSpace is the buffer length
                            // before that space. Example: "the cat" fits but "the cat sat" does
                            // not, so "the cat" is emitted and scanning resumes at "sat".
                            j = lastSpace;
                            sb.setLength(lengthAtSpace);
                        }
                        emit = 1;
                    }
                    else if (j == length - 1 || c == '\n') {
                        emit = 1;
                    }
                    else {
                        // Remember this space as the fallback break. lastSpace == 0 means no such space
                        // yet.
                        lengthAtSpace = sb.length() - 1;
                        lastSpace = j;
                    }
                }
                if (emit != 0) {
                    final int lineLength = sb.length();
                    final char[] lineChars = new char[lineLength];
                    if (lineLength != 0) {
                        sb.getChars(0, lineLength, lineChars, 0);
                    }
                    sb = new StringBuffer();
                    vector.addElement(lineChars);
                    // Scanning resumes after the break point, and the remembered space is reset
                    // for the new line.
                    lineStart = j + 1;
                    lengthAtSpace = (lastSpace = 0);
                }
            }
        }
        final int size = vector.size();
        final char[][] lines = new char[size][];
        for (int index = 0; index < size; ++index) {
            lines[index] = vector.elementAt(index);
        }
        return lines;
    }

    // Replaces $0..$9, $* and $# with entries of values ($* and $# map to 10 and 11); "$$" yields a single '$'
    public static char[] fillTemplate(char[] template, final char[][] values) {
        // With no replacements, the input array is returned as is.
        if (values == null || values.length <= 0) {
            return template;
        }
        final int length = template.length;
        final StringBuffer sb = new StringBuffer();
        int copyFrom = 0;
        boolean afterDollar = false;
        for (int i = 0; i < length; ++i) {
            final char c = template[i];
            if (c != '$') {
                if (!afterDollar || (c < '0' || c > '9') && c != '*' && c != '#') {
                    afterDollar = false;
                    continue;
                }
                final int beforeLength = i - 1 - copyFrom;
                if (beforeLength != 0) {
                    sb.append(template, copyFrom, beforeLength);
                }
                Label_0168: {
                    if (c != '*') {
                        if (c != '#') {
                            // Digits index values directly, so a "$d" needs at least d+1 entries;
                            // '*' and '#' need 11 and 12 entries.
                            sb.append(values[c - '0']);
                            break Label_0168;
                        }
                        sb.append(values[11]);
                    }
                    else {
                        sb.append(values[10]);
                    }
                }
                copyFrom = i + 1;
                afterDollar = false;
            }
            else {
                // A second '$' copies text up to and including the first '$' and drops this one,
                // so "$$" becomes "$".
                if (afterDollar) {
                    final int runLength = i - copyFrom;
                    if (runLength != 0) {
                        sb.append(template, copyFrom, runLength);
                    }
                    copyFrom = i + 1;
                }
                afterDollar = !afterDollar;
            }
        }
        // A new array is built only if a substitution or "$$" occurred; otherwise the caller gets
        // the same array back.
        if (copyFrom != 0) {
            final int restLength = length - copyFrom;
            if (restLength != 0) {
                sb.append(template, copyFrom, restLength);
            }
            final char[] dst = new char[sb.length()];
            sb.getChars(0, sb.length(), dst, 0);
            template = dst;
        }
        return template;
    }

    // Replaces $0..$9 with entries of values; "$$" yields a single '$'
    public static char[] fillDigits(char[] template, final char[][] values) {
        if (values == null || values.length <= 0) {
            return template;
        }
        final int length = template.length;
        final StringBuffer sb = new StringBuffer();
        int copyFrom = 0;
        boolean afterDollar = false;
        for (int i = 0; i < length; ++i) {
            final char c = template[i];
            if (c != '$') {
                // A '$' not followed by a digit or another '$' is kept verbatim.
                if (!afterDollar || c < '0' || c > '9') {
                    afterDollar = false;
                    continue;
                }
                final int beforeLength = i - 1 - copyFrom;
                if (beforeLength != 0) {
                    sb.append(template, copyFrom, beforeLength);
                }
                copyFrom = i + 1;
                sb.append(values[c - '0']);
                afterDollar = false;
            }
            else {
                if (afterDollar) {
                    final int runLength = i - copyFrom;
                    if (runLength != 0) {
                        sb.append(template, copyFrom, runLength);
                    }
                    copyFrom = i + 1;
                }
                afterDollar = !afterDollar;
            }
        }
        // As in fillTemplate, the same array is returned when nothing was replaced.
        if (copyFrom != 0) {
            final int restLength = length - copyFrom;
            if (restLength != 0) {
                sb.append(template, copyFrom, restLength);
            }
            final char[] dst = new char[sb.length()];
            sb.getChars(0, sb.length(), dst, 0);
            template = dst;
        }
        return template;
    }

    /**
     * Draws lines line up to (but not including) end, spaced by the font's line height plus gap.
     * The anchor's vertical bits place the whole block at y; the remaining bits go to the
     * font. It returns the block height even when nothing is drawn. If line is not below end, no
     * line is drawn and the result is -gap.
     */
    public static final int drawLines(final Graphics graphics, final char[][] lines, int line, int end, final SpriteSet spriteSet, int x, int y, final int gap, int anchor) {
        final int clipTop = (graphics != null) ? graphics.getClipY() : 0;
        final int clipHeight = (graphics != null) ? graphics.getClipHeight() : 0;
        final int fontHeight = spriteSet.lineHeight();
        if (end > lines.length) {
            end = lines.length;
        }
        // Vertical anchor bits (TOP, VCENTER, BOTTOM) are handled here, the rest goes to the font
        final int verticalAnchor = anchor & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM);
        final int pitch = fontHeight + gap;
        // Block height is one gap less than count times pitch. Example: 3 lines, line height 10,
        // gap 2 gives pitch 12 and height 3*12-2 = 34. VCENTER then moves up 17 and BOTTOM moves
        // up 34.
        final int blockHeight = (end - line) * pitch - gap;
        anchor &= ~(Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM);
        if (verticalAnchor != Graphics.BOTTOM) {
            if (verticalAnchor == Graphics.VCENTER) {
                y -= blockHeight / 2;
            }
        }
        else {
            y -= blockHeight;
        }
        while (line < end) {
            // Only lines that overlap the current clip vertically are drawn, so long text inside a
            // clip costs little. With a null Graphics the clip counts as 0 and 0.
            if (y > clipTop - fontHeight && y < clipTop + clipHeight) {
                spriteSet.drawChars(graphics, lines[line], 0, lines[line].length, x, y, anchor | Graphics.TOP);
            }
            y += pitch;
            ++line;
        }
        return blockHeight;
    }

    private int layoutColumn(final short[] nodes, final int node, final int childWidth, final int minHeight, int maxHeight, final boolean compact) {
        int i = 0;
        int contentHeight = 0;
        SpriteSet.setCompact(nodes, node, compact);
        for (short childCount = nodes[node + 0x1A]; i < childCount; ++i) {
            contentHeight += layoutElement(nodes, getLinkTarget(nodes, node, i), childWidth, 0, maxHeight);
        }
        int childY;
        // If the column is too high, it is laid out once more in compact mode with 30 less minimum
        // and maximum height. The compact flag stops further retries, and children are then packed from
        // offset 0.
        if (contentHeight > maxHeight) {
            if (!compact) {
                maxHeight = this.layoutColumn(nodes, node, childWidth, minHeight - 30, maxHeight - 30, true);
            }
            childY = 0;
        }
        else {
            // The column is at least minHeight high, and the children are centered in it. Example: minHeight = 100
            // and content 60 give height 100 with a start offset of 20.
            maxHeight = Math.max(minHeight, contentHeight);
            childY = (maxHeight - contentHeight) / 2;
        }
        for (int j = 0; j < nodes[node + 0x1A]; ++j) {
            final int linkTarget = getLinkTarget(nodes, node, j);
            SpriteSet.setPosition(nodes, linkTarget, 0, childY);
            childY += SpriteSet.getHeight(nodes, linkTarget);
        }
        return maxHeight;
    }

    public final int placeRemainingObjects(final int[] cards, final int evenState, final int oddState) {
        final int entryCount = this.countUnusedObjects(this.sceneId);
        int count = 0;
        // Object states are assigned only while the entry count is below the cell type's limit. Even
        // positions get evenState and odd positions get oddState. The caller's array must hold entryCount
        // values.
        if (entryCount < this.getRandomObjectCount()) {
            if (entryCount > 0) {
                final int[] unlockedIndices = this.getUnusedObjects(this.sceneId);
                while (count < entryCount) {
                    final int element = unlockedIndices[count];
                    this.setObjectState(element, (count % 2 == 0) ? evenState : oddState);
                    cards[count] = unlockedIndices[count];
                    ++count;
                }
            }
            // Visited flags for the sceneId index are reset only on this path; when the limit is
            // reached, nothing changes and 0 is returned.
            visitedFlags[this.sceneId] = new boolean[this.objectStates.length];
            return count;
        }
        return 0;
    }

    public final boolean checkAchievements() {
        // No achievement is checked while quickPlay is set.
        if (this.quickPlay) {
            return false;
        }
        boolean earned = false;
        if (this.isCurrentCellDone()) {
            // Slot 7 needs tile value 0 at the current cell and a time for the current column less
            // than 120000 ms above timeLeftMs.
            if (this.gameTypeAt(this.currentRow(), this.currentCol()) == 0 && this.getTimeMs(this.currentCol()) - this.timeLeftMs < 120000 && !hasMedal(7)) {
                earned = true;
                this.awardMedal(7);
            }
            if (this.timeLeftMs < 10000 && !hasMedal(9)) {
                this.awardMedal(9);
                earned = true;
            }
            boolean allPowerCellsDone = true;
            for (int i = 0; i < tileData.length; ++i) {
                for (int j = 0; j < tileData[i].length; ++j) {
                    // Every cell of game type 1 must be done for medal 3.
                    if (this.gameTypeAt(i, j) == 1 && !this.isCellDone(i, j)) {
                        allPowerCellsDone = false;
                        break;
                    }
                }
            }
            if (allPowerCellsDone && !hasMedal(3)) {
                this.awardMedal(3);
                earned = true;
            }
            if (this.isChapterDone()) {
                if (!hasMedal(2)) {
                    earned = true;
                    this.awardMedal(2);
                }
                if (!hasMedal(14) && isMedalOpen(14)) {
                    this.awardMedal(14);
                    earned = true;
                }
                // Medal 6 returns at once; it is the last check, so no other medal is skipped.
                if (this.isLastChapterDone() && !hasMedal(6)) {
                    this.awardMedal(6);
                    return true;
                }
            }
        }
        return earned;
    }

    public final void enterState(final int state, final int previous) {
        switch (state) {
            case 1: {
                // From here on, the static loadingInstance refers to this screen.
                GameScreen.loadingInstance = this;
                setLoadSteps(new int[] {14, 12, 13, 9, 1, 11, 10, 15, 0, 5, 2, 3, 4, 26, 26});
                break;
            }
            case 2:
            case 3: {
                this.resetPlayers();
                this.primaryLabel = null;
                this.secondaryLabel = null;
                setLoadSteps(new int[] {8, 10, 3, 4, 20});
                break;
            }
            case 8: {
                this.resetPlayers();
                setLoadSteps(new int[] {8, 17, 25, 6, 7, 19, 22, 23});
                break;
            }
            case 9:
            case 10: {
                this.dropTextChunk(0);
                setLoadSteps(new int[] {0, 3, 4});
                break;
            }
            case 11: {
                this.resetPlayers();
                if (this.backgroundSprites == null || this.characterSprites == null || this.dialogSprite == null || !hasTextChunk(2)) {
                    setLoadSteps(new int[] {6, 18, 21, 24});
                    break;
                }
                break;
            }
            case 12: {
                this.resetPlayers();
                if (this.backgroundSprites == null || this.characterSprites == null || this.dialogSprite == null || !hasTextChunk(2)) {
                    setLoadSteps(new int[] {6, 18, 21, 24});
                    break;
                }
                break;
            }
            case 7: {
                switch (previous) {
                    case 12: {
                        if (!this.isChapterDone()) {
                            setScreen(0);
                        }
                        else {
                            setScreen(7);
                        }
                        for (int i = 0; i < GameScreen.medalObjects.length; ++i) {
                            if (!hasMedal(GameScreen.medalObjects[i][0])) {
                                loseMedal(GameScreen.medalObjects[i][0]);
                            }
                        }
                        break;
                    }
                    case 11: {
                        setScreen(1);
                        break;
                    }
                    case 8: {
                        this.startScene();
                        break;
                    }
                }
                break;
            }
            case 4: {
                this.quickPlay = false;
                break;
            }
            case 6: {
                showMenu(42);
                break;
            }
        }
    }

    public final void leaveState(final int state, final int next) {
        switch (state) {
            case 1: {
                splashImage = null;
                if (GameScreen.languageIndex == -1) {
                    showMenu(50, buildLanguageMenu(false));
                }
                else {
                    showMenu(1);
                }
                if (!isLanguageUnset()) {
                    return;
                }
                break;
            }
            case 10: {
                showMenu(1);
                break;
            }
            case 6: {
                closeMenu();
                break;
            }
            case 9: {
                playSound(0);
                showMenu(26);
                break;
            }
            case 3: {
                showMenu(5);
                break;
            }
            case 2: {
                playSound(0);
                this.isDemo();
                showMenu(5);
                break;
            }
            case 4: {
                clearCache();
                dropTextChunk(1);
                stopAllPlayers();
                break;
            }
            case 7: {
                if (next == 7) {
                    break;
                }
                sceneSprites = null;
                layerIds = null;
                objectStates = null;
                objectAnims = null;
                SpriteSet.clearCache();
                cursorLayer = null;
                dropTextChunk(2);
                stopAllPlayers();
                this.sceneSprites = null;
                this.hudSprites = null;
                this.cursorSprite = null;
                this.phase = -1;
                clearCache();
                break;
            }
            case 8: {
                setState(0);
                break;
            }
        }
    }

	protected final void initLayout() {
		if (messagePriority == 0) {
			statusLines = null;
		}
		resetStatusScroll();
		bodyText = null;
		busy = false;
		queuedMessages = 0;
		newestMessageSlot = 0;
		bodyTexts = new char[5][];
		titleTexts = new char[5][];
		queuedHidePrompts = new boolean[5];
		queuedIcons = new SpriteSet[5];
		queuedIconFrames = new int[5];
		messageCount = 0;
		// A tile value of 1 gives the full width. Otherwise 37 pixels are kept as a side panel.
		if (gameTypeAt(currentRow(), currentCol()) == 1) {
			panelOffset = 0;
			panelWidth = this.width;
		} else {
			panelOffset = 37;
			panelWidth = this.width - panelOffset;
		}
		int offset = hudSprites.frameBottom(5);
		short[] data = hudSprites.getData();
		short extra;
		// data[92] is added only when data[1] exceeds 11.
		if (11 < data[1]) {
			extra = data[92];
		} else {
			extra = 0;
		}
		defaultTop = offset + extra;
		hudHeight = defaultTop;
	}

	public final void setStatusExpanded(boolean expand) {
		// Expanding requires canExpand, collapsing is always allowed. Layout is recomputed only on
		// a change.
		if ((canExpand == true) || (expand == false)) {
			if (hudExpanded != expand) {
				if (expand) {
					panelOffset = 0;
				} else {
					panelOffset = 37;
				}
				panelWidth = this.width - panelOffset;

				layoutText(statusText);

				if (expand) {
					currentTop = expandedTop;
					hudHeight = expandedTop + hudSprites.frameBottom(20);
				} else {
					currentTop = defaultTop;
					hudHeight = defaultTop;
				}
			}
			hudExpanded = expand;
		}
	}

	public final void playSound(int id) {
		// Calls within 300 ms of the last accepted call are dropped. A lastSoundTime of -1 means no
		// sound has played yet.
		if ((lastSoundTime != -1) && (System.currentTimeMillis() - lastSoundTime <= 300)) {
			return;
		}
		lastSoundTime = System.currentTimeMillis();
		if (hasPlayer(id)) {
		} else if (soundFiles[id << 1] == "") {
			return;
		} else if (!createPlayer(readResource(soundFiles[id << 1]), soundFiles[(id << 1) + 1], id)) {
			return;
		}

		// Player 10 is stopped and rewound before any new sound starts.
		setPlayerPaused(10, true);

		boolean isEnding = false;
		if ((id == 0) || (id == 1) || (id == 2) || (id == 3) || (id == 4) || (id == 5) || (id == 6) || (id == 7)) {
			isEnding = true;
		}

		// Ids 1 and 4 to 7 get a loop count of -1, which loops without end in MMAPI. Ids 0, 2 and
		// 3 keep their loop count.
		if ((isEnding) && (id != 0) && (id != 2) && (id != 3)) {
			controlPlayer(8, id, -1);
		}

		startPlayer(id, 0);
	}

	public final void stopAllPlayers() {

		// The 200 ms pause comes before the 18 player slots are stopped, state-changed and
		// cleared.
		resetPlayers();

		try {
			Thread.sleep(200);
		} catch (Exception localException) {
		}
		for (int i = 0; i < 18; i++) {
			synchronized (playerLock) {
				if ((i >= 0)) {
					setPlayerPaused(i, true);
					Player player = getPlayer(i);
					if (player != null) {
						controlPlayer(player, 12);
					}
					players[i] = null;
				}
			}
		}
	}

	public void setPlayerPaused(int id, boolean reset) {
		if ((id >= 0)) {
			synchronized (playerLock) {
				Player player = getPlayer(id);
				if (player != null) {
					int index = indexOfPlayer(player);
					// Only a STARTED player (state 400) is touched. With reset it is rewound to 0
					// and marked inactive. Without reset it is marked active so it can be resumed.
					if (player.getState() == Player.STARTED) {
						controlPlayer(player, 16);
						if (reset) {
							controlPlayer(6, id, 0L);
							playerActive[index] = false;
						} else {
							playerActive[index] = true;
						}
					}
				}
			}
		}
	}

	public final void startPlayer(int id, int delay) {
		if (!hasFlag(1)) {
			return;
		}
		synchronized (playerLock) {
			Player player = null;
			if ((id >= 0)) {
				// A player that is already STARTED is not restarted. Start failures are ignored.
				if (players[id].getState() != Player.STARTED) {
					player = players[id];
				}
				if (player != null) {
					try {
						controlPlayer(player, 2);
						player.start();
					} catch (Exception localException) {
					}
				}
			}
		}
	}

	/**
	 * Returns indices in ascending order. Visited entries, evidence objects and the
	 * current item's entry are left out. Returns null, never an empty array, when no flags exist
	 * or nothing qualifies.
	 */
	public final int[] getUnusedObjects(int scene) {
		if (visitedFlags[scene] != null) {
			int[] candidates = new int[visitedFlags[scene].length];
			int j = 0;
			for (int i = 0; i < candidates.length; i++) {
				boolean isInItemList = false;
				if ((currentItem != null) && (objectNameId(objectCode(i)) == currentItem[1])) {
					isInItemList = true;
				}
				if ((visitedFlags[scene][i] == true) || (isEvidenceObject(objectNameId(objectCode(i))))) {
					continue;
				}
				if (isInItemList) {
					continue;
				}
				candidates[j] = i;
				j++;
			}
			if (j > 0) {
				int[] unlocked = new int[j];
				for (int i = 0; i < j; i++) {
					unlocked[i] = candidates[i];
				}
				return unlocked;
			}
		}
		return null;
	}

	public final int pickSceneId(int row, int col) {
		int scene;
		if (tileData[row][col][0] == 10) {
			if (randomScene != -1) {
				return randomScene;
			}
			// Draw random values until one matches a free, occupied tile up to this stage
			do {
				int i;
				boolean found = false;
				scene = randomUpTo(10);
				for (i = 0; i <= row; i++) {
					for (int j = 0; j < tileData[i].length; j++) {
						if ((tileData[i][j][0] != scene) || (gameTypeAt(i, j) != 0)) {
							continue;
						}
						boolean nothingHere = cellMarks[i][j] == 0;
						if (nothingHere != false) {
							continue;
						}
						found = true;
						break;
					}
					if (found) {
						break;
					}
				}
				if (found) {
					break;
				}
			} while (true);
		} else {
			scene = tileData[row][col][0];
		}
		return scene;
	}

	public final void updateFade(int dt) {
		if (objectAnims != null) {
			for (int i = 0; i < objectAnims.length; i++) {
				if (objectAnims[i] != null) {
					objectAnims[i].tick(dt);
				}
			}
		}

		isFadingOut();

		if ((isFadingOut()) || (isHighlighting())) {
			if (fadeTimer > 0) {
				// At the start of a fade the numerator (255 << 12) - fadeTimer is zero, so only 1
				// << 12 is subtracted. The step then grows as fadeTimer falls, so the fade speeds
				// up.
				int step = (1 << 12) + dt * divFixed((255 << 12) - fadeTimer, fadeTimer) / 2;
				fadeTimer -= step;
			}
			// When the fade ends with a pending action, the fading object's state is cleared and
			// fadingObject becomes -1. A top state byte of 12 skips addFound. Without a pending
			// action only highlightedObject is reset.
			if (fadeTimer <= 0) {
				if (isFadingOut()) {
					fadeTimer = 0;
					if ((objectStates[fadingObject] >> 24) != 12) {
						addFound();
					}
					setObjectState(fadingObject, 0);
					fadingObject = -1;
				} else {
					this.highlightedObject = -1;
				}
			}
		}
	}

	final void startFadeOut(int object) {
		if (object == fadingObject) {
			return;
		}
		// The old fade is closed out exactly as at the end of a fade, before the new one takes
		// over.
		if (isFadingOut()) {
			if ((objectStates[fadingObject] >> 24) != 12) {
				addFound();
			}
			setObjectState(fadingObject, 0);
		}
		// A new fade always starts in full, 255 in 12-bit fixed point.
		fadeTimer = 255 << 12;
		fadingObject = object;
	}

	public final void updateCredits(int frameTime) {
		showNextMessage();
		if (isMessageShown()) {
			updateMessage(frameTime);
			return;
		}

		if (forceEnd) {
			// Credit steps 0 to 18 show icon messages with texts 48 to 66 and 67 to 85. Steps 19
			// to 25 show texts 86 to 92. Both run only for chapter 0.
			if ((chapterIndex == 0) && (debugIndex < 19)) {
				addMessage(textOf(48 + debugIndex), textOf(67 + debugIndex), false, awardSprites, 0);
				debugIndex += 1;
				return;
			}
			if ((chapterIndex == 0) && (debugIndex < 26)) {
				addMessage(null, textOf(86 + debugIndex - 19), false);
				debugIndex += 1;
				return;
			}
			if (chapterIndex < mapLinks.length) {
				// From step 26 each mapLinks row adds up to two lines, from columns 5 and 4, with
				// column 0 as the name. A key of -1 means no line.
				int index = debugIndex - 26;
				if (index < mapLinks[chapterIndex].length) {
					int tempKey = mapLinks[chapterIndex][index][5];
					int nameKey = mapLinks[chapterIndex][index][0];
					if (tempKey != -1) {
						addMessage(null, fillTemplate(textOf(tempKey), new char[][] { textOf(nameKey) }), false);
					}
					tempKey = mapLinks[chapterIndex][index][4];
					nameKey = mapLinks[chapterIndex][index][0];
					if (tempKey != -1) {
						addMessage(null, fillTemplate(textOf(tempKey), new char[][] { textOf(nameKey) }), false);
					}
					debugIndex += 1;
					return;
				}
				// After the last row of a chapter, the next chapter restarts at step 26.
				chapterIndex += 1;
				debugIndex = 26;
				return;
			}
			// The closing pair is added once (debugIndex -1); the call after it closes the credits.
			if (debugIndex != -1) {
				addMessage(null, textOf(131615), false);
				addMessage(null, textOf(131614), false);
				debugIndex = -1;
				return;
			}
			closeDialog(1);
			forceEnd = false;
			clockStopped = false;

		} else {
			closeDialog(1);
		}
	}

	public final void loadRoomCells() {
		int row = currentRow();

		stepCells = mapSteps[row];

		stepIndex = -1;
		remainingCount = 0;
		// stepIndex becomes the first step with a cell not done, or stays -1 if there is none.
		// remainingCount counts the cells not done in that step only.
		for (int i = 0; i < stepCells.length; i++) {
			for (int j = 0; j < stepCells[i].length; j++) {
				if (isCellDone(currentRow(), stepCells[i][j])) {
					continue;
				}

				stepIndex = i;
				remainingCount += 1;
			}

			if (stepIndex != -1) {
				break;
			}
		}

		if (isLastChapterDone()) {
			clearMessages();

			allUnlocked = true;

			// Slot -1 passes saveGame's slot check.
			saveGame(-1);

		}
	}

	private void resetSession() {
		setHintsLeft(5);
		setStoryRow(0);
		storyCol = 0;
		clearMedalsAndTips();
		sessionStage = 1;
		foundCounts = new byte[tileData.length][];
		cellMarks = new int[tileData.length][];
		for (int i = 0; i < tileData.length; i++) {
			foundCounts[i] = new byte[tileData[i].length];
			cellMarks[i] = new int[tileData[i].length];
		}
		score = 0;
		attemptCount = 0;
		// Null rows mean no flags for that stage, which getUnusedObjects treats as nothing to
		// return.
		for (int i = 0; i < visitedFlags.length; i++) {
			visitedFlags[i] = null;
		}
	}

	public final void countClick() {
		// pressCount counts down from 0 and a positive value is reset to 0. Starting from 0, the
		// fifth call reaches -5 and passes the check.
		if (pressCount <= 0) {
			pressCount -= 1;
		} else {
			pressCount = 0;
		}
		if ((isClockFrozen()) || (quickPlay) || (pressCount + 5 > 0)) {
			return;
		}

		if (!isTipShown(5) && tipsEnabled) {
			showTip(5);
		} else {
			timeLeftMs = (int) (timeLeftMs - 60000L);

			if (hasFlag(2)) {
				try {
					vibrate(1000);
				} catch (Exception localException2) {
				}
			}

			timeBarBlink = true;
		}
		pressCount = 0;
		idleMillis = 0L;
		penaltyCount += 1;
		// Slot 10 starts on the second idle event only.
		if ((penaltyCount == 2) && (!hasMedal(10))) {
			awardMedal(10);
		}
	}

	public final void updateTimer() {
		if (!clockStopped) {
			timeLeftMs = (int) (timeLeftMs - elapsedTime(0));
		}

		idleMillis += elapsedTime(0);

		// Below a quarter of the stage time timeBarBlink is forced on. Above it, timeBarBlink turns off
		// after 2 s idle.
		if (timeLeftMs >= getTimeMs(currentCol()) / 4) {
			if ((timeBarBlink) && (idleMillis >= 2000)) {
				timeBarBlink = false;
			}
		} else {
			timeBarBlink = true;
		}

		// After 10 s idle, an idle countdown in progress is restarted.
		if ((idleMillis > 10000) && (pressCount < 0)) {
			idleMillis = 0L;
			pressCount = 0;
		}
		resetTimer(0);
	}

	private static void layoutSoftkeys() {
		if (instance != null) {
			int x1 = 0;
			int y1 = 0;
			int x2 = 0;
			int y2 = 0;
			int canvasH = instance.height;
			int canvasW = instance.width;
			short w1 = 0;
			short w2 = 0;
			int lineH = lineHeight;
			if (leftLabel != null) {
				w1 = (short) softkeyFont.textWidth(leftLabel, 0, leftLabel.length);
			}
			if (rightLabel != null) {
				w2 = (short) softkeyFont.textWidth(rightLabel, 0, rightLabel.length);
			}
			// Bit 0x1 places the labels on the bottom row and bit 0x2 on the top row. Bits 0x4 and
			// 0x8 choose which label is placed and on which side. A label that is not placed stays
			// at 0,0.
			if ((layoutFlags & 0x1) != 0) {
				if ((layoutFlags & 0x4) == 0) {
					if ((layoutFlags & 0x8) == 0) {
						x1 = softkeyInsetX;
						y1 = canvasH - softkeyInsetY - lineH;
						x2 = canvasW - softkeyInsetX - w2;
						y2 = canvasH - softkeyInsetY - lineH;
					} else {
						x1 = canvasW - softkeyInsetX - w1;
						y1 = canvasH - softkeyInsetY - lineH;
					}
				} else {
					x2 = softkeyInsetX;
					y2 = canvasH - softkeyInsetY - lineH;
				}
			}
			if ((layoutFlags & 0x2) != 0) {
				if ((layoutFlags & 0x4) == 0) {
					if ((layoutFlags & 0x8) != 0) {
						x2 = canvasW - softkeyInsetX - w2;
						y2 = softkeyInsetY;
					} else {
						x1 = softkeyInsetX;
						y1 = softkeyInsetY;
						x2 = canvasW - softkeyInsetX - w2;
						y2 = softkeyInsetY;
					}
				} else {
					x1 = softkeyInsetX;
					y1 = softkeyInsetY;
				}
			}
			SpriteSet.setBounds(leftSoftkeyNode, 0, x1, y1, w1, lineH);
			setSlot(leftSoftkeyNode, 0, 36);
			SpriteSet.setBounds(rightSoftkeyNode, 0, x2, y2, w2, lineH);
			setSlot(rightSoftkeyNode, 0, 36);
		}
	}

	/**
	 * The second argument indexes players and playerLoops. A negative index or any exception
	 * returns -1.
	 */
	public final long controlPlayer(int command, int id, long value) {
		if (id >= 0)
			try {
				Controllable controllable;
				MIDIControl midi;
				switch (command) {
					case 1:
						return ((VolumeControl) players[id].getControl("VolumeControl")).getLevel();
					case 2:
						((VolumeControl) players[id].getControl("VolumeControl")).setLevel((int) value);
						break;
					case 5:
						return players[id].getMediaTime();
					case 6:
						return players[id].setMediaTime(value);
					case 7:
						return playerLoops[id];
					case 8:
						// MMAPI rejects a loop count of 0, so 0 is stored and applied as 1.
						long loop = value;
						if (loop == 0L) {
							loop = 1L;
						}
						players[id].setLoopCount((int) loop);
						playerLoops[id] = ((int) loop);
						return 1L;
					// Returns 1 only if the player exists and is STARTED (state 400), otherwise 0.
					case 101:
						Player player = getPlayer(id);
						if (player != null) {
							if (player.getState() != Player.STARTED)
								player = null;
						}
						if (player == null) {
							return 0L;
						}
						return 1L;
					case 1001:
						controllable = getPlayer(id);
						if (controllable != null) {
							midi = (MIDIControl) controllable.getControl("javax.microedition.media.control.MIDIControl");
							if (midi != null) {
								// The channel is in bits 8 to 15 and the volume in bits 0 to 7.
								// 0x0340 sets channel 3 to volume 64.
								midi.setChannelVolume((int) ((value & 0xFF00) >> 8), (int) (value & 0xFF));
								return -1L;
							}
						}
						break;
					case 1002:
						controllable = getPlayer(id);
						if (controllable != null) {
							midi = (MIDIControl) controllable.getControl("javax.microedition.media.control.MIDIControl");
							if (midi != null) {
								return midi.getChannelVolume((int) ((value & 0xFF00) >> 8));
							}
						}
						break;
					case 1003:
						controllable = getPlayer(id);
						if (controllable != null) {
							midi = (MIDIControl) controllable.getControl("javax.microedition.media.control.MIDIControl");
							if (midi != null) {
								// Sets the same volume on all 16 MIDI channels.
								int level = (int) (value & 0xFF);
								for (int k = 0; k < 16; k++) {
									midi.setChannelVolume(k, level);
								}
							}
						}
						break;
					default:
						break;
				}
				return -1L;
			} catch (Exception localException2) {
			}
		return -1L;
	}

	public final boolean createPlayer(byte[] sound, String type, int id) {
		boolean created = false;
		ByteArrayInputStream soundStream = new ByteArrayInputStream(sound);
		if (id >= 0) {
			Player player;

			try {
				player = Manager.createPlayer(soundStream, type);
				controlPlayer(player, 1);
			} catch (Exception localException2) {
				player = null;
			}
			// A failed creation leaves the slot null and returns false. The volume of 25 is
			// applied afterwards either way.
			players[id] = player;
			if (players[id] != null) {
				created = true;
			}
		}
		controlPlayer(2, id, 25L);

		return created;

	}

	private static boolean saveRecord(byte[] data, String recordName) {
		RecordStore rs;
		try {
			try {
				// The store is deleted first, so record 1 is normally new. Any failure returns
				// false.
				RecordStore.deleteRecordStore(recordName);
			} catch (Exception localException1) {
			}
			rs = RecordStore.openRecordStore(recordName, true);
			try {
				int numRecords = rs.getNumRecords();

				if (numRecords == 0) {
					rs.addRecord(data, 0, data.length);
				} else {
					rs.setRecord(1, data, 0, data.length);
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception ex1) {
			return false;
		}
		return true;
	}

	public static byte[] loadRecord(String name) {
		RecordStore rs;
		try {
			rs = RecordStore.openRecordStore(name, false);
		} catch (Exception ex) {
			return null;
		}
		try {
			byte[] data;
			try {
				// Only record 1 is read. The store is closed before returning. A missing store or
				// record gives null.
				data = rs.getRecord(1);
			} finally {
				rs.closeRecordStore();
			}
			return data;
		} catch (Exception ex) {
			return null;
		}
	}

	public static byte[] readResource(String src) {
		InputStream is;
		try {
			is = openResource(src);
		} catch (Exception ex) {
			return null;
		}
		try {
			byte[] result;
			try {
				// Reads in 1024-byte chunks; each full chunk goes into the vector and a new buffer
				// starts. For 2500 bytes this gives two stored chunks plus offset 452, so result has
				// 2048 + 452 bytes. Returns null if the resource cannot be opened or a read fails.
				int chunkSize = 1024;
				int count = 0;
				int offset = 0;
				Vector chunks = new Vector();
				byte[] chunk = new byte[chunkSize];
				// Read in 1024-byte chunks, keeping full chunks in the vector
				do {
					offset += count;
					if (offset == chunk.length) {
						offset = 0;
						chunks.addElement(chunk);
						chunk = new byte[chunkSize];
					}
				} while ((count = is.read(chunk, offset, chunk.length - offset)) > 0);
				int chunkCount = chunks.size();
				result = new byte[offset + chunkCount * chunkSize];
				for (int i = 0; i < chunkCount; i++) {
					System.arraycopy((byte[]) chunks.elementAt(i), 0, result, i * chunkSize, chunkSize);
				}
				if (offset > 0)
					System.arraycopy(chunk, 0, result, chunkCount * chunkSize, offset);
			} finally {
				is.close();
			}
			return result;
		} catch (Exception ex) {
			return null;
		}
	}

	public final boolean saveGame(int slot) {
		boolean saved = false;
		// Slots up to 4 are accepted, including -1. Nothing is saved before data is loaded or
		// while quickPlay is set.
		if ((slot > 4) || (!dataLoaded)) {
			return false;
		}
		ByteArrayOutputStream baout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(baout);

		try {
			boolean ok;
			if (quickPlay) {
				ok = false;
			} else {
				// When isDemo() holds, an empty record is stored
				if (!isDemo()) {
					// The write order defines the byte layout of record "a". Any change here
					// changes how stored data lines up.
					dout.writeUTF(new String(playerName));
					dout.writeInt(currentRow());
					dout.writeInt(currentCol());
					dout.writeInt(hintsLeft());
					dout.writeInt(score);
					dout.writeInt(attemptCount);

					for (int i = 0; i < 19; i++) {
						dout.writeInt(medalStates[i]);
					}
					for (int i = 0; i < 19; i++) {
						dout.writeInt(medalChapters[i]);
					}
					for (int i = 0; i < 7; i++) {
						dout.writeInt(tipsShown[i]);
					}
					for (int i = 0; i < foundCounts.length; i++) {
						dout.write(foundCounts[i]);
					}
					for (int i = 0; i < cellMarks.length; i++)
						for (int j = 0; j < cellMarks[i].length; j++) {
							dout.writeInt(cellMarks[i][j]);
						}
					for (int i = 0; i < visitedFlags.length; i++) {
						if (visitedFlags[i] != null) {
							dout.writeInt(visitedFlags[i].length);
							for (int j = 0; j < visitedFlags[i].length; j++) {
								dout.writeBoolean(visitedFlags[i][j]);
							}
						} else {
							// A null visitedFlags row is stored as length 0.
							dout.writeInt(0);
						}
					}

					dout.writeByte(highestRow);
					dout.writeBoolean(audioOn);
					for (int i = 0; i < introShown.length; i++) {
						dout.writeBoolean(introShown[i]);
					}
					dout.writeBoolean(allUnlocked);
				}
				ok = true;
			}
			if (ok) {
				dout.flush();

				ok = saveRecord(baout.toByteArray(), "a");
			}
			saved = ok;
		} catch (Exception localException2) {
		} finally {
			try {
				dout.close();
			} catch (Exception localException3) {
			}
		}

		return saved;
	}

    public final boolean saveSettings(final int slot) {
        boolean saved = false;
        // Saving is refused for slots above 4 or when saving is disabled. The write order below is
        // the record layout, so any reader must match it.
        if (slot <= 4 && this.dataLoaded) {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            try {
                dataOutputStream.writeBoolean(this.hasFlag(1));
                dataOutputStream.writeBoolean(this.hasFlag(2));
                dataOutputStream.writeInt(GameScreen.languageIndex);
                dataOutputStream.writeBoolean(GameScreen.tipsEnabled);
                dataOutputStream.flush();
                // If writing or saving throws, saved stays false and the failure is reported as an
                // unsaved record.
                saved = saveRecord(byteArrayOutputStream.toByteArray(), "b");
                try {
                    dataOutputStream.close();
                    return saved;
                }
                catch (Exception ex) {
                    return saved;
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
            return saved;
        }
        return false;
    }

    protected final boolean checkTimeUp() {
        // Resuming is allowed only with no pending count. Flag 2 adds a 1000 ms vibration, and a
        // failure to vibrate is ignored.
        boolean timeUp = this.timeLeftMs <= 0;
        if (timeUp && this.hasFlag(2)) {
            try {
                vibrate(1000);
            }
            catch (Exception ex) {}
        }
        return timeUp;
    }

    public final boolean isMessageShown() {
        // Advancing needs busy set, the stage unfinished, and no movement unless moveState is 2.
        // With a cursor set, layer states 10 and 12 must also be nonzero.
        if (this.busy && !this.isStageDone() && (!this.isMoving() || this.moveState() == 2)) {
            int allowed = 1;
            if (this.cursorLoops != -1) {
                allowed = ((this.cursorLayer.state[10] != 0) ? 1 : 0);
                if (allowed != 0) {
                    allowed = ((this.cursorLayer.state[12] != 0) ? 1 : 0);
                }
            }
            if (allowed != 0) {
                return true;
            }
        }
        return false;
    }

    public final boolean useHint() {
        // Returns false in free mode, and on the last step once the stage is done. infiniteHints grants
        // the action without using up a delay tick.
        if (this.isFreeMode() || (this.currentStep() == this.stepCount() - 1 && this.isStageDone())) {
            return false;
        }
        if (GameScreen.infiniteHints) {
            return true;
        }
        if (this.hintsLeft() <= 0) {
            return false;
        }
        this.setHintsLeft(this.hintsLeft() - 1);
        // Effect 11 ends when the delay reaches exactly zero through this call.
        if (this.hintsLeft() == 0 && isMedalOpen(11)) {
            loseMedal(11);
        }
        return true;
    }

    // Bit 0x8000000 selects the live key states, otherwise the snapshot taken by saveKeyStates.
    public final boolean isKeyHit(final int key) {
        final boolean live = (key & 0x8000000) != 0;
        final int index = key & 0xf7ffffff;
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
            synchronized (this.keyLock) {
                this.keyStates[index] |= 2;
            }
        }
        return hit;
    }

    private void setKeyState(final int keyCode, final int newState) {
        // Maps a key code to one of the 23 state slots used by saveKeyStates: digits 0 to 9, '*'
        // 10, '#' 11, and the listed codes 14 to 22. Any other code is dropped.
        int index;
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            index = keyCode - KEY_NUM0;
        }
        else {
            switch (keyCode) {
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
                case KEY_POUND: {
                    index = 11;
                    break;
                }
                case KEY_STAR: {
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
        synchronized (this.keyLock) {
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
        synchronized (this.keyLock) {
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
            if (this.pauseTime == -1L) {
                this.pauseTime = System.currentTimeMillis();
            }
            if (this.playerLock != null) {
                synchronized (this.playerLock) {
                    this.pausePlayers(true);
                }
            }
            // A pause is only requested while running. A value of 2 is never overwritten here.
            if (this.running && this.pauseState != 2) {
                this.pauseState = 1;
            }
        }
    }

    public final void onShow() {
        synchronized (this.pauseLock) {
            // A show during a pending pause moves the state to 3 instead of waking the loop.
            // Otherwise waiters on pauseLock are released with state 0.
            if (this.pauseState != 1) {
                if (this.pauseState != 3) {
                    this.pauseState = 0;
                    this.pauseLock.notifyAll();
                }
            }
            else {
                this.pauseState = 3;
            }
        }
    }

    public final void resumeSound() {
        if (this.playerLock != null) {
            synchronized (this.playerLock) {
                this.pausePlayers(false);
            }
        }
    }

    public static void closeMenu() {
        if (GameScreen.activeTree == null) {
            return;
        }
        selectNode(-1);
        final int lastMenuCode = GameScreen.lastMenuCode;
        GameScreen.lastMenuCode = 0;
        GameScreen.activeTree = null;
        final GameScreen instance2 = GameScreen.menuCanvas;
        // The code and script are cleared before handling. Code 1 saves both records and loads
        // stage 3 on success or stage 41 on failure. Code 3 drops the back image.
        final int hasCode = (lastMenuCode != 0) ? 1 : 0;
        switch (lastMenuCode) {
            case 1: {
                if (hasCode != 0) {
                    final boolean stateSaved = instance2.saveSettings(-1);
                    final boolean gameSaved = instance2.saveGame(-1);
                    if (!(stateSaved && gameSaved)) {
                        showMenu(41);
                        break;
                    }
                    showMenu(3);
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

    private static void openMenu(final int lastMenuCode, final short[] animFrames) {
        if (lastMenuCode == 3) {
            resetTimer(0);
        }
        GameScreen.activeTree = animFrames;
        GameScreen.lastMenuCode = lastMenuCode;
        fillNodeTree(animFrames, 0);
        GameScreen.currentNode = -1;
        layoutElement(animFrames, 0, GameScreen.instance.width, GameScreen.instance.height, GameScreen.instance.height);
        final GameScreen screen = GameScreen.menuCanvas;
        int startNode;
        switch (lastMenuCode) {
            case 1: {
                // Code 1 starts on node 184 or 214 depending on flag 1. Other scripts read their
                // start node from slot 3.
                startNode = (screen.hasFlag(1) ? 184 : 214);
                break;
            }
            default: {
                startNode = SpriteSet.findFirstFocusable(animFrames, 3);
                break;
            }
        }
        selectNode(startNode);
    }

    protected static short[] buildLanguageMenu(final boolean withHint) {
        final int pageCount = getLanguageCount();
        final int listSize = pageCount + 30;
        // The array holds the fixed nodes at 0 to 123, then the page list node with pageCount + 30
        // slots, then one 30-slot entry per page. With 2 pages the size is 32 + 124 + 60 = 216,
        // and the entries sit at 156 and 186.
        final short[] menu = new short[listSize + 124 + pageCount * 30];
        menu[9] = -1;
        initEntry(menu, 0, 2, 293, 3, 1, 2);
        SpriteSet.initNode(menu, 32, 4, 1, 1);
        menu[32 + 25] = -1;
        menu[32 + 26] = 3;
        initEntry(menu, 62, 2, 294, 35, 3, 2);
        setLinks(menu, 0, 0, 32);
        setLinks(menu, 0, 1, 62);
        initEntryDefault(menu, 94, 3, 295, 33);
        setTextField(menu, 94, charsAt(65738));
        initEntry(menu, 124, 2, 296, 67, 2, pageCount);
        SpriteSet.setPrimaryText(menu, 124, charsAt(11), -2);
        if (withHint) {
            SpriteSet.setSecondaryText(menu, 124, charsAt(9), 26);
        }
        int i = 0;
        final int pagesStart = listSize + 124;
        setLinks(menu, 62, 0, 94);
        setLinks(menu, 62, 1, 124);
        // one 30-slot entry per page, linked under the page list node
        for (; i < pageCount; ++i) {
            final int entry = pagesStart + i * 30;
            initEntryDefault(menu, entry, 3, i + 297, 11);
            setTextField(menu, entry, GameScreen.languageNames != null ? GameScreen.languageNames[i] : null);
            setLinks(menu, 124, i, entry);
            SpriteSet.setCursor(menu, entry, -1);
        }
        return menu;
    }

    private void drawBackground(final Graphics graphics) {
        drawBackdrop(graphics);
        final int top = this.hudSprites.frameHeight(5);
        paintMap(graphics, 0, top, 3);
        // scrollOffset is 20.12 fixed point, so only its integer part shifts the strip.
        final int bottom = top + (this.viewHeight >> 12) + this.hudSprites.frameHeight(18);
        graphics.setClip(0, 0, this.width, this.height);
        // The frame-18 strip is tiled across the full width so that its bottom edge lands exactly
        // on bottom.
        final int rowY = bottom - this.hudSprites.frameHeight(18);
        for (int x = 0; x < this.width; x += this.hudSprites.frameWidth(18)) {
            this.hudSprites.drawFrame(graphics, 18, x, rowY, 0);
        }
        paintMap(graphics, 0, bottom, 4);
        drawBottomBar(graphics, true);
        drawHud(graphics);
    }

    public final int[] objectBounds(final int element) {
        // The code packs the object index in bits 0 to 11 and the layer in bits 12 to 15.
        // objectFrame and drawObject use the same packing, and drawObject also reads a layer map
        // index from bits 16 to 23.
        final int index = element & 0xfff;
        final SpriteSet sceneObjects = this.sceneSprites;
        final int layer = (element & 0xf000) >> 12;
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
            if (focusedObject != this.focusIndex) {
                this.focusAnim = 0;
                resetTimer(3);
                this.focusIndex = focusedObject;
            }
            final int[] position = this.objectBounds(objectCode(focusedObject));
            final int[] frame = new int[4];
            this.sceneSprites.getFrameBounds(this.objectFrame(objectCode(focusedObject)), frame);
            this.bounds = new int[4];
            // The focus centre is the object position plus the frame offset plus half the frame
            // size. The half extents are multiplied by scale: a frame 20 wide at scale 3 gives 30.
            this.bounds[0] = position[0] + frame[0] + frame[2] / 2;
            this.bounds[1] = position[1] + frame[1] + frame[3] / 2;
            this.bounds[2] = scale * frame[2] / 2;
            this.bounds[3] = scale * frame[3] / 2;
            this.focusMillis = 0;
            this.setSteering(1);
        }
    }

    public final int popHistory(final boolean resume) {
        // history is a stack. The top is popped and the new top is returned. Returning to state 7
        // with resume set resets timers 0 and 3 and shows screen 4.
        final int previous = this.history[this.historyIndex];
        final int current = this.history[--this.historyIndex];
        leaveState(previous, current);
        if (resume) {
            switch (current) {
                case 7: {
                    resetClickCount();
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
        return current;
    }

    public final void pushPauseState(final int n) {
        final int previous = this.history[this.historyIndex];
        // State 6 is always pushed. Leaving state 7 restarts the players and timers 0 and 3.
        this.history[++this.historyIndex] = 6;
        switch (previous) {
            case 7: {
                resetPlayers();
                stopTimer(0);
                stopTimer(3);
                break;
            }
            default: {
                break;
            }
        }
        enterState(6, previous);
    }

    public final void markCellDone(final int n) {
        // quickPlay selects which field records the mark, as in setHintsLeft and addScore.
        if (!this.quickPlay) {
            this.cellMarks[currentRow()][currentCol()] = 1;
        }
        else {
            this.quickPlayDone = 1;
        }
    }

    public final void setHintsLeft(final int hints) {
        if (this.quickPlay) {
            this.quickPlayHints = hints;
        }
        else {
            this.storyHints = hints;
        }
    }

    public final void setSteering(final int mode) {
        if (mode == 0) {
            this.cursorVisible = true;
        }
        else {
            this.cursorVisible = false;
        }
        this.forcedDirections = mode;
    }

    public final void keyReleased(final int keyCode) {
        if (!GameScreen.suspended) {
            this.setKeyState(keyCode, 2);
        }
        else if (keyCode == KEY_NUM5) {
            GameScreen.suspended = false;
            this.showNotify();
        }
    }

    public final void keyPressed(final int keyCode) {
        if (GameScreen.suspended) {
            return;
        }
        // '#' starts a key code; a completed code selects its index in dialKeys
        if (keyCode == KEY_POUND) {
            this.dialBuffer = new StringBuffer();
        }
        if (this.dialBuffer != null) {
            // '*' and '#' are appended even past maxDialLength, because the length check only
            // guards digits. Any other key abandons the code.
            if (this.dialBuffer.length() < this.maxDialLength && keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_STAR || keyCode == KEY_POUND) {
                this.dialBuffer.append((char)keyCode);
                final int index = this.dialKeys.indexOf(this.dialBuffer.toString());
                if (index != -1) {
                    this.dialBuffer = null;
                    this.dialIndex = index;
                }
            }
            else {
                this.dialBuffer = null;
            }
        }
        this.setKeyState(keyCode, 1);
    }

    public final String listItemNames() {
        String names = "";
        for (int i = 0; i < this.activeCards.length; ++i) {
            if (this.activeCards[i] != -1) {
                final int type = objectCode(this.activeCards[i]) >> 24;
                if (type == 2 || type == 10 || type == 11) {
                    names = new StringBuffer().append(names).append(this.objectName(objectCode(this.activeCards[i]))).append(", ").toString();
                }
            }
        }
        // Drops the trailing separator. Returns an empty string when no card is of type 2, 10 or
        // 11.
        if (names.length() >= ", ".length()) {
            return names.substring(0, names.length() - ", ".length());
        }
        return "";
    }

    public final String objectName(final int element) {
        final int frame = this.objectFrame(element);
        final int nameIndex = this.sceneSprites.nameIndex(frame);
        if (nameIndex == -1) {
            // Objects without a name fall back to "Object " plus the index from bits 0 to 11.
            return new StringBuffer().append("Object ").append(element & 0xfff).toString();
        }
        return new String(charsAt(nameIndex));
    }

    public final int objectFrame(final int element) {
        if (hasOwnLayer(element)) {
            final int frame = this.sceneSprites.elementFrameOrAnim((element & 0xf000) >> 12, element & 0xfff);
            return this.sceneSprites.resolveFrame(frame, 0, 0);
        }
        return this.sceneSprites.elementFrameOrAnim((element & 0xf000) >> 12, element & 0xfff);
    }

    public final void drawObject(final Graphics graphics, final int element, final int x, final int y, final int anchor) {
        if (!hasOwnLayer(element)) {
            this.sceneSprites.drawLayerElement(graphics, (element & 0xf000) >> 12, element & 0xfff, null, x, y, anchor);
            return;
        }
        this.sceneSprites.drawLayerElement(graphics, (element & 0xf000) >> 12, element & 0xfff, this.objectAnims[element >> 16 & 0xff], x, y, anchor);
    }

    public static int layoutField(final short[] node, final int index, final int width, final int minHeight, final int maxHeight) {
        char[] text = readText(node, index);
        // the node being edited shows a trailing caret
        if (GameScreen.currentNode == index && GameScreen.textEntryMode == 3) {
            text = extendChars(text, 1);
            text[text.length - 1] = '*';
        }
        return layoutText(node, index, minHeight, maxHeight, width, false, text);
    }

    public static boolean isOptionEnabled(final short[] node, final int index, final int option) {
        final boolean enabled = SpriteSet.processKey(node, index, option);
        if (enabled && (option == 15 || option == 13)) {
            // An enabled option 15 is still turned off when option bit 2 is set.
            if (stepScroll(node, index, option - 14 << 1)) {
                return false;
            }
            return true;
        }
        return enabled;
    }

    private int indexOfPlayer(final Player player) {
        int index = -1;
        int slot = 0;
        while (slot < this.players.length && index == -1) {
            if (this.players[slot] != null && this.players[slot].equals(player)) {
                index = slot;
            }
            ++slot;
        }
        return index;
    }

    public static final int maxTextWidth(final char[][] lines, final SpriteSet font) {
        int maxWidth = 0;
        for (int i = 0; i < lines.length; ++i) {
            final int width = font.textWidth(lines[i], 0, lines[i].length);
            if (maxWidth < width) {
                maxWidth = width;
            }
        }
        return maxWidth;
    }

    public final int indexOfCard(final int card) {
        for (int i = 0; i < this.activeCards.length; ++i) {
            if (this.activeCards[i] == card) {
                // When onlyCardSlot is set, only that slot can match.
                if (this.onlyCardSlot == -1 || i == this.onlyCardSlot) {
                    return i;
                }
            }
        }
        return -1;
    }

    private boolean isChapterDone(final int row) {
        for (int i = 0; i < GameScreen.tileData[row].length; ++i) {
            if (!isCellDone(row, i)) {
                return false;
            }
        }
        return true;
    }

    public static short registerObject(final Object value, short slot) {
        if (slot == -1) {
            if (value == null) {
                return -1;
            }
            // With slot -1 the object takes the first free slot, or a new slot at the end. Storing
            // null frees a slot and returns -1.
            slot = (short)GameScreen.nodeObjects.indexOf(null);
            if (slot == -1) {
                slot = (short)GameScreen.nodeObjects.size();
                GameScreen.nodeObjects.addElement(value);
                return slot;
            }
        }
        GameScreen.nodeObjects.setElementAt(value, slot);
        return (value != null) ? slot : -1;
    }

    // Flag bits: 1 prefetch, 2 realize, 0x10 stop, 4 deallocate, 8 close.
    public static void controlPlayer(final Player player, final int flags) {
        try {
            // The steps run in this fixed order whatever bits are set, and any exception ends the
            // sequence silently.
            if ((flags & 0x1) > 0) {
                player.prefetch();
            }
            if ((flags & 0x2) > 0) {
                player.realize();
            }
            if ((flags & 0x10) > 0) {
                player.stop();
            }
            if ((flags & 0x4) > 0) {
                player.deallocate();
            }
            if ((flags & 0x8) > 0) {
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
        if (!this.quickPlay) {
            saveGame(-1);
        }
        // The state record is skipped only when history is 4 and the menu code is 50.
        if (getHistory() != 4 || GameScreen.lastMenuCode != 50) {
            this.saveSettings(-1);
        }
    }

    public final void addScore(final int points) {
        if (!this.quickPlay) {
            this.score += points;
        }
    }

    public void playerUpdate(final Player player, final String event, final Object eventData) {
        if (event == END_OF_MEDIA) {
            this.indexOfPlayer(player);
            this.indexOfPlayer(player);
        }
    }

    public static int getLoadProgress() {
        if (GameScreen.loadSteps != null) {
            // The result is in 20.12 fixed point. Grid scale 3 over 4 steps gives 12288 / 4 =
            // 3072, that is 0.75. -4096 is -1.0 and means no steps are set.
            return (GameScreen.loadStep << 12) / GameScreen.loadSteps.length;
        }
        return -4096;
    }

    public static int getLanguageCount() {
        if (GameScreen.languageNames != null) {
            return GameScreen.languageNames.length;
        }
        return 1;
    }

    public static boolean isPhase(final int phase) {
        return GameScreen.pendingSoftkey == phase;
    }

    public static boolean isTipShown(final int tip) {
        return GameScreen.tipsShown[tip] > 0;
    }

    public static boolean isSpecialItem(final int id) {
        return id == 195 || id == 190 || id == 200 || id == 205 || id == 210 || id == 215 || id == 220 || id == 268 || id == 274 || id == 280 || id == 286 || id == 292 || id == 224 || id == 228 || id == 167 || id == 171 || id == 252;
    }

    public final int countUnusedObjects(final int scene) {
        final int[] unlockedIndices = getUnusedObjects(scene);
        if (unlockedIndices == null) {
            return 0;
        }
        return unlockedIndices.length;
    }

    private static void setLastChar(final char[] text, final char c) {
        text[text.length - 1] = (GameScreen.upperCase ? Character.toUpperCase(c) : c);
    }

    private static char[] extendChars(final char[] text, final int extra) {
        final char[] result = new char[text.length + extra];
        // A negative extra truncates the text. A positive extra keeps all of it and leaves the new slots
        // as '\0'.
        System.arraycopy(text, 0, result, 0, (extra < 0) ? result.length : text.length);
        return result;
    }

    // Values above 32767 encode negative shorts.
    public static short[] readShortArray(final int start, final String data) {
        int pos = start + 1;
        final short[] values = new short[data.charAt(start)];
        for (int j = 0; j < values.length; ++j) {
            final int next = pos + 1;
            int value = data.charAt(pos);
            // For example, 32768 becomes -1 and 40000 becomes -7233. The char at start gives the
            // length.
            if (value > 32767) {
                value = 32767 - value;
            }
            pos = next;
            values[j] = (short)value;
        }
        return values;
    }

    public static int[] readIntArray(int pos, final String data) {
        // The first char is the length. Each following char is one value in 0 to 65535.
        final int[] values = new int[data.charAt(pos)];
        int index = 0;
        ++pos;
        while (index < values.length) {
            values[index] = data.charAt(pos);
            ++index;
            ++pos;
        }
        return values;
    }

    static boolean isEvidenceObject(final int nameId) {
        final int[][][] clues = GameScreen.mapLinks;
        for (int i = 0; i < clues.length; ++i) {
            if (clues[i] != null) {
                for (int j = 0; j < clues[i].length; ++j) {
                    if (nameId == clues[i][j][0]) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean isLayerHidden(final int row, final int col, final int layer) {
        final int[][] entries = GameScreen.hiddenLayers;
        for (int i = 0; i < entries.length; ++i) {
            // Columns 0 and 1 of the entries are one-based, while row and col are zero-based.
            if (entries[i][0] - 1 == row && entries[i][1] - 1 == col && entries[i][2] == layer) {
                return true;
            }
        }
        return false;
    }

    public final int countMatchingTiles(final int row, final int col) {
        // The stored count is raised by each link of type 2, 10 or 11.
        int count = GameScreen.tileData[row][col][2];
        for (int i = 0; i < mapLinksAt(row, col).length; ++i) {
            final int type = mapLinksAt(row, col)[i][2];
            if (type == 2 || type == 10 || type == 11) {
                ++count;
            }
        }
        return count;
    }

    public final void shiftTimers(final long pauseStart, final long pauseLength) {
        if (GameScreen.timerStarts != null) {
            for (int i = 0; i < GameScreen.timerStarts.length; ++i) {
                GameScreen.timerStarts[i] += pauseLength;
                // A duration of zero is left untouched. Nonzero durations either move to pauseStart + pauseLength or
                // shift by pauseLength.
                if (GameScreen.timerStops[i] != 0L) {
                    if (pauseStart < GameScreen.timerStops[i]) {
                        GameScreen.timerStops[i] = pauseStart + pauseLength;
                    }
                    else {
                        GameScreen.timerStops[i] += pauseLength;
                    }
                }
            }
        }
        this.resumeTime = System.currentTimeMillis();
        resetPlayers();
    }

    void loadSounds(final String[] sounds, final int mask) {
        int i = 0;
        // Entries come in pairs of resource and second argument for player slot i / 2. Bit i / 2
        // of mask selects which slots load, and slots that already have a player are skipped.
        while (i < sounds.length) {
            if (sounds[i] != "") {
                if (!hasPlayer(i / 2)) {
                    if ((mask & 1 << i / 2) != 0) {
                        if (sounds[i] != "") {
                            createPlayer(readResource(sounds[i]), sounds[i + 1], i / 2);
                        }
                    }
                }
            }
            i += 2;
        }
    }

	public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3,
	        boolean flag4, boolean flag5, boolean flag6, boolean flag7,
	        boolean flag8, boolean flag9, boolean flag10, boolean flag11,
	        boolean flag12, boolean flag13, boolean flag14, boolean flag15,
	        boolean flag16, boolean flag17, boolean flag18, boolean flag19,
	        boolean flag20, boolean flag21, boolean flag22, boolean flag23,
	        boolean flag24, boolean flag25, boolean flag26, boolean flag27,
	        boolean flag28, boolean flag29, boolean flag30, boolean flag31,
	        boolean flag32) {
		this(false, false, false, false, false);
		statusDirty = true;
	}

	public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3,
	        boolean flag4, boolean flag5, boolean flag6, boolean flag7,
	        boolean flag8, boolean flag9, boolean flag10, boolean flag11,
	        boolean flag12, boolean flag13, boolean flag14, boolean flag15) {
		this(false, false, false, false, false, false, false, false, false, false);
	}

	public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3) {
		this(false, false, false);
		dialogX = 15;
	}

	public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3,
	        boolean flag4, boolean flag5, boolean flag6, boolean flag7) {
		this(false, false, false, false);
	}

	public final void paintMapDefault(Graphics graphics, int x, int y) {
		paintMap(graphics, x, y, 2);
	}

	public static void setLoadSteps(int[] scores) {
		// The array is kept by reference, so later changes by the caller show here.
		loadSteps = scores;
		loadStep = 0;
	}

	public final void hideNotify() {
		// The flag is set before suspending, so code run by pause already sees it.
		suspended = true;
		pause();
	}

	public final void showNotify() {
		// Shown again, play goes on only once the "press 5" notice is gone: keyReleased clears the
		// flag and then calls this.
		if (!suspended) {
			onShow();
		}
	}

	public final void loadMenuMusic() {
		loadSounds(soundFiles, 1);
	}

	public final void allocateBuffers() {
		// The two 23-byte buffers and the lock are replaced together, so each call drops what was
		// held before.
		keyStates = new byte[23];
		lastKeyStates = new byte[23];
		keyLock = new Object();
	}

	public GameScreen() {
		this(false);
		resumeTime = -1;
	}

	public static void vibrate(int duration) {
		Display.getDisplay(GameMIDlet.app).vibrate(duration);
	}

	public final int getSceneHeight() {
		// Frame size in 12-bit fixed point; for example, 16 becomes 65536.
		return sceneSprites.frameHeight(0) << 12;
	}

	public final int getSceneWidth() {
		return sceneSprites.frameWidth(0) << 12;
	}

	public final int getGameType() {
		return gameTypeAt(currentRow(), currentCol());
	}

	final int getCellBonus() {
		return tileData[currentRow()][currentCol()][5];
	}

	public final int getRandomObjectCount() {
		return tileData[currentRow()][currentCol()][3];
	}

	public final int getMaxHints() {
		return chapterHints[currentRow()];
	}

	public final boolean isChapterDone() {
		return isChapterDone(currentRow());
	}

	private byte foundCountAt(int row, int col) {
		return foundCounts[row][col];
	}

	public static int getLinkTarget(short[] tree, int base, int slot) {
		// Reads the slot array at base + 30 that setLinks fills.
		return tree[base + 30 + slot];
	}

	public static void setSlot(short[] tree, int base, int value) {
		tree[base + 27] = (short) value;
	}

	public static void initEntry(short[] tree, int base, int kind, int x, int y,
	        int first, int second) {
		SpriteSet.initNode(tree, base, 2, x, y);
		tree[base + 25] = (short) first;
		tree[base + 26] = (short) second;
	}

	public static void initEntryDefault(short[] tree, int base, int kind, int x,
	        int y) {
		SpriteSet.initNode(tree, base, kind, x, y);
		// -1 at offsets 25, 26 and 29 marks those entries as unset, while offset 27, the one
		// setSlot writes, starts at 3.
		tree[base + 25] = -1;
		tree[base + 26] = -1;
		tree[base + 27] = 3;
		tree[base + 29] = -1;
	}

	public static void resolveSlot(short[] tree, int base, SpriteSet sprites) {
		// Replaces the stored value with the result of registerObject, so a second call on the
		// same entry would register that result again.
		tree[base + 25] = registerObject(sprites, tree[base + 25]);
	}

	public static final DataInputStream openResource(String name) {
		// Class.getResourceAsStream resolves a name without a leading slash relative to the
		// class's package, so names should be absolute. A missing resource gives null, and the
		// DataInputStream then fails on its first read, not here.
		InputStream inputstream = name.getClass().getResourceAsStream(name);
		return new DataInputStream(inputstream);
	}

	public final int[] getPosition() {
		// The same cursorBounds array is filled and returned on every call, so a caller holding the
		// result sees it overwritten by the next call.
		cursorLayer.getSprite().getFrameBounds(cursorLayer.state[1], cursorBounds);
		// Frame bounds are in pixels, so the fixed offsets and focus are shifted down by 12 before
		// adding.
		cursorBounds[0] +=  (getOffsetX() + (targetX >> 12));
		cursorBounds[1] +=  (getOffsetY() + (targetY >> 12));
		return cursorBounds;
	}

	public final void setPosition(int x, int y) {
		// The row and column are reset before the layer bounds are read and the focus is moved.
		setCursorAnimation(0, -1);
		
		SpriteSet layer = cursorLayer;
		int[] anchor = cursorBounds;
		int index = layer.state[1];
		layer.getSprite().getFrameBounds(index, anchor);

		// targetX and targetY stay in 12-bit fixed point; cursorWidth and cursorHeight convert the frame width
		// and height to the same scale.
		targetX = x;
		targetY = y;
		cursorWidth = cursorBounds[2] << 12;
		cursorHeight = cursorBounds[3] << 12;
		stopCursor();
		cursorVisible = true;
	}

	public final void sizeChanged(int width, int height) {
		this.width = width;
		this.height = height;
	}

	protected GameScreen
			(boolean flag0, boolean flag1, boolean flag2, boolean flag3,
			        boolean flag4, boolean flag5, boolean flag6, boolean flag7,
			        boolean flag8, boolean flag9, boolean flag10, boolean flag11,
			        boolean flag12, boolean flag13, boolean flag14, boolean flag15,
			        boolean flag16, boolean flag17, boolean flag18, boolean flag19,
			        boolean flag20, boolean flag21, boolean flag22, boolean flag23,
			        boolean flag24, boolean flag25, boolean flag26, boolean flag27,
			        boolean flag28, boolean flag29) {
		// false lets game keys reach keyPressed and the related callbacks instead of being
		// suppressed.
		super(false);
		setFullScreenMode(true);
	}

	protected GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3,
	        boolean flag4, boolean flag5, boolean flag6, boolean flag7,
	        boolean flag8, boolean flag9, boolean flag10, boolean flag11,
	        boolean flag12, boolean flag13, boolean flag14, boolean flag15,
	        boolean flag16, boolean flag17, boolean flag18, boolean flag19,
	        boolean flag20, boolean flag21, boolean flag22, boolean flag23,
	        boolean flag24) {
		this(false, false, false, false, false, false, false, false, false, false,
		        false, false, false, false, false, false, false, false, false, false,
		        false, false, false, false, false, false, false);
	}

	public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3,
	        boolean flag4, boolean flag5, boolean flag6, boolean flag7,
	        boolean flag8, boolean flag9, boolean flag10, boolean flag11,
	        boolean flag12, boolean flag13) {
		this(false, false, false, false, false, false, false, false, false, false, false, false);
		history = new int[10];
		historyIndex = 0;
	}

	public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3,
	        boolean flag4, boolean flag5, boolean flag6, boolean flag7,
	        boolean flag8, boolean flag9, boolean flag10, boolean flag11,
	        boolean flag12, boolean flag13, boolean flag14, boolean flag15,
	        boolean flag16, boolean flag17, boolean flag18, boolean flag19,
	        boolean flag20) {
		this(false, false, false, false, false, false, false, false, false, false, false, false,
		        false, false, false, false, false, false, false, false, false, false, false, false);
		flagBits = 0;
	}

	public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3,
	        boolean flag4, boolean flag5, boolean flag6, boolean flag7,
	        boolean flag8, boolean flag9, boolean flag10, boolean flag11,
	        boolean flag12, boolean flag13, boolean flag14, boolean flag15,
	        boolean flag16, boolean flag17, boolean flag18, boolean flag19,
	        boolean flag20, boolean flag21, boolean flag22) {
		this(false, false, false, false, false, false, false, false, false, false,
		        false, false, false, false, false, false, false, false, false, false,
		        false, false, false, false, false, false, false, false, false);
	}

	public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3,
	        boolean flag4, boolean flag5, boolean flag6, boolean flag7,
	        boolean flag8, boolean flag9, boolean flag10, boolean flag11,
	        boolean flag12, boolean flag13, boolean flag14, boolean flag15,
	        boolean flag16, boolean flag17, boolean flag18, boolean flag19,
	        boolean flag20, boolean flag21, boolean flag22, boolean flag23,
	        boolean flag24, boolean flag25, boolean flag26) {
		this(false, false, false, false, false, false, false, false, false, false,
		        false, false, false, false, false, false, false, false, false, false,
		        false, false, false, false, false, false, false, false);
		// Runs after the delegated constructor switched to full-screen mode, so the size is read
		// after that switch; sizeChanged updates it later.
		width = getWidth();
		height = getHeight();
	}

	public GameScreen(boolean flag0) {
		this(false, false, false, false, false, false, false, false, false, false,
		        false, false, false, false, false, false, false, false, false, false,
		        false, false, false, false, false, false, false, false, false, false,
		        false, false);
	}

	public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3,
	        boolean flag4, boolean flag5) {
		this(false, false, false, false, false, false, false);
		hudExpanded = false;
		hudSprites = null;
	}

	public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3,
	        boolean flag4, boolean flag5, boolean flag6, boolean flag7,
	        boolean flag8, boolean flag9, boolean flag10) {
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
	}

	public final void setViewport(final int x, final int y, final int width, final int height) {
		// Scroll offsets go back to zero, and width and height are stored in 12-bit fixed point,
		// as updateViewport passes them.
		cameraX = 0;
		cameraY = 0;
		viewWidth = width;
		viewHeight = height;
	}

	public final void setCurrentLayer(SpriteSet layer) {
		cursorLayer = layer;
		// -1 is passed as the cursor argument to setAnimation.
		cursorLoops = -1;
		layer.setAnimation(0, cursorLoops, 0, true);
	}

	private static void relayoutField(short[] tree, int base) {
		// Lays the text field out again in its own size, so it shows the new text and caret.
		int h = SpriteSet.getHeight(tree, base);
		layoutField(tree, base, SpriteSet.getElementWidth(tree, base), h, h);
	}

	private void enqueue(int unit) {
		// Capacity is the length of activeUnits; one entry past it throws
		// ArrayIndexOutOfBoundsException.
		activeUnits[activeCount++] = unit;
	}

	public final void clearCell() {
		final int row = currentRow();
		final int col = currentCol();
		foundCounts[row][col] = 0;
	}

	public final void setStoryRow(int row) {
		storyRow = row;
		// highestRow only grows; it keeps the highest row reached.
		highestRow = Math.max(highestRow, currentRow());
	}

	public final void addCheatCode(String code) {
		dialKeys.addElement(code);
		// maxDialLength counts characters, not pixels.
		maxDialLength = Math.max(code.length(), maxDialLength);
	}

	public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3,
	        boolean flag4, boolean flag5, boolean flag6, boolean flag7,
	        boolean flag8, boolean flag9, boolean flag10, boolean flag11,
	        boolean flag12, boolean flag13, boolean flag14, boolean flag15,
	        boolean flag16, boolean flag17, boolean flag18, boolean flag19) {
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
	}

	public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3,
	        boolean flag4, boolean flag5, boolean flag6, boolean flag7,
	        boolean flag8, boolean flag9, boolean flag10, boolean flag11,
	        boolean flag12, boolean flag13, boolean flag14, boolean flag15,
	        boolean flag16, boolean flag17, boolean flag18, boolean flag19,
	        boolean flag20, boolean flag21, boolean flag22, boolean flag23,
	        boolean flag24, boolean flag25, boolean flag26, boolean flag27,
	        boolean flag28) {
		this(false, false, false, false, false, false, false, false, false, false,
		        false, false, false, false, false, false, false, false, false, false,
		        false, false, false, false, false, false, false, false, false, false,
		        false);
	}

	public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3,
	        boolean flag4, boolean flag5, boolean flag6, boolean flag7,
	        boolean flag8, boolean flag9) {
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false);
	}

	public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3,
	        boolean flag4, boolean flag5, boolean flag6, boolean flag7,
	        boolean flag8, boolean flag9, boolean flag10, boolean flag11,
	        boolean flag12, boolean flag13, boolean flag14, boolean flag15,
	        boolean flag16) {
		this(false, false, false, false, false, false, false, false, false, false,
		        false, false, false, false, false, false, false, false);
		fadingObject = -1;
		highlightedObject = -1;
		// -1: no hint focus (hasHintFocus), and indexOfCard matches any card slot.
		focusIndex = -1;
		onlyCardSlot = -1;
	}

	public final void setHistory(int value) {
		// Overwrites the current slot without moving historyIndex; both callbacks get the old and
		// new values, in opposite order.
		int previous = history[historyIndex];
		history[historyIndex] = value;
		leaveState(previous, value);
		enterState(value, previous);
	}

	public final int getHistory() {
		return history[historyIndex];
	}

	public final int getOffsetX() {
		return cameraX >> 12;
	}

	public final int getOffsetY() {
		return cameraY >> 12;
	}

	public static boolean consumePause() {
		// Read and clear: a request is reported to one caller only.
		boolean requested = pauseRequested;
		pauseRequested = false;
		return requested;
	}

	private static int scaleFixed(int value, int divisor, int factor) {
		// Divides first, then multiplies, so a small value over a large divisor loses precision
		// before factor is applied.
		return mulFixed(factor, divFixed(value, divisor));
	}

	// Remainder of value modulo the fixed-point constant 25734; the second argument is not used.
	public static int remainderFixed(int value, int range) {
		// The quotient is cut to a whole multiple of 4096 before multiplying back. For example,
		// for 60000 the quotient is 9550, cut to 8192, which times 25734 gives 51468, leaving
		// 8532.
		return value - mulFixed(divFixed(value, 25734) >> 12 << 12, 25734);
	}

	// Fixed-point division with 12 fractional bits.
	public static int divFixed(int value, int divisor) {
		// Shifting value left by 24 keeps 12 fractional bits after dividing two 12-bit fixed
		// values; for example, 8192 / 16384 gives 2048, that is 2.0 / 4.0 = 0.5. A zero divisor
		// throws ArithmeticException, and quotients beyond int range are truncated by the cast.
		return (int) (((long) value << 24) / divisor >> 12);
	}

	// Fixed-point multiplication with 12 fractional bits.
	public static int mulFixed(int value, int factor) {
		// The product is formed in long so two fixed values do not overflow int before the shift;
		// for example, 8192 * 6144 gives 12288, that is 2.0 * 1.5 = 3.0.
		return (int) ((long) value * factor >> 12);
	}

	private int getRowMatch(int row) {
		return getRows()[row][13];
	}

	private int getRowId(int row) {
		return getRows()[row][0];
	}

	private int getRowType(int row) {
		return getRows()[row][2];
	}

	public static void showMenu(int id, short[] script) {
		// The old script is cleared before the new stage starts.
		closeMenu();
		openMenu(id, script);
	}

	public final int getTimeMs(int col) {
		// The stored value is in seconds; for example, 3 becomes 3000 ms.
		return tileData[currentRow()][col][4] * 1000;
	}

	public Player getPlayer(int index) {
		return players[index];
	}

	public static char[][] wrapText(SpriteSet sprites, char[] text, int maxWidth) {
		return wrapLines(sprites, text, maxWidth);
	}

	public GameScreen(boolean flag0, boolean flag1, boolean flag2) {
		this(false, false);
	}

	// Messages are kept in a ring of five slots.
	public final void addMessage(char[] title, char[] body, boolean bool) {
		// The index advances before writing, so the newest message always sits at newestMessageSlot, and
		// the sixth message overwrites the first.
		newestMessageSlot = (newestMessageSlot + 1) % 5;
		bodyTexts[newestMessageSlot] = body;
		// Clears the title, font and offset so the slot does not keep data from an older message.
		titleTexts[newestMessageSlot] = null;
		queuedHidePrompts[newestMessageSlot] = false;
		queuedIcons[newestMessageSlot] = null;
		queuedIconFrames[newestMessageSlot] = -1;
		// Counts stored messages up to the ring size of five.
		queuedMessages = Math.min(queuedMessages + 1, 5);
	}

	public final void addMessage(char[] title, char[] body, boolean bool,
	        SpriteSet sprites, int iconFrame) {
		newestMessageSlot = (newestMessageSlot + 1) % 5;
		bodyTexts[newestMessageSlot] = body;
		titleTexts[newestMessageSlot] = title;
		queuedHidePrompts[newestMessageSlot] = false;
		queuedIcons[newestMessageSlot] = sprites;
		queuedIconFrames[newestMessageSlot] = iconFrame;
		queuedMessages = Math.min(queuedMessages + 1, 5);
	}

	protected final void updateViewport() {
		// The shift binds looser than the subtractions, so the whole remaining height is converted
		// to fixed point. The viewport must be set before the next line reads viewWidth and
		// viewHeight.
		setViewport(0, 0, getWidth() << 12, height - hudSprites.frameHeight(5) - hudSprites.frameHeight(4) << 12);
		// Centres the focus at half the viewport in fixed point; for example, a width of 240
		// pixels is 983040, and half of it, 491520, is 120 pixels.
		setPosition(viewWidth >> 1, viewHeight >> 1);
	}

	private void layoutText(char[] text) {
		int[] marker = new int[4];
		hudSprites.getMarker(marker, 19, 16);
		int left = panelOffset + marker[0];
		hudSprites.getMarker(marker, 21, 16);
		// The available width runs from left to the marker of button frame 21, plus one pixel; frame
		// 21 is drawn at x = width (drawHudBox at panelOffset + panelWidth).
		int available = width + marker[0] - left + 1;
		statusText = text;
		statusLines = wrapText(font, text, available);
		// The height in pixels is the line count times the font line height.
		statusTextHeight = statusLines.length * font.lineHeight();
	}

	public final void setObjectState(int id, int state) {
		// Keeps the low 24 bits and replaces the top byte, and state bits above 8 are shifted out;
		// for example, state 128 on 0x00FF0000 gives 0x80FF0000.
		objectStates[id] = (objectStates[id] & 16777215 | state << 24);
	}

	private char[] buildLabel(int id) {
		final int textIdA = getRows()[id][5];
		final int textIdB = getRows()[id][0];
		return fillTemplate(textOf(textIdA), new char[][] { textOf(textIdB) });
	}

	public static GameScreen getInstance() {
		return menuCanvas;
	}

	public static int getCurrentNode() {
		return currentNode;
	}

	public static final int drawText(final Graphics graphics, final char[][] lineSets,
	        final int lineIndex, final int lineCount, final SpriteSet font, final int spacing,
	        final int containerWidth, final int maxWidth, final int align) {
		return drawLines(graphics, lineSets, lineIndex, lineCount, font, spacing, containerWidth, maxWidth, align);
	}

	public static final int drawText(final Graphics graphics, final char[][] lineSets,
	        final SpriteSet font, final int spacing, final int containerWidth, final int maxWidth,
	        final int align) {
		// Draws every line set, from the first to the last.
		return drawText(graphics, lineSets, 0, lineSets.length, font, spacing, containerWidth, 0, align);
	}

	public static final int drawText(final Graphics graphics, final SpriteSet font,
	        final char[] text, final int maxWidth, final int spacing, final int containerWidth,
	        final int align, final int textAlign) {
		// Wraps the text to maxWidth first, then draws every resulting line.
		final char[][] lineSets = wrapLines(font, text, maxWidth);
		return drawText(graphics, lineSets, 0, lineSets.length, font, spacing, containerWidth, 0, textAlign);
	}

	// The top byte is always 1; the first argument is not used.
	static int packColor(int kind, int high, int mid, int low) {
		// high fills bits 16 to 23, mid keeps only its low 4 bits at 12 to 15, and low keeps 12
		// bits, so the fields never overlap; for example, high 0x12, mid 0x3 and low 0x456 give
		// 0x01123456.
		return 1 << 24 & ~16777215 | high << 16 & 16711680 | mid << 12 & 61440 | low & 4095;
	}

	public static void setLinks(short[] tree, int parent, int slot, int child) {
		tree[parent + 30 + slot] = (short) child;
		// Keeps the link two-way: the parent's slot array starts at parent + 30, and the child
		// records its parent at +9 and the slot index at +10.
		tree[child + 9] = (short) parent;
		tree[child + 10] = (short) slot;
	}

	public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3,
	        boolean flag4, boolean flag5, boolean flag6, boolean flag7,
	        boolean flag8, boolean flag9, boolean flag10, boolean flag11,
	        boolean flag12, boolean flag13, boolean flag14, boolean flag15,
	        boolean flag16, boolean flag17, boolean flag18, boolean flag19,
	        boolean flag20, boolean flag21, boolean flag22, boolean flag23,
	        boolean flag24, boolean flag25, boolean flag26, boolean flag27,
	        boolean flag28, boolean flag29, boolean flag30) {
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
	}

	public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3,
	        boolean flag4, boolean flag5, boolean flag6, boolean flag7,
	        boolean flag8, boolean flag9, boolean flag10, boolean flag11,
	        boolean flag12, boolean flag13, boolean flag14, boolean flag15,
	        boolean flag16, boolean flag17, boolean flag18, boolean flag19,
	        boolean flag20, boolean flag21, boolean flag22, boolean flag23,
	        boolean flag24, boolean flag25, boolean flag26, boolean flag27) {
		this(false, false, false, false, false, false, false, false, false, false,
		        false, false, false, false, false, false, false, false, false, false,
		        false, false, false, false, false, false, false, false, false, false);
	}

	public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3,
	        boolean flag4, boolean flag5, boolean flag6, boolean flag7,
	        boolean flag8, boolean flag9, boolean flag10, boolean flag11,
	        boolean flag12) {
		this(false, false, false, false, false, false, false, false, false);
		lastSoundTime = -1;
	}

	public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3,
	        boolean flag4, boolean flag5, boolean flag6, boolean flag7,
	        boolean flag8, boolean flag9, boolean flag10, boolean flag11,
	        boolean flag12, boolean flag13, boolean flag14, boolean flag15,
	        boolean flag16, boolean flag17, boolean flag18, boolean flag19,
	        boolean flag20, boolean flag21, boolean flag22, boolean flag23,
	        boolean flag24, boolean flag25, boolean flag26, boolean flag27,
	        boolean flag28, boolean flag29, boolean flag30, boolean flag31) {
		this(false, false, false, false, false, false, false, false);
	}

	public static void allocateTimers(int count) {
		timerStarts = new long[count];
		timerStops = new long[count];
	}

	public static Image loadImage(final String name) {
		try {
			// Any failure, including a missing file, yields null, so callers must check the
			// result.
			return Image.createImage(name);
		} catch (final Exception e) {
			return null;
		}
	}

	public final SpriteSet getCursorSprite() {
		return cursorSprite;
	}

	public static void resetSoftkeyLayout(final int first, final int second) {
		// Spacing and margin are both set before the header and footer are drawn.
		softkeyInsetX = softkeyInsetY = 2;
		layoutSoftkeys();
	}

	public static void clearCache() {
		// The script is cleared and the cached frames dropped before initSoftkeys loads again.
		closeMenu();
		menuTrees = null;
		initSoftkeys();
	}

	public static void setMenuLabels() {
		instance.primaryLabel = findText(0);
		instance.secondaryLabel = findText(2);
	}

	public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3,
	        boolean flag4, boolean flag5, boolean flag6, boolean flag7,
	        boolean flag8, boolean flag9, boolean flag10, boolean flag11,
	        boolean flag12, boolean flag13, boolean flag14, boolean flag15,
	        boolean flag16, boolean flag17) {
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
	}

	public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3,
	        boolean flag4, boolean flag5, boolean flag6, boolean flag7,
	        boolean flag8, boolean flag9, boolean flag10, boolean flag11) {
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false,
		        false, false, false, false, false, false);
	}

	protected GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3,
	        boolean flag4, boolean flag5, boolean flag6, boolean flag7,
	        boolean flag8, boolean flag9, boolean flag10, boolean flag11,
	        boolean flag12, boolean flag13, boolean flag14, boolean flag15,
	        boolean flag16, boolean flag17, boolean flag18, boolean flag19,
	        boolean flag20, boolean flag21, boolean flag22, boolean flag23) {
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
		        false, false, false, false, false, false, false, false);
		// An empty array rather than null, so length checks work before any data arrives.
		pauseLock = new byte[0];
		pauseTime = -1L;
		pauseState = 0;
	}

	private static void drawNodeTree(Graphics graphics, short[] tree) {
		short x = tree[3];
		short y = tree[4];
		// x and y are read before drawing, and the restore uses those saved values, so the
		// translation stays balanced even if drawLabel changes the array.
		graphics.translate(x, y);
		int negY = -y;
		drawLabel(tree, 0, graphics, tree[5], tree[6]);
		graphics.translate(-x, negY);
	}

	public final void drawString(String text, int style, boolean wide,
	        boolean second, boolean keepAlpha, int mode) {
		setStatusText(text.toCharArray(), style, wide, false, keepAlpha, 0);
	}

	private static <T extends Throwable> RuntimeException rethrow(final Throwable e) throws T {
		// The unchecked cast lets T be inferred as an unchecked type, so a checked exception can
		// be thrown without declaring it.
		throw (T) e;
	}

	public GameScreen(boolean flag0, boolean flag1) {
		this(false, false, false, false, false, false, false, false, false, false,
		        false, false, false, false, false, false, false, false, false, false,
		        false, false, false, false, false, false, false, false, false, false,
		        false, false, false);
		// startApp starts the game thread only while this is true.
		running = true;
		// -1: no cheat code pending, so the first frame runs none.
		dialIndex = -1;
	}

	public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3,
	        boolean flag4) {
		this(false, false, false, false, false, false);
		// keyPressed looks codes up here from the first key on; load step 1 fills it.
		dialKeys = new Vector();
		// FPS, free and total memory readouts; all null means hidden.
		debugLines = new char[3][];
	}

	public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3,
	        boolean flag4, boolean flag5, boolean flag6) {
		this(false, false, false, false, false, false, false, false, false, false,
		        false, false, false);
		nodeObjects = new Vector();
		random = new Random();
	}

	public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3,
	        boolean flag4, boolean flag5, boolean flag6, boolean flag7,
	        boolean flag8) {
		this(false, false, false, false, false, false, false, false, false, false,
		        false, false, false, false, false);
		// One row per scene id 0..9. Load step 10 reads record "a" into it.
		visitedFlags = new boolean[10][];
	}

	public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3,
	        boolean flag4, boolean flag5, boolean flag6, boolean flag7,
	        boolean flag8, boolean flag9, boolean flag10, boolean flag11,
	        boolean flag12, boolean flag13, boolean flag14) {
		this(false, false, false, false, false, false, false, false, false, false,
		        false);
		// 19 clues (found, chapter) and 7 tips, as record "a" stores them.
		medalStates = new int[19];
		medalChapters = new int[19];
		tipsShown = new int[7];
	}

	public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3,
	        boolean flag4, boolean flag5, boolean flag6, boolean flag7,
	        boolean flag8, boolean flag9, boolean flag10, boolean flag11,
	        boolean flag12, boolean flag13, boolean flag14, boolean flag15,
	        boolean flag16, boolean flag17, boolean flag18) {
		this(false, false, false, false, false, false, false, false, false, false,
		        false, false, false, false, false, false, false, false, false, false,
		        false, false, false, false, false, false);
		// Intro shown, one flag per game type 0..2.
		introShown = new boolean[3];
		// x, y, width and height of a frame.
		cursorBounds = new int[4];
		// Hint trail points, drawn with cursor frames 2 to 11.
		trailX = new int[10];
		trailY = new int[10];
	}

	public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3,
	        boolean flag4, boolean flag5, boolean flag6, boolean flag7,
	        boolean flag8, boolean flag9, boolean flag10, boolean flag11,
	        boolean flag12, boolean flag13, boolean flag14, boolean flag15,
	        boolean flag16, boolean flag17, boolean flag18, boolean flag19,
	        boolean flag20, boolean flag21) {
		this(false, false, false, false, false, false, false, false, false, false,
		        false, false, false, false, false, false, false, false, false, false,
		        false);
		// Four ints per scene id 0..9 (id 10 is never recorded).
		unlockTable = new int[40];
		// Text ids of the two PDA panel actions: pick a unit, and hint (text 24).
		menuOptions = new int[] {11, 24};
	}

	public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3,
	        boolean flag4, boolean flag5, boolean flag6, boolean flag7,
	        boolean flag8, boolean flag9, boolean flag10, boolean flag11,
	        boolean flag12, boolean flag13, boolean flag14, boolean flag15,
	        boolean flag16, boolean flag17, boolean flag18, boolean flag19,
	        boolean flag20, boolean flag21, boolean flag22, boolean flag23,
	        boolean flag24, boolean flag25) {
		this(false, false, false, false, false, false, false, false, false, false,
		        false, false, false, false, false, false, false, false, false, false,
		        false, false, false);
	}

    // Each array lists key-state slots; true if any of them was hit in the last snapshot.
    public final boolean anyHit(final int[] keys) {
        for (int i = 0; i < keys.length; ++i) {
            if (this.isKeyHit(keys[i])) {
                return true;
            }
        }
        return false;
    }

    // Like anyHit, but true while a listed key is still held down.
    public final boolean anyDown(final int[] keys) {
        for (int i = 0; i < keys.length; ++i) {
            if (this.isKeyDown(keys[i])) {
                return true;
            }
        }
        return false;
    }

    // The key slot is down in the last snapshot: pressed (bit 1) and not released (bit 2).
    public final boolean isKeyDown(final int key) {
        return (this.lastKeyStates[key] & 3) == 1;
    }

    // Clears every live key state, so keys pressed while loading or paused are dropped.
    public final void clearKeyStates() {
        synchronized (this.keyLock) {
            for (int i = 0; i < this.keyStates.length; ++i) {
                this.keyStates[i] = 0;
            }
        }
    }

    // Stops the cursor: speeds, drift and any forced direction.
    public final void stopCursor() {
        this.cursorSpeedX = 0;
        this.cursorSpeedY = 0;
        this.deltaX = 0;
        this.deltaY = 0;
        this.forcedDirections = 0;
    }

    // True while the cursor is still being steered towards the focus box (see setSteering).
    public final boolean isSteering() {
        return this.forcedDirections != 0;
    }

    // Option flags: 1 sound, 2 vibration.
    public final boolean hasFlag(final int flag) {
        return (this.flagBits & 1 << flag) != 0;
    }

    public final void setFlag(final int flag, final boolean on) {
        if (on) {
            this.flagBits |= 1 << flag;
        }
        else {
            this.flagBits &= ~(1 << flag);
        }
    }

    // timerStops[timer] != 0 holds the time the timer was stopped at; shiftTimers moves both by a pause.
    public static long elapsedTime(final int timer) {
        final long now = (GameScreen.timerStops[timer] != 0L) ? GameScreen.timerStops[timer] : System.currentTimeMillis();
        return now - GameScreen.timerStarts[timer];
    }

    public static void resetTimer(final int timer) {
        GameScreen.timerStarts[timer] = System.currentTimeMillis();
        GameScreen.timerStops[timer] = 0L;
    }

    // Stops the timer where it is; resetTimer starts it again.
    public static void stopTimer(final int timer) {
        GameScreen.timerStops[timer] = System.currentTimeMillis();
    }

    // True once everything in the scene has been found (not a time-out: that is checkTimeUp).
    public final boolean allFound() {
        return this.foundCount() >= this.requiredCount();
    }

    // Text id = chunk << 16 | index in that chunk. Returns the stored array itself.
    public static char[] charsAt(final int id) {
        return GameScreen.textChunks[id >> 16][id & 0xffff];
    }

    public final char[] textOf(final int id) {
        return charsAt(id);
    }

    public final char[] getLabel(final int id) {
        return charsAt(id);
    }

    public static boolean isTextLoaded(final int id) {
        return GameScreen.textChunks != null && GameScreen.textChunks[id >> 16] != null;
    }

    // Softkey caption for mode 0 (left) or 2 (right): the text of the node whose opcode
    // runScript(mode) would act on, or null when there is none.
    private static char[] findText(final int mode) {
        final short[] script = GameScreen.activeTree;
        int node = GameScreen.currentNode;
        while (node != -1) {
            final short op = script[node + (mode + 21)];
            if (op == -3) {
                return null;
            }
            if (op != 0 && (op != -5 || isOptionEnabled(script, GameScreen.currentNode, 1))) {
                return (mode != 0) ? SpriteSet.getSecondaryText(script, node) : SpriteSet.getPrimaryText(script, node);
            }
            node = SpriteSet.getParent(script, node);
        }
        return null;
    }

    // Text nodes keep their objects in the nodeObjects Vector: text at slot 25, wrapped lines at
    // 26, font at 29. Image nodes keep their SpriteSet at slot 25.
    public static char[] readText(final short[] tree, final int node) {
        return (char[]) GameScreen.nodeObjects.elementAt(tree[node + 25]);
    }

    public static void setTextField(final short[] tree, final int node, final char[] text) {
        tree[node + 25] = registerObject(text, tree[node + 25]);
    }

    public static char[][] readTextArray(final short[] tree, final int node) {
        return (char[][]) GameScreen.nodeObjects.elementAt(tree[node + 26]);
    }

    public static void setTextArray(final short[] tree, final int node, final char[][] lines) {
        tree[node + 26] = registerObject(lines, tree[node + 26]);
    }

    public static SpriteSet getFont(final short[] tree, final int node) {
        return (SpriteSet) GameScreen.nodeObjects.elementAt(tree[node + 29]);
    }

    public static void setFont(final short[] tree, final int node, final SpriteSet font) {
        tree[node + 29] = registerObject(font, tree[node + 29]);
    }

    public static SpriteSet readObject(final short[] tree, final int node) {
        return (SpriteSet) GameScreen.nodeObjects.elementAt(tree[node + 25]);
    }

    // Fills every node of a freshly started tree (fonts, sprites, texts) before layout.
    private static void fillNodeTree(final short[] tree, final int node) {
        GameScreen.menuCanvas.fillNode(tree, node);
        if (SpriteSet.hasType(tree, node, 2)) {
            for (int i = 0; i < tree[node + 26]; ++i) {
                fillNodeTree(tree, getLinkTarget(tree, node, i));
            }
        }
    }

    // The graphs of the last .twe file are numbered from its first byte (firstTreeId) on.
    public static void showMenu(final int id) {
        showMenu(id, GameScreen.menuTrees[id - GameScreen.firstTreeId]);
    }

    public final boolean hasPlayer(final int id) {
        return this.players[id] != null;
    }

    // Stops and rewinds every playing player.
    public final void resetPlayers() {
        if (this.playerLock != null) {
            synchronized (this.playerLock) {
                for (int i = 0; i < this.players.length; ++i) {
                    this.setPlayerPaused(i, true);
                }
            }
        }
    }

    // true: pause the playing players and mark them for resuming; false: resume those players.
    // Callers hold playerLock.
    public final void pausePlayers(final boolean pause) {
        for (int i = 0; i < this.players.length; ++i) {
            if (pause) {
                this.setPlayerPaused(i, false);
            }
            else if (this.playerActive[i]) {
                this.playerActive[i] = false;
                this.startPlayer(i, 0);
            }
        }
    }

    // Random int from 0 to max inclusive.
    public static int randomUpTo(final int max) {
        return Math.abs(GameScreen.random.nextInt() % (max + 1));
    }

    // Quick play (quickPlay) keeps its own cell in quickPlayRow/quickPlayCol; the story cell is storyRow/storyCol.
    public final int currentRow() {
        return this.quickPlay ? this.quickPlayRow : this.storyRow;
    }

    public final int currentCol() {
        return this.quickPlay ? this.quickPlayCol : this.storyCol;
    }

    // Game type of a cell: 0 search, 1 power, 2 PDA.
    public final int gameTypeAt(final int row, final int col) {
        return tileData[row][col][1];
    }

    // A cell's mark of type 2 in cellMarks (markCellDone sets 1 for done). Every cell of a step has
    // to be played before the next opens, so no open cell carries it, and the map cursor reaches
    // every open cell, an evidence cell too.
    public final boolean isTileTypeTwo(final int row, final int col) {
        return this.cellMarks[row][col] == 2;
    }

    // Map-link rows of the loaded scene.
    public final int[][] getRows() {
        return mapLinks[this.sceneId];
    }

    // Map-link rows of the scene placed in a cell, loaded or not.
    public final int[][] mapLinksAt(final int row, final int col) {
        return mapLinks[tileData[row][col][0]];
    }

    // A cell is done once markCellDone has set its mark.
    public final boolean isCellDone(final int row, final int col) {
        return this.cellMarks[row][col] != 0;
    }

    // The last chapter, with all its cells done.
    public final boolean isLastChapterDone() {
        return currentRow() == tileData.length - 1 && isChapterDone();
    }

    // Name text id of a scene element, or -1 when it has none.
    public final int objectNameId(final int element) {
        return this.sceneSprites.nameIndex(objectFrame(element));
    }

    // Element word: kind << 24 | layer map << 16 | layer << 12 | index.
    public final int objectCode(final int i) {
        return this.objectStates[i];
    }

    // Plays animation anim on the cursor layer; loops -1 repeats it, 0 plays it once.
    public final void setCursorAnimation(final int anim, final int loops) {
        this.cursorLoops = loops;
        this.cursorLayer.setAnimation(anim, this.cursorLoops, 0, true);
    }

    // Phase 6 leads to the chapter's closing text (phase 7 via state 12); only leaving that text
    // moves on to the next chapter. On the last chapter nothing moves on.
    public final void advanceChapter() {
        if (this.phase == 7 && !isLastChapterDone()) {
            setStoryRow(currentRow() + 1);
            this.storyCol = 0;
            saveGame(-1);
        }
        setHistory(12);
    }

    // Starts the loaded scene: the game-type intro the first time, else play from setup.
    public final void startScene() {
        setState(0);
        setScreen(this.introShown[getGameType()] ? 4 : 3);
    }

    // A new game: fresh progress, saved under the name just set.
    public final void startNewGame() {
        resetSession();
        saveGame(-1);
    }

    // The right softkey opens the pause menu during play and while a message is up.
    public final void tryOpenMenu() {
        if (isKeyHit(22) || isPhase(2)) {
            pushPauseState(6);
        }
    }

    // The MIDlet was paused: play goes to the pause menu now, scene loading does so when done.
    // Only a scene (phase 4) has the pause menu loaded and is where popHistory returns to.
    public final void showPauseMenu() {
        switch (getHistory()) {
            case 7:
                if (this.phase == 4) {
                    pushPauseState(6);
                }
                break;
            case 8:
                pauseRequested = true;
                break;
            default:
                break;
        }
    }

    // Leaves the result panel: quick play ends in the menu, a finished chapter shows its clues,
    // anything else returns to the map.
    public static void handleConfirm() {
        final GameScreen screen = activeCanvas;
        if (screen.quickPlay) {
            screen.setHistory(2);
        } else if (screen.isChapterDone()) {
            screen.setScreen(6);
        } else {
            screen.setHistory(11);
        }
    }

    // Set by markCellDone, which mirrors the same quickPlay split.
    public final boolean isCurrentCellDone() {
        if (this.quickPlay) {
            return this.quickPlayDone != 0;
        }
        return this.cellMarks[currentRow()][currentCol()] != 0;
    }

    // The clock is frozen (cheat #7867, and during the credits).
    public final boolean isClockFrozen() {
        return clockStopped;
    }

    // No one-shot cursor animation (triggerRow) is still running.
    public final boolean isCursorIdle() {
        return this.cursorLoops == -1;
    }

    // One more object of the current cell found.
    public final void addFound() {
        this.foundCounts[currentRow()][currentCol()]++;
    }

    // As in placeRemainingObjects: with fewer unused objects than extra slots, all objects of the scene
    // become available again.
    public final void refillObjectPool(final int[] cards, final int n, final int n2) {
        if (countUnusedObjects(this.sceneId) < getRandomObjectCount()) {
            visitedFlags[this.sceneId] = new boolean[this.objectStates.length];
        }
    }

    public final void closeDialog(final int state) {
        setState(state);
    }

    // Play (re)starts: misses and idle time from before do not count.
    public final void resetClickCount() {
        this.pressCount = 0;
        this.idleMillis = 0L;
    }

    // Clue flags, their chapters and the one-off tips start from zero.
    public final void clearMedalsAndTips() {
        medalStates = new int[19];
        medalChapters = new int[19];
        tipsShown = new int[7];
    }

    // End of load step 1: a fresh session, so that step 10 has rows to read record "a" into.
    public final void initScreen() {
        // $0 of the "press ... to continue" texts: the key that continues.
        this.promptArgs = new char[][] {{'5'}};
        this.playerName = new char[0];
        resetSession();
    }

    // The two softkey caption nodes that layoutSoftkeys places.
    public static void initSoftkeys() {
        leftSoftkeyNode = new short[30];
        rightSoftkeyNode = new short[30];
        initEntryDefault(leftSoftkeyNode, 0, 3, -1, 1);
        initEntryDefault(rightSoftkeyNode, 0, 3, -1, 1);
        setFont(leftSoftkeyNode, 0, softkeyFont);
        setFont(rightSoftkeyNode, 0, softkeyFont);
        setTextArray(leftSoftkeyNode, 0, new char[0][]);
        setTextArray(rightSoftkeyNode, 0, new char[0][]);
        resetSoftkeyLayout(2, 2);
    }

    public final void resetSoftkeyLayout() {
        resetSoftkeyLayout(2, 2);
    }

    // No evidence found for the next six; they return the values under which isMessageShown() is
    // "a message is up" and useHint() only checks the hint budget.
    public final boolean isStageDone() {
        return false;
    }

    public final int currentStep() {
        return 0;
    }

    public final int stepCount() {
        return 0;
    }

    public final boolean isFreeMode() {
        return false;
    }

    public final boolean isMoving() {
        return false;
    }

    public final int moveState() {
        return 0;
    }

    // Ends the hint focus: no trail, and the cursor is drawn and steered normally again.
    public final void endHintFocus() {
        this.focusIndex = -1;
        this.trailCount = 0;
        setSteering(0);
    }

    // Hints left: quick play (quickPlay) keeps its own count, as in setHintsLeft.
    public final int hintsLeft() {
        if (this.quickPlay) {
            return this.quickPlayHints;
        }
        return this.storyHints;
    }

    public final boolean hasHints() {
        return this.hintsLeft() > 0;
    }

    // Softkey labels of the play sub-states: scene type 2 (PDA) has its own set.
    public final void setPlayLabels() {
        if (getGameType() == 2) {
            setPdaLabels();
        } else {
            setSearchLabels();
        }
    }

    // Scene type 2: text 11 ("OK", opens the panel), 9 ("Back", closes it in sub-state 4), 7
    // (right softkey to the menu).
    public final void setPdaLabels() {
        this.primaryLabel = textOf(this.subState == 4 ? 9 : 11);
        this.secondaryLabel = textOf(7);
    }

    // Scene types 0 and 1: the left softkey asks for a hint while any are left.
    public final void setSearchLabels() {
        this.primaryLabel = (this.hintsLeft() > 0 ? textOf(24) : null);
        this.secondaryLabel = textOf(7);
    }

    // medalStates[n]: > 0 earned (medalChapters[n] = row it was earned in), 0 still possible in this
    // attempt, < 0 lost for this attempt.

    public static boolean hasMedal(final int medal) {
        return medalStates[medal] > 0;
    }

    public final void awardMedal(final int medal) {
        medalStates[medal] = 1;
        medalChapters[medal] = currentRow();
        // Same message as the credits use for each award.
        addMessage(textOf(48 + medal), textOf(67 + medal), false, awardSprites, 0);
    }

    public static void loseMedal(final int medal) {
        medalStates[medal] = -1;
    }

    public static void resetMedal(final int medal) {
        medalStates[medal] = 0;
    }

    public static boolean isMedalOpen(final int medal) {
        return medalStates[medal] == 0;
    }

    // One-off tip, shown only while tips are on (tipsEnabled = option texts 27/28).
    public final void showTip(final int tip) {
        if (tipsEnabled && !isTipShown(tip)) {
            tipsShown[tip]++;
            // The tip is text 93 + tip, right after the credit lines 86..92.
            addMessage(null, textOf(93 + tip), false);
        }
    }

    // A find in a row: raises the combo that scores 5 + 5 * combo and unlocks slot 1 at 5.
    public final void raiseCombo() {
        this.combo++;
    }

    // A miss ends the combo.
    public final void resetCombo() {
        this.combo = 0;
    }

    public final void clearMessages() {
        this.queuedMessages = 0;
        this.busy = false;
    }

    // Nothing queued in the message ring.
    public final boolean isMessageQueueEmpty() {
        return this.queuedMessages == 0;
    }

    // showNextMessage sets messagePhase to 6 and updateMessage returns it to 0 once the delay has
    // run out; only then may the message be skipped.
    public final boolean canSkipMessage() {
        return this.messagePhase == 0;
    }

    // A new status text starts unscrolled and waits a second (timer 2) before scrolling.
    public final void resetStatusScroll() {
        this.scrollOffset = 0;
        resetTimer(2);
    }

    // Hides the left caption while a chained message is up.
    public final void clearPrimaryLabel() {
        this.primaryLabel = null;
    }

    // Puts primaryLabel/secondaryLabel on the two softkey nodes and lays them out again.
    public final void refreshSoftkeys() {
        leftLabel = this.primaryLabel;
        rightLabel = this.secondaryLabel;
        setTextArray(leftSoftkeyNode, 0, (leftLabel == null ? new char[0][] : new char[][] {leftLabel}));
        setTextArray(rightSoftkeyNode, 0, (rightLabel == null ? new char[0][] : new char[][] {rightLabel}));
        layoutSoftkeys();
    }

    // Full count of the current cell, worked out as updateState does for a finished type-1 cell.
    public final int requiredCount() {
        final int row = currentRow();
        final int col = currentCol();
        if (tileData[row][col][1] != 2) {
            return tileData[row][col][2];
        }
        return countMatchingTiles(row, col);
    }

    // Found so far in the current cell.
    public final int foundCount() {
        return foundCountAt(currentRow(), currentCol());
    }

    private void drawSoftkeys(Graphics graphics) {
        drawNodeTree(graphics, leftSoftkeyNode);
        drawNodeTree(graphics, rightSoftkeyNode);
    }

    // Split view: the flat colour shows through any row the two halves leave uncovered.
    private void drawBackdrop(Graphics graphics) {
        graphics.setColor(663081);
        graphics.setClip(0, 0, this.width, this.height);
        graphics.fillRect(0, 0, this.width, this.height);
    }

    public final boolean hasMultipleLanguages() {
        return getLanguageCount() > 1;
    }

    public static void setLanguage(final int language) {
        languageIndex = language;
    }

    // Starting over also drops the clue/medal marks and the tip counters (record "a" statics).
    public static void resetMedalsAndTips() {
        medalStates = new int[19];
        medalChapters = new int[19];
        tipsShown = new int[7];
    }

    // A PDA unit is selected.
    public final boolean hasSelectedUnit() {
        return this.selectedSlot != -1;
    }

    // A hint focus is running.
    public final boolean hasHintFocus() {
        return this.focusIndex != -1;
    }

    // A found element is still fading out.
    public final boolean isFadingOut() {
        return this.fadingObject != -1;
    }

    // The cursor is being steered towards a hint (setSteering); it may then move twice as fast.
    public final boolean isCursorSteered() {
        return this.forcedDirections != 0;
    }

    // A highlight fade is running.
    public final boolean isHighlighting() {
        return this.highlightedObject != -1;
    }

    // Bits 16-23 of an element word hold its objectAnims index, 255 for none.
    public final boolean hasOwnLayer(final int element) {
        return (element >> 16 & 0xff) != 255;
    }

    // The text chunk is loaded (0 start-up, 1 menus, 2 play).
    public final boolean hasTextChunk(final int chunk) {
        return textChunks[chunk] != null;
    }

    public final void dropTextChunk(final int chunk) {
        textChunks[chunk] = null;
    }

    // Demo build (JAD UNITYDEMOMODE): no saving.
    public final boolean isDemo() {
        return this.demoMode;
    }

    // No language chosen yet (leaveState ignores the result).
    public final boolean isLanguageUnset() {
        return languageIndex == -1;
    }

    // A new layout replaces the elements, so a hint focus on the old ones is dropped.
    public final void clearHintFocus() {
        this.focusIndex = -1;
        this.trailCount = 0;
    }
}
