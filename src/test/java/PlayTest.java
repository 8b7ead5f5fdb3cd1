/*
 * Drives the game through the emulated MIDlet as a player would. Each test opens with Phone.start
 * or Phone.playFirstMission, sends key presses, and waits for fields such as state or menuId to
 * reach a value. It then reads game fields, the static LevelEngine and FrameList arrays, or single
 * screen pixels. The colour constants match the placeholder palette MakeResources writes, so one
 * pixel is enough to tell the HUD, the hero and a guard apart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Starting a mission, the briefing, play, the map and the pause menu, through the MIDlet with a player's keys. */
public class PlayTest {
    /**
     * HUD, HERO and GUARD are the MakeResources role colours. HEALTH is checked at (25, 6), inside
     * the gap MakeResources leaves transparent in the HUD strip at columns 22-42, rows 4-9, so it
     * shows whatever is drawn beneath the strip.
     */
    static final int HUD = 0x404040, HEALTH = 0xfec501, HERO = 0xe0e0e0, GUARD = 0x30a030;

    @Test
    public void newGameShowsTheInstructionsThenTheMissionsAndContinueGoesStraightThere() throws Exception {
        Phone.start(null);
        Phone.chooseLanguage(0);
        Phone.press(Phone.SELECT);
        // SELECT on the first main item of a new game reaches state 24, whose title index names
        // the instructions page.
        Phone.waitFor("state", 24);
        assertEquals("Instructions", Phone.text(Phone.getInt("titleIndex")));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("menuId", 7);
        // Menu 7 is the mission list; it holds one entry while only the first mission is open.
        assertEquals(1, ((byte[][]) Phone.get("menus"))[7].length);
        assertEquals("1. The harbour", Phone.item(0));
        Phone.set("unlockedCount", 3);                                  // as if two missions were won
        Phone.press(Phone.RIGHT_SOFT);                                  // back
        // After the restart the first main item reads Continue, because unlockedCount is above 1.
        Phone.exitAndRestart();
        assertEquals("Continue", Phone.item(0));
        Phone.press(Phone.SELECT);
        // Continue skips the instructions page: state 4 with menu 7 is reached directly.
        Phone.waitFor("menuId", 7);
        assertEquals(4, Phone.getInt("state"));
        assertEquals("1. The harbour", Phone.item(0));
        assertEquals("3. The embassy", Phone.item(2));
        // The list is rebuilt with one entry per unlocked mission, three for unlockedCount 3.
        assertEquals(3, ((byte[][]) Phone.get("menus"))[7].length);
    }

    @Test
    public void aMissionOpensWithItsBriefingObjectivesAndTheFirstTimeHints() throws Exception {
        Phone.start(null);
        Phone.chooseLanguage(0);
        // SELECT on New game, the left soft key past the instructions, then SELECT on the first
        // mission opens the briefing (state 15).
        Phone.press(Phone.SELECT, Phone.LEFT_SOFT, Phone.SELECT);
        Phone.waitFor("state", 15);
        assertEquals("Briefing", Phone.text(Phone.getInt("titleIndex")));
        // textScroll counts the letters still hidden: it falls while the loop runs, and any key
        // sets it to 0.
        int hidden = Phone.getInt("textScroll");
        assertTrue("revealed letter by letter", hidden > 0);
        Thread.sleep(200);
        assertTrue(Phone.getInt("textScroll") < hidden && Phone.getInt("textScroll") > 0);
        Phone.press(Phone.DOWN);
        assertEquals("a key shows the whole page", 0, Phone.getInt("textScroll"));
        // The right soft key leaves the briefing for the mission list (state 4, menu 7).
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("state", 4);
        assertEquals(7, Phone.getInt("menuId"));
        Phone.press(Phone.SELECT);
        Phone.waitFor("state", 15);
        // DOWN and then the left soft key move from the briefing to the objectives page (state
        // 17).
        Phone.press(Phone.DOWN, Phone.LEFT_SOFT);
        Phone.waitFor("state", 17);
        assertEquals("Objectives", Phone.text(Phone.getInt("titleIndex")));
        // composedText holds the page as glyph indices, so it is decoded before its text is
        // compared.
        byte[] shown = (byte[]) Phone.get("composedText");
        assertTrue(Phone.decode(shown, 0, shown.length).startsWith("- Eliminate the target."));
        Phone.press(Phone.DOWN, Phone.LEFT_SOFT);
        // State 12 appears only on the first run, between the objectives and the fly-over; the
        // second run below goes from the objectives straight to state 28.
        Phone.waitFor("state", 12);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("state", 28);                 // the first mission opens with the fly-over
        Phone.waitFor("state", 5);

        Phone.press(Phone.LEFT_SOFT, Phone.UP, Phone.SELECT, Phone.UP, Phone.SELECT);   // abort, yes
        Phone.waitFor("menuId", 0);
        // Two SELECTs from the main menu now reach the briefing (state 15) again.
        Phone.press(Phone.SELECT, Phone.SELECT);
        Phone.waitFor("state", 15);
        Phone.press(Phone.DOWN, Phone.LEFT_SOFT);
        Phone.waitFor("state", 17);
        Phone.press(Phone.DOWN, Phone.LEFT_SOFT);
        Phone.waitFor("state", 28);                 // no hints the second time
    }

