package unnamed;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Game screen canvas. UI elements are records inside a short array, addressed by their offset.
 * Slot 25 is the layout mode and slot 26 the child count (containers) or image alignment. Slot 27
 * is the first visible child (containers) or text alignment. Slot 28 is the last visible child
 * (containers), or the row spacing and cell alignment of text.
 */
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {

    /**
     * Volatile, so a write made on one thread is seen by any other thread reading it.
     */
    volatile boolean running;

    public static final String[] labels;

    public static final String[][] textTable;

    public static final int[][][] frameData;

    public static final int[] frameCounts;

    public static final int[][][] tileMap2;

    public static final short[][][] tileData;

    public static final int[][][][] animFrames2;

    public static final int[][] cellTypes;

    public static final int[][] colorTable;

    public static final int[] flagIds;

    private static SpriteSet activeSprites;
    private static int[] charWidths;
    private static Vector messages;
    private static char[] buffer2;
    private static GameScreen instance;
    private static GameScreen activeCanvas;
    private static int[][] cellOrder;
    private static char[] textBuffer2;
    private static short[] blockData;
    private static short[] commandBuffer;
    private static Image backImage;
    private static SpriteSet iconFont;
    private static boolean soundEnabled;
    private static int pendingAction;
    private static int lastMenuCode;
    static int currentNode;
    static int layoutFlags;
    public static boolean paused;
    public static boolean unlockAll;
    public static boolean flagT;

    private boolean dirty3;
    private int[] data;
    private boolean canAct;
    private int selectedIndex2;
    private int cursorX3;
    private char[] charBufferW;
    private int bodyHeight;
    private char[] playerName;
    private int highlight;
    private char[][] charGridAZ;
    private int bonusCount;
    private int cursorX2;
    private int clipX;
    private int cursorY;
    private int demoFlag;

    public int[][] indexTable;
    public int currentValue;
    public SpriteSet[] fonts;
    public int[] fontOffsets;
    public Object lock2;
    public int width;
    public int height;

    /**
     * Draws one element and, for containers, its children recursively. The clip and translation
     * are restored before returning, so siblings draw in the parent's coordinates.
     */
    static void drawElement(short[] a, int ofs, Graphics g) {
        if (SpriteSet.isVisible(a, ofs)) {
            int x2 = SpriteSet.getX(a, ofs);
            int y2 = SpriteSet.getY(a, ofs);
            g.translate(x2, y2);
            int w = SpriteSet.getElementWidth(a, ofs);
            int h = SpriteSet.getElementHeight(a, ofs);
            // Saved here because the element types below may change the clip; it is put back once
            // drawing finishes.
            int cX = g.getClipX();
            int cY = g.getClipY();
            int cW = g.getClipWidth();
            int cH = g.getClipHeight();
            boolean clipped = SpriteSet.isWrapping(a, ofs);
            if (SpriteSet.isScrollable(a, ofs)) {
                boolean drawScroll = isSpecialItem(SpriteSet.getId(a, ofs));
                // Arrows for special items are offset from the middle of the element; others sit
                // 30 px in from the right edge and 15 px down.
                int dx = drawScroll ? (w / 2) : w - 30;
                int dy = drawScroll ? 0 : 15;
                g.translate(dx, dy);
                int startIndex = SpriteSet.getScrollPos(a, ofs),
                        viewRows = SpriteSet.getVisibleCount(a, ofs),
                        totalRows = SpriteSet.getTotalCount(a, ofs);
                // Scroll arrows are shown where more rows exist, or always when wrapping
                boolean hasLeft = startIndex > 0 || clipped,
                        hasRight = startIndex + viewRows < totalRows || clipped;
                char[][] strings = activeCanvas.charGridAZ;
                int fontRef = SpriteSet.getId(a, ofs),
                        hepart = SpriteSet.getElementHeight(a, ofs);
                int leftRightH = iconFont.getFrameHeight(2);

                // For special items the arrows move outward by one arrow height, so they frame the
                // content rather than overlap it.
                int cursorW = isSpecialItem(fontRef) ? -leftRightH : 0;

                if (hasLeft) {
                    iconFont.drawSprite(g, 2, 0, cursorW, 0);
                }

                if (hasRight) {
                    iconFont.drawSprite(g, 3, 0, hepart - cursorW, 0);
                }

                g.translate(-dx, -dy);

            }

            switch (SpriteSet.getType(a, ofs)) {
                case 2: {
                    int fontRef = SpriteSet.getId(a, ofs);
                    SpriteSet.drawBackground(a, ofs, g, w, h);
                    int scrollY;
                    int objX1;
                    int objX2;
                    if (SpriteSet.isScrollable(a, ofs)) {
                        // The first visible child is centred vertically in the view. Example:
                        // h=100, slot 29 = 20, child y=30 gives 40 - 30 + 15 = 25.
                        int viewH = h - a[ofs + 29];
                        objX1 = SpriteSet.getScrollPos(a, ofs) + a[27];
                        objX2 = SpriteSet.getVisibleCount(a, ofs);
                        int p = getLinkTarget(a, ofs, objX1);
                        scrollY = viewH / 2 - SpriteSet.getY(a, p) + 15;
                    } else {
                        objX1 = 0;
                        objX2 = a[ofs + 26];
                        scrollY = 0;
                    }
                    // Border ids run from 63 to 153 in steps of 5.
                    boolean drawBorder = (fontRef == 63 || fontRef == 68 || fontRef == 73 || fontRef == 78 || fontRef == 83 || fontRef == 88 || fontRef == 93 || fontRef == 98 || fontRef == 103 || fontRef == 108 || fontRef == 113 || fontRef == 118 || fontRef == 123 || fontRef == 128 || fontRef == 133 || fontRef == 138 || fontRef == 143 || fontRef == 148 || fontRef == 153);
                    // Draw border
                    if (drawBorder) {
                        drawFrame(a, ofs, g, w, h);
                    }
                    int objX = objX1;
                    // Undone straight after the children, so the scroll offset never leaks to the
                    // caller.
                    g.translate(0, scrollY);
                    for (; objX < objX1 + objX2; objX++) {
                        drawElement(a, getLinkTarget(a, ofs, objX), g);
                    }
                    g.translate(0, -scrollY);
                    break;

                }
                case 3: {
                    drawLabel(a, ofs, g, w, h);
                    break;
                }
                case 4: {
                    int slotX = 0;
                    SpriteSet.drawBackground(a, ofs, g, w, h);
                    SpriteSet set = readObject(a, ofs);
                    short slotAlign = a[ofs + 26];
                    // Masks use the MIDP Graphics anchor bits: 13 = HCENTER|LEFT|RIGHT and 50 =
                    // VCENTER|TOP|BOTTOM. LEFT and TOP keep 0, centre halves the slack, and
                    // anything else aligns to the far edge. Example: w=100, image width 40,
                    // HCENTER gives (100-40)/2 = 30.
                    int halign = (slotAlign & 13);
                    if (halign != 4) {
                        slotX += (w - set.getWidth());

                        if (halign == 1) {
                            slotX /= 2;
                        }
                    }
                    int slotY = 0;
                    int valign = (slotAlign & 50);
                    if (valign != 16) {

                        slotY += (h - set.getHeight());

                        if (valign == 2) {
                            slotY /= 2;
                        }
                    }
                    boolean fillX = (slotAlign & 256) != 0;
                    if (fillX) {
                        // Steps the start back to 0 or less so tiles cover the left edge. Example:
                        // 30 with width 40 becomes -10. The image width must be positive when this
                        // bit is set, or the loop never ends.
                        while (slotX > 0) {
                            slotX -= set.getWidth();
                        }
                    }
                    boolean fillY = (slotAlign & 512) != 0;
                    if (fillY) {
                        while (slotY > 0) {
                            slotY -= set.getHeight();
                        }
                    }
                    int tx = slotX;

                    // Tile the image across the element where filling is requested
                    do {
                        set.draw(g, tx, slotY);
                        if (fillX) {
                            tx += set.getWidth();
                            if (tx < w) {
                                continue;
                            }
                        }
                        if (fillY) {
                            tx = slotX;
                            slotY += set.getHeight();
                            if (slotY < h) {
                                continue;
                            }
                        }
                        break;
                    } while (true);
                    break;
                }
                case 25: {
                    drawLabel(a, ofs, g, w, h);
                    break;
                }
                default:
                    break;
            }
            g.setClip(cX, cY, cW, cH);
            g.translate(-x2, -y2);

        }

    }

    /**
     * Draws a text element: background, optional check mark, the cursor on the focused node, then
     * the visible rows.
     */
    public static void drawLabel(short[] caption, int ofs, Graphics g, int w, int h) {
        int fontRef = SpriteSet.getId(caption, ofs);
        SpriteSet.drawBackground(caption, ofs, g, w, h);
        short tableAlign = caption[ofs + 27];
        int x = 0;
        int halign = tableAlign & 13;
        // LEFT anchors at 0, HCENTER at w/2, anything else at w - 15, leaving a 15 px right
        // margin.
        if (halign != 4) {
            x = 0 + w;
            if (halign == 1) {
                x /= 2;
            } else {
                x -= 15;
            }
        }

        int y = 0;
        int valign = tableAlign & 50;
        // TOP anchors at 0, VCENTER at h/2, anything else at the bottom edge h.
        if (valign != 16) {
            y = 0 + h;
            if (valign == 2) {
                y /= 2;
            }
        }
        g.setColor(SpriteSet.getColor(caption, ofs, 2));
        SpriteSet cellFont = getFont(caption, ofs);
        short cellAlign = caption[ofs + 28];
        char[][] items = readTextArray(caption, ofs);
        int firstRow, rowCount;
        if (!SpriteSet.isScrollable(caption, ofs)) {
            firstRow = 0;
            rowCount = items.length;
        } else {
            firstRow = SpriteSet.getScrollPos(caption, ofs);
            rowCount = SpriteSet.getVisibleCount(caption, ofs);
        }

        SpriteSet cellCursor = null;
        if (SpriteSet.getCursor(caption, ofs) != null) {
            cellCursor = SpriteSet.getCursor(caption, ofs).getSprite();
        }
        int textWidth = GameScreen.maxTextWidth(items, cellFont);
        if (SpriteSet.isScrollable(caption, ofs)) {
            g.translate(0, 0);
        }

        if (lastMenuCode != 3) {
            // Elements 41..59 carry a check mark for the matching entry
            int p;
            // The case value is the element id minus 41, giving entries 0 to 18.
            switch (fontRef) {
                case 41:
                    p = 0;
                    break;
                case 42:
                    p = 1;
                    break;
                case 43:
                    p = 2;
                    break;
                case 44:
                    p = 3;
                    break;
                case 45:
                    p = 4;
                    break;
                case 46:
                    p = 5;
                    break;
                case 47:
                    p = 6;
                    break;
                case 48:
                    p = 7;
                    break;
                case 49:
                    p = 8;
                    break;
                case 50:
                    p = 9;
                    break;
                case 51:
                    p = 10;
                    break;
                case 52:
                    p = 11;
                    break;
                case 53:
                    p = 12;
                    break;
                case 54:
                    p = 13;
                    break;
                case 55:
                    p = 14;
                    break;
                case 56:
                    p = 15;
                    break;
                case 57:
                    p = 16;
                    break;
                case 58:
                    p = 17;
                    break;
                case 59:
                    p = 18;
                    break;
                default:
                    p = -1;
                    break;
            }
            if (p != -1) {
                if (cellCursor == null) {
                    if (isMarked(p)) {
                        GameScreen.getFont(caption, ofs).measureChars("(V)".toCharArray(), 0, "(V)".length());
                        // Placed 2 px past the right end of the centred text, anchored TOP|LEFT
                        // (20). The mark appears only on elements without a cursor.
                        GameScreen.getFont(caption, ofs).drawString(g, "(V)", ((w + textWidth) >> 1) + 2, 0, 20);

                    } else {
                        GameScreen.getFont(caption, ofs).measureChars("(X)".toCharArray(), 0, "(X)".length());
                        GameScreen.getFont(caption, ofs).drawString(g, "(X)", ((w + textWidth) >> 1) + 2, 0, 20);
                    }
                } else if (!isMarked(p)) {
                }
            }
            // Highlight selected items
            if (SpriteSet.isSelectable(caption, ofs) && ofs == currentNode && cellCursor != null) {
                // Only the focused node shows cursors, one per item, stacked by the cursor frame
                // height at the right edge.
                int cursorH = cellCursor.getFrameHeight(0);
                for (int i = 0; i < items.length; i++) {
                    int cursorW = cursorH * i;
                    cellCursor.drawSprite(g, 0, w - cellCursor.getFrameWidth(0), cursorW, 0);
                }
            }
            if (isSpecialItem(fontRef)) {
                drawFrame(caption, ofs, g, w, h);
            }

            // For scrollable text only rows from the scroll position through the visible count are
            // drawn.
            drawText(g, items, firstRow, firstRow + rowCount, cellFont,
                    x, y, cellAlign, tableAlign);
            if (SpriteSet.isScrollable(caption, ofs)) {
                g.translate(0, 0);
            }
        } else {
            y -= 1;
            GameScreen.maxTextWidth(items, cellFont);
            cellFont.measureChars(new char[]{'a'}, 0, 1);

            int blockHeight = items.length * cellFont.getLineHeight();
            if (cellCursor != null) {
                switch (tableAlign & 50) {
                    case 2:
                        y -= blockHeight / 2;
                        break;

                    case 32:
                        y -= blockHeight;
                        break;
                }
                switch (tableAlign & 50) {
                    case 2:
                        y += blockHeight / 2;
                        break;

                    case 32:
                        y += blockHeight;
                        break;
                }
            }

            drawText(g, items, 0, items.length, cellFont, x, y, 0, tableAlign);
        }
    }

    /**
     * Lays out a text element and returns its height, which is never below h. Scroll state is
     * reset first so a relayout starts at the top. A visible element must have a cursor, whose
     * sprite gives the row height and arrow heights.
     */
    protected static int layoutText(short[] caption, int ofs, int h, int range, int w, boolean adjust, char[] forceText) {
        int fontRef = SpriteSet.getId(caption, ofs);
        SpriteSet.setScrollable(caption, ofs, adjust);
        SpriteSet.setScrollPos(caption, ofs, 0);
        if (!SpriteSet.isVisible(caption, ofs)) {
            return 0;
        }
        SpriteSet arrowIcon = SpriteSet.getCursor(caption, ofs).getSprite();

        char[][] items = wrapText(getFont(caption, ofs), forceText, w - 20);
        setTextArray(caption, ofs, items);

        short cursorW = caption[ofs + 28];
        int itemSpace;
        if (isSpecialItem(fontRef)) {
            itemSpace = getFont(caption, ofs).getLineHeight();
        } else {
            itemSpace = arrowIcon.getFrameHeight(0);
        }
        // Spacing falls only between rows. Example: spacing 4, row height 12, 5 rows gives 16*5 -
        // 4 = 76.
        int listHeight = (cursorW + itemSpace) * items.length - cursorW;
        boolean isListScroll = false;
        if (listHeight > range) {
            isListScroll = true;
        }

        if (isListScroll) {
            if (adjust) {
                // Example: range 60, spacing 4, row height 12 gives 64/16 = 4 visible rows.
                SpriteSet.setVisibleCount(caption, ofs, (range + cursorW) / (itemSpace + cursorW));
                SpriteSet.setTotalCount(caption, ofs, items.length);
                listHeight = range;
            } else {
                // Lay out again with room for the scroll arrows
                int arrowsHeight = arrowIcon.getFrameHeight(2) + arrowIcon.getFrameHeight(3) << 1;
                h -= arrowsHeight;
                // Passes adjust=true, so the inner call takes the scrolling branch and never
                // recurses again.
                listHeight = layoutText(caption, ofs, h, range - arrowsHeight, w, true, forceText);
            }
        }

        // Check that the list height is at least as high as the minimum limit
        if (listHeight < h) {
            listHeight = h;
        }
        SpriteSet.setSize(caption, ofs, w, listHeight);
        return listHeight;
    }

    /**
     * Returns true only when the scroll position moved. Element types other than 2, 3 and 4 never
     * scroll.
     */
    public static boolean stepScroll(short[] caption, int ofs, int keyDir) {
        if (keyDir == 0 || !SpriteSet.isScrollable(caption, ofs)) {
            return false;
        }

        boolean scrollChanged = false;
        switch (SpriteSet.getType(caption, ofs)) {
            case 2: {
                scrollChanged = SpriteSet.scroll(caption, ofs, keyDir);
                break;
            }

            case 3: {
                int startIndex = SpriteSet.getScrollPos(caption, ofs);
                int viewRows = SpriteSet.getVisibleCount(caption, ofs);
                int totalRows = readTextArray(caption, ofs).length;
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
                SpriteSet.setScrollPos(caption, ofs, startIndex);
                break;
            }
            case 4: {
                scrollChanged = SpriteSet.scroll(caption, ofs, keyDir);
                break;
            }
            default:
                scrollChanged = false;
                break;
        }
        if (scrollChanged) {
            initFonts();
        }

        return scrollChanged;
    }

    /**
     * Sets the element's size and returns its height. h is the minimum height and h2 the space
     * available. Types with no layout return 0.
     */
    public static int layoutElement(short[] a, int ofs, int w, int h, int h2) {
        switch (SpriteSet.getType(a, ofs)) {
            case 2: {
                int array_h;

                if (layoutFlags != 0) {
                    if ((SpriteSet.getFlags(a, ofs) & 32) != 0) {

                        int offset = 0;

                        // Bit 1 reserves 27 px at the bottom. Bit 2 reserves 27 px at the top and
                        // moves the element down by the same amount.
                        if ((layoutFlags & 1) != 0) {
                            h2 -= 27;
                        }
                        if ((layoutFlags & 2) != 0) {

                            offset += 27;
                            h2 -= 27;
                        }
                        SpriteSet.setPosition(a, ofs, 0, offset);
                        array_h = (h2 >= h) ? h : h2;

                    } else {
                        array_h = h;
                    }
                } else {
                    array_h = h;
                }

                GameScreen screen = instance;
                char[][] s = screen.charGridAZ;

                try {
                    short layout = a[ofs + 25];
                    switch (layout) {
                        case 1: {
                            short controlHeight = a[ofs + 26];

                            for (int i = 0; i < controlHeight; i++) {

                                layoutElement(a, getLinkTarget(a, ofs, i), w, h2, h2);
                            }
                            break;
                        }
                        case 3:
                        case 4: {
                            // Split the height between two children, one stacked above the other
                            int side = layout - 3;
                            int fontIndex = getLinkTarget(a, ofs, side);
                            int listH = 0 + layoutElement(a, fontIndex, w, 0, h2);
                            int otherIndex = getLinkTarget(a, ofs, side ^ 1);
                            layoutElement(a, otherIndex, w, h2 - listH, h2 - listH);
                            if (side == 0) {
                                fontIndex = otherIndex;
                            }
                            if (side != 0) {
                                listH = h2 - listH;
                            }
                            SpriteSet.setPosition(a, fontIndex, 0, listH);
                            break;
                        }
                        default:
                            h2 = screen.initEntry(a, ofs, w, array_h, h2, false);
                            break;
                    }
                    SpriteSet.setSize(a, ofs, w, h2);
                } catch (java.lang.RuntimeException e) {
                    // Logs which element failed, then rethrows so the failure still reaches the
                    // caller.
                    System.out.println("Failed laying out " + SpriteSet.getId(a, ofs));
                    throw e;
                }

                // Remember the first and last visible children
                short controlHeight = a[ofs + 26];
                for (int i = 0; i < controlHeight; i++) {
                    if (SpriteSet.isVisible(a, getLinkTarget(a, ofs, i))) {
                        a[ofs + 27] = (short) i;
                        break;
                    }
                }
                for (int i = controlHeight - 1; i >= 0; i--) {
                    if (SpriteSet.isVisible(a, getLinkTarget(a, ofs, i))) {
                        a[ofs + 28] = (short) i;
                        break;
                    }
                }

                break;
            }
            case 3:
                return layoutText(a, ofs, h, h2, w, false, readText(a, ofs));
            case 4: {
                // Element id 1 keeps its stored height instead of the image height. Either way the
                // height is raised to at least h.
                if (SpriteSet.getId(a, ofs) != 1) {
                    h2 = readObject(a, ofs).getHeight();
                } else {

                    h2 = SpriteSet.getElementHeight(a, ofs);
                }
                h2 = (h2 < h) ? h : h2;
                SpriteSet.setSize(a, ofs, w, h2);
                break;
            }
            case 25:
                return layoutField(a, ofs, w, h, h2);
            default:
                return 0;
        }

        return h2;
    }

    public final void handleCommand(short[] caption, int ofs) {
        int fontRef = SpriteSet.getId(caption, ofs);
        if (fontRef == 17) {
            pushHistory(8);
            backImage = null;
            return;
        }
        if (fontRef == -45) {
            loadStage(26);
            return;
        }
        switch (fontRef) {
            case 7: {
                setFlag(1, currentNode == 184);
                applyOptions();
                return;
            }

            case 22:
            case 23: {
                int targetCell = fontRef == 22 ? 0 : 1;
                canAct = false;
                cursorX2 = cursorY = 0;
                // Candidate cells hold a row and a column; columns run 0 to 3.
                int[][] array_cell = new int[tileData.length << 2][2];

                int actCol = currentCol();
                int actRow = currentRow();
                int j = 0;

                // Collect the reachable cells holding the wanted value
                for (int i = 0; i < array_cell.length; i++) {
                    for (int k = 0; k < 4; k++) {
                        // Cells at or before the current row and column, in row-major order, count
                        // as reachable unless everything is unlocked.
                        if ((unlockAll
                                || i < actRow || i == actRow && k <= actCol)
                                && tileValueAt(i, k) == targetCell) {
                            array_cell[j][0] = i;
                            array_cell[j][1] = k;
                            j++;
                        }
                    }

                }
                if (j > 0) {
                    j = Math.abs(new Random().nextInt()) % j;
                    cursorX2 = array_cell[j][0];
                    cursorY = array_cell[j][1];
                } else {
                    // Fallback: row 0, last column holding the wanted value. If none holds it,
                    // column 0 is kept.
                    cursorX2 = 0;
                    for (int i = 0; i < 4; i++) {
                        if (tileValueAt(cursorX2, i) == targetCell) {
                            cursorY = i;
                        }
                    }
                }
                // Set again only after the cursor is placed; it is cleared at the start of the
                // selection.
                canAct = true;
                setTimerBase(getSpeed());
                pushHistory(8);
                return;
            }
            case 28: {
                if (!isPassable()) {
                    pushHistory(11);
                    return;
                }
                advanceTurn();
                return;
            }
            case 29:
            case 31: {
                // An empty name falls back to "default" and restarts the level. Otherwise stage 39
                // loads. demoFlag is set either way.
                boolean bool = playerName.length == 0 ? false : true;

                demoFlag = 1;
                if (!bool) {
                    clearMessages();
                    playerName = "default".toCharArray();
                    pushHistory(12);
                    restartLevel();
                    return;
                }
                loadStage(39);
                return;
            }
            case 34:
                loadStage(28);
                return;

            case 159:
                showScreen(51, buildFontData(true));
                return;

            case 160:
            case 243: {
                // Each toggle is saved at once. When the flag ends up on, flag 0 or 17 is applied
                // depending on the id. The whole tree is then laid out again from offset 0 at full
                // screen size.
                setFlag(1, !hasFlag(1));

                saveState(-1);

                if (fontRef != 243) {
                    if (hasFlag(1)) {
                        applyFlag(0);
                    }
                } else if (hasFlag(1)) {
                    applyFlag(17);
                }
                applyOpcode(caption, ofs);
                layoutElement(caption, 0, width, height, height);
                return;
            }
            case 161:
            case 244: {
                setFlag(2, !hasFlag(2));
                saveState(-1);
                if (hasFlag(2)) {
                    try {
                        // Any failure is ignored, so a device that cannot vibrate still keeps the
                        // new setting.
                        vibrate2(500);
                    } catch (Exception exception) {
                    }
                }
                applyOpcode(caption, ofs);
                layoutElement(caption, 0, width, height, height);
                return;
            }
            case 162:
            case 245:
                soundEnabled = !soundEnabled;
                saveState(-1);
                applyOpcode(caption, ofs);
                layoutElement(caption, 0, width, height, height);
                break;

            case 236:
                loadStage(3);
                return;

            case 242:
                reloadContent(true);
                return;

            default:
                if (lastMenuCode == 51) {
                    // The stage number is the id minus 297. Example: id 300 selects stage 3.
                    setPendingStage(fontRef - 297);
                    saveState(-1);
                    pushHistory(9);
                } else if (lastMenuCode == 50) {
                    setPendingStage(fontRef - 297);
                    saveState(-1);
                    pushHistory(10);
                }
                break;
        }
    }
}
