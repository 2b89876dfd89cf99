package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * The constructors with only boolean parameters differ by argument count alone; each passes false
 * to another overload and never reads its flags. A body runs after the constructor it delegates
 * to, so its field values win.
 */
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
	volatile int pendingTick;
	public static final String[] labels;
	public static final String[][] textTable;
	public static final int[][][] frameData;
	public static final int[] frameCounts;
	public static final int[] speeds;
	public static final int[] flagTable;
	public static final short[][][] tileData;
	public static final int[][] colorTable;
	public static final int[] flagIds;
	private static GameScreen instance;
	private static GameScreen instance2;
	private static boolean pauseRequested;
	private static GameScreen activeCanvas;
	private static boolean ready;
	private static int[] scoreValues;
	private static char[] textBuffer2;
	private static int[][] valueGrid;
	private static short[] blockData;
	private static int[][] actorFlags;
	private static int[][] actorStates;
	private static int pendingAction;
	private static int gridScale;
	private static int menuSpacing;
	private static int currentNode;
	private static int menuMargin;
	public static long[] elapsedTimes;
	public static long[] durations;
	public static boolean stateFlag;
	public static boolean[][] visitedFlags;
	public static int[] currentItem;
	public static int[] itemSlots;
	public static boolean wasHidden;
	public static SpriteSet awardSprites;
	static short[][] animationFrames;
	protected int frameIndex;
	private Object lock;
	private boolean dirty3;
	private int selectedIndex;
	private int[] anchorX;
	private byte[] buffer;
	private SpriteSet cursorSprite;
	private int comboCount;
	private boolean dirty;
	private boolean ended;
	private byte[] byteBuffer2;
	private int[] history;
	private boolean pendingFlag;
	private Vector dialKeys;
	private int selectedIndex2;
	private int textLeft;
	private int textHeight;
	private int cursorX3;
	private boolean textFlag;
	private char[][] textLines;
	private char[] textChars;
	private SpriteSet font;
	private int cursorX;
	private long lastUpdateTime;
	private int bonusCount;
	private int fadeLevel;
	private int actorCount;
	private int clipX;
	private boolean bold;
	private boolean autoSave;
	private int cursor;
	private int lifeCount;
	private int boundX;
	private int bonusLevel2;
	private int historyIndex;
	private int maxLineLength;
	private int flagBits;
	public long gameSeed;
	public byte[][] boardBytes;
	public int[] activeUnits;
	public int activeCount;
	public SpriteSet buttonSprites;
	public int originX;
	public int originY;
	public char[][] bodyTexts;
	public char[][] titleTexts;
	public boolean[] boldFlags;
	public SpriteSet[] fonts;
	public int[] fontOffsets;
	public Player[] players;
	public int[] markers;
	public int width;
	public int height;
	byte[] dataBytes;
	SpriteSet tileMap;
	SpriteSet currentLayer;
	int alphas[];
	int offsetX;
	int offsetY;
	int canvasWidth;
	int cameraOffset;
	long deadline;
	int activeTrack;
	int blockTimer;
	int fadeTarget;
	int focusX;
	int focusY;
	int boundH;
	int anchorB;
	int boundW;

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
		dirty3 = true;
	}

	public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3,
	        boolean flag4, boolean flag5, boolean flag6, boolean flag7,
	        boolean flag8, boolean flag9, boolean flag10, boolean flag11,
	        boolean flag12, boolean flag13, boolean flag14, boolean flag15) {
		this(false, false, false, false, false, false, false, false, false, false);
	}

	public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3) {
		this(false, false, false);
		cursorX = 15;
	}

	public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3,
	        boolean flag4, boolean flag5, boolean flag6, boolean flag7) {
		this(false, false, false, false);
	}

	public final void paintMapDefault(Graphics graphics, int x, int y) {
		paintMap(graphics, x, y, 2);
	}

	public static void setScores(int[] scores) {
		// The array is kept by reference, so later changes by the caller show here.
		scoreValues = scores;
		gridScale = 0;
	}

	public final void hideNotify() {
		// The flag is set before suspending, so code run by suspendGame already sees it.
		wasHidden = true;
		suspendGame();
	}

	public final void playIntro() {
		applyLabels(labels, 1);
	}

	public final void allocateBuffers() {
		// The two 23-byte buffers and the lock are replaced together, so each call drops what was
		// held before.
		buffer = new byte[23];
		byteBuffer2 = new byte[23];
		lock = new Object();
	}

	public GameScreen() {
		this(false);
		lastUpdateTime = -1;
	}

	public static void vibrate2(int duration) {
		Display.getDisplay(MidletHolder.midlet).vibrate(duration);
	}

	public final int getPosX() {
		// Frame size in 12-bit fixed point; for example, 16 becomes 65536.
		return tileMap.frameHeight(0) << 12;
	}

	public final int getPosY() {
		return tileMap.frameWidth(0) << 12;
	}

	public final int getCellValue() {
		return tileValueAt(currentRow(), currentCol());
	}

	final int getCellFlags() {
		return tileData[currentRow()][currentCol()][5];
	}

	public final int getCellType() {
		return tileData[currentRow()][currentCol()][3];
	}

	public final int getSpeed() {
		return speeds[currentRow()];
	}

	public final boolean isPassable() {
		return allRowsFilled(currentRow());
	}

	private byte getCell(int row, int col) {
		return boardBytes[row][col];
	}

	public static int getLinkTarget(short[] shorts, int base, int slot) {
		// Reads the slot array at base + 30 that setLinks fills.
		return shorts[base + 30 + slot];
	}

	public static void setSlot(short[] shorts, int base, int value) {
		shorts[base + 27] = (short) value;
	}

	public static void initEntry(short[] shorts, int base, int kind, int x, int y,
	        int first, int second) {
		SpriteSet.initNode(shorts, base, 2, x, y);
		shorts[base + 25] = (short) first;
		shorts[base + 26] = (short) second;
	}

	public static void initEntryDefault(short[] shorts, int base, int kind, int x,
	        int y) {
		SpriteSet.initNode(shorts, base, kind, x, y);
		// -1 at offsets 25, 26 and 29 marks those entries as unset, while offset 27, the one
		// setSlot writes, starts at 3.
		shorts[base + 25] = -1;
		shorts[base + 26] = -1;
		shorts[base + 27] = 3;
		shorts[base + 29] = -1;
	}

	public static void resolveSlot(short[] shorts, int base, SpriteSet sprites) {
		// Replaces the stored value with the result of registerObject, so a second call on the
		// same entry would register that result again.
		shorts[base + 25] = registerObject(sprites, shorts[base + 25]);
	}

	public static final DataInputStream openResource(String string) {
		// Class.getResourceAsStream resolves a name without a leading slash relative to the
		// class's package, so names should be absolute. A missing resource gives null, and the
		// DataInputStream then fails on its first read, not here.
		InputStream inputstream = string.getClass().getResourceAsStream(string);
		return new DataInputStream(inputstream);
	}

	public final int[] getPosition() {
		// The same anchorX array is filled and returned on every call, so a caller holding the
		// result sees it overwritten by the next call.
		currentLayer.getFrameSet().getFrameBounds(currentLayer.animState[1], anchorX);
		// Frame bounds are in pixels, so the fixed offsets and focus are shifted down by 12 before
		// adding.
		anchorX[0] +=  (getOffsetX() + (focusX >> 12));
		anchorX[1] +=  (getOffsetY() + (focusY >> 12));
		return anchorX;
	}

	public final void setPosition(int x, int y) {
		// The row and column are reset before the layer bounds are read and the focus is moved.
		setRowCol(0, -1);
		
		SpriteSet layer = currentLayer;
		int[] anchor = anchorX;
		int index = layer.animState[1];
		layer.getFrameSet().getFrameBounds(index, anchor);


		// focusX and focusY stay in 12-bit fixed point; boundW and boundH convert the frame width
		// and height to the same scale.
		focusX = x;
		focusY = y;
		boundW = anchorX[2] << 12;
		boundH = anchorX[3] << 12;
		clearInputState();
		dirty = true;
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
		ended = false;
		buttonSprites = null;
	}

	public GameScreen(boolean flag0, boolean flag1, boolean flag2, boolean flag3,
	        boolean flag4, boolean flag5, boolean flag6, boolean flag7,
	        boolean flag8, boolean flag9, boolean flag10) {
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
	}

	public final void setViewport(final int x, final int y, final int width, final int height) {
		// Scroll offsets go back to zero, and width and height are stored in 12-bit fixed point,
		// as updateViewport passes them.
		offsetX = 0;
		offsetY = 0;
		canvasWidth = width;
		cameraOffset = height;
	}

	public final void setCurrentLayer(SpriteSet layer) {
		currentLayer = layer;
		// -1 is passed as the cursor argument to setAnimation.
		cursor = -1;
		layer.setAnimation(0, cursor, 0, true);
	}

	private static void initSprite(short[] shorts, int base) {
		int size = SpriteSet.nodeSize(shorts, base);
		drawNode(shorts, base, SpriteSet.nodeGraphics(shorts, base), size, size);
	}

	private void enqueue(int unit) {
		// Capacity is the length of activeUnits; one entry past it throws
		// ArrayIndexOutOfBoundsException.
		activeUnits[activeCount++] = unit;
	}

	public final void clearCell() {
		final int cx = currentRow();
		final int cy = currentCol();
		boardBytes[cx][cy] = 0;
	}

	public final void setBoundX(int levelH) {
		boundX = levelH;
		// lifeCount only grows; it keeps the highest row reached.
		lifeCount = Math.max(lifeCount, currentRow());
	}

	public final void addLine(String string) {
		dialKeys.addElement(string);
		// maxLineLength counts characters, not pixels.
		maxLineLength = Math.max(string.length(), maxLineLength);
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
		activeTrack = -1;
		anchorB = -1;
	}

	public final void pushHistory(int value) {
		// Overwrites the current slot without moving historyIndex; both callbacks get the old and
		// new values, in opposite order.
		int previous = history[historyIndex];
		history[historyIndex] = value;
		onHistoryReplaced(previous, value);
		onHistoryPushed(value, previous);
	}

	public final int getHistory() {
		return history[historyIndex];
	}

	public final int getOffsetX() {
		return offsetX >> 12;
	}

	public final int getOffsetY() {
		return offsetY >> 12;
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

	private int getRowSize(int row) {
		return currentMapLinks()[row][13];
	}

	private int getRowId(int row) {
		return currentMapLinks()[row][0];
	}

	private int getRowType(int row) {
		return currentMapLinks()[row][2];
	}

	public static void loadStage(int id, short[] prev) {
		// The old script is cleared before the new stage starts.
		clearScript();
		startScript(id, prev);
	}

	public final int getTimeMs(int col) {
		// The stored value is in seconds; for example, 3 becomes 3000 ms.
		return tileData[currentRow()][col][4] * 1000;
	}

	public Player getPlayer(int index) {
		return players[index];
	}

	public static char[][] wrapText(SpriteSet sprites, char[] cs, int maxWidth) {
		return splitLines(sprites, cs, maxWidth);
	}

	public GameScreen(boolean flag0, boolean flag1, boolean flag2) {
		this(false, false);
	}

	// Messages are kept in a ring of five slots.
	public final void addMessage(char[] cs, char[] body, boolean bool) {
		// The index advances before writing, so the newest message always sits at fadeTarget, and
		// the sixth message overwrites the first.
		fadeTarget = (fadeTarget + 1) % 5;
		bodyTexts[fadeTarget] = body;
		// Clears the title, font and offset so the slot does not keep data from an older message.
		titleTexts[fadeTarget] = null;
		boldFlags[fadeTarget] = false;
		fonts[fadeTarget] = null;
		fontOffsets[fadeTarget] = -1;
		// Counts stored messages up to the ring size of five.
		blockTimer = Math.min(blockTimer + 1, 5);
	}

	public final void addMessage(char[] cs, char[] body, boolean bool,
	        SpriteSet sprites, int i) {
		fadeTarget = (fadeTarget + 1) % 5;
		bodyTexts[fadeTarget] = body;
		titleTexts[fadeTarget] = cs;
		boldFlags[fadeTarget] = false;
		fonts[fadeTarget] = sprites;
		fontOffsets[fadeTarget] = i;
		blockTimer = Math.min(blockTimer + 1, 5);
	}

	protected final void updateViewport() {
		// The shift binds looser than the subtractions, so the whole remaining height is converted
		// to fixed point. The viewport must be set before the next line reads canvasWidth and
		// cameraOffset.
		setViewport(0, 0, getWidth() << 12, height - buttonSprites.frameHeight(5) - buttonSprites.frameHeight(4) << 12);
		// Centres the focus at half the viewport in fixed point; for example, a width of 240
		// pixels is 983040, and half of it, 491520, is 120 pixels.
		setPosition(canvasWidth >> 1, cameraOffset >> 1);
	}

	private void layoutText(char[] cs) {
		int[] is = new int[4];
		buttonSprites.getRect(is, 19, 16);
		int left = textLeft + is[0];
		buttonSprites.getRect(is, 21, 16);
		// The available width runs from left to the x of button frame 21, plus one pixel.
		int available = width + is[0] - left + 1;
		textChars = cs;
		textLines = wrapText(font, cs, available);
		// The height in pixels is the line count times the font line height.
		textHeight = textLines.length * font.lineHeight();
	}

	public final void setAlpha(int id, int alpha) {
		// Keeps the low 24 bits and replaces the top byte, and alpha bits above 8 are shifted out;
		// for example, alpha 128 on 0x00FF0000 gives 0x80FF0000.
		alphas[id] = (alphas[id] & 16777215 | alpha << 24);
	}

	private char[] buildLabel(int id) {
		final int textIdA = currentMapLinks()[id][5];
		final int textIdB = currentMapLinks()[id][0];
		return joinText(textOf(textIdA), new char[][] { textOf(textIdB) });
	}

	public static GameScreen getInstance() {
		return instance2;
	}

	public static int getLevel2() {
		return currentNode;
	}

	public static final int drawText(final Graphics graphics, final char[][] lineSets,
	        final int lineIndex, final int lineCount, final SpriteSet font, final int spacing,
	        final int containerWidth, final int maxWidth, final int align) {
		return drawTextLines(graphics, lineSets, 0, lineCount, font, spacing, containerWidth, maxWidth, align);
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
		final char[][] lineSets = splitLines(font, text, maxWidth);
		return drawText(graphics, lineSets, 0, lineSets.length, font, spacing, containerWidth, 0, textAlign);
	}

	// The top byte is always 1; the first argument is not used.
	static int packColor(int kind, int high, int mid, int low) {
		// high fills bits 16 to 23, mid keeps only its low 4 bits at 12 to 15, and low keeps 12
		// bits, so the fields never overlap; for example, high 0x12, mid 0x3 and low 0x456 give
		// 0x01123456.
		return 1 << 24 & ~16777215 | high << 16 & 16711680 | mid << 12 & 61440 | low & 4095;
	}

	public static void setLinks(short[] shorts, int parent, int slot, int child) {
		shorts[parent + 30 + slot] = (short) child;
		// Keeps the link two-way: the parent's slot array starts at parent + 30, and the child
		// records its parent at +9 and the slot index at +10.
		shorts[child + 9] = (short) parent;
		shorts[child + 10] = (short) slot;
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
		deadline = -1;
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
		elapsedTimes = new long[count];
		durations = new long[count];
	}

	public static Image loadImage(final String string) {
		try {
			// Any failure, including a missing file, yields null, so callers must check the
			// result.
			return Image.createImage(string);
		} catch (final Exception e) {
			return null;
		}
	}

	public final SpriteSet getMapLayer() {
		return cursorSprite;
	}

	public static void resetCounters(final int first, final int second) {
		// Spacing and margin are both set before the header and footer are drawn.
		menuSpacing = menuMargin = 2;
		drawHeaderFooter();
	}

	public static void clearCache() {
		// The script is cleared and the cached frames dropped before initAssets loads again.
		clearScript();
		animationFrames = null;
		initAssets();
	}

	public static void initFonts() {
		instance.mainCaption = findText(0);
		instance.subCaption = findText(2);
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
		dataBytes = new byte[0];
		gameSeed = -1L;
		pendingTick = 0;
	}

	private static void drawSprite(Graphics graphics, short[] shorts) {
		short x = shorts[3];
		short y = shorts[4];
		// x and y are read before drawing, and the restore uses those saved values, so the
		// translation stays balanced even if drawNode changes the array.
		graphics.translate(x, y);
		int negY = -y;
		drawNode(shorts, 0, graphics, shorts[5], shorts[6]);
		graphics.translate(-x, negY);
	}

	public final void drawString(String string, int x, boolean first,
	        boolean second, boolean third, int mode) {
		drawChars(string.toCharArray(), x, first, false, third, 0);
	}

	private static <T extends Throwable> RuntimeException rethrow(final Throwable e) throws T {
		// The unchecked cast lets T be inferred as an unchecked type, so a checked exception can
		// be thrown without declaring it.
		throw (T) e;
	}
}
