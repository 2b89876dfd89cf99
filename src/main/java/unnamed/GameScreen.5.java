package unnamed;

import java.util.Random;

import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Game screen that runs as a Runnable and listens to media players. updateState switches on
 * screenState first and, inside screen 4, on the mode from getCellValue() and then on subState.
 */
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {

    // =========================================================================
    // FIELDS
    // =========================================================================

    volatile boolean running;
    public static final String[] strings;
    public static final String[][] stringGroups;
    public static final int[][][] layouts;
    public static final int[] colors;
    public static final int[][][] frameTables;
    public static final int[] indexTable;
    public static final int[][] itemTable;
    public static final short[][][] tiles;
    public static final int[][][][] levelCells;
    public static final int[][] stageTable;
    public static final int[][] achievementGroups;
    /**
     * Each key array lists every key code that counts as that direction. anyHeld() is always given
     * a whole array.
     */
    public static final int[] leftKeys;
    public static final int[] rightKeys;
    public static final int[] upKeys;
    public static final int[] downKeys;
    public static final int[] fireKeys;
    public char[][] textLines;
    protected static SpriteSet sharedSprite;
    private static short[] shortTable;
    private static Random random;
    private static int[] counters;
    private static GameScreen instance;
    private static int[] offsets;
    private static int[][] grid;
    private static char[] charBuffer;
    private static int[][] rowTable;
    private static short[] palette;
    private static short[] altPalette;
    private static int[][] pairTable;
    private static int[][] rowData;
    private static SpriteSet frameSprite;
    private static int[] slotValues;
    private static boolean initialized;
    private static int menuCursor;
    private static int[] menuOptions;
    private static int[] menuEnabled;
    private static int pendingKey;
    public static boolean debugBrowse;
    public static boolean forceEnd;
    public static boolean debugUnlock;
    public static int[] chosenIndices;
    public static int[] pendingPair;
    public static short[] levelValues;
    public static int debugIndex;
    public static boolean globalFlag;
    public static SpriteSet cursorSprite;
    protected int subState;
    private Object lock;
    private boolean statusDirty;
    private int stepY;
    private int panelHeight;
    private int comboCount;
    private boolean[] cellDone;
    private int screenState;
    private boolean scoreChanged;
    private int pickedRow;
    private int remY;
    private boolean canAct;
    private int panelCurWidth;
    private int achievementId;
    private int panelWidth;
    private int panelCurHeight;
    private int menuSelection;
    private int remX;
    private int hoverTarget;
    private int counter;
    private int selectedSlot;
    private int listCursor;
    private SpriteSet textFont;
    private int stepX;
    private int animStep;
    private char[] textBuffer;
    private int clipBottom;
    private int offsetX;
    private int menuSize;
    private int delay;
    private int level;
    private int stage;
    private int totalScore;
    private int progress;
    private int mode;
    private int selection;
    private int frameCount;
    private boolean trackingAchievement;
    private boolean achievementEarned;
    private int cursorCell;
    private boolean lockedHintShown;
    /**
     * Indexed [target row][unit row]. The extra last column (index rows.length) records that the
     * one-off hint for that target has been shown, so each message appears once per pairing.
     */
    private boolean[][] reachable;
    private int cellCursor;
    private int scrollOffset;
    private int scrollLimit;
    private boolean matchStatusDirty;
    private int pendingScore;
    private int round;
    private int currentGroup;
    private int waitTime;
    private int fadeLevel;
    private int chosenCell;
    private int messageIndex;
    private int messageCount;
    private int combo;
    public byte[][] byteTables;
    public int[][] intTables;
    public SpriteSet backgroundSprite;
    /**
     * cellLinks[currentGroup] is the ring of cells that screen 1's cursor cycles through.
     * cellCursor indexes it.
     */
    public int[][] cellLinks;
    /**
     * The first getRows().length slots hold the card for each row. Any slots after that hold
     * randomly chosen extra items. -1 marks a slot not filled yet.
     */
    public int[] activeCards;
    public int[] activeUnits;
    public int activeCount;
    public int idleCount;
    public SpriteSet buttonSprites;
    public SpriteSet panelSprite;
    public char[] hintText;
    public int textX;
    public int textY;
    public int[] layoutValues;
    public int height;
    byte[] byteData;
    SpriteSet tileMap;
    int[] items;
    int viewWidth;
    int viewHeight;
    long timestamp;
    int focusIndex;
    boolean busy;
    int activeTrack;
    int points;
    int fadeTimer;
    int stepCount;
    int stageIndex;
    int moveCount;
    int highlightedItem;

    // =========================================================================
    // FRAME UPDATE
    // =========================================================================

    protected final void updateState(int elapsed) {
        // Runs once per frame. Most cases give flag 22 or phase 2 priority over the confirm inputs
        // (flag 21, fire keys, phase 0).
        switch (screenState) {
            case 0:
                // The flag 22 / phase 2 check wins: it goes to history entry 2 even when confirm
                // inputs are also active.
                if (!isFlagged(22) && !isPhase(2)) {
                    if (!isFlagged(21) && !anyHeld(fireKeys) && !isPhase(0)) {
                        break;
                    }
                    pushHistory(11);
                    break;
                }
                pushHistory(2);
                break;
            case 1:
                if (anyHeld(rightKeys)) {
                    // Step forward until the cursor lands on a cell that is neither tile type two
                    // nor walkable. The group must contain at least one such cell, or this loop
                    // never stops.
                    do {
                        cellCursor = ++cellCursor % cellLinks[currentGroup].length;
                        cursorCell = cellLinks[currentGroup][cellCursor];
                    } while (isTileTypeTwo(currentRow(), cursorCell) || isWalkable(currentRow(), cursorCell));
                }
                if (anyHeld(leftKeys)) {
                    // Same skip rule as the right key, stepping backwards.
                    do {
                        // Java's % keeps the sign of the dividend, so the length is added first.
                        // For example, with length 5 and cursor 0, (-1 + 5) % 5 = 4 rather than
                        // -1.
                        cellCursor = (--cellCursor + cellLinks[currentGroup].length) % cellLinks[currentGroup].length;
                        cursorCell = cellLinks[currentGroup][cellCursor];
                    } while (isTileTypeTwo(currentRow(), cursorCell) || isWalkable(currentRow(), cursorCell));
                }
                if (!isFlagged(21) && !anyHeld(fireKeys) && !isPhase(0)) {
                    if (isFlagged(22) || isPhase(2)) {
                        setScreen(9);
                        pushHistory(2);
                    }
                } else if (!isWalkable(currentRow(), cursorCell)) {
                    chosenCell = cursorCell;
                    // A row may have no cell table, or no entry for this column. Only a cell with
                    // data opens screen 2. Any other cell goes to history entry 8.
                    if (levelCells[currentRow()] != null && levelCells[currentRow()][currentCol()] != null) {
                        setScreen(2);
                    } else {
                        pushHistory(8);
                    }
                }
                // The hint and titles are refreshed on every frame of this screen, not only when
                // the cursor moves.
                hintText = textOf(11);
                refreshTitles();
                break;
            case 2:
                handleDialog(false);
                break;
            case 3:
                if (!isFlagged(22) && !isPhase(2)) {
                    if (!anyHeld(fireKeys) && !isFlagged(21) && !isPhase(0)) {
                        break;
                    }
                    // The cell is marked done before saveGame, so the saved state already includes
                    // it. The cell value must be a valid index into cellDone.
                    int cell = getCellValue();
                    cellDone[cell] = true;
                    saveGame(-1);
                    resetGame();
                    break;
                }
                pushHistory(2);
                break;
            case 4:
                switch (getCellValue()) {
                    case 0:
                        switch (subState) {
                            case 0:
                                initLayout();
                                layoutActors(2, 2);
                                updateViewport();
                                showSecondaryHint();
                                refreshTitles();
                                setState(1);
                                resetCounters();
                                statusDirty = true;
                                // A value of -1 in hoverTarget and selectedSlot means nothing is
                                // hovered or selected.
                                this.combo = 0;
                                idleCount = 0;
                                hoverTarget = -1;
                                selectedSlot = -1;
                                break;
                            case 1:
                                if (!forceEnd) {
                                    showNextMessage();
                                    if (!canAdvance()) {
                                        updateMap(elapsed);
                                        paintMap(elapsed, 0, 0);
                                        useItem(1);
                                        if (!isFinalPhase() && !canAct) {
                                            updateTimer();
                                        }
                                        if (isFlagged(21) || isPhase(0) || isFlagged(0)) {
                                            int targetInc;
                                            // targetInc is 2 only while neither canAct nor the
                                            // final phase holds. Otherwise it is 1.
                                            if (!canAct && !isFinalPhase()) {
                                                targetInc = 2;
                                            } else {
                                                targetInc = 1;
                                            }
                                            // Because && short-circuits, consumeItem() is only
                                            // called when nothing is selected.
                                            if (!hasSelection() && consumeItem()) {
                                                setCameraTarget(pickTarget(), targetInc);
                                                playSound(8);
                                                // The hint disappears once no actions are left.
                                                this.hintText = (actionsLeft() <= 0 ? null : textOf(24));
                                                refreshTitles();
                                            } else if (hasSelection() && actionsLeft() > 0) {
                                                setCameraTarget(focusIndex, targetInc);
                                            }
                                        }
                                        handleKeys(elapsed);
                                        if (debugBrowse) {
                                            if (anyHeld(leftKeys)) {
                                                // In debug browse, left steps forward and right
                                                // steps back through items. Both wrap at the ends.
                                                if (++debugIndex >= this.items.length) {
                                                    debugIndex = 0;
                                                }
                                                setCameraTarget(debugIndex, 1);
                                                drawString(textOf(nameId(itemData(debugIndex))), 3, false, true, false, 1);
                                            }
                                            if (anyHeld(rightKeys)) {
                                                if (--debugIndex < 0) {
                                                    debugIndex = this.items.length - 1;
                                                }
                                                setCameraTarget(debugIndex, 1);
                                                drawString(textOf(nameId(itemData(debugIndex))), 3, false, true, false, 1);
                                            }
                                        }
                                        if (debugUnlock && anyHeld(fireKeys)) {
                                            // Debug unlock cycles debugIndex through 0..18. It
                                            // shares debugIndex with debug browse.
                                            if (++debugIndex >= 19) {
                                                debugIndex = 0;
                                            }
                                            unlock(debugIndex);
                                        }
                                        if (anyHeld(fireKeys)) {
                                            tickIdle();
                                            int targetCandId = findTargetAt(getPosition());
                                            if (targetCandId >= 0 && targetCandId != activeTrack) {
                                                switchTrack(targetCandId);
                                                drawString(new StringBuffer().append(new String(textOf(110))).append(" ").append(itemName(itemData(targetCandId))).toString(), 3, true, false, false, 0);
                                                statusDirty = true;
                                                setCameraTarget(targetCandId, 1);
                                                if (pendingPair != null && spawnCountAt(itemData(targetCandId)) == pendingPair[1] && !hasSlot(pendingPair[0])) {
                                                    unlock(pendingPair[0]);
                                                }
                                                bumpHold();
                                                if (this.combo >= 5 && !hasSlot(1)) {
                                                    unlock(1);
                                                }
                                                // The bonus grows only for combos 1 to 5. For
                                                // example, combo 3 gives 5 + 15 = 20, while combo 0
                                                // or combo 6 gives 5. The most it can give is 30.
                                                addDamage(5 + 5 * ((this.combo > 0 && this.combo <= 5) ? this.combo : 0));
                                                playSound(9);
                                            } else {
                                                useItem(0);
                                                alertLevel();
                                                playSound(10);
                                            }
                                        }
                                        updateFade(elapsed);
                                        // The status line is redrawn only after a change and only
                                        // once no action is pending. A change made during an
                                        // action shows after it ends.
                                        if (!hasPendingAction() && statusDirty) {
                                            statusDirty = false;
                                            drawString(describeEquipment(), 20, false, false, true, 0);
                                        }
                                        // tryResume() is not evaluated when time has already run
                                        // out, because of the ||.
                                        if (!this.busy && (isOutOfTime() || tryResume())) {
                                            tickIdle();
                                            // A normal finish clears the cell and shows the next
                                            // message. It moves to subState 3 only if no message
                                            // is waiting.
                                            if (!isOutOfTime()) {
                                                // Slot 14 is cleared only if it is not already held
                                                // and canAct is false.
                                                if (!this.canAct && !hasSlot(14)) {
                                                    clearSlot(14);
                                                }
                                                clearCell();
                                                showNextMessage();
                                                if (!canAdvance()) {
                                                    setState(3);
                                                }
                                            } else {
                                                // Running out of time costs 100 per cell flag. For
                                                // example, 3 flags give 300.
                                                releaseSlot(1);
                                                addDamage(100 * getCellFlags());
                                                if (!tryMove()) {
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
                                // inputs. Flag 22 / phase 2 is ignored once canAct is set.
                                if (!isFlagged(21) && !isFlagged(14) && !isPhase(0) && !anyHeld(fireKeys)) {
                                    if ((!isFlagged(22) && !isPhase(2)) || this.canAct) {
                                        break;
                                    }
                                    pushHistory(2);
                                    break;
                                }
                                menuCursor = -1;
                                handleConfirm();
                                break;
                            case 6:
                                drawEndScreen(elapsed);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        switch (subState) {
                            case 0:
                                initLayout();
                                layoutActors(3, 4);
                                // Coordinates are scaled by 4096 (12 fractional bits). The clip
                                // height is half of what is left after the three button frames.
                                // For example, height 320 with frames of 20, 30 and 20 gives (320
                                // - 70) / 2 = 125, then << 12.
                                setClipRect(0, 0, getWidth() << 12, (this.height - buttonSprites.frameHeight(4) - buttonSprites.frameHeight(18) - buttonSprites.frameHeight(5)) / 2 << 12);
                                // The position starts at the centre of the view.
                                setPosition(viewWidth >> 1, viewHeight >> 1);
                                setState(1);
                                showSecondaryHint();
                                refreshTitles();
                                this.combo = 0;
                                idleCount = 0;
                                hoverTarget = -1;
                                selectedSlot = -1;
                                break;
                            case 1:
                                if (!forceEnd) {
                                    showNextMessage();
                                    if (!canAdvance()) {
                                        updateMap(elapsed);
                                        paintMap(elapsed, 0, 0);
                                        useItem(2);
                                        if (!isFinalPhase() && !this.canAct) {
                                            updateTimer();
                                        }
                                        if (isFlagged(21) || isPhase(0) || isFlagged(0)) {
                                            int targetInc;
                                            if (!this.canAct && !isFinalPhase()) {
                                                targetInc = 2;
                                            } else {
                                                targetInc = 1;
                                            }
                                            if (!hasSelection() && consumeItem()) {
                                                setCameraTarget(pickTarget(), targetInc);
                                                playSound(8);
                                                this.hintText = (actionsLeft() > 0 ? textOf(24) : null);
                                                refreshTitles();
                                            } else if (hasSelection() && actionsLeft() > 0) {
                                                setCameraTarget(focusIndex, targetInc);
                                            }
                                        }
                                        if (anyHeld(fireKeys)) {
                                            tickIdle();
                                            int targetCandId = findTargetAt(getPosition());
                                            if (targetCandId >= 0 && targetCandId != activeTrack) {
                                                bumpHold();
                                                switchTrack(targetCandId);
                                                setCameraTarget(targetCandId, 1);
                                                addDamage(5 + 5 * ((this.combo > 0 && this.combo <= 5) ? this.combo : 0));
                                                if (!this.canAct) {
                                                    // Sums the power of every type-1 tile in rows 0
                                                    // through the current row. This feeds the unlock
                                                    // thresholds of 9 and 19.
                                                    int power = 0;
                                                    for (int i = 0; i <= currentRow(); i++) {
                                                        for (int j = 0; j < tiles[i].length; j++) {
                                                            if (tileValueAt(i, j) == 1) {
                                                                short value;
                                                                if (i == currentRow() && j == currentCol()) {
                                                                    // The current cell's power is computed live instead
                                                                    // of read from the tile.
                                                                    value = cellPower(i, j);
                                                                } else if (tiles[i][j][1] != 2) {
                                                                    value = tiles[i][j][2];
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
                                                    if (!hasSlot(4) && power >= 9) {
                                                        unlock(4);
                                                    }
                                                    if (!hasSlot(5) && power >= 19) {
                                                        unlock(5);
                                                    }
                                                }
                                                playSound(9);
                                            } else {
                                                alertLevel();
                                                playSound(10);
                                            }
                                        }
                                        updateFade(elapsed);
                                        if (!this.busy && (isOutOfTime() || tryResume())) {
                                            tickIdle();
                                            if (!isOutOfTime()) {
                                                if (!this.canAct && !hasSlot(14)) {
                                                    clearSlot(14);
                                                }
                                                if (!tryMove()) {
                                                    setState(3);
                                                }
                                            } else {
                                                releaseSlot(1);
                                                addDamage(100 * getCellFlags());
                                                if (!tryMove()) {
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
                                if (!anyHeld(fireKeys) && !isFlagged(21) && !isPhase(0)) {
                                    break;
                                }
                                setState(1);
                                showSecondaryHint();
                                refreshTitles();
                                break;
                            case 3:
                                if (!isFlagged(21) && !isFlagged(14) && !isPhase(0) && !anyHeld(fireKeys)) {
                                    if ((!isFlagged(22) && !isPhase(2)) || this.canAct) {
                                        break;
                                    }
                                    pushHistory(2);
                                    break;
                                }
                                menuCursor = -1;
                                handleConfirm();
                                break;
                            case 6:
                                drawEndScreen(elapsed);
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
                                // getCellType() extra slots follow the row slots. They are filled
                                // with random items further down.
                                this.activeCards = new int[getRows().length + getCellType()];
                                for (int i = 0; i < this.activeCards.length; i++) {
                                    this.activeCards[i] = -1;
                                }
                                clearCell();
                                for (int i = 0; i < getRows().length; i++) {
                                    for (int j = 0; j < this.items.length; j++) {
                                        // For each row, the first item whose name id matches takes
                                        // the slot. Later matches are skipped because the slot is
                                        // no longer -1.
                                        if (nameId(itemData(j)) != getRowId(i) || this.activeCards[i] != -1) {
                                            continue;
                                        }
                                        this.activeCards[i] = j;
                                        setItemState(j, getRowType(i));
                                        // Rows of type 9 are queued as soon as their card is
                                        // placed.
                                        if (getRowType(i) == 9) {
                                            enqueue(i);
                                        }
                                        break;
                                    }
                                }
                                layoutCards(this.activeCards, 2, 2);
                                // Fill the extra slots, starting right after the row slots.
                                int i2 = getRows().length;
                                chosenIndices = new int[this.activeCards.length];
                                int[] unlockedRef = getUnlockedIndices(this.stageIndex);
                                while (i2 < this.activeCards.length) {
                                    // Picks repeat until every extra slot is filled. unlockedRef
                                    // must contain at least one type-1 item outside the sprite
                                    // table, or this never ends. The same item may be picked more
                                    // than once.
                                    int chosen = unlockedRef[randomUpTo(unlockedRef.length - 1)];
                                    // The top byte of an item's data is its type. For example,
                                    // 0x0A000123 >> 24 = 10.
                                    if (itemData(chosen) >> 24 == 1 && !isInSpriteTable(spawnCountAt(itemData(chosen)))) {
                                        setItemState(chosen, 2);
                                        this.activeCards[i2] = chosen;
                                        chosenIndices[i2] = chosen;
                                        i2++;
                                    }
                                }
                                // pendingPair[0] is a slot id and pendingPair[1] is a spawn count.
                                // Only the first item with that count is considered.
                                boolean foundPendingPair = false;
                                if (pendingPair != null) {
                                    int[] itemsRef = this.items;
                                    for (int i = 0; i < itemsRef.length; i++) {
                                        if (spawnCountAt(itemsRef[i]) == pendingPair[1]) {
                                            if (!hasSlot(pendingPair[0])) {
                                                foundPendingPair = true;
                                                // State 12 marks the item as the pair target while
                                                // its slot is still unearned. If the slot is already
                                                // held, the item is reset to state 0.
                                                setItemState(i, 12);
                                            } else {
                                                setItemState(i, 0);
                                            }
                                            break;
                                        }
                                    }
                                }
                                // The pair is dropped unless a target was found and its slot was
                                // not yet held. Later code checks pendingPair for null.
                                if (!foundPendingPair) {
                                    pendingPair = null;
                                }
                                this.reachable = new boolean[getRows().length][getRows().length + 1];
                                updateViewport();
                                showPrimaryHint();
                                refreshTitles();
                                setState(1);
                                resetCounters();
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
                                // hasActions().
                                menuEnabled[0] = 1;
                                menuEnabled[1] = (hasActions() ? 1 : 0);
                                this.comboCount = 0;
                                this.idleCount = 0;
                                // Achievement slots not yet held are reset, so progress toward
                                // them starts fresh at each setup.
                                for (int i = 0; i < achievementGroups.length; i++) {
                                    if (!hasSlot(achievementGroups[i][0])) {
                                        resetSlot(achievementGroups[i][0]);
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
                                    if (!canAdvance()) {
                                        updateMap(elapsed);
                                        // Checks whether any card is type 10 or 11. If so, one of
                                        // them is chosen at random to be highlighted.
                                        boolean hasTargets = false;
                                        for (int i = 0; i < activeCards.length; i++) {
                                            if (itemData(activeCards[i]) >> 24 == 10 || itemData(activeCards[i]) >> 24 == 11) {
                                                hasTargets = true;
                                            }
                                        }
                                        if (hasTargets) {
                                            int rand;
                                            // This retry loop ends because hasTargets proved that
                                            // at least one card of type 10 or 11 exists.
                                            do {
                                                rand = randomUpTo(activeCards.length - 1);
                                            } while (itemData(activeCards[rand]) >> 24 != 10 && itemData(activeCards[rand]) >> 24 != 11);
                                            if (elapsedTime(4) > 3000) {
                                                resetTimer(4);
                                                int targetId = activeCards[rand];
                                                // The highlight moves only to a different card, and
                                                // only when no highlight is still running.
                                                if (targetId != this.highlightedItem && !isHighlighting()) {
                                                    // This is 255 scaled by 4096, so fadeTimer uses the
                                                    // same 12-bit fixed point as positions.
                                                    this.fadeTimer = 255 << 12;
                                                    this.highlightedItem = targetId;
                                                }
                                            }
                                        }
                                        paintMap(elapsed, 0, 0);
                                        useItem(3);
                                        if (!isFinalPhase() && !this.canAct) {
                                            updateTimer();
                                        }
                                        if (isFlagged(0)) {
                                            int targetInc;
                                            if (!this.canAct && !isFinalPhase()) {
                                                targetInc = 2;
                                            } else {
                                                targetInc = 1;
                                            }
                                            if (!hasSelection() && consumeItem()) {
                                                setCameraTarget(pickTarget(), targetInc);
                                                playSound(8);
                                            } else if (hasSelection() && actionsLeft() > 0) {
                                                setCameraTarget(focusIndex, targetInc);
                                            }
                                        }
                                        // Board input is handled only when neither flag 21 nor
                                        // phase 0 is active. Either of those opens the side panel
                                        // below instead.
                                        if (!isFlagged(21) && !isPhase(0)) {
                                            handleKeys(elapsed);
                                            if (hasFocus()) {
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
                                            if (anyHeld(fireKeys)) {
                                                tickIdle();
                                                int targetId = findTargetAt(getPosition());
                                                if (targetId >= 0 && targetId != activeTrack) {
                                                    int targetPos = indexOfCard(targetId);
                                                    // A targetPos of -1 also passes this test. The
                                                    // targetPos >= 0 checks below stop such a target
                                                    // from doing anything.
                                                    if (targetPos < getRows().length) {
                                                        if (!hasFocus()) {
                                                            // With no unit selected, type 2 completes its row
                                                            // directly. Types 10 and 11 only give a hint and an
                                                            // alert.
                                                            this.comboCount = 0;
                                                            if (targetPos >= 0 && itemData(targetId) >> 24 == 2) {
                                                                completeRow(targetPos);
                                                                this.matchStatusDirty = true;
                                                                setCameraTarget(targetId, 1);
                                                            } else if (targetPos >= 0 && itemData(targetId) >> 24 == 10) {
                                                                if (!this.reachable[targetPos][getRows().length]) {
                                                                    // Column 4 of a row is its hint text id. -1 falls
                                                                    // back to the shared text.
                                                                    int textId = getRows()[targetPos][4];
                                                                    if (textId != -1) {
                                                                        addMessage(null, textOf(textId), false);
                                                                    } else {
                                                                        addMessage(null, textOf(131614), false);
                                                                    }
                                                                    this.reachable[targetPos][getRows().length] = true;
                                                                }
                                                                alertLevel();
                                                                playSound(12);
                                                            }
                                                            if (targetPos >= 0 && itemData(targetId) >> 24 == 11) {
                                                                if (getRowId(targetPos) != 131465) {
                                                                    if (!this.reachable[targetPos][getRows().length]) {
                                                                        addMessage(null, textOf(131614), false);
                                                                        this.reachable[targetPos][getRows().length] = true;
                                                                    }
                                                                } else if (!this.lockedHintShown) {
                                                                    // This hint is shown once while lockedHintShown
                                                                    // stays set.
                                                                    addMessage(null, textOf(131642), false);
                                                                    this.lockedHintShown = true;
                                                                }
                                                                alertLevel();
                                                                playSound(12);
                                                            }
                                                        } else {
                                                            // With a unit selected, a type-10 target matches
                                                            // when the unit's row id equals the target row's
                                                            // match id.
                                                            if (targetPos >= 0 && itemData(targetId) >> 24 == 10) {
                                                                int selectedRowIndex = this.activeUnits[this.selectedSlot];
                                                                if (getRowId(selectedRowIndex) == getRowMatch(targetPos)) {
                                                                    this.comboCount++;
                                                                    // The unlock happens exactly on the fourth match in
                                                                    // a row. Any miss or unfocused press resets
                                                                    // comboCount to 0.
                                                                    if (this.comboCount == 4 && !hasSlot(8)) {
                                                                        unlock(8);
                                                                    }
                                                                    completeRow(targetPos);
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
                                                                            for (; removeSlot < this.activeCount; removeSlot++) {
                                                                                this.activeUnits[removeSlot] = this.activeUnits[removeSlot + 1];
                                                                            }
                                                                            this.activeCount--;
                                                                        }
                                                                        // The matched unit's own row card goes back to state
                                                                        // 0.
                                                                        setItemState(this.activeCards[selectedRowIndex], 0);
                                                                    }
                                                                    // The match is recorded so that the check after this
                                                                    // press can unlock the tracked achievement.
                                                                    if (this.trackingAchievement) {
                                                                        this.achievementEarned = true;
                                                                    }
                                                                    playSound(9);
                                                                } else {
                                                                    alertLevel();
                                                                    playSound(12);
                                                                    this.comboCount = 0;
                                                                    // The wrong-pair message and the vibration happen
                                                                    // only on the first try of each target/unit pair.
                                                                    if (!this.reachable[targetPos][selectedRowIndex]) {
                                                                        addMessage(null, textOf(131615), false);
                                                                        this.reachable[targetPos][selectedRowIndex] = true;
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
                                                            if (targetPos >= 0 && itemData(targetId) >> 24 == 11) {
                                                                System.err.println("ACTIVATE_ME");
                                                            }
                                                        }
                                                    } else if (!hasFocus()) {
                                                        this.matchStatusDirty = true;
                                                        this.comboCount = 0;
                                                        switchTrack(targetId);
                                                        drawString(new StringBuffer().append(new String(textOf(110))).append(" ").append(itemName(itemData(targetId))).toString(), 3, true, false, false, 0);
                                                        setCameraTarget(targetId, 1);
                                                        if (pendingPair != null && spawnCountAt(itemData(targetId)) == pendingPair[1] && !hasSlot(pendingPair[0])) {
                                                            unlock(pendingPair[0]);
                                                        }
                                                        playSound(9);
                                                    }
                                                } else {
                                                    this.comboCount = 0;
                                                    alertLevel();
                                                    playSound(10);
                                                }
                                                // Tracking survives only while presses keep
                                                // matching. A press without a match ends tracking
                                                // and clears the slot unless it is already held. A
                                                // matched press unlocks it.
                                                if (this.trackingAchievement) {
                                                    if (!this.achievementEarned) {
                                                        this.trackingAchievement = false;
                                                        this.achievementEarned = false;
                                                        if (!hasSlot(achievementId)) {
                                                            clearSlot(achievementId);
                                                        }
                                                    } else if (!hasSlot(achievementId)) {
                                                        unlock(achievementId);
                                                    }
                                                }
                                            }
                                            updateFade(elapsed);
                                            if (!hasPendingAction() && this.matchStatusDirty) {
                                                this.matchStatusDirty = false;
                                                drawString(describeEquipment(), 20, false, false, true, 0);
                                            }
                                            // This mode also waits for an idle board, no pending
                                            // action, no waiting message and not busy before
                                            // finishing a move.
                                            if ((isOutOfTime() || tryResume()) && isBoardIdle() && !hasPendingAction() && !canAdvance() && !this.busy) {
                                                tickIdle();
                                                if (!isOutOfTime()) {
                                                    if (!this.canAct && !hasSlot(14)) {
                                                        clearSlot(14);
                                                    }
                                                    clearCell();
                                                    if (!tryMove()) {
                                                        setState(3);
                                                    }
                                                } else {
                                                    releaseSlot(1);
                                                    addDamage(100 * getCellFlags());
                                                    if (!tryMove()) {
                                                        setState(3);
                                                    }
                                                }
                                            }
                                            tryOpenMenu();
                                            break;
                                        }
                                        // open the side panel, starting at a third of its size
                                        useItem(4);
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
                                        this.panelWidth = this.panelSprite.frameWidth(0);
                                        this.panelHeight = this.panelSprite.frameHeight(0);
                                        // The panel grows in thirds, and the remainder adds one
                                        // extra pixel per step until it is used up. For example,
                                        // width 100 gives stepX 33 and remX 1, so the widths are
                                        // 33, 67, then 100.
                                        this.stepX = this.panelWidth / 3;
                                        this.remX = this.panelWidth % 3;
                                        this.stepY = this.panelHeight / 3;
                                        this.remY = this.panelHeight % 3;
                                        this.panelCurWidth = this.stepX;
                                        this.panelCurHeight = this.stepY;
                                        setState(4);
                                        showPrimaryHint();
                                        refreshTitles();
                                        break;
                                    }
                                    updateMessage(elapsed);
                                    break;
                                }
                                setState(6);
                                break;
                            case 3:
                                if (!isFlagged(21) && !isFlagged(14) && !isPhase(0) && !anyHeld(fireKeys)) {
                                    if (!isFlagged(22) && !isPhase(2)) {
                                        break;
                                    }
                                    resetCounters();
                                    pushHistory(2);
                                    break;
                                }
                                resetCounters();
                                menuCursor = -1;
                                handleConfirm();
                                break;
                            case 4:
                                showNextMessage();
                                if (!canAdvance()) {
                                    // panel grows while stepY > 0 and shrinks while stepY < 0
                                    animation: {
                                        // When stepY is 0 the panel neither grows nor shrinks.
                                        // Once growth reaches full height, or the close finishes,
                                        // input is handled in that same frame.
                                        if (this.stepY <= 0) {
                                            if (this.stepY < 0) {
                                                if (this.panelCurHeight > 0) {
                                                    this.panelCurWidth += this.stepX + ((this.remX >= 0) ? 0 : -1);
                                                    this.remX++;
                                                    this.panelCurHeight += this.stepY + ((this.remY < 0) ? -1 : 0);
                                                    this.remY++;
                                                    break animation;
                                                }
                                                setState(1);
                                                showPrimaryHint();
                                                refreshTitles();
                                            }
                                        } else if (this.panelCurHeight < this.panelHeight) {
                                            this.panelCurWidth += this.stepX + ((this.remX <= 0) ? 0 : 1);
                                            this.remX--;
                                            this.panelCurHeight += this.stepY + ((this.remY <= 0) ? 0 : 1);
                                            this.remY--;
                                            break animation;
                                        }
                                        // The same inputs that opened the panel close it.
                                        if (!isFlagged(21) && !isPhase(0)) {
                                            if (anyHeld(rightKeys) && this.menuSelection == 0) {
                                                this.listCursor++;
                                                // The list cursor stops at the last in-use unit.
                                                // With activeCount 0 this is -1.
                                                int last = this.activeCount - 1;
                                                if (this.listCursor >= last) {
                                                    this.listCursor = last;
                                                }
                                            } else if (anyHeld(leftKeys) && this.menuSelection == 0) {
                                                this.listCursor--;
                                                // With a unit selected, the list gains an entry at
                                                // -1 that deselects it.
                                                int min = 0 - (hasFocus() ? 1 : 0);
                                                if (this.listCursor < min) {
                                                    this.listCursor = min;
                                                }
                                            } else if (!anyHeld(downKeys)) {
                                                if (!anyHeld(upKeys)) {
                                                    if (anyHeld(fireKeys)) {
                                                        switch (this.menuSelection) {
                                                            case 0: {
                                                                int cursor = this.listCursor;
                                                                // With an empty unit list, fire does nothing and the
                                                                // panel stays open.
                                                                if (this.activeUnits != null && this.activeCount > 0) {
                                                                    // Cursor -1 can only be reached with focus. It
                                                                    // clears the selection instead of choosing a unit.
                                                                    if (!hasFocus() || cursor != -1) {
                                                                        // achievementGroups rows are laid out as
                                                                        // [achievement id, unit id, unit id, ...]. The
                                                                        // search stops at the first row that lists this
                                                                        // unit.
                                                                        int group = 0;
                                                                        this.selectedSlot = cursor;
                                                                        useItem(6);
                                                                        drawString(rowText(getRowId(this.activeUnits[cursor])), 3, false, false, false, 0);
                                                                        int unitType = this.activeUnits[cursor];
                                                                        int unitId = getRows()[unitType][0];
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
                                                                        int animation = getRows()[unitType][8];
                                                                        if (animation >= 0) {
                                                                            pushScreen(new SpriteSet(this.tileMap, 0, true));
                                                                            playAnimation(animation, -1);
                                                                        }
                                                                    } else {
                                                                        this.listCursor = 0;
                                                                        this.matchStatusDirty = true;
                                                                        this.selectedSlot = -1;
                                                                        pushScreen(new SpriteSet(defaultSprite(), 0, true));
                                                                        playAnimation(0, -1);
                                                                    }
                                                                    setState(1);
                                                                    showPrimaryHint();
                                                                    refreshTitles();
                                                                }
                                                                break;
                                                            }
                                                            case 1: {
                                                                // Option 1 spends an action. It is disabled once
                                                                // hasActions() reports none left.
                                                                showPrimaryHint();
                                                                int targetInc;
                                                                if (!this.canAct && !isFinalPhase()) {
                                                                    targetInc = 2;
                                                                } else {
                                                                    targetInc = 1;
                                                                }
                                                                if (!hasSelection() && consumeItem()) {
                                                                    setCameraTarget(pickTarget(), targetInc);
                                                                    playSound(8);
                                                                    if (!hasActions()) {
                                                                        menuEnabled[1] = 0;
                                                                    }
                                                                } else if (hasSelection() && actionsLeft() > 0) {
                                                                    setCameraTarget(focusIndex, targetInc);
                                                                    if (!hasActions()) {
                                                                        menuEnabled[1] = 0;
                                                                    }
                                                                }
                                                                setState(1);
                                                                showPrimaryHint();
                                                                refreshTitles();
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
                                                    if (this.menuSelection == 1 && actionsLeft() == 0) {
                                                        this.menuSelection = 0;
                                                    }
                                                }
                                            } else {
                                                this.menuSelection++;
                                                if (this.menuSelection >= 2) {
                                                    this.menuSelection = 0;
                                                }
                                                if (this.menuSelection == 1 && actionsLeft() == 0) {
                                                    this.menuSelection = 0;
                                                }
                                            }
                                        } else {
                                            // start closing the panel
                                            tickIdle();
                                            this.panelWidth = this.panelSprite.frameWidth(0);
                                            this.panelHeight = this.panelSprite.frameHeight(0);
                                            // Closing mirrors opening with negative steps,
                                            // starting one step below full size. The close ends
                                            // once panelCurHeight is no longer positive.
                                            this.stepX = -(this.panelWidth / 3);
                                            this.remX = -(this.panelWidth % 3);
                                            this.stepY = -(this.panelHeight / 3);
                                            this.remY = this.panelHeight % 3;
                                            this.panelCurWidth = this.panelWidth + this.stepX;
                                            this.panelCurHeight = this.panelHeight + this.stepY;
                                        }
                                    }
                                    tryOpenMenu();
                                    break;
                                }
                                updateMessage(elapsed);
                                break;
                            case 6:
                                drawEndScreen(elapsed);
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
                int shiftY = frameSprite.frameHeight(2) << 1;
                int limit = this.clipBottom - 6 - this.textFont.lineHeight() - shiftY;
                // Scrolling happens only when the content is taller than the area, one line per
                // press. The offset runs from 0 down to about limit - scrollLimit. Because the
                // check comes before the step, it can go past that by less than one line.
                if (this.scrollLimit > limit) {
                    if (anyHeld(upKeys) && this.scrollOffset < 0) {
                        this.scrollOffset += this.textFont.lineHeight();
                    }
                    if (anyHeld(downKeys) && this.scrollOffset > limit - this.scrollLimit) {
                        this.scrollOffset -= this.textFont.lineHeight();
                    }
                }
                if (!isFlagged(21) && !anyHeld(fireKeys) && !isPhase(0)) {
                    if (!isFlagged(22) && !isPhase(2)) {
                        break;
                    }
                    advanceTurn();
                    pushHistory(2);
                    break;
                }
                // On the last stage, confirming goes to screen 8 instead of advancing the turn.
                if (isLastStage()) {
                    setScreen(8);
                    break;
                }
                advanceTurn();
                break;
            }
            case 7:
                if (!isFlagged(22) && !isPhase(2)) {
                    if (!isFlagged(21) && !anyHeld(fireKeys) && !isPhase(0)) {
                        break;
                    }
                    if (!isLastStage()) {
                        advanceTurn();
                        break;
                    }
                    setScreen(8);
                    break;
                }
                pushHistory(2);
                break;
            case 8: {
                if (!isFlagged(21) && !anyHeld(fireKeys) && !isPhase(0)) {
                    break;
                }
                setScreen(9);
                pushHistory(2);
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
                handleDialog(true);
                break;
            default:
                break;
        }
        int lastKey = pendingKey;
        // A stored key is cleared after every frame, so it is seen by one update only.
        pendingKey = -1;
    }
}
