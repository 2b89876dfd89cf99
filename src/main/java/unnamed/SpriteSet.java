package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Graphics of the engine. An instance is a sprite package (frames built from image modules, with
 * markers and animations), an animated instance sharing a package, a single image, or a bitmap
 * font. The static members read and write UI node records: a menu graph is one short array with a
 * record per node at its offset. Slots of a record at offset i:
 * <pre>
 * +0 type (3-bit groups: 2 container, 3 text, 4 image, 25 text field)   +1 id
 * +2 bits: 1 visible, 2 active, 4 wraps around, 8 selectable, 16 scrolls its content,
 *    32 reserves the softkey bars, 64 scrollable, 128 focused, 256 compact
 * +3 x  +4 y  +5 width  +6 height  +7 scroll position  +8 visible count
 * +9 parent  +10 index in the parent  +11 total count
 * +12 primary sprites (cursor bar and arrows)  +13 secondary sprites (3x3 box)
 * +14/+15 text colour (attribute 2)  +16/+17 background colour (attribute 4)
 * +20 primary caption  +21 primary softkey opcode  +22 secondary caption  +23 its opcode
 * +24 cursor value from the file or setCursor (not read here)
 * +25.. by type, as GameScreen reads them; +28 of a text node is its row gap
 * </pre>
 * Object slots (+12, +13, +20, +22) hold an index into a table of objects, -1 for none.
 */
public final class SpriteSet {

    private static final Hashtable cache = new Hashtable();
    private static final Hashtable fonts = new Hashtable();
    private static final Vector objects = new Vector();

    /**
     * Animation state: [0] animation, [1] frame shown, [2] step, [3] ms into the step, [4] loops
     * left (-1 forever), [10] 1 on the last step, [12] 1 once the animation has ended.
     */
    int[] state;
    private short[] data;
    private Image[] images;
    private char[] chars;

    public SpriteSet(Image image) {
        images = new Image[] {image};
    }

    /** An animated instance of base; it starts animation anim, looping, when play is set. */
    public SpriteSet(SpriteSet base, int anim, boolean play) {
        data = base.data;
        images = base.images;
        state = new int[13];
        if (play) {
            setAnimation(anim, -1, 0, true);
        }
    }

    /** The font that loadFont registered under fontId; the flag is false at every caller and unused. */
    public SpriteSet(int fontId, boolean flag) {
        SpriteSet font = (SpriteSet) fonts.get(new Integer(fontId));
        data = font.data;
        images = font.images;
        chars = font.chars;
    }

    private static DataInputStream open(String path) {
        return new DataInputStream(SpriteSet.class.getResourceAsStream(path));
    }

    /**
     * Loads a package, or returns the cached one of that name; null if it cannot be read.
     * The .uspac file is big-endian: u2 n, then n shorts kept as the package table (getData):
     * [0] module count M, [1] frame count F, [2] animation count A;
     * at 3+8f, frame f: x, y, w, h (its bounds from the frame origin), marker start, marker count,
     * part start, part count; at 3+8F+5m, module m: sheet index in pngList, x, y, w, h;
     * at 3+8F+5M+2a, animation a: step start, step count; then per frame its name text id as
     * two shorts (high, low; -1 for none). The starts point at parts {id, x, y, transform}
     * (id >= 0 a module, -16384 < id <= -2 the element frame -2-id, id <= -16384 the element
     * animation -16384-id), markers {type, x, y, w, h} and steps {frame, ms}.
     */
    public static SpriteSet load(String pack, String pngList) {
        SpriteSet set = (SpriteSet) cache.get(pack);
        if (set == null) {
            try {
                Vector sheets = new Vector();
                for (int start = 0, end; start <= pngList.length(); start = end + 1) {
                    end = pngList.indexOf(',', start);
                    if (end < 0) {
                        end = pngList.length();
                    }
                    sheets.addElement(Image.createImage(pngList.substring(start, end)));
                }
                set = new SpriteSet((Image) null);
                set.images = new Image[sheets.size()];
                sheets.copyInto(set.images);
                DataInputStream in = open(pack);
                set.data = new short[in.readUnsignedShort()];
                for (int i = 0; i < set.data.length; i++) {
                    set.data[i] = in.readShort();
                }
                in.close();
                cache.put(pack, set);
            } catch (Exception e) {
                return null;
            }
        }
        return set;
    }

