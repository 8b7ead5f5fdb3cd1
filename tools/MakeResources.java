/*
 * Generates every resource file the game loads into the folder named by the first argument. main
 * runs the writers in a fixed order: writeFont comes first because it fills glyphIndex, which
 * encode needs for every text table after it. Images are built as indexed PNGs by png, zlib and
 * chunk, and img stores each one with its length. Sprite and tile sets instead store one shared
 * PNG template plus per-image zlib data. Scripts, Stages and Texts supply the task bytes, the
 * stage files and every string in five languages.
 */
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.CRC32;

/**
 * Writes the game's resources into one folder (src/main/resources): font, texts in five languages,
 * menus, images, music, episodes, stages and scripts, in the formats GameCanvas and LevelEngine read.
 * Art is a blank placeholder: one plain colour per role. Music is silent. The font's glyphs are drawn
 * from DejaVu Sans. Run: java tools/MakeResources.java src/main/resources
 */
public class MakeResources {
    static final String FONT_FILE = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";
    /**
     * File-name suffixes in the order of Texts' language rows: English, French, Italian, German,
     * Spanish.
     */
    static final String[] LANGS = {"e", "f", "i", "g", "s"};

    // One colour per role.
    static final int TRANSPARENT = 0xff00ff, WHITE = 0xffffff, FLOOR = 0x707070, WALL = 0x3c5a8c, HERO = 0xe0e0e0,
            DISGUISE = 0xd8c020, GUARD = 0x30a030, TARGET = 0xd03030, EXIT = 0x20d0d0, ITEM = 0xf09020, BODY = 0x804020,
            HUD = 0x404040, DARK = 0x101018, LOGO = 0x602020, ICON = 0xc0c0c0;

    /**
     * Output folder; write joins it to each resource name, which starts with '/'.
     */
    static String dir;
    /**
     * Maps each character to its glyph index in the font's order. encode throws a
     * NullPointerException for any character missing here.
     */
    static Map<Character, Integer> glyphIndex = new LinkedHashMap<Character, Integer>();

    public static void main(String[] args) throws Exception {
        dir = args.length > 0 ? args[0] : "src/main/resources";
        new File(dir).mkdirs();
        writeFont();
        // lm.dat is written once for all languages and holds the language names and the splash
        // texts.
        writeTable("/lm.dat", Texts.LANGUAGE_MENU);
        for (int l = 0; l < LANGS.length; l++) {
            // Each language gets an m file with the main texts and two h files, one per pair of
            // episodes.
            writeTable("/m" + LANGS[l] + ".dat", Texts.main(l));
            for (int pair = 1; pair <= 2; pair++) {
                writeTable("/h" + LANGS[l] + pair + ".dat", Texts.missions(l, pair));
            }
        }
        writeMenus();
        write("/img_bg.png", png(128, 133, new int[]{DARK}, fill(128, 133, 0)));
        write("/black.png", png(128, 13, new int[]{0}, fill(128, 13, 0)));
        String[] music = {"/theme.mid", "/passive.mid", "/amber_alert.mid", "/red_alert.mid"};
        // Each silent song is padded to exactly its listed length.
        int[] musicLengths = {7651, 1393, 2698, 4257};   // GameCanvas.musicLengths: MidiPlayer reads this many bytes
        for (int i = 0; i < music.length; i++) {
            write(music[i], silentMidi(musicLengths[i]));
        }
        writeGlobals();
        for (int set = 1; set <= 2; set++) {
            writeTileSet(set);
        }
        for (int episode = 1; episode <= 4; episode++) {
            Out out = new Out();
            // Each episode's g file holds a one-sprite group with the target. Actor type 3's first
            // sprite is 6, the next index after the six global sprites.
            spriteGroup(out, new int[][]{{-4, 14, 0, 0, 8, 20, TARGET}});
            write("/g" + episode + ".dat", out.bytes());
            write("/s" + episode + ".dat", Stages.file(episode));
        }
    }

    // ---- font and texts ----

