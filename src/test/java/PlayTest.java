/*
 * Drives the game through GameHarness key presses and checks its internal state by reflection
 * after each step: where the hero stands, which object tops a tile, the menu row arrays, counters
 * and board messages. The three helpers below read the hero and the contents of a tile. Every test
 * starts a fresh game, goes to the main menu and starts a level before playing key strings. The
 * maps, pad counts and solutions the assertions rely on come from GameData.LEVELS, so changing a
 * map there changes the coordinates expected here.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

/** Playing levels: starting, moving, pushing, reaching the exit and finishing the game. */
public class PlayTest {

    /**
     * Reads canvas.level and then its hero field, so it follows whichever level the canvas holds
     * at the moment of the call.
     */
    static Object hero(GameHarness game) throws Exception {
        return GameHarness.get(GameHarness.get(game.canvas, "level"), "hero");
    }

    /**
     * Formats the hero's tile as "x,y", e.g. "1,1" for the '@' in row 1, column 1 of level 1, so
     * one assertEquals compares a whole position.
     */
    static String tile(GameHarness game) throws Exception {
        Object hero = hero(game);
        return GameHarness.get(hero, "tileX") + "," + GameHarness.get(hero, "tileY");
    }

    /**
     * Calls getTile(x, y) on the level and then peek on the result; tests compare what comes back
     * by identity to follow one block from tile to tile.
     */
    static Object top(Object level, int x, int y) throws Exception {
        return GameHarness.call(GameHarness.call(level, "getTile", x, y), "peek");
    }

    @Test
    public void theLevelStartMenuStartsLevelOne() throws Exception {
        GameHarness game = GameHarness.start().toMainMenu();
        game.press(GameHarness.SOFT_LEFT);
        Object rows = GameHarness.get(game.canvas, "pauseMenuItems");
        assertSame(rows, GameHarness.get(game.canvas, "currentItems"));
        assertEquals(2, ((String[])rows).length); // no picker before level 2 is reached
        game.pressAction(Canvas.DOWN);
        game.press(GameHarness.SOFT_LEFT); // Back
        assertSame(GameHarness.get(game.canvas, "mainMenuItems"), GameHarness.get(game.canvas, "currentItems"));

        // Level 1's map in GameData puts '@' at (1,1) and gives start direction 2, which the next
        // two assertions check.
        Object level = game.startLevel(1);
        assertEquals("1,1", tile(game));
        assertEquals(2, GameHarness.get(hero(game), "direction"));
        assertSame(GameHarness.get(game.canvas, "backTileB"), GameHarness.get(game.canvas, "backTile"));
        GameHarness.waitFor("the intro", () -> "Level 1 - go!".equals(GameHarness.get(level, "messageTop")));
        Object sounds = GameHarness.call(game.gameClass("SoundManager"), "getInstance");
        Player start = (Player)GameHarness.get(sounds, "startPlayer");
        GameHarness.waitFor("the start sound", () -> start.getState() == Player.STARTED);
        // Level 1 has two 'x' pads, at (4,3) and (9,4), so the message after the intro counts 2.
        GameHarness.waitFor("the targets message", () -> "Targets: 2".equals(GameHarness.get(level, "messageTop")));
    }

    @Test
    public void directionKeysStepTheHeroWhileHeld() throws Exception {
        GameHarness game = GameHarness.start().toMainMenu();
        Object level = game.startLevel(1);
        int cameraY = (Integer)GameHarness.get(level, "cameraY");
        game.play("R");
        assertEquals("2,1", tile(game));
        // Number keys go one at a time with waitIdle between, so each step ends before the next;
        // with the R above they count four moves and end on (1,1).
        for (int key : new int[] {'8', '4', '2'}) {
            game.press(key);
            game.waitIdle();
        }
        assertEquals("1,1", tile(game));
        assertEquals(4, GameHarness.get(game.canvas, "moveCount"));
        game.play("U"); // too high to climb
        assertEquals("1,1", tile(game));
        // The tile above, (1,0), is level 1's 'H' high wall.
        assertTrue((Integer)GameHarness.get(level, "imageTimer") > 0);
        assertEquals(4, GameHarness.get(game.canvas, "moveCount"));

        game.play("D");
        assertNotEquals(cameraY, GameHarness.get(level, "cameraY"));
        assertNotEquals(0, GameHarness.get(game.canvas, "scrollX"));
        // Holding must give more than one step, since the wait only ends at tileX 3; after release
        // no steps may stay queued.
        game.hold(game.key(Canvas.RIGHT));
        GameHarness.waitFor("a held step", () -> (Integer)GameHarness.get(hero(game), "tileX") >= 3);
        game.release(game.key(Canvas.RIGHT));
        game.waitIdle();
        assertFalse((Boolean)GameHarness.get(level, "active"));
        assertEquals(0, GameHarness.call(GameHarness.get(hero(game), "inputQueue"), "getSize"));
    }

