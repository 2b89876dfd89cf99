package unnamed;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    volatile boolean running;
    public static final String[] labels;
    public static final String[][] textTable;
    public static final int[][][] frameData;
    public static final int[] frameCounts;
    public static final int[][][][] animFrames2;
    public static final int[][] cellTypes;
    public char[][] charGrid;
    protected static SpriteSet currentMenu;
    private static int[] charWidths;
    private static GameScreen instance2;
    private static boolean ready;
    private static short[] commandBuffer;
    private static Image backImage;
    private static SpriteSet defaultBuffer;
    private static int[] goalValues;
    private static boolean soundEnabled;
    public static int[] currentItem;
    public static boolean flagT;
    public static SpriteSet bubbleSprites;
    protected int frameIndex;
    private int selectedIndex;
    private int phase;
    private int focusIndex2;
    private boolean canAct;
    private int cursorX3;
    private SpriteSet font;
    private int bodyHeight;
    private char[] secondTextPart;
    private SpriteSet fontMenu;
    private char[] thirdTextPart;
    private char[] firstTextPart;
    private char[] playerName;
    private boolean catalogEnabled;
    private int bonusCount;
    private int cursorX2;
    private int clipX;
    private int wrapWidth;
    private char[][] wrappedLines;
    private int cursorIndex;
    private int remainingCount;
    private int selectedEntry;
    private int scrollOffset;
    private int scrollLimit;
    private int blinkTimer;
    public byte[][] boardBytes;
    public int[][] actorLayout;
    public int[][] actorEvents;
    public char[] primaryLabel;
    public char[] secondaryLabel;
    public int[] actorTargets;
    public int width;
    int carried;
    int stateValue;

    /**
     * Fills the command entry at offset p by its opcode: sprites first, then font and layout when
     * flag 3 is set, then opcode-specific text or visibility.
     */
    public final void applyOpcode(short[] command, int p) {
        int option = SpriteSet.opcodeOf(command, p);
        SpriteSet.setPrimarySprites(command, p, defaultBuffer);
        SpriteSet.setSecondarySprites(command, p, bubbleSprites);
        // commands with flag 3 set get a font and layout attributes
        if (SpriteSet.testBit(command, p, 3)) {
            boolean plainText;
            switch (option) {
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
                if (isSpecialItem(option)) {
                    setObjectField(command, p, this.font);
                    // Clears bits 4 and 8 of slot 27 and sets bit 1, keeping the other bits; for
                    // example 14 becomes 3 and 13 becomes 1.
                    setSlot(command, p, (command[p + 27] & (~(8 | 4))) | 1);
                } else {
                    boolean highlighted;
                    switch (option) {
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
                        setObjectField(command, p, this.fontMenu);
                    } else {
                        setObjectField(command, p, this.font);
                        setSlot(command, p, (command[p + 27] & (~(8 | 4))) | 1);
                    }
                }
            } else {
                setObjectField(command, p, this.fontMenu);
                SpriteSet.setOffset(command, p, SpriteSet.defaultOffset(command, p));
                setSlot(command, p, (command[p + 27] & (~(8 | 4))) | 1);
            }
            // Applied to every flag-3 command, whichever font was chosen above.
            SpriteSet.setAttribute(command, p, -531796, 4);
            SpriteSet.setAttribute(command, p, 0, 2);
        }
        // This switch runs whether or not flag 3 was set, so an opcode can receive both a font and
        // content.
        switch (option) {
            case -49:
            case 233:
                setTextField(command, p, this.playerName);
                command[p + 32] = 8;
                return;
            case -41:
                SpriteSet.setVisible(command, p, false);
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
                // The item id comes from slot 10 and its name from text 48+id. Owned items are
                // prefixed with "□ ", others with "■ ".
                short id = command[p + 10];
                char[] nameChars = charsAt(48 + id);
                String item = new String(nameChars);
                System.err.println("item: " + id + " " + item);
                setTextField(command, p, (isOwned(id) ? "□ " + item : "■ " + item).toCharArray());
                return;
            case 0:
                resolveSlot(command, p, new SpriteSet(backImage));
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
                resolveSlot(command, p, currentMenu);
                return;
            case 8:
                setTextField(command, p, charsAt(65733));
                return;
            case 14:
                SpriteSet.setCursor(command, p, 0);
                setTextField(command, p, joinWords(charsAt(1), this.charGrid));
                return;
            case 17:
                setTextField(command, p, joinWords(charsAt(1), this.charGrid));
                // The cursor is set to -1 only when upgraded; otherwise it keeps its current
                // value.
                if (isUpgraded()) {
                    SpriteSet.setCursor(command, p, -1);
                    return;
                }
                return;
            case 28:
                // Opcodes 28 and 31 show only with a non-empty player name, and 29 only with an
                // empty one, so the two groups never show together.
                SpriteSet.setVisible(command, p, this.playerName.length != 0);
                return;
            case 29:
                SpriteSet.setVisible(command, p, this.playerName.length == 0);
                return;
            case 31:
                SpriteSet.setVisible(command, p, this.playerName.length != 0);
                return;
            case 34:
                if (!this.catalogEnabled) {
                    SpriteSet.setVisible(command, p, false);
                    return;
                }
                return;
            case 159:
                SpriteSet.setVisible(command, p, hasMultipleChoices());
                return;
            case 160:
            case 243:
                // Text 25 is shown when flag 1 is set and 26 when it is not. The next two cases
                // follow the same on/off pairing.
                setTextField(command, p, charsAt(!hasFlag(1) ? 26 : 25));
                return;
            case 161:
            case 244:
                setTextField(command, p, charsAt(!hasFlag(2) ? 30 : 29));
                return;
            case 162:
            case 245:
                setTextField(command, p, charsAt(!soundEnabled ? 28 : 27));
                return;
            case 163:
                if (isUpgraded()) {
                    SpriteSet.setVisible(command, p, false);
                    return;
                }
                return;
            case 195:
            case 274:
                setTextField(command, p, (new String(joinLines(charsAt(41), this.charGrid)) + "\n" + new String(charsAt(42))).toCharArray());
                return;
            case 220:
                char[][] temp = {this.firstTextPart, this.secondTextPart, this.thirdTextPart};
                setTextField(command, p, joinWords(charsAt(65739), temp));
                return;
            case 252:
                setTextField(command, p, charsAt(46));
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
            resetCounters(2, 2);
            currentItem = null;
            // currentItem becomes the first cellTypes row whose column 2 equals carried, or stays
            // null when none does. Only an unowned match has its slot cleared or reset, depending
            // on the tile at the current position.
            for (int i = 0; i < cellTypes.length; i++) {
                if (cellTypes[i][2] == this.carried) {
                    currentItem = cellTypes[i];
                    break;
                }
            }
            if (currentItem != null && !isOwned(currentItem[0])) {
                if (tileValueAt(currentRow(), currentCol()) == 1) {
                    clearSlot(currentItem[0]);
                } else {
                    resetSlot(currentItem[0]);
                }
            }
        } else if (previousPhase == 4) {
            resetCounters(2, 2);
        }
        switch (nextPhase) {
            case 0:
                this.primaryLabel = textOf(11);
                this.secondaryLabel = textOf(9);
                refreshTitles();
                // The wrap width is the screen width less 14, so 176 gives 162.
                this.wrapWidth = this.width - 14;
                return;
            case 1: {
                int entry = 0;
                if (!this.canAct) {
                    // When the player cannot act, picks the first event that is neither a type-two
                    // tile nor walkable on the current row. If every event is one of those, the
                    // choice falls back to entry 0. When canAct is set, entry 0 is used directly.
                    while (true) {
                        // actorEvents[blinkTimer] must be non-empty, because the selection below
                        // reads the chosen entry even when the scan finds nothing.
                        if (entry >= this.actorEvents[this.blinkTimer].length) {
                            entry = 0;
                            break;
                        }
                        int event = this.actorEvents[this.blinkTimer][entry];
                        if (!isTileTypeTwo(currentRow(), event) && !isWalkable(currentRow(), event)) {
                            break;
                        }
                        entry++;
                    }
                }
                this.selectedEntry = entry;
                this.cursorIndex = this.actorEvents[this.blinkTimer][this.selectedEntry];
                this.remainingCount = 0;
                // Counts all events on this list that are not walkable on the current row,
                // whichever entry was selected.
                for (int i2 = 0; i2 < this.actorEvents[this.blinkTimer].length; i2++) {
                    if (!isWalkable(currentRow(), this.actorEvents[this.blinkTimer][i2])) {
                        this.remainingCount++;
                    }
                }
                this.primaryLabel = textOf(11);
                this.secondaryLabel = textOf(9);
                refreshTitles();
                playSound(1);
                return;
            }
            case 2:
            case 10:
                this.primaryLabel = textOf(8);
                this.secondaryLabel = textOf(9);
                refreshTitles();
                this.bodyHeight = 0;
                setHelpVisible(nextPhase == 10);
                return;
            case 3:
                this.primaryLabel = textOf(11);
                this.secondaryLabel = textOf(9);
                refreshTitles();
                return;
            case 4:
                // Frame indices 2 and 3 get text 14 with no secondary label, while 1, 4 and 5 go
                // through handleHint. Any other index keeps the labels from the previous screen.
                if (this.frameIndex == 3 || this.frameIndex == 2) {
                    this.primaryLabel = textOf(14);
                    this.secondaryLabel = null;
                } else if (this.frameIndex == 1 || this.frameIndex == 4 || this.frameIndex == 5) {
                    handleHint();
                }
                refreshTitles();
                break;
            // Phase 8 plays its sound and then shares the label setup of 6 and 7. It rebuilds no
            // wrapped text, and updateSelection runs before the titles are refreshed.
            case 8:
                playSound(4);
                // falls through
            case 6:
            case 7:
                if (nextPhase == 7) {
                    this.wrapWidth = this.width - 14;
                    // Phase 7 rewraps text 180+row but leaves scrollOffset and scrollLimit as they
                    // were.
                    this.wrappedLines = wrapLines(this.font, charsAt(180 + currentRow()), this.wrapWidth);
                } else if (nextPhase == 6) {
                    this.wrapWidth = this.width - 14;
                    int curRow = currentRow();
                    String putText = "";
                    // charWidths and goalValues must hold at least 19 entries. Each entry with a
                    // positive width whose goal is the current row adds its name (text 48+n) and
                    // description (text 67+n), then a blank line. With no match the text stays
                    // empty.
                    for (int n = 0; n < 19; n++) {
                        if (charWidths[n] > 0 && goalValues[n] == curRow) {
                            putText = putText + new String(charsAt(n + 48)) + "\n";
                            putText = putText + new String(charsAt(n + 67)) + "\n\n";
                        }
                    }
                    this.wrappedLines = wrapLines(this.font, putText.toCharArray(), this.wrapWidth);
                    this.scrollOffset = 0;
                    // This is the total pixel height of the wrapped text; for example, 10 lines at
                    // a line height of 12 give 120.
                    this.scrollLimit = this.font.getLineHeight() * this.wrappedLines.length;
                }
                this.primaryLabel = textOf(11);
                this.secondaryLabel = textOf(9);
                if (nextPhase == 8) {
                    updateSelection();
                }
                refreshTitles();
                return;
            case 9:
                clearCell();
                return;
            default:
                return;
        }
    }
}
