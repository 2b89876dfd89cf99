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
                for (int a = 0, b; a <= pngList.length(); a = b + 1) {
                    b = pngList.indexOf(',', a);
                    if (b < 0) {
                        b = pngList.length();
                    }
                    sheets.addElement(Image.createImage(pngList.substring(a, b)));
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
    public int getOffset(int frame) {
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
     * drawTile. An alpha of 1 to 255 blends the parts (their transform is then ignored); 0 draws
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
    public void paintFrame(Graphics g, int frame, int a, int x, int y, int b, int c) {
        drawFrame(g, frame, x, y, 0);
    }

    /** Draws the frame the animation shows; the last argument is 0 at the only caller and unused. */
    public void drawAnimation(Graphics g, int x, int y, int alpha, int unused) {
        drawFrame(g, state[1], x, y, alpha);
    }

    private int part(int frame, int k) {
        return data[3 + (frame << 3) + 6] + (k << 2);
    }

    /**
     * Draws element k of a layer frame at its place, with the layer origin at (x, y): the frame
     * anim shows when the element has an animated instance, else its own frame.
     */
    public void drawTile(Graphics g, int layer, int k, SpriteSet anim, int x, int y, int alpha) {
        int p = part(layer, k);
        x += data[p + 1];
        y += data[p + 2];
        drawFrame(g, anim != null ? anim.state[1] : frameAt(layer, k), x, y, alpha);
    }

    public boolean hasAnimation(int layer, int k) {
        return data[part(layer, k)] <= -16384;
    }

    /** The animation of element k of a layer frame if it has one, else its frame. */
    public int frameAt(int layer, int k) {
        int id = data[part(layer, k)];
        return id <= -16384 ? -16384 - id : -2 - id;
    }

    private int anim(int a) {
        return 3 + (data[1] << 3) + data[0] * 5 + (a << 1);
    }

    /** The frame shown at a step of an animation; the last argument is 0 at every caller and unused. */
    public int resolveFrame(int anim, int step, int unused) {
        return data[data[anim(anim)] + (step << 1)];
    }

    /** The text id naming a frame, or -1. */
    public int nameIndex(int frame) {
        int o = anim(data[2] + frame);
        return data[o] << 16 | data[o + 1] & 0xFFFF;
    }

    /**
     * Starts an animation at a step; loops is how many times it repeats (-1 forever). The flag is
     * true at every caller and unused.
     */
    public void setAnimation(int anim, int loops, int step, boolean restart) {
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
        int a = anim(s[0]);
        int t;
        s[3] += ms;
        while (s[12] == 0 && (t = d[d[a] + (s[2] << 1) + 1]) > 0 && s[3] >= t) {
            s[3] -= t;
            if (s[2] + 1 < d[a + 1]) {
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
        s[10] = s[2] == d[a + 1] - 1 ? 1 : 0;
        s[1] = d[d[a] + (s[2] << 1)];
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

    private static boolean bit(short[] s, int i, int b) {
        return (s[i + 2] & b) != 0;
    }

    private static void setBit(short[] s, int i, int b, boolean on) {
        s[i + 2] = (short) (on ? s[i + 2] | b : s[i + 2] & ~b);
    }

    private static void put(short[] s, int k, Object o) {
        int n = o == null ? -1 : objects.indexOf(o);
        if (o != null && n < 0) {
            n = objects.size();
            objects.addElement(o);
        }
        s[k] = (short) n;
    }

    private static Object get(short[] s, int k) {
        return s[k] < 0 ? null : objects.elementAt(s[k]);
    }

    /** Sets type, id and bits of a record and clears its sprites and captions; +9/+10 stay. */
    public static void initNode(short[] s, int i, int type, int id, int bits) {
        s[i] = (short) type;
        s[i + 1] = (short) id;
        s[i + 2] = (short) bits;
        s[i + 12] = s[i + 13] = s[i + 20] = s[i + 22] = -1;
    }

    public static int getHandlers(short[] s, int i) {
        return s[i];
    }

    /** True when one of the 3-bit groups of the type, with the groups above it, equals type. */
    public static boolean hasType(short[] s, int i, int type) {
        for (int b = 0; s[i] >>> b != 0; b += 3) {
            if (s[i] >>> b == type) {
                return true;
            }
        }
        return false;
    }

    /** 25, 2, 3 or 4 (in that order of precedence), or 0. */
    public static int getType(short[] s, int i) {
        return hasType(s, i, 25) ? 25 : hasType(s, i, 2) ? 2 : hasType(s, i, 3) ? 3 : hasType(s, i, 4) ? 4 : 0;
    }

    public static int getId(short[] s, int i) {
        return s[i + 1];
    }

    public static int getFlags(short[] s, int i) {
        return s[i + 2];
    }

    public static boolean isVisible(short[] s, int i) {
        return bit(s, i, 1);
    }

    public static void setVisible(short[] s, int i, boolean on) {
        setBit(s, i, 1, on);
    }

    public static boolean isActive(short[] s, int i) {
        return bit(s, i, 2);
    }

    public static boolean wrapsAround(short[] s, int i) {
        return bit(s, i, 4);
    }

    public static boolean isSelectable(short[] s, int i) {
        return bit(s, i, 8);
    }

    public static boolean scrollsContent(short[] s, int i) {
        return bit(s, i, 16);
    }

    public static boolean isScrollable(short[] s, int i) {
        return bit(s, i, 64);
    }

    public static void setScrollable(short[] s, int i, boolean on) {
        setBit(s, i, 64, on);
    }

    /** Marks the node as focused; an offset of -1 (no node) is ignored. */
    public static void setFocused(short[] s, int i, boolean on) {
        if (i >= 0) {
            setBit(s, i, 128, on);
        }
    }

    public static void setCompact(short[] s, int i, boolean on) {
        setBit(s, i, 256, on);
    }

    public static int getX(short[] s, int i) {
        return s[i + 3];
    }

    public static int getY(short[] s, int i) {
        return s[i + 4];
    }

    public static int getElementWidth(short[] s, int i) {
        return s[i + 5];
    }

    public static int getHeight(short[] s, int i) {
        return s[i + 6];
    }

    public static void setPosition(short[] s, int i, int x, int y) {
        s[i + 3] = (short) x;
        s[i + 4] = (short) y;
    }

    public static void setSize(short[] s, int i, int w, int h) {
        s[i + 5] = (short) w;
        s[i + 6] = (short) h;
    }

    /** Sets position and size (it draws nothing). */
    public static void drawTiles(short[] s, int i, int x, int y, int w, int h) {
        setPosition(s, i, x, y);
        setSize(s, i, w, h);
    }

    public static int getScrollPos(short[] s, int i) {
        return s[i + 7];
    }

    public static void setScrollStart(short[] s, int i, int n) {
        s[i + 7] = (short) n;
    }

    public static int getVisibleCount(short[] s, int i) {
        return s[i + 8];
    }

    public static void setScrollCount(short[] s, int i, int n) {
        s[i + 8] = (short) n;
    }

    public static int getParent(short[] s, int i) {
        return s[i + 9];
    }

    public static int getTotalCount(short[] s, int i) {
        return s[i + 11];
    }

    public static void setTotalCount(short[] s, int i, int n) {
        s[i + 11] = (short) n;
    }

    public static void setPrimarySprites(short[] s, int i, SpriteSet set) {
        put(s, i + 12, set);
    }

    public static void setSecondarySprites(short[] s, int i, SpriteSet set) {
        put(s, i + 13, set);
    }

    /** The primary sprites: frame 0 is the cursor bar, 2 and 3 the scroll arrows. */
    public static SpriteSet getCursor(short[] s, int i) {
        return (SpriteSet) get(s, i + 12);
    }

    /** The secondary sprites: frames 0-8 are a 3x3 box. */
    public static SpriteSet frameSpriteOf(short[] s, int i) {
        return (SpriteSet) get(s, i + 13);
    }

    public static void setCursor(short[] s, int i, int value) {
        s[i + 24] = (short) value;
    }

    /** Colour attribute k (2 text, 4 background). */
    public static int getColor(short[] s, int i, int k) {
        return s[i + 12 + k] << 16 | s[i + 13 + k] & 0xFFFF;
    }

    public static void setAttribute(short[] s, int i, int colour, int k) {
        s[i + 12 + k] = (short) (colour >> 16);
        s[i + 13 + k] = (short) colour;
    }

    /** Fills w x h with the background colour unless its alpha byte is 0. */
    public static void drawBackground(short[] s, int i, Graphics g, int w, int h) {
        int c = getColor(s, i, 4);
        if (c >>> 24 != 0) {
            g.setColor(c);
            g.fillRect(0, 0, w, h);
        }
    }

    public static void setPrimaryText(short[] s, int i, char[] caption, int opcode) {
        put(s, i + 20, caption);
        s[i + 21] = (short) opcode;
    }

    public static void setSecondaryText(short[] s, int i, char[] caption, int opcode) {
        put(s, i + 22, caption);
        s[i + 23] = (short) opcode;
    }

    /** The primary caption. */
    public static char[] readChars(short[] s, int i) {
        return (char[]) get(s, i + 20);
    }

    /** The secondary caption. */
    public static char[] readCharsWide(short[] s, int i) {
        return (char[]) get(s, i + 22);
    }

    /** The row gap of plain text. */
    public static int defaultOffset(short[] s, int i) {
        return 0;
    }

    /** Sets the row gap of a text node. */
    public static void setOffset(short[] s, int i, int gap) {
        s[i + 28] = (short) gap;
    }

    /**
     * True when the node leaves the key to others. Fire (16) on a selectable node is the only key
     * a node takes: a node with its own left softkey opcode acts as that softkey, any other runs
     * its command.
     */
    public static boolean processKey(short[] s, int i, int key) {
        if (key != 16 || !isSelectable(s, i)) {
            return true;
        }
        if (s[i + 21] != 0) {
            return GameScreen.runScript(0);
        }
        GameScreen.getInstance().handleCommand(s, i);
        return false;
    }

    /**
     * Scrolls by dir: an even dir moves dir/2 rows, an odd one dir pages. True when the position
     * changed; it stays within 0 and total - visible.
     */
    public static boolean scroll(short[] s, int i, int dir) {
        int pos = s[i + 7];
        int n = s[i + 8];
        dir = (dir & 1) == 0 ? dir >> 1 : dir * n;
        int to = Math.max(0, Math.min(pos + dir, s[i + 11] - n));
        s[i + 7] = (short) to;
        return to != pos;
    }

    /**
     * Searches the children of container i, from the one after index from in direction dir (from
     * -1: from the first or, for dir < 0, the last), for a leaf that has every bit of mask,
     * entering visible containers. Returns its offset or -1.
     */
    public static int findFocusable(short[] s, int i, int from, int dir, int mask) {
        int n = s[i + 26];
        for (int k = from < 0 ? (dir > 0 ? 0 : n - 1) : from + dir; k >= 0 && k < n; k += dir) {
            int c = s[i + 30 + k];
            if (!hasType(s, c, 2)) {
                if ((s[c + 2] & mask) == mask) {
                    return c;
                }
            } else if (isVisible(s, c)) {
                c = findFocusable(s, c, -1, dir, mask);
                if (c != -1) {
                    return c;
                }
            }
        }
        return -1;
    }

    /** The first leaf of the tree, depth first, that has every bit of mask; -1 if none. */
    public static int readValue(short[] s, int mask) {
        return findFocusable(s, 0, -1, 1, mask);
    }
}
