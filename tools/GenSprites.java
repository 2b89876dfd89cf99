import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Writes the placeholder art into src/main/resources: the .uspac sprite packages with their PNG
 * sheets (one flat colour per sheet, a darker 1px border per module; the HUD's time bar and hint
 * pips have flat colours of their own), the blank images and the bitmap fonts. Layouts: the
 * comments of SpriteSet.load and SpriteSet.loadFont.
 * Run from the repository root: java tools/GenSprites.java
 */
public class GenSprites {
    static final String OUT = "src/main/resources";
    /**
     * Scene s names its object k with text id NAME_BASE + 20 * (s % 2) + k (chunk 2, the 40 object
     * names of tools/data/text_*.txt); objects 0 and 1 of the evidence scene 4 are the note and the
     * safe of its map-link rows.
     */
    static final int NAME_BASE = 2 << 16, EVIDENCE = NAME_BASE + 40;

    final String pack;
    final String[] sheets;
    final int colour;
    final int[] sheetW, sheetH;
    final List<int[]> modules = new ArrayList<>(), parts = new ArrayList<>(), marks = new ArrayList<>(), anims = new ArrayList<>();
    final List<Integer> names = new ArrayList<>();
    /** Module index to a flat colour of its own, for frames whose difference is the information. */
    final Map<Integer, Integer> tints = new LinkedHashMap<>();

    GenSprites(String pack, int colour, String... sheets) {
        this.pack = pack;
        this.colour = colour;
        this.sheets = sheets;
        sheetW = new int[sheets.length];
        sheetH = new int[sheets.length];
    }

    /** A w x h module on sheet s, placed right of the sheet's last one. */
    int module(int s, int w, int h) {
        modules.add(new int[] {s, sheetW[s], 0, w, h});
        sheetW[s] += w;
        sheetH[s] = Math.max(sheetH[s], h);
        return modules.size() - 1;
    }

    /** A frame of parts {id, x, y, transform}... and markers {type, x, y, w, h}...; returns its index. */
    int frame(int[] part, int[] mark, int name) {
        parts.add(part);
        marks.add(mark);
        names.add(name);
        return parts.size() - 1;
    }

    /** A frame showing a new w x h module of sheet s with its corner at (x, y) from the origin. */
    int frame(int s, int w, int h, int x, int y, int... mark) {
        return frame(new int[] {module(s, w, h), x, y, 0}, mark, -1);
    }

    /** Gives the module of frame f (made by the frame method above) the flat colour rgb. */
    void tint(int f, int rgb) {
        tints.put(parts.get(f)[0], rgb);
    }

    void empty() {
        frame(new int[0], new int[0], -1);
    }

