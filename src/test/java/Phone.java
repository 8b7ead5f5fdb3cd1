import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator's Headless host, presses its keys and reads what the canvas shows. */
final class Phone {
    static final int SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static final int STAR = 42, POUND = 35;

    /** The number key `n`. */
    static int key(int n) {
        return '0' + n;
    }
    private static String glyphs;

    /** Starts the MIDlet as a phone does, with the record store of the previous run (null: a new phone). */
    static void start(RecordStoreManager store) throws Exception {
        if (GameMidlet.display != null) {
            // An earlier run in this VM: end it; its loop ends at the stop.
            if (!(Boolean) get("stopped") && MIDletBridge.getCurrentMIDlet() instanceof GameMidlet) {
                MIDletBridge.getMIDletAccess().destroyApp(true);
            }
            GameMidlet.display = null;
            Thread.sleep(300);
        }
        // A new run of the MIDlet starts with the class's first values, as in a new VM.
        set("soundOn", true);
        set("introSeen", false);
        set("unlockedCount", -1);
        set("menuSelection", 0);
        set("episode", -1);
        set("state", 0);
        set("missionStarted", false);
        java.util.Arrays.fill((byte[]) get("ranks"), (byte) 0);
        LevelEngine.tasks = new FrameList[0];
        LevelEngine.activeSlot = -1;
        LevelEngine.focusUnit = 0;
        java.util.Arrays.fill(FrameList.lookup, (byte) 0);
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system",
            "GameMidlet", "--propertiesjad", Phone.class.getResource("/game.jad").getPath()});
        if (store != null) {
            ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(store);
        }
        waitFor("state", 1);
    }

    /** Exit, yes, then a new run with the record store the last one saved, in English. */
    static void exitAndRestart() throws Exception {
        RecordStoreManager store = store();
        press(UP, SELECT, UP, SELECT);
        start(store);
        chooseLanguage(0);
    }

    static GameCanvas canvas() {
        return (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** What the canvas paints now. */
    static Image screen() {
        Image image = Image.createImage(128, 160);
        canvas().paint(image.getGraphics());
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** New game on a new phone: instructions, the first mission, its briefing and objectives, the hints, play. */
    static void playFirstMission() throws Exception {
        start(null);
        chooseLanguage(0);
        press(SELECT);
        waitFor("state", 24);
        press(LEFT_SOFT);
        waitFor("menuId", 7);
        press(SELECT);
        waitFor("state", 15);
        press(DOWN, LEFT_SOFT);
        waitFor("state", 17);
        press(DOWN, LEFT_SOFT);
        waitFor("state", 12);
        press(LEFT_SOFT);
        for (int i = 0; i < 400 && LevelEngine.activeSlot < 0; i++) {
            Thread.sleep(25);
        }
        waitFor("state", 5);
    }

    /** Test setup: puts actor `index` on a cell, facing `dir`, between two ticks of the game loop. */
    static void place(final int index, final int col, final int row, final int dir) throws Exception {
        final Object done = new Object();
        synchronized (done) {
            GameMidlet.display.callSerially(new Runnable() {
                public void run() {
                    Actor actor = LevelEngine.actors[index];
                    actor.releaseCells();
                    actor.col = col;
                    actor.row = row;
                    actor.dir = dir;
                    actor.cellIds = new byte[]{(byte) LevelEngine.assignCell(index, col + row * LevelEngine.mapWidth)};
                    actor.updateFrames();
                    synchronized (done) {
                        done.notify();
                    }
                }
            });
            done.wait(2000);
        }
    }

    /** Waits up to `millis` for register `register` to hold `value`. */
    static void waitForRegister(int register, int value, long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; FrameList.lookup[register] != value
                && System.currentTimeMillis() < end;) {
            Thread.sleep(20);
        }
        if (FrameList.lookup[register] != value) {
            throw new AssertionError("register " + register + " stays " + FrameList.lookup[register] + ", not " + value);
        }
    }

    static RecordStoreManager store() {
        return MIDletBridge.getMicroEmulator().getRecordStoreManager();
    }

    /** From a new start: past the splash texts, picks language `index` and waits for the main menu. */
    static void chooseLanguage(int index) throws Exception {
        waitFor("menuId", 6);
        waitFor("state", 4);
        for (int i = 0; i < index; i++) {
            press(DOWN);
        }
        press(SELECT);
        waitFor("menuId", 0);
        waitFor("state", 4);
    }

    static void press(int... keys) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        for (int key : keys) {
            display.keyPressed(key);
            int state = getInt("state");
            if (state != 5 && state != 13 && state != 28) {
                // Held till the game takes it: a release in the same pass would clear it unread.
                for (int i = 0; i < 40 && getInt("keyCode") != key; i++) {
                    Thread.sleep(2);
                }
                for (int i = 0; i < 40 && getInt("keyCode") == key; i++) {
                    Thread.sleep(5);
                }
            }
            display.keyReleased(key);
            Thread.sleep(180);
        }
    }

    /** Holds a key down for `millis`. */
    static void hold(int key, long millis) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(millis);
        display.keyReleased(key);
        Thread.sleep(160);
    }

    static void waitFor(String field, int value) throws Exception {
        for (int i = 0; i < 400 && getInt(field) != value; i++) {
            Thread.sleep(25);
        }
        if (getInt(field) != value) {
            throw new AssertionError(field + " stays " + getInt(field) + ", not " + value);
        }
    }

    static Object get(String field) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    static int getInt(String field) throws Exception {
        return ((Number) get(field)).intValue();
    }

    static void set(String field, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object call(String method, Class<?>[] types, Object... args) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(method, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /** Text `index` of the table the canvas has loaded (texts, textOffsets), as characters. */
    static String text(int index) throws Exception {
        short[] offsets = (short[]) get("textOffsets");
        return decode((byte[]) get("texts"), offsets[index], offsets[index + 1]);
    }

    /** The item in row `row` of the menu on screen. */
    static String item(int row) throws Exception {
        byte[][] menus = (byte[][]) get("menus");
        return text(menus[getInt("menuId")][row]);
    }

    /** Characters to glyph indices: ' ' is 255, '^x' the control pair 254 'x'. */
    static byte[] encode(String s) throws Exception {
        decode(new byte[0], 0, 0);
        byte[] text = new byte[s.length()];
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '^') {
                text[n++] = (byte) 254;
                text[n++] = (byte) s.charAt(++i);
            } else {
                text[n++] = (byte) (c == ' ' ? 255 : glyphs.indexOf(c));
            }
        }
        return java.util.Arrays.copyOf(text, n);
    }

    /** Glyph indices to characters: 255 is a space, 254 'n' a line break, other control pairs are left out. */
    static String decode(byte[] text, int start, int end) throws Exception {
        if (glyphs == null) {
            DataInputStream in = new DataInputStream(Phone.class.getResourceAsStream("/f.dat"));
            in.skipBytes(3);
            glyphs = in.readUTF();
            in.close();
        }
        StringBuilder s = new StringBuilder();
        for (int i = start; i < end; i++) {
            int glyph = text[i] & 0xff;
            if (glyph == 254) {
                s.append(text[++i] == 'n' ? "\n" : "");
            } else {
                s.append(glyph == 255 ? ' ' : glyphs.charAt(glyph));
            }
        }
        return s.toString();
    }
}
