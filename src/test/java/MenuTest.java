/*
 * Checks main-menu navigation, the help screen with its cheat code, and what happens when the
 * canvas is hidden during play, through keys sent by the harness and canvas fields read by
 * reflection. The main menu's highlight is read from langIndex, and the help screen's position
 * from scrollIndex and iconIndex.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The main menu, the help screen and leaving the screen during play. */
public class MenuTest {

    @Test
    public void upAndDownMoveTheHighlightWithWrap() throws Exception {
        GameHarness game = GameHarness.start().toMainMenu();
        // The renderer already holds an image once the main menu is up.
        assertNotNull(GameHarness.call(GameHarness.get(game.canvas, "renderer"), "getImage"));
        game.pressAction(Canvas.DOWN);
        assertEquals(1, GameHarness.get(game.canvas, "langIndex"));
        // Four rows with wrap: UP twice from row 1 passes 0 to reach 3, and DOWN from 3 wraps to
        // 0.
        game.pressAction(Canvas.UP);
        game.pressAction(Canvas.UP);
        assertEquals(3, GameHarness.get(game.canvas, "langIndex"));
        game.pressAction(Canvas.DOWN);
        assertEquals(0, GameHarness.get(game.canvas, "langIndex"));
    }

    @Test
    public void helpScrollsThroughItsSectionsAndTakesTheCheatCode() throws Exception {
        GameHarness game = GameHarness.start().toMainMenu();
        game.pressAction(Canvas.DOWN);
        game.pressAction(Canvas.DOWN);
        // Row 2 opens help, state 7.
        game.pressAction(Canvas.FIRE);
        game.waitForState(7);
        // iconIndex starts at 8 and follows the scroll: three rows down it shows 16.
        GameHarness.waitFor("the first icon", () -> (Integer)GameHarness.get(game.canvas, "iconIndex") == 8);
        for (int i = 0; i < 3; i++) {
            game.pressAction(Canvas.DOWN);
        }
        assertEquals(3, GameHarness.get(game.canvas, "scrollIndex"));
        GameHarness.waitFor("the block icon", () -> (Integer)GameHarness.get(game.canvas, "iconIndex") == 16);
        game.pressAction(Canvas.UP);
        assertEquals(2, GameHarness.get(game.canvas, "scrollIndex"));
        // SOFT_RIGHT leaves help for the main menu.
        game.press(GameHarness.SOFT_RIGHT);
        game.waitForState(4);

        game.pressAction(Canvas.DOWN);
        game.pressAction(Canvas.DOWN);
        game.pressAction(Canvas.FIRE); // Help again: the typed keys start afresh
        game.waitForState(7);
        // Typing *1213# on the help screen sets cheatEnabled and returns to the main menu.
        for (char c : "*1213#".toCharArray()) {
            game.press(c);
        }
        assertTrue((Boolean)GameHarness.get(game.canvas, "cheatEnabled"));
        game.waitForState(4);
        assertSame(GameHarness.get(game.canvas, "mainMenuItems"), GameHarness.get(game.canvas, "currentItems"));
    }

    @Test
    public void leavingTheScreenDuringPlayOpensTheInGameMenu() throws Exception {
        GameHarness game = GameHarness.start().toMainMenu();
        game.press(GameHarness.SOFT_LEFT); // Start
        game.press(GameHarness.SOFT_LEFT); // Start level 1
        game.waitForState(2);
        // The running loop thread is kept, then another Displayable is shown, as an incoming call
        // would.
        Thread loop = (Thread)GameHarness.get(game.canvas, "gameThread");
        Display.getDisplay(game.midlet).setCurrent(new Form("call"));
        // Hiding the canvas during play moves to state 4 with the in-game menu.
        game.waitForState(4);
        assertSame(GameHarness.get(game.canvas, "inGameMenuItems"), GameHarness.get(game.canvas, "currentItems"));
        Display.getDisplay(game.midlet).setCurrent(game.canvas);
        // Showing the canvas again starts a new gameThread; frameEndTime advancing shows the new
        // loop is running.
        GameHarness.waitFor("a new frame loop", () -> GameHarness.get(game.canvas, "gameThread") != loop);
        long frame = (Long)GameHarness.get(game.canvas, "frameEndTime");
        GameHarness.waitFor("frames to run", () -> (Long)GameHarness.get(game.canvas, "frameEndTime") > frame);
    }
}
