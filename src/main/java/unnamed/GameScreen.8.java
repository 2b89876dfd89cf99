package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Game canvas that owns the main loop (its {@code run()} method) and the
 * game's screen state.
 */
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    /**
     * Pause handshake with the loop: 1 asks it to block on byteBuffer until notified, 2 is set
     * while it waits and stays set afterwards, 3 resumes without waiting and returns it to 0.
     */
    volatile int pendingTick;
    /**
     * Checked once per frame; when it is false the loop ends and the MIDlet is told it was
     * destroyed.
     */
    volatile boolean running;
    public static final String[] labels;
    public static final String[][] textTable;
    public static final int[][][] frameData;
    public static final int[] frameCounts;
    public static final int[] speeds;
    public static final short[][][] tileData;
    public static final int[][][][] textPages;
    public static final int[][] colorTable;
    public static final int[] downKeys;
    public static final int[] upKeys;
    public static final int[] hudPositions;
    public static final int[] rightKeys;
    public static final int[] flagIds;
    public char[][] textRows;
    private static short[] animFrames;
    private static int[] sharedValues;
    private static GameScreen instance;
    private static int[][] layoutTable;
    private static char[] textChars;
    private static short[] shortValues;
    private static int[][] valueGrid;
    private static Image cachedImage;
    private static SpriteSet sharedSprite;
    private static int[] spareValues;
    private static int[] extraValues;
    private static int pendingSelection;
    private static int lastMenuCode;
    private static int currentNode;
    public static long[] durations;
    public static boolean paused;
    public static boolean cheat4747;
    public static boolean cheat7867;
    public static boolean cheat4468;
    public static boolean cheat6679;
    public static boolean cheat3939;
    public static boolean allUnlocked;
    public static boolean[][] visitedFlags;
    public static int[] unlockedIndices;
    public static short[] codeTable;
    public static int toggleCounter;
    public static int chapterIndex;
    public static boolean startupFlag;
    protected int frameIndex;
    private long lastTickTime;
    private boolean scrollReady;
    private long messageTime;
    private int phase;
    private boolean blink;
    private SpriteSet pendingIcon;
    private boolean audioOn;
    /** Debug readouts: frames per second, free memory and total memory. */
    private char[][] debugLines;
    private int textIndex;
    private boolean softKeyMode;
    private boolean canAct;
    private Vector dialKeys;
    private int stepCount;
    private int alignFlags;
    private int savedScroll;
    private int revealLimit;
    private int messageWidth;
    private int messagePriority;
    private boolean needsTitleRefresh;
    private char[] textBuffer;
    private int offsetY;
    private int revealBudget;
    private SpriteSet font;
    /**
     * Index of the page of the current text sequence; it must stay below that sequence's page
     * count.
     */
    private int bodyHeight;
    private boolean keepScroll;
    private int cursorX;
    private boolean blinkOn;
    private int clipRight;
    private char[] playerName;
    private int clipBottom;
    private boolean cheat2846;
    private int textWidth;
    private int firstLine;
    /**
     * Number of wrapped lines in the visible window that starts at firstLine.
     */
    private int highlight;
    private int maxLines;
    private char[][] wrappedLines;
    /**
     * Holds 12 fraction bits and is compared after a right shift by 12.
     */
    private int scrollOffset;
    private int revealCount;
    private int bottomY;
    private int hintWidth;
    /**
     * Records of four ints: row, column, tile id and a shared id. Record i starts at index i * 4.
     */
    private int[] unlockTable;
    private int animFrame;
    private int scrollState;
    private int bonusCount;
    private int fadeLevel;
    private int deltaX;
    private int actorCount;
    private int actionValue;
    private int unlockCount;
    private int energy;
    private int deltaY;
    private int musicState;
    private int cursor;
    private int lifeCount;
    private int frameCounter;
    private int dialogState;
    public SpriteSet characterSprites;
    /**
     * On resume, shiftTimers gets this value and the time elapsed since it, and then it is set to
     * -1.
     */
    public long gameSeed;
    public byte[][] boardBytes;
    public int elapsedMs;
    public int[][] slotTable;
    public SpriteSet menuSprite;
    public int[] activeCards;
    public SpriteSet dialogSprite;
    public boolean exitRequested;
    public char[] resultTitle;
    public char[] resultSubtitle;
    public int scrollSpeed;
    public int[] pointTable;
    public int[] extraTable;
    public int width;
    public int height;
    byte[] byteBuffer;
    SpriteSet currentLayer;
    int[] alphas;
    int viewX;
    int viewY;
    int canvasWidth;
    int cameraOffset;
    long deadline;
    boolean busy;
    int selection;
    int statusValue;
    int targetX;
    int targetY;
    int carried;
    int boundH;
    int hintState;
    int boundW;

    // -----------------------------------------------------------------------
    // Main game loop
    // -----------------------------------------------------------------------

    /**
     * Runs the game loop: applies a pending debug command, updates and
     * repaints the screen every 50 ms and handles pause and resume requests
     * via {@link #pendingTick}.
     */
    public final void run() {
        allocateBuffers();
        lastTickTime = System.currentTimeMillis();
        long lastFpsTime = System.currentTimeMillis();
        int frames = 0;

        while (running) {
            // -1 means no command is pending. It is reset to -1 afterwards, so each command runs
            // on one frame only.
            if (dialogState != -1) {
                if (dialogState == 0) {
                    // Toggles the frames-per-second readout. Null hides it, and "N/A" shows until
                    // the next one-second count replaces it.
                    debugLines[0] = debugLines[0] == null ? "N/A".toCharArray() : null;
                } else if (dialogState == 2) {
                    // Index 2 toggles both memory readouts together, and both slots share one
                    // array until the next sample.
                    debugLines[1] = debugLines[2] = debugLines[2] == null ? "N/A".toCharArray() : null;
                } else {
                    // Any other index must be a valid position in dialKeys. Indexes 0 and 2 never
                    // reach this lookup.
                    String key = (String) dialKeys.elementAt(dialogState);
                    if (!key.equals("#3000")) {
                        if (key.equals("#6736")) {
                            if (canAct) {
                                allUnlocked = !allUnlocked;

                                if (phase == 1) {
                                    energy = 0;
                                    canAct = true;
                                    setDelay(5);

                                    // Clear all collision values before stamping in the new set.
                                    for (int rr = 0; rr < tileData.length; rr++) {
                                        boardBytes[rr] = new byte[tileData[rr].length];
                                    }

                                    // This is read before unlockCount is reset, so every new
                                    // record gets the id held by the first record of the previous
                                    // table.
                                    int nextId = unlockTable[3];
                                    // Unless everything is unlocked, only rows 0 to lifeCount
                                    // inclusive are scanned, so lifeCount must be below
                                    // tileData.length.
                                    int maxRoom = allUnlocked ? tileData.length - 1 : lifeCount;
                                    unlockCount = 0;
                                    int scanned;

                                    for (scanned = 0; scanned <= maxRoom; scanned++) {
                                        for (int c = 0; c < tileData[scanned].length; c++) {
                                            // A cell counts if everything is unlocked, if it is
                                            // walkable, or if audioOn is set.
                                            if (!allUnlocked && !isWalkable(scanned, c) && !audioOn) {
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
                                    pushHistory(11);
                                }
                            }
                        } else if (key.equals("#289")) {
                            if (lastMenuCode == 5) {
                                exitRequested = true;
                            }
                        } else if (key.equals("#7469")) {
                            paused = !paused;
                        } else if (key.equals("#4747")) {
                            cheat4747 = !cheat4747;
                            toggleCounter = 0;
                        } else if (key.equals("#4444")) {
                            resetGame();
                            saveGame(-1);
                        } else if (key.equals("#7867")) {
                            cheat7867 = !cheat7867;
                        } else if (key.equals("#4836")) {
                            if (tileValueAt(currentRow(), currentCol()) == 0) {
                                clearCell();
                                // Clears every visited flag of the carried index before the
                                // unlocked set is marked again.
                                visitedFlags[carried] = new boolean[alphas.length];
                                activeCards = unlockedIndices = getUnlockedIndices(carried);

                                for (int idx = 0; idx < activeCards.length; idx++) {
                                    setAlpha(activeCards[idx], 2);
                                }
                                // Stores the cell type less the number of active cards.
                                boardBytes[currentRow()][currentCol()] = (byte) (getCellType() - activeCards.length);
                                showText(describeEquipment(), 20, false, false, true, 0);
                            }
                        } else if (key.equals("#9762")) {
                            if (phase == 1) {
                                setBoundX(currentRow() + 1);
                                energy = 0;
                                loadRoomCells();

                                saveGame(-1);
                                pushHistory(11);
                            }
                        } else if (key.equals("#9767")) {
                            boardBytes[currentRow()][currentCol()] = (byte) maxHealth();
                        }
                        else if (key.equals("#9797")) {
                            elapsedMs = 0;
                            setState(3);
                        } else if (key.equals("#8463")) {
                            // This is a tenth of the time setState(1) gives for the same cell: a
                            // field value of 30 becomes 3000 ms instead of 30000.
                            elapsedMs = (tileData[currentRow()][currentCol()][4] * 1000) / 10;
                        } else if (key.startsWith("#4686")) {
                            // The digits after the prefix are read as tens and units. A suffix of
                            // 23 gives setBoundX(1) and energy 2. A suffix that is not a decimal
                            // integer makes Integer.parseInt throw.
                            int parsed = Integer.parseInt(key.substring("#4686".length()));
                            setBoundX(parsed / 10 - 1);
                            energy = parsed % 10 - 1;

                            pushHistory(8);
                        } else if (key.equals("#2846")) {
                            cheat2846 = !cheat2846;
                        }
                        else if (key.equals("#6679")) {
                            toggleCounter = 0;
                            chapterIndex = 0;
                            // Both flags take the new value of cheat6679, whatever cheat7867 held
                            // before.
                            cheat7867 = cheat6679 = cheat6679 == false;
                        } else if (key.equals("#3939")) {
                            cheat3939 = !cheat3939;
                            toggleCounter = 0;
                        } else if (key.equals("#4646")) {
                            if (getHistory() == 7 && phase == 4 && frameIndex == 1) {
                                if (getCellValue() == 0) {
                                    layoutActors(2, 2);
                                } else if (getCellValue() == 1) {
                                    layoutActors(3, 4);
                                }
                            }
                        } else if (key.equals("#4468")) {
                            cheat4468 = cheat4468 ? false : true;
                        }
                    } else {
                        saveGame(-1);
                    }
                }
                dialogState = -1;
            }

            frames++;
            saveKeyStates();
            runStateMachine(50);
            repaint();
            serviceRepaints();
            frameCounter++;

            boolean immediate = true;
            // Both pause branches run under the byteBuffer monitor, which wait() requires. The
            // waking side has to notify on the same object.
            synchronized (byteBuffer) {
                if (pendingTick == 1) {
                    markVisited();
                    pendingTick = 2;
                    handleBack();
                    try {
                        // An interrupt is swallowed and handled like a notify.
                        byteBuffer.wait();
                    } catch (Exception ex) {
                    }
                    shiftTimers(gameSeed, System.currentTimeMillis() - gameSeed);
                    gameSeed = -1;
                    resumeSound();
                } else if (pendingTick == 3) {
                    markVisited();
                    handleBack();
                    shiftTimers(gameSeed, System.currentTimeMillis() - gameSeed);
                    gameSeed = -1;
                    resumeSound();
                    pendingTick = 0;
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

        if (MidletHolder.midlet != null) {
            ((MIDlet) MidletHolder.midlet).notifyDestroyed();
        }
    }

    // -----------------------------------------------------------------------
    // Game state machine
    // -----------------------------------------------------------------------

    /** Switches to {@code nextState}, running that state's entry actions. */
    public final void setState(int nextState) {
        // Values without a case only set frameIndex. It changes after the entry actions, so those
        // actions still see the previous state.
        switch (nextState) {
            case 0:
                startPlayers();
                // Slot 11 is set up only when it is missing: it is reset if actionsLeft() reaches
                // getSpeed(), and cleared otherwise.
                if (!hasSlot(11)) {
                    if (actionsLeft() >= getSpeed()) {
                        resetSlot(11);
                    } else {
                        clearSlot(11);
                    }
                }
                blinkOn = false;
                break;
            case 3:
                startPlayers();
                deadline = System.currentTimeMillis() - 300 - 1L;
                setMenuVisible(false);
                if (isOnGoal()) {
                    playSound(2);
                    // The flags are set before saveGame, so the save includes the unlocked
                    // indices.
                    for (int ii = 0; ii < unlockedIndices.length; ++ii) {
                        visitedFlags[carried][unlockedIndices[ii]] = true;
                    }
                    saveGame(-1);
                    if (isLastStage()) {
                        allUnlocked = true;
                    }
                } else {
                    playSound(3);
                }
                resultTitle = textOf(11);
                if (!canAct) {
                    resultSubtitle = textOf(7);
                } else {
                    resultSubtitle = null;
                }
                refreshTitles();
                break;
            case 1:
                resetTimer(0);
                if (canAct) {
                    // Field 4 of the cell counts whole seconds, so 45 gives 45000 ms. Without
                    // canAct, elapsedMs keeps its value.
                    elapsedMs = tileData[currentRow()][currentCol()][4] * 1000;
                }
                updateSelection();
                break;
        }
        frameIndex = nextState;
    }

    /**
     * Scrolls the hint line and, when a skip key is pressed, moves on to the
     * next message.
     */
    public final void updateScroll(int frameTime) {
        // A skip in the previous call sets needsTitleRefresh, so the titles are reset and redrawn
        // once more on this call.
        if (!needsTitleRefresh) {
        } else {
            resetTitle();
            refreshTitles();
            needsTitleRefresh = false;
        }

        if (!canMove() && scrollReady) {
            // Integer division means a scrollSpeed below 6 leaves the line still, while 30 moves
            // it by 5. The scroll ends once the line has passed above animFrame, hintWidth and one
            // line height.
            bottomY -= scrollSpeed / 6;
            if (bottomY < -animFrame - hintWidth - font.lineHeight()) {
                scrollState = 0;
            }
        }

        // This is set before the skip test, which therefore always sees it true. Only the scroll
        // step above can find it false.
        scrollReady = true;
        boolean skipRequested;

        if (softKeyMode) {
            skipRequested = isFlagged(22) || isFlagged(21) || isPhase(0) || isPhase(2);
        } else {
            tryOpenMenu();
            skipRequested = anyHeld(flagIds);
        }

        // Scrolling needs !canMove() and skipping needs canMove(), so a single call never does
        // both.
        if (skipRequested && (canMove() && scrollReady)) {
            busy = false;
            needsTitleRefresh = true;

            pendingIcon = null;
            resetTimer(0);
            resetTimer(3);
            showNextMessage();

            handleHint();
            refreshTitles();
        }
    }

    /**
     * Advances the reveal of the current message and scrolls a message that
     * is wider than the revealed area.
     */
    public final void stepAnimation(int frame) {
        if (!isFlagged(10)) {
            if (isHostile(10) && (!canAdvance())) {
                if (revealCount < revealLimit) {
                    // Adds one only while revealBudget is positive. The budget is still
                    // decremented and can go below zero.
                    revealCount += ((0 + (revealBudget > 0 ? 1 : 0)));
                    --revealBudget;
                }
            } else {
                setMenuVisible(false);
            }
        } else {
            setMenuVisible(true);
        }

        if (messageWidth > revealCount) {
            int fontHeight = font.lineHeight();
            // The step works out to messageWidth * frame / scrollb5. With width 200, line height
            // 10 and frame 50 that is 200 * 50 / 40000 = 0.25 per call, and the width cancels out.
            // scrollb5 / frame must not be 0.
            int scrollb5 = 2000 * messageWidth / fontHeight;
            // Scrolling starts only after timer 2 passes 1000.
            if (elapsedTime(2) > 1000) {
                scrollOffset -= divFixed(messageWidth << 12, (scrollb5 / frame) << 12);
            }
            // Wraps back once the text has moved past its own width plus half a line height.
            if ((scrollOffset >> 12) <= -messageWidth - fontHeight / 2) {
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
     * @param wide      blink the message and restart its timer when {@code true}
     * @param keepPage  not used
     * @param keepAlpha preserve the scroll position when {@code true}
     * @param priority  message priority
     */
    public final void showMessage(char[] text, int style, boolean wide, boolean keepPage,
            boolean keepAlpha, int priority) {
        // A message of equal or higher priority always replaces the current one. A lower-priority
        // message is dropped until more than 5000 of timer 1 have passed since the current one was
        // shown.
        if (priority < messagePriority && !(elapsedTime(1) - messageTime > 5000)) {
            return;
        }

        // When a message that kept its scroll is followed by one that does not, the offset is
        // saved so a later keeping message can resume it.
        if (!keepAlpha && keepScroll) {
            if (scrollOffset != 0) {
                savedScroll = scrollOffset;
            }
        }

        resetLayout();
        alignFlags = style;
        messagePriority = priority;
        blink = wide;
        layoutText(text);

        if (keepAlpha) {
            if (savedScroll != 0) {
                // The saved offset is restored unless the current offset already lies past the
                // wrap point.
                if ((scrollOffset >> 12) <= -messageWidth - font.lineHeight() / 2) {
                    scrollOffset = 0;
                } else {
                    scrollOffset = savedScroll;
                }
            }
        }
        // Remembered for the next call.
        keepScroll = keepAlpha;
        if (wide) {
            resetTimer(1);
        }
        // Without wide, timer 1 is not reset, so the five-second window counts from its running
        // value.
        messageTime = elapsedTime(1);
    }

    // -----------------------------------------------------------------------
    // Script interpreter
    // -----------------------------------------------------------------------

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
    private static boolean runScript(int mode) {
        boolean cont = true;
        short[] script = animFrames;
        int node = currentNode;
        do {
            // mode shifts where the opcode is read, so mode 2 reads node + 23.
            short op = script[node + (mode + 21)];
            switch (op) {
                case -5:
                    // The condition is checked against currentNode, the starting node, not the
                    // node reached so far.
                    if (checkCondition(script, currentNode, 1)) {
                        cont = false;
                        handleConfirm();
                        break;
                    }
                    // falls through: the condition does not hold
                case 0:
                    node = SpriteSet.nextOffset(script, node);
                    break;
                case -3:
                    // Ends the loop with cont still true, so the caller gets true.
                    node = -1;
                    break;
                case -2: {
                    cont = false;
                    openScreen(16);
                    break;
                }
                case -1: {
                    cont = false;
                    GameScreen screen = instance;
                    // Nonzero modes read the name in its wide form.
                    char[] name = mode != 0 ? SpriteSet.readCharsWide(script, node) : SpriteSet.readChars(script, node);
                    char[][] charRows = screen.wrappedLines;
                    int code = SpriteSet.readOpcode(script, node);
                    if (code == 241) {
                        screen.applySelection(true);
                    } else if (code == 248) {
                        if (mode == 0) {
                            screen.applySelection(false);
                            screen.setScreen(9);
                            screen.pushHistory(2);
                            pendingSelection = -1;
                        }
                    } else if (code == 169) {
                        if (mode == 0) {
                            // Only mode 0 starts the worker thread. Mode 2 loads stage 5 without
                            // it, and other modes do nothing.
                            new WorkerThread(screen).start();
                            loadStage(5);
                        } else if (mode == 2) {
                            loadStage(5);
                        }
                    } else if (code == 11) {
                        openScreen(16);
                    } else if (code == 15 || code == 236) {
                        screen.closeMenu(false);
                    } else if (code == 7) {
                        screen.selectItem(1, false);
                        refreshMenu();
                    } else if (code == 224) {
                        screen.closeMenu(false);
                    } else if (code == 233) {
                        // == compares array identity, so this branch runs only when charsAt(11)
                        // returns the very array read as the name.
                        if (name == charsAt(11)) {
                            screen.playerName = readText(script, node);
                            screen.pushHistory(12);
                            screen.restartLevel();
                        } else {
                            promptText(script, node, 12);
                        }
                    } else if (code == 228) {
                        resetSettings();
                        screen.resetStage();
                        screen.saveGame(-1);
                        screen.playerName = "default".toCharArray();
                        screen.pushHistory(12);
                        screen.restartLevel();
                    } else if (code == 167) {
                        screen.resetGame();
                        screen.saveGame(-1);
                        loadStage(5);
                    }
                    break;
                }
                default:
                    cont = false;
                    // Any opcode without a case, including negative ones, is taken as a stage
                    // number.
                    loadStage(op);
                    break;
            }
        } while (node != -1 && cont);
        return cont;
    }

    // -----------------------------------------------------------------------
    // View movement
    // -----------------------------------------------------------------------

    /**
     * Moves the view by the pressed direction keys (or the forced direction
     * {@link #fadeLevel}) and advances the current layer.
     */
    public final void stepPhysics(int n, int elapsedSinceLastFrame, int alpha) {
        int ag = 0;
        if (fadeLevel == 0) {
            // Direction bits: 1 and 2 are horizontal, 4 and 8 vertical. 1 wins over 2 and 4 wins
            // over 8. A nonzero fadeLevel replaces the keys with its own bits.
            ag = anyPressed(hudPositions) ? 1 : (anyPressed(rightKeys) ? 2 : 0);
            ag |= anyPressed(upKeys) ? 4 : (anyPressed(downKeys) ? 8 : 0);
        } else {
            ag = fadeLevel;
        }

        // The speed cap doubles while a menu is pending.
        int maxSpeed = hasPendingMenu() ? 700 : 350;
        if ((ag & 1) != 0) {
            // Reversing direction first drops the speed to zero. The speed then ramps by 25 per
            // frame, so from rest it reaches the 350 cap after 14 frames.
            if (bonusCount > 0) {
                bonusCount = 0;
            }
            // While a key is held, the speed is added both before and after the ramp step.
            deltaX += bonusCount * n;
            bonusCount -= 25;
            if (bonusCount <= -maxSpeed) {
                bonusCount = -maxSpeed;
            }
        } else if ((ag & 2) != 0) {
            if (bonusCount < 0) {
                bonusCount = 0;
            }
            deltaX += bonusCount * n;
            bonusCount += 25;
            if (bonusCount >= maxSpeed) {
                bonusCount = maxSpeed;
            }
        } else {
            bonusCount = 0;
        }

        if ((ag & 4) != 0) {
            if (actorCount > 0) {
                actorCount = 0;
            }
            deltaY += actorCount * n;
            actorCount -= 25;
            if (actorCount <= -maxSpeed) {
                actorCount = -maxSpeed;
            }
        } else if ((ag & 8) != 0) {
            if (actorCount < 0) {
                actorCount = 0;
            }
            deltaY += actorCount * n;
            actorCount += 25;
            if (actorCount >= maxSpeed) {
                actorCount = maxSpeed;
            }
        } else {
            actorCount = 0;
        }

        deltaX += bonusCount * n;
        deltaY += actorCount * n;
        targetX += deltaX;
        targetY += deltaY;
        // The target stays between 0 and the size less half the bound: x against canvasWidth and
        // boundW, y against cameraOffset and boundH.
        targetX = Math.max(targetX, 0);
        targetY = Math.max(targetY, 0);
        targetX = Math.min(targetX, canvasWidth - boundW / 2);
        targetY = Math.min(targetY, cameraOffset - boundH / 2);
        int cx = scaleFixed(targetX, canvasWidth - boundW / 2, getPosY() - canvasWidth);
        int cy = scaleFixed(targetY, cameraOffset - boundH / 2, getPosX() - cameraOffset);
        int dx = cx - viewX;
        int dy = cy - viewY;
        viewX += dx;
        viewY += dy;
        // The view is clamped with x against getPosY() - canvasWidth and y against getPosX() -
        // cameraOffset.
        viewX = Math.max(viewX, 0);
        viewY = Math.max(viewY, 0);
        viewX = Math.min(viewX, getPosY() - canvasWidth);
        viewY = Math.min(viewY, getPosX() - cameraOffset);

        // Halving makes the motion decay, so 100 becomes 50 and then 25. Integer division
        // truncates toward zero.
        deltaY /= 2;
        deltaX /= 2;

        anyHeld(flagIds);
        boolean keysChanged = currentLayer.tick(n);
        if (cursor != -1 && keysChanged) {
            setSprite(new SpriteSet(getMapLayer(), 0, true));
            setRowCol(0, -1);
        }
    }

    // -----------------------------------------------------------------------
    // Message page navigation
    // -----------------------------------------------------------------------

    /**
     * Moves on through a text sequence when a confirm key is held: first to the
     * next block of lines, then to the next page, and after the last page
     * leaves the screen.
     *
     * <p>With {@code isLevel} the pages come from the last entry of
     * {@link #textPages}, otherwise from the entry of the current row and
     * column.
     */
    private void advancePage(boolean isLevel) {
        // 2 for the level sequence and 8 otherwise. It is used when the sequence ends or has no
        // pages.
        int direction = isLevel ? 2 : 8;
        // Without confirm input, a back input leaves (2 for the level sequence, 11 otherwise), and
        // anything else does nothing.
        if (!anyHeld(flagIds) && !isFlagged(21) && !isPhase(0)) {
            if (isFlagged(22) || isPhase(2)) {
                pushHistory(isLevel ? 2 : 11);
                return;
            }
            return;
        }
        int[][] pages = isLevel ? textPages[textPages.length - 1][0] : textPages[currentRow()][currentCol()];
        if (pages == null) {
        } else {
            // Lines remain on this page, so the window moves on by the lines just shown.
            if (firstLine + highlight != wrappedLines.length) {
                firstLine += highlight;
                // When a full window would leave exactly one line over, it shows one line less.
                // For 9 lines with maxLines 4, the windows hold 4, 3 and 2 lines instead of 4, 4
                // and 1.
                if (firstLine + maxLines != wrappedLines.length - 1) {
                    highlight = Math.min(wrappedLines.length - firstLine, maxLines);
                } else {
                    highlight = maxLines - 1;
                }
                // Margins plus the lines plus 2 between lines. This is the same formula as in
                // layoutPages, so the two must stay in step.
                clipBottom =
                        (dialogSprite.marginAt(6) +
                                dialogSprite.marginAt(7) +
                                font.lineHeight() * highlight) +
                                (highlight - 1) * 2;
                return;
            }
            // The sequence ends after its last page.
            if (bodyHeight >= pages.length - 1) {
                pushHistory(direction);
                return;
            }
            bodyHeight++;

            layoutPages(isLevel);
            return;
        }
        pushHistory(direction);
    }

    /**
     * Loads the text of page {@code bodyHeight}, wraps it to the dialog width
     * and recalculates the visible line window.
     *
     * @param flag3 if {@code true}, loads from the last entry, page set
     *              {@code 0}; otherwise from the current row and column
     */
    private void layoutPages(boolean flag3) {
        int[][] pages = flag3 ? textPages[textPages.length - 1][0] : textPages[currentRow()][currentCol()];
        SpriteSet fontSet = font;
        // cursorX is taken off both sides.
        clipRight = width - (2 * cursorX);
        int contentSub = dialogSprite.sideMarginAt(4);
        int contentAdj = dialogSprite.sideMarginAt(5);
        int screenPadTop = dialogSprite.marginAt(6);
        int screenPadBot = dialogSprite.marginAt(7);
        textWidth = clipRight - contentSub - contentAdj;
        // The text id sits in column 1 of the page entry, and bodyHeight must be below
        // pages.length.
        wrappedLines = wrapLines(fontSet, charsAt(pages[bodyHeight][1]), textWidth);
        firstLine = 0;
        // n lines need n * lineHeight + (n - 1) * 2, hence the +2 before dividing by lineHeight +
        // 2. Example: height 320, pads 10 and 10, margin 40 and lineHeight 12 give 222 / 14 = 15
        // lines, which use 208 of the 220 available.
        maxLines = ((height
                - 20
                - 20
                - screenPadTop
                - screenPadBot
                - characterSprites.marginAt(0)) + 2)
                / (fontSet.lineHeight() + 2);
        if (wrappedLines.length <= maxLines) {
            highlight = wrappedLines.length;
        } else {
            // Same one-line-remainder rule as in advancePage.
            if (firstLine + maxLines == wrappedLines.length - 1) {
                highlight = maxLines - 1;
            } else {
                highlight = maxLines;
            }
        }
        clipBottom = screenPadTop + screenPadBot + fontSet.lineHeight() * highlight + 2 * (highlight - 1);
    }
}
