import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Constructor;

import org.junit.After;
import org.junit.Test;

/**
 * The rules the play jobs rest on, checked on small maps that the data generator writes and the
 * game's own loader reads.
 */
public class BoardRulesTest {

    static final String[] MAP = {
        "H.+B.x",
        "@..S.x",
        "#$..b ",
        "...._.",
        "......",
        "......"};

    /**
     * Writes map_N.dat among the game's resources, where the MIDlet's class loader finds it;
     * 'b' is a block on a pad, '_' a low floor. The tests' maps are removed after each test.
     */
    static void writeMap(int number, String[] rows) throws Exception {
        GameData.out = new File("target/classes");
        GameData.TILES.put('b', new int[] {14, 16});
        GameData.TILES.put('_', new int[] {5});
        GameData.writeLevel(number, new Object[] {3, 2, rows, new String[0], ""});
    }

    @After
    public void removeMaps() {
        new File("target/classes/map_19.dat").delete();
        new File("target/classes/map_20.dat").delete();
    }

    static Object load(GameHarness game, int number) throws Exception {
        Object loader = GameHarness.get(game.canvas, "levelFactory");
        return game.onEventThread(() -> GameHarness.call(loader, "transform", null, number, 176, 208));
    }

    @Test
    public void theHeroStepsOnlyOntoWalkableTilesWithinItsClimb() throws Exception {
        writeMap(19, MAP);
        GameHarness game = GameHarness.start().toMainMenu();
        Object hero = GameHarness.get(load(game, 19), "hero");
        String open = "";
        int[][] tiles = {{1, 0}, {2, 0}, {1, 2}, {5, 0}, {0, 0}, {3, 0}, {0, 2}, {5, 2}, {-1, 1}};
        for (int[] tile : tiles) {
            open += (Boolean)GameHarness.call(hero, "canStepTo", tile[0], tile[1]) ? "o" : "x";
        }
        // floor, a step 6 up, a pickup, a pad | too high, a block, a wall, no tile, off the grid
        assertEquals("ooooxxxxx", open);
    }

    @Test
    public void aPushedBlockNeverClimbsAndStopsAtWhatIsNotFloor() throws Exception {
        writeMap(19, MAP);
        GameHarness game = GameHarness.start().toMainMenu();
        Object board = load(game, 19);
        Object block = GameHarness.call(GameHarness.call(board, "getTile", 3, 1), "peek");
        Class<?> npcClass = game.gameClass("Board$Npc");
        Constructor<?> create = npcClass.getDeclaredConstructors()[0];
        create.setAccessible(true);
        Object pushed = create.newInstance(board, 3, 1, block, 0, 2, 2, 10);
        String open = "";
        int[][] tiles = {{4, 1}, {5, 1}, {4, 3}, {2, 0}, {1, 2}, {0, 1}, {3, 0}, {4, 2}, {5, 2}, {6, 1}};
        for (int[] tile : tiles) {
            open += (Boolean)GameHarness.call(pushed, "canEnter", tile[0], tile[1]) ? "o" : "x";
        }
        // floor, a pad, a drop | a climb, a pickup, the hero, a block, a covered pad, no tile, off the grid
        assertEquals("oooxxxxxxx", open);
    }

    @Test
    public void onlyPadsWithoutABlockRightOnThemCountAsTargets() throws Exception {
        writeMap(19, MAP);
        GameHarness game = GameHarness.start().toMainMenu();
        assertEquals(2, GameHarness.call(load(game, 19), "countPaths"));
        writeMap(19, new String[] {"@bbx", "...."});
        assertEquals(1, GameHarness.call(load(game, 19), "countPaths"));
    }

    @Test
    public void aMapWhoseHeroIsNoActorDoesNotLoad() throws Exception {
        int[] hero = GameData.TILES.get('@');
        GameData.TILES.put('@', new int[] {13, 13});
        try {
            writeMap(20, MAP);
        } finally {
            GameData.TILES.put('@', hero);
        }
        GameHarness game = GameHarness.start().toMainMenu();
        try {
            load(game, 20);
            throw new AssertionError("level 20 loaded");
        } catch (java.lang.reflect.InvocationTargetException e) {
            assertEquals("error while reading the level: 20", e.getCause().getMessage());
        }
    }
}
