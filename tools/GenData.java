/*
 * Reads line-based sources from tools/data and writes binary resources into src/main/resources: a
 * language list, one string table per language, one menu-graph file per graph line of menus.txt,
 * and a MIDI file per SOUNDS entry. main runs these steps in that order. The string tables must
 * load first, because text checks every menu text id against all tables held in the shared texts
 * list. Each output is built in a ByteArrayOutputStream and then written whole by save.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

/**
 * Writes the game's data resources from the plain sources in tools/data:
 * langs.utf8, text_xx.utf8, MainMenuGraph.twe, PauseMenuGraph.twe and the sounds sN.mid.
 * Run from the repo root: java tools/GenData.java
 */
public class GenData {
    static final Path DATA = Paths.get("tools/data"), OUT = Paths.get("src/main/resources");
    /**
     * Each pair is {code, display name}. The code forms file names, and langs.utf8 stores the
     * display name before the code.
     */
    static final String[][] LANGS = {{"en", "English"}, {"fr", "Fran\u00e7ais"}};
    // sound id, General MIDI program, ticks per note (96 = one beat), notes; ids 14-16 have none
    static final String[] SOUNDS = {
        "0 0 48 60 64 67 72 67 64 60", "1 0 96 57 60 64 60", "2 0 24 72 76 79 84",
        "3 0 48 64 60 55", "4 0 48 60 64 67 72 76 79 84", "5 11 96 60 62 64 62",
        "6 11 96 55 58 62 58", "7 11 96 57 60 62 60", "8 9 24 79 84", "9 9 24 84",
        "10 9 24 48", "11 9 24 72", "12 9 24 50 49", "13 9 24 76", "17 9 24 72 79"};

    /**
     * Holds one id-to-text map per language, in LANGS order. main fills it before graphs runs, and
     * text reads it.
     */
    static List<Map<Integer, String>> texts = new ArrayList<>();

    public static void main(String[] a) throws IOException {
        Files.createDirectories(OUT);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        // The count is of strings, two per language, so two languages give 4.
        o.writeShort(LANGS.length * 2);
        for (String[] l : LANGS) {
            o.writeUTF(l[1]);
            o.writeUTF(l[0]);
        }
        save("langs.utf8", b);
        for (String[] l : LANGS) {
            texts.add(readTexts("text_" + l[0] + ".txt"));
            save("text_" + l[0] + ".utf8", textFile(texts.get(texts.size() - 1)));
        }
        graphs();
        for (String s : SOUNDS) {
            String[] f = s.split(" ");
            // f[0] is the sound id and names the file, as s0.mid for id 0.
            save("s" + f[0] + ".mid", midi(f));
        }
    }

    static void save(String name, ByteArrayOutputStream b) throws IOException {
        Files.write(OUT.resolve(name), b.toByteArray());
    }

    /**
     * Lines come back untrimmed, because graphs reads indentation from them. Only a line whose
     * very first character is '#' is skipped as a comment.
     */
    static List<String> lines(String name) throws IOException {
        List<String> r = new ArrayList<>();
        for (String s : Files.readAllLines(DATA.resolve(name), StandardCharsets.UTF_8))
            if (!s.trim().isEmpty() && !s.startsWith("#")) r.add(s);
        return r;
    }

    static Map<Integer, String> readTexts(String name) throws IOException {
        Map<Integer, String> m = new TreeMap<>();
        for (String s : lines(name)) {
            int sp = s.indexOf(' ');
            // A line with no space becomes its own id with empty text.
            String t = sp < 0 ? "" : s.substring(sp + 1);
            // The literal two characters backslash-n become a newline. With a duplicate id, the
            // later line wins.
            m.put(Integer.valueOf(sp < 0 ? s : s.substring(0, sp)), t.replace("\\n", "\n"));
        }
        return m;
    }