    static void writeFont() throws Exception {
        // Collects each distinct visible character of all texts. '^' and the letter after it form
        // a control pair, and spaces are drawn as a gap, so neither needs a glyph.
        TreeSet<Character> used = new TreeSet<Character>();
        for (String s : Texts.all()) {
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '^') {
                    i++;
                } else if (c != ' ') {
                    used.add(c);
                }
            }
        }
        // The digits, '.' and '-' take indices 0-11 whatever the texts hold; the other characters
        // follow in sorted order.
        StringBuilder chars = new StringBuilder("9876543210.-");
        for (char c : used) {
            if (chars.indexOf(String.valueOf(c)) < 0) {
                chars.append(c);
            }
        }
        // Codes 254 and 255 are the control and space bytes in encode, so at most 254 glyphs fit.
        if (chars.length() > 254) {
            throw new IllegalStateException("too many glyphs: " + chars.length());
        }
        Font font = Font.createFont(Font.TRUETYPE_FONT, new File(FONT_FILE)).deriveFont(Font.PLAIN, 9f);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        Graphics2D pg = probe.createGraphics();
        pg.setFont(font);
        FontMetrics metrics = pg.getFontMetrics();
        // The cell height is ascent plus descent, and every glyph image shares it.
        int height = metrics.getAscent() + metrics.getDescent();
        Out out = new Out();
        // The header is a 0 byte, twice the space width, the height minus one, and then the glyph
        // characters as modified UTF-8.
        out.write(0);
        out.writeByte(metrics.charWidth(' ') * 2);
        out.writeByte(height - 1);
        out.writeUTF(chars.toString());
        byte[][] images = new byte[chars.length()][];
        int[] widths = new int[chars.length()];
        for (int i = 0; i < chars.length(); i++) {
            char c = chars.charAt(i);
            glyphIndex.put(c, i);
            // Each glyph is drawn one pixel in from the left, in a box two pixels wider than its
            // advance, so a glyph that overhangs still lands inside.
            BufferedImage image = new BufferedImage(metrics.charWidth(c) + 2, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            // With antialiasing off, pixels are pure black or white, so any non-black pixel counts
            // as ink.
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(font);
            g.drawString(String.valueOf(c), 1, metrics.getAscent());
            // Finds the leftmost and rightmost inked columns; the glyph is cropped to them.
            int left = image.getWidth();
            int right = 0;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    if ((image.getRGB(x, y) & 0xffffff) != 0) {
                        left = Math.min(left, x);
                        right = Math.max(right, x + 1);
                    }
                }
            }
            // A glyph with no ink leaves left past right, so it keeps a width of 1.
            int width = Math.max(1, right - left);
            byte[] pixels = new byte[width * height];
            for (int y = 0; y < height; y++) {
                // The second bound covers the inkless case, where left equals the image width and
                // nothing is copied.
                for (int x = 0; x < width && left + x < image.getWidth(); x++) {
                    pixels[y * width + x] = (byte) ((image.getRGB(left + x, y) & 0xffffff) != 0 ? 1 : 0);
                }
            }
            widths[i] = width;
            // Index 0 is transparent magenta and index 1 white ink.
            images[i] = png(width, height, new int[]{TRANSPARENT, WHITE}, pixels);
        }
        // The glyph data follows as one width byte per glyph, one zero byte per glyph, and then
        // each glyph's PNG with its length.
        for (int w : widths) {
            out.write(w);
        }
        for (int i = 0; i < widths.length; i++) {
            out.write(0);
        }
        for (byte[] image : images) {
            img(out, image);
        }
        write("/f.dat", out.bytes());
    }

    /** Glyph-index text: ' ' is 255, '^x' is the control pair 254 'x' (n blank line, c centre, p page). */
    static byte[] encode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ' ') {
                out.write(255);
            } else if (c == '^') {
                out.write(254);
                // The next character is taken raw as the control letter; a '^' ending a string
                // would throw StringIndexOutOfBoundsException.
                out.write(s.charAt(++i));
            } else {
                out.write(glyphIndex.get(c));
            }
        }
        return out.toByteArray();
    }

    static void writeTable(String name, String[] texts) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // There is one more offset than there are texts, so text i spans offsets[i] to offsets[i +
        // 1]; for example, texts "ab" and "c" give offsets 0, 2, 3.
        short[] offsets = new short[texts.length + 1];
        for (int i = 0; i < texts.length; i++) {
            // Offsets are shorts, so a table's encoded bytes must stay under 32768 or later
            // offsets wrap negative.
            offsets[i] = (short) all.size();
            // A null entry, as in the h files' unused slots, becomes an empty text.
            all.write(encode(texts[i] == null ? "" : texts[i]));
        }
        offsets[texts.length] = (short) all.size();
        Out out = new Out();
        // The layout is the byte count, the bytes, the offset count, and then the offsets.
        out.writeInt(all.size());
        out.write(all.toByteArray());
        out.writeInt(offsets.length);
        for (short offset : offsets) {
            out.writeShort(offset);
        }
        write(name, out.bytes());
    }

    // ---- menus, logo, soft keys ----

    static void writeMenus() throws IOException {
        Out out = new Out();
        img(out, png(52, 26, new int[]{LOGO}, fill(52, 26, 0)));
        // Soft-key icons, 16x16 each, top to bottom: select, back, menu, message.
        byte[] keys = new byte[16 * 64];
        // Each 16x16 icon in the strip is a 10x10 square at 3-12 in colour index icon + 1. For
        // example, pixel 300 falls in icon 300 / 256 = 1 at x 12, y 2, outside the square, so it
        // stays 0.
        for (int i = 0; i < keys.length; i++) {
            int icon = i / (16 * 16);
            int x = i % 16;
            int y = i / 16 % 16;
            keys[i] = (byte) (x >= 3 && x < 13 && y >= 3 && y < 13 ? icon + 1 : 0);
        }
        img(out, png(16, 64, new int[]{TRANSPARENT, 0x30c030, 0xd03030, 0x3070e0, 0xe0c020}, keys));
        out.writeInt(0);
        // Each menu is written as its item count followed by the text index of each item. The
        // menus' order gives their menuId, so index 7 is the mission list and index 4 the pause
        // menu.
        int[][] menus = {
            {0, 29, 1, 45, 7},          // main: new game/continue, instructions, options, about, exit
            {4, 2, 17},                 // options: back, sound, reset
            {6, 9},                     // exit? yes, no
            {6, 9},                     // reset? yes, no
            {8, 18, 28, 29, 2, 19},     // pause: weapons, resume, objectives, instructions, sound, abort
            {0, 1},                     // weapons owned
            {0, 1, 2, 3, 4},            // languages (lm.dat)
            {65},                       // missions, rebuilt by the code
            {6, 9}};                    // abort? yes, no
        for (int[] menu : menus) {
            out.write(menu.length);
            for (int item : menu) {
                out.write(item);
            }
        }
        out.writeInt(0);
        out.write(0);
        write("/s.dat", out.bytes());
    }

    // ---- g.dat: HUD, weapons, sprites, actor types, animation cycles, opcodes, tasks ----

    static void writeGlobals() throws IOException {
        Out out = new Out();
        out.writeInt(0);                                          // no sound effects
        // A 128x14 strip in colour 1, with a transparent hole at columns 22-42, rows 4-9.
        byte[] hud = fill(128, 14, 1);
        for (int y = 4; y < 10; y++) {
            for (int x = 22; x < 43; x++) {
                hud[y * 128 + x] = 0;                             // the health bar shows through
            }
        }
        img(out, png(128, 14, new int[]{TRANSPARENT, HUD}, hud));
        out.writeInt(0xd02020);                                   // red, amber, green: read into levels 2, 1, 0
        out.writeInt(0xe0a000);
        out.writeInt(0x20c020);
        // A 20x20 white outline on a transparent ground.
        img(out, png(20, 20, new int[]{TRANSPARENT, WHITE}, frame(20, 20)));
        img(out, png(8, 8, new int[]{HUD}, fill(8, 8, 0)));
        img(out, png(8, 8, new int[]{HUD}, fill(8, 8, 0)));
        // Map swatches: 0 floor, 1-3 spare, then the legend's roles (texts 49-55).
        int[] swatches = {TRANSPARENT, FLOOR, FLOOR, FLOOR, FLOOR, HERO, GUARD, TARGET, EXIT, ITEM, BODY, WALL};
        // A 2-pixel-wide column with one 2x2 swatch for each colour after index 0. i / 4 + 1 gives
        // every four bytes the next index, so 11 swatches make 44 bytes in 22 rows.
        byte[] strip = new byte[2 * 2 * (swatches.length - 1)];
        for (int i = 0; i < strip.length; i++) {
            strip[i] = (byte) (i / 4 + 1);
        }
        // The swatch count leaves out the transparent index.
        out.write(swatches.length - 1);
        img(out, png(2, strip.length / 2, swatches, strip));
        // Six plain icons, 6 to 16 pixels wide in steps of 2.
        for (int icon = 0; icon < 6; icon++) {
            img(out, png(6 + icon * 2, 8, new int[]{ICON}, fill(6 + icon * 2, 8, 0)));
        }
        // Weapons: ammo, three stats (registers 10, 14, 27: range, aim speed, noise), hit % at aim 2-4, icon.
        int[][] weapons = {
            {0, 1, 0, 0, 0, 0, 0, 0},          // 0 bare hands
            {10, 6, 8, 0, 40, 60, 80, 1},      // 1 silenced pistol
            {6, 6, 6, 1, 45, 65, 85, 2},       // 2 revolver
            {4, 3, 10, 1, 60, 75, 90, 3},      // 3 shotgun
            {5, 10, 6, 1, 35, 60, 85, 4},      // 4 rifle
            {1, 2, 8, 0, 100, 100, 100, 5},    // 5 sleeping gas
            {20, 5, 4, 1, 30, 50, 70, 2},      // 6 machine pistol
            {3, 12, 4, 0, 50, 75, 95, 4},      // 7 sniper rifle
            {0, 1, 0, 0, 0, 0, 0, 0}};         // 8 knife
        // Nine weapons of eight bytes each make 72.
        out.writeInt(72);
        for (int[] weapon : weapons) {
            for (int b : weapon) {
                out.write(b);
            }
        }
        // Sprites: x-offset, height above the foot point, flags, y-advance, width, height, colour.
        spriteGroup(out, new int[][]{
            {-4, 14, 0, 0, 8, 20, HERO},
            {-4, 14, 0, 0, 8, 20, DISGUISE},
            {-4, 14, 0, 0, 8, 20, GUARD},
            {-7, -3, 0, 0, 14, 5, BODY},
            {-8, -3, 0, 0, 16, 6, EXIT},
            {-3, -3, 0, 0, 6, 6, ITEM}});
        // 29 actor types of six bytes each, copied from ACTOR_TYPES.
        byte[] types = new byte[29 * 6];
        for (int type = 0; type < 29; type++) {
            System.arraycopy(ACTOR_TYPES[Math.min(ACTOR_TYPES.length - 1, type)], 0, types, type * 6, 6);
        }
        out.writeInt(types.length);
        out.write(types);
        out.writeInt(0);
        // Three cycles, each written as its length over 4 (here 1) and then its bytes.
        int[][] cycles = {{0, 0, 0, 0}, {-1, -1, -1, -1}, {1, 1, 1, 1}};
        out.write(cycles.length);
        for (int[] cycle : cycles) {
            out.write(cycle.length / 4);
            for (int b : cycle) {
                out.write(b);
            }
        }
        // One argument count per opcode, 78 in all; any opcode not listed takes none.
        out.writeInt(ARG_COUNTS.length);
        for (int count : ARG_COUNTS) {
            out.write(count);
        }
        scripts(out, Scripts.GLOBAL);
        write("/g.dat", out.bytes());
    }

    // height, step-up, speed, flags, animation layers, first sprite; type 7 on are spares (as 6).
    static final byte[][] ACTOR_TYPES = new byte[29][];
    static {
        // Every type starts as the spare row, which equals type 6's, and the named types then
        // replace their slots.
        byte[] spare = {6, 0, 3, 0, 1, 5};
        for (int i = 0; i < 29; i++) {
            ACTOR_TYPES[i] = spare;
        }
        // The first-sprite byte indexes the global sprite group: 0 hero, 2 guard, 3 body, 4 exit,
        // 5 item. Index 6 is the first sprite after them, which each episode's g file supplies.
        ACTOR_TYPES[0] = new byte[]{18, 4, 6, 0, 1, 0};      // hero
        ACTOR_TYPES[3] = new byte[]{18, 4, 10, 0, 1, 6};     // target (the episode's sprite)
        ACTOR_TYPES[5] = new byte[]{1, 0, 3, 8, 1, 4};       // exit, not solid
        ACTOR_TYPES[6] = new byte[]{6, 0, 3, 0, 1, 5};       // item
        ACTOR_TYPES[9] = new byte[]{18, 4, 8, 0, 1, 2};      // guard
        ACTOR_TYPES[12] = new byte[]{3, 0, 3, 8, 1, 3};      // body, not solid
        ACTOR_TYPES[28] = new byte[]{18, 4, 8, 0, 1, 2};     // guard
    }

    static final int[] ARG_COUNTS = new int[78];
    static {
        // Each pair is an opcode and its argument count.
        int[][] counts = {{0, 1}, {1, 2}, {2, 2}, {3, 1}, {11, 2}, {12, 1}, {13, 2}, {14, 2}, {15, 2}, {16, 2},
            {17, 3}, {19, 3}, {21, 1}, {22, 2}, {23, 3}, {25, 2}, {26, 2}, {28, 1}, {29, 2}, {30, 2}, {31, 1},
            {33, 1}, {35, 2}, {36, 2}, {37, 2}, {38, 2}, {39, 2}, {40, 2}, {41, 1}, {43, 4}, {45, 3}, {47, 2},
            {48, 1}, {49, 1}, {50, 1}, {51, 2}, {52, 2}, {58, 3}, {60, 2}, {62, 2}, {64, 2}, {66, 2}, {67, 3},
            {68, 3}, {69, 2}, {70, 2}, {71, 2}, {72, 2}, {73, 2}, {76, 1}, {77, 1}};
        for (int[] c : counts) {
            ARG_COUNTS[c[0]] = c[1];
        }
    }

    /** Tasks in order: each starts with op 0 and its kind (its index). */
    static void scripts(DataOutputStream out, int[][] tasks) throws IOException {
        // Tasks are concatenated without separators, so only each task's leading 0 and kind mark
        // where it starts.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int[] task : tasks) {
            for (int b : task) {
                body.write(b);
            }
        }
        out.writeInt(body.size());
        out.write(body.toByteArray());
    }

    // ---- tile sets and map colours (t1.dat, t2.dat) ----

    static void writeTileSet(int set) throws IOException {
        Out out = new Out();
        // Colour pairs for the even episode: colour [2k+1] becomes [2k].
        int[] pairs = set == 1 ? new int[]{0x8c6a3c, WALL, 0x806850, FLOOR} : new int[]{0x5a3c8c, WALL, 0x507080, FLOOR};
        // The pair count comes first, then the four colours, last one first.
        out.write(pairs.length / 2);
        for (int i = pairs.length; --i >= 0;) {
            out.writeInt(pairs[i]);                  // read back to front
        }
        // One byte per actor type 0-35 plus two extra slots, each holding the swatch an actor of
        // that type shows on the map, or -1 for none. Values count from the first swatch after
        // transparency: 4 is HERO, 5 GUARD for types 9 and 28, 6 TARGET, 7 EXIT, 8 ITEM, 9 BODY,
        // and slots 36 and 37 get FLOOR (0) and WALL (10).
        byte[] mapColours = new byte[36 + 2];
        java.util.Arrays.fill(mapColours, (byte) -1);
        mapColours[0] = 4;
        mapColours[9] = 5;
        mapColours[28] = 5;
        mapColours[3] = 6;
        mapColours[5] = 7;
        mapColours[6] = 8;
        mapColours[12] = 9;
        mapColours[36] = 0;
        mapColours[37] = 10;
        out.writeInt(mapColours.length);
        out.write(mapColours);
        out.writeInt(0);
        out.write(2);                        // kinds: 0 floor, 1 wall
        out.write(new byte[]{0, 1, 0});
        out.write(new byte[]{0, 1, 1});
        // entries: frame, x-offset, y-offset, height, type (1 solid), direction
        out.writeInt(12);
        out.write(new byte[]{0, -12, 0, 0, 1, 0, 1, -12, 12, 24, 1, 0});      // a wall: 24 high, drawn 12
        // The palette is shared by both tile images, so the diamonds use 1 for floor and 2 for
        // wall.
        int[] palette = {TRANSPARENT, FLOOR, WALL};
        template(out, palette);
        // A flat 24x12 floor diamond, then a 24x24 wall block whose 12-row body gives it sides.
        packed(out, 24, 12, diamond(24, 12, 0, (byte) 1));
        packed(out, 24, 24, diamond(24, 24, 12, (byte) 2));
        write("/t" + set + ".dat", out.bytes());
    }

    /** A 2:1 diamond of the given width, stretched down by `body` rows (a block's sides). */
    static byte[] diamond(int w, int h, int body, byte colour) {
        byte[] pixels = new byte[w * h];
        // Rows above half widen, the body rows keep full width, and the rows below narrow again.
        // For example, with w 24, h 12 and body 0, half is 6: row 0 has d 1 and fills x 10-13,
        // while rows 5 and 6 have d 6 and fill all 24.
        int half = (h - body) / 2;
        for (int y = 0; y < h; y++) {
            int d = y < half ? y + 1 : y >= half + body ? h - y : half;
            for (int x = 0; x < w; x++) {
                if (Math.abs(x * 2 + 1 - w) < d * 4) {
                    pixels[y * w + x] = colour;
                }
            }
        }
        return pixels;
    }

    // ---- sprite groups, PNG templates, packed images ----

    /** Each sprite: x-offset, height, flags (1: mirror of the previous), y-advance, width, height, colour. */
    static void spriteGroup(DataOutputStream out, int[][] sprites) throws IOException {
        // Palette entry i + 1 is sprite i's colour, so each sprite fills with its own index.
        int[] palette = new int[sprites.length + 1];
        palette[0] = TRANSPARENT;
        // Only four header bytes are written per sprite; the width and height go with the packed
        // image, and the colour goes into the palette.
        out.writeInt(4 * sprites.length);
        for (int i = 0; i < sprites.length; i++) {
            int[] s = sprites[i];
            out.write(new byte[]{(byte) s[0], (byte) s[1], (byte) s[2], (byte) s[3]});
            palette[i + 1] = s[6];
        }
        template(out, palette);
        for (int i = 0; i < sprites.length; i++) {
            int[] s = sprites[i];
            // A mirrored sprite (flag 1) writes no image of its own.
            if ((s[2] & 1) == 0) {
                packed(out, s[4], s[5], fill(s[4], s[5], i + 1));
            }
        }
    }

    static void template(DataOutputStream out, int[] palette) throws IOException {
        // Copies parts of a 1x1 PNG with this palette: the 8-byte signature, then bytes 11-25 (the
        // IHDR length's low byte, its type, width, height, bit depth and colour type). Next come
        // the IDAT marker and the PLTE chunk's full size, 12 + 3n bytes, followed by that PLTE
        // chunk and the 13-byte tRNS chunk from offset 33, and finally the 12-byte IEND. Offset 33
        // holds because IHDR always fills bytes 8-32.
        byte[] whole = png(1, 1, palette, new byte[1]);
        out.write(whole, 0, 8);
        out.write(whole, 11, 15);
        out.writeBytes("IDAT");
        int plte = 12 + 3 * palette.length;
        out.writeShort(plte);
        out.write(whole, 33, plte + 13);
        out.write(whole, whole.length - 12, 12);
    }

    static void packed(DataOutputStream out, int w, int h, byte[] pixels) throws IOException {
        // Writes the same zlib stream that png puts in IDAT, with its length, followed by the
        // width and height as shorts.
        byte[] data = zlib(w, h, pixels);
        out.writeShort(data.length);
        out.write(data);
        out.writeShort(w);
        out.writeShort(h);
    }

    /** An 8-bit indexed PNG (index 0 transparent when the palette has more than one colour) in one stored zlib block. */
    static byte[] png(int w, int h, int[] palette, byte[] pixels) throws IOException {
        Out out = new Out();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 26, '\n'});
        Out ihdr = new Out();
        ihdr.writeInt(w);
        ihdr.writeInt(h);
        // Bit depth 8 and colour type 3 (palette), then the default compression, filter and
        // interlace methods.
        ihdr.write(new byte[]{8, 3, 0, 0, 0});
        chunk(out, "IHDR", ihdr.bytes());
        byte[] plte = new byte[palette.length * 3];
        for (int i = 0; i < palette.length; i++) {
            // Each palette int is 0xRRGGBB, split into three bytes.
            plte[i * 3] = (byte) (palette[i] >> 16);
            plte[i * 3 + 1] = (byte) (palette[i] >> 8);
            plte[i * 3 + 2] = (byte) palette[i];
        }
        chunk(out, "PLTE", plte);
        // tRNS gives alpha only for index 0: 0 makes it transparent, and 255 keeps a one-colour
        // image opaque.
        chunk(out, "tRNS", new byte[]{(byte) (palette.length > 1 ? 0 : 255)});
        chunk(out, "IDAT", zlib(w, h, pixels));
        chunk(out, "IEND", new byte[0]);
        return out.bytes();
    }

    static byte[] zlib(int w, int h, byte[] pixels) throws IOException {
        // Every row starts with a 0 filter byte, so raw holds (w + 1) * h bytes.
        byte[] raw = new byte[(w + 1) * h];
        for (int y = 0; y < h; y++) {
            System.arraycopy(pixels, y * w, raw, y * (w + 1) + 1, w);
        }
        Out out = new Out();
        // Header 0x78 0x01, then one final stored deflate block: BFINAL set, then LEN
        // little-endian and its complement NLEN. A stored block holds at most 65535 bytes, so raw
        // must stay within that; the largest image here, 128x133, gives 17157.
        out.write(new byte[]{0x78, 0x01, 1, (byte) raw.length, (byte) (raw.length >> 8), (byte) ~raw.length,
            (byte) (~raw.length >> 8)});
        out.write(raw);
        // Adler-32 of the raw bytes, with both sums taken modulo 65521 and written big-endian
        // after the data.
        int a = 1;
        int b = 0;
        for (byte x : raw) {
            a = (a + (x & 0xff)) % 65521;
            b = (b + a) % 65521;
        }
        out.writeInt(b << 16 | a);
        return out.bytes();
    }

    static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        out.writeInt(data.length);
        // The CRC covers the type and the data but not the length.
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("ISO-8859-1"));
        crc.update(data);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    static byte[] fill(int w, int h, int index) {
        byte[] pixels = new byte[w * h];
        java.util.Arrays.fill(pixels, (byte) index);
        return pixels;
    }

    static byte[] frame(int w, int h) {
        byte[] pixels = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Index 1 on the outer ring of pixels and 0 inside.
                pixels[y * w + x] = (byte) (x == 0 || y == 0 || x == w - 1 || y == h - 1 ? 1 : 0);
            }
        }
        return pixels;
    }

    /** A type-0 MIDI file of `size` bytes with one silent track: a blank text event, then its end. */
    static byte[] silentMidi(int size) {
        // A 14-byte MThd (format 0, one track, 96 ticks per quarter), then MTrk with length size -
        // 22, which counts everything after its 8-byte header. Then come delta 0 and a text meta
        // event with a two-byte variable-length size. The text fills size - 31 bytes; for example,
        // 7651 gives 7620, written as 0xBB then 68.
        int text = size - 31;
        byte[] midi = new byte[size];
        System.arraycopy(new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0,
            (byte) ((size - 22) >> 8), (byte) (size - 22), 0, (byte) 0xff, 1, (byte) (0x80 | text >> 7),
            (byte) (text & 0x7f)}, 0, midi, 0, 27);
        // Spaces fill the text up to the 4-byte end-of-track event.
        java.util.Arrays.fill(midi, 27, size - 4, (byte) ' ');
        System.arraycopy(new byte[]{0, (byte) 0xff, 0x2f, 0}, 0, midi, size - 4, 4);
        return midi;
    }

    // ---- helpers ----

    static void img(DataOutputStream out, byte[] png) throws IOException {
        out.writeInt(png.length);
        out.write(png);
    }

    /**
     * A DataOutputStream over its own in-memory buffer; bytes returns everything written so far.
     */
    static class Out extends DataOutputStream {
        Out() {
            super(new ByteArrayOutputStream());
        }

        byte[] bytes() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }

    static void write(String name, byte[] data) throws IOException {
        // The name begins with '/', so it joins dir directly; an existing file is replaced.
        FileOutputStream out = new FileOutputStream(dir + name);
        out.write(data);
        out.close();
    }
}

