/*
 * Tests the script interpreter and the mission rules directly. startGame loads episode 1 once for
 * the class, and loadStage freezes the loop on a still screen and reloads stage s1 before each
 * test. task builds a throwaway FrameList of opcodes, and run executes it with chosen registers
 * and reads register 3 back, which serves as every check's result. The rank and unlocking tests
 * instead go through the mission-complete screen by way of complete.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the missions rest on: runScript's conditions, waits, walks, sight and tasks; ranks and unlocking. */
public class ScriptRulesTest {
    /**
     * The task count read once after start. loadStage trims the task table back to it before
     * reloading, and the stage's first patrol is found at base + 1.
     */
    static int base;

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start(null);
        Phone.chooseLanguage(0);
        base = Phone.getInt("baseObjectCount");
        Phone.call("loadEpisode", new Class<?>[]{int.class}, 1);
        Phone.set("episode", 1);
    }

    @Before
    public void loadStage() throws Exception {
        Phone.set("state", 8);                       // a still screen: the loop leaves the level alone
        // Gives the loop time to see the still state before the level changes under it.
        Thread.sleep(100);
        LevelEngine.resizeTasks(base);
        LevelEngine.loadLevel("/s1.dat", 1);
    }

    static FrameList task(int... ops) {
        // Lays the task out as runScript reads it: a first frame holding op 0, then one frame per
        // opcode, sized as 1 plus that opcode's argument count. For example, ops 14, 3, 1 become
        // the single frame [14, 3, 1], because opcode 14 takes two arguments.
        FrameList task = new FrameList(99);
        task.appendFrame(new byte[]{0});
        for (int i = 0; i < ops.length;) {
            // Each pass consumes one opcode and its arguments; a wrong count would shift every
            // later opcode.
            byte[] op = new byte[1 + ((byte[]) argLengths())[ops[i]]];
            for (int j = 0; j < op.length; j++) {
                op[j] = (byte) ops[i++];
            }
            task.appendFrame(op);
        }
        return task;
    }

    static Object argLengths() {
        try {
            // argLengths is read through reflection, and any failure becomes an AssertionError.
            java.lang.reflect.Field f = LevelEngine.class.getDeclaredField("argLengths");
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int run(int reg2, int reg4, int... ops) {
        // Registers 2 and 4 are the conditions' inputs. Register 3 is cleared so that a branch
        // that writes nothing reads as 0.
        FrameList.lookup[2] = (byte) reg2;
        FrameList.lookup[4] = (byte) reg4;
        FrameList.lookup[3] = 0;
        LevelEngine.runScript(0, task(ops));
        return FrameList.lookup[3];
    }

    @Test
    public void conditionsRunTheirThenOrElseBranchAndNest() {
        // With register 2 at 1 the then-branch stores 10 and the trailing add of 1 makes 11;
        // otherwise the else-branch's 20 plus 1 gives 21.
        int[] ifElse = {22, 2, 1, 9, 14, 3, 10, 24, 14, 3, 20, 10, 15, 3, 1};
        assertEquals(11, run(1, 0, ifElse));
        assertEquals(21, run(0, 0, ifElse));
        // Each of the four register pairs reaches a different innermost branch, which stores 1, 2,
        // 3 or 4.
        int[] nested = {22, 2, 1, 9, 22, 4, 1, 9, 14, 3, 1, 24, 14, 3, 2, 10, 24, 25, 4, 0, 9, 14, 3, 3, 24, 14, 3, 4, 10, 10};
        assertEquals(1, run(1, 1, nested));
        assertEquals(2, run(1, 0, nested));
        assertEquals(3, run(0, 1, nested));
        assertEquals(4, run(0, 0, nested));
        // Both 2 != 1 and 2 < 3 hold, so the inner branch stores 7.
        assertEquals("!= and <", 7, run(2, 0, 69, 2, 1, 9, 26, 2, 3, 9, 14, 3, 7, 10, 10));
    }

    @Test
    public void waitsHoldForTheirTicksAndWalksForTheirCells() {
        // Opcode 33 with 3 holds the task on the first two calls; the third call passes it and
        // sets register 3.
        FrameList wait = task(33, 3, 14, 3, 1);
        FrameList.lookup[3] = 0;
        LevelEngine.runScript(0, wait);
        LevelEngine.runScript(0, wait);
        assertEquals(0, FrameList.lookup[3]);
        LevelEngine.runScript(0, wait);
        assertEquals(1, FrameList.lookup[3]);

        Actor hero = LevelEngine.actors[0];
        // The walk ends with the hero at column 4, two cells from his start, and only then does
        // register 3 become 5.
        FrameList walk = task(19, 254, 1, 2, 14, 3, 5);
        LevelEngine.runScript(0, walk);
        // Each pass advances the hero one tick and reruns the task, which stays on the walk until
        // he arrives; 30 ticks bound the loop.
        for (int tick = 0; tick < 30 && FrameList.lookup[3] != 5; tick++) {
            // Column 4 must be reached as a whole cell, with subCol at 0, so the walk never stops
            // partway.
            assertTrue(hero.col < 4 || hero.subCol == 0);
            hero.tick();
            LevelEngine.runScript(0, walk);
        }
        assertEquals(4, hero.col);
        assertEquals(5, FrameList.lookup[3]);
    }

    @Test
    public void sightNeedsRangeAndNoWallBetween() throws Exception {
        // Register 24 is the guards' sight range in Scripts' list, here 6 cells.
        FrameList.lookup[24] = 6;
        // Stores 1 in register 3 only when the sight check between actors 0 and 3 passes within
        // register 24's range.
        int[] sees = {67, 0, 3, 24, 9, 14, 3, 1, 10};
        Actor guard = LevelEngine.actors[3];
        // The hero stands at (4, 2) and the guard at (4, 6); ROOM row 4 has walls at columns 4-6
        // between them.
        Phone.place(0, 4, 2, 0);
        Phone.place(3, 4, 6, 0);
        assertEquals("the wall at (4,4) is between", 0, run(0, 0, sees));
        // At (2, 6) the guard is four rows from the hero, clear of the wall and within 6.
        Phone.place(3, 2, 6, 0);
        assertEquals(1, run(0, 0, sees));
        // A range of 3 is less than the four rows between them.
        FrameList.lookup[24] = 3;
        assertEquals("out of range", 0, run(0, 0, sees));
        assertEquals(2, guard.col);
    }

    @Test
    public void tasksStartOnceCopyForASecondActorAndStopWhenRemoved() {
        int patrol = base + 1;
        // Opcode 2 starts a task on an actor, here the first patrol on actor 3.
        LevelEngine.runScript(-1, task(2, 3, patrol));
        assertEquals(1, LevelEngine.actors[3].pending.size);
        LevelEngine.runScript(-1, task(2, 3, patrol));
        assertEquals("not twice on one actor", 1, LevelEngine.actors[3].pending.size);
        int tasks = LevelEngine.tasks.length;
        // A task already running on another actor is copied into a new slot at the end of the
        // table, and actor 4's pending list points at that slot.
        LevelEngine.runScript(-1, task(2, 4, patrol));
        assertEquals("a copy for another actor", tasks + 1, LevelEngine.tasks.length);
        assertEquals(patrol, LevelEngine.tasks[tasks].kind);
        assertEquals(tasks, LevelEngine.actors[4].pending.items[0]);
        // Opcode 47 takes the task off actor 3's pending list.
        LevelEngine.runScript(-1, task(47, 3, patrol));
        assertEquals(0, LevelEngine.actors[3].pending.size);

        Actor hero = LevelEngine.actors[0];
        hero.startTask(10);                              // lower the weapon: removes itself when done
        // One tick runs task 10 to its end, where 47, 254, 10 removes it.
        hero.tick();
        assertEquals(0, hero.pending.size);
        hero.startTask(10);
        assertEquals("an ended task starts again", 1, hero.pending.size);
    }

    /** Ends mission `mission` of `episode` with the given results, as the soft key on "mission complete" does. */
    static int complete(int episode, int mission, int kills, int targets, int eliminated, int reds) throws Exception {
        Phone.set("episode", episode);
        Phone.set("mission", mission);
        // Registers 36, 35, 43 and 37 hold kills, targets, eliminated and red alerts, the results
        // listed in Scripts.
        FrameList.lookup[36] = (byte) kills;
        FrameList.lookup[35] = (byte) targets;
        FrameList.lookup[43] = (byte) eliminated;
        FrameList.lookup[37] = (byte) reds;
        FrameList.lookup[39] = 2;
        // State 10 with the left soft key ends the mission; state 16 follows.
        Phone.set("state", 10);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("state", 16);
        // ranks has four slots per pair of episodes; for example, episode 3, mission 1 gives (3 -
        // 1) / 2 * 4 + 1 = 5, the sixth mission.
        return ((byte[]) Phone.get("ranks"))[(episode - 1) / 2 * 4 + mission];
    }

    @Test
    public void ranksFollowKillsTargetsAndAlerts() throws Exception {
        Phone.set("unlockedCount", 8);
        // 40 is the top rank. Red alerts, a missed target or one other kill each lower it by 1, 2
        // or 2 steps, and two kills lower it to 37.
        assertEquals("clean", 40, complete(1, 0, 0, 1, 1, 0));
        assertEquals("seen", 39, complete(1, 0, 0, 1, 1, 2));
        assertEquals("target missed", 39, complete(1, 0, 0, 1, 0, 0));
        assertEquals("few kills", 38, complete(1, 0, 1, 1, 1, 0));
        assertEquals("half the guards or more", 37, complete(1, 0, 2, 1, 1, 0));
    }

    @Test
    public void winningOpensTheNextMissionOnceAndTheListPointsAtIt() throws Exception {
        Phone.set("unlockedCount", 1);
        // Winning the first mission opens the second and moves the list's selection to it (index
        // 1).
        complete(1, 0, 0, 1, 1, 0);
        assertEquals(2, Phone.getInt("unlockedCount"));
        assertEquals(1, Phone.getInt("mission"));
        // Slot 5 is the sixth mission; winning it raises unlockedCount to 7 and points the list at
        // index 6.
        complete(3, 1, 0, 1, 1, 0);                   // mission 6
        assertEquals(7, Phone.getInt("unlockedCount"));
        assertEquals(6, Phone.getInt("mission"));
        complete(1, 1, 0, 1, 1, 0);                   // mission 2 again: nothing new opens
        assertEquals(7, Phone.getInt("unlockedCount"));
        complete(4, 2, 0, 1, 1, 0);                   // mission 7 opens the last
        assertEquals(8, Phone.getInt("unlockedCount"));
        complete(4, 3, 0, 1, 1, 0);                   // the last opens nothing; the list stays on it
        assertEquals(8, Phone.getInt("unlockedCount"));
        assertEquals(7, Phone.getInt("mission"));
        // All eight missions are now listed.
        assertEquals(8, ((byte[][]) Phone.get("menus"))[7].length);
    }
}
