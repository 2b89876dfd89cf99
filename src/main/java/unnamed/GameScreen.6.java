package unnamed;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {

    volatile boolean running;
    public static final String[] labels;
    public static final String[][] textTable;
    public static final int[][][] frameData;
    public static final int[] indexTable;
    public static final int[][][] tileMap2;
    public static final int[][] itemData;
    public static final int[][][][] animFrames2;
    public static final int[][] cellTypes;
    private static GameScreen instance;
    private static Random random;
    private static int[] charWidths;
    private static char[] suffixChars;
    private static char[][] charTable;
    private static GameScreen instance2;
    private static char[][][] textChunks;
    private static int[] chunkOffsets;
    private static char[] textBuffer;
    private static int[][] intGrid;
    private static short[] blockData;
    private static int[][] actorPositions;
    private static int[][] actorFlags;
    private static int[][] actorStates;
    private static boolean soundEnabled;
    private static int currentScreen = -1;
    public static boolean paused;
    public static boolean showSelectionBox;
    public static int[] resultIds;
    public static int[] currentItem;
    public static int highlightIndex;
    public static boolean toggled;
    public static Sprite bubbleSprites;
    public static Sprite awardSprites;

    private int[] anchorX;
    private int[] bounds;
    private Sprite cursorSprite;
    private int[] trailY;
    private boolean dirty;
    private boolean ended;
    private int lastTrigger;
    private boolean locked;
    private boolean canAct;
    private Vector pending;
    private int hoverIndex;
    private int trailCount;
    private int actionPoints;
    private int stepCount;
    private boolean skipMessage;
    private int[] damageTable;
    private int selectedSlot;
    private int frameCounter;
    private int counter;
    private int slotCount;
    private int clipX;
    private boolean[][] visited;
    private boolean chainFired;
    private int cooldown;
    private int clipY;
    private int stepIndex;
    private int blinkTimer;
    private int cursor;
    private int clipWidth;
    private int scrollOffset;
    private int trailPhase;
    public long gameSeed;
    public int[][] grid;
    public Sprite sprite;
    public int[][] layout;
    public int[] activeCards;
    public int[] activeUnits;
    public int selection;
    public int[] offsets;
    Sprite tileMap;
    Sprite currentLayer;
    Sprite[] layerMaps;
    int[] layerIds;
    int[] alphas;
    int cameraX;
    int cameraY;
    int canvasWidth;
    int cameraOffset;
    int focusIndex;
    int activeTrack;
    int fadeTimer;
    int cursorX;
    int cursorY;
    int carried;
    int boundH;
    int anchorB;
    int boundW;

    protected final void layoutActors(final int n, final int n2) {
        if (this.alphas != null && this.alphas.length > 0) {
            // Every element is reset to kind 1 first, so selection starts from a uniform pool.
            for (int i = 0; i < this.alphas.length; ++i) {
                setAlpha(i, 1);
            }
        }
        this.activeCards = new int[getCellType()];
        resetPosition();
        int i = fillSlots(this.activeCards, n, n2);
        final int spawnCountAt = countEntries(this.carried);
        final int[] indices = getUnlockedIndices(this.carried);
        if (getCellType() <= spawnCountAt) {
            resultIds = new int[getCellType()];
            // Picks are random with replacement. This loop runs until every remaining slot holds
            // an entry whose kind reads 1 and which is neither in the sprite table nor the current
            // item. If too few such entries exist, it does not end.
            while (i < getCellType()) {
                final int key = randomUpTo(spawnCountAt - 1);
                final boolean b = timerAt(indices[key]) >> 24 == 1;
                final boolean b2 = isInSpriteTable(spawnCountAt(timerAt(indices[key])));
                getObjectName(timerAt(indices[key]));
                int n3;
                if (this.currentItem != null && spawnCountAt(timerAt(indices[key])) == this.currentItem[1]) {
                    n3 = 1;
                }
                else {
                    n3 = 0;
                }
                if (b && !b2 && n3 == 0) {
                    final int n4 = indices[key];
                    int n5;
                    // Even slots get state n and odd slots get state n2.
                    if (i % 2 == 0) {
                        n5 = n;
                    }
                    else {
                        n5 = n2;
                    }
                    setAlpha(n4, n5);
                    this.activeCards[i] = indices[key];
                    resultIds[i] = indices[key];
                    ++i;
                }
            }
            int found = 0;
            // Only the first element matching currentItem[1] is considered. It gets state 12 when
            // the slot conditions hold and 0 otherwise. currentItem survives only in the first
            // case.
            if (this.currentItem != null) {
                final int[] arrI = this.alphas;
                int j = 0;
                while (j < arrI.length) {
                    if (spawnCountAt(arrI[j]) != this.currentItem[1]) {
                        ++j;
                        continue;
                    }
                    if (!hasSlot(this.currentItem[0]) && isSlotClear(this.currentItem[0]) && !this.canAct) {
                        found = 1;
                        setAlpha(j, 12);
                        break;
                    }
                    setAlpha(j, 0);
                    break;
                }
            }
            if (found == 0) {
                this.currentItem = null;
            }
        }
    }

    private void fireActor(final int n) {
        // A value of -1 turns off recording. Otherwise the row is stored one-based.
        if (this.lastTrigger != -1) {
            this.lastTrigger = n + 1;
        }
        // Column 12 holds a sound id, and a negative value means no sound.
        if (this.currentMapLinks()[n][12] >= 0) {
            this.playSound(this.currentMapLinks()[n][12]);
        }
        this.cursor = 0;
        this.currentLayer.setAnimation(this.blinkTimer, this.cursor, 0, true);

        // When bit 2 of column 11 is set, the row switches track instead of changing the card's
        // state.
        if (2 != (this.currentMapLinks()[n][11] & 0x2)) {
            if (this.timerAt(this.activeCards[n]) >> 24 != 11) {
                if (this.timerAt(this.activeCards[n]) >> 24 != 13) {
                    if (this.getRowId(n) == 131458 && this.timerAt(this.activeCards[n]) >> 24 != 10) {
                        this.setAlpha(this.activeCards[n], 10);
                    } else {
                        this.setAlpha(this.activeCards[n], this.currentMapLinks()[n][10]);
                        recordVisit();
                    }
                } else {
                    this.setAlpha(this.activeCards[n], this.currentMapLinks()[n][10]);
                }
            } else {
                this.setAlpha(this.activeCards[n], 10);
                // This suppresses the next message once. The 0x20 block below clears the flag
                // without showing anything.
                this.skipMessage = true;
            }
        } else {
            this.switchTrack(this.activeCards[n]);
        }

        if (this.currentMapLinks()[n][10] == 9) {
            this.enqueue(n);
        }
        // The sum is already 2 when the row has 15 columns, so any column past 13 triggers the
        // log.
        if (this.currentMapLinks()[n].length - 14 + 1 > 1) {
            System.err.println("multitrigger");
        }
        final int n2 = this.currentMapLinks()[n][3];
        if ((n2 & 0x4) != 0x0 && this.isOpaqueColor(this.timerAt(this.activeCards[n]))) {
            final int n3 = this.activeCards[n];
            final int anim = this.tileMap.animationIndex((this.alphas[n3] & 0xF000) >> 12, this.alphas[n3] & 0xFFF);
            this.layerMaps[this.alphas[n3] >> 16 & 0xFF].setAnimation(anim, 0, 0, true);
        }

        if ((n2 & 0x1) != 0x0 && n + 1 < this.activeCards.length) {
            for (int i = n + 1; i < n + 1; ++i) {
                this.setAlpha(this.activeCards[i], 2);
            }
        }
        if ((n2 & 0x20) > 0) {
            final int n4 = this.currentMapLinks()[n][6];
            if (this.getRowId(n) == 131458 && this.timerAt(this.activeCards[n]) >> 24 == 10) {
                this.showMessage(null, this.charsAt(131632), false);
            } else if (!this.skipMessage) {
                // Column 6 is an anchor frame on the tile map, and -1 means a plain message.
                if (n4 == -1) {
                    this.showMessage(null, this.buildLabel(n), false);
                } else {
                    this.showMessageAt(null, this.buildLabel(n), false, this.tileMap, n4);
                }
            } else {
                this.skipMessage = false;
            }
        }

        // Column 14 onward holds row ids to fire in turn. Each one recurses, so link lists must
        // not form a cycle.
        if ((n2 & 0x40) != 0x0) {
            final int[] array = this.currentMapLinks()[n];
            // fire every linked trigger listed after the fixed columns
            for (int j = 14; j < array.length; ++j) {
                int i = 0;
                final int target = array[j];
                while (true) {
                    if (i >= this.currentMapLinks().length) {
                        i = -1;
                        break;
                    }
                    if (this.getRowId(i) == target) {
                        break;
                    }
                    ++i;
                }
                this.fireActor(i);
            }
            this.chainFired = true;
        }
    }

    public final int pickTarget() {
        if (!this.hasFocus()) {
            int spawnCountAt = 0;
            int n = 0;
            int n2 = 0;
            for (int i = 0; i < this.activeCards.length; ++i) {
                // Kinds 2, 3 and 4 are counted separately from kind 10. Entries in the sprite
                // table count toward the second tier only when the tile under the cursor is 2.
                if (this.timerAt(this.activeCards[i]) >> 24 == 2 || this.timerAt(this.activeCards[i]) >> 24 == 3 || this.timerAt(this.activeCards[i]) >> 24 == 4) {
                    if (this.tileValueAt(this.currentRow(), this.currentCol()) == 2) {
                        if (isInSpriteTable(spawnCountAt(timerAt(this.activeCards[i])))) {
                            ++spawnCountAt;
                        } else {
                            ++n2;
                        }
                    } else {
                        ++n2;
                    }
                }
                if (this.timerAt(this.activeCards[i]) >> 24 == 10) {
                    ++n;
                }
            }
            // Tiers are tried in order: ordinary targets first, then sprite-table kind 2, then
            // kind 10. Each loop retries random slots and stops only because the counts above
            // showed a match exists.
            if (n2 > 0) {
                int n3;
                do {
                    n3 = randomUpTo(this.activeCards.length - 1);
                } while (this.timerAt(this.activeCards[n3]) >> 24 != 2 && this.timerAt(this.activeCards[n3]) >> 24 != 3 && this.timerAt(this.activeCards[n3]) >> 24 != 4
                        || isInSpriteTable(spawnCountAt(this.timerAt(this.activeCards[n3]))));
                return this.activeCards[n3];
            }
            if (spawnCountAt > 0) {
                int n4;
                do {
                    n4 = randomUpTo(this.activeCards.length - 1);
                } while (this.timerAt(this.activeCards[n4]) >> 24 != 2);
                return this.activeCards[n4];
            }
            if (n > 0) {
                int n5;
                do {
                    n5 = randomUpTo(this.activeCards.length - 1);
                } while (this.timerAt(this.activeCards[n5]) >> 24 != 10);
                return this.activeCards[n5];
            }
        } else if (this.hasFocus()) {
            // With focus, the result is the card whose row size matches the selected unit's row
            // id, and -1 when none does.
            final int n6 = this.activeUnits[this.selectedSlot];
            for (int j = 0; j < this.currentMapLinks().length; ++j) {
                if (getRowSize(j) == getRowId(n6)) {
                    return this.activeCards[j];
                }
            }
        }
        return -1;
    }

    public final void paintMap(final Graphics graphics, final int n, final int n2, final int n3) {
        this.clipX = graphics.getClipX();
        this.clipY = graphics.getClipY();
        this.clipWidth = graphics.getClipWidth();
        // The clip height is kept in cooldown and restored at the end, so callers get their clip
        // back.
        this.cooldown = graphics.getClipHeight();
        // Canvas size and camera are 12-bit fixed point. Shifting by 12 turns them into pixels.
        graphics.setClip(n, n2, this.canvasWidth >> 12, this.cameraOffset >> 12);
        final int n4 = n - (this.cameraX >> 12);
        final int n5 = n2 - (this.cameraY >> 12);
        if (this.tileMap != null) {
            int i = 0;
            for (int j = 0; j < this.layerIds.length; ++j) {
                if (!this.hasPosition(this.currentRow(), this.currentCol(), j)) {
                    this.tileMap.drawFrame(graphics, this.layerIds[j], n4, n5, 0);
                    while (i < this.alphas.length) {
                        if ((this.alphas[i] & 0xF000) >> 12 > this.layerIds[j]) {
                            break;
                        }
                        if (showSelectionBox && i == highlightIndex) {
                            graphics.translate(n4, n5);
                            this.drawHitboxes(graphics, this.alphas[i], true);
                            graphics.translate(-n4, -n5);
                        }
                        if (this.alphas[i] >> 24 == 1 || this.alphas[i] >> 24 == 2 || this.alphas[i] >> 24 == 10 || this.alphas[i] >> 24 == 11 || this.alphas[i] >> 24 == 12 || this.alphas[i] >> 24 == n3) {
                            this.drawSprite(graphics, this.alphas[i], n4, n5, 0);
                            if (paused) {
                                graphics.translate(n4, n5);
                                this.drawHitboxes(graphics, this.alphas[i], false);
                                graphics.translate(-n4, -n5);
                            }
                        }
                        ++i;
                    }
                }
            }
        }
        graphics.setClip(n, n2, this.canvasWidth >> 12, this.cameraOffset >> 12);
        final int n6 = n - (this.cameraX >> 12);
        final int n7 = n2 - (this.cameraY >> 12);
        if (this.hasPendingTile()) {
            final int n8 = this.alphas[this.anchorB] >> 24;
            if (n8 == n3 || n8 == 2 || n8 == 10 || n8 == 11) {
                this.drawSprite(graphics, this.timerAt(this.anchorB), n6, n7, this.fadeTimer >> 12);
            }
        }
        if (this.hoverIndex != -1) {
            final int n9 = n - (this.cameraX >> 12);
            final int n10 = n2 - (this.cameraY >> 12);
            final int n11 = this.hoverIndex;
            final int n12 = this.indexOfCard(n11);
            final int n13 = this.currentMapLinks()[n12][7];
            final int[] spriteCell = this.getSpriteCell(this.alphas[n11]);
            graphics.translate(n9, n10);
            this.tileMap.drawFrame(graphics, n13, spriteCell[0], spriteCell[1], 0);
            graphics.translate(-n9, -n10);
        }
        if (this.hasSelection() && (((this.timerAt(this.focusIndex) >> 24 == n3) || this.timerAt(this.focusIndex) >> 24 == 2) || this.timerAt(this.focusIndex) >> 24 == 10 || this.timerAt(this.focusIndex) >> 24 == 11 || this.timerAt(this.focusIndex) >> 24 == 12)) {
            final int n14 = n - (this.cameraX >> 12);
            final int n15 = n2 - (this.cameraY >> 12);
            if (this.hasSelection() && !showSelectionBox && this.trailCount > 0) {
                // The trail is painted from the oldest point down to the head, so the head ends on
                // top. Point k uses frame k + 2.
                for (int k = this.trailCount; k >= 0; --k) {
                    this.cursorSprite.paintFrame(graphics, k + 2, 0, n14 + this.damageTable[k], n15 + this.trailY[k], 0, 0);
                }
            }
        }
        if (this.dirty) {
            this.currentLayer.drawAnimation(graphics, n + (this.cursorX >> 12), n2 + (this.cursorY >> 12), 0, 0);
        }
        graphics.setClip(this.clipX, this.clipY, this.clipWidth, cooldown);
    }

    public final void updateMap(final int n) {
        // A selection ends once 3000 units of timer 3 have built up.
        if (this.hasSelection() && this.actionPoints >= 3000) {
            this.endSelection();
        }
        if (this.hasSelection()) {
            // The timer is read and then reset each frame, so only the time since the last update
            // is added. It is also reset while nothing is selected so idle time is never counted.
            this.actionPoints += (int) this.elapsedTime(3);
            this.resetTimer(3);
            if (this.dialKeysPresent()) {
                int b = 0;
                // The flags are 1 when the cursor is right of the bounds box plus margin, 2 when
                // it is left, 4 when it is below and 8 when it is above. The box is centred on
                // bounds[0..1] with half-sizes bounds[2..3].
                if ((this.cursorX >> 12) > this.bounds[0] + this.bounds[2] + (this.boundW >> 12) - this.getOffsetX()) {
                    b = 1;
                }
                if ((this.cursorX >> 12) < this.bounds[0] - this.bounds[2] - (this.boundW >> 12) - this.getOffsetX()) {
                    b |= 2;
                }
                if ((this.cursorY >> 12) > this.bounds[1] + this.bounds[3] + (this.boundH >> 12) - this.getOffsetY()) {
                    b |= 4;
                }
                if ((this.cursorY >> 12) < this.bounds[1] - this.bounds[3] - (this.boundH >> 12) - this.getOffsetY()) {
                    b |= 8;
                }
                this.setInputMode(b);
            }
            if (this.timerAt(this.focusIndex) >> 24 == 0 || this.timerAt(this.focusIndex) >> 24 == 1 || this.timerAt(this.focusIndex) >> 24 == 9) {
                this.endSelection();
                return;
            }
            // The trail grows one point per update until it fills damageTable.
            if (this.trailCount < this.damageTable.length - 1) {
                ++this.trailCount;
            }
            for (int i = 0; i <= this.trailCount; ++i) {
                // fixed-point cosine of the trail angle, folded into the first quadrant
                int signX = 1;
                final int[] damageTable = this.damageTable;
                final int originX = this.bounds[0];
                final int radiusX = this.bounds[2];
                // The angle unit is 12-bit fixed point, where 25734 is one full turn (2π × 4096),
                // 12867 is π and 6433 and 19300 are π/2 and 3π/2. Each trail point i uses phase
                // trailPhase - i, so later points lag one phase step behind the head.
                int angle = remainderFixed(n * (this.trailPhase - i << 12) / 150, 25734);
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
                int angleY = remainderFixed(n * (this.trailPhase - i << 12) / 150, 25734);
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
            if (this.ended) {

            }
        } else {
            this.resetTimer(3);
        }
    }

    public final boolean loadLevel(final int carried) {
        // The cache is cleared before the new tile map loads, so sprites from the previous level
        // are not reused.
        Sprite.clearCache();
        this.carried = carried;
        this.fadeTimer = 0;
        this.activeTrack = -1;
        this.anchorB = -1;
        if (GameScreen.textTable[carried][0] != "") {
            this.tileMap = Sprite.load(GameScreen.textTable[carried][0], GameScreen.textTable[carried][1]);
            final short n = this.tileMap.getData()[1];
            int[] array = new int[n];
            int n2 = 0;
            for (int i = 0; i < n; ++i) {
                boolean b = false;
                final Sprite tileMap = this.tileMap;
                final int index = i;
                Label_0287:
                {
                    if (index >= 0) {
                        final short[] data = tileMap.getData();
                        final int n3 = 3 + (index << 3);
                        final short n4 = data[n3 + 6];
                        final short n5 = data[n3 + 7];
                        int j = 0;
                        while (j < n5) {
                            if (data[n4 + (j << 2)] < 0) {
                                b = true;
                                break Label_0287;
                            }
                            ++j;
                        }
                    }
                    b = false;
                }
                if (b) {
                    array[n2++] = i;
                }
            }
            this.layerIds = new int[n2];
            int[][] array2 = new int[n2][];
            int n6 = 0;
            int n8 = 0;
            for (int k = 0; k < n2; ++k) {
                this.layerIds[k] = array[k];
                final Sprite tileMap2 = this.tileMap;
                final int n7 = this.layerIds[k];
                int[] array3 = null;
                if (n7 >= 0) {
                    final short[] data2 = tileMap2.getData();
                    final int n9 = 3 + (n7 << 3);
                    final short n10 = data2[n9 + 6];
                    final short n11 = data2[n9 + 7];
                    final int[] array4 = new int[n11];
                    int n12 = 0;
                    for (int l = 0; l < n11; ++l) {
                        // Only module ids of -2 or lower become map elements. Each module entry is
                        // 4 shorts: id, x, y and one more.
                        if (data2[n10 + (l << 2)] <= -2) {
                            array4[n12++] = l;
                        }
                    }
                    if (n12 > 0) {
                        array3 = new int[n12];
                        for (int n13 = 0; n13 < n12; ++n13) {
                            array3[n13] = array4[n13];
                        }
                    }
                }
                array2[k] = array3;
                // n8 is counted before allocation so layerMaps is sized exactly to the animated
                // elements.
                for (int n14 = 0; n14 < array2[k].length; ++n14) {
                    if (this.tileMap.hasAnimation(this.layerIds[k], array2[k][n14])) {
                        ++n8;
                    }
                }
                n6 += array2[k].length;
            }
            int n15 = 0;
            int n16 = 0;
            this.alphas = new int[n6];
            this.layerMaps = new Sprite[n8];
            // Elements are appended layer by layer in ascending layer order. paintMap walks alphas
            // with one shared index across layers and relies on this order.
            for (int n17 = 0; n17 < n2; ++n17) {
                for (int n18 = 0; n18 < array2[n17].length; ++n18, ++n15) {
                    if (this.tileMap.hasAnimation(this.layerIds[n17], array2[n17][n18])) {
                        this.layerMaps[n16] = new Sprite(this.tileMap, 0, true);
                        final int anim = this.tileMap.animationIndex(this.layerIds[n17], array2[n17][n18]);
                        this.layerMaps[n16].setAnimation(anim, -1, 0, true);
                        // Element words are read back elsewhere in this class like this: the top
                        // byte is the kind, bits 16-23 are the layerMaps index (255 when the
                        // element has no animation), bits 12-15 are the layer frame and the low 12
                        // bits are the element index within that frame. Layer frames therefore
                        // must stay below 16 and element indices below 4096.
                        this.alphas[n15] = this.packColor(1, n16, this.layerIds[n17], array2[n17][n18]);
                        ++n16;
                    } else {
                        this.alphas[n15] = this.packColor(1, 255, this.layerIds[n17], array2[n17][n18]);
                    }
                }
            }
            return true;
        }
        return false;
    }

    public final int findTargetAt(final int[] array) {
        // The walk runs from last to first. Later elements are painted later, so the element drawn
        // on top wins the hit test.
        for (int i = this.alphas.length - 1; i >= 0; --i) {
            if (!this.hasPosition(this.currentRow(), this.currentCol(), (this.alphas[i] & 0xF000) >> 12)) {
                if (this.alphas[i] >> 24 == 2 || this.alphas[i] >> 24 == 10 || this.alphas[i] >> 24 == 11 || this.alphas[i] >> 24 == 3 || this.alphas[i] >> 24 == 4 || this.alphas[i] >> 24 == 12) {
                    final int n = this.alphas[i];
                    final int[] spriteCell = this.getSpriteCell(n);
                    // The query rectangle {x, y, w, h} is moved into the element's local space
                    // before it is compared with module boxes.
                    final int[] array2 = {array[0] - spriteCell[0], array[1] - spriteCell[1], array[2], array[3]};
                    final Sprite tileMap = this.tileMap;
                    final int n2 = this.frameIndex(n);

                    if (n2 >= 0) {
                        final short[] data = tileMap.getData();
                        final int n3 = 3 + (n2 << 3);
                        final short n4 = data[n3 + 6];
                        final short n5 = data[n3 + 7];
                        final int moduleBase = Sprite.moduleTableOffset(data);
                        final int[] array3 = new int[4];
                        for (int j = 0; j < n5; ++j) {
                            final int n6 = n4 + (j << 2);
                            final short n7 = data[n6];
                            // Entries with ids below -2 are skipped.
                            if (n7 >= -2) {
                                array3[0] = data[n6 + 1];
                                array3[1] = data[n6 + 2];
                                // Module records are 5 shorts each, with width at +3 and height at
                                // +4.
                                final int n8 = moduleBase + n7 * 5;
                                array3[2] = data[n8 + 3];
                                array3[3] = data[n8 + 4];
                                boolean b = false;
                                Label_0354:
                                {
                                    // Edges are inclusive, so rectangles that only touch count as
                                    // a hit. Boxes with zero or negative width or height never
                                    // hit.
                                    if (array3[2] > 0 && array3[3] > 0 && array2[2] > 0 && array2[3] > 0) {
                                        if (array3[0] <= array2[0] + array2[2]) {
                                            if (array3[0] + array3[2] >= array2[0]) {
                                                if (array3[1] <= array2[1] + array2[3]) {
                                                    if (array3[1] + array3[3] >= array2[1]) {
                                                        b = true;
                                                        break Label_0354;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    b = false;
                                }
                                if (b) {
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

    public final void drawHitboxes(final Graphics graphics, final int n, final boolean b) {
        Label_0023:
        {
            // Kind 1 is outlined only when b forces it.
            if (!b) {
                if (n >> 24 == 1) {
                    break Label_0023;
                }
            }
            final int[] spriteCell = this.getSpriteCell(n);
            final Sprite tileMap = this.tileMap;
            final int n2 = this.frameIndex(n);
            int[][] array = null;
            Label_0381:
            {
                if (n2 >= 0) {
                    final short[] data = tileMap.getData();
                    final int n3 = 3 + (n2 << 3);
                    final short n4 = data[n3 + 6];
                    final short n5 = data[n3 + 7];
                    array = new int[n5][4];
                    final int moduleBase = Sprite.moduleTableOffset(data);
                    for (int i = 0; i < n5; ++i) {
                        final int n6 = n4 + (i << 2);
                        final int n7 = moduleBase + data[n6] * 5;
                        array[i][0] = data[n6 + 1];
                        array[i][1] = data[n6 + 2];
                        array[i][2] = data[n7 + 3];
                        array[i][3] = data[n7 + 4];
                    }
                    break Label_0381;
                }
                array = null;
            }
            // Red is used for names and green for module boxes.
            graphics.setColor(16711680);
            if (n >> 24 == 2 && !b) {
                graphics.drawString(getObjectName(n), spriteCell[0], spriteCell[1], 0);
            }
            for (int j = 0; array != null && j < array.length; ++j) {
                graphics.setColor(65280);
                graphics.drawRect(spriteCell[0] + array[j][0], spriteCell[1] + array[j][1], array[j][2], array[j][3]);
            }
        }
    }

    public static void loadTextTable(final int n, final String s) {
        char[][] array = null;
        String string = s;
        if (GameScreen.suffixChars != null) {
            int screen;
            if (GameScreen.currentScreen != -1) {
                screen = GameScreen.currentScreen;
            } else {
                screen = 0;
            }
            // insert the two suffix characters of the current screen before the file extension
            final StringBuffer sb = new StringBuffer(s);
            // The two characters of the current screen go right before the last '.'. With suffix
            // x, y, "t.bin" becomes "txy.bin". The name must contain a '.', because this insert is
            // outside the try.
            final int lastIndex = s.lastIndexOf(46);
            char[] suffix;
            if (GameScreen.suffixChars != null) {
                // Screen s owns suffixChars[2s] and suffixChars[2s + 1]. Screen 0 is used when
                // none is set.
                suffix = new char[] { GameScreen.suffixChars[screen << 1], GameScreen.suffixChars[(screen << 1) + 1] };
            } else {
                suffix = null;
            }
            string = sb.insert(lastIndex, suffix).toString();
        }
        try {
            array = null;
            final DataInputStream openResource = openResource(string);
            try {
                int n2 = 0;
                // The file layout is a chunk count, then one short per chunk giving its string
                // count, then all strings. Sizes 3 and 5 give offsets {0, 3, 8}, so chunk 1 holds
                // strings 3 through 7.
                final int unsignedByte = openResource.readUnsignedByte();
                GameScreen.chunkOffsets = new int[unsignedByte + 1];
                for (int i = 0; i < unsignedByte; ++i) {
                    n2 += openResource.readShort();
                    GameScreen.chunkOffsets[i + 1] = n2;
                }
                final int n3 = GameScreen.chunkOffsets[n];
                final int n4 = GameScreen.chunkOffsets[n + 1];
                array = new char[n4 - n3][];
                final int n5 = 0;
                int j = 0;
                int n6 = n5;
                // Strings before the chunk are read and dropped, because the stream can only be
                // read forward.
                while (j < n4) {
                    final String utf = openResource.readUTF();
                    if (utf == null) {
                        break;
                    }
                    if (j >= n3) {
                        array[n6++] = utf.toCharArray();
                    }
                    ++j;
                }
            } finally {
                openResource.close();
            }
        } catch (Exception ex) {}
        // textChunks is sized once, from the first file's chunk count. Later calls must use chunk
        // indices below that count.
        if (GameScreen.textChunks == null) {
            char[][][] array2;
            if (GameScreen.chunkOffsets != null) {
                array2 = new char[GameScreen.chunkOffsets.length - 1][][];
            } else {
                array2 = new char[0][][];
            }
            GameScreen.textChunks = array2;
        }
        GameScreen.textChunks[n] = array;
    }
}