/**
 * The tasks that LevelEngine.runScript interprets. Registers: 0 alert, 1 health, 2-3 scratch, 7 actor index,
 * 8 aim, 12 ammo, 13 range of the shot, 20 disguised, 22 item picked up, 24 guards' sight range,
 * 25 ticks since a guard saw the hero, 26 target-down page shown, 35/36/37/43 results.
 */
class Scripts {
    /** The actor in register 255 falls: a target counts into register 43, anyone else into 36; it becomes a body. */
    static final int[] FELL = {48, 255, 64, 255, 2, 22, 2, 3, 9, 15, 43, 1, 24, 15, 36, 1, 10, 71, 255, 12};

    /**
     * Kinds 0-23. Every kind first becomes a spare that only removes itself, and the kinds in use
     * are then replaced.
     */
    static final int[][] GLOBAL = new int[24][];
    static {
        for (int k = 0; k < GLOBAL.length; k++) {
            GLOBAL[k] = new int[]{0, k, 47, 254, k};              // spare: removes itself
        }
        GLOBAL[0] = new int[]{0, 0, 2, 0, 24};                     // the stage's own first task, on the hero
        // The three blocks differ only in the actor type they test (9, 28 and 3, the guard and
        // target types of ACTOR_TYPES), and each runs FELL.
        GLOBAL[1] = join(new int[]{0, 1},                          // fire with no ammo: knock down who stands in front
            new int[]{28, 9, 9}, FELL, new int[]{10, 28, 28, 9}, FELL, new int[]{10, 28, 3, 9}, FELL,
            new int[]{10, 47, 254, 1});
        GLOBAL[2] = new int[]{0, 2, 28, 12, 9, 14, 20, 1, 45, 254, 0, 2, 45, 254, 1, 2, 10, 47, 254, 2};
        GLOBAL[3] = new int[]{0, 3, 14, 8, 1, 2, 254, 5, 47, 254, 3};
        GLOBAL[4] = new int[]{0, 4, 16, 12, 1, 39, 10, 13, 14, 8, 1, 22, 11, 5, 9, 31, 244, 10, 14, 7, 3,
            2, 254, 6, 47, 254, 4};
        // Aim ticker: steadies the aim a level about every half second up to 5; ends when lowered.
        GLOBAL[5] = new int[]{0, 5, 33, 7, 22, 8, 0, 9, 47, 254, 5, 24, 26, 8, 5, 9, 15, 8, 1, 10, 10, 32};
        // The shot: the first guard or target from actor 3 on that the hero sees within range falls.
        GLOBAL[6] = join(new int[]{0, 6, 39, 5, 255, 26, 7, 255, 9, 39, 7, 255, 64, 255, 2, 14, 3, 0,
            22, 2, 9, 9, 14, 3, 1, 10, 22, 2, 28, 9, 14, 3, 1, 10, 22, 2, 3, 9, 14, 3, 1, 10,
            22, 3, 1, 9, 67, 254, 255, 13, 9}, FELL, new int[]{14, 7, 99, 10, 10, 15, 7, 1, 65, 24, 47, 254, 6, 10});
        GLOBAL[9] = new int[]{0, 9, 16, 12, 1, 14, 8, 1, 22, 11, 5, 9, 31, 244, 10, 14, 25, 0,
            69, 0, 2, 9, 14, 0, 2, 31, 253, 10, 47, 254, 9};
        GLOBAL[10] = new int[]{0, 10, 14, 8, 0, 47, 254, 10};
        GLOBAL[11] = new int[]{0, 11, 14, 8, 1, 47, 254, 11};
        GLOBAL[12] = new int[]{0, 12, 28, 6, 9, 3, 255, 14, 22, 1, 10, 47, 254, 12};
        // A guard's watch: a hero in range and sight (not a disguised one who doesn't aim) raises the red alert.
        GLOBAL[16] = new int[]{0, 16, 14, 2, 0, 67, 254, 0, 24, 9, 14, 2, 1, 10,
            22, 20, 1, 9, 22, 8, 0, 9, 14, 2, 0, 10, 10,
            22, 2, 1, 9, 14, 25, 0, 69, 0, 2, 9, 14, 0, 2, 31, 253, 10, 2, 254, 17, 10, 32};
        // A guard fires: a second later, a hero still in sight loses a point of health.
        GLOBAL[17] = new int[]{0, 17, 33, 15, 67, 254, 0, 24, 9, 16, 1, 1, 10, 47, 254, 17};
        GLOBAL[23] = new int[]{0, 23, 33, 2, 28, 12, 9, 3, 255, 10, 47, 254, 23};
    }

