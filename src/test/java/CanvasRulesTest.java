/*
 * Starts the MIDlet once in English, calls GameCanvas's private statics through Phone's reflection
 * helpers, and checks them against encoded sample text, the t1.dat and g.dat resources and the
 * record's exact bytes, then restarts to read the record back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the front end: text wrapping and pages, the PNG rebuild and mirror, the saved record. */
public class CanvasRulesTest {
    /**
     * Parameter types of layoutText: the text, start and end offsets in it, then the box width and
     * height.
     */
    static final Class<?>[] LAYOUT = {byte[].class, int.class, int.class, int.class, int.class};

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start(null);
        Phone.chooseLanguage(0);
    }

    /**
     * Returns lineStarts: each line's first offset, with the text's end offset as the last entry.
     */
    static short[] layout(byte[] text, int width, int height) throws Exception {
        Phone.call("layoutText", LAYOUT, text, 0, text.length, width, height);
        return (short[]) Phone.get("lineStarts");
    }

    static int width(byte[] text, int start, int end) throws Exception {
        return (Integer) Phone.call("measureText", new Class<?>[]{byte[].class, int.class, int.class}, text, start, end);
    }

    @Test
    public void textWrapsAtSpacesWithinTheWidthAndBreaksWhereMarked() throws Exception {
        byte[] text = Phone.encode("Sneak past the guards quietly and reach the exit door unseen");
        short[] lines = layout(text, 60, 200);
        assertTrue(lines.length > 3);
        for (int i = 0; i + 1 < lines.length; i++) {
            int end = lines[i + 1];
            // A line broken at a space ends with that space (255), which is left out of its width.
            if (end < text.length && (text[end - 1] & 0xff) == 255) {
                end--;
            }
            assertTrue("line " + i + " fits", width(text, lines[i], end) <= 60);
            if (i > 0) {
                // Breaks fall only at spaces in this text, so every later line follows one.
                assertEquals("line " + i + " starts after a space", 255, text[lines[i] - 1] & 0xff);
            }
        }
        // ^n ends a line, a second ^n is a blank line of its own
        byte[] blank = Phone.encode("one^n^ntwo");
        // one^n^ntwo is ten bytes, o n e 254 n 254 n t w o: the first pair ends line one so line
        // two starts at 5, the second pair is a blank line from 5 to 7, and 10 ends the text.
        assertArrayEquals(new short[]{0, 5, 7, 10}, layout(blank, 100, 200));
        assertEquals("\n", Phone.decode(blank, 5, 7));
    }

    @Test
    public void pagesBreakAtMarkersAndWhenTheHeightIsFull() throws Exception {
        int lineHeight = Phone.getInt("lineHeight");
        // Both counts fit pageCount holding the number of breaks: one ^p gives 1, and five lines
        // two to a page give pages ab, cd, e, so 2.
        layout(Phone.encode("first page^psecond page"), 100, 200);
        assertEquals(1, Phone.getInt("pageCount"));
        layout(Phone.encode("a^nb^nc^nd^ne"), 100, lineHeight * 2);
        assertEquals(2, Phone.getInt("pageCount"));
        // The instructions' marker 1 (event 129) opens on the page where the weapons section starts.
        short[] offsets = (short[]) Phone.get("textOffsets");
        byte[] texts = (byte[]) Phone.get("texts");
        // Lays out the instructions, offsets 30 to 31, in a 108 by 114 box.
        Phone.call("layoutText", LAYOUT, texts, offsets[30], offsets[31], 108, 114);
        int page = (Integer) Phone.call("findMarkerPage", new Class<?>[]{int.class}, 1);
        short[] lines = (short[]) Phone.get("lineStarts");
        // pageBreaks is indexed from page 1, so page - 1 gives the first line of the marker's
        // page.
        int first = ((int[]) Phone.get("pageBreaks"))[page - 1];
        assertTrue(Phone.decode(texts, lines[first], lines[first + 1]).startsWith("Weapons:"));
    }

    @Test
    public void packedImagesRebuildIntoPngsAndMirrorByColumns() throws Exception {
        // Walks t1.dat by its own length fields: a count byte times eight bytes, an int-sized
        // block plus four bytes, counted tagged entries with byte lengths, then another int-sized
        // block.
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/t1.dat"));
        in.skipBytes(8 * in.read());
        in.skipBytes(in.readInt() + 4);
        for (int kinds = in.read(); --kinds >= 0;) {
            in.readByte();
            in.skipBytes(in.read());
        }
        in.skipBytes(in.readInt());
        // The template is read first; buildPng then takes the next packed image from where the
        // stream stopped.
        Phone.call("loadPngTemplate", new Class<?>[]{DataInputStream.class}, in);
        byte[] png = (byte[]) Phone.call("buildPng", new Class<?>[]{DataInputStream.class}, in);
        Image floor = Image.createImage(png, 0, png.length);
        assertEquals(24, floor.getWidth());
        assertEquals(12, floor.getHeight());
        assertEquals(0xff707070, pixel(floor, 12, 6));
        // Alpha 0 in the corner: the rebuilt PNG keeps its transparency.
        assertEquals(0, pixel(floor, 0, 0) >>> 24);

        // The HUD is see-through over the health bar (x 22-42): mirrored, the hole is at x 85-105.
        DataInputStream g = new DataInputStream(getClass().getResourceAsStream("/g.dat"));
        g.readInt();
        byte[] hud = new byte[g.readInt()];
        g.readFully(hud);
        byte[] copy = hud.clone();
        Image mirrored = (Image) Phone.call("createMirroredImage", new Class<?>[]{byte[].class}, hud);
        assertArrayEquals("the PNG it was made from stays", copy, hud);
        // Mirroring maps x to 127 - x: x 97 shows the original x 30, inside the hole, and x 30
        // shows the original 97; row 1 has no hole.
        assertEquals(0, pixel(mirrored, 127 - 30, 6) >>> 24);
        assertEquals(0xff, pixel(mirrored, 30, 6) >>> 24);
        assertEquals(0xff, pixel(mirrored, 127 - 30, 1) >>> 24);
    }

    /**
     * Unlike Phone.pixel, keeps the alpha byte that the transparency checks read.
     */
    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    @Test
    public void theRecordHoldsProgressSoundRanksAndWeaponsAndIsReadBack() throws Exception {
        Phone.set("unlockedCount", 3);
        Phone.set("soundOn", false);
        ((byte[]) Phone.get("ranks"))[2] = 39;
        ((byte[][]) Phone.get("menus"))[5] = new byte[]{0, 1, 4};
        assertTrue((Boolean) Phone.call("saveProgress", new Class<?>[0]));
        RecordStore store = RecordStore.openRecordStore(RecordStore.listRecordStores()[0], false);
        // Record layout: unlocked count 3, sound flag 0, eight ranks with 39 third, weapon count
        // 3, then weapons 0, 1 and 4.
        assertArrayEquals(new byte[]{3, 0, 0, 0, 39, 0, 0, 0, 0, 0, 3, 0, 1, 4}, store.getRecord(1));
        store.closeRecordStore();

        Phone.exitAndRestart();
        assertEquals(3, Phone.getInt("unlockedCount"));
        // menus[7] has as many rows as the restored unlocked count, here 3.
        assertEquals(3, ((byte[][]) Phone.get("menus"))[7].length);
        assertEquals(39, ((byte[]) Phone.get("ranks"))[2]);
        assertArrayEquals(new byte[]{0, 1, 4}, ((byte[][]) Phone.get("menus"))[5]);
        assertFalse((Boolean) Phone.get("soundOn"));
        assertEquals("Sound: off", Phone.text(((byte[][]) Phone.get("menus"))[1][1]));
    }
}
