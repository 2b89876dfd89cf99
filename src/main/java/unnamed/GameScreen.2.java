package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    volatile boolean running;
    public static final String[] strings;
    public static final String[][] stringGroups;
    public static final int[][][] intGroups;
    public static final int[] primaryValues;
    public static final int[] secondaryValues;
    public static final short[][][] shortGroups;
    public static final int[][][][] nestedGroups;
    public static final int[][] valuePairs;
    public static final int[] hudPositions;
    public char[][] charGrid;
    private static short[] animFrames;
    private static char[][] charTableStatic;
    private static char[][] altCharTable;
    private static GameScreen instance2;
    private static boolean ready;
    private static int[][] cellOrder;
    private static int currentNode;
    private static int battleMode;
    private static int inputTimer;
    private static int lastKey;
    private static int optionIndex;
    public static boolean[][] visitedFlags;
    public static boolean globalFlag;
    public static int counter;
    private boolean modeFlag;
    private int modeValue;
    private boolean blink;
    private Sprite messageIcon;
    private boolean ended;
    private int messageIconFrame;
    private char[] messageTitle;
    private int storedValue;
    private boolean hidePrompt;
    private boolean canAct;
    private int statusX;
    private int alignFlags;
    private int statusTextHeight;
    private int storedOffset;
    private char[][] statusLines;
    private int statusWidth;
    private Sprite fontMenu;
    private Sprite font;
    private boolean blinkOn;
    private char[][] textLines;
    private int statusScroll;
    private int hudHeight;
    private int messageBottom;
    private int promptHeight;
    private int titleHeight;
    private int bodyHeight;
    private int messagePhase;
    private int tickCount;
    private int frameCount;
    private int stepCount;
    private int stepLimit;
    private int stepDelay;
    public int elapsedMs;
    public Sprite buttonSprites;
    public int boxHeight;
    public int boxWidth;
    public int boxTop;
    public char[] bodyText;
    public int boxLeft;
    public char[][] bodyTexts;
    public char[][] queuedTitles;
    public boolean[] boldFlags;
    public Sprite[] fonts;
    public int[] fontOffsets;
    public Object lock;
    public int width;
    public int height;
    boolean busy;
    int blockTimer;
    int fadeTarget;

    // HUD rendering: time bar, counter and status text
    protected final void drawScreen(Graphics graphics) {
        // A scratch array that receives frame points and offsets.
        int[] point = new int[4];
        for (int x = 0; x < this.width; x += this.buttonSprites.frameWidth(5)) {
            this.buttonSprites.drawFrame(graphics, 5, x, 0, 0);
        }

        if (!ended) {
            if (!canAct) {
                this.buttonSprites.getFramePoint(point, 13, 15, 0);
                int left = point[0];
                int barY = this.buttonSprites.frameHeight(5);
                this.buttonSprites.getFramePoint(point, 12, 15, 0);
                // Frame 12 is drawn at x = width, so its point is taken relative to the right
                // edge.
                int right = this.width + point[0];
                int barWidth = right - left + 1;
                int totalMs = getTimeMs(currentCol());
                // totalMs must not be zero, or this integer division throws. For example, barWidth
                // 100, elapsedMs 2500 and totalMs 10000 give 25 pixels.
                int fillWidth = barWidth * elapsedMs / totalMs;
                this.buttonSprites.drawFrame(graphics, 13, 0, barY, 0);
                graphics.setClip(left, 0, barWidth, height);

                for (; left < barWidth; left += this.buttonSprites.frameWidth(14)) {
                    this.buttonSprites.drawFrame(graphics, 14, left, barY, 0);
                }

                graphics.setClip(0, 0, width, height);
                this.buttonSprites.drawFrame(graphics, 12, width, barY, 0);
                int fillFrame;
                // With blinkOn, frame 11 shows for the first 250 ms of every 500 ms and frame 15
                // for the rest. Without it, frame 11 is always used.
                if (blinkOn && System.currentTimeMillis() % 500L < 250L || !blinkOn) {
                    fillFrame = 11;
                } else {
                    fillFrame = 15;
                }

                // The fill grows leftward from the right end of the bar.
                int x = right - fillWidth;
                graphics.setClip(x, 0, fillWidth, height);

                for (; x < right; x += this.buttonSprites.frameWidth(fillFrame)) {
                    this.buttonSprites.drawFrame(graphics, fillFrame, x, barY, 0);
                }
            }

            graphics.setClip(0, 0, width, height);
            // When the tile here is 1, the counter box is skipped and the status area shows
            // current/max centred instead.
            if (tileValueAt(currentRow(), currentCol()) != 1) {
                drawBar(graphics, 0, 0, 40, hudHeight, 4);
                int textY = (hudHeight - this.font.lineHeight()) / 2;
                int remaining = this.maxHealth() - this.currentStatus();
                this.font.drawString(graphics, remaining + "", 18, textY, 1);
            }
        }

        drawBar(graphics, statusX, 0, statusWidth, hudHeight, 4);
        if (tileValueAt(currentRow(), currentCol()) != 1) {
            this.buttonSprites.getFrameOffset(point, 19, 16);
            int textX = this.statusX + point[0];
            int textY = point[1];
            int areaHeight = hudHeight - this.buttonSprites.frameHeight(20);
            this.buttonSprites.getFrameOffset(point, 21, 16);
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
                        textY = statusScroll >> 12;
                    }

                    if ((alignFlags & 2) != 0) {
                        textY += areaHeight / 2;
                    }

                    drawLines(graphics, this.statusLines, this.font, textX, textY, 0, alignFlags);
                    int gap = this.font.lineHeight() / 2;
                    // Once the text has scrolled up, a second copy follows one text height plus
                    // half a line lower, so the scroll wraps without a blank gap.
                    if (textY < 0) {
                        drawLines(graphics, this.statusLines, this.font, textX, textY + statusTextHeight + gap, 0, alignFlags);
                    }
                }

                graphics.setClip(0, 0, width, height);
            }
            // Skips the centred current/max text, which is only drawn for tile value 1.
            return;
        }

        int centerX = width / 2;
        int textY = (hudHeight - this.font.lineHeight()) / 2;
        this.font.drawString(graphics, currentStatus() + "/" + this.maxHealth(), centerX, textY, 1);
    }

    // result panel drawn over the game
    protected final void drawPanel(Graphics graphics) {
        this.drawScreen(graphics);
        this.drawScene(graphics, false);
        graphics.setClip(0, 0, this.width, this.height);
        char[] text;
        int lineHeight = this.font.lineHeight();
        this.boxLeft = 10;
        this.boxWidth = this.width - 20;
        int textWidth = this.boxWidth - 20;
        Sprite menuFont = this.fontMenu;
        if (!isOnGoal()) {
            text = charsAt(131295);
        } else {
            text = charsAt(131294);
        }

        // Passing no Graphics measures the wrapped height first. The total adds 10 padding above
        // and below, a half-line gap and one line for the prompt.
        this.boxHeight = this.drawText(null, menuFont, text, textWidth, this.width / 2, 0, 0, 3) + 10 + lineHeight / 2 + lineHeight + 10;
        this.boxTop = (this.height - this.boxHeight) / 2;
        this.drawHeader(graphics);
        int y = this.boxTop + 10;
        if (!isOnGoal()) {
            int textBottom = y + this.drawText(graphics, this.fontMenu, charsAt(131295), textWidth, this.width / 2, y, 0, 1);
            if (!this.canAct) {
                this.font.drawString(graphics, new String(charsAt(131297)), this.width / 2, textBottom + lineHeight / 2, 1);
            }
        } else {
            int textBottom = y + this.drawText(graphics, this.fontMenu, charsAt(131294), textWidth, this.width / 2, y, 0, 1);
            if (!this.canAct) {
                this.font.drawString(graphics, new String(charsAt(131297)), this.width / 2, textBottom + lineHeight / 2, 1);
                return;
            }
        }
    }

    // message queue
    public final void showNextMessage() {
        // Nothing is dequeued while a message is showing or messages are blocked.
        if (!busy && !isMessageBlocked()) {
            // oldest queued message in the five-slot ring buffer
            int slot = (5 + this.fadeTarget - (this.blockTimer - 1)) % 5;
            char[] header = queuedTitles[slot];
            char[] body = bodyTexts[slot];
            boolean hint = this.boldFlags[slot];
            Sprite icon = this.fonts[slot];
            int iconFrame = this.fontOffsets[slot];
            this.bodyText = (body != null) ? mergeText(body, charGrid) : null;
            this.messageTitle = header;
            this.busy = true;
            this.hidePrompt = hint;
            this.messagePhase = 6;
            this.boxWidth = this.width - 10 - 10;
            int textWidth = this.boxWidth - 20;
            if (this.messageTitle != null) {
                // Measured without drawing, so the box height is known before drawMessage draws
                // it.
                this.titleHeight = this.drawText(null, this.font, this.messageTitle, textWidth, 0, 0, 0, 17);
                this.titleHeight += this.font.lineHeight() / 2;
            } else {
                this.titleHeight = 0;
            }

            if (this.bodyText != null) {
                this.bodyHeight = this.drawText(null, this.font, this.bodyText, textWidth, 0, 0, 0, 17);
                this.titleHeight += this.font.lineHeight() / 2;
            } else {
                this.bodyHeight = 0;
            }

            this.bodyHeight += this.font.lineHeight() / 2;
            this.promptHeight = this.drawText(null, this.font, mergeText(charsAt(1), charGrid), textWidth, 0, 0, 0, 3);
            this.boxHeight = this.font.lineHeight() / 2 + this.titleHeight + this.bodyHeight + this.promptHeight;
            this.messageIcon = icon;
            this.messageIconFrame = iconFrame;
            if (icon != null) {
                this.boxHeight += icon.frameHeight(iconFrame);
                this.boxHeight += this.font.lineHeight() / 2;
            }

            this.boxLeft = 10;
            this.boxTop = (this.height - this.boxHeight) / 2;
            // The bottom edge is one pixel higher unless displayMode is 1.
            this.messageBottom = this.boxTop + this.boxHeight - (displayMode() == 1 ? 0 : 1);
            // Only the icon reference of the consumed slot is cleared.
            fonts[slot] = null;
            // The count of queued messages never drops below zero.
            blockTimer = Math.max(0, blockTimer - 1);
        }
    }

    // message box drawn on top of game
    public final void drawMessage(Graphics graphics) {
        if (canAdvance()) {
            this.drawHeader(graphics);
            int y = this.boxTop + this.font.lineHeight() / 2;
            int textWidth = this.boxWidth - 20;
            if (this.messageTitle != null) {
                this.titleHeight = this.drawText(graphics, this.font, this.messageTitle, textWidth, this.boxLeft + this.boxWidth / 2, y, 0, 17);
                y += this.titleHeight + this.font.lineHeight() / 2;
            }

            if (this.bodyText != null) {
                this.bodyHeight = this.drawText(graphics, this.font, this.bodyText, textWidth, this.boxLeft + this.boxWidth / 2, y, 0, 17);
                y += this.bodyHeight + this.font.lineHeight() / 2;
            }

            if (this.messageIcon != null) {
                this.messageIcon.drawFrame(graphics, this.messageIconFrame, this.boxLeft + this.boxWidth / 2, y, 0);
                y += this.messageIcon.frameHeight(this.messageIconFrame) + this.font.lineHeight() / 2;
            }

            // The prompt blinks, showing for the first 500 ms of each second, and only when
            // allowed to move.
            if (!this.hidePrompt && this.canMove() && System.currentTimeMillis() % 1000L < 500L) {
                this.drawText(graphics, this.font, mergeText(charsAt(1), this.charGrid), textWidth, this.boxLeft + this.boxWidth / 2, y, 0, 17);
            }
        }
    }

    private static void processNode(short[] tree, int node) {
        if (Sprite.isVisible(tree, node)) {
            if (Sprite.isActive(tree, node)) {
                if (Sprite.hasType(tree, node, 25)) {
                    // In text entry, mode 1 means a character is pending, 3 and 4 alternate every
                    // 500 ms, 0 means the field is full, and -1 means no text node is focused. The
                    // timer loses 50 per visit.
                    if (currentNode == node && battleMode > 0) {
                        inputTimer = inputTimer - 50;
                        if (inputTimer < 0) {
                            if (battleMode == 3 || battleMode == 4) {
                                // XOR with 7 turns 3 into 4 and 4 into 3, so the pending state
                                // alternates every 500 ms until the mode changes.
                                battleMode ^= 7;
                                inputTimer = 500;
                            } else if (readText(tree, node).length >= tree[node + 32]) {
                                battleMode = 0;
                            } else {
                                battleMode = 3;
                                inputTimer = 500;
                            }

                            // Re-initialised after every mode change so the new state is shown.
                            initSprite(tree, node);
                        }
                    }
                }

                GameScreen screen = instance2;
                char[][] lines = screen.textLines;
                switch (Sprite.getId(tree, node)) {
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

                            Sprite.setVisible(tree, 90, shown);
                        } else if (!screen.isUpgraded()) {
                            runTree(16);
                        } else {
                            screen.pushHistory(8);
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

                        Sprite.setPrimaryLabel(tree, node, primaryLabel, primaryValue);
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

                        Sprite.setSecondaryLabel(tree, node, secondaryLabel, secondaryValue);
                        initFonts();
                        break;
                    }
                    default:
                        break;
                }
            }

            if (Sprite.hasType(tree, node, 2)) {
                // Child node indices are stored from node + 30, and their count is at node + 26.
                // Recursion depth follows tree depth.
                int end = tree[node + 26] + node + 30;

                for (int child = node + 30; child < end; ++child) {
                    processNode(tree, tree[child]);
                }
            }
        }
    }

    // multi-tap text entry: keys 0-11 cycle through the characters of their table row,
    // 10 toggles the input flag and 12 deletes the last character
    public static boolean handleKey(short[] tree, int node, int key) {
        char[] text = readText(tree, node);
        boolean unhandled = true;
        boolean changed = false;
        char[][] table;
        if (tree[node + 30] == 1) {
            table = altCharTable;
        } else {
            table = charTableStatic;
        }

        boolean toggled;
        char[] extended;
        switch (key) {
            case 10:
                unhandled = false;
                // Flips ready on each press of key 10.
                if (!ready) {
                    toggled = true;
                } else {
                    toggled = false;
                }

                ready = toggled;
                // While a character is pending, it is rewritten and the node re-initialised.
                if (battleMode == 1) {
                    setLastChar(text, table[lastKey][optionIndex]);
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
                if (lastKey != key || battleMode != 1) {
                    // A full field consumes the key without adding anything.
                    if (text.length >= tree[node + 32]) {
                        unhandled = false;
                        battleMode = 0;
                        break;
                    }

                    unhandled = false;
                    lastKey = key;
                    optionIndex = 0;
                    extended = extendChars(text, 1);
                    setLastChar(extended, table[key][optionIndex]);
                    changed = true;
                    text = extended;
                    // A row with a single character has nothing to cycle, so it is committed at
                    // once instead of waiting 1000 ms.
                    if (table[key].length <= 1) {
                        if (text.length >= tree[node + 32]) {
                            battleMode = 0;
                        } else {
                            battleMode = 3;
                            inputTimer = 500;
                        }
                    } else {
                        battleMode = 1;
                        inputTimer = 1000;
                    }
                    break;
                }

                // For example, a row of length 3 cycles through indices 0, 1, 2, 0.
                optionIndex = (optionIndex + 1) % table[key].length;
                setLastChar(text, table[key][optionIndex]);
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
                battleMode = 3;
                inputTimer = 500;
                changed = true;
                text = extended;
        }

        // The text is written back even when unchanged. Only a change re-initialises the sprite.
        setTextField(tree, node, text);
        if (changed) {
            initSprite(tree, node);
        }

        return unhandled;
    }

    public static void selectNode(int node) {
        short[] tree = animFrames;
        int previous = currentNode;
        if (previous != -1 && Sprite.hasType(tree, previous, 25)) {
            int oldMode = battleMode;
            // Leaving a text node always resets the mode to -1. A node left in mode 3 is
            // re-initialised so it is redrawn in that state.
            battleMode = -1;
            if (oldMode == 3) {
                initSprite(tree, previous);
            }
        }

        // Entry setup runs only while the mode is -1.
        if (battleMode == -1 && node != -1 && Sprite.hasType(tree, node, 25)) {
            // Clearing lastKey makes the next key start a new character rather than cycle an old
            // one.
            lastKey = -1;
            if (readText(tree, node).length < tree[node + 32]) {
                battleMode = 3;
                inputTimer = 500;
                initSprite(tree, node);
            } else {
                battleMode = 0;
            }
        }

        char[][] lines = instance2.textLines;
        short[] frames = animFrames;
        if (node != -1) {
            Sprite.setScrollStart(frames, node, 0);
        }

        currentNode = node;
        Sprite.setFocused(animFrames, currentNode, true);
        int container = currentNode;
        if (container != -1) {
            int child = 0;
            short[] nodes = animFrames;
            // A leaf starts the walk at its parent, using itself as the child to keep visible.
            if (!Sprite.hasType(nodes, container, 2)) {
                child = container;
                container = Sprite.getParent(nodes, container);
            }

            // scroll every scrollable ancestor so that the focused child stays in view
            while (container != -1) {
                if (Sprite.isScrollable(nodes, container)) {
                    short index = nodes[child + 10];
                    short count = nodes[container + 26];
                    int viewHeight = Sprite.getHeight(nodes, container);
                    // Large enough that stepping by up to maxStep in both directions reaches every
                    // position.
                    int maxStep = Math.max(count - index, index);
                    int top = Sprite.getY(nodes, child);
                    int first = index;
                    int bottom = top + Sprite.getHeight(nodes, child);
                    int last = index;
                    int step = 1;

                    // steps alternate 1, -1, 2, -2, ... around the focused child
                    while (step <= maxStep) {
                        int position = index + step;
                        if (position >= 0 && position < count) {
                            int item = childAt(nodes, container, position);
                            int itemTop = Sprite.getY(nodes, item);
                            if (step > 0) {
                                int itemHeight = Sprite.getHeight(nodes, item);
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
                    Sprite.setScrollStart(nodes, container, first);
                    Sprite.setScrollCount(nodes, container, last - first + 1);
                    Sprite.setScrollTotal(nodes, container, count);
                }

                child = container;
                container = Sprite.getParent(nodes, container);
            }
        }

        initFonts();
    }

    // passes the key up from the focused node until a handler consumes it
    public static boolean runTree(int key) {
        short[] tree = animFrames;
        int next = currentNode;
        int node = -1;
        boolean unhandled;

        do {
            int previous = node;
            node = next;
            // Handlers are packed three bits each and tried lowest first. Shifting stops at the
            // first handler that consumes the key.
            int handlers = Sprite.getHandlers(tree, node);

            do {
                switch (handlers) {
                    case 2:
                        unhandled = Sprite.processKey(tree, node, key);
                        if (unhandled && (key == 15 || key == 13)) {
                            // Key 15 gives +1 and key 13 gives -1. Only these two keys are
                            // considered for scrolling or focus moves.
                            int direction = key - 14;
                            if (Sprite.scrollsContent(tree, node)) {
                                if (Sprite.isScrollable(tree, node)) {
                                    int scrollStart = Sprite.getScrollStart(tree, node);
                                    int scrollCount = Sprite.getScrollCount(tree, node);
                                    short rangeStart = tree[node + 27];
                                    int rangeSize = tree[node + 28] - rangeStart + 1;
                                    // A scroll that would move the window before the first item or
                                    // past the end of the range is ignored, and the key stays
                                    // unhandled.
                                    if (scrollStart + direction >= 0 && scrollStart + direction + scrollCount <= rangeSize) {
                                        int first = scrollStart + rangeStart;
                                        int span = 0;
                                        int viewHeight = Sprite.getHeight(tree, node);
                                        int shown;
                                        if (direction == 1) {
                                            int end = first + scrollCount - 1;
                                            int item;
                                            // Skips invisible children. A visible child must exist
                                            // beyond the current window, or the index runs past
                                            // the range.
                                            do {
                                                end++;
                                                item = childAt(tree, node, end);
                                            } while (!Sprite.isVisible(tree, item));

                                            int bottom = Sprite.getY(tree, item) + Sprite.getHeight(tree, item);
                                            int position = end;
                                            // Grows the window upward from the new last item while
                                            // the span still fits viewHeight, so the view is
                                            // bottom-aligned.
                                            while (true) {
                                                int itemTop = Sprite.getY(tree, childAt(tree, node, position));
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
                                                item = childAt(tree, node, first);
                                            } while (!Sprite.isVisible(tree, item));

                                            int top = Sprite.getY(tree, item);
                                            int position = first;
                                            while (true) {
                                                int current = childAt(tree, node, position);
                                                int itemBottom = Sprite.getY(tree, current) + Sprite.getHeight(tree, current);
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
                                        Sprite.setScrollStart(tree, node, first - rangeStart);
                                        unhandled = false;
                                        Sprite.setScrollCount(tree, node, shown);
                                    }
                                }
                                // A node that scrolls its content never moves focus with these
                                // keys, even when the scroll was refused.
                                break;
                            }

                            // Searches from the index of the child the key bubbled up from. If
                            // nothing is found in that direction, a wrapping node retries from -1.
                            int target = Sprite.findFocusable(tree, node, tree[previous + 10], direction, 9);
                            if (target == -1 && Sprite.wrapsAround(tree, node)) {
                                target = Sprite.findFocusable(tree, node, -1, direction, 9);
                            }

                            if (target != -1) {
                                selectNode(target);
                                unhandled = false;
                            }
                        }
                        break;
                    case 3:
                        unhandled = canUseSlot(tree, node, key);
                        break;
                    case 4:
                        unhandled = Sprite.processKey(tree, node, key);
                        break;
                    case 25:
                        unhandled = handleKey(tree, node, key);
                        if (unhandled) {
                            unhandled = canUseSlot(tree, node, key);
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
            next = Sprite.getParent(tree, node);
        } while (unhandled && next != -1);

        return unhandled;
    }
}