    /** Tasks 24-28 of a stage: start, two patrols, the mission's rules, and (first mission) the fly-over. */
    static int[][] stage(int mission, int pageEvent) {
        boolean first = mission == 0;
        // gain is 253 less a per-mission amount: 251 for mission 0 and 248 for mission 1.
        int gain = 253 - new int[]{2, 5, 3, 4, 6, 7, 8, 2}[mission];
        // The start task clears the listed registers, sets health (register 1) to 3 and the sight
        // range (register 24) to 4. It then starts patrols 25 and 26 on actors 3 and 4, task 16 on
        // both guards, and the rules task 27 on the hero; only the first mission also starts task
        // 28.
        int[] start = join(new int[]{0, 24, 14, 0, 0, 14, 1, 3, 14, 8, 0, 14, 20, 0, 14, 22, 0, 14, 25, 0, 14, 26, 0,
            14, 36, 0, 14, 43, 0, 14, 37, 0, 14, 24, 4, 41, 0,
            2, 3, 25, 2, 4, 26, 2, 3, 16, 2, 4, 16, 2, 0, 27, 13, 0, first ? 0 : 1, 33, 2, 39, 38, 35, 31, 253, 31, 0},
            first ? new int[]{2, 0, 28} : new int[0], new int[]{47, 254, 24});
        int[] rules = join(new int[]{0, 27, 26, 1, 1, 9, 31, 255, 10,
            15, 25, 1, 25, 25, 75, 9, 14, 25, 0, 25, 0, 0, 9, 16, 0, 1, 31, 253, 10, 10,
            25, 43, 0, 9, 22, 26, 0, 9, 14, 26, 1, 31, pageEvent, 10, 10,
            22, 22, 1, 9, 14, 22, 0, 31, gain, 31, 1}, first ? new int[]{31, 129} : new int[0],
            new int[]{10, 39, 35, 255, 26, 43, 255, 9, 24, 11, 0, 5, 9, 31, 254, 10, 10, 32});
        int[] flyOver = {0, 28, 31, 252, 43, 10, 10, 0, 8, 33, 15, 43, 2, 2, 0, 8, 41, 0, 31, 252, 13, 0, 1, 47, 254, 28};
        int[][] tasks = {start, {0, 25, 1, 0, 0, 32}, {0, 26, 1, 1, 0, 32}, rules, flyOver};
        // Missions other than the first keep only tasks 24-27, without the fly-over.
        return first ? tasks : java.util.Arrays.copyOf(tasks, 4);
    }