    @Test
    public void theHeroTurnsWalksCellByCellIsBlockedAndFollowedByTheCamera() throws Exception {
        Phone.playFirstMission();
        Image screen = Phone.screen();
        // (5, 1) lies on the HUD strip and (25, 6) on the health bar.
        assertEquals(HUD, Phone.pixel(screen, 5, 1));
        assertEquals(HEALTH, Phone.pixel(screen, 25, 6));
        // actors[0] is the hero, placed at column 2, row 2 by Stages.ACTORS.
        Actor hero = LevelEngine.actors[0];
        assertEquals(2, hero.col);
        // The hero starts facing another way, so the first RIGHT only turns him to dir 1.
        Phone.press(Phone.RIGHT);
        assertEquals("the first press turns", 1, hero.dir);
        assertEquals(2, hero.col);
        Phone.press(Phone.RIGHT);
        // A step is animated over several ticks, so the test waits before reading col.
        Thread.sleep(300);
        assertEquals("the next walks one cell", 3, hero.col);
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        Thread.sleep(300);
        // Stages.ACTORS puts the item at column 5, row 2, so after one more cell the hero stops at
        // column 4.
        assertEquals("the item at column 5 blocks", 4, hero.col);
        // Key 2 turns the hero to dir 2 and walks him up from row 2 to row 1, where the room's
        // wall row 0 stops him.
        Phone.press(Phone.key(2), Phone.key(2), Phone.key(2), Phone.key(2));
        Thread.sleep(300);
        assertEquals(2, hero.dir);
        assertEquals("the wall at row 0 blocks", 1, hero.row);
        // Taking a screenshot draws a frame, after which the view origin matches the hero's cell
        // (4, 1).
        Phone.screen();
        assertEquals(4, LevelEngine.viewCol);
        assertEquals(1, LevelEngine.viewRow);
        // Key 8 first turns the hero back down, so the hold that follows only walks.
        Phone.press(Phone.key(8));
        long start = System.currentTimeMillis();
        Phone.hold(Phone.key(8), 1000);
        // Rows walked during the one-second hold, counted from row 1. The range of 2-6 allows for
        // timing differences.
        int cells = hero.row - 1;
        assertTrue("a playable speed: " + cells + " cells in a second", cells >= 2 && cells <= 6);
    }

    @Test
    public void theMapShowsTheHeroAndAfterTheFlyOverEveryoneAndTheLegend() throws Exception {
        Phone.playFirstMission();
        // The # key opens the map (state 13).
        Phone.press(Phone.POUND);
        Phone.waitFor("state", 13);
        Image map = Phone.screen();
        // The map draws each cell as 2x2 pixels from (52, 68), so the hero's cell (2, 2) lands at
        // (56, 72).
        assertEquals(HERO, Phone.pixel(map, 52 + 2 * 2, 68 + 2 * 2));
        assertTrue("guards after the fly-over", shows(map, GUARD));
        // With mapViewed false the map is drawn as it was before the fly-over: the hero and the
        // exit appear, but no guards.
        Phone.set("mapViewed", false);
        map = Phone.screen();
        assertEquals(HERO, Phone.pixel(map, 52 + 2 * 2, 68 + 2 * 2));
        // The exit stands at cell (10, 10) in Stages.ACTORS, which gives pixel (72, 88).
        assertEquals("exit", 0x20d0d0, Phone.pixel(map, 52 + 2 * 10, 68 + 2 * 10));
        assertFalse("no guards before it", shows(map, GUARD));
        // The left soft key opens the legend (state 18); two more soft keys return to play (state
        // 5).
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("state", 18);
        Phone.press(Phone.LEFT_SOFT, Phone.RIGHT_SOFT);
        Phone.waitFor("state", 5);
    }

