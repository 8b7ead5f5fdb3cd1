/*
 * Plays the first mission through Phone, from a fresh start and the briefing pages to play in
 * state 5, moving actors with Phone.place between loop ticks. Results are read from
 * FrameList.lookup registers, the canvas's fields and painted pixels, and every wait has a limit,
 * so a rule that never fires fails instead of hanging.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The mission itself: the hero's actions, the guards, the events, mission complete and failed, the ranks. */
public class MissionTest {
    /**
     * Actor indices in the stage: the hero, the exit, two guards and the target; 2 is the item
     * picked up below.
     */
    static final int HERO = 0, EXIT = 1, GUARD = 3, PATROL = 4, TARGET = 5;

    static Actor actor(int index) {
        return LevelEngine.actors[index];
    }

    /** Keeps the guards away from the hero: their watch and patrols are dropped. */
    static void quietGuards() throws Exception {
        Phone.place(GUARD, 10, 1, 0);
        Phone.place(PATROL, 10, 2, 0);
        // IntList(0) is empty but grows to four slots once a task is queued.
        actor(GUARD).pending = new IntList(0);
        actor(PATROL).pending = new IntList(0);
    }

    @Test
    public void firingDrawsAimsShootsAndLowersTheWeapon() throws Exception {
        Phone.playFirstMission();
        quietGuards();
        // The patrol at column 7 of row 2 is the one shot.
        Phone.place(PATROL, 7, 2, 3);
        Phone.press(Phone.SELECT);
        // Select draws: register 8 goes to 1, and to 5 once the aim settles.
        Phone.waitForRegister(8, 1, 1000);
        assertEquals(0xffffff, Phone.pixel(Phone.screen(), 54, 70));      // the crosshair
        Phone.waitForRegister(8, 5, 3500);
        Phone.press(Phone.DOWN);
        assertEquals("3, 8, up or down spoil the aim", 1, FrameList.lookup[8]);
        Phone.waitForRegister(8, 5, 3500);
        Phone.press(Phone.SELECT);                                      // a sure shot
        Phone.waitForRegister(36, 1, 1000);
        // A hit turns the patrol's type to 12 and sets register 12 to 9.
        assertEquals(12, actor(PATROL).typeIndex);
        assertEquals(9, FrameList.lookup[12]);
        Phone.press(Phone.SELECT);                                      // no one left in sight
        Phone.waitForRegister(12, 8, 1000);
        // Right soft lowers the weapon, register 8 back to 0.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForRegister(8, 0, 1000);
        Phone.press(Phone.SELECT);
        Phone.waitForRegister(8, 1, 1000);
        Phone.press(Phone.SELECT);                                      // at aim 1 it misses
        Thread.sleep(300);
        // Fired before the aim settles, the shot misses: register 12 reads 7, register 0 goes to 2
        // and 37 to 1.
        assertEquals(7, FrameList.lookup[12]);
        assertEquals("a missed shot is heard", 2, FrameList.lookup[0]);
        assertEquals(1, FrameList.lookup[37]);
    }

    @Test
    public void withNoAmmoTheHeroKnocksDownTheOneInFrontThenTakesHisClothes() throws Exception {
        Phone.playFirstMission();
        quietGuards();
        // Left soft, select, up picks row 0 of the weapons list {0, 1}; the list opens on the
        // weapon in hand.
        Phone.press(Phone.LEFT_SOFT, Phone.SELECT, Phone.UP, Phone.SELECT);   // bare hands
        Phone.waitFor("state", 5);
        assertEquals(0, FrameList.lookup[12]);
        Phone.place(GUARD, 2, 3, 2);
        Phone.press(Phone.SELECT);
        Thread.sleep(200);
        // Knocked down he gets type 12, as a shot guard does, and register 36 is set.
        assertEquals(12, actor(GUARD).typeIndex);
        assertEquals(1, FrameList.lookup[36]);
        // Star takes the clothes: register 20, the guard frame for the hero, and the body off the
        // grid.
        Phone.press(Phone.STAR);
        Thread.sleep(400);
        assertEquals("disguised", 1, FrameList.lookup[20]);
        assertEquals("he looks like a guard", 1, actor(HERO).frameIdx[0]);
        assertEquals("the body is hidden", 0, actor(GUARD).cellIds.length);

        Phone.place(PATROL, 2, 5, 2);                                  // a guard in sight
        // Task 16 is started by hand because quietGuards emptied the patrol's queue.
        actor(PATROL).startTask(16);
        Thread.sleep(500);
        assertEquals("a disguised hero is left alone", 0, FrameList.lookup[0]);
        // Down from bare hands picks the pistol; drawn in the patrol's sight, it brings register 0
        // to 2.
        Phone.press(Phone.LEFT_SOFT, Phone.SELECT, Phone.DOWN, Phone.SELECT);   // the pistol
        Phone.press(Phone.SELECT);
        Phone.waitForRegister(0, 2, 1000);
    }