    static int[] join(int[]... parts) {
        // Sums the parts' lengths first, then copies the parts in argument order.
        int n = 0;
        for (int[] p : parts) {
            n += p.length;
        }
        int[] all = new int[n];
        n = 0;
        for (int[] p : parts) {
            System.arraycopy(p, 0, all, n, p.length);
            n += p.length;
        }
        return all;
    }
}

/** s1.dat-s4.dat: two stages each, one walled 12x12 room reused by all eight missions. */
class Stages {
    /**
     * '#' becomes kind 1 (wall) and '.' kind 0 (floor), written row by row from the top.
     */
    static final String[] ROOM = {
        "############",
        "#..........#",
        "#..........#",
        "#..........#",
        "#...###....#",
        "#..........#",
        "#......#...#",
        "#......#...#",
        "#..........#",
        "#..........#",
        "#..........#",
        "############"};
    // type, column, row: hero, exit, item, guard on path 0, guard on path 1, target
    static final int[][] ACTORS = {{0, 2, 2}, {5, 10, 10}, {6, 5, 2}, {9, 4, 7}, {28, 8, 5}, {3, 9, 8}};
    /**
     * Each path is a list of column and row pairs, two points each.
     */
    static final int[][] PATHS = {{4, 7, 4, 10}, {8, 5, 10, 5}};

