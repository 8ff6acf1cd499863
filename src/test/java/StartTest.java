/*
 * Checks the MIDlet's start-up and shutdown: the language chooser on a first start, the main menu
 * on later starts, the settings kept in the "values" record store and read back by a restarted
 * game, ending from the menu or chooser, and resuming after a pause. Tests press keys through
 * GameHarness and read fields by reflection. Stored records are compared through settings(), which
 * PlayTest also uses for the reached level and the high score. A second run comes from
 * GameHarness.restart, so it reads the records the first run wrote.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Starting, choosing a language, saving the settings and leaving the MIDlet. */
public class StartTest {

    @Test
    public void firstStartChoosesTheLanguageAndLoadsItsTexts() throws Exception {
        GameHarness game = GameHarness.start();
        // A first start shows state 15 with the chooser text already readable; 208 is the whole
        // display because the canvas runs in full-screen mode.
        assertEquals(15, game.state());
        assertEquals(208, game.canvas.getHeight()); // full screen: no title or soft-key bar
        assertEquals("Select your", game.call(game.canvas, "getText", "SYL"));
        // GameData.LANGS holds two languages, so RIGHT from DE wraps to EN and LEFT from EN wraps
        // back to DE.
        game.pressAction(Canvas.RIGHT);
        GameHarness.waitFor("DE", () -> (Integer)GameHarness.get(game.canvas, "langIndex") == 1);
        game.pressAction(Canvas.RIGHT);
        GameHarness.waitFor("wrap to EN", () -> (Integer)GameHarness.get(game.canvas, "langIndex") == 0);
        game.pressAction(Canvas.LEFT);
        GameHarness.waitFor("wrap to DE", () -> (Integer)GameHarness.get(game.canvas, "langIndex") == 1);
        game.press(GameHarness.SOFT_LEFT);
        game.waitForState(9);
        game.waitForState(4);
        // After OK the German texts are loaded and the code is stored as the sixth record.
        assertEquals("Optionen", GameHarness.call(game.canvas, "getText", "MM2"));
        assertEquals("DE", settings()[5]);
    }

    @Test
    public void laterStartsSkipTheChooser() throws Exception {
        GameHarness game = GameHarness.start();
        game.pressAction(Canvas.RIGHT);
        GameHarness.waitFor("DE", () -> (Integer)GameHarness.get(game.canvas, "langIndex") == 1);
        game.toMainMenu();
        // The restarted game reaches state 4 with the stored language and no chooser step.
        GameHarness again = game.restart();
        again.waitForState(4);
        assertEquals("DE", GameHarness.get(again.canvas, "langCode"));
        assertEquals("Hilfe", GameHarness.call(again.canvas, "getText", "MM3"));
    }

    @Test
    public void settingsAreSavedInOrderAndRestoredAtTheNextStart() throws Exception {
        GameHarness game = GameHarness.start().toMainMenu();
        game.pressAction(Canvas.DOWN);
        game.pressAction(Canvas.FIRE); // Options
        game.pressAction(Canvas.RIGHT); // volume 2 -> 3 (off)
        game.pressAction(Canvas.DOWN);
        game.pressAction(Canvas.RIGHT); // controls 0 -> 1
        game.pressAction(Canvas.DOWN);
        game.pressAction(Canvas.LEFT); // difficulty 1 -> 0
        game.pressAction(Canvas.DOWN);
        game.pressAction(Canvas.RIGHT); // language EN -> DE, for the next start
        game.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("the main menu", () -> GameHarness.get(game.canvas, "currentItems")
                == GameHarness.get(game.canvas, "mainMenuItems"));
        // Record order as the tests read it: index 0 the sound option, 2 the level reached, 3 the
        // high score, 5 the language code.
        assertEquals("[3, 1, 1, 0, 0, DE]", java.util.Arrays.toString(settings()));
        // The new language is stored, but the running game keeps English until it starts again.
        assertEquals("EN", GameHarness.get(game.canvas, "langCode"));
        assertEquals("Options", GameHarness.call(game.canvas, "getText", "MM2"));

        GameHarness again = game.restart();
        again.waitForState(4);
        assertEquals(3, GameHarness.get(again.canvas, "musicOption"));
        assertEquals(1, GameHarness.get(again.canvas, "sfxOption"));
        assertEquals(0, GameHarness.get(again.canvas, "difficultyLevel"));
        assertEquals("DE", GameHarness.get(again.canvas, "langCode"));
        assertEquals("Optionen", GameHarness.call(again.canvas, "getText", "MM2"));
    }

    @Test
    public void exitFromTheMainMenuEndsTheMidlet() throws Exception {
        GameHarness game = GameHarness.start().toMainMenu();
        Object registry = GameHarness.call(game.gameClass("SharedRegistry"), "getInstance");
        // Registry slot 11 holds something while the game runs and must be emptied when the MIDlet
        // ends, as must the midlet's game field and the canvas font.
        assertTrue(GameHarness.call(registry, "get", 11) != null);
        game.pressAction(Canvas.UP); // wraps to the last row, Exit
        game.pressAction(Canvas.FIRE);
        GameHarness.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != game.midlet);
        assertNull(GameHarness.get(game.midlet, "game"));
        assertNull(GameHarness.get(game.canvas, "font"));
        assertNull(GameHarness.call(registry, "get", 11));
    }

    @Test
    public void resumingAfterAPauseGoesOnWithTheRunningGame() throws Exception {
        GameHarness game = GameHarness.start().toMainMenu();
        Object level = game.startLevel(1);
        MIDletBridge.getMIDletAccess(game.midlet).pauseApp(); // as the host does on minimising
        MIDletBridge.getMIDletAccess(game.midlet).startApp();
        game.sync();
        // Resuming must show the same canvas and level object, not a new game, still in state 2.
        assertSame(game.canvas, Display.getDisplay(game.midlet).getCurrent());
        assertSame(level, GameHarness.get(game.canvas, "level"));
        assertEquals(2, game.state());
    }

    @Test
    public void softRightOnTheChooserQuits() throws Exception {
        GameHarness game = GameHarness.start();
        // SOFT_RIGHT is the chooser's Quit, so the MIDlet ends before any language is chosen.
        game.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != game.midlet);
        assertFalse(MIDletBridge.getCurrentMIDlet().getClass().getName().equals("EgyptQuest2"));
    }

    /**
     * Reads every record of "values" as a string in id order from 1, decoding with the platform's
     * default charset; opening with false does not create the store, so a game must already have
     * saved.
     */
    static String[] settings() throws Exception {
        RecordStore store = RecordStore.openRecordStore("values", false);
        String[] values = new String[store.getNumRecords()];
        for (int i = 0; i < values.length; i++) {
            values[i] = new String(store.getRecord(i + 1));
        }
        store.closeRecordStore();
        return values;
    }
}