    @Test
    public void pickingUpAWeaponAddsItWithATickerAndTheInstructionsPage() throws Exception {
        Phone.playFirstMission();
        quietGuards();
        Phone.place(HERO, 4, 2, 1);
        // Key 0 picks up the item ahead and opens the weapons page in state 26.
        Phone.press(Phone.key(0));
        Phone.waitFor("state", 26);
        assertArrayEquals(new byte[]{0, 1, 2}, ((byte[][]) Phone.get("menus"))[5]);
        assertEquals(0, actor(2).cellIds.length);
        assertTrue("the ticker runs", Phone.getInt("messageScroll") > 0);
        assertTrue(Phone.decode((byte[]) Phone.get("missionTexts"), Phone.getInt("messageStart"), Phone.getInt("messageEnd"))
                .startsWith("You picked up a weapon"));
        assertEquals("the weapons page", 1, Phone.getInt("currentPage"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("state", 5);
    }

    @Test
    public void theGasMissionGivesWeaponFiveAndTakesItWhenUsed() throws Exception {
        Phone.start(null);
        Phone.chooseLanguage(0);
        // Two unlocked missions, saved by the restart, so continue opens the list on mission 2.
        Phone.set("unlockedCount", 2);
        Phone.exitAndRestart();
        Phone.press(Phone.SELECT, Phone.SELECT);                                // continue, mission 2 (the last one open)
        Phone.waitFor("state", 15);
        Phone.press(Phone.DOWN, Phone.LEFT_SOFT);
        Phone.waitFor("state", 17);
        Phone.press(Phone.DOWN, Phone.LEFT_SOFT);
        Phone.waitFor("state", 5);
        Phone.waitFor("episode", 1);
        // Mission 2 is number 1 counted from 0, in episode 1.
        assertEquals(1, Phone.getInt("mission"));
        Thread.sleep(300);
        quietGuards();
        Phone.place(HERO, 4, 2, 1);
        Phone.press(Phone.key(0));
        Thread.sleep(300);
        // This mission's item is weapon 5.
        assertArrayEquals(new byte[]{0, 1, 5}, ((byte[][]) Phone.get("menus"))[5]);
        Phone.press(Phone.LEFT_SOFT, Phone.SELECT, Phone.DOWN, Phone.SELECT);
        Phone.waitFor("state", 5);
        // Down from the pistol, row 1, selects weapon 5; register 11 holds the weapon in hand.
        assertEquals(5, FrameList.lookup[11]);
        Phone.press(Phone.SELECT, Phone.SELECT);
        Thread.sleep(400);
        // Using it drops weapon 5 and puts the pistol back in hand.
        assertArrayEquals("used up", new byte[]{0, 1}, ((byte[][]) Phone.get("menus"))[5]);
        assertEquals(1, FrameList.lookup[11]);
    }

    @Test
    public void aGuardWhoSeesTheHeroRaisesTheAlertAndShootsTillTheMissionFails() throws Exception {
        Phone.playFirstMission();
        Actor guard = actor(GUARD);
        int row = guard.row;
        Thread.sleep(800);
        // A new row or a part-way offset shows the guard has moved.
        assertTrue("the guards patrol", guard.row != row || guard.subRow != 0);
        Phone.place(HERO, 2, 2, 1);
        // Column 4 of row 6 facing 0 is in the guard's sight: register 0 reaches 2, coloured
        // alertColors[2].
        Phone.place(HERO, 4, 6, 0);                                      // in the guard's sight
        Phone.waitForRegister(0, 2, 1500);
        assertEquals(1, FrameList.lookup[37]);
        int[] colours = (int[]) Phone.get("alertColors");
        assertEquals(colours[2], Phone.getInt("alertColor"));
        long start = System.currentTimeMillis();
        Phone.waitForRegister(1, 2, 2500);
        Phone.waitForRegister(1, 1, 2500);
        // Register 1 needs over 1.2 seconds to reach 2 and then 1.
        assertTrue("about a point a second", System.currentTimeMillis() - start > 1200);
        Phone.place(HERO, 2, 2, 1);                                      // out of sight
        // Out of sight, register 0 falls back to 1 within seven seconds.
        Phone.waitForRegister(0, 1, 7000);
        assertEquals("the alert falls back", colours[1], Phone.getInt("alertColor"));
        Phone.place(HERO, 4, 6, 0);
        // Back in sight, the shots go on until state 11, mission failed.
        Phone.waitFor("state", 11);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("menuId", 0);
        assertArrayEquals(new byte[]{0, 1}, ((byte[][]) Phone.get("menus"))[5]);
    }

    @Test
    public void theTargetDownAndTheHeroAtTheExitCompleteTheMissionWithResultsAndRank() throws Exception {
        Phone.playFirstMission();
        quietGuards();
        assertTrue("a ticker at the start", Phone.decode((byte[]) Phone.get("missionTexts"),
                Phone.getInt("messageStart"), Phone.getInt("messageEnd")).startsWith("Find the target"));
        Phone.press(Phone.LEFT_SOFT, Phone.SELECT, Phone.UP, Phone.SELECT);   // bare hands
        Phone.waitFor("state", 5);
        Phone.place(HERO, 8, 8, 1);                                      // facing the target
        Phone.press(Phone.SELECT);
        Phone.waitFor("state", 9);                                       // the target-down page
        assertEquals(1, FrameList.lookup[43]);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("state", 5);
        Phone.place(HERO, 10, 10, 0);
        // The exit at (10, 10) with the target down gives state 10, then results in state 16.
        Phone.waitFor("state", 10);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("state", 16);
        byte[] shown = (byte[]) Phone.get("composedText");
        assertEquals("Others killed: 0\\nTargets: 1\\nEliminated: 1\\nRed alerts: 0\\n\\nRank: Silent shadow".replace("\\n", "\n"),
                Phone.decode(shown, 0, shown.length));
        // Completing mission 1 unlocks mission 2 and stores rank 40 for it.
        assertEquals(2, Phone.getInt("unlockedCount"));
        assertEquals(40, ((byte[]) Phone.get("ranks"))[0]);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("menuId", 0);
        Phone.press(Phone.SELECT);
        Phone.waitFor("menuId", 7);
        // The mission list now shows the second mission in row 1.
        assertEquals("2. The villa", Phone.item(1));
    }

    @Test
    public void allEightMissionsDoneShowTheVerdictThenTheEnding() throws Exception {
        Phone.start(null);
        Phone.chooseLanguage(0);
        Phone.set("unlockedCount", 8);
        byte[] ranks = (byte[]) Phone.get("ranks");
        // Ranks 0 to 6 at 39 leave mission 8 at 0, and the restart saves them.
        java.util.Arrays.fill(ranks, 0, 7, (byte) 39);                         // mission 8 not yet done
        Phone.exitAndRestart();
        Phone.press(Phone.SELECT, Phone.SELECT);                                // continue, mission 8
        Phone.waitFor("state", 15);
        Phone.press(Phone.DOWN, Phone.LEFT_SOFT);
        Phone.waitFor("state", 17);
        Phone.press(Phone.DOWN, Phone.LEFT_SOFT);
        Phone.waitFor("state", 5);
        // Mission 8 plays in episode 4, and the first mission's moves also complete it.
        assertEquals(4, Phone.getInt("episode"));
        Thread.sleep(300);
        quietGuards();
        Phone.press(Phone.LEFT_SOFT, Phone.SELECT, Phone.UP, Phone.SELECT);
        Phone.waitFor("state", 5);
        Phone.place(HERO, 8, 8, 1);
        Phone.press(Phone.SELECT);
        Phone.waitFor("state", 9);
        Phone.press(Phone.LEFT_SOFT);
        Phone.place(HERO, 10, 10, 0);
        Phone.waitFor("state", 10);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("state", 16);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("state", 19);
        // After results, state 19 shows the verdict, text 4 + bestRank, here 39.
        assertTrue(Phone.text(4 + 39).startsWith("All contracts are done, cleanly"));
        assertEquals(39, Phone.getInt("bestRank"));
        Phone.press(Phone.LEFT_SOFT);
        // State 31 is the ending, and left soft returns to the main menu.
        Phone.waitFor("state", 31);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("menuId", 0);
        assertEquals(4, Phone.getInt("state"));
    }
}