    // u1 chunk count, s2 string count per chunk, then every string (writeUTF) in chunk order
    static ByteArrayOutputStream textFile(Map<Integer, String> m) throws IOException {
        int[] size = new int[3];
        // The high 16 bits of an id pick the chunk and the low 16 bits the index. For example, id
        // 2<<16|5 makes chunk 2 at least 6 long.
        for (int id : m.keySet()) size[id >> 16] = Math.max(size[id >> 16], (id & 0xffff) + 1);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeByte(3);
        for (int n : size) o.writeShort(n);
        for (int c = 0; c < 3; c++)
            for (int i = 0; i < size[c]; i++) o.writeUTF(m.getOrDefault(c << 16 | i, ""));
        return b;
    }

    /**
     * A tree holds its nodes in source order, with every node of every depth in one flat list.
     */
    static class Tree {
        int code;
        List<Node> nodes = new ArrayList<>();
    }

    static class Node {
        String[] f;
        /**
         * depth comes from indentation, pos is the node's offset from the tree's first record, and
         * size is unused here.
         */
        int depth, pos, size;
        List<Node> kids = new ArrayList<>();
    }

    // u1 code of the first tree, u1 tree count, then per tree: s2 code, s2 length in shorts,
    // node records. Codes run on by one; a code without a tree gets an empty container.
    static void graphs() throws IOException {
        // Each tree or node line belongs to the most recent graph line.
        String file = null;
        Map<String, List<Tree>> files = new LinkedHashMap<>();
        Deque<Node> stack = new ArrayDeque<>();
        for (String s : lines("menus.txt")) {
            String[] f = s.trim().split(" +");
            if (f[0].equals("graph")) {
                files.put(file = f[1], new ArrayList<>());
                // Any codes after the graph name reuse trees already defined under earlier graphs,
                // as the same Tree objects, without duplicates.
                for (int i = 2; i < f.length; i++)
                    for (List<Tree> ts : files.values())
                        for (Tree t : ts)
                            if (t.code == Integer.parseInt(f[i]) && !files.get(file).contains(t)) files.get(file).add(t);
            }
            else if (f[0].equals("tree")) {
                Tree t = new Tree();
                t.code = Integer.parseInt(f[1]);
                files.get(file).add(t);
                // Clearing the stack makes a new tree's first node a root rather than a child of
                // the previous tree's last node.
                stack.clear();
            } else {
                Node n = new Node();
                n.f = f;
                // Two spaces make one level, so four leading spaces give depth 2.
                n.depth = (s.length() - s.trim().length()) / 2;
                while (!stack.isEmpty() && stack.peek().depth >= n.depth) stack.pop();
                // After popping siblings and deeper nodes, the top of the stack is the nearest
                // shallower node, which is the parent.
                if (!stack.isEmpty()) stack.peek().kids.add(n);
                stack.push(n);
                List<Tree> trees = files.get(file);
                trees.get(trees.size() - 1).nodes.add(n);
            }
        }
        for (Map.Entry<String, List<Tree>> e : files.entrySet()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(b);
            List<Tree> trees = e.getValue();
            // The trees are assumed to be in ascending code order. For codes 3 and 5, first is 3
            // and count is 3, so code 4 gets a filler tree.
            int first = trees.get(0).code, count = trees.get(trees.size() - 1).code - first + 1;
            o.writeByte(first);
            o.writeByte(count);
            for (int c = first, i = 0; c < first + count; c++) {
                Tree t = trees.get(i).code == c ? trees.get(i++) : filler(c);
                List<Node> nodes = t.nodes;
                int pos = 0;
                StringBuilder map = new StringBuilder(e.getKey() + " tree " + t.code + ":");
                for (Node n : nodes) {
                    n.pos = pos;
                    String k = n.f[0];
                    // Offsets use each kind's fixed size: C is 30 plus one per child, T 30, F 33,
                    // others 27. A C node with two kids followed by a T sits at 0 and 32, for a
                    // total of 62.
                    pos += k.equals("C") ? 30 + n.kids.size() : k.equals("T") ? 30 : k.equals("F") ? 33 : 27;
                    String last = n.f[n.f.length - 1];
                    // A trailing @n field states the expected offset, and generation stops if the
                    // computed one differs.
                    if (last.startsWith("@") && Integer.parseInt(last.substring(1)) != n.pos)
                        throw new IllegalStateException("node " + n.f[1] + " at " + n.pos + ", wanted " + last);
                    map.append(' ').append(n.f[1]).append('@').append(n.pos);
                }
                if (t.nodes.size() > 1) System.out.println(map);
                o.writeShort(t.code);
                o.writeShort(pos);
                for (Node n : nodes) node(o, n);
            }
            save(e.getKey(), b);
        }
    }