    static byte[] file(int episode) throws IOException {
        MakeResources.Out out = new MakeResources.Out();
        out.writeInt(0);
        for (int stage = 0; stage < 2; stage++) {
            // Two size bytes plus 144 cells.
            out.writeInt(2 + 144);
            out.write(12);
            out.write(12);
            for (String row : ROOM) {
                for (char c : row.toCharArray()) {
                    out.write(c == '#' ? 1 : 0);
                }
            }
            out.writeInt(4 * ACTORS.length);
            for (int[] a : ACTORS) {
                out.write(new byte[]{(byte) a[0], (byte) a[1], (byte) a[2], 0});
            }
            // One path-count byte plus, for each path, its point-count byte and its four
            // coordinates: 1 + 5 + 5 = 11.
            int length = 1;
            for (int[] p : PATHS) {
                length += 1 + p.length;
            }
            out.writeInt(length);
            out.write(PATHS.length);
            for (int[] p : PATHS) {
                out.write(p.length / 2);
                for (int b : p) {
                    out.write(b);
                }
            }
            out.writeInt(0);
            // Stage s of episode e is mission 2(e - 1) + s, so episode 3 holds missions 4 and 5.
            // The page event is 18 for the first pair and 14 for the second, the slot
            // Texts.missions fills.
            MakeResources.scripts(out, Scripts.stage(2 * (episode - 1) + stage, episode <= 2 ? 18 : 14));
        }
        return out.bytes();
    }
}

/** Every text the code shows, in English, French, Italian, German and Spanish (indices: ../shared/DATA.md). */
class Texts {
    /** lm.dat: the language menu's names, then the two splash texts. */
    static final String[] LANGUAGE_MENU = {"English", "Français", "Italiano", "Deutsch", "Español",
        "^cIso Stealth^n^nan isometric stealth game", "^cfor MIDP 2.0 phones"};

    // Short texts 0-29 (20 is spare).
    static final String[][] SHORT = {
        {"New game", "Options", "Sound: on", "Sound: off", "Back", "Loading...", "Yes", "Exit", "Weapons", "No",
            "Left key: menu", "#: map", "2468: walk", "5: fire", "*: disguise", "0: pick up", "Abort the mission?",
            "Reset progress", "Resume", "Abort", "", "Mission complete", "Missions", "Briefing", "Continue",
            "Mission failed", "ISO STEALTH", "Pause", "Objectives", "Instructions"},
        {"Nouvelle partie", "Options", "Son : oui", "Son : non", "Retour", "Chargement...", "Oui", "Quitter", "Armes",
            "Non", "Touche gauche : menu", "# : carte", "2468 : marcher", "5 : tirer", "* : déguiser", "0 : prendre",
            "Abandonner la mission ?", "Effacer la progression", "Reprendre", "Abandonner", "", "Mission accomplie",
            "Missions", "Briefing", "Continuer", "Mission échouée", "ISO STEALTH", "Pause", "Objectifs", "Mode d'emploi"},
        {"Nuova partita", "Opzioni", "Audio: sì", "Audio: no", "Indietro", "Caricamento...", "Sì", "Esci", "Armi", "No",
            "Tasto sinistro: menu", "#: mappa", "2468: cammina", "5: spara", "*: travestiti", "0: raccogli",
            "Abbandonare la missione?", "Azzera i progressi", "Riprendi", "Abbandona", "", "Missione compiuta",
            "Missioni", "Briefing", "Continua", "Missione fallita", "ISO STEALTH", "Pausa", "Obiettivi", "Istruzioni"},
        {"Neues Spiel", "Optionen", "Ton: an", "Ton: aus", "Zurück", "Lädt...", "Ja", "Beenden", "Waffen", "Nein",
            "Linke Taste: Menü", "#: Karte", "2468: gehen", "5: schießen", "*: verkleiden", "0: aufheben",
            "Mission abbrechen?", "Fortschritt löschen", "Weiter", "Abbrechen", "", "Mission erfüllt", "Missionen",
            "Einsatzbefehl", "Fortsetzen", "Mission gescheitert", "ISO STEALTH", "Pause", "Ziele", "Anleitung"},
        {"Nueva partida", "Opciones", "Sonido: sí", "Sonido: no", "Volver", "Cargando...", "Sí", "Salir", "Armas", "No",
            "Tecla izquierda: menú", "#: mapa", "2468: andar", "5: disparar", "*: disfrazarse", "0: recoger",
            "¿Abandonar la misión?", "Borrar el progreso", "Reanudar", "Abandonar", "", "Misión cumplida", "Misiones",
            "Informe", "Continuar", "Misión fallida", "ISO STEALTH", "Pausa", "Objetivos", "Instrucciones"}};

