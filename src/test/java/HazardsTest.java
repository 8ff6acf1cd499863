/*
 * Drives level 1 as a player would, with keys sent through the harness and the canvas, level and
 * unit fields read by reflection, to check pickups, lightning charges, enemy deaths and lives, the
 * switch-driven platform and the health gauge. Each test starts the MIDlet afresh with an empty
 * record store, so no test depends on another's progress. Every timing-dependent check polls
 * through GameHarness.waitFor, which bounds it by the harness timeout instead of a fixed sleep.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

/** Pickups, lightning, enemies and lives, platforms and switches, and the health gauge, on level 1. */
public class HazardsTest {

    /**
     * Delegates to PlayTest's helper so tile lookups match PlayTest's; the tests compare the
     * result by identity to tell whether an item has gone or come back.
     */
    static Object top(Object level, int x, int y) throws Exception {
        return PlayTest.top(level, x, y);
    }

    /**
     * Fetches the SoundManager singleton through the MIDlet's class loader, so it is the instance
     * the game itself uses, then polls the named Player until it reports STARTED.
     */
    static void waitForSound(GameHarness game, String name) throws Exception {
        Object sounds = GameHarness.call(game.gameClass("SoundManager"), "getInstance");
        Player player = (Player)GameHarness.get(sounds, name);
        GameHarness.waitFor(name, () -> player.getState() == Player.STARTED);
    }

    /**
     * Unboxes an Integer field; a field of any other type throws ClassCastException.
     */
    static int value(Object target, String name) throws Exception {
        return (Integer)GameHarness.get(target, name);
    }

    /** Starts level 1 and waits out the intro messages. */
    static Object levelOne(GameHarness game) throws Exception {
        Object level = game.startLevel(1);
        // Polls until stateTimer reaches 30, which the tests treat as the end of the intro
        // messages.
        GameHarness.waitFor("the intro", () -> value(game.canvas, "stateTimer") >= 30);
        return level;
    }

    /**
     * Gives a unit's tile as "x,y", the same form PlayTest.tile gives for the hero, so positions
     * compare as strings.
     */
    static String tileOf(Object unit) throws Exception {
        return value(unit, "tileX") + "," + value(unit, "tileY");
    }

    @Test
    public void pickupsAddPointsLowerHealthOrAddChargesAndGemsAndChargesComeBack() throws Exception {
        GameHarness game = GameHarness.start().toMainMenu();
        Object level = levelOne(game);
        // The three pickups on row 1 are kept before the hero takes them, so their return can be
        // checked later by identity.
        Object coin = top(level, 2, 1);
        Object gem = top(level, 3, 1);
        Object charge = top(level, 4, 1);
        // Health 30 is chosen so the gem's cost of 50 would go below zero, which lets the test
        // show the clamp at 0.
        GameHarness.call(game.canvas, "setHealth", 30);
        game.play("R");
        // The coin at 2,1 is worth 100 points.
        assertEquals(100, value(game.canvas, "score"));
        waitForSound(game, "collectPlayer");
        game.play("R");
        // 30 - 50 stops at 0; the gauge may have climbed one point while the hero landed
        assertTrue(value(game.canvas, "healthValue") <= 1);
        game.play("R");
        // The charge pickup leaves five lightning shots and shows its message.
        assertEquals(5, value(game.canvas, "shots"));
        assertEquals("Lightning!", GameHarness.get(level, "messageTop"));
        // Stepping off row 1 lets the taken items return; the gem first becomes the level's
        // targetUnit, the marker the wait names.
        game.play("D");
        GameHarness.waitFor("the gem's marker", () -> GameHarness.get(level, "targetUnit") == gem);
        GameHarness.waitFor("the gem to come back", () -> top(level, 3, 1) == gem);
        GameHarness.waitFor("the charge to come back", () -> top(level, 4, 1) == charge);
        // The coin does not come back: the top of 2,1 is a different object.
        assertNotSame(coin, top(level, 2, 1));
    }