    @Test
    public void theTurningControlsTurnLeftAndRightAndStepForwardAndBack() throws Exception {
        GameHarness game = GameHarness.start().toMainMenu();
        game.pressAction(Canvas.DOWN);
        game.pressAction(Canvas.FIRE); // Options
        game.pressAction(Canvas.DOWN);
        game.pressAction(Canvas.RIGHT); // Keys: turn
        game.press(GameHarness.SOFT_RIGHT);
        game.startLevel(1);
        // In turn mode L only turns: direction goes from 2 to 1 and the tile stays (1,1).
        game.play("L");
        assertEquals(1, GameHarness.get(hero(game), "direction"));
        assertEquals("1,1", tile(game));
        game.play("RU");
        assertEquals("2,1", tile(game));
        game.play("D");
        assertEquals("1,1", tile(game));
        assertEquals(4, GameHarness.get(hero(game), "direction"));
    }

    @Test
    public void pushedBlocksMoveOneTileOrSlideAndCoverTheTargets() throws Exception {
        GameHarness game = GameHarness.start().toMainMenu();
        Object level = game.startLevel(1);
        // (2,3) is level 1's 'B'. DD brings the hero to (1,3), R turns toward the block instead of
        // stepping, and F pushes it one tile to (3,3), off any pad, so both pads stay open.
        Object block = top(level, 2, 3);
        game.play("DDRF");
        assertSame(block, top(level, 3, 3));
        assertEquals(2, GameHarness.call(level, "countOpenTargets"));
        // R steps to (2,3) and F pushes the block onto the pad at (4,3).
        game.play("RF");
        assertSame(block, top(level, 4, 3));
        assertEquals(1, GameHarness.get(game.canvas, "targetsLeft"));
        // (7,4) is the 'S' block. D and four Rs bring the hero to (6,4) facing it, and F sends it
        // over (8,4) until the wall at (10,4) stops it on the pad at (9,4).
        Object slider = top(level, 7, 4);
        game.play("DRRRRF");
        assertSame(slider, top(level, 9, 4));
        assertEquals(0, GameHarness.get(game.canvas, "targetsLeft"));
        assertEquals("All targets covered!", GameHarness.get(level, "messageTop"));

        Object floor = top(level, 7, 4);
        game.play("F"); // nothing pushable ahead
        assertSame(floor, top(level, 7, 4));
        assertEquals("6,4", tile(game));
    }

    @Test
    public void theExitFlashesWhileTargetsAreLeftThenCompletesTheLevel() throws Exception {
        GameHarness game = GameHarness.start().toMainMenu();
        game.startLevel(1);
        // Nine Rs from (1,2) would reach the exit at (10,2), but with pads open the hero stays on
        // (9,2).
        game.play("DRRRRRRRRR");
        assertEquals("9,2", tile(game));
        assertTrue((Boolean)GameHarness.get(game.canvas, "flashing"));
        assertEquals(2, game.state());

        // The rest of level 1's solution from (9,2): back to (1,2), both pushes, the slide, then
        // up and right into the exit.
        game.play("LLLLLLLLDRFRFDRRRRFUURRRR");
        game.waitForState(6);
        int moves = (Integer)GameHarness.get(game.canvas, "moveCount");
        GameHarness.waitFor("level 2", () -> game.state() == 2 && (Integer)GameHarness.get(game.canvas, "currentLevel") == 2);
        // For example, 30 moves would give 1200.
        assertEquals(1500 - 10 * moves, GameHarness.get(game.canvas, "score"));
        assertEquals("2", StartTest.settings()[2]);

        GameHarness again = game.restart();
        again.waitForState(4);
        again.press(GameHarness.SOFT_LEFT);
        assertEquals(3, ((String[])GameHarness.get(again.canvas, "pauseMenuItems")).length);
        assertEquals(2, GameHarness.get(again.canvas, "selectedLevel"));
        again.startLevel(2);
    }

    @Test
    public void everyLevelIsSolvedByItsNotedKeysAndTheEndingFollowsLevel18() throws Exception {
        GameHarness game = GameHarness.start().toMainMenu();
        game.startLevel(1);
        // Index 4 of each LEVELS row is that level's solution string.
        for (int level = 1; level <= 18; level++) {
            int n = level;
            GameHarness.waitFor("level " + n, () -> game.state() == 2 && (Integer)GameHarness.get(game.canvas, "currentLevel") == n);
            game.play((String)GameData.LEVELS[level - 1][4]);
            game.waitForState(6);
        }
        assertEquals("18", StartTest.settings()[2]);
        game.waitForState(11);
        game.waitForState(10);
        int score = (Integer)GameHarness.get(game.canvas, "score");
        assertTrue(score > 0);
        game.waitForState(4);
        assertEquals(score, GameHarness.get(game.canvas, "highScore"));
        assertEquals(String.valueOf(score), StartTest.settings()[3]);
    }
}