    /**
     * Text 30, one entry per language, with its pages split by ^p.
     */
    static final String[] INSTRUCTIONS = {
        "Reach your target unseen, eliminate it and leave by the exit. 2 4 6 8 or the arrows turn you, and walk "
            + "once you face the way. # shows the map; there the left soft key shows the legend.^p"
            + "Weapons: 5 draws your weapon and steadies the aim; 5 again fires. Each shot costs a round. "
            + "3, 8, up or down spoil the aim, the right soft key lowers the weapon. With no ammunition, 5 knocks "
            + "down whoever stands in front of you. 0 picks up the item in front of you.^p"
            + "Disguise: * takes the clothes of a downed guard in front of you and hides the body. Guards leave "
            + "a disguised agent alone unless he aims. A guard who sees you raises the alert and fires.",
        "Approchez votre cible sans être vu, éliminez-la et partez par la sortie. 2 4 6 8 ou les flèches vous "
            + "tournent, puis vous font marcher. # montre la carte ; là, la touche gauche montre la légende.^p"
            + "Armes : 5 sort votre arme et stabilise la visée ; 5 encore fait feu. Chaque tir coûte une balle. "
            + "3, 8, haut ou bas gâchent la visée, la touche droite baisse l'arme. Sans munitions, 5 assomme "
            + "celui qui se tient devant vous. 0 ramasse l'objet devant vous.^p"
            + "Déguisement : * prend les habits d'un garde à terre devant vous et cache le corps. Les gardes "
            + "laissent en paix un agent déguisé s'il ne vise pas. Un garde qui vous voit donne l'alerte et tire.",
        "Raggiungi il bersaglio senza farti vedere, eliminalo ed esci dall'uscita. 2 4 6 8 o le frecce ti "
            + "girano, poi ti fanno camminare. # mostra la mappa; lì il tasto sinistro mostra la legenda.^p"
            + "Armi: 5 estrae l'arma e stabilizza la mira; 5 di nuovo spara. Ogni colpo costa un proiettile. "
            + "3, 8, su o giù rovinano la mira, il tasto destro abbassa l'arma. Senza munizioni, 5 stende chi "
            + "ti sta davanti. 0 raccoglie l'oggetto davanti a te.^p"
            + "Travestimento: * prende gli abiti di una guardia a terra davanti a te e nasconde il corpo. Le "
            + "guardie lasciano in pace un agente travestito se non mira. Una guardia che ti vede dà l'allarme e spara.",
        "Erreiche dein Ziel ungesehen, schalte es aus und verlasse den Ort durch den Ausgang. 2 4 6 8 oder die "
            + "Pfeile drehen dich, dann gehst du. # zeigt die Karte; dort zeigt die linke Taste die Legende.^p"
            + "Waffen: 5 zieht die Waffe und beruhigt das Zielen; noch einmal 5 schießt. Jeder Schuss kostet eine "
            + "Patrone. 3, 8, auf oder ab verderben das Zielen, die rechte Taste senkt die Waffe. Ohne Munition "
            + "schlägt 5 nieder, wer vor dir steht. 0 hebt den Gegenstand vor dir auf.^p"
            + "Verkleidung: * nimmt die Kleider einer niedergeschlagenen Wache vor dir und versteckt die Leiche. "
            + "Wachen lassen einen verkleideten Agenten in Ruhe, solange er nicht zielt. Eine Wache, die dich "
            + "sieht, löst Alarm aus und schießt.",
        "Llega a tu objetivo sin ser visto, elimínalo y sal por la salida. 2 4 6 8 o las flechas te giran y "
            + "luego te hacen andar. # muestra el mapa; allí la tecla izquierda muestra la leyenda.^p"
            + "Armas: 5 saca el arma y afina la puntería; 5 otra vez dispara. Cada disparo cuesta una bala. "
            + "3, 8, arriba o abajo estropean la puntería, la tecla derecha baja el arma. Sin munición, 5 derriba "
            + "a quien esté delante de ti. 0 recoge el objeto que tienes delante.^p"
            + "Disfraz: * toma la ropa de un guardia caído delante de ti y esconde el cuerpo. Los guardias dejan "
            + "en paz a un agente disfrazado si no apunta. Un guardia que te ve da la alarma y dispara."};

    // 31-48: results, ranks, verdicts, about, ending.
    static final String[][] END = {
        {"Results", "Others killed: ", "^nTargets: ", "^nEliminated: ", "^nRed alerts: ", "^n^nRank: ",
            "Butcher", "Brute", "Professional", "Silent shadow",
            "All contracts are done, but the trail of bodies you left will not be forgotten.",
            "All contracts are done. The agency is satisfied, if not proud.",
            "All contracts are done, cleanly and with skill. The agency is proud of you.",
            "All contracts are done without a trace. You are a legend.",
            "About", "^cISO STEALTH^n^nAn isometric stealth game for MIDP 2.0 phones.^n^nVersion ", "Press a key",
            "Your last contract is fulfilled. The agent vanishes into the night, and no one will ever learn his name.^n^nThe end."},
        {"Résultats", "Autres tués : ", "^nCibles : ", "^nÉliminées : ", "^nAlertes rouges : ", "^n^nRang : ",
            "Boucher", "Brute", "Professionnel", "Ombre silencieuse",
            "Tous les contrats sont remplis, mais la traînée de corps que vous laissez ne sera pas oubliée.",
            "Tous les contrats sont remplis. L'agence est satisfaite, sans plus.",
            "Tous les contrats sont remplis, proprement et avec talent. L'agence est fière de vous.",
            "Tous les contrats sont remplis sans laisser de trace. Vous êtes une légende.",
            "À propos", "^cISO STEALTH^n^nUn jeu d'infiltration isométrique pour téléphones MIDP 2.0.^n^nVersion ",
            "Appuyez sur une touche",
            "Votre dernier contrat est rempli. L'agent disparaît dans la nuit, et nul ne saura jamais son nom.^n^nFin."},
        {"Risultati", "Altri uccisi: ", "^nBersagli: ", "^nEliminati: ", "^nAllarmi rossi: ", "^n^nGrado: ",
            "Macellaio", "Bruto", "Professionista", "Ombra silenziosa",
            "Tutti i contratti sono compiuti, ma la scia di corpi che lasci non sarà dimenticata.",
            "Tutti i contratti sono compiuti. L'agenzia è soddisfatta, non di più.",
            "Tutti i contratti sono compiuti, con pulizia e abilità. L'agenzia è fiera di te.",
            "Tutti i contratti sono compiuti senza lasciare traccia. Sei una leggenda.",
            "Informazioni", "^cISO STEALTH^n^nUn gioco stealth isometrico per telefoni MIDP 2.0.^n^nVersione ",
            "Premi un tasto",
            "L'ultimo contratto è compiuto. L'agente svanisce nella notte, e nessuno saprà mai il suo nome.^n^nFine."},
        {"Ergebnis", "Andere getötet: ", "^nZielpersonen: ", "^nAusgeschaltet: ", "^nRoter Alarm: ", "^n^nRang: ",
            "Schlächter", "Grobian", "Profi", "Stiller Schatten",
            "Alle Aufträge sind erledigt, doch die Spur der Leichen wird man nicht vergessen.",
            "Alle Aufträge sind erledigt. Die Agentur ist zufrieden, mehr nicht.",
            "Alle Aufträge sind sauber und geschickt erledigt. Die Agentur ist stolz auf dich.",
            "Alle Aufträge sind spurlos erledigt. Du bist eine Legende.",
            "Über", "^cISO STEALTH^n^nEin isometrisches Schleichspiel für MIDP-2.0-Telefone.^n^nVersion ",
            "Taste drücken",
            "Dein letzter Auftrag ist erfüllt. Der Agent verschwindet in der Nacht, und niemand wird je seinen "
                + "Namen erfahren.^n^nEnde."},
        {"Resultados", "Otros muertos: ", "^nObjetivos: ", "^nEliminados: ", "^nAlertas rojas: ", "^n^nRango: ",
            "Carnicero", "Bruto", "Profesional", "Sombra silenciosa",
            "Todos los contratos están cumplidos, pero el rastro de cuerpos que dejas no se olvidará.",
            "Todos los contratos están cumplidos. La agencia está satisfecha, sin más.",
            "Todos los contratos están cumplidos, con limpieza y destreza. La agencia está orgullosa de ti.",
            "Todos los contratos están cumplidos sin dejar rastro. Eres una leyenda.",
            "Acerca de", "^cISO STEALTH^n^nUn juego de sigilo isométrico para teléfonos MIDP 2.0.^n^nVersión ",
            "Pulsa una tecla",
            "Tu último contrato está cumplido. El agente se desvanece en la noche y nadie sabrá jamás su nombre.^n^nFin."}};