    void write() throws IOException {
        int nf = parts.size(), nm = modules.size(), na = anims.size();
        List<Integer> d = new ArrayList<>(List.of(nm, nf, na)), tail = new ArrayList<>();
        int base = 3 + 8 * nf + 5 * nm + 2 * na + 2 * nf;
        for (int f = 0; f < nf; f++) {
            int[] p = parts.get(f), m = marks.get(f);
            int x0 = 0, y0 = 0, x1 = 0, y1 = 0;
            for (int k = 0; k < p.length; k += 4) {
                if (p[k] >= 0) {
                    int[] mod = modules.get(p[k]);
                    x0 = k == 0 ? p[1] : Math.min(x0, p[k + 1]);
                    y0 = k == 0 ? p[2] : Math.min(y0, p[k + 2]);
                    x1 = Math.max(x1, p[k + 1] + mod[3]);
                    y1 = Math.max(y1, p[k + 2] + mod[4]);
                }
            }
            int at = base + tail.size();
            d.addAll(List.of(x0, y0, x1 - x0, y1 - y0, at + p.length, m.length / 5, at, p.length / 4));
            for (int v : p) tail.add(v);
            for (int v : m) tail.add(v);
        }
        for (int[] m : modules) for (int v : m) d.add(v);
        for (int[] a : anims) {
            d.addAll(List.of(base + tail.size(), a.length / 2));
            for (int v : a) tail.add(v);
        }
        for (int n : names) d.addAll(List.of(n >> 16, n & 0xFFFF));
        d.addAll(tail);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + pack + ".uspac"))) {
            out.writeShort(d.size());
            for (int v : d) out.writeShort(v);
        }
        for (int s = 0; s < sheets.length; s++) {
            BufferedImage img = image(Math.max(1, sheetW[s]), Math.max(1, sheetH[s]), colour, tints.values().stream().mapToInt(Integer::intValue).toArray());
            Graphics2D g = img.createGraphics();
            for (int k = 0; k < modules.size(); k++) {
                int[] m = modules.get(k);
                if (m[0] != s) continue;
                if (tints.containsKey(k)) {
                    g.setColor(new Color(tints.get(k)));
                    g.fillRect(m[1], m[2], m[3], m[4]);
                }
                g.setColor(new Color(colour).darker());
                g.drawRect(m[1], m[2], m[3] - 1, m[4] - 1);
            }
            ImageIO.write(img, "png", new File(OUT + sheets[s]));
        }
    }

    /**
     * A w x h image of one colour, with a palette of the colour, its darker shade and up to 14 more
     * colours (2 entries: 1 bit a pixel, else 4).
     */
    static BufferedImage image(int w, int h, int colour, int... more) {
        int[] rgb = new int[2 + more.length];
        rgb[0] = colour;
        rgb[1] = new Color(colour).darker().getRGB();
        System.arraycopy(more, 0, rgb, 2, more.length);
        int bits = more.length == 0 ? 1 : 4;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(bits, rgb.length, rgb, 0, false, -1, DataBuffer.TYPE_BYTE));
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(colour));
        g.fillRect(0, 0, w, h);
        return img;
    }

    /** Nine frames of c x c in the given order of origins (x, y pairs, -1 = right/bottom edge). */
    void box(int c, int... at) {
        for (int k = 0; k < at.length; k += 2) frame(0, c, c, at[k] * c, at[k + 1] * c);
    }

    /** A font: white glyphs with a dark shadow, one sheet row; file {u2 n, n x {u2 char, u2 x, u1 width}}. */
    static void font(String path, int style, int size) throws IOException {
        StringBuilder cs = new StringBuilder();
        for (char c = 32; c < 256; c++) if (c < 127 || c >= 160) cs.append(c);
        cs.append("\u2019\u2026\u25a0\u25a1");
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        FontMetrics fm = g.getFontMetrics(new Font(Font.SANS_SERIF, style, size));
        int w = 0;
        for (int k = 0; k < cs.length(); k++) w += fm.charWidth(cs.charAt(k)) + 1;
        BufferedImage img = new BufferedImage(w, fm.getHeight() + 1, BufferedImage.TYPE_INT_ARGB);
        g = img.createGraphics();
        g.setFont(fm.getFont());
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + path))) {
            out.writeShort(cs.length());
            for (int k = 0, x = 0; k < cs.length(); k++) {
                String c = cs.substring(k, k + 1);
                g.setClip(x, 0, fm.charWidth(c.charAt(0)) + 1, img.getHeight());
                for (int pass = 0; pass < 2; pass++) {
                    g.setColor(pass == 0 ? Color.DARK_GRAY : Color.WHITE);
                    g.drawString(c, x + 1 - pass, fm.getAscent() + 1 - pass);
                }
                out.writeChar(c.charAt(0));
                out.writeShort(x);
                out.writeByte(fm.charWidth(c.charAt(0)) + 1);
                x += fm.charWidth(c.charAt(0)) + 1;
            }
        }
        ImageIO.write(img, "png", new File(OUT + path + ".png"));
    }

    public static void main(String[] args) throws IOException {
        GenSprites p = new GenSprites("/menu", 0xC87830, "/bar_selection.png", "/bar_selection_mask.png", "/menuarrows.png", "/menuarrows_mask.png");
        p.frame(0, 240, 18, 0, 0);           // 0 cursor bar
        p.empty();
        p.frame(2, 16, 8, -8, 0);            // 2/3 up/down arrows, text window top/bottom
        p.frame(2, 16, 8, -8, 0);
        p.frame(2, 8, 16, -8, 0);            // 4/5 left/right arrows
        p.frame(2, 8, 16, 0, 0);
        p.frame(0, 120, 18, -60, 0);         // 6 name box
        p.write();

        p = new GenSprites("/bubble", 0x305878, "/bubble.png");
        p.box(6, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0, -1, 0, 0, -1, 0, -1, -1, -1);
        p.write();

        p = new GenSprites("/dialogbubble", 0x284860, "/dialogbubble.png");
        p.box(6, 0, 0, -1, 0, 0, -1, -1, -1, 0, 0, -1, 0, 0, 0, 0, -1, 0, 0);
        p.write();

        p = new GenSprites("/loadingscreen", 0x1E4658, "/loadingscreen.png");
        p.box(12, 0, 0, -1, 0, 0, 0, 0, -1, -1, -1, 0, -1);
        p.frame(0, 3, 8, 0, 0);              // 6/7 bar ends, 8 track, 9 fill
        p.frame(0, 3, 8, -3, 0);
        p.frame(0, 8, 8, 0, 0);
        p.frame(0, 8, 6, 0, 0);
        p.write();

        p = new GenSprites("/map", 0x5A7850, "/locations.png", "/map_bkg.png");
        p.frame(1, 240, 320, 0, 0);          // 0 background; 1-19 location icons
        for (int k = 1; k < 20; k++) p.frame(0, 28, 28, 0, 0);
        p.write();

        p = new GenSprites("/characters", 0x806070, "/cindy.png", "/claire.png", "/lindsay.png");
        for (int k = 0; k < 3; k++) p.frame(k, 56, 72, 0, 0);
        p.write();

        p = new GenSprites("/hud", 0x2A5068, "/hud.png");
        for (int k = 0; k < 4; k++) p.empty();
        p.frame(0, 16, 18, 0, -18);          // 4 bottom bar, 5 top bar
        p.frame(0, 16, 18, 0, 0);
        for (int k = 6; k < 11; k++) p.empty();
        p.tint(p.frame(0, 8, 6, 0, 1), 0x40C040);  // 11 time fill, 12 bar right end, 13 left end, 14 track
        p.frame(0, 4, 8, -4, 0, 15, -5, 0, 0, 0);
        p.frame(0, 4, 8, 0, 0, 15, 4, 0, 0, 0);
        p.tint(p.frame(0, 8, 8, 0, 0), 0x101820);
        p.tint(p.frame(0, 8, 6, 0, 1), 0xE04030);  // 15 blinking time fill, 16/17 hint pips (left, used), 18 strip
        p.tint(p.frame(0, 6, 6, 0, -3), 0xF0D040);
        p.tint(p.frame(0, 6, 6, 0, -3), 0x404850);
        p.frame(0, 16, 6, 0, 0);
        p.frame(0, 3, 4, 0, 0, 16, 4, 1, 0, 0);  // 19-24 status box: left, bottom, right, corners
        p.frame(0, 4, 3, 0, -3);
        p.frame(0, 3, 4, -3, 0, 16, -4, 1, 0, 0);
        p.frame(0, 3, 3, -3, -3);
        p.frame(0, 3, 3, 0, -3);
        p.frame(0, 3, 3, 0, -3);
        p.write();

        p = new GenSprites("/pda", 0x404860, "/pda.png", "/dropicon.png");
        p.frame(0, 160, 112, -80, -56,       // 0 panel, drawn centred: item cells, arrows, name, buttons
                6, -50, -24, 0, 0, 6, 0, -24, 0, 0, 6, 50, -24, 0, 0, 4, -74, -40, 148, 32,
                7, -70, 0, 140, 16, 5, -74, 26, 70, 20, 5, 4, 26, 70, 20);
        p.frame(0, 70, 20, 0, 0);            // 1 button highlight, 2/3 arrows, 4 deselect icon
        p.frame(0, 8, 12, -8, -6);
        p.frame(0, 8, 12, 0, -6);
        p.frame(1, 24, 24, 0, 0);
        p.empty();
        p.frame(0, 70, 20, 0, 0);            // 6 disabled button
        p.write();

        p = new GenSprites("/award", 0xC0A020, "/award_medal.png");
        p.frame(0, 24, 24, -12, 0);
        p.write();

        p = new GenSprites("/cursor", 0xE0E0E0, "/cursoranim.png");
        p.frame(0, 16, 16, -8, -8);          // 0/1 cursor, 2-11 trail points, 12-14 hit
        p.frame(0, 14, 14, -7, -7);
        for (int k = 2; k < 12; k++) p.frame(0, 6, 6, -3, -3);
        for (int k = 20; k < 30; k += 4) p.frame(0, k, k, -k / 2, -k / 2);
        p.anims.add(new int[] {0, 300, 1, 300});
        for (int k = 1; k < 4; k++) p.anims.add(new int[] {12, 80, 13, 80, 14, 80});
        p.write();

        // Scenes: frame 0 is the one layer (background + 20 elements, element 0 animated);
        // frames 1-20 the objects; animation k shows object k.
        for (int s = 0; s < 10; s++) {
            p = new GenSprites("/scene" + s, Color.HSBtoRGB(s / 10f, 0.3f, 0.6f) & 0xFFFFFF, "/scene" + s + ".png");
            int[] layer = new int[84];
            p.module(0, 360, 320);
            for (int k = 0; k < 20; k++) {
                int x = 16 + k % 5 * 68 + s * 7 % 30, y = 16 + k / 5 * 72 + s * 11 % 30;
                System.arraycopy(new int[] {k == 0 ? -16384 : -3 - k, x, y, 0}, 0, layer, 4 + 4 * k, 4);
            }
            p.frame(layer, new int[0], -1);
            for (int k = 0; k < 20; k++) {
                p.frame(new int[] {p.module(0, 16, 16), 0, 0, 0}, new int[0], s == 4 && k < 2 ? EVIDENCE + k : NAME_BASE + 20 * (s % 2) + k);
                p.anims.add(new int[] {1 + k, 1000});
            }
            p.write();
        }

        ImageIO.write(image(176, 100, 0x204060), "png", new File(OUT + "/splash.png"));
        ImageIO.write(image(120, 60, 0x3070A0), "png", new File(OUT + "/iplay.png"));
        ImageIO.write(image(240, 320, 0x0A1E29), "png", new File(OUT + "/menubg.png"));
        font("/fontMedium", Font.PLAIN, 11);
        font("/menufont", Font.BOLD, 11);
        font("/skfont", Font.BOLD, 10);
    }
}