    /**
     * Reads a font and registers it under every id in ids. The file is big-endian: u2 n, then n
     * glyphs {u2 char, u2 x, u1 width} in ascending char order. Glyphs are cut from one row of the
     * sheet path + ".png", whose height is the line height.
     */
    public static void loadFont(int[] ids, String path) {
        try {
            SpriteSet font = new SpriteSet(Image.createImage(path + ".png"));
            DataInputStream in = open(path);
            int n = in.readUnsignedShort();
            font.chars = new char[n];
            font.data = new short[n << 1];
            for (int i = 0; i < n; i++) {
                font.chars[i] = in.readChar();
                font.data[i << 1] = in.readShort();
                font.data[(i << 1) + 1] = (short) in.readUnsignedByte();
            }
            in.close();
            for (int i = 0; i < ids.length; i++) {
                fonts.put(new Integer(ids[i]), font);
            }
        } catch (Exception e) {
        }
    }

    /** Drops the cached packages; sets already handed out stay usable. */
    public static void clearCache() {
        cache.clear();
    }

    public static int moduleTableOffset(short[] data) {
        return 3 + (data[1] << 3);
    }

    public short[] getData() {
        return data;
    }

    public SpriteSet getSprite() {
        return this;
    }

    // Sprite package: frames, markers, animations and scene elements

    public int frameWidth(int frame) {
        return data[3 + (frame << 3) + 2];
    }

    public int frameHeight(int frame) {
        return data[3 + (frame << 3) + 3];
    }

    /** Fills r with the frame's x, y, width and height, measured from its origin. */
    public void getFrameBounds(int frame, int[] r) {
        for (int k = 0; k < 4; k++) {
            r[k] = data[3 + (frame << 3) + k];
        }
    }

    /** How far the frame reaches below its origin (y bound plus height), or 0 when the package has no such frame. */
    public int frameBottom(int frame) {
        return frame < data[1] ? data[3 + (frame << 3) + 1] + frameHeight(frame) : 0;
    }

    /**
     * Finds the first marker of the given type at or after index from in the frame, puts its x, y,
     * width and height into r and returns its index, or -1.
     */
    public int findMarker(int[] r, int frame, int type, int from) {
        int o = 3 + (frame << 3);
        for (int k = from; k < data[o + 5]; k++) {
            int m = data[o + 4] + k * 5;
            if (data[m] == type) {
                for (int j = 0; j < 4; j++) {
                    r[j] = data[m + 1 + j];
                }
                return k;
            }
        }
        return -1;
    }

    public int getMarker(int[] r, int frame, int type) {
        return findMarker(r, frame, type, 0);
    }

    /**
     * Draws the module parts of a frame with its origin at (x, y). Element parts are left to
     * drawLayerElement. An alpha of 1 to 255 blends the parts (their transform is then ignored); 0 draws
     * them opaque.
     */
    public void drawFrame(Graphics g, int frame, int x, int y, int alpha) {
        short[] d = data;
        int o = 3 + (frame << 3);
        for (int p = d[o + 6], end = p + (d[o + 7] << 2); p < end; p += 4) {
            if (d[p] >= 0) {
                int m = moduleTableOffset(d) + d[p] * 5;
                int w = d[m + 3];
                int h = d[m + 4];
                if (alpha == 0) {
                    g.drawRegion(images[d[m]], d[m + 1], d[m + 2], w, h, d[p + 3], x + d[p + 1], y + d[p + 2], Graphics.TOP | Graphics.LEFT);
                } else {
                    int[] rgb = new int[w * h];
                    images[d[m]].getRGB(rgb, 0, w, d[m + 1], d[m + 2], w, h);
                    for (int k = 0; k < rgb.length; k++) {
                        rgb[k] = (rgb[k] >>> 24) * alpha / 255 << 24 | rgb[k] & 0xFFFFFF;
                    }
                    // Only the part inside the clip: MicroEmulator's drawRGB throws for pixels off
                    // its screen instead of clipping them.
                    int dx = x + d[p + 1], dy = y + d[p + 2];
                    int cx = Math.max(dx, g.getClipX()), cy = Math.max(dy, g.getClipY());
                    int cw = Math.min(dx + w, g.getClipX() + g.getClipWidth()) - cx;
                    int ch = Math.min(dy + h, g.getClipY() + g.getClipHeight()) - cy;
                    if (cw > 0 && ch > 0) {
                        g.drawRGB(rgb, (cy - dy) * w + cx - dx, w, cx, cy, cw, ch, true);
                    }
                }
            }
        }
    }

    /** drawFrame(g, frame, x, y, 0); the three other arguments are 0 at the only caller and unused. */
    public void paintFrame(Graphics g, int frame, int unused1, int x, int y, int unused2, int unused3) {
        drawFrame(g, frame, x, y, 0);
    }