    /**
     * The filler is a single childless C node with fixed fields.
     */
    static Tree filler(int code) {
        Tree t = new Tree();
        t.code = code;
        Node n = new Node();
        n.f = "C 293 3 0 0 0 1".split(" ");
        t.nodes.add(n);
        return t;
    }

    static void node(DataOutputStream o, Node n) throws IOException {
        String[] f = n.f;
        String k = f[0];
        // Kinds map to C=2, T=3, F=25, and every other kind to 4.
        o.writeShort(k.equals("C") ? 2 : k.equals("T") ? 3 : k.equals("F") ? 25 : 4);
        o.writeShort(Integer.parseInt(f[1]));
        o.writeByte(Integer.parseInt(f[2]));
        o.writeByte(Integer.parseInt(f[3]));
        for (int i = 4; i <= 5; i++) {
            // Each op is code or code:textid. Only codes other than 0 and -3 carry a text id.
            String[] op = f[i].split(":");
            int code = Integer.parseInt(op[0]);
            o.writeByte(code);
            if (code != 0 && code != -3) o.writeInt(text(op[1]));
        }
        switch (k) {
            case "C":
                o.writeByte(Integer.parseInt(f[6]));
                o.writeByte(n.kids.size());
                for (Node c : n.kids) o.writeShort(c.pos);
                break;
            case "I":
                int align = Integer.parseInt(f[6]);
                // The alignment goes out low byte first, unlike the big-endian shorts around it.
                o.writeByte(align & 255);
                o.writeByte(align >> 8);
                break;
            default: // T and F: text id and alignment, F adds the digits-only flag
                o.writeInt(text(f[6]));
                o.writeShort(Integer.parseInt(f[7]));
                if (k.equals("F")) o.writeByte(Integer.parseInt(f[8]));
        }
    }

    /**
     * Every language must define the id. The id itself is returned unchanged.
     */
    static int text(String id) {
        int i = Integer.parseInt(id);
        for (Map<Integer, String> m : texts)
            if (!m.containsKey(i)) throw new IllegalStateException("menu text " + i + " missing");
        return i;
    }

    // format 0, one track: tempo, program change, the notes one after another, end of track
    static ByteArrayOutputStream midi(String[] f) throws IOException {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        // This is a tempo meta event of 0x07A120, that is 500000 microseconds per beat, then a
        // program change on channel 0 whose program byte follows.
        t.write(new byte[]{0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20, 0, (byte) 0xC0});
        t.write(Integer.parseInt(f[1]));
        int len = Integer.parseInt(f[2]);
        for (int i = 3; i < f.length; i++) {
            int note = Integer.parseInt(f[i]);
            t.write(new byte[]{0, (byte) 0x90, (byte) note, 100});
            // The note length is a MIDI variable-length quantity of up to two bytes. For example,
            // 96 gives 0x60, and 200 gives 0x81 0x48.
            if (len > 127) t.write(0x80 | len >> 7);
            t.write(new byte[]{(byte) (len & 127), (byte) 0x80, (byte) note, 0});
        }
        t.write(new byte[]{0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        // The header declares format 0 with one track and 96 ticks per beat, matching the SOUNDS
        // lengths.
        o.writeBytes("MThd");
        o.writeInt(6);
        o.writeShort(0);
        o.writeShort(1);
        o.writeShort(96);
        o.writeBytes("MTrk");
        // The track length is known only after the track buffer is complete, which is why the
        // track is built first.
        o.writeInt(t.size());
        t.writeTo(o);
        return b;
    }
}
