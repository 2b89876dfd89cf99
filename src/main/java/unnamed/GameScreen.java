package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Main game canvas; renders the loading, menu and play screens.
 */
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    public static final String[] STRINGS;
    public static final String[][] STRING_GROUPS;
    public static final int[][][] LAYOUTS;
    public static final int[] OFFSETS;
    public static final int[] SLOT_NAME_IDS;
    public static final short[][][] SLOTS;
    public static final int[][][][] ANIMATIONS;
    public static final int[][] TABLES;
    public char[][] textArgs;
    protected static SpriteSet logo;
    private static short[] commandScript;
    private static char[][] cachedLines;
    private static GameScreen instance;
    private static int[][] cellTable;
    private static char[] charBuffer;
    private static int[][] indexTable;
    private static short[] shortData;
    private static int[][] itemTable;
    private static SpriteSet menuSprites;
    private static int[] actionTextIds;
    public static boolean suspended;
    protected int subState;
    private int[] counters;
    private int popupTargetHeight;
    private int menuState;
    private char[][] debugLines;
    private int offset;
    private int popupWidth;
    private SpriteSet debugFont;
    private int popupOuterWidth;
    private int popupHeight;
    private int actionCursor;
    private int counter;
    private int itemCursor;
    private SpriteSet font;
    private SpriteSet smallFont;
    private Image splashImage;
    private int panelWidth;
    private int panelHeight;
    private boolean showTimer;
    private int selection;
    private int frameCounter;
    private char[][] pageLines;
    private int selectedSlot;
    private int slotCount;
    private boolean[][] flags;
    private int scrollOffset;
    private int slotPage;
    private int pending;
    private int state;
    public int elapsedMillis;
    public SpriteSet frameSprites;
    public int[][] slotPages;
    public int[] itemIds;
    public int itemCount;
    public SpriteSet mapSprites;
    public SpriteSet backgroundSprites;
    public SpriteSet popupSprites;
    public int screenWidth;
    public int screenHeight;
    SpriteSet itemSprites;
    int viewMode;

    /**
     * Layers are drawn in this order so that actors cover the map, the HUD covers actors, and the
     * overlay comes last.
     */
    private void drawPlayView(Graphics graphics) {
        drawMapLayer(graphics, 0, mapSprites.getFrameHeight(5));
        drawActors(graphics, true);
        drawHud(graphics);
        drawOverlay(graphics);
    }

    /**
     * Used for view mode 2. It draws the same four layers in the same order as drawPlayView.
     */
    private void drawPlayViewAlt(Graphics graphics) {
        drawMapLayer(graphics, 0, mapSprites.getFrameHeight(5));
        drawActors(graphics, true);
        drawHud(graphics);
        drawOverlay(graphics);
    }

    /**
     * Synchronized on this canvas, so painting never overlaps other synchronized methods of this
     * instance.
     */
    public final synchronized void paint(Graphics graphics) {
        // While suspended, only the multilingual "press 5" notice is drawn instead of any game
        // screen.
        if (!suspended) {
            switch (getScreenState()) {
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
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        if (logo != null) {
                            logo.draw(graphics, (screenWidth - logo.getWidth()) / 2, (screenHeight - logo.getHeight()) / 2);
                        }
                        // progress is 12-bit fixed point; -4096 means no bar, the prompt is shown instead
                        int progress = getLoadProgress();
                        // State 1 is the splash screen, drawn on white. Every other loading state
                        // draws the tiled frame, or falls back to a flat fill if the frame sprites
                        // are not loaded yet.
                        if (getScreenState() != 1) {
                            if (frameSprites != null) {
                                int x = frameSprites.getFrameWidth(0);
                                int rightWidth = frameSprites.getFrameWidth(1);
                                int step = frameSprites.getFrameWidth(2);
                                frameSprites.drawFrame(graphics, 0, 0, 0, 0);
                                frameSprites.drawFrame(graphics, 3, 0, screenHeight, 0);
                                // Middle tiles are laid from the end of the left cap up to just
                                // before the right cap's width. The right cap is drawn afterwards,
                                // so it covers any overlap from the last tile.
                                for (; x < screenWidth - rightWidth - 1; x += step) {
                                    frameSprites.drawFrame(graphics, 2, x, 0, 0);
                                    frameSprites.drawFrame(graphics, 5, x, screenHeight, 0);
                                }
                                frameSprites.drawFrame(graphics, 1, screenWidth, 0, 0);
                                frameSprites.drawFrame(graphics, 4, screenWidth, screenHeight, 0);
                            } else {
                                graphics.setColor(663081);
                                graphics.setClip(0, 0, screenWidth, screenHeight);
                                graphics.fillRect(0, 0, screenWidth, screenHeight);
                            }
                        } else {
                            graphics.setColor(16777215);
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                            // If no splash image is loaded, the splash state draws only the white
                            // background.
                            if (splashImage == null) {
                                break;
                            }
                            // Anchor 3 is HCENTER | VCENTER, so the splash is centred on the
                            // screen.
                            graphics.drawImage(splashImage, screenWidth / 2, screenHeight / 2, 3);
                        }
                        // With no progress bar there is nothing more to draw, except in state 8.
                        // That state falls through so the blinking prompt below can still show.
                        if (progress == -4096 && getScreenState() != 8) {
                            break;
                        }
                        // Equals screenHeight * 10. Percentages below are then taken as parts per
                        // thousand of that value. For example, a height of 208 gives 2080, so barY
                        // = 2080 * 85 / 1000 = 176, about 85% of the height.
                        int heightScaled = screenHeight * 1000 / 100;
                        int barY = heightScaled * 85 / 1000;
                        // In state 8 the title is drawn only while a bar is shown. The prompt
                        // below takes its place once progress reaches -4096.
                        if (getScreenState() != 1 && isTextLoaded(0)
                                && (getScreenState() != 8 || getScreenState() == 8 && progress != -4096)) {
                            char[] title = getText(0);
                            graphics.setColor(0);
                            this.font.drawChars(graphics, title, 0, title.length,
                                    screenWidth / 2 - this.font.charsWidth(title, 0, title.length) / 2,
                                    barY - this.font.getLineHeight(), 20);
                        }
                        if (progress != -4096) {
                            // About 4% of the height. With heightScaled 2080 this is 8320 / 1000 =
                            // 8 pixels, leaving a 5-pixel fill.
                            int barHeight = (heightScaled << 2) / 1000;
                            int fillHeight = barHeight - 3;
                            int widthScaled = screenWidth * 1000 / 100;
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
                                graphics.setClip(barX, 0, barWidth, screenHeight);
                                for (; segmentX < barX + barWidth; segmentX += frameSprites.getFrameWidth(8)) {
                                    frameSprites.drawFrame(graphics, 8, segmentX, barTop, 0);
                                }
                                // Takes the 12-bit fixed-point width, scales it by progress
                                // through fixedMul, then shifts back to pixels. The fill tiles are
                                // clipped to this width, so the last tile is cut at the progress
                                // point.
                                int filled = fixedMul(fillMaxWidth << 12, progress) >> 12;
                                graphics.clipRect(barX, 0, filled, screenHeight);
                                for (int fillSegmentX = barX; fillSegmentX < barX + filled;
                                        fillSegmentX += frameSprites.getFrameWidth(9)) {
                                    frameSprites.drawFrame(graphics, 9, fillSegmentX, barTop + 1, 0);
                                }
                                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                            } else {
                                graphics.setColor(0);
                                graphics.drawRect(barX, barTop, barWidth, barHeight);
                                graphics.setColor(11206665);
                                graphics.fillRect(fillX, fillY, fixedMul(fillMaxWidth << 12, progress) >> 12, fillHeight);
                            }
                        }
                        // The prompt blinks from the wall clock: it is visible for the first 500
                        // ms of each second. It blinks only while paint keeps being called.
                        if (getScreenState() != 1 && progress == -4096 && System.currentTimeMillis() % 1000 < 500) {
                            char[][] lines = wrapText(this.font, formatText(getText(1), textArgs), screenWidth);
                            int textY = barY - lines.length * this.font.getLineHeight();
                            drawTextLines(graphics, lines, 0, lines.length, this.font, screenWidth / 2, textY, 0, 17);
                        }
                        break;
                    }
                // States 4 and 6 run the command script from its start, then draw the softkeys
                // over it.
                case 4:
                case 6:
                    renderCommands(commandScript, 0, graphics);
                    drawSoftkeys(graphics);
                    break;
                case 7:
                    switch (menuState) {
                        case 0:
                            {
                                backgroundSprites.drawFrame(graphics, 0,
                                        (screenWidth - backgroundSprites.getFrameWidth(0)) / 2,
                                        (screenHeight - backgroundSprites.getFrameHeight(0)) / 2, 0);
                                panelWidth = screenWidth - 6;
                                // The panel is four font lines tall and vertically centred.
                                // Heading and name sit on its second and third lines.
                                panelHeight = this.font.getLineHeight() << 2;
                                int panelY = (screenHeight - panelHeight) / 2;
                                drawPanel(graphics, 3, panelY);
                                int lineY = panelY + this.font.getLineHeight();
                                // The level number is shown 1-based. Level names are stored as
                                // consecutive text ids starting at 188.
                                char[][] args = {new StringBuffer().append("").append(getLevelIndex() + 1).toString().toCharArray()};
                                char[] heading = formatText(getText(187), args);
                                this.font.drawChars(graphics, heading, 0, heading.length, screenWidth / 2, lineY, 1);
                                int nameY = lineY + this.font.getLineHeight();
                                int nameId = 188 + getLevelIndex();
                                this.font.drawChars(graphics, getText(nameId), 0, getText(nameId).length, screenWidth / 2, nameY, 1);
                                break;
                            }
                        case 1:
                            {
                                backgroundSprites.drawFrame(graphics, 0,
                                        (screenWidth - backgroundSprites.getFrameWidth(0)) / 2,
                                        (screenHeight - backgroundSprites.getFrameHeight(0)) / 2, 0);
                                int boxHeight = menuSprites.getFrameHeight(0) * 3;
                                int rowY = screenHeight - boxHeight;
                                for (int index = 0; index < slotPages[slotPage].length; index++) {
                                    // Slots already marked done for this level are not drawn, but
                                    // they keep their index position in the row.
                                    if (!isSlotDone(getLevelIndex(), slotPages[slotPage][index])) {
                                        int slot = slotPages[slotPage][index];
                                        // Column 0 of a slot entry is its type. It picks
                                        // background frame type+1 for the selected slot and type+9
                                        // otherwise.
                                        short slotType = SLOTS[getLevelIndex()][slot][0];
                                        // Slots sit a third of the screen apart. x is clamped so
                                        // the unselected frame still fits inside the right edge.
                                        // For a width of 176, index 0 lands at (58, 18) and index
                                        // 1 at (116, 76).
                                        int slotX = Math.min(screenWidth / 3 + index * screenWidth / 3,
                                                screenWidth - backgroundSprites.getFrameWidth(slotType + 9));
                                        int slotY = screenWidth / 3 + (index * (screenWidth / 3) - 40);
                                        if (selectedSlot == slot) {
                                            backgroundSprites.drawFrame(graphics, slotType + 1, slotX, slotY, 0);
                                        } else {
                                            backgroundSprites.drawFrame(graphics, slotType + 9, slotX, slotY, 0);
                                        }
                                    }
                                }
                                SpriteSet font = this.font;
                                menuSprites.drawFrame(graphics, 6, screenWidth / 2, rowY, 0);
                                short selectedType = SLOTS[getLevelIndex()][selectedSlot][0];
                                char[] slotName = getText(SLOT_NAME_IDS[selectedType]);
                                int nameY;
                                if (menuSprites != null) {
                                    nameY = rowY + (menuSprites.getFrameHeight(6) - font.getLineHeight()) / 2;
                                } else {
                                    nameY = rowY;
                                }
                                font.drawChars(graphics, slotName, 0, slotName.length, screenWidth / 2, nameY, 1);
                                int secondBoxY = rowY + 2 + menuSprites.getFrameHeight(6);
                                menuSprites.drawFrame(graphics, 6, screenWidth / 2, secondBoxY, 0);
                                int arrowY = secondBoxY - 1;
                                if (menuSprites != null) {
                                    rowY = secondBoxY + (menuSprites.getFrameHeight(6) - font.getLineHeight()) / 2;
                                }
                                int typeLabelId = -1;
                                // Game types 0 to 2 map to labels 111 to 113. Any other type
                                // leaves typeLabelId at -1.
                                switch (getGameType(getLevelIndex(), selectedSlot)) {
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
                                font.drawString(graphics, new String(getLabel(typeLabelId)), screenWidth / 2, rowY, 1);
                                // Page arrows are drawn only when there is more than one slot to
                                // choose from. They sit 2 pixels outside each side of the name
                                // box.
                                if (slotCount > 1) {
                                    int boxWidth = menuSprites.getFrameWidth(6);
                                    int rightArrowX = (screenWidth + boxWidth) / 2 + 2;
                                    menuSprites.drawFrame(graphics, 5, rightArrowX, arrowY, 0);
                                    int leftArrowX = (screenWidth - boxWidth) / 2 - 2;
                                    menuSprites.drawFrame(graphics, 4, leftArrowX, arrowY, 0);
                                }
                                break;
                            }
                        case 2:
                            drawResults(graphics, false);
                            break;
                        case 3:
                            graphics.setColor(663081);
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                            this.font.drawString(graphics,
                                    new StringBuffer().append("GAME TYPE INTRO SCREEN ")
                                    .append(getGameType(getLevelIndex(), getSelectedStage())).toString(),
                                    screenWidth / 2, 10, 1);
                            if (System.currentTimeMillis() % 1000 < 500) {
                                char[][] lines = wrapText(this.font, formatText(getText(1), textArgs), screenWidth);
                                int linesHeight = lines.length * this.font.getLineHeight();
                                drawTextLines(graphics, lines, 0, lines.length, this.font, screenWidth / 2,
                                        screenHeight - linesHeight, 0, 17);
                            }
                            break;
                        case 4:
                            // The view mode picks the renderer, and subState picks what goes on
                            // top. Sub-state 3 adds the dialog over the view.
                            switch (getViewMode()) {
                                case 0:
                                    switch (subState) {
                                        case 1:
                                        case 6:
                                            drawPlayView(graphics);
                                            break;
                                        case 3:
                                            drawPlayView(graphics);
                                            drawDialog(graphics);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 1:
                                    switch (subState) {
                                        case 1:
                                        case 6:
                                            drawAltView(graphics);
                                            break;
                                        case 2:
                                            // In view mode 1, sub-state 2 shows only the flat
                                            // background.
                                            graphics.setColor(663081);
                                            graphics.setClip(0, 0, screenWidth, screenHeight);
                                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                                            break;
                                        case 3:
                                            drawAltView(graphics);
                                            drawDialog(graphics);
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
                                            drawDialog(graphics);
                                            break;
                                        case 4:
                                            drawMapLayer(graphics, 0, mapSprites.getFrameHeight(5));
                                            drawActors(graphics, true);
                                            drawHud(graphics);
                                            if (!isAnimating()) {
                                                // The full popup is drawn only once the growing
                                                // rectangle has reached its target height. Its
                                                // trailing break skips drawOverlay, so the overlay
                                                // appears only while the popup is animating or still
                                                // growing.
                                                if (popupHeight >= popupTargetHeight) {
                                                    int[] rect = new int[4];
                                                    int centerX = screenWidth / 2;
                                                    int centerY = screenHeight / 2;
                                                    popupSprites.drawFrame(graphics, 0, centerX, centerY, 0);
                                                    int item = this.itemCursor - 1;
                                                    int marker = -1;
                                                    // Three carousel cells are drawn, for itemCursor-1,
                                                    // itemCursor and itemCursor+1. Each findMarker call
                                                    // starts one past the previous hit, so the cells
                                                    // take the type 6 markers of frame 0 in order. The
                                                    // call runs even for empty cells so that later cells
                                                    // keep their own markers.
                                                    for (; item <= this.itemCursor + 1; item++) {
                                                        marker = popupSprites.findMarker(rect, 0, 6, marker + 1);
                                                        if (item >= 0 && item < itemCount) {
                                                            int slotX = centerX + rect[0];
                                                            int slotY = centerY + rect[1];
                                                            int itemId = itemIds[item];
                                                            int icon = getItemTable()[itemId][9];
                                                            if (icon != -1) {
                                                                // rect is reused here to hold the icon's frame
                                                                // bounds, so the icon is centred on the marker
                                                                // point. The next findMarker call overwrites rect
                                                                // again.
                                                                itemSprites.getFrameBounds(icon, rect);
                                                                int iconX = slotX - rect[2] / 2;
                                                                int iconY = slotY - rect[3] / 2;
                                                                itemSprites.drawFrame(graphics, icon, iconX, iconY, 0);
                                                            }
                                                        } else if (hasExtraSlot() && item == -1) {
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
                                                    if (this.itemCursor >= 0 && this.itemCursor < itemCount) {
                                                        char[] itemName = getLabel(getItemNameId(itemIds[this.itemCursor]));
                                                        popupSprites.getMarker(rect, 0, 7);
                                                        int textX = centerX + rect[0] + rect[2] / 2;
                                                        int textY = centerY + rect[1] + (rect[3] - this.font.getLineHeight()) / 2;
                                                        this.font.drawChars(graphics, itemName, 0, itemName.length, textX, textY, 1);
                                                    } else if (hasExtraSlot() && this.itemCursor == -1) {
                                                        char[] itemName = getLabel(114);
                                                        popupSprites.getMarker(rect, 0, 7);
                                                        int textX = centerX + rect[0] + rect[2] / 2;
                                                        int textY = centerY + rect[1] + (rect[3] - this.font.getLineHeight()) / 2;
                                                        this.font.drawChars(graphics, itemName, 0, itemName.length, textX, textY, 1);
                                                    }
                                                    if (actionCursor == 0) {
                                                        int cursor = this.itemCursor;
                                                        int extraSlots;
                                                        if (hasExtraSlot()) {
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
                                                        if (this.itemCursor < itemCount - 1) {
                                                            popupSprites.getMarker(rect, 0, 4);
                                                            int arrowX = centerX + rect[0] + rect[2];
                                                            int arrowY = centerY + rect[1] + rect[3] / 2;
                                                            popupSprites.drawFrame(graphics, 3, arrowX, arrowY, 0);
                                                        }
                                                    }
                                                    int action = 0;
                                                    int actionMarker = -1;
                                                    // Action buttons take the type 5 markers of frame 0
                                                    // in order, one per entry of actionTextIds. The
                                                    // selected one gets highlight frame 1.
                                                    while (action < actionTextIds.length) {
                                                        actionMarker = popupSprites.findMarker(rect, 0, 5, actionMarker + 1);
                                                        if (action == actionCursor) {
                                                            int buttonX = centerX + rect[0];
                                                            int buttonY = centerY + rect[1];
                                                            popupSprites.drawFrame(graphics, 1, buttonX, buttonY, 0);
                                                        }
                                                        // Action 1 gets popup frame 6 drawn over it whenever
                                                        // getAvailableCount() is zero.
                                                        if (action == 1 && getAvailableCount() == 0) {
                                                            int buttonX = centerX + rect[0];
                                                            int buttonY = centerY + rect[1];
                                                            popupSprites.drawFrame(graphics, 6, buttonX, buttonY, 0);
                                                        }
                                                        char[] actionLabel = getText(actionTextIds[action]);
                                                        // The label was read before this increment, so it
                                                        // still belongs to the button whose marker is in
                                                        // rect.
                                                        action++;
                                                        int textX = centerX + rect[0] + rect[2] / 2;
                                                        int textY = centerY + rect[1] + (rect[3] - this.font.getLineHeight()) / 2;
                                                        this.font.drawChars(graphics, actionLabel, 0, actionLabel.length, textX, textY, 1);
                                                    }
                                                    break;
                                                }
                                                int popupX = (screenWidth - popupOuterWidth) / 2;
                                                // Before the popup reaches full height, a plain
                                                // rectangle is drawn whose bottom edge stays fixed
                                                // at screenHeight/2 + popupTargetHeight/2, so it
                                                // grows upward as popupHeight rises. For example,
                                                // with screenHeight 208, target 100 and popupHeight
                                                // 40, it spans y 114 to 154.
                                                int popupY = (screenHeight + popupTargetHeight) / 2 - popupHeight;
                                                graphics.setColor(2316925);
                                                graphics.fillRect(popupX, popupY, popupWidth, popupHeight);
                                                break;
                                            }
                                            drawOverlay(graphics);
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
                                int gap = menuSprites.getFrameHeight(2);
                                backgroundSprites.drawFrame(graphics, 0,
                                        (screenWidth - backgroundSprites.getFrameWidth(0)) / 2,
                                        (screenHeight - backgroundSprites.getFrameHeight(0)) / 2, 0);
                                panelWidth = screenWidth - 6;
                                panelHeight = screenHeight - smallFont.getLineHeight() - 3;
                                drawPanel(graphics, 3, 3);
                                this.font.drawString(graphics, new String(getText(108)), screenWidth / 2, 6, 17);
                                int textTop = 6 + (this.font.getLineHeight() + gap);
                                menuSprites.drawFrame(graphics, 2, screenWidth / 2, textTop, 0);
                                // The visible text window is the panel height minus the top
                                // margin, title line and two gaps. Lines scrolled outside it are
                                // clipped away, and the full clip is restored right after.
                                int textHeight = panelHeight - 6 - this.font.getLineHeight() - (gap << 1);
                                graphics.setClip(0, textTop, screenWidth, textHeight);
                                // scrollOffset shifts every line relative to the top of the text
                                // window.
                                drawTextBlock(graphics, pageLines, 0, pageLines.length, this.font, screenWidth / 2,
                                        textTop + scrollOffset, 0, 17);
                                graphics.setClip(0, 0, screenWidth, screenHeight);
                                // The closing frame sits 13 pixels above the panel's bottom edge.
                                menuSprites.drawFrame(graphics, 3, screenWidth / 2, panelHeight - 13, 0);
                                break;
                            }
                        case 7:
                            {
                                backgroundSprites.drawFrame(graphics, 0,
                                        (screenWidth - backgroundSprites.getFrameWidth(0)) / 2,
                                        (screenHeight - backgroundSprites.getFrameHeight(0)) / 2, 0);
                                panelWidth = screenWidth - 6;
                                panelHeight = screenHeight - 27;
                                drawPanel(graphics, 3, 3);
                                this.font.drawString(graphics, new String(getText(109)), screenWidth / 2, 10, 1);
                                // Page text is centred around 10 pixels below mid-screen.
                                drawTextBlock(graphics, pageLines, 0, pageLines.length, this.font, screenWidth / 2,
                                        10 + screenHeight / 2, 2, 3);
                                break;
                            }
                        case 8:
                            graphics.setColor(663081);
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                            this.font.drawString(graphics, "GAME END", screenWidth / 2, screenHeight / 2, 3);
                            break;
                        case 10:
                            drawResults(graphics, true);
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
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(16711935);
                graphics.fillRect(screenWidth - 40, 0, screenWidth, 16);
                graphics.setColor(16777215);
                // Seconds are not zero-padded, so 65000 ms shows as "1:5".
                int seconds = elapsedMillis / 1000;
                int minutes = seconds / 60;
                graphics.drawString(new StringBuffer().append(minutes).append(":").append(seconds % 60).toString(),
                        screenWidth - 39, 1, 0);
            }
            // Up to three debug lines are drawn, each on a magenta strip as wide as its own text.
            // Lines that are null keep their row empty.
            if (debugLines[0] != null || debugLines[2] != null && debugFont != null) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // One extra pixel of spacing separates the debug rows.
                int lineHeight = debugFont.getLineHeight() + 1;
                int lineY = 0;
                int line = 0;
                while (line < 3) {
                    char[] text = debugLines[line];
                    if (text != null) {
                        int textWidth = debugFont.charsWidth(text, 0, text.length);
                        graphics.setColor(16711935);
                        graphics.fillRect(0, lineY, textWidth, lineHeight);
                        graphics.setColor(0);
                        debugFont.drawChars(graphics, text, 0, text.length, 0, lineY, 20);
                    }
                    line++;
                    lineY += lineHeight;
                }
            }
        } else {
            // Face 0, style 0 and size 8 are the MIDP constants for the system face, plain style
            // and small size.
            Font smallSystemFont = Font.getFont(0, 0, 8);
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
                        (getWidth() >> 1) - (graphics.getFont().stringWidth(messages[1]) >> 1), textY, 20);
                // Line spacing uses the default font's height plus 5, not the small font that is
                // set here.
                textY += 5 + Font.getDefaultFont().getHeight();
            }
            // The previous font is restored so later painting is not left in the small system
            // font.
            graphics.setFont(previousFont);
        }
    }
}