    @Test
    public void lightningStunsTheEnemyAheadWhileChargesLast() throws Exception {
        GameHarness game = GameHarness.start().toMainMenu();
        Object level = game.startLevel(1);
        Object enemy = top(level, 1, 9);
        // The enemy object sits on tile 1,9; findUnitFor gives the unit that moves it, whose tile
        // and offset the test reads.
        Object patrol = GameHarness.call(level, "findUnitFor", enemy);
        game.play("DDDDD");
        game.pressAction(Canvas.FIRE);
        GameHarness.waitFor("the flash", () -> (Boolean)GameHarness.call(enemy, "isFlashing"));
        // One shot is spent: the count reads 2 after firing.
        assertEquals(2, value(game.canvas, "shots"));
        waitForSound(game, "shootPlayer");
        // Tile and vertical offset are recorded, then compared once flashTimer is below 30, half
        // of the 60-tick flash, to show the stunned patrol has not moved.
        String at = tileOf(patrol) + " " + value(patrol, "offsetY");
        GameHarness.waitFor("half the flash", () -> value(enemy, "flashTimer") < 30);
        assertEquals(at, tileOf(patrol) + " " + value(patrol, "offsetY"));
        GameHarness.waitFor("the flash to end", () -> !(Boolean)GameHarness.call(enemy, "isFlashing"));

        // Empties the charges, so the next FIRE has nothing to spend.
        GameHarness.call(game.canvas, "setShots", 0, false);
        Object trail = GameHarness.get(level, "trail");
        // stepCount serves as a frame counter: more than 5 past the recorded value gives the game
        // several frames to react before checking that no flash started.
        int step = value(trail, "stepCount");
        game.pressAction(Canvas.FIRE);
        GameHarness.waitFor("a few frames", () -> value(trail, "stepCount") > step + 5);
        assertFalse((Boolean)GameHarness.call(enemy, "isFlashing"));
        assertEquals(0, value(game.canvas, "shots"));
    }

    @Test
    public void enemiesPatrolAndWanderAndDeathsCostLivesUntilTheGameIsOver() throws Exception {
        GameHarness game = GameHarness.start().toMainMenu();
        Object level = game.startLevel(1);
        Object patrol = GameHarness.call(level, "findUnitFor", top(level, 1, 9));
        Object wanderer = GameHarness.call(level, "findUnitFor", top(level, 3, 7));
        // Both enemies must move on their own, the patrol to 1,7 and the wanderer off 3,7, before
        // the hero acts.
        GameHarness.waitFor("the patrol's far end", () -> tileOf(patrol).equals("1,7"));
        GameHarness.waitFor("the wanderer to move", () -> !tileOf(wanderer).equals("3,7"));
        // Kept so the restart after the death can be checked to put them back.
        Object block = top(level, 2, 3);
        Object coin = top(level, 2, 1);

        game.play("RLDDRF"); // take the coin, push the block
        game.play("DDD");
        GameHarness.waitFor("the patrol back home", () -> tileOf(patrol).equals("1,9"));
        game.play("D"); // into the patrol's way
        // A non-negative deathTimer marks the hero as caught.
        GameHarness.waitFor("the patrol to reach the hero", () -> value(GameHarness.get(level, "hero"), "deathTimer") >= 0);
        waitForSound(game, "todPlayer");
        // Losing a life restarts the level, with lives down from 3 to 2.
        GameHarness.waitFor("the restart", () -> game.state() == 2 && value(game.canvas, "lives") == 2);
        // The restart returns the hero to 1,1 and the patrol to 1,9, and leaves the same block and
        // coin objects on their starting tiles, undoing the push and the pickup of the lost life.
        assertEquals("1,1", PlayTest.tile(game));
        assertEquals("1,9", tileOf(patrol));
        assertSame(block, top(level, 2, 3));
        assertSame(coin, top(level, 2, 1));

        // With one life left, the next death ends the game.
        GameHarness.call(game.canvas, "setLives", 1);
        game.play("RLDDDDDR"); // the coin again, then onto the spikes
        // State 10 follows the last death, then state 4; the fourth saved setting then holds the
        // score 200.
        game.waitForState(10);
        assertEquals(200, value(game.canvas, "score")); // the coin, taken in both lives
        game.waitForState(4);
        assertEquals("200", StartTest.settings()[3]);
    }