    /** Draws the frame the animation shows; the last argument is 0 at the only caller and unused. */
    public void drawAnimation(Graphics g, int x, int y, int alpha, int unused) {
        drawFrame(g, state[1], x, y, alpha);
    }

    private int part(int frame, int element) {
        return data[3 + (frame << 3) + 6] + (element << 2);
    }

    /**
     * Draws an element of a layer frame at its place, with the layer origin at (x, y): the frame
     * anim shows when the element has an animated instance, else its own frame.
     */
    public void drawLayerElement(Graphics g, int layer, int element, SpriteSet anim, int x, int y, int alpha) {
        int p = part(layer, element);
        x += data[p + 1];
        y += data[p + 2];
        drawFrame(g, anim != null ? anim.state[1] : elementFrameOrAnim(layer, element), x, y, alpha);
    }

    public boolean hasAnimation(int layer, int element) {
        return data[part(layer, element)] <= -16384;
    }

    /** The animation of an element of a layer frame if it has one, else its frame. */
    public int elementFrameOrAnim(int layer, int element) {
        int id = data[part(layer, element)];
        return id <= -16384 ? -16384 - id : -2 - id;
    }

    private int animOffset(int anim) {
        return 3 + (data[1] << 3) + data[0] * 5 + (anim << 1);
    }

    /** The frame shown at a step of an animation; the last argument is 0 at every caller and unused. */
    public int resolveFrame(int anim, int step, int unused) {
        return data[data[animOffset(anim)] + (step << 1)];
    }

    /** The text id naming a frame, or -1. */
    public int nameIndex(int frame) {
        int o = animOffset(data[2] + frame);
        return data[o] << 16 | data[o + 1] & 0xFFFF;
    }

    /**
     * Starts an animation at a step; loops is how many times it repeats (-1 forever). The flag is
     * true at every caller and unused.
     */
    public void setAnimation(int anim, int loops, int step, boolean unused) {
        state[0] = anim;
        state[2] = step;
        state[3] = 0;
        state[4] = loops;
        state[12] = 0;
        tick(0);
    }

    /** Advances the animation by ms milliseconds; true once it has ended. */
    public boolean tick(int ms) {
        int[] s = state;
        short[] d = data;
        int entry = animOffset(s[0]);
        int stepMs;
        s[3] += ms;
        while (s[12] == 0 && (stepMs = d[d[entry] + (s[2] << 1) + 1]) > 0 && s[3] >= stepMs) {
            s[3] -= stepMs;
            if (s[2] + 1 < d[entry + 1]) {
                s[2]++;
            } else if (s[4] != 0) {
                s[2] = 0;
                if (s[4] > 0) {
                    s[4]--;
                }
            } else {
                s[12] = 1;
            }
        }
        s[10] = s[2] == d[entry + 1] - 1 ? 1 : 0;
        s[1] = d[d[entry] + (s[2] << 1)];
        return s[12] != 0;
    }

    // Single image

    public void draw(Graphics g, int x, int y) {
        g.drawImage(images[0], x, y, Graphics.TOP | Graphics.LEFT);
    }

    public int getWidth() {
        return images[0].getWidth();
    }

    public int getHeight() {
        return images[0].getHeight();
    }

    // Font: glyph k is the sheet region at x data[2k], width data[2k+1]

    public int lineHeight() {
        return images[0].getHeight();
    }

    private int glyph(char c) {
        int lo = 0;
        int hi = chars.length - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >> 1;
            if (chars[mid] < c) {
                lo = mid + 1;
            } else if (chars[mid] > c) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        // A missing character is drawn as '?'.
        return c == '?' ? 0 : glyph('?');
    }

    public int textWidth(char[] cs, int off, int len) {
        int w = 0;
        for (int end = off + len; off < end; off++) {
            w += data[(glyph(cs[off]) << 1) + 1];
        }
        return w;
    }

    /**
     * Draws the characters with the Graphics anchor bits (HCENTER/RIGHT, VCENTER/BOTTOM; 0 is
     * TOP|LEFT). A null Graphics, as in a measuring pass, draws nothing.
     */
    public void drawChars(Graphics g, char[] cs, int off, int len, int x, int y, int anchor) {
        if (g == null) {
            return;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= textWidth(cs, off, len) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= textWidth(cs, off, len);
        }
        int h = lineHeight();
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        for (int end = off + len; off < end; off++) {
            int k = glyph(cs[off]) << 1;
            g.drawRegion(images[0], data[k], 0, data[k + 1], h, 0, x, y, Graphics.TOP | Graphics.LEFT);
            x += data[k + 1];
        }
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawChars(g, s.toCharArray(), 0, s.length(), x, y, anchor);
    }