    // 49-55 map legend, 56-64 weapons, 65-72 missions.
    static final String[][] NAMES = {
        {"You", "Guard", "Target", "Exit", "Item", "Body", "Wall",
            "Bare hands", "Silenced pistol", "Revolver", "Shotgun", "Rifle", "Sleeping gas", "Machine pistol",
            "Sniper rifle", "Knife",
            "1. The harbour", "2. The villa", "3. The embassy", "4. The opera", "5. The train", "6. The casino",
            "7. The bank", "8. The tower"},
        {"Vous", "Garde", "Cible", "Sortie", "Objet", "Corps", "Mur",
            "Mains nues", "Pistolet silencieux", "Revolver", "Fusil à pompe", "Fusil", "Gaz soporifique",
            "Pistolet-mitrailleur", "Fusil de précision", "Couteau",
            "1. Le port", "2. La villa", "3. L'ambassade", "4. L'opéra", "5. Le train", "6. Le casino",
            "7. La banque", "8. La tour"},
        {"Tu", "Guardia", "Bersaglio", "Uscita", "Oggetto", "Corpo", "Muro",
            "Mani nude", "Pistola silenziata", "Revolver", "Fucile a pompa", "Fucile", "Gas soporifero",
            "Pistola mitragliatrice", "Fucile di precisione", "Coltello",
            "1. Il porto", "2. La villa", "3. L'ambasciata", "4. L'opera", "5. Il treno", "6. Il casinò",
            "7. La banca", "8. La torre"},
        {"Du", "Wache", "Ziel", "Ausgang", "Gegenstand", "Leiche", "Mauer",
            "Bloße Hände", "Schalldämpferpistole", "Revolver", "Schrotflinte", "Gewehr", "Schlafgas",
            "Maschinenpistole", "Scharfschützengewehr", "Messer",
            "1. Der Hafen", "2. Die Villa", "3. Die Botschaft", "4. Die Oper", "5. Der Zug", "6. Das Kasino",
            "7. Die Bank", "8. Der Turm"},
        {"Tú", "Guardia", "Objetivo", "Salida", "Objeto", "Cuerpo", "Muro",
            "Manos desnudas", "Pistola silenciada", "Revólver", "Escopeta", "Fusil", "Gas somnífero",
            "Subfusil", "Fusil de francotirador", "Cuchillo",
            "1. El puerto", "2. La villa", "3. La embajada", "4. La ópera", "5. El tren", "6. El casino",
            "7. El banco", "8. La torre"}};

    /**
     * Builds the 73 m-file texts: SHORT at 0-29, the instructions at 30, END at 31-48 and NAMES at
     * 49-72.
     */
    static String[] main(int lang) {
        String[] t = new String[73];
        System.arraycopy(SHORT[lang], 0, t, 0, 30);
        t[30] = INSTRUCTIONS[lang];
        System.arraycopy(END[lang], 0, t, 31, 18);
        System.arraycopy(NAMES[lang], 0, t, 49, 24);
        return t;
    }

    /**
     * One target per mission, slotted into the briefing's %s.
     */
    static final String[][] TARGETS = {
        {"the smuggler", "the arms dealer", "the spy", "the informer", "the courier", "the croupier", "the banker", "the boss"},
        {"le contrebandier", "le marchand d'armes", "l'espion", "l'indicateur", "le coursier", "le croupier", "le banquier", "le parrain"},
        {"il contrabbandiere", "il trafficante d'armi", "la spia", "l'informatore", "il corriere", "il croupier", "il banchiere", "il boss"},
        {"der Schmuggler", "der Waffenhändler", "der Spion", "der Spitzel", "der Kurier", "der Croupier", "der Bankier", "der Boss"},
        {"el contrabandista", "el traficante de armas", "el espía", "el soplón", "el mensajero", "el crupier", "el banquero", "el jefe"}};

    // briefing (after the mission's name and the target), objectives, the gas mission's note, tickers, target-down page
    static final String[][] MISSION = {
        {"Your target: %s. Guards patrol the room. Eliminate the target, then leave by the exit.",
            "- Eliminate the target.^n- Reach the exit.^n- Avoid red alerts.", "^n- The sleeping gas works once.",
            "Find the target.", "You picked up a weapon.", "The target is down. Now reach the exit unseen."},
        {"Votre cible : %s. Des gardes patrouillent. Éliminez la cible, puis partez par la sortie.",
            "- Éliminer la cible.^n- Atteindre la sortie.^n- Éviter les alertes rouges.", "^n- Le gaz ne sert qu'une fois.",
            "Trouvez la cible.", "Vous avez pris une arme.", "La cible est à terre. Gagnez la sortie sans être vu."},
        {"Il tuo bersaglio: %s. Le guardie sorvegliano. Elimina il bersaglio, poi esci dall'uscita.",
            "- Eliminare il bersaglio.^n- Raggiungere l'uscita.^n- Evitare gli allarmi rossi.", "^n- Il gas funziona una volta.",
            "Trova il bersaglio.", "Hai raccolto un'arma.", "Il bersaglio è a terra. Ora raggiungi l'uscita senza farti vedere."},
        {"Dein Ziel: %s. Wachen patrouillieren. Schalte das Ziel aus und verlasse den Ort durch den Ausgang.",
            "- Das Ziel ausschalten.^n- Den Ausgang erreichen.^n- Roten Alarm vermeiden.", "^n- Das Gas wirkt nur einmal.",
            "Finde das Ziel.", "Du hast eine Waffe.", "Das Ziel ist erledigt. Erreiche jetzt ungesehen den Ausgang."},
        {"Tu objetivo: %s. Los guardias patrullan. Elimina al objetivo y sal por la salida.",
            "- Eliminar al objetivo.^n- Llegar a la salida.^n- Evitar las alertas rojas.", "^n- El gas sirve una sola vez.",
            "Encuentra al objetivo.", "Has recogido un arma.", "El objetivo ha caído. Llega a la salida sin ser visto."}};

    /** h-file of an episode pair: briefing and objectives of its four missions, then the event texts (8 + event). */
    static String[] missions(int lang, int pair) {
        // The table reaches the page event's slot, giving 27 entries for pair 1 and 23 for pair 2.
        // Slots between 10 and the event stay null and are written as empty texts.
        int pageEvent = pair == 1 ? 18 : 14;
        String[] t = new String[8 + pageEvent + 1];
        for (int m = 0; m < 4; m++) {
            int mission = (pair - 1) * 4 + m;
            // Mission index 1 is the only one whose objectives gain the gas note.
            t[2 * m] = NAMES[lang][16 + mission] + "^n^n" + String.format(MISSION[lang][0], TARGETS[lang][mission]);
            t[2 * m + 1] = MISSION[lang][1] + (mission == 1 ? MISSION[lang][2] : "");
        }
        t[8] = MISSION[lang][3];
        t[9] = MISSION[lang][4];
        t[8 + pageEvent] = MISSION[lang][5];
        return t;
    }

    /**
     * Every string writeFont must cover; nulls from the h tables' unused slots are dropped before
     * it reads them.
     */
    static java.util.List<String> all() {
        java.util.List<String> all = new java.util.ArrayList<String>(java.util.Arrays.asList(LANGUAGE_MENU));
        for (int lang = 0; lang < 5; lang++) {
            all.addAll(java.util.Arrays.asList(main(lang)));
            all.addAll(java.util.Arrays.asList(missions(lang, 1)));
            all.addAll(java.util.Arrays.asList(missions(lang, 2)));
        }
        all.removeAll(java.util.Collections.singleton(null));
        return all;
    }
}