    @Test
    public void aSwitchStartsAndStopsThePlatformThatCarriesTheHero() throws Exception {
        GameHarness game = GameHarness.start().toMainMenu();
        Object level = game.startLevel(1);
        Object toggle = top(level, 6, 1);
        Object platform = GameHarness.call(level, "findUnitFor", top(level, 8, 1));
        // Five steps right reach the switch at 6,1, which sets its frameIndex to 1 and starts the
        // platform found at 8,1.
        game.play("RRRRR");
        assertEquals(1, value(toggle, "frameIndex"));
        assertTrue((Boolean)GameHarness.call(platform, "isMoving"));
        GameHarness.waitFor("the platform to cross", () -> tileOf(platform).equals("10,1"));
        game.play("RL"); // the switch again: the platform stops at its next rest
        GameHarness.waitFor("the platform to stop", () -> !(Boolean)GameHarness.call(platform, "isMoving"));
        // An offsetX of 0 shows the platform stopped on a whole tile, not between two.
        assertEquals(0, value(platform, "offsetX"));
        game.play("RL");
        assertTrue((Boolean)GameHarness.call(platform, "isMoving"));
        game.play("R");
        // The platform must be back at 8,1, wholly on the tile and in its pause, before the hero
        // steps onto it.
        GameHarness.waitFor("the platform at rest beside the hero", () -> tileOf(platform).equals("8,1")
                && value(platform, "offsetX") == 0 && value(platform, "pauseTimer") > 0);
        game.play("R");
        assertEquals("8,1", PlayTest.tile(game));
        // Standing still, the hero is carried from 8,1 to 10,1.
        GameHarness.waitFor("the ride", () -> PlayTest.tile(game).equals("10,1") && value(platform, "offsetX") == 0);
        int score = value(game.canvas, "score");
        game.play("R");
        assertEquals("11,1", PlayTest.tile(game));
        // The step off the platform to 11,1 adds 100 points.
        assertEquals(score + 100, value(game.canvas, "score"));
    }

    @Test
    public void theGaugeClimbsWarnsAtNinetyAndRunsOutOfTime() throws Exception {
        GameHarness game = GameHarness.start().toMainMenu();
        Object level = levelOne(game);
        // The gauge rises by itself during play.
        GameHarness.waitFor("the gauge to climb", () -> value(game.canvas, "healthValue") >= 2);
        game.play("R");
        // 89 sits one point below ninety, so the gauge's own climb sets off the warning.
        GameHarness.call(game.canvas, "setHealth", 89);
        GameHarness.waitFor("the warning", () -> (Boolean)GameHarness.get(game.canvas, "warningShown"));
        waitForSound(game, "warningPlayer");
        assertEquals("Hurry up!", GameHarness.get(level, "messageTop"));
        game.play("R"); // a gem
        // The gem lowers health below the warning line, so the warning clears.
        GameHarness.waitFor("the warning to end", () -> !(Boolean)GameHarness.get(game.canvas, "warningShown"));

        // With no more pickups the gauge climbs from 89 past the warning to its end; running out
        // of time costs a life and restarts the level with two lives.
        GameHarness.call(game.canvas, "setHealth", 89);
        GameHarness.waitFor("the warning", () -> (Boolean)GameHarness.get(game.canvas, "warningShown"));
        GameHarness.waitFor("out of time", () -> "Out of time".equals(GameHarness.get(level, "messageTop")));
        GameHarness.waitFor("the restart", () -> game.state() == 2 && value(game.canvas, "lives") == 2);
    }
}