    // UI node records

    private static boolean bit(short[] tree, int node, int mask) {
        return (tree[node + 2] & mask) != 0;
    }

    private static void setBit(short[] tree, int node, int mask, boolean on) {
        tree[node + 2] = (short) (on ? tree[node + 2] | mask : tree[node + 2] & ~mask);
    }

    private static void put(short[] tree, int slot, Object value) {
        int index = value == null ? -1 : objects.indexOf(value);
        if (value != null && index < 0) {
            index = objects.size();
            objects.addElement(value);
        }
        tree[slot] = (short) index;
    }

    private static Object get(short[] tree, int slot) {
        return tree[slot] < 0 ? null : objects.elementAt(tree[slot]);
    }

    /** Sets type, id and bits of a record and clears its sprites and captions; +9/+10 stay. */
    public static void initNode(short[] tree, int node, int type, int id, int bits) {
        tree[node] = (short) type;
        tree[node + 1] = (short) id;
        tree[node + 2] = (short) bits;
        tree[node + 12] = tree[node + 13] = tree[node + 20] = tree[node + 22] = -1;
    }

    public static int getRawType(short[] tree, int node) {
        return tree[node];
    }

    /** True when one of the 3-bit groups of the type, with the groups above it, equals type. */
    public static boolean hasType(short[] tree, int node, int type) {
        for (int shift = 0; tree[node] >>> shift != 0; shift += 3) {
            if (tree[node] >>> shift == type) {
                return true;
            }
        }
        return false;
    }

    /** 25, 2, 3 or 4 (in that order of precedence), or 0. */
    public static int getType(short[] tree, int node) {
        return hasType(tree, node, 25) ? 25 : hasType(tree, node, 2) ? 2 : hasType(tree, node, 3) ? 3 : hasType(tree, node, 4) ? 4 : 0;
    }

    public static int getId(short[] tree, int node) {
        return tree[node + 1];
    }

    public static int getFlags(short[] tree, int node) {
        return tree[node + 2];
    }

    public static boolean isVisible(short[] tree, int node) {
        return bit(tree, node, 1);
    }

    public static void setVisible(short[] tree, int node, boolean on) {
        setBit(tree, node, 1, on);
    }

    public static boolean isActive(short[] tree, int node) {
        return bit(tree, node, 2);
    }

    public static boolean wrapsAround(short[] tree, int node) {
        return bit(tree, node, 4);
    }

    public static boolean isSelectable(short[] tree, int node) {
        return bit(tree, node, 8);
    }

    public static boolean scrollsContent(short[] tree, int node) {
        return bit(tree, node, 16);
    }

    public static boolean isScrollable(short[] tree, int node) {
        return bit(tree, node, 64);
    }

    public static void setScrollable(short[] tree, int node, boolean on) {
        setBit(tree, node, 64, on);
    }

    /** Marks the node as focused; an offset of -1 (no node) is ignored. */
    public static void setFocused(short[] tree, int node, boolean on) {
        if (node >= 0) {
            setBit(tree, node, 128, on);
        }
    }

    public static void setCompact(short[] tree, int node, boolean on) {
        setBit(tree, node, 256, on);
    }

    public static int getX(short[] tree, int node) {
        return tree[node + 3];
    }

    public static int getY(short[] tree, int node) {
        return tree[node + 4];
    }

    public static int getElementWidth(short[] tree, int node) {
        return tree[node + 5];
    }

    public static int getHeight(short[] tree, int node) {
        return tree[node + 6];
    }

    public static void setPosition(short[] tree, int node, int x, int y) {
        tree[node + 3] = (short) x;
        tree[node + 4] = (short) y;
    }

    public static void setSize(short[] tree, int node, int w, int h) {
        tree[node + 5] = (short) w;
        tree[node + 6] = (short) h;
    }

    /** Sets position and size (it draws nothing). */
    public static void setBounds(short[] tree, int node, int x, int y, int w, int h) {
        setPosition(tree, node, x, y);
        setSize(tree, node, w, h);
    }

    public static int getScrollPos(short[] tree, int node) {
        return tree[node + 7];
    }

    public static void setScrollStart(short[] tree, int node, int position) {
        tree[node + 7] = (short) position;
    }

    public static int getVisibleCount(short[] tree, int node) {
        return tree[node + 8];
    }

    public static void setVisibleCount(short[] tree, int node, int count) {
        tree[node + 8] = (short) count;
    }

    public static int getParent(short[] tree, int node) {
        return tree[node + 9];
    }

    public static int getTotalCount(short[] tree, int node) {
        return tree[node + 11];
    }

