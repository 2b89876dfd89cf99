package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Canvas that draws the tiled boxes, dialog, status bar and wrapped text, and dispatches screen
 * events and actions. The static tables are shared by every instance.
 */
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    /**
     * Volatile so a change made on one thread is seen by the others without locking.
     */
    volatile boolean running;
    public static final String[] labels;
    public static final String[][] textTable;
    public static final int[][][] frameData;
    public static final int[] frameCounts;
    public static final int[] flagTable;
    public static final short[][][] tileData;
    public static final int[][][][] animFrames2;
    public static final int[][] cellTypes;
    public static final int[] hudPositions;
    public static final int[] flagIds;
    public char[][] charGrid;
    private static char[][] charTableStatic;
    private static int[] charWidths;
    private static char[] buffer2;
    private static GameScreen activeInstance;
    private static GameScreen instance2;
    private static char[] textBuffer2;
    private static short[] commandBuffer;
    private static int[] goalValues;
    private static int pendingAction;
    /**
     * -1 means no screen has been entered yet; handleAction case 1 then starts loading instead of
     * loading stage 1.
     */
    private static int currentScreen = -1;
    public static long[] elapsedTimes;
    public static boolean[][] visitedFlags;
    public static int[] currentItem;
    public static boolean sessionActive;
    public static SpriteSet bubbleSprites;
    private boolean dirty3;
    private SpriteSet cursorSprite;
    private int phase;
    private int[] history;
    private boolean canAct;
    private int cursorX3;
    private char[] charBuffer;
    private SpriteSet font;
    private int bodyHeight;
    private int cursorX;
    private Image cachedImage;
    private int clipRight;
    private int clipBottom;
    private int firstLine;
    private int highlight;
    private char[][] dialogLines;
    private int animFrame;
    private int actorCount;
    private int clipX;
    private int cursorY;
    public SpriteSet characterSprites;
    public long gameSeed;
    public byte[][] boardBytes;
    public int elapsedMs;
    public int[][] actorLayout;
    public SpriteSet borderSprite;
    public SpriteSet buttonSprites;
    public SpriteSet backdrop;
    public SpriteSet dialogSprite;
    public char[] textBufferA;
    public char[] textBufferB;
    public int fieldA;
    public int fieldB;
    public int hintId;
    public int bubbleX;
    public SpriteSet[] fonts;
    public int width;
    public int height;
    byte[] byteBuffer;
    SpriteSet tileMap;
    SpriteSet currentLayer;
    SpriteSet[] layerMaps;
    int[] intTable;
    int[] alphas;
    int blockTimer;
    int carried;

    private void drawBoard(final Graphics graphics, final boolean b) {
        this.backdrop.drawFrame(graphics, 0, (this.width - this.backdrop.frameWidth(0)) / 2, (this.height - this.backdrop.frameHeight(0)) / 2, 0);
        int[][] array;
        if (!b) {
            array = animFrames2[this.currentRow()][this.currentCol()];
        }
        else {
            // When b is set, the first entry of the last row is used instead of the current cell's
            // entry.
            array = animFrames2[animFrames2.length - 1][0];
        }
        if (array != null) {
            // Rows are picked by bodyHeight; column 0 is the character frame and column 2 the
            // placement flag.
            final int n = array[this.bodyHeight][0];
            final int n2 = array[this.bodyHeight][2];
            // Default layout: character at (20,20), box top 20 below the character.
            int n5 = 20 + this.characterSprites.frameHeight(n + 0) + 20;
            int n6 = 20;
            int n7 = 20;
            // Placement 1 puts the character at the bottom-right, 20 from the edges, with the box
            // above it.
            if (n2 == 1) {
                n7 = this.width - this.characterSprites.frameWidth(n + 0) - 20;
                n6 = this.height - this.characterSprites.frameHeight(n + 0) - 20;
                // Box sits 20 above the character and uses clipBottom as it stands before
                // drawDialog runs, which may then recompute it.
                n5 = n6 - 20 - this.clipBottom;
            }
            this.characterSprites.drawFrame(graphics, n + 0, n7, n6, 0);
            this.drawDialog(graphics, this.cursorX, n5);
            graphics.setClip(0, 0, this.width, this.height);
            // Anchor 3 is HCENTER|VCENTER, so the text block is centered on the box's middle. The
            // gap of 2 must match the line spacing used for the box height in drawDialog.
            drawLines(graphics, this.dialogLines, this.firstLine, this.firstLine + this.highlight, this.font, this.cursorX + this.clipRight / 2, n5 + this.clipBottom / 2, 2, 3);
        }
    }
    
    /**
     * Tiled box with corners 0-3, left/right edges 4/5, top/bottom edges 6/7 and fill 8, at (n,
     * n2).
     */
    private void drawDialog(final Graphics graphics, final int n, final int n2) {
        // clipRight and clipBottom are offsets of the right column and bottom row from the box
        // origin. The inner width leaves out both side edges.
        final int n3 = this.clipRight - this.dialogSprite.frameWidth(4) - this.dialogSprite.frameWidth(5);
        final int n4 = this.dialogSprite.frameHeight(6);
        final int n5 = this.dialogSprite.frameHeight(7);
        if (this.phase == 10 || this.phase == 2) {
            // Box height is recomputed only in phases 10 and 2; other phases keep the last height.
            // The "-2" matches drawLines, which adds no gap after the last line. Example: edge
            // heights 4 and 4, line height 10, 3 lines gives 8 + 3*12 - 2 = 42.
            this.clipBottom = n4 + n5 + this.highlight * (this.font.lineHeight() + 2) - 2;
        }
        final int n6 = this.clipBottom - this.dialogSprite.frameHeight(6) - this.dialogSprite.frameHeight(7);
        this.dialogSprite.drawFrame(graphics, 0, n, n2, 0);
        this.dialogSprite.drawFrame(graphics, 1, n + this.clipRight, n2, 0);
        this.dialogSprite.drawFrame(graphics, 2, n, n2 + this.clipBottom, 0);
        this.dialogSprite.drawFrame(graphics, 3, n + this.clipRight, n2 + this.clipBottom, 0);
        final int n7 = n + this.dialogSprite.frameWidth(4);
        final int n9 = n2 + this.dialogSprite.frameHeight(6);
        graphics.setClip(n7, n2, n3, this.clipBottom);
        for (int i = 0; i < n3; i += this.dialogSprite.frameWidth(6)) {
            this.dialogSprite.drawFrame(graphics, 6, n7 + i, n2, 0);
            this.dialogSprite.drawFrame(graphics, 7, n7 + i, n2 + this.clipBottom, 0);
        }
        graphics.setClip(n, n9, this.clipRight, n6);
        for (int j = 0; j < n6; j += this.dialogSprite.frameHeight(4)) {
            this.dialogSprite.drawFrame(graphics, 4, n, n9 + j, 0);
            this.dialogSprite.drawFrame(graphics, 5, n + this.clipRight, n9 + j, 0);
        }
        int k = 0;
        while (k < n6) {
            for (int l = 0; l < n3; l += this.dialogSprite.frameWidth(8)) {
                this.dialogSprite.drawFrame(graphics, 8, n7 + l, n9 + k, 0);
            }
            k += this.dialogSprite.frameHeight(8);
        }
        graphics.setClip(0, 0, this.width, this.height);
    }

    public final void drawBubbleBar(final Graphics graphics) {
        bubbleSprites.drawFrame(graphics, 0, this.bubbleX, this.hintId, 0);
        int n = this.bubbleX + bubbleSprites.frameWidth(0);
        final int a = bubbleSprites.frameWidth(1);
        final int a2 = bubbleSprites.frameWidth(2);
        while (n <= this.bubbleX + this.fieldB - a2) {
            bubbleSprites.drawFrame(graphics, 1, n, this.hintId, 0);
            n += a;
        }
        bubbleSprites.drawFrame(graphics, 2, this.bubbleX + this.fieldB, this.hintId, 0);
        int i = this.hintId + bubbleSprites.frameHeight(0);
        final int b = bubbleSprites.frameHeight(6);
        graphics.setClip(this.bubbleX, this.hintId, this.fieldB, this.fieldA - b);
        while (i <= this.hintId + this.fieldA - b) {
            bubbleSprites.drawFrame(graphics, 3, this.bubbleX, i, 0);
            int j = this.bubbleX + bubbleSprites.frameWidth(3);
            int a3 = bubbleSprites.frameWidth(5);
            while (j <= this.bubbleX + this.fieldB - a3) {
                bubbleSprites.drawFrame(graphics, 4, j, i, 0);
                j += a;
            }
            bubbleSprites.drawFrame(graphics, 5, this.bubbleX + this.fieldB, i, 0);
            i += bubbleSprites.frameHeight(3);
        }
        graphics.setClip(0, 0, this.width, this.height);
        bubbleSprites.drawFrame(graphics, 6, this.bubbleX, this.hintId + this.fieldA, 0);
        int k = this.bubbleX + bubbleSprites.frameWidth(6);
        final int a4 = bubbleSprites.frameWidth(7);
        final int a5 = bubbleSprites.frameWidth(8);
        while (k <= this.bubbleX + this.fieldB - a5) {
            bubbleSprites.drawFrame(graphics, 7, k, this.hintId + this.fieldA, 0);
            k += a4;
        }
        bubbleSprites.drawFrame(graphics, 8, this.bubbleX + this.fieldB, this.hintId + this.fieldA, 0);
    }

    protected final void drawStatusBar(final Graphics graphics, final boolean b) {
        final int n = this.height;
        if (this.statusBarMode() == 1) {
            final int n5 = this.height - buttonSprites.frameHeight(5) - buttonSprites.frameHeight(4);
            // Separator line when the remaining space does not split evenly
            if (n5 != (n5 - buttonSprites.frameHeight(18)) / 2 * 2 + buttonSprites.frameHeight(18)) {
                graphics.setColor(0x223840);
                graphics.drawLine(0, n - buttonSprites.frameHeight(4) - 1, this.width, n - buttonSprites.frameHeight(4) - 1);
            }
        }
        for (int i = 0; i < this.width; i += buttonSprites.frameWidth(4)) {
            buttonSprites.drawFrame(graphics, 4, i, n, 0);
        }
        if (b) {
            final int speed = this.getSpeed();
            int n2 = buttonSprites.frameWidth(16);
            // Pips are centered with a 1-pixel gap between them. Example: 5 pips 6 wide span 5*7-1
            // = 34, starting at (width-34)/2.
            int n3 = (this.width - (speed * (n2 + 1) - 1)) / 2;
            // Pips are vertically centered on the bar of frame 4 tiles.
            final int n4 = this.height - buttonSprites.frameHeight(4) / 2;
            for (int j = 0; j < speed; ++j) {
                // Pips below actionsLeft use frame 16; the rest use frame 17.
                if (j < this.actionsLeft()) {
                    buttonSprites.drawFrame(graphics, 16, n3, n4, 0);
                }
                else {
                    buttonSprites.drawFrame(graphics, 17, n3, n4, 0);
                }
                n3 += n2 + 1;
            }
        }
    }
    
    private void drawTrack(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        graphics.setColor(0x15232F);
        graphics.fillRect(n + buttonSprites.frameWidth(19), 0, n3 - buttonSprites.frameWidth(19) - buttonSprites.frameWidth(21), n4 - buttonSprites.frameHeight(20));
        // The caller's clip is saved here and restored at the end, so the tiling clips do not leak
        // out.
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        int i = 0;
        graphics.setClip(n, 0, n3, n4 - buttonSprites.frameHeight(24));
        while (i < n4 - buttonSprites.frameHeight(24)) {
            buttonSprites.drawFrame(graphics, 19, n, i, 0);
            buttonSprites.drawFrame(graphics, 21, n + n3, i, 0);
            i += buttonSprites.frameHeight(19);
        }
        graphics.setClip(n, 0, n3, n4);
        buttonSprites.drawFrame(graphics, 24, n, 0 + n4, 0);
        buttonSprites.drawFrame(graphics, 22, n + n3, n4 + 0, 0);
        graphics.setClip(n, 0, n3 - buttonSprites.frameWidth(22), n4);
        for (int j = n + buttonSprites.frameWidth(24); j < n + n3 - buttonSprites.frameWidth(22); j += buttonSprites.frameWidth(20)) {
            buttonSprites.drawFrame(graphics, 20, j, 0 + n4, 0);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Draws a 3x3 tiled box (frames 0-8 in row order) from the current translated origin, n2 wide.
     * Its height is n3 plus the style's frame 2 height, half of which extends above the origin.
     */
    public static void drawFrame(short[] data, final int n, final Graphics graphics, final int n2, final int n3) {
        final SpriteSet r = SpriteSet.frameSpriteOf(data, n);
        final int b = SpriteSet.styleOf(data, n).getSprites().frameHeight(2);
        final int n4 = 0 - b / 2;
        final int n5 = n3 + b;
        final int n6 = n2 - r.frameWidth(3) - r.frameWidth(5);
        final int n7 = n5 - r.frameHeight(1) - r.frameHeight(7);
        r.drawFrame(graphics, 0, 0, n4, 0);
        r.drawFrame(graphics, 2, n2 + 0, n4, 0);
        r.drawFrame(graphics, 6, 0, n4 + n5, 0);
        r.drawFrame(graphics, 8, n2 + 0, n4 + n5, 0);
        final int n9 = 0 + r.frameWidth(3);
        final int n10 = n4 + r.frameHeight(1);
        graphics.setClip(n9, n4, n6, n5);
        for (int i = 0; i < n6; i += r.frameWidth(1)) {
            r.drawFrame(graphics, 1, n9 + i, n4, 0);
            r.drawFrame(graphics, 7, n9 + i, n4 + n5, 0);
        }
        graphics.setClip(0, n10, n2, n7);
        for (int j = 0; j < n7; j += r.frameHeight(3)) {
            r.drawFrame(graphics, 3, 0, n10 + j, 0);
            r.drawFrame(graphics, 5, n2 + 0, n10 + j, 0);
        }
        for (int k = 0; k < n7;) {
            for (int l = 0; l < n6; l += r.frameWidth(4)) {
                r.drawFrame(graphics, 4, n9 + l, n10 + k, 0);
            }
            k += r.frameHeight(4);
        }
        // The clip is left at the box bounds, not the full screen, so callers must reset it before
        // drawing elsewhere.
        graphics.setClip(0, 0, n2, n5);
    }
    
    // Splits text into lines no wider than n, breaking at spaces, newlines and soft-break characters
    public static char[][] wrapLines(final SpriteSet spriteSet, final char[] array, final int n) {
        final int length = array.length;
        final Vector<char[]> vector = new Vector<char[]>();
        // Empty input yields one empty line, which is the input array itself.
        if (length == 0) {
            vector.addElement(array);
        }
        else {
            int i = 0;
            int n2 = 0;
            StringBuffer sb = new StringBuffer();
            int n3 = 0;
            for (int j = 0; j < length; ++j) {
                final char c = array[j];
                int n4 = 0;
                // Newlines and the three soft-break marks are never copied into a line; they only
                // decide where breaks may fall.
                if (c != '\n' && c != '\u0082' && c != '\u200b' && c != '\u00ad') {
                    sb.append(c);
                }
                // A break is considered only at a space, a newline or the last character.
                if (c == ' ' || j == length - 1 || c == '\n') {
                    int length2 = sb.length();
                    // The trailing space is not measured, so a line may end exactly at the limit.
                    if (c == ' ') {
                        --length2;
                    }
                    final char[] value = new char[length2];
                    if (length2 != 0) {
                        sb.getChars(0, length2, value, 0);
                    }
                    if (spriteSet.textWidth(value, 0, length2) > n) {
                        if (n2 == 0) {
                            int n5 = 0;
                            boolean b = false;
                            // No earlier space fits, so scan back for a soft-break mark whose
                            // prefix fits.
                            for (int k = j; k >= i; --k) {
                                if (array[k] == '\u0082' || array[k] == '\u200b' || array[k] == '\u00ad') {
                                    final boolean b2 = array[k] == '\u00ad';
                                    // A soft hyphen break must also leave room for the '-'
                                    // appended after it.
                                    final int n6 = b2 ? (n - spriteSet.textWidth(new char[] { '-' }, 0, 1)) : n;
                                    if (spriteSet.textWidth(value, 0, sb.length() - n5) <= n6) {
                                        sb.setLength(sb.length() - n5);
                                        if (b2) {
                                            sb.append('-');
                                        }
                                        j = k;
                                        b = true;
                                        break;
                                    }
                                }
                                else {
                                    ++n5;
                                }
                            }
                            if (!b) {
                                // With no usable soft break, the word is cut at the first
                                // character that overflows. Example: if 7 characters fit and 8 do
                                // not, 7 are kept and scanning resumes at i + 7.
                                for (int l = 2; l <= sb.length(); ++l) {
                                    if (spriteSet.textWidth(value, 0, l) > n) {
                                        j = i + (l - 1) - 1;
                                        sb.setLength(l - 1);
                                    }
                                }
                            }
                        }
                        else {
                            // Rewind to the last space that still fit; n3 is the buffer length
                            // before that space. Example: "the cat" fits but "the cat sat" does
                            // not, so "the cat" is emitted and scanning resumes at "sat".
                            j = n2;
                            sb.setLength(n3);
                        }
                        n4 = 1;
                    }
                    else if (j == length - 1 || c == '\n') {
                        n4 = 1;
                    }
                    else {
                        // Remember this space as the fallback break. n2 == 0 means no such space
                        // yet.
                        n3 = sb.length() - 1;
                        n2 = j;
                    }
                }
                if (n4 != 0) {
                    final int length3 = sb.length();
                    final char[] value2 = new char[length3];
                    if (length3 != 0) {
                        sb.getChars(0, length3, value2, 0);
                    }
                    sb = new StringBuffer();
                    vector.addElement(value2);
                    // Scanning resumes after the break point, and the remembered space is reset
                    // for the new line.
                    i = j + 1;
                    n3 = (n2 = 0);
                }
            }
        }
        final int size = vector.size();
        final char[][] array2 = new char[size][];
        for (int n7 = 0; n7 < size; ++n7) {
            array2[n7] = vector.elementAt(n7);
        }
        return array2;
    }
    
    // Replaces $0..$9, * and # with entries of array2 (* and # map to 10 and 11); "$$" yields a single '$'
    public static char[] fillTemplate(char[] array, final char[][] array2) {
        // With no replacements, the input array is returned as is.
        if (array2 == null || array2.length <= 0) {
            return array;
        }
        final int length = array.length;
        final StringBuffer sb = new StringBuffer();
        int n2 = 0;
        boolean b = false;
        for (int i = 0; i < length; ++i) {
            final char c = array[i];
            if (c != '$') {
                if ((!b || (c < '0' || c > '9')) && c != '*' && c != '#') {
                    b = false;
                    continue;
                }
                final int n3 = i - 1 - n2;
                if (n3 != 0) {
                    sb.append(array, n2, n3);
                }
                Label_0168: {
                    if (c != '*') {
                        if (c != '#') {
                            // Digits index array2 directly, so a "$d" needs at least d+1 entries;
                            // '*' and '#' need 11 and 12 entries.
                            sb.append(array2[c - '0']);
                            break Label_0168;
                        }
                        sb.append(array2[11]);
                    }
                    else {
                        sb.append(array2[10]);
                    }
                }
                n2 = i + 1;
                b = false;
            }
            else {
                // A second '$' copies text up to and including the first '$' and drops this one,
                // so "$$" becomes "$".
                if (b) {
                    final int n4 = i - n2;
                    if (n4 != 0) {
                        sb.append(array, n2, n4);
                    }
                    n2 = i + 1;
                }
                b = !b;
            }
        }
        // A new array is built only if a substitution or "$$" occurred; otherwise the caller gets
        // the same array back.
        if (n2 != 0) {
            final int n5 = length - n2;
            if (n5 != 0) {
                sb.append(array, n2, n5);
            }
            final char[] dst = new char[sb.length()];
            sb.getChars(0, sb.length(), dst, 0);
            array = dst;
        }
        return array;
    }
    
    // Replaces $0..$9 with entries of array2; "$$" yields a single '$'
    public static char[] fillDigits(char[] array, final char[][] array2) {
        if (array2 == null || array2.length <= 0) {
            return array;
        }
        final int length = array.length;
        final StringBuffer sb = new StringBuffer();
        int n2 = 0;
        boolean b = false;
        for (int i = 0; i < length; ++i) {
            final char c = array[i];
            if (c != '$') {
                // A '$' not followed by a digit or another '$' is kept verbatim.
                if (!b || c < '0' || c > '9') {
                    b = false;
                    continue;
                }
                final int n3 = i - 1 - n2;
                if (n3 != 0) {
                    sb.append(array, n2, n3);
                }
                n2 = i + 1;
                sb.append(array2[c - '0']);
                b = false;
            }
            else {
                if (b) {
                    final int n4 = i - n2;
                    if (n4 != 0) {
                        sb.append(array, n2, n4);
                    }
                    n2 = i + 1;
                }
                b = !b;
            }
        }
        // As in fillTemplate, the same array is returned when nothing was replaced.
        if (n2 != 0) {
            final int n5 = length - n2;
            if (n5 != 0) {
                sb.append(array, n2, n5);
            }
            final char[] dst = new char[sb.length()];
            sb.getChars(0, sb.length(), dst, 0);
            array = dst;
        }
        return array;
    }
    
    /**
     * Draws lines n up to (but not including) length, spaced by the font's line height plus n3.
     * The anchor's vertical bits place the whole block at clipY; the remaining bits go to the
     * font. It returns the block height even when nothing is drawn. If n is not below length, no
     * line is drawn and the result is -n3.
     */
    public static final int drawLines(final Graphics graphics, final char[][] array, int n, int length, final SpriteSet spriteSet, int n2, int clipY, final int n3, int n4) {
        final int n5 = (graphics != null) ? graphics.getClipY() : 0;
        final int n6 = (graphics != null) ? graphics.getClipHeight() : 0;
        final int a_3 = spriteSet.lineHeight();
        if (length > array.length) {
            length = array.length;
        }
        // Vertical anchor bits (TOP, VCENTER, BOTTOM) are handled here, the rest goes to the font
        final int n7 = n4 & 0x32;
        final int n8 = a_3 + n3;
        // Block height is one gap less than count times pitch. Example: 3 lines, line height 10,
        // gap 2 gives pitch 12 and height 3*12-2 = 34. VCENTER then moves up 17 and BOTTOM moves
        // up 34.
        final int n9 = (length - n) * n8 - n3;
        n4 &= 0xFFFFFFCD;
        if (n7 != 32) {
            if (n7 == 2) {
                clipY -= n9 / 2;
            }
        }
        else {
            clipY -= n9;
        }
        while (n < length) {
            // Only lines that overlap the current clip vertically are drawn, so long text inside a
            // clip costs little. With a null Graphics the clip counts as 0 and 0.
            if (clipY > n5 - a_3 && clipY < n5 + n6) {
                spriteSet.drawChars(graphics, array[n], 0, array[n].length, n2, clipY, n4 | 0x10);
            }
            clipY += n8;
            ++n;
        }
        return n9;
    }
    
    private int layoutRow(final short[] array, final int n, final int n2, final int n3, int n4, final boolean b) {
        int i = 0;
        int n5 = 0;
        SpriteSet.setCompact(array, n, b);
        for (short high = array[n + 0x1A]; i < high; ++i) {
            n5 += layoutElement(array, getLinkTarget(array, n, i), n2, 0, n4);
        }
        int n6;
        // If the row is too wide, it is laid out once more in compact mode with 30 less minimum
        // and maximum width. The b flag stops further retries, and children are then packed from
        // offset 0.
        if (n5 > n4) {
            if (!b) {
                n4 = this.layoutRow(array, n, n2, n3 - 30, n4 - 30, true);
            }
            n6 = 0;
        }
        else {
            // The row is at least n3 wide, and the children are centered in it. Example: n3 = 100
            // and content 60 give width 100 with a start offset of 20.
            n4 = Math.max(n3, n5);
            n6 = (n4 - n5) / 2;
        }
        for (int j = 0; j < array[n + 0x1A]; ++j) {
            final int linkTarget = getLinkTarget(array, n, j);
            SpriteSet.setOffset(array, linkTarget, 0, n6);
            n6 += SpriteSet.widthOf(array, linkTarget);
        }
        return n4;
    }
    
    public final int assignAlphas(final int[] array, final int n, final int n2) {
        final int countEntries = this.countEntries(this.carried);
        int n3 = 0;
        // Alphas are assigned only while the entry count is below the cell type's limit. Even
        // positions get n and odd positions get n2. The caller's array must hold countEntries
        // values.
        if (countEntries < this.getCellType()) {
            if (countEntries > 0) {
                final int[] unlockedIndices = this.getUnlockedIndices(this.carried);
                while (n3 < countEntries) {
                    final int n4 = unlockedIndices[n3];
                    this.setAlpha(n4, (n3 % 2 == 0) ? n : n2);
                    array[n3] = unlockedIndices[n3];
                    ++n3;
                }
            }
            // Visited flags for the carried index are reset only on this path; when the limit is
            // reached, nothing changes and 0 is returned.
            visitedFlags[this.carried] = new boolean[this.alphas.length];
            return n3;
        }
        return 0;
    }
    
    public final boolean checkAchievements() {
        // No achievement is checked while canAct is set.
        if (this.canAct) {
            return false;
        }
        boolean b = false;
        if (this.isOnGoal()) {
            // Slot 7 needs tile value 0 at the current cell and a time for the current column less
            // than 120000 ms above elapsedMs.
            if (this.tileValueAt(this.currentRow(), this.currentCol()) == 0 && this.getTimeMs(this.currentCol()) - this.elapsedMs < 120000 && !this.hasSlot(7)) {
                b = true;
                this.startSlot(7);
            }
            if (this.elapsedMs < 10000 && !this.hasSlot(9)) {
                this.startSlot(9);
                b = true;
            }
            boolean b2 = true;
            for (int i = 0; i < tileData.length; ++i) {
                for (int j = 0; j < tileData[i].length; ++j) {
                    // Every tile with value 1 must be walkable for slot 3.
                    if (this.tileValueAt(i, j) == 1 && !this.isWalkable(i, j)) {
                        b2 = false;
                        break;
                    }
                }
            }
            if (b2 && !this.hasSlot(3)) {
                this.startSlot(3);
                b = true;
            }
            if (this.isPassable()) {
                if (!this.hasSlot(2)) {
                    b = true;
                    this.startSlot(2);
                }
                if (!this.hasSlot(14) && this.isSlotClear(14)) {
                    this.startSlot(14);
                    b = true;
                }
                // Slot 6 returns at once; it is the last check, so no other slot is skipped.
                if (this.isLastStage() && !this.hasSlot(6)) {
                    this.startSlot(6);
                    return true;
                }
            }
        }
        return b;
    }

    public final void handleEvent(final int n, final int n2) {
        switch (n) {
            case 1: {
                // From here on, the static activeInstance refers to this screen.
                GameScreen.activeInstance = this;
                this.setScores(new int[] {14, 12, 13, 9, 1, 11, 10, 15, 0, 5, 2, 3, 4, 26, 26});
                break;
            }
            case 2:
            case 3: {
                this.startPlayers();
                this.textBufferA = null;
                this.textBufferB = null;
                this.setScores(new int[] {8, 10, 3, 4, 20});
                break;
            }
            case 8: {
                this.startPlayers();
                this.setScores(new int[] {8, 17, 25, 6, 7, 19, 22, 23});
                break;
            }
            case 9:
            case 10: {
                this.clearImage(0);
                this.setScores(new int[] {0, 3, 4});
                break;
            }
            case 11: {
                this.startPlayers();
                if (this.backdrop == null || this.characterSprites == null || this.dialogSprite == null || !hasImage(2)) {
                    this.setScores(new int[] {6, 18, 21, 24});
                    break;
                }
                break;
            }
            case 12: {
                this.startPlayers();
                if (this.backdrop == null || this.characterSprites == null || this.dialogSprite == null || !hasImage(2)) {
                    this.setScores(new int[] {6, 18, 21, 24});
                    break;
                }
                break;
            }
            case 7: {
                switch (n2) {
                    case 12: {
                        if (!this.isPassable()) {
                            setScreen(0);
                        }
                        else {
                            setScreen(7);
                        }
                        for (int i = 0; i < GameScreen.cellTypes.length; ++i) {
                            if (!this.hasSlot(GameScreen.cellTypes[i][0])) {
                                this.clearSlot(GameScreen.cellTypes[i][0]);
                            }
                        }
                        break;
                    }
                    case 11: {
                        setScreen(1);
                        break;
                    }
                    case 8: {
                        this.resetGame();
                        break;
                    }
                }
                break;
            }
            case 4: {
                this.canAct = false;
                break;
            }
            case 6: {
                loadStage(42);
                break;
            }
        }
    }
    
    public final void handleAction(final int n, final int n2) {
        switch (n) {
            case 1: {
                cachedImage = null;
                if (GameScreen.currentScreen == -1) {
                    startLoading(50, buildFontData(false));
                }
                else {
                    loadStage(1);
                }
                if (!needsReload()) {
                    return;
                }
                break;
            }
            case 10: {
                loadStage(1);
                break;
            }
            case 6: {
                clearScript();
                break;
            }
            case 9: {
                playSound(0);
                loadStage(26);
                break;
            }
            case 3: {
                loadStage(5);
                break;
            }
            case 2: {
                playSound(0);
                this.isUpgraded();
                loadStage(5);
                break;
            }
            case 4: {
                clearCache();
                clearImage(1);
                stopAllPlayers();
                break;
            }
            case 7: {
                if (n2 == 7) {
                    break;
                }
                tileMap = null;
                intTable = null;
                alphas = null;
                layerMaps = null;
                SpriteSet.releaseAll();
                currentLayer = null;
                clearImage(2);
                stopAllPlayers();
                this.tileMap = null;
                this.buttonSprites = null;
                this.cursorSprite = null;
                final int phase = this.phase;
                this.phase = -1;
                clearCache();
                break;
            }
            case 8: {
                enterState(0);
                break;
            }
        }
    }
}
