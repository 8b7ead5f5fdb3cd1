/*
 * Runs LevelEngine and Actor directly after one start in English with episode 1 loaded, checking
 * the second stage of s1.dat: its tasks, grid codes and actors, the step rules, the renderer's
 * pixels, and the recolouring of episode tiles.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under play: stage loading, collisions and steps, the renderer's deferred cells, recolouring. */
public class EngineRulesTest {
    /**
     * Task count before any stage, read once at startup.
     */
    static int base;

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start(null);
        Phone.chooseLanguage(0);
        base = Phone.getInt("baseObjectCount");
        episode(1);
    }

    static void episode(int number) throws Exception {
        Phone.call("loadEpisode", new Class<?>[]{int.class}, number);
    }

    static void stage(String file, int index) throws Exception {
        // Trims tasks to the base entries, so after a load the count is base plus that stage's
        // tasks.
        LevelEngine.resizeTasks(base);
        LevelEngine.loadLevel(file, index);
    }

    @Test
    public void aStageLoadsAndTheSecondOfAFileIsReachedBySkippingTheFirst() throws Exception {
        assertEquals(24, base);
        stage("/s1.dat", 0);
        assertEquals("the first mission's stage has the fly-over task", base + 5, LevelEngine.tasks.length);
        stage("/s1.dat", 1);
        // Stage 1 adds four tasks where stage 0 added five.
        assertEquals(base + 4, LevelEngine.tasks.length);
        assertEquals(24, LevelEngine.tasks[base].kind);
        assertEquals(12, LevelEngine.mapWidth);
        assertEquals(12, LevelEngine.mapHeight);
        assertEquals(6, LevelEngine.actors.length);
        assertEquals(2, Actor.paths.length);
        Actor target = LevelEngine.actors[5];
        assertEquals(3, target.typeIndex);
        assertEquals(9, target.col);
        assertEquals(8, target.row);
        // Cells are indexed row * mapWidth + col: 8 * 12 + 9 = 105 holds -2 for the target, not
        // floor.
        assertEquals("an actor's cell is handed to a block", -2, LevelEngine.grid[8 * 12 + 9]);
        assertEquals("a wall", 1, LevelEngine.grid[0]);
    }

    @Test
    public void stepsStopAtWallsTheMapsEdgeAndSolidActorsButNotAtLowOnes() throws Exception {
        stage("/s1.dat", 1);
        Actor hero = LevelEngine.actors[0];
        // probeCell gives 0 where a step may land and -999 where it cannot.
        assertEquals("floor", 0, hero.probeCell(2, 1, 2));
        assertEquals("wall", -999, hero.probeCell(2, 0, 2));
        assertEquals("off the map", -999, hero.probeCell(-1, 2, 3));
        assertEquals("the item stands higher than a step", -999, hero.probeCell(5, 2, 1));
        assertEquals("the exit is not solid", 0, hero.probeCell(10, 10, 0));
        // Cell 1 * 12 + 3 = 15 becomes an empty cell.
        LevelEngine.grid[1 * 12 + 3] = -1;
        assertEquals("an empty cell", -999, hero.probeCell(3, 1, 2));

        hero.dir = 1;
        hero.steps = 2;
        assertTrue(hero.tryMove(1));
        assertFalse("one step at a time", hero.tryMove(1));
        // At most 20 ticks, so a move that never ends fails here.
        for (int tick = 0; tick < 20 && hero.col < 4; tick++) {
            hero.tick();
        }
        assertEquals(4, hero.col);
        assertEquals(0, hero.offset);
        assertEquals(1, hero.cellIds.length);
        // Cell 2 * 12 + 2 = 26, left behind on the way to column 4, is floor again.
        assertEquals("the cells left behind are floor again", 0, LevelEngine.grid[2 * 12 + 2]);
        hero.steps = 1;
        // The next cell, column 5 of row 2, holds the item.
        assertFalse("the item blocks", hero.tryMove(1));
    }

    @Test
    public void actorsAreDrawnInTheDeferredPassOverTheirCellsFloor() throws Exception {
        stage("/s1.dat", 1);
        LevelEngine.focusUnit = 0;
        Image view = Image.createImage(128, 160);
        LevelEngine.renderView(view.getGraphics());
        int hero = 0;
        int floor = 0;
        int item = 0;
        // Counts exact colours in rows 14 to 146; whole 8 × 20 and 6 × 6 sprites show no floor
        // tile is drawn over the actors.
        for (int y = 14; y < 147; y++) {
            for (int x = 0; x < 128; x++) {
                int rgb = Phone.pixel(view, x, y);
                hero += rgb == 0xe0e0e0 ? 1 : 0;
                floor += rgb == 0x707070 ? 1 : 0;
                item += rgb == 0xf09020 ? 1 : 0;
            }
        }
        assertEquals("the hero's whole sprite", 8 * 20, hero);
        assertEquals("the item's whole sprite", 6 * 6, item);
        assertTrue(floor > 1000);
    }

    @Test
    public void evenEpisodesRecolourTheTileSetThroughTheColourPairs() throws Exception {
        episode(1);
        assertEquals(0x707070, Phone.pixel(LevelEngine.frames[0], 12, 6));
        assertEquals(0x3c5a8c, Phone.pixel(LevelEngine.frames[1], 12, 12));
        episode(2);
        assertEquals(0x806850, Phone.pixel(LevelEngine.frames[0], 12, 6));
        assertEquals(0x8c6a3c, Phone.pixel(LevelEngine.frames[1], 12, 12));
        episode(3);
        assertEquals(0x707070, Phone.pixel(LevelEngine.frames[0], 12, 6));
        // Loads episode 1 again so later tests see the original tiles.
        episode(1);
    }
}