    public static void setTotalCount(short[] tree, int node, int count) {
        tree[node + 11] = (short) count;
    }

    public static void setPrimarySprites(short[] tree, int node, SpriteSet set) {
        put(tree, node + 12, set);
    }

    public static void setSecondarySprites(short[] tree, int node, SpriteSet set) {
        put(tree, node + 13, set);
    }

    /** The primary sprites: frame 0 is the cursor bar, 2 and 3 the scroll arrows. */
    public static SpriteSet getPrimarySprites(short[] tree, int node) {
        return (SpriteSet) get(tree, node + 12);
    }

    /** The secondary sprites: frames 0-8 are a 3x3 box. */
    public static SpriteSet frameSpriteOf(short[] tree, int node) {
        return (SpriteSet) get(tree, node + 13);
    }

    public static void setCursor(short[] tree, int node, int value) {
        tree[node + 24] = (short) value;
    }

    /** Colour attribute (2 text, 4 background). */
    public static int getColor(short[] tree, int node, int attribute) {
        return tree[node + 12 + attribute] << 16 | tree[node + 13 + attribute] & 0xFFFF;
    }

    public static void setAttribute(short[] tree, int node, int colour, int attribute) {
        tree[node + 12 + attribute] = (short) (colour >> 16);
        tree[node + 13 + attribute] = (short) colour;
    }

    /** Fills w x h with the background colour unless its alpha byte is 0. */
    public static void drawBackground(short[] tree, int node, Graphics g, int w, int h) {
        int c = getColor(tree, node, 4);
        if (c >>> 24 != 0) {
            g.setColor(c);
            g.fillRect(0, 0, w, h);
        }
    }

    public static void setPrimaryText(short[] tree, int node, char[] caption, int opcode) {
        put(tree, node + 20, caption);
        tree[node + 21] = (short) opcode;
    }

    public static void setSecondaryText(short[] tree, int node, char[] caption, int opcode) {
        put(tree, node + 22, caption);
        tree[node + 23] = (short) opcode;
    }

    /** The primary caption. */
    public static char[] getPrimaryText(short[] tree, int node) {
        return (char[]) get(tree, node + 20);
    }

    /** The secondary caption. */
    public static char[] getSecondaryText(short[] tree, int node) {
        return (char[]) get(tree, node + 22);
    }

    /** The row gap of plain text. */
    public static int defaultRowGap(short[] tree, int node) {
        return 0;
    }

    /** Sets the row gap of a text node. */
    public static void setRowGap(short[] tree, int node, int gap) {
        tree[node + 28] = (short) gap;
    }

    /**
     * True when the node leaves the key to others. Fire (16) on a selectable node is the only key
     * a node takes: a node with its own left softkey opcode acts as that softkey, any other runs
     * its command.
     */
    public static boolean processKey(short[] tree, int node, int key) {
        if (key != 16 || !isSelectable(tree, node)) {
            return true;
        }
        if (tree[node + 21] != 0) {
            return GameScreen.runScript(0);
        }
        GameScreen.getInstance().handleCommand(tree, node);
        return false;
    }

    /**
     * Scrolls by dir: an even dir moves dir/2 rows, an odd one dir pages. True when the position
     * changed; it stays within 0 and total - visible.
     */
    public static boolean scroll(short[] tree, int node, int dir) {
        int pos = tree[node + 7];
        int visible = tree[node + 8];
        dir = (dir & 1) == 0 ? dir >> 1 : dir * visible;
        int to = Math.max(0, Math.min(pos + dir, tree[node + 11] - visible));
        tree[node + 7] = (short) to;
        return to != pos;
    }

    /**
     * Searches the children of container node, from the one after index from in direction dir (from
     * -1: from the first or, for dir < 0, the last), for a leaf that has every bit of mask,
     * entering visible containers. Returns its offset or -1.
     */
    public static int findFocusable(short[] tree, int node, int from, int dir, int mask) {
        int count = tree[node + 26];
        for (int k = from < 0 ? (dir > 0 ? 0 : count - 1) : from + dir; k >= 0 && k < count; k += dir) {
            int child = tree[node + 30 + k];
            if (!hasType(tree, child, 2)) {
                if ((tree[child + 2] & mask) == mask) {
                    return child;
                }
            } else if (isVisible(tree, child)) {
                child = findFocusable(tree, child, -1, dir, mask);
                if (child != -1) {
                    return child;
                }
            }
        }
        return -1;
    }

    /** The first leaf of the tree, depth first, that has every bit of mask; -1 if none. */
    public static int findFirstFocusable(short[] tree, int mask) {
        return findFocusable(tree, 0, -1, 1, mask);
    }
}