    /**
     * Scans the whole 128x160 screen row by row and returns on the first pixel of the colour; it
     * returns false if none matches.
     */
    static boolean shows(Image image, int colour) {
        for (int y = 0; y < 160; y++) {
            for (int x = 0; x < 128; x++) {
                if (Phone.pixel(image, x, y) == colour) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void thePauseMenuChangesWeaponsResumesShowsTextsFlipsSoundAndAborts() throws Exception {
        Phone.playFirstMission();
        // The left soft key opens the pause menu (menu 4); its first item lists the weapons owned
        // (menu 5).
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("menuId", 4);
        Phone.press(Phone.SELECT);
        Phone.waitFor("menuId", 5);
        // Menu 5 items are weapon numbers and weapon names start at text 56, so the selected item
        // names the current weapon.
        assertEquals("Silenced pistol", Phone.text(56 + ((byte[][]) Phone.get("menus"))[5][Phone.getInt("menuSelection")]));
        // UP and SELECT pick bare hands, which drops registers 11 and 12 (12 is ammo in Scripts'
        // list) and weaponIcon to 0.
        Phone.press(Phone.UP, Phone.SELECT);
        Phone.waitFor("state", 5);
        assertEquals(0, FrameList.lookup[11]);
        assertEquals(0, FrameList.lookup[12]);
        assertEquals(0, Phone.getInt("weaponIcon"));
        // The pistol's 10 rounds are the first byte of its row in the weapons table that
        // MakeResources writes.
        Phone.press(Phone.LEFT_SOFT, Phone.SELECT, Phone.DOWN, Phone.SELECT);
        Phone.waitFor("state", 5);
        assertEquals("pistol again, with its ammo", 10, FrameList.lookup[12]);

        Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.SELECT);      // resume
        Phone.waitFor("state", 5);
        // The third pause item shows the objectives (state 17).
        Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        Phone.waitFor("state", 17);
        assertEquals("Objectives", Phone.text(Phone.getInt("titleIndex")));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("menuId", 4);
        // The selection stays on the objectives, so DOWN reaches the instructions (state 7).
        Phone.press(Phone.DOWN, Phone.SELECT);
        Phone.waitFor("state", 7);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("state", 4);
        assertEquals("Sound: on", Phone.item(4));
        // The sound item changes its text in place, without leaving menu 4.
        Phone.press(Phone.DOWN, Phone.SELECT);
        assertEquals("Sound: off", Phone.item(4));
        // The last item, abort, asks first with menu 8.
        Phone.press(Phone.DOWN, Phone.SELECT);
        Phone.waitFor("menuId", 8);
        assertEquals("Abort the mission?", Phone.text(Phone.getInt("titleIndex")));
        Phone.press(Phone.SELECT);                                    // no
        Phone.waitFor("menuId", 4);
        Phone.press(Phone.UP, Phone.UP, Phone.SELECT, Phone.UP, Phone.SELECT);   // abort, yes
        Phone.waitFor("menuId", 0);
        assertEquals(4, Phone.getInt("state"));
    }

    @Test
    public void leavingTheMidletInPlayOpensThePauseMenu() throws Exception {
        Phone.playFirstMission();
        // Showing another Displayable, as an incoming call does, takes play into the pause menu
        // (menu 4).
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        GameCanvas canvas = Phone.canvas();
        display.setCurrent(new Form("Incoming call"));
        Phone.waitFor("state", 4);
        assertEquals(4, Phone.getInt("menuId"));
        display.setCurrent(canvas);
        // After stopThread, a flag that only a running loop would clear must still be set 300 ms
        // later.
        canvas.stopThread();
        Thread.sleep(300);
        GameCanvas.keyReleasedFlag = true;
        Thread.sleep(300);
        assertTrue("a stopped loop runs no more", GameCanvas.keyReleasedFlag);
        // Once the loop is restarted, SELECT on the first pause item returns to play.
        canvas.startThread();
        Phone.press(Phone.SELECT);
        Phone.waitFor("state", 5);
    }

    @Test
    public void theThemePlaysInTheMenusAndTheAlertTuneInPlay() throws Exception {
        Phone.start(null);
        Phone.chooseLanguage(0);
        // music and musicLengths are canvas fields. lengths[0] is the menus' song and lengths[1]
        // the one expected once the mission opens.
        MidiPlayer music = (MidiPlayer) Phone.get("music");
        int[] lengths = (int[]) Phone.get("musicLengths");
        Object theme = song(music, lengths[0]);
        Phone.press(Phone.SELECT, Phone.LEFT_SOFT, Phone.SELECT);
        Phone.waitFor("state", 15);
        Phone.press(Phone.DOWN, Phone.LEFT_SOFT, Phone.DOWN, Phone.LEFT_SOFT, Phone.LEFT_SOFT);
        Phone.waitFor("state", 28);
        Object quiet = song(music, lengths[1]);
        // Only inequality is checked, since song returns the stream or player object last handed
        // over.
        assertFalse(quiet.equals(theme));
        Phone.waitFor("state", 5);
        Phone.press(Phone.LEFT_SOFT, Phone.UP, Phone.SELECT, Phone.UP, Phone.SELECT);   // abort, yes
        Phone.waitFor("menuId", 0);
        // Back in the menus the theme is handed over again, as an object other than the mission's.
        assertFalse(song(music, lengths[0]).equals(quiet));
    }

    /**
     * The song last handed to the player. Where the player can't be made (no audio device), its stream stays
     * and its length tells the song (the four differ); where it is made and started, the player is the handle.
     */
    static Object song(MidiPlayer music, int expectedLength) {
        // On an unread stream, available() equals the file's size, which MakeResources sets
        // differently for each song.
        if (music.stream != null) {
            assertEquals(expectedLength, music.stream.available());
            return music.stream;
        }
        assertTrue(music.player != null);
        return music.player;
    }
}
