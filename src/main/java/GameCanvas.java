/*
 * Runs the game screen as a state machine on the integer state. run is re-queued on the display
 * thread through callSerially; each call first applies the latched key in handleInput, then
 * advances the current state, while paint draws whatever that state shows. Resources come from
 * packed .dat streams: a bitmap font, text tables whose bytes are glyph indices, episode data
 * handed to LevelEngine, and PNG images rebuilt or mirrored here with fresh CRC and Adler
 * checksums. layoutText fills the shared lineStarts, pageBreaks and page counters that drawText,
 * paging keys and findMarkerPage all read, so it must run on a buffer before that buffer is drawn.
 * Progress lives in one RMS record written by saveProgress and read back in the same field order
 * by loadSaveData, and FrameList.lookup slots carry game values between this canvas and the level
 * scripts.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    private static String buildName = "build 50";
    /**
     * The PNG template pieces below are filled once by loadPngTemplate and then copied into every
     * image that buildPng assembles, so that method must run first.
     */
    private static final byte[] pngSignature = new byte[8];
    /**
     * Holds the whole stored palette block, sized as the stream's unsigned short plus 13 bytes,
     * and buildPng copies it unchanged to offset 33 of each image.
     */
    private static byte[] paletteChunk;
    private static final byte[] endChunk = new byte[12];
    private static final byte[] headerChunk = new byte[15];
    private static final byte[] dataChunkType = new byte[4];
    /**
     * Lookup table for writeCrc; the constructor builds it eagerly and writeCrc also builds it on
     * first use if the flag is still false.
     */
    private static int[] crcTable = new int[256];
    private static boolean crcTableReady = false;
    /**
     * musicFiles and musicLengths are paired by index for MidiPlayer; track 0 is used for menu
     * screens and tracks 1 to 3 are chosen as alert level plus one.
     */
    private static String[] musicFiles = new String[]{"/theme.mid", "/passive.mid", "/amber_alert.mid", "/red_alert.mid"};
    private static int[] musicLengths = {7651, 1393, 2698, 4257};
    private static MidiPlayer music;
    private static final int[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, -1, -2, -3, -4, -6, -7, 42, 35, -5};
    /**
     * Only the most recent key code is kept; handleInput consumes a key by setting this to 0, and
     * run clears it after a frame once a release was seen.
     */
    private static int keyCode = 0;
    public static boolean keyReleasedFlag = false;
    /**
     * Font metrics read by loadFont: the line advance used by all layout, and the space advance,
     * which is half the stored byte.
     */
    private static int lineHeight;
    private static int spaceWidth;
    /**
     * Indexed by glyph index, the same numbers that make up every text byte array; glyphOffsets is
     * the vertical offset added when a glyph is drawn.
     */
    private static Image[] glyphs;
    private static byte[] glyphWidths;
    private static byte[] glyphOffsets;
    // Per low nibble of the character: pairs of (character, glyph index).
    private static int[][] glyphBuckets = new int[16][];
    private static int spareCode = 43;
    public static Image backgroundImage;
    private static Image blackImage;
    private static int lastIndex = -1;
    /**
     * textWidth and textHeight are the box given to layoutText; takeTextHeight later replaces
     * textHeight with the measured height of the tallest page.
     */
    private static int textWidth;
    private static int textHeight;
    /**
     * Tallest page height found by computePages, in pixels.
     */
    private static int pagesHeight;
    /**
     * Widest line seen by the last wrapLines call, used by drawButton to size its box.
     */
    private static int maxLineWidth;
    /**
     * Entry k is the first text index of line k, and the final entry is the end of the text, so
     * line k spans lineStarts[k] to lineStarts[k + 1].
     */
    private static short[] lineStarts;
    private static int currentPage;
    /**
     * pageBreaks[p] is the line that starts page p + 1, and the entry after the last break holds
     * the total line count so drawText and findMarkerPage stop there.
     */
    private static int[] pageBreaks;
    /**
     * Number of page breaks, which is also the index of the last page, so the page keys allow
     * currentPage from 0 to pageCount.
     */
    private static int pageCount;
    private static GameMidlet midlet;
    /**
     * Checked by run before doing work and before re-queueing itself, so setting it ends the loop
     * after the current frame.
     */
    private static boolean stopped;
    private static Image logoImage;
    private static Image hudImage;
    /**
     * One color per alert level, indexed by FrameList.lookup[0] in handleEvent; alertColor holds
     * the one drawn in the HUD.
     */
    private static final int[] alertColors = new int[3];
    private static Image crosshairImage;
    private static int alertColor;
    private static final Image[] weaponIcons = new Image[6];
    /**
     * Width and height of weapon icon i are stored at 2i and 2i + 1.
     */
    private static final byte[] weaponIconSizes = new byte[12];
    /**
     * Copy of the weapon list taken when a mission starts, put back into menus[5] when the mission
     * is quit or failed.
     */
    private static byte[] savedWeapons;
    private static int weaponIcon;
    private static int iconX;
    private static int iconY;
    private static int iconWidth;
    private static int iconHeight;
    /**
     * Nine weapons of eight bytes each: byte 0 is the starting ammo, bytes 1 to 3 are copied into
     * FrameList slots by updateWeapon, bytes 4 to 6 are hit chances for aim levels 2 to 4, and
     * byte 7 is the icon index.
     */
    private static final byte[] weaponStats = new byte[72];
    /**
     * Ammo left per weapon id, kept while another weapon is selected and restored from weaponStats
     * at each mission start.
     */
    private static final byte[] ammo = new byte[9];
    /**
     * Added to the level-list selection in enterStage and to the level-list text indices in
     * rebuildLevelList.
     */
    private static int levelOffset;
    /**
     * Text index drawn as the heading by drawBackground.
     */
    private static int titleIndex;
    private static int menuId;
    private static int menuSelection;
    /**
     * Each menu is a list of text indices, except menus[5], which holds weapon ids, and menus[7],
     * which rebuildLevelList rebuilds from unlockedCount; menus[5] is also saved with the
     * progress.
     */
    private static final byte[][] menus = new byte[9][];
    private static String language;
    /**
     * Text i of a table spans offsets[i] to offsets[i + 1]; for missionTexts, mission m uses
     * entries 2m to 2m + 2 and script message e uses entry e + 8.
     */
    private static byte[] texts;
    private static short[] textOffsets;
    private static byte[] missionTexts;
    private static short[] missionOffsets;
    /**
     * Buffer built at run time for texts that mix stored strings with numbers or other strings.
     */
    private static byte[] composedText;
    /**
     * Glyph index of the character '0'; digit d is drawn as glyph digitBase - d, so the font
     * stores digits in descending glyph order.
     */
    private static int digitBase;
    public static byte[] levelData;
    /**
     * Countdown shared by several states: splash length, HUD blink after an alert, briefing
     * soft-key gating, and the loading animation.
     */
    private static int timer;
    private static int messageStart;
    private static int messageEnd;
    /**
     * Ticker position for script messages; it starts at the text width plus 96 and drops by 4 each
     * play frame until it reaches 0.
     */
    private static int messageScroll;
    private static int messageWidth;
    private static final Image[] softKeyIcons = new Image[4];
    /**
     * Top-left, top-right, bottom-left and bottom-right corners; the right pair are mirrored
     * copies of the left images.
     */
    private static final Image[] frameCorners = new Image[4];
    public static int[] colors;
    public static boolean mapViewed;
    // Number of trailing characters still hidden while a text is being revealed.
    private static int textScroll;
    private static boolean soundOn = true;
    private static boolean introSeen = false;
    private static boolean missionStarted = false;
    /**
     * handleInput sets this to actors[0] on each play frame; startStage also reuses it while it
     * scans actors.
     */
    private static Actor hero;
    public static int mission;
    /**
     * -1 means no episode is loaded yet, so enterStage loads the next one; hideNotify resets it to
     * force a reload.
     */
    public static int episode = -1;
    /**
     * -1 until the save is read, and saveProgress refuses to write while it is negative.
     */
    public static int unlockedCount = -1;
    /**
     * Lowest rank value across all eight levels, recomputed after the last level's debriefing.
     */
    public static int bestRank;
    /**
     * One rank per level, indexed by (episode - 1) / 2 * 4 + mission; the stored values are the
     * text indices 37 to 40 of the rank lines, or 0 when unplayed.
     */
    private static final byte[] ranks = new byte[8];
    private static int state;
    /**
     * State to return to after info screens 9 and 26 close; 27 marks a stage entry in progress for
     * hideNotify.
     */
    private static int previousState;
    /**
     * Indexed by (episode - 1) >> 1, so it covers episodes 1 to 4; script events below the limit
     * become ticker messages.
     */
    private static final int[] messageLimits = new int[]{18, 14};
    /**
     * graphicsSet is the value returned when the shared images load, and loadEpisode passes it on;
     * baseObjectCount is the task count before any level is added.
     */
    private static int graphicsSet;
    private static int baseObjectCount;
    /**
     * States with still screens repaint only when this is set, so any change to them must set it.
     */
    private static boolean needsRepaint = true;
    /**
     * Set by hideNotify so that the next menu paint restarts the theme music.
     */
    private static boolean resumeMusic = false;
    private Thread thread = null;
    int aimLevel = 0;
    private static int healthWidth;
    int aimState;

    /**
     * Reads an int length, then exactly that many bytes; a negative length throws
     * NegativeArraySizeException, and a short stream throws EOFException from readFully.
     */
    private static final byte[] readBytes(DataInputStream stream) throws IOException {
        byte[] bs = new byte[stream.readInt()];
        stream.readFully(bs);
        return bs;
    }

    protected static final Image readImage(DataInputStream stream) throws IOException {
        byte[] bs = readBytes(stream);
        return Image.createImage(bs, 0, bs.length);
    }

    /**
     * The template must be read in this order: 8 signature bytes, 15 header bytes, a 4-byte data
     * chunk type, an unsigned short giving the palette size, the palette block, then 12 closing
     * bytes.
     */
    protected static final void loadPngTemplate(DataInputStream stream) throws IOException {
        stream.readFully(pngSignature);
        stream.readFully(headerChunk);
        stream.readFully(dataChunkType);
        paletteChunk = new byte[(stream.readShort() & 0xffff) + 13];
        stream.readFully(paletteChunk);
        stream.readFully(endChunk);
    }

    // Rebuilds a complete PNG file from the stored template chunks and the packed image data.
    protected static final byte[] buildPng(DataInputStream stream) throws IOException {
        // Output layout: bytes 0 to 32 hold the signature and header, the palette follows at 33,
        // then a 4-byte length, a 4-byte type, the data, its 4-byte CRC, and the 12-byte end
        // block; with a 61-byte palette and 500 data bytes that is 33 + 61 + 500 + 24 = 618 bytes.
        int dataLength = stream.readShort() & 0xffff;
        int paletteLength = paletteChunk.length;
        byte[] bs = new byte[33 + paletteLength + dataLength + 12 + 12];
        // Data is read first, straight into place after the length and type fields, so no
        // temporary buffer is needed.
        int pos = 33 + paletteLength + 4;
        System.arraycopy(dataChunkType, 0, bs, pos, 4);
        pos += 4;
        int total = 0;
        int read;
        // InputStream.read may return fewer bytes than asked, so this loops until dataLength bytes
        // are in or the stream reports its end.
        do {
            read = stream.read(bs, pos, dataLength - total);
            total += read;
            pos += read;
        } while (total < dataLength && read >= 0);
        System.arraycopy(pngSignature, 0, bs, 0, 8);
        // The 15 template bytes go to offsets 11 to 25; bytes 8 to 10 stay zero from the new
        // array.
        System.arraycopy(headerChunk, 0, bs, 8 + 3, 15);
        int sizePos = 8 + 10;
        // Four bytes that follow the data in the stream fill offsets 18, 19, 22 and 23, the low
        // two bytes of the two big-endian ints that mirrorImage reads as width and height, so each
        // size tops out at 65535.
        bs[sizePos++] = stream.readByte();
        bs[sizePos++] = stream.readByte();
        sizePos += 2;
        bs[sizePos++] = stream.readByte();
        bs[sizePos++] = stream.readByte();
        // CRC over the 17 bytes from offset 12, landing at offsets 29 to 32, right before the
        // palette at 33.
        writeCrc(bs, 12, 17);
        System.arraycopy(paletteChunk, 0, bs, 33, paletteLength);
        int dataPos = 33 + paletteLength;
        // Skips the two high length bytes, which stay zero; the length fits in the unsigned short
        // read above.
        dataPos += 2;
        bs[dataPos++] = (byte) (dataLength >> 8);
        bs[dataPos++] = (byte) dataLength;
        // dataPos now points at the chunk type, so the CRC covers type plus data and is written
        // just after the data.
        writeCrc(bs, dataPos, dataLength + 4);
        // End block starts after type (4), data and CRC (4), which is dataPos + 8 + dataLength.
        System.arraycopy(endChunk, 0, bs, dataPos + (8 + dataLength), 12);
        return bs;
    }

    protected static final Image createMirroredImage(byte[] bs) {
        // Works on a copy, because loadSaveData also builds the unmirrored image from the same
        // bytes.
        byte[] copy = new byte[bs.length];
        System.arraycopy(bs, 0, copy, 0, copy.length);
        mirrorImage(copy);
        return Image.createImage(copy, 0, copy.length);
    }

    // Swaps the pixel columns of an uncompressed PNG in place, then rewrites the zlib and chunk checksums.
    private static final void mirrorImage(byte[] bs) {
        // Finds the chunk with type tag 1229472850 from offset 8, just past the signature; adding
        // 8 skips its length and type, so width and height are the first two big-endian ints of
        // its data.
        int header = findChunk(bs, 1229472850, 8);
        header += 8;
        int width = ((bs[header] & 0xff) << 24) + ((bs[header + 1] & 0xff) << 16) + ((bs[header + 2] & 0xff) << 8)
                + (bs[header + 3] & 0xff);
        int height = ((bs[header + 4] & 0xff) << 24) + ((bs[header + 5] & 0xff) << 16) + ((bs[header + 6] & 0xff) << 8)
                + (bs[header + 7] & 0xff);
        // The rows start 15 bytes into the chunk with type tag 1229209940: 8 for length and type
        // plus 7 of stream header, which puts data on the first row's filter byte.
        int data = findChunk(bs, 1229209940, 8);
        data += 15;
        // Each row is one filter byte plus one byte per pixel, so stride is width + 1 and this
        // only suits one-byte pixels held in a single uncompressed run.
        int left = data + 1;
        int right = left + width - 1;
        int stride = width + 1;
        int block = stride * height;
        // Swaps column pairs walking inward; for width 4 and height 2, stride is 5, the first pass
        // swaps pixels 0 and 3 in both rows, then left and right step back by block = 10 and move
        // one column inward to swap 1 and 2.
        int column = width >> 1;
        while (--column >= 0) {
            int row = height;
            while (--row >= 0) {
                byte swap = bs[left];
                bs[left] = bs[right];
                bs[right] = swap;
                left += stride;
                right += stride;
            }
            left -= block;
            right -= block;
            left++;
            right--;
        }
        // Chunk length minus 11 is the raw row bytes, since the stream header (7 bytes) and the
        // Adler sum (4 bytes) make up the rest of the chunk.
        int dataLength = chunkLength(bs, 1229209940, 8);
        dataLength -= 11;
        // The Adler sum over the swapped rows is written in the 4 bytes that follow them.
        writeAdler(bs, data, dataLength);
        // data - 11 is the chunk type field, and the CRC covers the type plus the whole chunk
        // data, which is 4 + dataLength + 11 bytes.
        data -= 11;
        writeCrc(bs, data, 11 + dataLength + 4);
    }

    protected static final byte[] extractPalette(byte[] bs, int start) {
        // Returns a copy of the data of the chunk with type tag 1347179589, searching from start;
        // the chunk must exist or the array length becomes -1 and the allocation throws.
        byte[] palette = new byte[chunkLength(bs, 1347179589, start)];
        System.arraycopy(bs, findChunk(bs, 1347179589, start) + 8, palette, 0, palette.length);
        return palette;
    }

    /**
     * Overwrites the data of the chunk with type tag 1347179589 and recomputes its CRC; the new
     * palette must not be longer than the chunk, and a shorter one leaves the old tail bytes in
     * place.
     */
    protected static final void replacePalette(byte[] bs, byte[] palette) {
        int offset = findChunk(bs, 1347179589, 8);
        int length = chunkLength(bs, 1347179589, 8);
        offset += 8;
        System.arraycopy(palette, 0, bs, offset, palette.length);
        offset -= 4;
        writeCrc(bs, offset, length + 4);
    }

    /**
     * Walks chunk headers from offset, stepping 12 + length bytes per chunk, and returns the
     * offset of the matching chunk's length field, or -1 once the walk passes the end.
     */
    private static final int findChunk(byte[] bs, int type, int offset) {
        boolean found = false;
        do {
            int length = ((bs[offset] & 0xff) << 24) + ((bs[offset + 1] & 0xff) << 16) + ((bs[offset + 2] & 0xff) << 8)
                    + (bs[offset + 3] & 0xff);
            if (((bs[offset + 4] & 0xff) << 24) + ((bs[offset + 5] & 0xff) << 16) + ((bs[offset + 6] & 0xff) << 8)
                    + (bs[offset + 7] & 0xff) == type) {
                found = true;
            } else {
                offset += 12 + length;
            }
        } while (!found && offset < bs.length);
        if (offset < bs.length) {
            return offset;
        }
        return -1;
    }

    /**
     * Same walk as findChunk, but returns the data length of the matching chunk, or -1 if it is
     * not found.
     */
    private static final int chunkLength(byte[] bs, int type, int offset) {
        boolean found = false;
        int length;
        do {
            length = ((bs[offset] & 0xff) << 24) + ((bs[offset + 1] & 0xff) << 16) + ((bs[offset + 2] & 0xff) << 8)
                    + (bs[offset + 3] & 0xff);
            if (((bs[offset + 4] & 0xff) << 24) + ((bs[offset + 5] & 0xff) << 16) + ((bs[offset + 6] & 0xff) << 8)
                    + (bs[offset + 7] & 0xff) == type) {
                found = true;
            } else {
                offset += 12 + length;
            }
        } while (!found && offset < bs.length);
        if (offset < bs.length) {
            return length;
        }
        return -1;
    }

    /**
     * Builds the standard CRC-32 table with the reflected polynomial 0xedb88320, filling entries
     * from 255 down to 0.
     */
    private static final void buildCrcTable() {
        int n = 256;
        while (--n >= 0) {
            long value = n;
            for (int bit = 0; bit < 8; bit++) {
                if ((value & 1L) != 0L) {
                    value = 0xedb88320L ^ value >> 1;
                } else {
                    value >>= 1;
                }
            }
            crcTable[n] = (int) value;
        }
        crcTableReady = true;
    }

    /**
     * Computes CRC-32 over bs[offset, offset + length) and stores it big-endian in the four bytes
     * right after that range, which the caller must have left free.
     */
    private static final void writeCrc(byte[] bs, int offset, int length) {
        long crc = 4294967295L;
        if (!crcTableReady) {
            buildCrcTable();
        }
        for (int i = 0; i < length; i++) {
            // The masks keep the signed byte and the int table entry from sign-extending into the
            // long register.
            crc = crcTable[(int) ((crc ^ bs[offset + i] & 0xff) & 0xffL)] & 0xffffffffL ^ crc >> 8;
        }
        long value = crc ^ 0xffffffffL;
        int end = offset + length;
        bs[end] = (byte) (value >> 24);
        bs[end + 1] = (byte) (value >> 16);
        bs[end + 2] = (byte) (value >> 8);
        bs[end + 3] = (byte) value;
    }

    /**
     * Adler-32 over the range, written big-endian right after it; for one byte of value 1, low is
     * 2 and high is 2, giving 0x00020002.
     */
    private static final void writeAdler(byte[] bs, int offset, int length) {
        int low = 1;
        int high = 0;
        for (int i = 0; i < length; i++) {
            low = (low + (bs[offset + i] & 0xff)) % 65521;
            high = (high + low) % 65521;
        }
        int value = (high << 16) + low;
        int end = offset + length;
        bs[end] = (byte) (value >> 24);
        bs[end + 1] = (byte) (value >> 16);
        bs[end + 2] = (byte) (value >> 8);
        bs[end + 3] = (byte) value;
    }

    private static final void loadSounds(DataInputStream stream) {
        SoundManager.load(stream);
    }

    /**
     * Does nothing while sound is off; otherwise it stops the current track, turns a count of 0 or
     * less into 254, and swallows any playback error so the game keeps running.
     */
    protected static final void playSound(int track, int count) {
        if (!soundOn) {
            return;
        }
        try {
            stopSound();
            if (count <= 0) {
                count = 254;
            }
            music.play(track, count);
        } catch (Exception e) {
        }
    }

    /**
     * music is created in loadSaveData, so this must not be reached before the save data has
     * loaded.
     */
    private static final void stopSound() {
        music.stop();
    }

    protected final void keyPressed(int code) {
        // Overwrites any key not yet handled, so only the last press in a frame is seen.
        keyCode = code;
    }

    protected final void keyReleased(int code) {
        // The latch is not cleared here; run clears it after the current frame, so a short tap is
        // still handled once.
        keyReleasedFlag = true;
    }

    /**
     * Font file layout: one skipped byte, the space byte, the line height, a UTF string listing
     * the characters in glyph order, one width byte and one offset byte per glyph, then one
     * length-prefixed PNG per glyph.
     */
    private static final void loadFont(String path) {
        try {
            DataInputStream stream = new DataInputStream(midlet.getClass().getResourceAsStream(path));
            stream.read();
            byte spaceSize = stream.readByte();
            lineHeight = stream.readByte();
            spaceWidth = spaceSize >> 1;
            char[] chars = stream.readUTF().toCharArray();
            int length = chars.length;
            // First pass counts characters per low nibble so each bucket can be sized exactly;
            // each entry is a pair, hence the shift by one.
            int[] counts = new int[16];
            for (int i = 0; i < length; i++) {
                counts[chars[i] & 0xf]++;
            }
            int bucket = 16;
            while (--bucket >= 0) {
                glyphBuckets[bucket] = new int[counts[bucket] << 1];
            }
            int[] fill = new int[16];
            // Second pass fills the pairs; a character 65 (low nibble 1) at glyph index 10 puts
            // (65, 10) into bucket 1.
            for (int i = 0; i < length; i++) {
                char c = chars[i];
                int index = c & 0xf;
                int[] entries = glyphBuckets[index];
                int pos = fill[index];
                entries[pos] = c;
                entries[pos + 1] = i;
                fill[index] += 2;
            }
            // The background images are loaded here too; if they fail they stay null and the font
            // still loads.
            try {
                backgroundImage = Image.createImage("/img_bg.png");
                blackImage = Image.createImage("/black.png");
            } catch (Exception e) {
            }
            glyphWidths = new byte[length];
            stream.readFully(glyphWidths);
            glyphOffsets = new byte[length];
            stream.readFully(glyphOffsets);
            glyphs = new Image[length];
            for (int i = 0; i < length; i++) {
                byte[] bs = new byte[stream.readInt()];
                stream.readFully(bs);
                glyphs[i] = Image.createImage(bs, 0, bs.length);
            }
            stream.close();
        } catch (Exception e) {
        }
    }

    private static final short[] wrapLines(byte[] text, int start, int end, int maxWidth) {
        // Returns line starts followed by the end of the last line, and also sets maxLineWidth;
        // the array grows by 5 when full.
        short[] lines = new short[10];
        int count = 0;
        int capacity = 10;
        int pos = start;
        int breakPos = start;
        int lineStart = start;
        int lineWidth = 0;
        int wordWidth = 0;
        maxLineWidth = 0;
        boolean done = false;
        boolean newLine = false;
        boolean forced = false;
        // Dash glyphs, like spaces (255), are break points and advance by spaceWidth instead of
        // their own width.
        int dashGlyph = findGlyph(45);
        while (!done) {
            check: {
                if (pos == end) {
                    breakPos = pos;
                    newLine = true;
                    done = true;
                    if (lineStart > pos) {
                        break check;
                    }
                } else {
                    int glyph = text[pos] & 0xff;
                    char c = ' ';
                    // A 254 byte starts a two-byte control code; 'n' ends the line just after the
                    // code, and any other code breaks before the 254 so the code begins the next
                    // line.
                    if (glyph == 254) {
                        pos++;
                        if (text[pos] == 'n') {
                            newLine = true;
                            breakPos = pos;
                            wordWidth = 0;
                        } else {
                            newLine = true;
                            forced = true;
                            breakPos = pos - 2;
                            wordWidth = 0;
                        }
                    } else if (glyph != 255 && glyph != dashGlyph) {
                        // Finds the character for this glyph index by searching every bucket, then
                        // measures it with charWidth; the inner break stops only the current
                        // bucket's scan.
                        int bucket = 16;
                        while (--bucket >= 0) {
                            int[] entries = glyphBuckets[bucket];
                            for (int i = entries.length - 2; i >= 0; i -= 2) {
                                if (glyph == entries[i + 1]) {
                                    c = (char) entries[i];
                                    break;
                                }
                            }
                        }
                        int width = charWidth(c) + 1;
                        wordWidth += width;
                        lineWidth += width;
                        // On overflow the line is cut at the last break point, and the unfinished
                        // word's width (plus the space before it) moves to the next line.
                        if (lineWidth > maxWidth) {
                            newLine = true;
                            lineWidth -= wordWidth + spaceWidth + 1;
                        }
                    } else {
                        lineWidth += spaceWidth;
                        breakPos = pos;
                        wordWidth = 0;
                    }
                }
                if (newLine) {
                    if (count >= capacity) {
                        capacity += 5;
                        short[] grown = new short[capacity];
                        int i = lines.length;
                        while (--i >= 0) {
                            grown[i] = lines[i];
                        }
                        lines = grown;
                    }
                    // With no break point on this line yet, the cut falls right after the current
                    // character, so an overlong word is split mid-word.
                    boolean empty = breakPos <= lineStart;
                    if (empty) {
                        breakPos = pos;
                    }
                    if (count == 0) {
                        lines[0] = (short) lineStart;
                        count++;
                    }
                    lines[count] = (short) (breakPos + 1);
                    if (lineWidth > maxLineWidth) {
                        maxLineWidth = lineWidth;
                    }
                    // After a normal break the next line starts past the space and already holds
                    // the carried word; after a forced or mid-word break it starts at breakPos
                    // with zero width.
                    if (!empty && !forced) {
                        lineStart = breakPos + 1;
                        lineWidth = wordWidth;
                    } else {
                        lineStart = breakPos;
                        lineWidth = 0;
                    }
                    newLine = false;
                    forced = false;
                    count++;
                }
            }
            pos++;
        }
        // At the end the last recorded start is end + 1, so it is pulled back to end; if that
        // equals the previous entry, the text ended right after a break and the empty last line is
        // dropped.
        lines[count - 1]--;
        if (count > 1 && lines[count - 1] == lines[count - 2]) {
            count--;
        }
        short[] result = new short[count];
        int i = count;
        while (--i >= 0) {
            result[i] = lines[i];
        }
        return result;
    }

    /**
     * Adds width + 1 per glyph, spaceWidth per space, and skips 254 control pairs, then subtracts
     * the final 1-pixel gap; glyphs 3 and 4 wide give 4 + 5 - 1 = 8, and an empty range gives -1.
     */
    private static final int measureText(byte[] text, int start, int end) {
        int width = 0;
        for (int i = start; i < end; i++) {
            int glyph = text[i] & 0xff;
            if (glyph == 255) {
                width += spaceWidth;
            } else if (glyph == 254) {
                i++;
            } else {
                width += glyphWidths[glyph] + 1;
            }
        }
        return width - 1;
    }

    /**
     * Spaces use spaceWidth, and characters missing from the font measure 0.
     */
    private static final int charWidth(char c) {
        if (c == ' ') {
            return spaceWidth;
        }
        int glyph = findGlyph(c);
        if (glyph == -1) {
            return 0;
        }
        return glyphWidths[glyph];
    }

    /**
     * Looks only in the bucket for c's low nibble; returns -1 when the character is not in the
     * font.
     */
    private static final int findGlyph(int c) {
        int glyph = -1;
        int[] entries = glyphBuckets[c & 0xf];
        for (int i = entries.length - 2; i >= 0; i -= 2) {
            if (entries[i] == c) {
                glyph = entries[i + 1];
                break;
            }
        }
        return glyph;
    }

    /**
     * Draws the glyphs left to right from x, with anchor 20 (TOP | LEFT), lowering each glyph by
     * its own offset, skipping control pairs and advancing by spaceWidth for spaces.
     */
    private static final void drawPage(Graphics graphics, byte[] text, int start, int end, int x, int y) {
        for (int i = start; i < end; i++) {
            int glyph = text[i] & 0xff;
            if (glyph == 255) {
                x += spaceWidth;
            } else if (glyph == 254) {
                i++;
            } else {
                graphics.drawImage(glyphs[glyph], x, y + glyphOffsets[glyph], 20);
                x += glyphWidths[glyph] + 1;
            }
        }
    }

    private static final void drawGlyph(Graphics graphics, int glyph, int x, int y) {
        // 255 is the space glyph code and has no image.
        if (glyph != 255) {
            graphics.drawImage(glyphs[glyph], x, y + glyphOffsets[glyph], 20);
        }
    }

    /**
     * Starts at page 0 and stores the box before wrapping, since computePages reads textHeight.
     */
    private static final void layoutText(byte[] text, int start, int end, int width, int height) {
        currentPage = 0;
        textWidth = width;
        textHeight = height;
        lineStarts = wrapLines(text, start, end, textWidth);
        computePages(text);
    }

    private static final int takeTextHeight() {
        // Swaps the page limit for the measured height so callers can center the text; it must
        // follow layoutText, and a later computePages call would then page against this smaller
        // height.
        return textHeight = pagesHeight;
    }

    private static final void drawText(Graphics graphics, byte[] text, int x, int y) {
        int align = 0;
        // Characters at or past limit are not drawn yet; limit grows as run lowers textScroll,
        // which gives the typing reveal.
        int limit = lineStarts[lineStarts.length - 1] - textScroll;
        int line = 0;
        int page = 0;
        while (true) {
            // Pages are counted from the top on every draw, and drawing stops at the first line
            // past currentPage.
            if (line == pageBreaks[page]) {
                page++;
                if (page > currentPage) {
                    return;
                }
            }
            int start = lineStarts[line];
            int end = lineStarts[line + 1];
            // A trailing space is dropped so it is neither measured nor drawn.
            if ((text[end - 1] & 0xff) == 255) {
                end--;
            }
            char control = '\0';
            // A line that starts with a control code: 'n' adds one blank line on the current page,
            // 'c' switches all later lines to centered and is itself not drawn, and 'p' has its
            // marker skipped and is drawn as text.
            if ((text[start] & 0xff) == 254) {
                control = (char) text[start + 1];
                if (control == 'n' && page == currentPage) {
                    y += lineHeight;
                } else if (control == 'c') {
                    align = 1;
                } else if (control == 'p') {
                    control = '\0';
                }
                start += 2;
            }
            if (control == '\0' && page == currentPage) {
                if (start >= limit) {
                    return;
                }
                if (end >= limit) {
                    end = limit;
                }
                // Centering in a 108-pixel box puts a 40-pixel line at x + 54 - 20.
                int width = measureText(text, start, end);
                switch (align) {
                    case 1:
                        drawPage(graphics, text, start, end, x + (textWidth >> 1) - (width >> 1), y);
                        break;
                    case 2:
                        drawPage(graphics, text, start, end, x + textWidth - measureText(text, start, end), y);
                        break;
                    default:
                        drawPage(graphics, text, start, end, x, y);
                        break;
                }
                y += lineHeight;
            }
            line++;
        }
    }

    /**
     * A normal line that would push the page past textHeight starts a new page; a 'p' line counts
     * toward the old page and then forces a break, and an 'n' line adds height without a check.
     */
    private static final void computePages(byte[] text) {
        int lines = lineStarts.length - 1;
        // Fixed at 25 entries, so a text can have at most 24 page breaks plus the end sentinel.
        pageBreaks = new int[25];
        int pages = 0;
        boolean breakPage = false;
        pagesHeight = 0;
        int height = 0;
        for (int i = 0; i < lines; i++) {
            short start = lineStarts[i];
            short next = lineStarts[i + 1];
            char control = '\0';
            if (next - start > 0 && (text[start] & 0xff) == 254) {
                control = (char) text[start + 1];
            }
            int lineSize = 0;
            if (control == '\0') {
                lineSize = lineHeight;
                if (lineSize + height > textHeight) {
                    breakPage = true;
                }
                height += lineSize;
            } else if (control == 'n') {
                height += lineHeight;
            } else if (control == 'p') {
                lineSize = lineHeight;
                height += lineSize;
                breakPage = true;
            }
            if ((breakPage || i == lines - 1) && height > pagesHeight) {
                pagesHeight = height;
            }
            if (breakPage) {
                pageBreaks[pages++] = i;
                height = lineSize;
                breakPage = false;
            }
        }
        pageCount = pages;
        pageBreaks[pages] = lines;
    }

    protected GameCanvas(GameMidlet app) {
        midlet = app;
        // Registers itself as LevelEngine.canvas before any loading, since enterStage later
        // repaints through that reference.
        setFullScreenMode(true);
        LevelEngine.canvas = this;
        buildCrcTable();
        try {
            // The font loads first because digitBase and all text measurement need its glyph
            // tables.
            loadFont("/f.dat");
            digitBase = findGlyph(48);
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/lm.dat"));
            texts = new byte[stream.readInt()];
            stream.readFully(texts);
            textOffsets = new short[stream.readInt()];
            for (int i = 0; i < textOffsets.length; i++) {
                textOffsets[i] = stream.readShort();
            }
            stream.close();
            DataInputStream spriteStream = new DataInputStream(getClass().getResourceAsStream("/s.dat"));
            logoImage = readImage(spriteStream);
            // The soft-key strip is cut into four 16x16 icons; drawing it at -i * 16 brings row i
            // to the top of icon i.
            Image keys = readImage(spriteStream);
            int i = 4;
            while (--i >= 0) {
                softKeyIcons[i] = Image.createImage(16, 16);
                softKeyIcons[i].getGraphics().drawImage(keys, 0, -i * 16, 20);
            }
            spriteStream.readInt();
            // Nine menus follow, each a byte count and then that many text indices.
            for (int menu = 0; menu < menus.length; menu++) {
                menus[menu] = new byte[spriteStream.read()];
                spriteStream.readFully(menus[menu]);
            }
            spriteStream.readInt();
            levelOffset = spriteStream.read();
            spriteStream.close();
            System.gc();
            // Lays out text 5 for the first splash screen; state 1 with timer 200 makes run show
            // it.
            layoutText(texts, textOffsets[5], textOffsets[6], 128, 160);
            takeTextHeight();
            state = 1;
            timer = 200;
        } catch (Exception e) {
        }
    }

    /**
     * Drops the old table before reading /m<code>.dat to lower peak memory; a failed read leaves
     * texts null.
     */
    private static final void loadLanguage(String code) {
        language = code;
        try {
            texts = null;
            textOffsets = null;
            System.gc();
            DataInputStream stream = new DataInputStream(midlet.getClass()
                    .getResourceAsStream(new StringBuffer().append("/m").append(language).append(".dat").toString()));
            texts = new byte[stream.readInt()];
            stream.readFully(texts);
            textOffsets = new short[stream.readInt()];
            for (int i = 0; i < textOffsets.length; i++) {
                textOffsets[i] = stream.readShort();
            }
            stream.close();
            System.gc();
        } catch (Exception e) {
        }
    }

    protected static final boolean saveProgress() {
        if (unlockedCount < 0) {
            return false;
        }
        RecordStore store = null;
        try {
            // Record layout: unlock count byte, sound flag, 8 rank bytes, weapon count byte,
            // weapon ids; loadSaveData reads the same order.
            store = RecordStore.openRecordStore("hitmana_data", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            output.write(unlockedCount);
            output.writeBoolean(soundOn);
            output.write(ranks, 0, 8);
            output.write(menus[5].length);
            output.write(menus[5], 0, menus[5].length);
            byte[] bs = bytes.toByteArray();
            // Record 1 is created on the first save and overwritten afterward.
            if (store.getNumRecords() == 0) {
                store.addRecord(bs, 0, bs.length);
            } else {
                store.setRecord(1, bs, 0, bs.length);
            }
            output.close();
            bytes.close();
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception closeError) {
                }
            }
            return false;
        }
    }

    private static final void enterStage() {
        // previousState 27 with state 3 lets hideNotify restart the entry if the app is hidden
        // during loading.
        previousState = 27;
        state = 3;
        // Shows the loading screen before the slow loads below.
        LevelEngine.canvas.repaintNow();
        stopSound();
        // The list row plus levelOffset is a global level index: row 5 gives mission 1 (5 % 4) in
        // episode 3 (5 / 2 + 1).
        menuSelection += levelOffset;
        mission = menuSelection % 4;
        int nextEpisode = menuSelection / 2 + 1;
        if (nextEpisode != episode) {
            loadEpisode(nextEpisode);
            episode = nextEpisode;
        }
        LevelEngine.canvas.repaintNow();
        startStage(mission);
        // The briefing starts fully hidden, with textScroll equal to its length.
        layoutText(missionTexts, missionOffsets[mission << 1], missionOffsets[(mission << 1) + 1], 108, 114);
        textScroll = missionOffsets[(mission << 1) + 1] - missionOffsets[mission << 1];
        // A one-page briefing enables the continue soft key at once; longer ones get it when the
        // last page is reached.
        if (pageCount == 0) {
            timer = 0;
        }
        // Counts actors of type 3 into lookup slot 38 and types 9 or 28 into slot 39; the result
        // screen later divides slot 39 by slot 36.
        FrameList.lookup[38] = 0;
        FrameList.lookup[39] = 0;
        int i = LevelEngine.actors.length;
        while (--i >= 0) {
            int type = LevelEngine.actors[i].typeIndex;
            if (type == 3) {
                FrameList.lookup[38]++;
                continue;
            }
            if (type != 9 && type != 28) {
                continue;
            }
            FrameList.lookup[39]++;
        }
        missionStarted = false;
        // Hands over to the briefing screen.
        state = 15;
        titleIndex = 23;
    }

    private static final void loadEpisode(int number) {
        try {
            // Releases the previous episode's data before gc so the old and new data are not both
            // held in memory.
            missionTexts = null;
            missionOffsets = null;
            LevelEngine.grid = null;
            LevelEngine.actors = null;
            Actor.paths = null;
            LevelEngine.frames = null;
            LevelEngine.codeParts = null;
            LevelEngine.codeTable = null;
            LevelEngine.codeBases = null;
            levelData = null;
            System.gc();
            DataInputStream stream = new DataInputStream(midlet.getClass()
                    .getResourceAsStream(new StringBuffer().append("/t").append(number + 1 >> 1).append(".dat").toString()));
            // Only even episodes keep the color table; odd ones read past it.
            if ((number & 1) == 0) {
                colors = new int[stream.read() << 1];
                int i = colors.length;
                while (--i >= 0) {
                    colors[i] = stream.readInt() & 0xffffff;
                }
            } else {
                int i = stream.read() << 1;
                while (--i >= 0) {
                    stream.readInt();
                }
            }
            levelData = new byte[stream.readInt()];
            stream.readFully(levelData);
            LevelEngine.loadFrames(stream, (number & 1) == 0);
            stream.close();
            // colors is kept only while loadFrames runs, then released.
            colors = null;
            System.gc();
            // Mission texts come from /h<language><pair>.dat, for example /he2.dat for episode 3
            // in language e.
            DataInputStream textStream = new DataInputStream(midlet.getClass()
                    .getResourceAsStream(new StringBuffer().append("/h").append(language).append(number + 1 >> 1).append(".dat")
                    .toString()));
            missionTexts = new byte[textStream.readInt()];
            textStream.readFully(missionTexts);
            missionOffsets = new short[textStream.readInt()];
            for (int i = 0; i < missionOffsets.length; i++) {
                missionOffsets[i] = textStream.readShort();
            }
            textStream.close();
            System.gc();
            DataInputStream graphicsStream = new DataInputStream(midlet.getClass()
                    .getResourceAsStream(new StringBuffer().append("/g").append(number).append(".dat").toString()));
            LevelEngine.loadImages(graphicsStream, graphicsSet);
            graphicsStream.close();
            System.gc();
        } catch (Exception e) {
        }
    }

    private static final void loadSaveData() {
        try {
            // /g.dat holds the shared assets; it is opened before the save record so both can load
            // in one pass.
            DataInputStream stream = new DataInputStream(midlet.getClass().getResourceAsStream("/g.dat"));
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("hitmana_data", false);
                // Reads the record into a buffer and parses it in the same order saveProgress
                // wrote it.
                byte[] bs = new byte[store.getRecordSize(1)];
                ByteArrayInputStream input = new ByteArrayInputStream(bs);
                DataInputStream data = new DataInputStream(input);
                store.getRecord(1, bs, 0);
                unlockedCount = data.read();
                soundOn = data.readBoolean();
                // Starts above every stored rank value, so bestRank ends as the lowest of the
                // eight.
                bestRank = 40;
                for (int i = 0; i < 8; i++) {
                    ranks[i] = data.readByte();
                    if (ranks[i] < bestRank) {
                        bestRank = ranks[i];
                    }
                }
                menus[5] = new byte[data.read()];
                data.readFully(menus[5]);
                introSeen = true;
                // Once a save exists, the first main-menu entry shows text 24; clearing progress
                // sets it back to 0.
                menus[0][0] = 24;
                data.close();
                input.close();
            } catch (Exception e) {
                // With no readable record the game starts fresh with one level and saves it; if
                // even that save fails, state 8 keeps the game from reaching the menu.
                unlockedCount = 1;
                if (!saveProgress()) {
                    state = 8;
                }
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }
            // Puts the level-list cursor on the newest unlocked level.
            mission = unlockedCount - 1;
            rebuildLevelList();
            if (!soundOn) {
                // These menu entries are the sound-toggle labels: text 2 when on, text 3 when off.
                menus[1][1] = 3;
                menus[4][4] = 3;
            }
            // Weapon id 1 is the default selected weapon.
            FrameList.lookup[11] = 1;
            System.gc();
            try {
                music = new MidiPlayer(musicFiles, musicLengths);
            } catch (Exception e) {
                System.out.println(new StringBuffer().append(" err while creating a object->").append(e).toString());
            }
            // The rest of /g.dat must be read in this order: sounds, HUD, three alert colors,
            // crosshair, frame corners, tile sprites, six weapon icons, skipped int, weapon stats,
            // shared images, type data, code tables.
            loadSounds(stream);
            hudImage = readImage(stream);
            int alert = 3;
            while (--alert >= 0) {
                alertColors[alert] = stream.readInt() - 16777216;
            }
            crosshairImage = readImage(stream);
            byte[] top = readBytes(stream);
            frameCorners[0] = Image.createImage(top, 0, top.length);
            // Right-hand corners are mirrored copies made by rewriting the PNG bytes.
            frameCorners[1] = createMirroredImage(top);
            byte[] bottom = readBytes(stream);
            frameCorners[2] = Image.createImage(bottom, 0, bottom.length);
            frameCorners[3] = createMirroredImage(bottom);
            LevelEngine.loadTileSprites(stream, stream.read());
            for (int i = 0; i < 6; i++) {
                weaponIcons[i] = readImage(stream);
                weaponIconSizes[i << 1] = (byte) weaponIcons[i].getWidth();
                weaponIconSizes[(i << 1) + 1] = (byte) weaponIcons[i].getHeight();
            }
            stream.readInt();
            stream.readFully(weaponStats);
            int weapon = 9;
            // Each weapon's ammo starts at byte 0 of its stats.
            while (--weapon >= 0) {
                ammo[weapon] = weaponStats[8 * weapon + 0];
            }
            System.gc();
            graphicsSet = LevelEngine.loadImages(stream, 0);
            LevelEngine.loadTypeData(stream);
            LevelEngine.loadCodeTables(stream);
            // Remembers how many tasks exist before a level adds its own, so startStage can trim
            // back to it.
            baseObjectCount = LevelEngine.tasks.length;
            stream.close();
            System.gc();
        } catch (Exception e) {
        }
        // When loading succeeded, the language-select path ends at the main menu with the theme
        // playing.
        timer = -1;
        if (state != 8) {
            menuId = 0;
            menuSelection = 0;
            state = 4;
            playSound(0, 0);
        }
    }

    /**
     * Copies the selected weapon's ammo and stats into lookup slots 12, 10, 14 and 27, then
     * centers its icon at (69, 6); a 10x8 icon lands at (64, 2).
     */
    private static final void updateWeapon() {
        byte weapon = FrameList.lookup[11];
        FrameList.lookup[12] = ammo[weapon];
        FrameList.lookup[10] = weaponStats[weapon * 8 + 1];
        FrameList.lookup[14] = weaponStats[weapon * 8 + 2];
        FrameList.lookup[27] = weaponStats[weapon * 8 + 3];
        weaponIcon = weaponStats[weapon * 8 + 7];
        iconWidth = weaponIconSizes[weaponIcon << 1];
        iconHeight = weaponIconSizes[(weaponIcon << 1) + 1];
        iconX = 69 - (iconWidth >> 1);
        iconY = 6 - (iconHeight >> 1);
    }

    /**
     * Level entries use text indices levelOffset + 65 upward; with levelOffset 0 and three
     * unlocked levels the list is 65, 66, 67.
     */
    private static final void rebuildLevelList() {
        menus[7] = new byte[unlockedCount];
        int i = unlockedCount;
        while (--i >= 0) {
            menus[7][i] = (byte) (levelOffset + i + 65);
        }
    }

    protected final void startThread() {
        // The Thread object is never started; it only marks that the loop is running, and the loop
        // itself runs through callSerially.
        if (thread == null) {
            thread = new Thread(this);
            stopped = false;
            GameMidlet.display.callSerially(this);
        }
    }

    /**
     * One frame: handle the latched key, advance the state, then re-queue itself unless stopped.
     */
    public final void run() {
        if (!stopped) {
            try {
                handleInput();
                switch (state) {
                    case 1:
                    case 2:
                        // A splash first draws its text and pauses 2 seconds, then counts the
                        // timer down over later frames; the first splash leads to the second (text
                        // 6), and the second opens the language menu.
                        if (timer == 200) {
                            repaint();
                            serviceRepaints();
                            Thread.sleep(2000L);
                        }
                        if (timer >= 0) {
                            timer--;
                            break;
                        }
                        timer = 200;
                        if (state == 1) {
                            layoutText(texts, textOffsets[6], textOffsets[7], 128, 160);
                            takeTextHeight();
                            state = 2;
                            break;
                        }
                        menuId = 6;
                        state = 4;
                        break;
                    case 3:
                    case 4:
                    case 9:
                    case 10:
                    case 11:
                        repaint();
                        serviceRepaints();
                        break;
                    case 5:
                    case 13:
                    case 28:
                        // Play, map and cutscene frames: count the timer, move the ticker 4
                        // pixels, update all units, repaint the screen, and sleep 66 ms.
                        if (timer > 0) {
                            timer--;
                        }
                        if (messageScroll > 0) {
                            messageScroll -= 4;
                        }
                        LevelEngine.updateUnits();
                        repaint(0, 0, 128, 160);
                        Thread.sleep(66L);
                        break;
                    case 7:
                    case 8:
                    case 12:
                    case 18:
                    case 19:
                    case 20:
                    case 24:
                    case 26:
                    case 31:
                        // Still screens repaint only when something set needsRepaint.
                        if (needsRepaint) {
                            needsRepaint = false;
                            repaint();
                            serviceRepaints();
                        }
                        break;
                    case 15:
                    case 16:
                    case 17:
                        // Reveals two more characters per frame, clamped at 0.
                        if (textScroll > 0) {
                            textScroll -= 2;
                            if (textScroll < 0) {
                                textScroll = 0;
                            }
                        }
                        repaint();
                        serviceRepaints();
                        Thread.sleep(66L);
                        break;
                    case 25:
                        // Language chosen: after its countdown it shows the loading box (state 32)
                        // and loads the save and shared assets on this thread.
                        if (timer == 200) {
                            repaint();
                            serviceRepaints();
                        }
                        if (timer >= 0) {
                            timer--;
                            break;
                        }
                        state = 32;
                        repaint();
                        serviceRepaints();
                        loadSaveData();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
            }
        }
        Thread.yield();
        // Movement keys are not cleared by handleInput, so a held key keeps acting every frame
        // until its release clears the latch here.
        if (keyReleasedFlag) {
            keyCode = 0;
            keyReleasedFlag = false;
        }
        // Re-queues itself on the display thread; stopThread ends this by setting stopped.
        if (!stopped) GameMidlet.display.callSerially(this);
    }

    private final void handleInput() {
        switch (state) {
            case 4:
                if (keyCode == KEY_NUM2 || keyCode == -1) {
                    keyCode = 0;
                    // Moving up wraps: with five entries, selection 0 goes to 4; code -1 acts like
                    // KEY_NUM2 and -2 like KEY_NUM8.
                    menuSelection = (menuSelection + menus[menuId].length - 1) % menus[menuId].length;
                } else if (keyCode == KEY_NUM8 || keyCode == -2) {
                    keyCode = 0;
                    menuSelection = (menuSelection + 1) % menus[menuId].length;
                } else if (keyCode == KEY_NUM5 || keyCode == -5 || keyCode == -6) {
                    keyCode = 0;
                    needsRepaint = true;
                    switch (menuId) {
                        case 0:
                            switch (menuSelection) {
                                case 0:
                                    // The first start shows text 30 before the level list; after
                                    // that it goes straight to the list with the newest level
                                    // selected.
                                    if (!introSeen) {
                                        menus[0][0] = 24;
                                        layoutText(texts, textOffsets[30], textOffsets[31], 108, 114);
                                        state = 24;
                                        titleIndex = 29;
                                    } else {
                                        menuSelection = mission;
                                        menuId = 7;
                                        titleIndex = 22;
                                    }
                                    return;
                                case 1:
                                    layoutText(texts, textOffsets[30], textOffsets[31], 108, 114);
                                    state = 7;
                                    titleIndex = 29;
                                    return;
                                case 2:
                                    menuId = 1;
                                    titleIndex = 1;
                                    menuSelection = 0;
                                    return;
                                case 3: {
                                    // The about text is text 46 followed by the MIDlet-Version
                                    // property; a version character missing from the font becomes
                                    // byte -1, which the text routines treat as a space.
                                    String version = midlet.getAppProperty("MIDlet-Version");
                                    int prefixLength = textOffsets[47] - textOffsets[46];
                                    int length = version.length();
                                    composedText = new byte[prefixLength + length];
                                    System.arraycopy(texts, textOffsets[46], composedText, 0, prefixLength);
                                    // The version characters are stored as glyph indices.
                                    for (int i = 0; i < length; i++) {
                                        composedText[prefixLength + i] = (byte) findGlyph(version.charAt(i));
                                    }
                                    layoutText(composedText, 0, prefixLength + length, 108, 114);
                                    state = 20;
                                    titleIndex = 45;
                                    return;
                                }
                                case 4:
                                    menuId = 2;
                                    titleIndex = 7;
                                    // The quit confirmation opens with row 1 selected, not row 0,
                                    // which exits.
                                    menuSelection = 1;
                                    return;
                                default:
                                    return;
                            }
                        case 1:
                            switch (menuSelection) {
                                case 0:
                                    menuId = 0;
                                    menuSelection = 2;
                                    return;
                                case 1:
                                    // Toggling sound swaps both toggle labels, restarts or stops
                                    // the music, and saves the setting.
                                    soundOn = !soundOn;
                                    if (soundOn) {
                                        menus[1][1] = 2;
                                        menus[4][4] = 2;
                                        playSound(0, 0);
                                    } else {
                                        menus[1][1] = 3;
                                        menus[4][4] = 3;
                                        stopSound();
                                    }
                                    saveProgress();
                                    return;
                                case 2:
                                    menuId = 3;
                                    titleIndex = 17;
                                    menuSelection = 1;
                                    break;
                                default:
                                    break;
                            }
                            return;
                        case 2:
                            switch (menuSelection) {
                                case 0:
                                    midlet.destroyApp(true);
                                    return;
                                case 1:
                                    menuId = 0;
                                    menuSelection = 4;
                                    break;
                                default:
                                    break;
                            }
                            return;
                        case 3:
                            switch (menuSelection) {
                                case 0: {
                                    // Clears progress in memory: one level unlocked, ranks zeroed,
                                    // intro to be shown again, and the weapon list reset to ids 0
                                    // and 1.
                                    unlockedCount = 1;
                                    mission = 0;
                                    int i = 8;
                                    while (--i >= 0) {
                                        ranks[i] = 0;
                                    }
                                    bestRank = 0;
                                    rebuildLevelList();
                                    introSeen = false;
                                    menus[0][0] = 0;
                                    menus[5] = new byte[]{0, 1};
                                    state = 4;
                                    menuId = 0;
                                    menuSelection = 0;
                                    return;
                                }
                                case 1:
                                    state = 4;
                                    menuId = 1;
                                    titleIndex = 1;
                                    menuSelection = 2;
                                    break;
                                default:
                                    break;
                            }
                            return;
                        case 4:
                            switch (menuSelection) {
                                case 0: {
                                    // Opens the weapon list with the cursor on the weapon now in
                                    // use.
                                    menuId = 5;
                                    titleIndex = 8;
                                    int i = menus[5].length;
                                    while (--i >= 0) {
                                        if (menus[5][i] == FrameList.lookup[11]) {
                                            menuSelection = i;
                                            break;
                                        }
                                    }
                                    return;
                                }
                                case 1:
                                    state = 5;
                                    // Resuming play restarts the music for the current alert
                                    // level.
                                    playSound(FrameList.lookup[0] + 1, 0);
                                    return;
                                case 2:
                                    // Shows mission entry 2m + 1, the same text used as the
                                    // mission's second screen, as state 17.
                                    layoutText(missionTexts, missionOffsets[(mission << 1) + 1], missionOffsets[mission + 1 << 1], 108, 114);
                                    titleIndex = 28;
                                    state = 17;
                                    return;
                                case 3:
                                    layoutText(texts, textOffsets[30], textOffsets[31], 108, 114);
                                    state = 7;
                                    titleIndex = 29;
                                    return;
                                case 4:
                                    soundOn = !soundOn;
                                    if (soundOn) {
                                        menus[1][1] = 2;
                                        menus[4][4] = 2;
                                        playSound(FrameList.lookup[0] + 1, 0);
                                    } else {
                                        menus[1][1] = 3;
                                        menus[4][4] = 3;
                                        stopSound();
                                    }
                                    saveProgress();
                                    return;
                                case 5:
                                    titleIndex = 16;
                                    menuId = 8;
                                    menuSelection = 1;
                                    return;
                                default:
                                    return;
                            }
                        case 5:
                            // Switching weapons stores the old weapon's ammo, starts hero task 10,
                            // and loads the new weapon's stats and icon.
                            if (FrameList.lookup[11] != menus[5][menuSelection]) {
                                hero.startTask(10);
                                ammo[FrameList.lookup[11]] = FrameList.lookup[12];
                                FrameList.lookup[11] = menus[5][menuSelection];
                                updateWeapon();
                            }
                            state = 5;
                            titleIndex = 27;
                            playSound(FrameList.lookup[0] + 1, 0);
                            return;
                        case 6:
                            switch (menuSelection) {
                                case 0:
                                    // Each language row loads /m<letter>.dat; state 25 then leads
                                    // to loading the rest of the game.
                                    loadLanguage("e");
                                    break;
                                case 1:
                                    loadLanguage("f");
                                    break;
                                case 2:
                                    loadLanguage("i");
                                    break;
                                case 3:
                                    loadLanguage("g");
                                    break;
                                case 4:
                                    loadLanguage("s");
                                    break;
                                default:
                                    break;
                            }
                            state = 25;
                            return;
                        case 7:
                            state = 27;
                            enterStage();
                            return;
                        case 8:
                            switch (menuSelection) {
                                case 0:
                                    // Quitting a mission restores the weapon list and turns
                                    // mission back into a global level index, for example mission
                                    // 1 of episode 3 becomes 1 + 4 = 5.
                                    menus[5] = savedWeapons;
                                    mission += (episode - 1) / 2 * 4;
                                    missionStarted = false;
                                    menuId = 0;
                                    menuSelection = 0;
                                    playSound(0, 0);
                                    return;
                                case 1:
                                    titleIndex = 27;
                                    menuId = 4;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                } else if (keyCode == -7) {
                    keyCode = 0;
                    needsRepaint = true;
                    if (menuId == 7) {
                        playSound(0, 0);
                        menuId = 0;
                        menuSelection = 0;
                    } else if (menuId == 4) {
                        state = 5;
                        playSound(FrameList.lookup[0] + 1, 0);
                    } else if (menuId == 5) {
                        titleIndex = 27;
                        menuSelection = 0;
                        menuId = 4;
                    }
                }
                return;
            case 5:
                hero = LevelEngine.actors[0];
                aimLevel = FrameList.lookup[8];
                // Game keys act only while LevelEngine.activeSlot is not negative; the pause and
                // map keys below always work.
                if (LevelEngine.activeSlot >= 0) {
                    if (aimLevel == 0) {
                        if (keyCode == KEY_NUM5 || keyCode == -5) {
                            keyCode = 0;
                            // Fire with ammo left sets lookup slot 6 and starts task 3; with no
                            // ammo it starts task 1 instead.
                            if (FrameList.lookup[12] > 0) {
                                FrameList.lookup[6] = 2;
                                hero.startTask(3);
                            } else {
                                hero.startTask(1);
                            }
                        } else if (keyCode == KEY_STAR) {
                            keyCode = 0;
                            hero.startTask(2);
                            hero.startTask(23);
                        }
                        // The first press toward a new direction only turns the hero; the next one
                        // moves one step, and movement keys are not cleared, so holding one keeps
                        // walking.
                        if (hero.moving == 0) {
                            if (keyCode == KEY_NUM0) {
                                keyCode = 0;
                                hero.startTask(12);
                            } else if (keyCode == KEY_NUM2 || keyCode == KEY_NUM3 || keyCode == -1) {
                                if (hero.dir != 2) {
                                    hero.dir = 2;
                                    hero.updateFrames();
                                } else {
                                    hero.steps = 1;
                                    hero.tryMove(2);
                                }
                            } else if (keyCode == KEY_NUM6 || keyCode == KEY_NUM9 || keyCode == -4) {
                                if (hero.dir != 1) {
                                    hero.dir = 1;
                                    hero.updateFrames();
                                } else {
                                    hero.steps = 1;
                                    hero.tryMove(1);
                                }
                            } else if (keyCode == KEY_NUM7 || keyCode == KEY_NUM8 || keyCode == -2) {
                                if (hero.dir != 0) {
                                    hero.dir = 0;
                                    hero.updateFrames();
                                } else {
                                    hero.steps = 1;
                                    hero.tryMove(0);
                                }
                            } else if (keyCode == KEY_NUM1 || keyCode == KEY_NUM4 || keyCode == -3) {
                                if (hero.dir != 3) {
                                    hero.dir = 3;
                                    hero.updateFrames();
                                } else {
                                    hero.steps = 1;
                                    hero.tryMove(3);
                                }
                            }
                        }
                    } else if (keyCode == KEY_NUM5 || keyCode == -5) {
                        keyCode = 0;
                        byte chance = 0;
                        // Aim level 5 always hits, levels 2 to 4 use the weapon's stored chance,
                        // and level 1 uses chance 0, which still hits when the roll is 0.
                        if (aimLevel == 5) {
                            chance = 100;
                        } else if (aimLevel > 1) {
                            chance = weaponStats[4 + FrameList.lookup[11] * 8 + aimLevel - 2];
                        }
                        // The roll is 0 to 99 and hits when it is at or below chance, so chance 60
                        // hits on 61 of the 100 values.
                        if (Math.abs(new Random().nextInt() % 100) <= chance) {
                            hero.startTask(4);
                        } else {
                            hero.startTask(9);
                        }
                    } else if (keyCode == KEY_NUM3 || keyCode == KEY_NUM8 || keyCode == -1 || keyCode == -2) {
                        keyCode = 0;
                        hero.startTask(11);
                    } else if (keyCode == -7) {
                        keyCode = 0;
                        hero.startTask(10);
                    }
                }
                // Code -6 pauses into the in-game menu with the music stopped; KEY_POUND opens the
                // map.
                if (keyCode == -6) {
                    keyCode = 0;
                    stopSound();
                    titleIndex = 27;
                    menuId = 4;
                    menuSelection = 0;
                    needsRepaint = true;
                    state = 4;
                } else if (keyCode == KEY_POUND) {
                    keyCode = 0;
                    state = 13;
                }
                return;
            case 7:
            case 9:
            case 15:
            case 16:
            case 17:
            case 19:
            case 20:
            case 24:
            case 26:
            case 31:
                if (keyCode == KEY_NUM8 || keyCode == -2) {
                    keyCode = 0;
                    // While the text is still being revealed, the first press shows the rest of the page.
                    if (state == 15 || state == 16 || state == 17 && !missionStarted) {
                        // limit is how far the reveal has got; any running reveal is moved to end
                        // exactly at the current page's first character, and the press is ignored
                        // if the reveal had not reached that character.
                        int limit = lineStarts[lineStarts.length - 1] - textScroll;
                        short pageStart = lineStarts[pageBreaks[currentPage]];
                        if (textScroll > 0) {
                            textScroll = lineStarts[lineStarts.length - 1] - pageStart;
                        }
                        if (limit < pageStart) {
                            return;
                        }
                    }
                    if (currentPage < pageCount) {
                        // In state 26 paging stays inside one section of the text, so it will not
                        // move onto a page where a 'p' marker starts.
                        if (state == 26) {
                            int i = lineStarts.length;
                            while (--i >= 0) {
                                if (findMarkerPage(i) == currentPage + 1) {
                                    return;
                                }
                            }
                        }
                        currentPage++;
                        needsRepaint = true;
                    }
                    // Reaching the last briefing page sets timer to 0, which shows and enables the
                    // continue soft key.
                    if (state == 15 && currentPage == pageCount) {
                        timer = 0;
                    }
                } else if (keyCode == KEY_NUM2 || keyCode == -1) {
                    keyCode = 0;
                    if (currentPage > 0) {
                        if (state == 26) {
                            for (int i = 0; i < lineStarts.length; i++) {
                                if (findMarkerPage(i) == currentPage) {
                                    return;
                                }
                            }
                        }
                        currentPage--;
                        needsRepaint = true;
                    }
                } else if (keyCode == -6) {
                    keyCode = 0;
                    needsRepaint = true;
                    switch (state) {
                        case 7:
                        case 20:
                            state = 4;
                            titleIndex = 27;
                            break;
                        case 9:
                        case 26:
                            state = previousState;
                            break;
                        case 15:
                            // Starting a mission: save the weapon list, refill all ammo, select
                            // weapon 1, and build the second mission screen from entry 2m + 1.
                            if (timer == 0) {
                                savedWeapons = menus[5];
                                int weapon = 9;
                                while (--weapon >= 0) {
                                    ammo[weapon] = weaponStats[8 * weapon + 0];
                                }
                                FrameList.lookup[11] = 1;
                                updateWeapon();
                                messageScroll = 0;
                                mapViewed = false;
                                int offset = (mission << 1) + 1;
                                int length = missionOffsets[offset + 1] - missionOffsets[offset];
                                // If this level was finished before, its previous rank text is
                                // appended after two line breaks.
                                byte rank = ranks[(episode - 1) / 2 * 4 + mission];
                                if (rank > 0) {
                                    int rankLength = textOffsets[rank + 1] - textOffsets[rank];
                                    composedText = new byte[length + 4 + rankLength];
                                    System.arraycopy(missionTexts, missionOffsets[offset], composedText, 0, length);
                                    // Two line breaks (254 'n') between the briefing and the previous rank.
                                    composedText[length] = -2;
                                    composedText[length + 1] = 110;
                                    composedText[length + 2] = -2;
                                    composedText[length + 3] = 110;
                                    System.arraycopy(texts, textOffsets[rank], composedText, length + 4, rankLength);
                                    layoutText(composedText, 0, length + 4 + rankLength, 108, 114);
                                    textScroll = length + 4 + rankLength;
                                } else {
                                    composedText = new byte[length];
                                    System.arraycopy(missionTexts, missionOffsets[offset], composedText, 0, length);
                                    layoutText(composedText, 0, length, 108, 114);
                                    textScroll = length;
                                }
                                state = 17;
                                titleIndex = 28;
                            }
                            break;
                        case 16:
                            // After the debriefing weapon 5 is taken away; once all 8 levels are
                            // unlocked, a new non-zero lowest rank shows text 4 + bestRank (state
                            // 19), then text 48 (state 31).
                            removeWeapon(5);
                            if (unlockedCount >= 8) {
                                int previous = bestRank;
                                bestRank = 44;
                                int i = 8;
                                while (--i >= 0) {
                                    if (ranks[i] < bestRank) {
                                        bestRank = ranks[i];
                                    }
                                }
                                if (bestRank != previous && bestRank != 0) {
                                    layoutText(texts, textOffsets[4 + bestRank], textOffsets[4 + bestRank + 1], 108, 114);
                                    state = 19;
                                } else {
                                    menuId = 0;
                                    menuSelection = 0;
                                    state = 4;
                                }
                            } else {
                                menuId = 0;
                                menuSelection = 0;
                                state = 4;
                            }
                            textScroll = 0;
                            break;
                        case 17:
                            // The first mission shows the button help (state 12) before play; a
                            // screen opened from the pause menu after the mission began returns to
                            // that menu.
                            if (!introSeen) {
                                introSeen = true;
                                state = 12;
                                timer = 10;
                            } else if (!missionStarted) {
                                state = 5;
                                timer = 10;
                            } else {
                                state = 4;
                                titleIndex = 27;
                            }
                            missionStarted = true;
                            textScroll = 0;
                            break;
                        case 19:
                            needsRepaint = true;
                            layoutText(texts, textOffsets[48], textOffsets[49], 108, 114);
                            state = 31;
                            return;
                        case 24:
                            menuSelection = mission;
                            menuId = 7;
                            titleIndex = 22;
                            state = 4;
                            break;
                        case 31:
                            menuId = 0;
                            menuSelection = 0;
                            state = 4;
                            return;
                        default:
                            break;
                    }
                } else if (keyCode == -7) {
                    keyCode = 0;
                    needsRepaint = true;
                    switch (state) {
                        case 15:
                            // Code -7 on the briefing returns to the level list; menuId is still 7
                            // from the selection.
                            state = 4;
                            titleIndex = 22;
                            textScroll = 0;
                            return;
                        case 17:
                            if (!missionStarted) {
                                layoutText(missionTexts, missionOffsets[mission << 1], missionOffsets[(mission << 1) + 1], 108, 114);
                                state = 15;
                                textScroll = missionOffsets[(mission << 1) + 1] - missionOffsets[mission << 1];
                                titleIndex = 23;
                            }
                            break;
                        default:
                            break;
                    }
                }
                return;
            case 10:
                if (keyCode == -6) {
                    keyCode = 0;
                    // The results text is five fixed pieces, texts 32 to 36, with four counters
                    // placed between them and the rank text after them.
                    int fixedLength = textOffsets[33] - textOffsets[32] + textOffsets[34] - textOffsets[33]
                            + textOffsets[35] - textOffsets[34] + textOffsets[36] - textOffsets[35]
                            + textOffsets[37] - textOffsets[36];
                    int rank;
                    // Rank text 40 needs lookup slot 36 at 0, slot 43 at least slot 35, and slot
                    // 37 at 0; slot 36 at 0 otherwise gives 39; slot 39 / slot 36 below 2 gives
                    // 37; anything else gives 38.
                    if (FrameList.lookup[36] == 0) {
                        if (FrameList.lookup[43] >= FrameList.lookup[35] && FrameList.lookup[37] == 0) {
                            rank = 40;
                        } else {
                            rank = 39;
                        }
                    } else if (FrameList.lookup[36] > 0 && FrameList.lookup[39] / FrameList.lookup[36] < 2) {
                        rank = 37;
                    } else {
                        rank = 38;
                    }
                    ranks[(episode - 1) / 2 * 4 + mission] = (byte) rank;
                    short rankStart = textOffsets[rank];
                    short rankEnd = textOffsets[rank + 1];
                    int total = fixedLength + (rankEnd - rankStart);
                    // Each counter takes one glyph below 10 and two otherwise, so counters must
                    // stay within 0 to 99.
                    if (FrameList.lookup[36] < 10) {
                        total++;
                    } else {
                        total += 2;
                    }
                    if (FrameList.lookup[35] < 10) {
                        total++;
                    } else {
                        total += 2;
                    }
                    if (FrameList.lookup[43] < 10) {
                        total++;
                    } else {
                        total += 2;
                    }
                    if (FrameList.lookup[37] < 10) {
                        total++;
                    } else {
                        total += 2;
                    }
                    composedText = new byte[total];
                    int pos = 0;
                    int part = textOffsets[33] - textOffsets[32];
                    System.arraycopy(texts, textOffsets[32], composedText, pos, part);
                    pos += part;
                    byte value = FrameList.lookup[36];
                    if (value < 10) {
                        composedText[pos++] = (byte) (digitBase - value);
                    } else {
                        // Two-digit values split into tens and units, so 23 becomes glyphs
                        // digitBase - 2 and digitBase - 3.
                        composedText[pos++] = (byte) (digitBase - value / 10);
                        composedText[pos++] = (byte) (digitBase - value % 10);
                    }
                    part = textOffsets[34] - textOffsets[33];
                    System.arraycopy(texts, textOffsets[33], composedText, pos, part);
                    pos += part;
                    value = FrameList.lookup[35];
                    if (value < 10) {
                        composedText[pos++] = (byte) (digitBase - value);
                    } else {
                        composedText[pos++] = (byte) (digitBase - value / 10);
                        composedText[pos++] = (byte) (digitBase - value % 10);
                    }
                    part = textOffsets[35] - textOffsets[34];
                    System.arraycopy(texts, textOffsets[34], composedText, pos, part);
                    pos += part;
                    value = FrameList.lookup[43];
                    if (value < 10) {
                        composedText[pos++] = (byte) (digitBase - value);
                    } else {
                        composedText[pos++] = (byte) (digitBase - value / 10);
                        composedText[pos++] = (byte) (digitBase - value % 10);
                    }
                    part = textOffsets[36] - textOffsets[35];
                    System.arraycopy(texts, textOffsets[35], composedText, pos, part);
                    pos += part;
                    value = FrameList.lookup[37];
                    if (value < 10) {
                        composedText[pos++] = (byte) (digitBase - value);
                    } else {
                        composedText[pos++] = (byte) (digitBase - value / 10);
                        composedText[pos++] = (byte) (digitBase - value % 10);
                    }
                    part = textOffsets[37] - textOffsets[36];
                    System.arraycopy(texts, textOffsets[36], composedText, pos, part);
                    System.arraycopy(texts, rankStart, composedText, pos + part, rankEnd - rankStart);
                    textScroll = total;
                    layoutText(composedText, 0, total, 108, 114);
                    // Unlocks the following level: episode 1 mission 0 becomes global level 2,
                    // raising unlockedCount to 2, then mission 1 puts the list cursor on it.
                    mission += 2;
                    mission = (episode - 1) / 2 * 4 + mission;
                    if (mission > unlockedCount && mission <= 8) {
                        unlockedCount = mission;
                        rebuildLevelList();
                    }
                    if (mission <= 8) {
                        mission--;
                    } else {
                        mission -= 2;
                    }
                    saveProgress();
                    state = 16;
                    needsRepaint = true;
                    playSound(0, 0);
                    titleIndex = 31;
                }
                break;
            case 11:
                if (keyCode == -6) {
                    keyCode = 0;
                    // After a failed mission the weapon list is restored and mission becomes a
                    // global index again, as on quit.
                    menus[5] = savedWeapons;
                    mission += (episode - 1) / 2 * 4;
                    menuId = 0;
                    menuSelection = 0;
                    state = 4;
                    playSound(0, 0);
                }
                break;
            case 12:
                if (keyCode == -6) {
                    keyCode = 0;
                    state = 5;
                }
                break;
            case 13:
                // On the map, -7, 5 or # returns to play, and -6 opens the legend (state 18).
                if (keyCode == -7 || keyCode == KEY_NUM5 || keyCode == KEY_POUND) {
                    keyCode = 0;
                    state = 5;
                } else if (keyCode == -6) {
                    keyCode = 0;
                    state = 18;
                    needsRepaint = true;
                }
                return;
            case 18:
                if (keyCode == -6) {
                    keyCode = 0;
                    state = 13;
                }
                return;
            default:
                break;
        }
    }

    protected final void stopThread() {
        // Only sets the stop flag; the frame already queued still runs and then does not re-queue.
        if (thread != null) {
            stopped = true;
            thread = null;
        }
    }

    /**
     * Draws the frame and the heading; 128 - w >> 1 centers because subtraction binds before the
     * shift, so a 40-pixel title lands at x 44.
     */
    private static final void drawBackground(Graphics graphics) {
        graphics.setColor(-12824496);
        graphics.fillRect(0, 0, 128, 160);
        graphics.setColor(-16777216);
        graphics.fillRect(0, 20, 128, 104);
        for (int y = 0; y <= 40; y += 3) {
            graphics.fillRect(0, y, 128, 2);
            graphics.fillRect(0, 160 - y - 1, 128, 2);
        }
        for (int x = 127; x > 0; x -= 3) {
            graphics.fillRect(x, 0, 2, 160);
        }
        graphics.setColor(-16777216);
        graphics.fillRect(6, 8, 116, 128);
        graphics.setColor(-8219757);
        graphics.drawLine(7, 8, 120, 8);
        graphics.drawLine(8, 7, 13, 7);
        graphics.drawLine(119, 7, 114, 7);
        graphics.fillRect(7, 9, 2, 5);
        graphics.fillRect(119, 9, 2, 5);
        graphics.drawLine(7, 134, 120, 134);
        graphics.drawLine(8, 135, 13, 135);
        graphics.drawLine(119, 135, 114, 135);
        graphics.fillRect(7, 129, 2, 5);
        graphics.fillRect(119, 129, 2, 5);
        // The main menu shows the logo and text 26; screens 9, 19, 31 and the language menu have
        // no heading.
        if (state == 4 && menuId == 0) {
            short start = textOffsets[26];
            short end = textOffsets[27];
            graphics.drawImage(logoImage, 38, 12, 20);
            drawPage(graphics, texts, start, end, 128 - measureText(texts, start, end) >> 1, 18);
        } else if (state != 9 && state != 19 && state != 31 && menuId != 6) {
            short start = textOffsets[titleIndex];
            short end = textOffsets[titleIndex + 1];
            drawPage(graphics, texts, start, end, 128 - measureText(texts, start, end) + 1 >> 1, lineHeight);
        }
    }

    private static final void drawHud(Graphics graphics) {
        // Bar width is lookup slot 1 times 7 pixels in a 21-pixel slot, so three units fill it and
        // the rest is painted black.
        healthWidth = FrameList.lookup[1] * 7;
        graphics.setColor(-80639);
        graphics.fillRect(22, 4, healthWidth, 6);
        graphics.setColor(-16777216);
        graphics.drawImage(blackImage, 0, 147, 20);
        graphics.fillRect(22 + healthWidth, 4, 21 - healthWidth, 6);
        if (messageScroll > 0) {
            // The ticker is drawn before the HUD image so the image covers its ends; its x is 16 -
            // width + messageScroll, so a 50-pixel message starts at 112 and leaves at -34.
            drawPage(graphics, missionTexts, messageStart, messageEnd, 16 - messageWidth + messageScroll, 149);
        }
        graphics.drawImage(hudImage, 0, 0, 20);
        // The alert square blinks while the timer counts down, then stays on once it rests at an
        // even value.
        if ((timer & 1) == 0) {
            graphics.setColor(alertColor);
            graphics.fillRect(3, 4, 8, 6);
        }
        graphics.setColor(-7691613);
        graphics.fillRect(iconX, iconY, iconWidth, iconHeight);
        graphics.drawImage(weaponIcons[weaponIcon], iconX, iconY, 20);
        byte count = FrameList.lookup[12];
        // Ammo is drawn right-aligned at x 116, with the tens digit placed one space width plus 2
        // further left.
        if (count <= 9) {
            drawGlyph(graphics, digitBase - count, 116, 2);
        } else {
            drawGlyph(graphics, digitBase - count / 10, 116 - spaceWidth - 2, 2);
            drawGlyph(graphics, digitBase - count % 10, 116, 2);
        }
    }

    protected void paint(Graphics graphics) {
        try {
            switch (state) {
                case 1:
                case 2:
                    graphics.setColor(-16777216);
                    graphics.fillRect(0, 0, 128, 160);
                    drawText(graphics, texts, 0, 160 - textHeight >> 1);
                    return;
                case 3:
                    if (logoImage != null) {
                        graphics.setColor(-16777216);
                        graphics.fillRect(0, 0, 128, 160);
                        graphics.drawImage(logoImage, 38, 12, 20);
                        short start = textOffsets[5];
                        short end = textOffsets[6];
                        drawPage(graphics, texts, start, end, 128 - measureText(texts, start, end) >> 1, 80);
                    }
                    return;
                case 4: {
                    if (resumeMusic) {
                        resumeMusic = false;
                        // The theme is not restarted on the in-game pause menu.
                        if (menuId != 4) {
                            playSound(0, 0);
                        }
                    }
                    int length = menus[menuId].length;
                    if (needsRepaint) {
                        drawBackground(graphics);
                        needsRepaint = false;
                    }
                    int first = 0;
                    int visible;
                    int top;
                    // Weapon rows are two lines tall; the main menu uses 1.5-line rows below the
                    // logo, and the other menus use 1.5-line rows too.
                    if (menuId == 5) {
                        visible = Math.min(114 / (lineHeight << 1), length);
                        top = (114 - (lineHeight * visible << 1) >> 1) + 20;
                        graphics.setColor(-16777216);
                        graphics.fillRect(0, top - 2, 128, (visible * lineHeight << 1) + 3);
                        graphics.setColor(-15064028);
                        graphics.fillRect(10, top - 2, 108, (visible * lineHeight << 1) + 3);
                    } else if (menuId == 0) {
                        visible = Math.min(104 / (3 * lineHeight >> 1), length);
                        top = (124 - (3 * lineHeight * visible >> 1) >> 1) + 20;
                        graphics.setColor(-15064028);
                        graphics.fillRect(10, top - 2, 108, (visible * lineHeight * 3 >> 1) + 1);
                    } else {
                        visible = Math.min((124 - lineHeight) / (3 * lineHeight >> 1), length);
                        top = (114 - (3 * lineHeight * visible >> 1) >> 1) + 20;
                        graphics.setColor(-15064028);
                        graphics.fillRect(10, top, 108, (visible * lineHeight * 3 >> 1) - 4);
                    }
                    // When not every row fits, a scroll mark is drawn and the window is centered
                    // on the selection and clamped: nine rows with six visible and selection 8
                    // give first 3.
                    if (visible < length) {
                        graphics.setColor(-1);
                        graphics.drawLine(64, 144, 64, 144);
                        graphics.drawLine(63, 145, 65, 145);
                        graphics.drawLine(62, 146, 66, 146);
                        graphics.drawLine(62, 148, 66, 148);
                        graphics.drawLine(63, 149, 65, 149);
                        graphics.drawLine(64, 149, 64, 150);
                        first = menuSelection - (visible >> 1);
                        if (first < 0) {
                            first = 0;
                        } else if (first + visible >= length) {
                            first = length - visible;
                        }
                    }
                    if (menuId == 5) {
                        int row = visible;
                        while (--row >= 0) {
                            if (row + first == menuSelection) {
                                graphics.setColor(-5898241);
                            } else {
                                graphics.setColor(-7691613);
                            }
                            byte weapon = menus[menuId][row + first];
                            byte icon = weaponStats[weapon * 8 + 7];
                            byte iconW = weaponIconSizes[icon << 1];
                            byte iconH = weaponIconSizes[(icon << 1) + 1];
                            graphics.fillRect(22 - (iconW >> 1), top + (row * lineHeight << 1) + lineHeight - (iconH >> 1), iconW, iconH);
                            graphics.drawImage(weaponIcons[icon], 22 - (iconW >> 1), top + (row * lineHeight << 1) + lineHeight - (iconH >> 1), 20);
                            // Each weapon name is laid out in an 84-pixel box two lines high,
                            // overwriting the shared layout state, then centered vertically on its
                            // row.
                            layoutText(texts, textOffsets[56 + weapon], textOffsets[56 + weapon + 1], 84, lineHeight << 1);
                            int height = takeTextHeight();
                            drawText(graphics, texts, 34, top + (row * lineHeight << 1) + lineHeight - (height >> 1));
                        }
                    } else {
                        int row = visible;
                        while (--row >= 0) {
                            byte item = menus[menuId][row + first];
                            short start = textOffsets[item];
                            short end = textOffsets[item + 1];
                            drawPage(graphics, texts, start, end, 128 - measureText(texts, start, end) + 1 >> 1, top + (row * lineHeight * 3 >> 1));
                        }
                    }
                    graphics.setColor(-10962246);
                    int y;
                    if (menuId == 5) {
                        // Draws a line above and below the selected row.
                        y = top + ((menuSelection - first) * lineHeight << 1);
                        graphics.drawLine(11, y + (lineHeight << 1), 116, y + (lineHeight << 1));
                    } else {
                        y = top + ((menuSelection - first) * lineHeight * 3 >> 1);
                        graphics.drawLine(11, y + lineHeight, 116, y + lineHeight);
                    }
                    graphics.drawLine(11, y, 116, y);
                    if (menuId != 7 && menuId != 5 && menuId != 4) {
                        drawSoftKeys(graphics, 0, -1);
                        return;
                    }
                    drawSoftKeys(graphics, 0, 1);
                    return;
                }
                case 5:
                    LevelEngine.renderView(graphics);
                    drawHud(graphics);
                    // Aim marks light one by one: state 2 lights the top mark, 3 adds the right, 4
                    // the bottom, and 5 the left; the right soft key shows icon 1 while aiming.
                    aimState = FrameList.lookup[8];
                    if (aimState > 0) {
                        graphics.setColor(aimState == 1 ? -11579569 : -5898241);
                        graphics.fillRect(63, 71, 3, 4);
                        graphics.setColor(aimState < 3 ? -11579569 : -5898241);
                        graphics.fillRect(70, 79, 4, 3);
                        graphics.setColor(aimState < 4 ? -11579569 : -5898241);
                        graphics.fillRect(63, 86, 3, 4);
                        graphics.setColor(aimState < 5 ? -11579569 : -5898241);
                        graphics.fillRect(55, 79, 4, 3);
                        graphics.drawImage(crosshairImage, 54, 70, 20);
                        if (messageScroll > 0) {
                            drawSoftKeys(graphics, 3, 1);
                            return;
                        }
                        drawSoftKeys(graphics, 2, 1);
                        return;
                    }
                    if (messageScroll > 0) {
                        drawSoftKeys(graphics, 3, -1);
                        return;
                    }
                    drawSoftKeys(graphics, 2, -1);
                    return;
                case 7:
                case 9:
                case 15:
                case 16:
                case 17:
                case 19:
                case 20:
                case 24:
                case 26:
                case 31:
                    drawBackground(graphics);
                    graphics.setColor(-1);
                    // Up and down marks show when there are earlier or later pages, hidden in
                    // state 26 where paging stops at section edges.
                    if (currentPage > 0) {
                        boolean showUp = true;
                        if (state == 26) {
                            for (int i = 0; i < lineStarts.length; i++) {
                                if (findMarkerPage(i) == currentPage) {
                                    showUp = false;
                                    break;
                                }
                            }
                        }
                        if (showUp) {
                            graphics.drawLine(64, 144, 64, 144);
                            graphics.drawLine(63, 145, 65, 145);
                            graphics.drawLine(62, 146, 66, 146);
                        }
                    }
                    if (currentPage < pageCount) {
                        boolean showDown = true;
                        if (state == 26) {
                            int i = lineStarts.length;
                            while (--i >= 0) {
                                if (findMarkerPage(i) == currentPage + 1) {
                                    showDown = false;
                                    break;
                                }
                            }
                        }
                        if (showDown) {
                            graphics.drawLine(62, 148, 66, 148);
                            graphics.drawLine(63, 149, 65, 149);
                            graphics.drawLine(64, 149, 64, 150);
                        }
                    }
                    switch (state) {
                        case 7:
                        case 19:
                        case 24:
                        case 26:
                        case 31:
                            drawText(graphics, texts, 10, 20);
                            drawSoftKeys(graphics, 0, -1);
                            return;
                        case 9:
                            drawText(graphics, missionTexts, 10, 20);
                            drawSoftKeys(graphics, 0, -1);
                            return;
                        case 15:
                            drawText(graphics, missionTexts, 10, 20);
                            // The continue key shows only once timer is 0 or more, which paging to
                            // the last briefing page or a one-page briefing makes true.
                            if (timer >= 0) {
                                drawSoftKeys(graphics, 0, 1);
                                return;
                            }
                            drawSoftKeys(graphics, -1, 1);
                            return;
                        case 16:
                        case 20:
                            drawText(graphics, composedText, 10, 20);
                            drawSoftKeys(graphics, 0, -1);
                            return;
                        case 17:
                            if (missionStarted) {
                                drawText(graphics, missionTexts, 10, 20);
                                drawSoftKeys(graphics, 0, -1);
                                return;
                            }
                            drawText(graphics, composedText, 10, 20);
                            if (timer >= 0) {
                                drawSoftKeys(graphics, 0, 1);
                                return;
                            }
                            drawSoftKeys(graphics, -1, 1);
                            return;
                        default:
                            return;
                    }
                case 8:
                    drawText(graphics, texts, 10, 20);
                    return;
                case 10:
                case 11:
                    LevelEngine.renderView(graphics);
                    drawHud(graphics);
                    if (state == 10) {
                        // Mission outcome overlay with anchor 17 (TOP | HCENTER): text 21 for
                        // state 10 and text 25 for state 11.
                        drawButton(graphics, 21, 64, 80, 17);
                    } else {
                        drawButton(graphics, 25, 64, 80, 17);
                    }
                    graphics.drawImage(blackImage, 0, 147, 20);
                    drawSoftKeys(graphics, 0, -1);
                    return;
                case 12:
                    LevelEngine.renderView(graphics);
                    drawHud(graphics);
                    // Button help labels pinned to the four corners with anchors 20, 24, 36 and
                    // 40.
                    drawButton(graphics, 12, 0, 15, 20);
                    drawButton(graphics, 13, 0, 14 + lineHeight + 5, 20);
                    drawButton(graphics, 15, 128, 15, 24);
                    drawButton(graphics, 14, 128, 14 + lineHeight + 5, 24);
                    drawButton(graphics, 10, 0, 143, 36);
                    drawButton(graphics, 11, 128, 143, 40);
                    drawSoftKeys(graphics, 0, -1);
                    break;
                case 13:
                    LevelEngine.renderMap(graphics);
                    drawSoftKeys(graphics, 2, 0);
                    return;
                case 18: {
                    // Map legend: tile images from index 4 onward, each paired with text 49 + i
                    // and centered as a block.
                    int count = LevelEngine.tileImages.length - 4;
                    int widest = 0;
                    int i = count;
                    while (--i >= 0) {
                        int width = measureText(texts, textOffsets[49 + i], textOffsets[50 + i]);
                        if (width > widest) {
                            widest = width;
                        }
                    }
                    widest += 4;
                    int x = 128 - widest >> 1;
                    graphics.setColor(-16777216);
                    graphics.fillRect(0, 0, 128, 160);
                    int y = 160 - count * lineHeight >> 1;
                    int row = 0;
                    while (row < count) {
                        graphics.drawImage(LevelEngine.tileImages[4 + row], x, y + (lineHeight - 2 >> 1), 20);
                        drawPage(graphics, texts, textOffsets[49 + row], textOffsets[50 + row], x + 4, y);
                        row++;
                        y += lineHeight;
                    }
                    drawSoftKeys(graphics, 0, -1);
                    return;
                }
                case 25: {
                    graphics.setColor(-16777216);
                    graphics.fillRect(0, 0, 128, 160);
                    short start = textOffsets[47];
                    short end = textOffsets[48];
                    // Language confirmation screen: text 47 near the bottom, with the logo and
                    // title above.
                    drawPage(graphics, texts, start, end, 128 - measureText(texts, start, end) >> 1, 160 - (lineHeight * 3 >> 1));
                    graphics.drawImage(logoImage, 38, 12, 20);
                    short titleStart = textOffsets[26];
                    short titleEnd = textOffsets[27];
                    drawPage(graphics, texts, titleStart, titleEnd, 128 - measureText(texts, titleStart, titleEnd) >> 1, 18);
                    return;
                }
                case 28: {
                    LevelEngine.renderView(graphics);
                    // Cutscene framing: bars at top and bottom, a dark line every 4 pixels over
                    // the view, and the four corner pieces.
                    graphics.setColor(-12303292);
                    graphics.fillRect(0, 0, 128, 16);
                    graphics.fillRect(0, 144, 128, 16);
                    graphics.setColor(-16777216);
                    int y = 143;
                    while (true) {
                        y -= 4;
                        if (y < 16) {
                            break;
                        }
                        graphics.fillRect(0, y, 128, 1);
                    }
                    graphics.drawImage(frameCorners[0], 0, 16, 20);
                    graphics.drawImage(frameCorners[1], 128, 16, 24);
                    graphics.drawImage(frameCorners[2], 0, 144, 36);
                    graphics.drawImage(frameCorners[3], 128, 144, 40);
                    return;
                }
                case 32: {
                    short start = textOffsets[5];
                    short end = textOffsets[6];
                    int width = measureText(texts, start, end);
                    graphics.setColor(-16777216);
                    graphics.fillRect((128 - width >> 1) - 2, 78, width + 4, lineHeight + 4);
                    graphics.setColor(-1);
                    graphics.drawRect((128 - width >> 1) - 2, 78, width + 3, lineHeight + 3);
                    drawPage(graphics, texts, start, end, 128 - width >> 1, 80);
                    // timer steps through 0 to 3, decreasing by one each frame.
                    timer = (timer + 3) % 4;
                    return;
                }
                default:
                    return;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Lays out the text full-screen, boxes it with a 1-pixel border, and returns its height; it
     * replaces the shared layout, so any text screen must be laid out again afterward.
     */
    private static final int drawButton(Graphics graphics, int textIndex, int x, int y, int anchor) {
        layoutText(texts, textOffsets[textIndex], textOffsets[textIndex + 1], 128, 160);
        int height = takeTextHeight();
        // HCENTER and RIGHT move x left by half or all of the box width, and BOTTOM moves y up by
        // its height.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= (maxLineWidth >> 1) + 1 + 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= maxLineWidth + 2 + 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height + 2 + 2;
        }
        graphics.setColor(-16777216);
        graphics.fillRect(x, y, maxLineWidth + 2, height + 2);
        graphics.setColor(-1);
        graphics.drawRect(x, y, maxLineWidth + 2, height + 2);
        drawText(graphics, texts, x + 1 + 1, y + 1);
        return height;
    }

    private static final void drawSoftKeys(Graphics graphics, int left, int right) {
        // A negative index leaves that soft key empty.
        if (left >= 0) {
            graphics.drawImage(softKeyIcons[left], 0, 144, 20);
        }
        if (right >= 0) {
            graphics.drawImage(softKeyIcons[right], 112, 144, 20);
        }
    }

    private static final void addWeapon(int item) {
        // Appends the id to the weapon list unless it is already there.
        byte[] current = menus[5];
        int i = current.length;
        while (--i >= 0) {
            if (current[i] == item) {
                return;
            }
        }
        menus[5] = new byte[current.length + 1];
        System.arraycopy(current, 0, menus[5], 0, current.length);
        menus[5][current.length] = (byte) item;
    }

    private static final void removeWeapon(int item) {
        // Removes one matching id and falls back to weapon 1; if the id is absent the list is
        // unchanged.
        byte[] current = menus[5];
        int i = current.length;
        while (--i >= 0) {
            if (current[i] != item) {
                continue;
            }
            menus[5] = new byte[current.length - 1];
            System.arraycopy(current, 0, menus[5], 0, i);
            System.arraycopy(current, i + 1, menus[5], i, current.length - 1 - i);
            FrameList.lookup[11] = 1;
            updateWeapon();
            break;
        }
    }

    /**
     * Script events: 255 fails the mission and 254 completes it, 253 handles an alert change, 252
     * toggles the cutscene frame, 244 removes weapon 5, and 245 to 251 add weapons 8 down to 2;
     * lower codes show mission text.
     */
    protected static final void handleEvent(int event) {
        if (event == 255) {
            LevelEngine.mode = 0;
            state = 11;
        } else if (event == 254) {
            state = 10;
        } else if (event == 253) {
            byte alert = FrameList.lookup[0];
            int previous = alertColor;
            // At alert 2 lookup slot 37 counts up, capped at 99 so the results screen can print it
            // in two digits.
            if (alert == 2 && FrameList.lookup[37] < 99) {
                FrameList.lookup[37]++;
            }
            alertColor = alertColors[alert];
            timer = 10;
            // The music changes only when the alert color changes.
            if (alertColor != previous) {
                playSound(alert + 1, 0);
            }
            if (alert == 2) {
                FrameList.lookup[9] = 4;
            } else if (FrameList.lookup[20] == 0) {
                FrameList.lookup[9] = 3;
            } else {
                FrameList.lookup[9] = 2;
            }
            LevelEngine.actors[0].startTask(15);
        } else if (event == 252) {
            if (state == 28) {
                mapViewed = true;
                state = 5;
            } else {
                state = 28;
            }
        } else if (event == 244) {
            removeWeapon(5);
        } else if (event > 244) {
            // Event 251 adds weapon 2 and event 245 adds weapon 8.
            addWeapon(251 - event + 2);
        } else if (event < messageLimits[episode - 1 >> 1]) {
            short start = missionOffsets[event + 8];
            if (messageScroll > 0 && start == messageStart) {
                return;
            }
            messageStart = start;
            messageEnd = missionOffsets[event + 8 + 1];
            messageWidth = measureText(missionTexts, messageStart, messageEnd);
            messageScroll = messageWidth + 128 - 32;
        } else if (event < 128) {
            keyCode = 0;
            layoutText(missionTexts, missionOffsets[event + 8], missionOffsets[event + 8 + 1], 108, 114);
            previousState = state;
            state = 9;
        } else {
            keyCode = 0;
            // Events 128 and up open text 30 at marker event - 128 in the section-limited state
            // 26.
            layoutText(texts, textOffsets[30], textOffsets[31], 108, 114);
            currentPage = findMarkerPage(event - 128);
            previousState = state;
            state = 26;
            needsRepaint = true;
            titleIndex = 29;
        }
    }

    // Returns the page on which the given page marker (254 'p') of the laid-out text appears.
    private static final int findMarkerPage(int marker) {
        // Counts 'p' markers at line starts in texts, not in the laid-out buffer; if the marker is
        // not found, the page of the last line is returned.
        if (marker == 0) {
            return 0;
        }
        int found = 0;
        int page = 0;
        for (int line = 0; line < lineStarts.length - 1; line++) {
            if (line == pageBreaks[page]) {
                page++;
            }
            short start = lineStarts[line];
            if ((texts[start] & 0xff) == 254 && texts[start + 1] == 'p' && ++found == marker) {
                break;
            }
        }
        return page;
    }

    private final void repaintNow() {
        // Paints synchronously, so the loading screen shows before the slow work that follows.
        repaint();
        serviceRepaints();
    }

    private static final void startStage(int stage) {
        mission = stage;
        // Drops the previous level's tasks before loading /s<episode>.dat; mission % 2 picks which
        // of the file's two levels to load.
        LevelEngine.resizeTasks(baseObjectCount);
        try {
            LevelEngine.loadLevel(new StringBuffer().append("/s").append(episode).append(".dat").toString(), mission % 2);
        } catch (Exception e) {
        }
        int i = LevelEngine.tasks.length;
        // Rewinds every task script, then runs the first task's script before the first unit
        // update.
        while (--i >= 0) {
            LevelEngine.tasks[i].cursor = 0;
        }
        alertColor = 0;
        LevelEngine.runScript(-1, LevelEngine.tasks[0]);
        timer = -1;
        LevelEngine.updateUnits();
        state = 5;
        // lookup slot 44 gets the actor count; slots 5 and 45 get one more than the highest index
        // above 2 whose type is in the listed set, and are left unchanged if none matches.
        FrameList.lookup[44] = (byte) LevelEngine.actors.length;
        int actor = LevelEngine.actors.length;
        while (--actor > 2) {
            hero = LevelEngine.actors[actor];
            if (hero.typeIndex == 3 || hero.typeIndex == 9 || hero.typeIndex == 17 || hero.typeIndex == 13 || hero.typeIndex == 15 || hero.typeIndex == 28 || hero.typeIndex == 25) {
                FrameList.lookup[5] = (byte) (actor + 1);
                break;
            }
        }
        actor = LevelEngine.actors.length;
        while (--actor > 2) {
            hero = LevelEngine.actors[actor];
            if (hero.typeIndex == 3 || hero.typeIndex == 9 || hero.typeIndex == 17 || hero.typeIndex == 13 || hero.typeIndex == 15 || hero.typeIndex == 28 || hero.typeIndex == 25
                    || hero.typeIndex == 12) {
                FrameList.lookup[45] = (byte) (actor + 1);
                break;
            }
        }
    }

    protected final void hideNotify() {
        keyCode = 0;
        // Hiding during play opens the pause menu with Resume selected; hiding during loading
        // finishes the load; hiding during a stage entry clears episode and runs the entry again
        // with a fresh load.
        if (state == 5) {
            stopSound();
            titleIndex = 27;
            menuId = 4;
            menuSelection = 1;
            state = 4;
        } else if (state == 32) {
            loadSaveData();
        } else if (state == 3 && previousState == 27) {
            stopSound();
            episode = -1;
            state = 27;
            enterStage();
        }
        // A menu screen restarts its music on the next paint, and every screen redraws fully.
        if (state == 4) {
            resumeMusic = true;
        }
        needsRepaint = true;
    }
}
