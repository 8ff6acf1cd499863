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
    static void writeMap(int number, String[] rows, String... routes) throws Exception {
        GameData.out = new File("target/classes");
        GameData.TILES.put('b', new int[] {14, 16});
        GameData.TILES.put('_', new int[] {5});
        GameData.writeLevel(number, new Object[] {3, 2, rows, routes, ""});
    }

    /** "o" for each tile where the rule answers true, "x" where false. */
    static String opens(Object target, String rule, int[][] tiles) throws Exception {
        String open = "";
        for (int[] tile : tiles) {
            open += (Boolean)GameHarness.call(target, rule, tile[0], tile[1]) ? "o" : "x";
        }
        return open;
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
        int[][] tiles = {{1, 0}, {2, 0}, {1, 2}, {5, 0}, {0, 0}, {3, 0}, {0, 2}, {5, 2}, {-1, 1}};
        // floor, a step 6 up, a pickup, a pad | too high, a block, a wall, no tile, off the grid
        assertEquals("ooooxxxxx", opens(hero, "canStepTo", tiles));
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
        int[][] tiles = {{4, 1}, {5, 1}, {4, 3}, {2, 0}, {1, 2}, {0, 1}, {3, 0}, {4, 2}, {5, 2}, {6, 1}};
        // floor, a pad, a drop | a climb, a pickup, the hero, a block, a covered pad, no tile, off the grid
        assertEquals("oooxxxxxxx", opens(pushed, "canEnter", tiles));
        GameHarness.call(pushed, "removeSelf"); // never listed, as a push with no leg leaves it
    }

    @Test
    public void onlyPadsWithoutABlockRightOnThemCountAsTargets() throws Exception {
        writeMap(19, MAP);
        GameHarness game = GameHarness.start().toMainMenu();
        assertEquals(2, GameHarness.call(load(game, 19), "countOpenTargets"));
        writeMap(19, new String[] {"@bbx", "...."});
        assertEquals(1, GameHarness.call(load(game, 19), "countOpenTargets"));
    }

    static final String[] ENEMY_MAP = {
        "@.^$E~",
        ".P.W.H",
        "#B.. =",
        "......"};

    @Test
    public void enemiesEnterOnlyOpenFloorOrTheHeroAndReverseOrVanishWhenBlocked() throws Exception {
        writeMap(19, ENEMY_MAP, "1,0 1,1", "4,2 5,2");
        GameHarness game = GameHarness.start().toMainMenu();
        Object board = load(game, 19);
        Object patrol = GameHarness.call(board, "findUnitFor", GameHarness.call(GameHarness.call(board, "getTile", 1, 1), "peek"));
        Object wanderer = GameHarness.call(board, "findUnitFor", GameHarness.call(GameHarness.call(board, "getTile", 3, 1), "peek"));
        Object platform = GameHarness.call(board, "findUnitFor", GameHarness.call(GameHarness.call(board, "getTile", 5, 2), "peek"));
        int[][] tiles = {{1, 0}, {0, 0}, {5, 0}, {2, 0}, {3, 0}, {4, 0}, {3, 1}, {5, 1}, {0, 2}, {1, 2}, {4, 2}};
        // floor, the hero, a tile closed to wanderers | spikes, a pickup, the exit, an enemy,
        // too high, a wall, a block, no tile
        assertEquals("oooxxxxxxxx", opens(patrol, "canEnter", tiles));
        assertEquals("ooxxxxxxxxx", opens(wanderer, "canEnter", tiles));
        assertEquals("o", opens(platform, "canEnter", new int[][] {{4, 2}})); // platforms cross gaps

        GameHarness.call(patrol, "startStep", 3); // the block below: block mode 11 turns back
        assertEquals(false, GameHarness.get(patrol, "forward"));
        assertEquals("1,1", GameHarness.get(patrol, "tileX") + "," + GameHarness.get(patrol, "tileY"));
        GameHarness.set(patrol, "blockMode", 10); // block mode 10 leaves the board
        GameHarness.call(patrol, "startStep", 3);
        assertEquals(false, GameHarness.call(GameHarness.get(board, "npcList"), "contains", patrol));
    }

    @Test
    public void takenItemsComeBackOnlyOnPlainFloor() throws Exception {
        writeMap(19, ENEMY_MAP, "1,0 1,1", "4,2 5,2");
        GameHarness game = GameHarness.start().toMainMenu();
        Object board = load(game, 19);
        // plain floor | other floor, the hero, a pickup
        assertEquals("oxxx", opens(board, "isSharedItemAt", new int[][] {{1, 0}, {5, 0}, {0, 0}, {3, 0}}));
    }

    @Test
    public void aFlashLastsSixtyTicksAndBlinksTheEnemy() throws Exception {
        writeMap(19, ENEMY_MAP, "1,0 1,1", "4,2 5,2");
        GameHarness game = GameHarness.start().toMainMenu();
        Object enemy = GameHarness.call(GameHarness.call(load(game, 19), "getTile", 3, 1), "peek");
        GameHarness.call(enemy, "startFlash");
        GameHarness.call(enemy, "update");
        assertEquals(false, GameHarness.get(enemy, "flashVisible"));
        for (int i = 0; i < 59; i++) {
            GameHarness.call(enemy, "tickFlash");
        }
        assertEquals(true, GameHarness.call(enemy, "isFlashing"));
        GameHarness.call(enemy, "tickFlash");
        assertEquals(false, GameHarness.call(enemy, "isFlashing"));
        assertEquals(true, GameHarness.get(enemy, "flashVisible"));
    }

    @Test
    public void healthBandsSetTheSpeedLevelAndWobble() throws Exception {
        GameHarness game = GameHarness.start().toMainMenu();
        Object level = game.startLevel(1);
        String bands = "";
        for (int health : new int[] {20, 21, 46, 47, 71, 72, 90, 91}) {
            bands += game.onEventThread(() -> {
                GameHarness.call(game.canvas, "setHealth", health);
                return GameHarness.get(level, "speedLevel") + "" + GameHarness.get(level, "moveSpeed")
                        + GameHarness.get(level, "wobbleAmp") + " ";
            });
        }
        assertEquals("010 110 110 220 220 331 331 432 ", bands);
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
