/*
 * Checks the menu opened during play, the minimap toggle and the sound effects, through keys sent
 * by the harness and canvas fields read by reflection. The in-game menu is recognised by state 4
 * together with currentItems being the inGameMenuItems array itself, compared by identity, because
 * the main menu shares state 4. Rows are chosen by pressing DOWN from the first row and then FIRE,
 * so the row numbers in the tests follow the menu's order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

/** The in-game menu, the minimap and the sound effects. */
public class InGameMenuTest {

    static void assertInGameMenu(GameHarness game) throws Exception {
        assertEquals(4, game.state());
        assertSame(GameHarness.get(game.canvas, "inGameMenuItems"), GameHarness.get(game.canvas, "currentItems"));
    }

    static void select(GameHarness game, int row) throws Exception {
        for (int i = 0; i < row; i++) {
            game.pressAction(Canvas.DOWN);
        }
        game.pressAction(Canvas.FIRE);
    }

    @Test
    public void continueAndRestartFromTheInGameMenu() throws Exception {
        GameHarness game = GameHarness.start().toMainMenu();
        game.startLevel(1);
        game.play("D");
        // SOFT_RIGHT opens the in-game menu during play.
        game.press(GameHarness.SOFT_RIGHT);
        assertInGameMenu(game);
        select(game, 0); // Continue
        assertEquals(2, game.state());
        // Play resumes where it stopped: a second step down puts the hero at 1,3.
        game.play("D");
        assertEquals("1,3", PlayTest.tile(game));

        // '*' is a second way into the same menu.
        game.press('*');
        assertInGameMenu(game);
        select(game, 1); // Restart level
        // Restart level puts the hero back at 1,1 and costs a life, from 3 to 2.
        GameHarness.waitFor("the restart", () -> game.state() == 2 && "1,1".equals(PlayTest.tile(game)));
        assertEquals(2, GameHarness.get(game.canvas, "lives"));

        GameHarness.call(game.canvas, "setLives", 1);
        game.press('*');
        assertEquals("End game", GameHarness.call(game.canvas, "getText", "ENDG"));
        select(game, 1); // reads End game on the last life
        // Choosing End game leads to state 10.
        game.waitForState(10);
    }

    @Test
    public void inGameOptionsReachOnlyVolumeAndControlsAndApplyToTheLevel() throws Exception {
        GameHarness game = GameHarness.start().toMainMenu();
        Object level = game.startLevel(1);
        game.press(GameHarness.SOFT_RIGHT);
        select(game, 2); // Options
        // Row 0 is volume and row 1 controls, where RIGHT picks turning controls.
        assertSame(GameHarness.get(game.canvas, "optionsMenuItems"), GameHarness.get(game.canvas, "currentItems"));
        game.pressAction(Canvas.DOWN);
        game.pressAction(Canvas.RIGHT); // controls: turn
        // Here langIndex holds the highlighted row: DOWN from controls skips difficulty and
        // language to Back at 4, UP returns to 1, and two more UPs pass volume at 0 and wrap to 4.
        game.pressAction(Canvas.DOWN);
        assertEquals(4, GameHarness.get(game.canvas, "langIndex")); // past difficulty and language
        game.pressAction(Canvas.UP);
        assertEquals(1, GameHarness.get(game.canvas, "langIndex"));
        game.pressAction(Canvas.UP);
        game.pressAction(Canvas.UP);
        assertEquals(4, GameHarness.get(game.canvas, "langIndex"));
        game.pressAction(Canvas.FIRE); // Back
        assertInGameMenu(game);
        assertFalse((Boolean)GameHarness.get(level, "paused")); // the turning controls
        select(game, 0);
        // With turning controls, LEFT turns the hero to direction 1 and leaves it on 1,1.
        game.play("L");
        assertEquals("1,1", PlayTest.tile(game));
        assertEquals(1, GameHarness.get(PlayTest.hero(game), "direction"));
    }

    @Test
    public void quitToMenuReleasesTheLevelAndResetsScoreAndLives() throws Exception {
        GameHarness game = GameHarness.start().toMainMenu();
        game.startLevel(1);
        // The step right takes the coin and a life is removed, so the reset below shows on both
        // counts.
        game.play("R");
        GameHarness.call(game.canvas, "setLives", 2);
        game.press(GameHarness.SOFT_RIGHT);
        select(game, 3);
        game.waitForState(4);
        // Quitting drops the level reference and restores score 0 and three lives.
        assertNull(GameHarness.get(game.canvas, "level"));
        assertSame(GameHarness.get(game.canvas, "mainMenuItems"), GameHarness.get(game.canvas, "currentItems"));
        assertEquals(0, GameHarness.get(game.canvas, "score"));
        assertEquals(3, GameHarness.get(game.canvas, "lives"));
    }

    @Test
    public void theMinimapTakesOnlyTheHashKey() throws Exception {
        GameHarness game = GameHarness.start().toMainMenu();
        Object level = game.startLevel(1);
        game.press('#');
        assertTrue((Boolean)GameHarness.call(level, "isMinimap"));
        // While the minimap shows, the steps and SOFT_RIGHT are ignored: the hero stays at 1,1 and
        // no menu opens.
        game.play("DR");
        game.press(GameHarness.SOFT_RIGHT);
        assertEquals("1,1", PlayTest.tile(game));
        assertEquals(2, game.state());
        game.press('#');
        assertFalse((Boolean)GameHarness.call(level, "isMinimap"));
        // With the minimap closed, moves work again.
        game.play("D");
        assertEquals("1,2", PlayTest.tile(game));
    }

    /**
     * Player field names in the order of sounds 1 to 7; collectPlayer fills slots 4 and 5, so
     * those two sounds share one Player.
     */
    static final String[] PLAYERS = {"warningPlayer", "startPlayer", "todPlayer", "collectPlayer", "collectPlayer",
        "completePlayer", "shootPlayer"};

    @Test
    public void eachEffectPlaysAloneAtEveryVolumeButOff() throws Exception {
        GameHarness game = GameHarness.start().toMainMenu();
        Object sounds = GameHarness.call(game.gameClass("SoundManager"), "getInstance");
        for (int volume = 0; volume < 3; volume++) {
            for (int sound = 1; sound <= 7; sound++) {
                GameHarness.call(sounds, "play", sound, volume, true);
                String playing = "";
                for (String name : PLAYERS) {
                    playing += ((Player)GameHarness.get(sounds, name)).getState() == Player.STARTED ? "o" : "x";
                }
                // The expected pattern has 'o' only at the sound's slot: for sound 3, "xx" + "o" +
                // "xxxx" gives xxoxxxx, so any Player left running from the previous sound fails
                // the check.
                String expected = "xxxxxxx".substring(0, sound - 1) + "o" + "xxxxxxx".substring(sound);
                if (sound == 4 || sound == 5) {
                    expected = "xxxooxx";
                }
                assertEquals("sound " + sound + " at volume " + volume, expected, playing);
            }
        }
        // Stops every Player before the menu is used, so the check at the end sees only what the
        // level start plays.
        GameHarness.call(sounds, "stopAll");

        game.pressAction(Canvas.DOWN);
        game.pressAction(Canvas.FIRE); // Options
        game.pressAction(Canvas.RIGHT); // volume: off
        game.press(GameHarness.SOFT_RIGHT);
        game.startLevel(1);
        GameHarness.waitFor("the level's start", () -> (Boolean)GameHarness.get(game.canvas, "levelLoaded"));
        // With volume off, the start sound must not be playing once levelLoaded is set.
        assertNotEquals(Player.STARTED, ((Player)GameHarness.get(sounds, "startPlayer")).getState());
    }
}
