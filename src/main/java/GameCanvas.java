/*
 * Runs the whole game shell on a full-screen MIDP canvas: language choice, splash, menus, the help
 * pages, the in-game HUD and the moves between levels, while a Board object plays the level
 * itself. Control is driven by paint. Each call dispatches on gameState, may change it, and then
 * queues the canvas with callSerially, so run() sleeps out the rest of the frame and asks for the
 * next repaint. Key handlers only change fields or call Board methods. The Board reports back
 * through the Panel callbacks such as onPickup, onLifeLost and onLevelComplete. Localised strings
 * are read from resource files into a Hashtable that getText reads, and the options are kept in a
 * record store named "values".
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameCanvas
extends FullCanvas
implements Runnable,
Panel {
    /**
     * The level being played. releaseLevel sets it to null. pauseGame, handleGameKey, onLifeLost
     * and the playing and level-end branches of paint use it directly, so they need a level to
     * exist.
     */
    protected Board level;
    /**
     * startThread creates a thread only while this is null. The thread runs run() once, which
     * gives a single repaint, and the frame loop then carries on through callSerially. showNotify
     * sets it to null so that a fresh thread kicks off the loop again.
     */
    protected Thread gameThread;
    /**
     * While false, the playing branch of paint draws the HUD frame images before anything else and
     * then sets it. startLevelFromMenu clears it so that each new game draws the frame again.
     */
    protected boolean backgroundDrawn = false;
    protected boolean disposed = false;
    /**
     * Values for gameState. paint dispatches on them to draw each screen, and keyPressed
     * dispatches on them to route keys. Changing a value here changes which branch of both methods
     * runs.
     */
    public static final int STATE_TITLE = 1;
    public static final int STATE_PLAYING = 2;
    public static final int STATE_3 = 3;
    public static final int STATE_MENU = 4;
    public static final int STATE_5 = 5;
    public static final int STATE_LEVEL_END = 6;
    public static final int STATE_HELP = 7;
    public static final int STATE_LOADING = 8;
    public static final int STATE_SPLASH = 9;
    public static final int STATE_GAME_OVER = 10;
    public static final int STATE_ENDING = 11;
    public static final int STATE_BACK_TO_MENU = 12;
    public static final int STATE_QUIT_LEVEL = 13;
    public static final int STATE_PLEASE_WAIT = 14;
    public static final int STATE_LANGUAGE = 15;
    public static final int STATE_LOAD_RESOURCES = 16;
    public static final int STATE_LANGUAGE_CHOSEN = 17;
    public static final int STATE_APPLY_LANGUAGE = 18;
    /**
     * The constructor always replaces this with STATE_LANGUAGE or STATE_PLEASE_WAIT.
     */
    protected int gameState = STATE_PLEASE_WAIT;
    /**
     * Used in STATE_LOADING. At 1 the load screen is painted for one frame and the counter drops
     * to 0. On the next frame it is set back to 1 and the slow work runs, so the message is
     * already on screen while the work blocks.
     */
    private int hudBlinkCounter = 1;
    protected MIDlet midlet;
    protected Font font;
    /**
     * Holds the highlighted row of whichever menu is shown. On the language screen it instead
     * holds the index into langCodes. Menu switches reset it to 0 so the cursor starts on the
     * first row.
     */
    protected int langIndex = 0;
    /**
     * The row that was highlighted on the previous frame. The paused menu uses it to pick the
     * strip of the level to repaint under the old highlight.
     */
    protected int prevLangIndex = 0;
    /**
     * An index into soundMenuItems, shown in the options menu and passed to SoundManager.play with
     * every sound. It is saved as settings record 1.
     */
    private int musicOption = 2;
    /**
     * An index into controlMenuItems. When it is 0, createLevel and applyOptions call
     * level.setPaused(true), and any other value gives setPaused(false).
     */
    private int sfxOption = 0;
    private int spareIndex = 0;
    private final String[] mainMenuItems = new String[4];
    private final String[] soundMenuItems = new String[4];
    private final String[] controlMenuItems = new String[2];
    private final String[] optionsMenuItems = new String[5];
    private final String[] inGameMenuItems = new String[4];
    private final String[] difficultyItems = new String[3];
    private final String[] nullItems = null;
    /**
     * Built by buildOptions and reassigned there. It holds three rows (continue at selectedLevel,
     * start from levelNumber, back) once more than one level is unlocked, and two rows (start,
     * back) otherwise. Callers tell the layouts apart by checking its length.
     */
    private String[] pauseMenuItems = new String[3];
    private String[] extraItems = null;
    private boolean resetPending = false;
    /**
     * Set before entering STATE_LOADING. A value of 1 makes the loading frame start level
     * menuTarget, and 3 makes it open the help pages.
     */
    private int menuMode = -1;
    private int menuTarget = -1;
    private final int prevIndex = -1;
    /**
     * The sprite type whose icon the help page last drew, or -1 for none. drawLevelSelect redraws
     * the icon only when the looked-up type differs, and returnToMenu resets it so the icon is
     * drawn again on the next visit.
     */
    private int iconIndex = -1;
    /**
     * True while a menu is laid over a running level. drawMenu then repaints part of the level
     * instead of the plain panel, and the options cursor skips rows.
     */
    private boolean paused = false;
    /**
     * Compared with equals, which for arrays means identity. Every menu test in drawMenu and
     * handleOptionKey therefore depends on this field pointing at one of the menu array fields,
     * not at a copy.
     */
    private String[] currentItems = this.mainMenuItems;
    private int score;
    private int shotsAtLevelStart;
    private int lives;
    private int shots;
    /**
     * Each playing frame adds tickDelay to this value. Every time it reaches 1000, tickTimers runs
     * one game tick and takes 1000 off again.
     */
    private int frameAccumulator = 0;
    private Image hudBackground;
    private Image logoImage;
    /**
     * The top of the 28-pixel HUD strip at the bottom of the screen. Every HUD position is an
     * offset from it.
     */
    private int hudY;
    private byte[] frameSequence = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27};
    /**
     * The starting bonus for each level, read at index currentLevel - 1. It has 18 entries, one
     * for each of the 18 levels that startLevel accepts.
     */
    private int[] levelBonus = new int[]{1500, 2000, 1500, 1500, 3000, 3000, 1700, 2000, 2700, 1800, 2500, 2500, 5000, 1700, 1500, 5500, 2500, 5000};
    private final int spareCount = 3;
    /**
     * A frame counter whose meaning depends on the state. It holds the intro message frames while
     * playing, the phases of STATE_LEVEL_END, the countdowns of the ending and game-over screens,
     * and the splash hold.
     */
    private int stateTimer = 0;
    /**
     * Makes the start sound play only once per level intro. Resuming after a lost life clears it.
     */
    private boolean levelLoaded = false;
    private Image titleImage;
    private final int spareZero = 0;
    /**
     * The first help line shown. The help screen shows lines H(scrollIndex) through H(scrollIndex
     * + 6), and scrollIndex also chooses the icon.
     */
    private int scrollIndex = 0;
    private int loadIndex = -1;
    private LevelLoader levelFactory;
    /**
     * Sprite types for the help icon, indexed by the result of countThresholds. When that result
     * is past the last index, no icon is drawn.
     */
    private byte[] thresholdTable = new byte[]{8, 16, 14, 15, 12, 21, 7, 6, 19, 10, 8};
    /**
     * Ascending help-line indices read from the tail of the TEXT_Help resource. They split the
     * help pages into sections, one for each entry in thresholdTable.
     */
    private int[] thresholdValues;
    /**
     * A meter from 0 to 100. tickTimers raises it by 1 per tick and stops at 100, health pickups
     * take 50 off, and setHealth clamps it at 0. Its value sets the Board speed level through
     * updateDifficulty.
     */
    private int healthValue = 0;
    /**
     * The dirty flags below let drawHud repaint only the HUD sections that changed. hudDirty gates
     * the whole call from paint, and each setter raises both its own flag and hudDirty.
     */
    private boolean healthDirty = true;
    private boolean livesDirty = true;
    private boolean targetsDirty = true;
    private boolean hudDirty = true;
    private boolean iconDirty = true;
    private boolean scoreDirty = true;
    private boolean shotsDirty = true;
    private boolean bonusDirty = true;
    /**
     * The timestamps bracketing the sleep in run(). sleepFrame measures the frame time from the
     * previous frameEndTime.
     */
    private long frameStartTime;
    private long frameEndTime;
    /**
     * Board positions queued by onPickup. Each position's type field is used as a countdown that
     * tickTimers lowers until it can show a target there.
     */
    private Vector pendingEvents;
    private Image keffImage;
    private Image arrowImage;
    /**
     * True while the countdown that starts when health reaches 90 is running. If it reaches zero,
     * tickTimers kills the hero.
     */
    private boolean warningShown;
    /**
     * Cycles 0 to 11 on each health redraw. The gauge arrow and the countdown digits are drawn
     * only while it is below 10, so they blink for 2 of every 12 redraws.
     */
    private int iconBlink;
    /**
     * The last Board speed level seen by updateDifficulty. The speed icon is redrawn only when the
     * level changes.
     */
    private int lastIconIndex;
    /**
     * Raw key codes of the left and right soft keys, compared against keyCode directly because
     * getGameAction does not map them.
     */
    private final int softKeyLeft = -6;
    private final int softKeyRight = -7;
    private final int key5 = 53;
    /**
     * Set when the options menu is opened from the in-game menu. It makes applyOptions go back to
     * the in-game menu instead of the main menu.
     */
    private boolean menuReset;
    /**
     * Wraps the hero sprite from SharedRegistry. drawMenu paints it facing inward on both sides of
     * the highlighted row. createLevel drops it to free memory, and ensureRenderer rebuilds it.
     */
    private Enemy renderer;
    private int spareAd;
    /**
     * The red and green level of the highlighted row's colour. It rises and falls by 20 between
     * 100 and 220, and pulseDir gives the direction.
     */
    private int pulseColor;
    private int pulseDir;
    /**
     * Counts 0 to 3, one step per frame. The divider lines beside the highlighted row are drawn
     * only when it is not 0, so they flicker off one frame in four.
     */
    private int dividerPhase;
    private int targetsLeft;
    private boolean inputPending;
    /**
     * Set by returnToMenu. The next drawMenu then paints the full title background once before the
     * panel, clearing whatever the previous screen left outside it.
     */
    private boolean backgroundPending;
    private int splashCounter;
    private int splashToggle;
    /**
     * The rectangle of the menu panel in pixels. Rows are placed from menuTop, and the arrows sit
     * arrowInset in from its sides.
     */
    private int menuLeft;
    private int menuTop;
    private int menuWidth;
    private int menuHeight;
    private int pauseTop;
    private int arrowInset;
    private int dividerInset;
    final int spareBk;
    final int spareZ;
    final int spareL;
    /**
     * stateTimer bounds for the STATE_LEVEL_END sequence. Frames 0–9 show the score, 10–29 the
     * move count, 30–49 the bonus, and 50–69 the loading message. Frame 80 starts the next level
     * and frame 81 resumes play.
     */
    byte scoreTicks;
    byte moveTicks;
    byte bonusTicks;
    byte loadTicks;
    byte resumeTick;
    byte nextLevelTick;
    /**
     * Counted by onMove. At level end the bonus is levelBonus minus 10 per move, floored at 0.
     */
    private int moveCount;
    /**
     * While flashing is true, the target count is redrawn every frame. It is visible only when
     * blinkCounter is odd, and the blinking stops after blinkCounter reaches 20.
     */
    private int blinkCounter;
    private boolean flashing;
    /**
     * The number of ticks left in the full-meter countdown. It is loaded from warningDuration,
     * which is 15 ticks.
     */
    private int warningTimer;
    private int warningDuration;
    /**
     * The highest level reached, saved as settings record 3. buildOptions uses it to choose the
     * pause menu layout, and it is the upper bound for selectedLevel.
     */
    private int maxUnlockedLevel;
    /**
     * The level offered by the continue row. Left and right wrap it between 2 and
     * maxUnlockedLevel.
     */
    private int selectedLevel;
    private boolean cheatEnabled;
    /**
     * The characters typed on the help screen. The buffer is cleared once it grows past 10
     * characters.
     */
    private String typedText;
    /**
     * The current language code. "--" means no language has been saved yet, and the constructor
     * then shows the language screen.
     */
    private String langCode;
    /**
     * Set when the options menu picks a different language. saveSettings stores it in place of
     * langCode, so the change takes effect only when settings are next loaded at construction.
     */
    private String pendingLangCode;
    private int highScore;
    private int spareAV;
    private int spareAE;
    private int spareAT;
    private int spareAD;
    /**
     * The constructor appends "_" plus each available language code, and the result is shown on
     * the language screen and the options menu.
     */
    private String versionText;
    private int prevKey;
    /**
     * The level a new game starts from. resetLevel copies it into currentLevel.
     */
    private int levelNumber;
    private int currentLevel;
    private final int levelCount;
    /**
     * The target frame period in milliseconds used by sleepFrame.
     */
    private int frameMillis;
    private int scrollX;
    private int scrollY;
    /**
     * Flips on every scrollBackground call, so the offsets move only on every second call.
     */
    private boolean scrollToggle;
    private int lineSpacing;
    private boolean fastWarned;
    /**
     * An index into difficultyItems, saved as settings record 5. resetGameState maps it to
     * tickDelay: 2 gives 250, 1 gives 125 and 0 gives 60. With 125, a tick falls every 8 frames,
     * and the meter takes 800 frames to climb 0 to 100.
     */
    private int difficultyLevel;
    private int tickDelay;
    private int fastDelay;
    private int mediumDelay;
    private int slowDelay;
    /**
     * The language selected in the options menu, as an index into langCodes. findLangIndex sets it
     * from langCode.
     */
    private int currentLangIndex;
    private final String defaultLang;
    private int tileWidth;
    private int tileHeight;
    private Image backTile;
    private Image backTileA;
    private Image backTileB;
    private Image backTileC;
    private Image backTileD;
    private int scrollXOffset;
    private int scrollYOffset;
    /**
     * The number of help lines. initTexts records it as the key count of TEXT_Help.
     */
    private int textTotal;
    private int textCount;
    /**
     * Maps a text resource name to "count#path", as built by loadLang. loadTexts splits it at the
     * '#'.
     */
    private Hashtable textFiles;
    private String baseName;
    /**
     * Maps each text key to its localised string. loadTexts adds or removes keys in batches, and
     * getText reads it.
     */
    private Hashtable texts;
    private String langName;
    private int[] thresholdLevels;
    private Image splashImage;
    private String[] langCodes;

    public GameCanvas(MIDlet midlet) {
        this.warningShown = false;
        this.iconBlink = 0;
        this.lastIconIndex = 0;
        this.menuReset = false;
        this.spareAd = 0;
        this.pulseColor = 100;
        this.pulseDir = 0;
        this.dividerPhase = 0;
        this.targetsLeft = 0;
        this.inputPending = true;
        this.backgroundPending = false;
        this.splashCounter = 20;
        this.splashToggle = 0;
        this.menuLeft = 6;
        this.menuTop = 70;
        this.menuWidth = 164;
        this.menuHeight = 120;
        this.pauseTop = 62;
        this.arrowInset = 2;
        this.dividerInset = 15;
        this.spareBk = 71;
        this.spareZ = 23;
        this.spareL = 108;
        this.scoreTicks = 10;
        this.moveTicks = 30;
        this.bonusTicks = 50;
        this.loadTicks = 70;
        this.resumeTick = 81;
        this.nextLevelTick = 80;
        this.moveCount = 0;
        this.blinkCounter = 1;
        this.flashing = false;
        this.warningTimer = 0;
        this.warningDuration = 15;
        this.maxUnlockedLevel = 1;
        this.selectedLevel = 1;
        this.cheatEnabled = false;
        this.typedText = "";
        this.langCode = "--";
        this.pendingLangCode = null;
        this.highScore = 0;
        this.spareAV = 0;
        this.spareAE = 0;
        this.spareAT = 0;
        this.spareAD = 0;
        this.versionText = "N-S60v2_MiDi_v1.11";
        this.prevKey = -1;
        this.levelNumber = 1;
        this.currentLevel = 1;
        this.levelCount = 18;
        this.frameMillis = 50;
        this.scrollX = 0;
        this.scrollY = 5;
        this.scrollToggle = false;
        this.lineSpacing = 12;
        this.fastWarned = false;
        this.difficultyLevel = 1;
        this.tickDelay = 150;
        this.fastDelay = 60;
        this.mediumDelay = 125;
        this.slowDelay = 250;
        this.currentLangIndex = 0;
        this.defaultLang = "EN";
        this.textCount = 0;
        this.textFiles = new Hashtable();
        this.texts = new Hashtable();
        // loadSettings must run first so that a saved language code replaces "--". When no record
        // store exists, it fails quietly and the defaults above stay.
        this.loadSettings();
        SoundManager.getInstance().loadSounds();
        // langCodes must be loaded before the version loop, detectLocale and findLangIndex,
        // because all of them index it.
        this.loadLangFile("export.dat");
        for (int i = 0; i < this.langCodes.length; ++i) {
            this.versionText = this.versionText + "_" + this.langCodes[i];
        }
        // With no saved language, the device locale picks the initial choice, and only the
        // TEXT_Lang strings that the language screen needs are loaded.
        if (this.langCode.equals("--")) {
            this.detectLocale();
            this.loadLang("export", this.langCode);
            this.loadTexts("TEXT_Lang", true);
            this.gameState = STATE_LANGUAGE;
        } else {
            this.initTexts();
            this.gameState = STATE_PLEASE_WAIT;
        }
        this.findLangIndex();
        this.midlet = midlet;
        // Font.getFont with face 0, style 0 and size 8 is the small plain system font, which all
        // text measurement and drawing use.
        this.font = Font.getFont(0, 0, 8);
        this.lives = 3;
        this.hudY = this.getHeight() - 28;
        this.levelFactory = new LevelLoader(this);
        // All the images are loaded in one try block, so a failure leaves that image and every
        // later one null.
        try {
            this.splashImage = Image.createImage("/blitz_complete2.png");
            this.backTileC = GameCanvas.loadImage("BACK3");
            this.backTileB = GameCanvas.loadImage("BACK2");
            this.backTileA = GameCanvas.loadImage("BACK1");
            this.backTileD = GameCanvas.loadImage("BACK4");
            this.logoImage = GameCanvas.loadImage("LOGO");
            this.titleImage = GameCanvas.loadImage("TITLE");
            this.keffImage = GameCanvas.loadImage("KEFF");
            this.arrowImage = GameCanvas.loadImage("ARROW");
            this.hudBackground = GameCanvas.loadImage("HUDBACK");
        }
        catch (Exception exception) {
            // empty catch block
        }
        this.startThread();
        // pendingEvents is created after the thread starts. tickTimers checks it for null, and it
        // is only reached while playing.
        this.pendingEvents = new Vector();
        // Level is still null here, so resetGameState leaves targetsLeft unchanged.
        this.resetLevel();
    }

    /**
     * Counts the entries that come before the match. When langCode is absent, the result equals
     * langCodes.length.
     */
    private void findLangIndex() {
        this.currentLangIndex = 0;
        for (int i = 0; i < this.langCodes.length && !this.langCodes[i].equals(this.langCode); ++i) {
            ++this.currentLangIndex;
        }
    }

    /**
     * Only an exact match of the whole uppercased locale value counts. Otherwise, or when the
     * property is null, it falls back to "EN" and that code's index, which is langCodes.length if
     * "EN" is not listed.
     */
    private void detectLocale() {
        this.langCode = System.getProperty("microedition.locale");
        if (this.langCode != null) {
            this.langCode = this.langCode.toUpperCase();
        }
        this.langIndex = 0;
        boolean found = false;
        for (int i = 0; i < this.langCodes.length; ++i) {
            if (this.langCodes[i].equals(this.langCode)) {
                found = true;
                break;
            }
            ++this.langIndex;
        }
        if (!found) {
            this.langCode = "EN";
            this.langIndex = 0;
            for (int i = 0; i < this.langCodes.length && !this.langCodes[i].equals("EN"); ++i) {
                ++this.langIndex;
            }
        }
    }

    /**
     * loadLang must come before the loadTexts calls because they look up textFiles. textTotal is
     * read right after TEXT_Help because getTextCount reports the key count of the last loadTexts
     * call.
     */
    private void initTexts() {
        this.loadLang("export", this.langCode);
        this.loadTexts("TEXT_Other", true);
        this.loadTexts("TEXT_Perm", true);
        this.loadTexts("TEXT_Help", true);
        this.textTotal = this.getTextCount();
        this.loadTexts("TEXT_Game", true);
        this.loadTexts("TEXT_Lang", true);
        this.buildMenus(true);
    }

    /**
     * Reads a count byte followed by that many UTF strings. A missing or short resource is printed
     * and leaves langCodes null or partly filled.
     */
    private void loadLangFile(String name) {
        try {
            InputStream inputStream = new Object().getClass().getResourceAsStream("/" + name + ".lang");
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            byte count = dataInputStream.readByte();
            this.langCodes = new String[count];
            for (int i = 0; i < count; ++i) {
                this.langCodes[i] = dataInputStream.readUTF();
            }
            dataInputStream.close();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private boolean hasLang(String string) {
        for (int i = 0; i < this.langCodes.length; ++i) {
            if (!this.langCodes[i].equals(string)) continue;
            return true;
        }
        return false;
    }

    /**
     * Starts a new game: the per-life state from resetGameState plus score 0, three lives and the
     * first level.
     */
    private void resetLevel() {
        this.resetGameState();
        this.setScore(0);
        this.setLives(3);
        this.currentLevel = this.levelNumber;
    }

    /**
     * If anything throws before the state change, gameState stays STATE_LOAD_RESOURCES, and paint
     * calls this again on the next frame.
     */
    public void loadResources() {
        try {
            this.levelFactory.setData(this.frameSequence);
            this.ensureRenderer();
            this.gameState = STATE_SPLASH;
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    /**
     * Called on a new game and on every resume after a lost life. It clears the move count, the
     * meter and the tick remainder, and restores the shots held when the level began. tickDelay is
     * re-derived from difficultyLevel, so a difficulty change applies here.
     */
    private void resetGameState() {
        this.resetDirtyFlags();
        this.frameAccumulator = 0;
        this.moveCount = 0;
        this.healthValue = 0;
        if (this.level != null) {
            this.targetsLeft = this.level.countOpenTargets();
        }
        // Example: starting a level with 4 shots, firing 3 and losing a life restores the shots to
        // 4.
        this.shots = this.shotsAtLevelStart;
        this.fastWarned = false;
        if (this.difficultyLevel == 2) {
            this.tickDelay = this.slowDelay;
        } else if (this.difficultyLevel == 1) {
            this.tickDelay = this.mediumDelay;
        } else {
            this.tickDelay = this.fastDelay;
        }
    }

    /**
     * The hero wrapper is rebuilt when it is missing, when the registry no longer holds a hero
     * sprite, or when its image is gone. Failures are swallowed, so renderer can stay null, and
     * drawMenu checks for that.
     */
    private void ensureRenderer() {
        try {
            if (this.renderer == null || SharedRegistry.getInstance().get(SharedRegistry.TYPE_HERO) == null || this.renderer.getImage() == null) {
                Sprite sprite = SharedRegistry.getInstance().get(SharedRegistry.TYPE_HERO);
                this.renderer = new Enemy((AnimatedSprite)sprite);
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    /**
     * With load true it reads TEXT_Menu and fills every menu array. Some rows reuse keys, so the
     * in-game options row shows MM2 and the options apply row shows P1. With load false it removes
     * those texts and nulls the items.
     */
    private void buildMenus(boolean load) {
        if (load) {
            this.loadTexts("TEXT_Menu", true);
            this.mainMenuItems[0] = this.getText("MM1");
            this.mainMenuItems[1] = this.getText("MM2");
            this.mainMenuItems[2] = this.getText("MM3");
            this.mainMenuItems[3] = this.getText("MM4");
            this.soundMenuItems[0] = this.getText("SM1");
            this.soundMenuItems[1] = this.getText("SM2");
            this.soundMenuItems[2] = this.getText("SM3");
            this.soundMenuItems[3] = this.getText("SM4");
            this.controlMenuItems[0] = this.getText("CM1");
            this.controlMenuItems[1] = this.getText("CM2");
            this.difficultyItems[0] = this.getText("DM1");
            this.difficultyItems[1] = this.getText("DM2");
            this.difficultyItems[2] = this.getText("DM3");
            this.optionsMenuItems[0] = this.getText("OM1");
            this.optionsMenuItems[1] = this.getText("OM2");
            this.optionsMenuItems[2] = this.getText("OM3");
            this.optionsMenuItems[3] = this.getText("OM4");
            this.optionsMenuItems[4] = this.getText("P1");
            this.inGameMenuItems[0] = this.getText("IM1");
            this.inGameMenuItems[1] = this.getText("IM2");
            this.inGameMenuItems[2] = this.getText("MM2");
            this.inGameMenuItems[3] = this.getText("IM3");
            this.buildOptions(false);
        } else {
            this.loadTexts("TEXT_Menu", false);
            for (int i = 0; i < this.mainMenuItems.length; ++i) {
                this.mainMenuItems[i] = null;
            }
            for (int i = 0; i < this.soundMenuItems.length; ++i) {
                this.soundMenuItems[i] = null;
            }
            for (int i = 0; i < this.controlMenuItems.length; ++i) {
                this.controlMenuItems[i] = null;
            }
            for (int i = 0; i < this.optionsMenuItems.length; ++i) {
                this.optionsMenuItems[i] = null;
            }
            for (int i = 0; i < this.inGameMenuItems.length; ++i) {
                this.inGameMenuItems[i] = null;
            }
            for (int i = 0; i < this.pauseMenuItems.length; ++i) {
                this.pauseMenuItems[i] = null;
            }
        }
    }

    private void resetDirtyFlags() {
        this.healthDirty = true;
        this.livesDirty = true;
        this.targetsDirty = true;
        this.hudDirty = true;
        this.iconDirty = true;
        this.scoreDirty = true;
        this.shotsDirty = true;
        this.bonusDirty = true;
    }

    /**
     * Counts the leading thresholdValues at or below value and stops at the first larger one,
     * so the values must be ascending. With {0, 5, 9}, value = 6 gives 2.
     */
    private int countThresholds(int value) {
        int count = 0;
        int length = this.thresholdValues.length;
        int i = 0;
        while (i < length && value >= this.thresholdValues[i]) {
            ++count;
            ++i;
        }
        return count;
    }

    /**
     * Stops sounds and drops the queued pickup events before disposing of the Board and collecting
     * garbage. stateTimer ends at -1, so the intro messages in paint do not run, and callers that
     * change state set it again.
     */
    private void releaseLevel() {
        SoundManager.getInstance().stopAll();
        this.pendingEvents.removeAllElements();
        this.stateTimer = 0;
        this.hudDirty = true;
        this.level.dispose();
        this.level = null;
        System.gc();
        this.stateTimer = -1;
        this.levelLoaded = false;
    }

    /**
     * Picks one of three outcomes. Levels past 18 with lives left go to the ending, levels within
     * 18 with lives left are built, and no lives gives game over. Example: number 19 with 2 lives
     * shows the ending. Reaching a new level number above maxUnlockedLevel saves it.
     */
    private void startLevel(int number) {
        if (number > 18 && this.lives > 0) {
            this.releaseLevel();
            this.gameState = STATE_ENDING;
            this.stateTimer = 0;
        } else if (number <= 18 && this.lives > 0) {
            this.createLevel(number);
            if (number <= 18 && number > this.maxUnlockedLevel) {
                this.maxUnlockedLevel = number;
                this.saveSettings();
            }
        } else {
            this.releaseLevel();
            this.gameState = STATE_GAME_OVER;
            this.stateTimer = 0;
        }
        // The background fallback only applies when a level exists. On the ending and game-over
        // paths, level has just been set to null.
        if (this.level != null && this.level.getBackgroundImage() == null) {
            this.level.setBackgroundImage(GameCanvas.loadImage("STOP"));
        }
        this.startThread();
    }

    /**
     * The menu renderer is dropped and garbage collected before LevelLoader.transform builds the
     * new Board from the old one, so there is memory for the level data.
     */
    private void createLevel(int number) {
        try {
            this.renderer = null;
            System.gc();
            this.level = this.levelFactory.transform(this.level, number, this.getWidth(), this.getHeight());
            this.level.setMessageLayout(-5, 13);
            try {
                this.level.setRoamerImage(this.splashImage);
            }
            catch (Exception exception) {
                // empty catch block
            }
            if (this.sfxOption == 0) {
                this.level.setPaused(true);
            } else {
                this.level.setPaused(false);
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
        this.hudDirty = true;
        // The shots at level start. resetGameState restores them, so a lost life takes the
        // shots back to what they were when the level began.
        this.shotsAtLevelStart = this.shots;
        // This runs after the try block, so it uses whatever level holds at this point.
        this.level.setViewOffset(64, 28, 14, 14);
    }

    /**
     * Rows start 27 pixels below menuTop and are lineSpacing apart. Example: row 2 sits at menuTop
     * + 51. The row equal to langIndex gets the pulsing colour, the hero arrows and divider lines,
     * plus a hint line chosen by which menu is shown.
     */
    private void drawMenu(Graphics graphics) {
        String string;
        if (this.backgroundPending) {
            this.drawBackground(graphics);
            this.backgroundPending = false;
        }
        // When not paused, the whole panel is redrawn. When paused, only the strip under the
        // previously highlighted row is repainted from the level, then the pause box and its frame
        // images are drawn over it.
        if (!this.paused) {
            this.drawPanel(graphics);
        } else {
            this.level.setUpdating(false);
            graphics.setClip(0, 0, this.getWidth(), this.getHeight());
            // The clip is narrowed to a 108-by-10 strip at the old highlight, so level.paint
            // refreshes only that strip under the menu.
            graphics.clipRect((this.getWidth() - 108) / 2, 23 + this.pauseTop + 10 * this.prevLangIndex - 1, 108, 10);
            this.level.paint(graphics);
            // Translating by the negated current translation resets the origin to 0,0 after the
            // level paint, which may leave the Graphics translated.
            graphics.translate(graphics.getTranslateX() * -1, graphics.getTranslateY() * -1);
            graphics.setClip((this.getWidth() - 108) / 2, 78, 108, 71);
            this.fillRectColor((this.getWidth() - 108) / 2, 78, 108, 71, graphics, 1132936);
            this.fillRectColor((this.getWidth() - 108) / 2, 78, 107, 70, graphics, 1132936);
            this.fillRectColor((this.getWidth() - 108) / 2, 78, 108, 14, graphics, 8229288);
            graphics.setColor(0xFFFFFF);
            this.level.setUpdating(true);
            // Frames 2 and 3 of the roamer's node are drawn at fixed spots on either side of the
            // pause box.
            Image image = ((AnimatedSprite)this.level.getRoamer().getNode()).getFrame(0, 2);
            graphics.setClip(24, 65, 25, 17);
            graphics.drawImage(image, 24, 65, 20);
            Image image2 = ((AnimatedSprite)this.level.getRoamer().getNode()).getFrame(0, 3);
            graphics.setClip(130, 65, 25, 17);
            graphics.drawImage(image2, 129, 65, 20);
            graphics.setClip(0, 0, this.getWidth(), this.getHeight());
            graphics.setFont(this.font);
            graphics.setColor(14605330);
            graphics.drawString(this.getText("PAU"), this.getWidth() / 2, 80, 17);
        }
        graphics.setFont(this.font);
        int n = 27;
        for (int i = 0; i < this.currentItems.length; ++i) {
            // While paused, the options menu skips row 3, the language row. The navigation in
            // handleOptionKey skips it too.
            if (this.currentItems.equals(this.optionsMenuItems) && this.paused && i == 3) continue;
            string = this.currentItems[i];
            // Settings rows show the label joined to the current value. Example: the options row 0
            // label followed by soundMenuItems[musicOption].
            if (this.currentItems.equals(this.pauseMenuItems) && i == 0 && this.pauseMenuItems.length == 3) {
                string = string + " (" + this.selectedLevel + ")";
            } else if (this.currentItems.equals(this.optionsMenuItems) && i == 0) {
                string = string + this.soundMenuItems[this.musicOption];
            } else if (this.currentItems.equals(this.optionsMenuItems) && i == 1) {
                string = string + this.controlMenuItems[this.sfxOption];
            } else if (this.currentItems.equals(this.optionsMenuItems) && i == 2) {
                string = string + this.difficultyItems[this.difficultyLevel];
            } else if (this.currentItems.equals(this.optionsMenuItems) && i == 3) {
                string = string + this.getText("L_" + this.langCodes[this.currentLangIndex]);
            } else if (this.currentItems.equals(this.inGameMenuItems) && i == 1 && this.lives < 2) {
                string = this.getText("ENDG");
            }
            // The same string is rebuilt below for drawing. Here it is only measured, so the
            // divider lines can stop 6 pixels short of the centred text.
            int n2 = this.font.stringWidth(string);
            int n3 = (this.getWidth() - n2) / 2;
            if (i == this.langIndex) {
                // Example: from 100 the colour climbs 120, 140 and so on to 220 over six frames,
                // and then falls back to 100.
                if (this.pulseDir == 0) {
                    this.pulseColor += 20;
                    if (this.pulseColor >= 220) {
                        this.pulseDir = 1;
                    }
                } else {
                    this.pulseColor -= 20;
                    if (this.pulseColor <= 100) {
                        this.pulseDir = 0;
                    }
                }
                if (!this.paused && this.renderer != null) {
                    this.renderer.setDirection(2);
                    this.renderer.paint(this.menuLeft + this.arrowInset, this.menuTop + n - 4, graphics);
                    this.renderer.setDirection(3);
                    this.renderer.paint(this.menuLeft + this.menuWidth - this.arrowInset - this.renderer.getImage().getWidth(), this.menuTop + n - 4, graphics);
                    this.renderer.update();
                    int n4 = this.renderer.getCurrentIndex();
                    byte by = 0;
                    // When the hero animation is on frame 0, the divider lines drop by one pixel,
                    // so they bob with the animation.
                    switch (n4) {
                        case 0: {
                            by = 1;
                        }
                    }
                    graphics.setColor(this.pulseColor, this.pulseColor, 10);
                    if (this.dividerPhase != 0) {
                        graphics.drawLine(this.menuLeft + this.dividerInset, this.menuTop + n - 1 + 6 + by, this.menuLeft + n3 - 6, this.menuTop + n - 1 + 6 + by);
                        graphics.drawLine(this.menuLeft + n3 + this.font.stringWidth(string) - 6, this.menuTop + n - 1 + 6 + by, this.menuLeft + this.menuWidth - this.dividerInset, this.menuTop + n - 1 + 6 + by);
                    }
                    ++this.dividerPhase;
                    if (this.dividerPhase >= 4) {
                        this.dividerPhase = 0;
                    }
                    if (this.currentItems.equals(this.optionsMenuItems)) {
                        graphics.setColor(8759716);
                        if (i == 0 || i == 1 || i == 2) {
                            graphics.drawString(this.getText("ULR"), this.getWidth() / 2, this.menuTop + this.menuHeight - 29, 17);
                        } else if (i == 3) {
                            graphics.drawString(this.getText("CTE"), this.getWidth() / 2, this.menuTop + this.menuHeight - 29, 17);
                            graphics.drawString(this.getText("CTE2"), this.getWidth() / 2, this.menuTop + this.menuHeight - 17, 17);
                        }
                        graphics.setColor(2082327);
                        graphics.drawString(this.versionText, this.getWidth() / 2, this.menuTop + 9, 17);
                    } else if (this.currentItems.equals(this.pauseMenuItems) && i == 0 && this.currentItems.length == 3) {
                        graphics.setColor(8759716);
                        graphics.drawString(this.getText("ULR"), this.getWidth() / 2, this.menuTop + this.menuHeight - 29, 17);
                    } else if (this.currentItems.equals(this.mainMenuItems)) {
                        graphics.setColor(14314505);
                        graphics.drawString(this.getText("REC") + ": " + this.highScore, this.getWidth() / 2, this.menuTop + this.menuHeight - 15, 17);
                    }
                    graphics.setColor(this.pulseColor, this.pulseColor, 10);
                } else {
                    graphics.setColor(65484);
                }
            } else {
                graphics.setColor(0xFFFFFF);
            }
            if (this.currentItems.equals(this.pauseMenuItems) && i == 0 && this.pauseMenuItems.length == 3) {
                graphics.drawString(this.currentItems[i] + " (" + this.selectedLevel + ")", this.getWidth() / 2, this.menuTop + n, 17);
            } else if (this.currentItems.equals(this.optionsMenuItems) && i == 0) {
                graphics.drawString(this.currentItems[i] + this.soundMenuItems[this.musicOption], this.getWidth() / 2, this.menuTop + n, 17);
            } else if (this.currentItems.equals(this.optionsMenuItems) && i == 1) {
                graphics.drawString(this.currentItems[i] + this.controlMenuItems[this.sfxOption], this.getWidth() / 2, this.menuTop + n, 17);
            } else if (this.currentItems.equals(this.optionsMenuItems) && i == 2) {
                // While paused, the difficulty row is drawn in a different colour. The cursor
                // skips it then, so the value cannot change mid-level.
                if (this.paused) {
                    graphics.setColor(13660693);
                }
                graphics.drawString(this.currentItems[i] + this.difficultyItems[this.difficultyLevel], this.getWidth() / 2, this.menuTop + n, 17);
            } else if (this.currentItems.equals(this.optionsMenuItems) && i == 3) {
                graphics.drawString(this.currentItems[i] + this.getText("L_" + this.langCodes[this.currentLangIndex]), this.getWidth() / 2, this.menuTop + n, 17);
            } else if (this.currentItems.equals(this.inGameMenuItems) && i == 1 && this.lives < 2) {
                graphics.drawString(this.getText("ENDG"), this.getWidth() / 2, this.menuTop + n, 17);
            } else {
                graphics.drawString(this.currentItems[i], this.getWidth() / 2, this.menuTop + n, 17);
            }
            n += this.lineSpacing;
        }
        this.prevLangIndex = this.langIndex;
    }

    /**
     * When the clip covers the whole screen, it is narrowed to the panel, so drawBackground only
     * refreshes the panel area. A clip set by the caller is left unchanged.
     */
    private void drawPanel(Graphics graphics) {
        if (graphics.getClipWidth() == this.getWidth() && graphics.getClipHeight() == this.getHeight()) {
            graphics.setClip(this.menuLeft, this.menuTop, this.menuWidth, this.menuHeight);
        }
        this.drawBackground(graphics);
        graphics.setColor(480552);
        graphics.fillRect(this.menuLeft, this.menuTop, this.menuWidth, this.menuHeight);
        graphics.setColor(1028949);
        graphics.drawRect(this.menuLeft, this.menuTop, this.menuWidth - 1, this.menuHeight - 1);
    }

    private void fillRectColor(int x, int y, int width, int height, Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    /**
     * Mode 1 shows the three UT lines before a level is built, and mode 3 shows the loading-help
     * line.
     */
    private void drawLoadScreen(Graphics graphics) {
        this.drawPanel(graphics);
        graphics.setFont(this.font);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("- " + this.getText("PSB") + " -", this.getWidth() / 2, this.menuTop + 10, 17);
        if (this.menuMode == 1) {
            graphics.drawString(this.getText("UT1") + " " + this.getText("UT11"), this.getWidth() / 2, this.menuTop + 25, 17);
            graphics.drawString(this.getText("UT2"), this.getWidth() / 2, this.menuTop + 25 + this.lineSpacing, 17);
            graphics.drawString(this.getText("UT3"), this.getWidth() / 2, this.menuTop + 25 + this.lineSpacing + this.lineSpacing, 17);
        } else if (this.menuMode == 3) {
            graphics.drawString(this.getText("LOAD") + " " + this.getText("HELP"), this.getWidth() / 2, this.menuTop + 25, 17);
        }
    }

    /**
     * Draws the help page. The icon beside the text comes from thresholdTable at
     * countThresholds(scrollIndex). Example: with thresholds {0, 5, 9} and scrollIndex 6, the
     * index is 2, so sprite type 14 is drawn.
     */
    private void drawLevelSelect(Graphics graphics) {
        int n = this.scrollIndex;
        byte by = 7;
        int n2 = this.countThresholds(n);
        byte by3 = -1;
        if (n2 <= this.thresholdTable.length - 1) {
            by3 = this.thresholdTable[n2];
        }
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        // The icon column is cleared and redrawn only when the icon changes. Otherwise the clip
        // starts 23 pixels in, so only the text area is repainted.
        if (by3 != this.iconIndex) {
            graphics.clipRect(this.menuLeft, this.menuTop, this.menuWidth, this.menuHeight);
            this.drawPanel(graphics);
            this.iconIndex = by3;
            if (this.iconIndex != -1) {
                Sprite sprite = SharedRegistry.getInstance().get(this.iconIndex);
                if (sprite instanceof AnimatedSprite) {
                    graphics.drawImage(((AnimatedSprite)sprite).getFrame(0, 2), this.menuLeft, this.menuTop + by, 20);
                } else {
                    graphics.drawImage(sprite.getImage(), this.menuLeft, this.menuTop + by, 20);
                }
            }
        } else {
            graphics.clipRect(this.menuLeft + 23, this.menuTop + 7, this.menuWidth, this.menuHeight);
            this.drawPanel(graphics);
        }
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        graphics.setFont(this.font);
        graphics.setColor(0xFFFFFF);
        // Up to seven lines, keyed "H" plus their index, stopping at textTotal.
        for (int i = 0; i < 7; ++i) {
            if (i + this.scrollIndex >= this.textTotal) continue;
            this.drawText(this.getText("H" + (i + this.scrollIndex)), this.menuLeft + 23, this.menuTop + by, 20, graphics);
            by += this.lineSpacing;
        }
        graphics.setColor(7201982);
        graphics.drawString("<" + this.getText("P1") + "> " + this.getText("UPD"), this.menuLeft + 4, this.menuTop + this.menuHeight - this.font.getHeight() - 3, 20);
    }

    public void paint(Graphics graphics) {
        String string;
        // Game frames are drawn only once a thread has started the loop.
        if (this.gameThread != null && this.gameState == STATE_PLAYING) {
            // The HUD frame is drawn once per game start. Its images are loaded, drawn and then
            // dropped, with garbage collection before and after to keep memory free.
            if (!this.backgroundDrawn) {
                System.gc();
                Image image = GameCanvas.loadImage("HUDLEFT");
                int n = image.getHeight();
                graphics.drawImage(image, 0, 15, 20);
                graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                Image image2 = GameCanvas.loadImage("HUDTOP");
                graphics.drawImage(image2, 0, 0, 20);
                graphics.drawImage(image, 161, image2.getHeight(), 20);
                try {
                    graphics.drawImage(Image.createImage("/6600.png"), 0, 0, 20);
                }
                catch (Exception exception) {
                    // empty catch block
                }
                this.clipBackdrop(graphics, 0, 0, this.getWidth(), this.getHeight());
                this.backgroundDrawn = true;
                System.gc();
            }
            // The timers advance once per painted frame, so the meter's speed follows the frame
            // rate as well as tickDelay.
            this.tickTimers();
            // While the target count blinks, the HUD and target section are forced to redraw every
            // frame.
            if (this.flashing) {
                this.hudDirty = true;
                this.targetsDirty = true;
            }
            if (this.hudDirty || this.warningShown) {
                this.drawHud(graphics);
            }
            if (this.level != null) {
                this.level.paint(graphics);
            }
            graphics.setColor(15063861);
            graphics.setFont(this.font);
            // Frames 0–14 of a level show its number and difficulty, and frames 15–29 show the
            // open targets and the bonus. After that no intro message is shown.
            if (this.stateTimer >= 0 && this.stateTimer < 15) {
                if (!this.levelLoaded) {
                    this.playSound(SoundManager.SOUND_START);
                    this.levelLoaded = true;
                }
                string = this.getText("LV") + " " + this.currentLevel + " " + this.getText("GO");
                this.level.showMessage(string, this.getText("OM3") + " " + this.difficultyItems[this.difficultyLevel]);
                ++this.stateTimer;
            } else if (this.stateTimer >= 15 && this.stateTimer < 30) {
                int n = this.level.countOpenTargets();
                this.level.showMessage(this.getText("TOP") + ": " + n, this.getText("BON") + ": " + this.levelBonus[this.currentLevel - 1]);
                ++this.stateTimer;
            }
        } else if (this.gameState == STATE_ENDING) {
            graphics.setClip(0, 0, this.getWidth(), this.getHeight());
            graphics.setColor(0);
            graphics.fillRect(14, 64, 148, 116);
            ++this.stateTimer;
            graphics.setColor(0xFFFFFF);
            graphics.setFont(this.font);
            graphics.drawString(this.getText("E1"), this.getWidth() / 2, 80, 17);
            graphics.drawString(this.getText("E2"), this.getWidth() / 2, 80 + this.lineSpacing, 17);
            graphics.drawString(this.getText("E3"), this.getWidth() / 2, 80 + this.lineSpacing * 2, 17);
            graphics.drawString(this.getText("E4"), this.getWidth() / 2, 80 + this.lineSpacing * 3, 17);
            graphics.drawString(this.getText("E5"), this.getWidth() / 2, 80 + this.lineSpacing * 4, 17);
            if (this.stateTimer > 100) {
                this.gameState = STATE_GAME_OVER;
                this.stateTimer = 0;
            }
        } else if (this.gameState == STATE_GAME_OVER) {
            graphics.setClip(0, 0, this.getWidth(), this.getHeight());
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            graphics.setColor(0xFFFFFF);
            graphics.setFont(this.font);
            if (this.stateTimer >= 0 && this.stateTimer <= 100) {
                graphics.drawString(this.getText("GVR"), this.getWidth() / 2, 30, 17);
                graphics.drawString(this.getText("YSC"), this.getWidth() / 2, 30 + this.lineSpacing, 17);
                graphics.drawString(String.valueOf(this.score), this.getWidth() / 2, 30 + this.lineSpacing * 2, 17);
                if (this.score > this.highScore) {
                    graphics.drawString(this.getText("NRC"), this.getWidth() / 2, 30 + this.lineSpacing * 3, 17);
                }
            } else {
                if (this.score > this.highScore) {
                    this.highScore = this.score;
                    this.saveSettings();
                }
                this.returnToMenu();
                this.resetLevel();
                this.gameState = STATE_MENU;
            }
            ++this.stateTimer;
        } else if (this.gameState == STATE_QUIT_LEVEL) {
            if (this.stateTimer < 2) {
                graphics.setColor(0xFFFFFF);
                graphics.setFont(this.font);
                graphics.drawString(this.getText("PSB"), this.getWidth() / 2, 66, 17);
                ++this.stateTimer;
            } else {
                this.releaseLevel();
                this.returnToMenu();
                this.setScore(0);
                this.currentLevel = this.levelNumber;
                this.setLives(3);
                this.stateTimer = 0;
                this.gameState = STATE_MENU;
            }
        } else if (this.gameState == STATE_BACK_TO_MENU) {
            if (this.stateTimer < 2) {
                this.drawPanel(graphics);
                graphics.setColor(0xFFFFFF);
                graphics.setFont(this.font);
                graphics.drawString(this.getText("PSB"), this.getWidth() / 2, 110, 17);
                ++this.stateTimer;
            } else {
                this.returnToMenu();
                this.stateTimer = 0;
                this.gameState = STATE_MENU;
            }
        } else if (this.gameState == STATE_TITLE) {
            this.logoImage = null;
            System.gc();
            this.drawBackground(graphics);
            graphics.setColor(0xFFFFFF);
            graphics.setFont(this.font);
            this.gameState = STATE_MENU;
        } else if (this.gameState == STATE_LANGUAGE) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            graphics.setFont(this.font);
            graphics.setColor(6591442);
            graphics.drawString("EGYPT QUEST II: DREAMZONE", this.getWidth() / 2, 10, 17);
            graphics.setColor(0xFFFFFF);
            graphics.drawString(this.getText("SYL"), this.getWidth() / 2, 30, 17);
            graphics.drawString(this.getText("SYL2"), this.getWidth() / 2, 45, 17);
            // Left and right cycle langIndex through langCodes, and the chosen language's own name
            // comes from key "L_" plus its code.
            graphics.drawString("<< " + this.getText("L_" + this.langCodes[this.langIndex]) + " >>", this.getWidth() / 2, 60, 17);
            graphics.drawString(this.getText("SLR"), this.getWidth() / 2, 90, 17);
            graphics.drawString(this.getText("SLR2"), this.getWidth() / 2, 105, 17);
            graphics.drawString(this.getText("SOK"), 10, this.getHeight() - 20, 20);
            graphics.drawString(this.getText("QUIT"), this.getWidth() - 10, this.getHeight() - 20, 24);
            graphics.setColor(5592405);
            graphics.drawString(this.versionText, this.getWidth() / 2, 155, 17);
        } else if (this.gameState == STATE_SPLASH) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            graphics.setFont(this.font);
            graphics.setColor(0xFFFFFF);
            if (this.splashCounter <= 0 && (this.splashCounter != 0 || this.stateTimer <= 30)) {
                this.drawBackground(graphics);
            } else if (this.splashToggle == 0) {
                graphics.drawImage(this.logoImage, (this.getWidth() - this.logoImage.getWidth()) / 2, (this.getHeight() - this.logoImage.getHeight()) / 2 + this.splashCounter, 20);
                this.splashToggle = 1;
            } else {
                graphics.drawImage(this.logoImage, (this.getWidth() - this.logoImage.getWidth()) / 2, (this.getHeight() - this.logoImage.getHeight()) / 2 - this.splashCounter, 20);
                this.splashToggle = 0;
            }
            if (this.splashCounter > 1) {
                if (this.splashCounter == 20) {
                    this.startThread();
                }
                graphics.setColor(0xFFFFFF);
                graphics.drawLine(0, this.splashCounter * 10, this.getWidth(), this.splashCounter * 10);
                --this.splashCounter;
            } else if (this.splashCounter == 1) {
                --this.splashCounter;
                this.stateTimer = 50;
            } else if (this.splashCounter == 0) {
                --this.stateTimer;
                if (this.stateTimer <= 0) {
                    this.gameState = STATE_TITLE;
                }
            }
        } else if (this.gameState == STATE_PLEASE_WAIT) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            graphics.setFont(this.font);
            graphics.setColor(0xFFFFFF);
            graphics.drawString(this.getText("PSB"), this.getWidth() / 2, 20, 17);
            this.gameState = STATE_LOAD_RESOURCES;
        } else if (this.gameState == STATE_LANGUAGE_CHOSEN) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            this.gameState = STATE_APPLY_LANGUAGE;
        } else if (this.gameState == STATE_APPLY_LANGUAGE) {
            this.langCode = this.langCodes[this.langIndex];
            this.findLangIndex();
            this.saveSettings();
            this.initTexts();
            this.stateTimer = 0;
            this.gameState = STATE_PLEASE_WAIT;
            this.langIndex = 0;
        } else if (this.gameState == STATE_LOAD_RESOURCES) {
            this.loadResources();
        } else if (this.gameState == STATE_MENU) {
            this.drawMenu(graphics);
        } else if (this.gameState == STATE_LEVEL_END) {
            if (this.stateTimer >= 0 && this.stateTimer < this.scoreTicks) {
                this.level.showMessage(this.getText("SC"), this.getText("PT") + ": " + this.score);
            } else if (this.stateTimer >= this.scoreTicks && this.stateTimer < this.moveTicks) {
                this.level.showMessage(this.getText("MOV") + ":", String.valueOf(this.moveCount));
            } else if (this.stateTimer >= this.moveTicks && this.stateTimer < this.bonusTicks) {
                int n = this.levelBonus[this.currentLevel - 1] - this.moveCount * 10;
                if (n < 0) {
                    n = 0;
                }
                this.level.showMessage(this.getText("BON") + " " + this.getText("LFT") + ": ", n + " " + this.getText("PT"));
                if (this.stateTimer == this.bonusTicks - 1) {
                    this.score += n;
                    this.hudDirty = true;
                    this.scoreDirty = true;
                }
            } else if (this.stateTimer >= this.bonusTicks && this.stateTimer < this.loadTicks) {
                if (this.currentLevel + 1 <= 18 && this.lives > 0 || this.currentLevel + 1 > 18) {
                    this.level.showMessage(this.getText("LOAD"), this.getText("PSB"));
                }
            } else {
                // onLifeLost jumps straight here. It uses frame 81 to resume the same level, and
                // frame 80 with no lives left, which lets startLevel reach game over.
                if (this.stateTimer == this.nextLevelTick) {
                    ++this.currentLevel;
                    this.resetPending = false;
                    this.startLevel(this.currentLevel);
                    // The timer is moved to 81 so the next frame resumes play on the new level.
                    ++this.stateTimer;
                    Display.getDisplay(this.midlet).callSerially(this);
                    return;
                }
                if (this.stateTimer == this.resumeTick) {
                    this.stateTimer = 0;
                    this.levelLoaded = false;
                    this.gameState = STATE_PLAYING;
                    this.level.start();
                    this.resetGameState();
                    this.bonusDirty = true;
                    Display.getDisplay(this.midlet).callSerially(this);
                    return;
                }
            }
            ++this.stateTimer;
            if (this.hudDirty) {
                this.drawHud(graphics);
            }
            if (this.level != null) {
                this.level.paint(graphics);
            }
        } else if (this.gameState == STATE_HELP) {
            this.drawLevelSelect(graphics);
        } else if (this.gameState == STATE_LOADING) {
            if (this.hudBlinkCounter > 0) {
                --this.hudBlinkCounter;
                this.drawLoadScreen(graphics);
            } else {
                this.hudBlinkCounter = 1;
                if (this.menuMode == 1) {
                    this.startLevelFromMenu(this.menuTarget);
                } else if (this.menuMode == 3) {
                    this.loadIndex = this.getTextCount();
                    this.gameState = STATE_HELP;
                    this.typedText = "";
                }
            }
        }
        // Scheduling the canvas through callSerially runs its run() on the event thread; that
        // sleeps out the frame and calls repaint, so every paint re-arms the loop. Any branch
        // that returns early must queue it itself, as state 6 does.
        Display.getDisplay(this.midlet).callSerially(this);
    }

    /**
     * This is the screen behind the menus: a fill colour, the title image at the origin and, when
     * cheats are on, a label.
     */
    private void drawBackground(Graphics graphics) {
        graphics.setColor(196608);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        graphics.drawImage(this.titleImage, 0, 0, 20);
        graphics.setColor(0xFFFFFF);
        graphics.setFont(this.font);
        if (this.cheatEnabled) {
            this.drawText("[you're cheating]", this.getWidth() / 2, 54, 17, graphics);
        }
    }

    /**
     * Maps the meter to a Board speed. Above 90 gives 4, 72–90 gives 3, 47–71 gives 2, 21–46 gives
     * 1, and 20 or below gives 0. Example: a health of 50 gives 2.
     */
    private void updateDifficulty() {
        if (this.healthValue > 90) {
            this.level.setSpeedLevel(4);
        } else if (this.healthValue > 71) {
            this.level.setSpeedLevel(3);
        } else if (this.healthValue > 46) {
            this.level.setSpeedLevel(2);
        } else if (this.healthValue > 20) {
            this.level.setSpeedLevel(1);
        } else {
            this.level.setSpeedLevel(0);
        }
        if (this.level.getSpeedLevel() != this.lastIconIndex) {
            this.iconDirty = true;
            this.hudDirty = true;
            this.lastIconIndex = this.level.getSpeedLevel();
        }
    }

    /**
     * Sleeps until frameMillis have passed since the previous frame ended. Example: end 1000,
     * start 1020, so it sleeps 30 ms. After showNotify zeroes both times, nothing is slept.
     */
    public void sleepFrame() {
        if (this.frameStartTime < this.frameEndTime + this.frameMillis) {
            try {
                Thread.sleep(this.frameEndTime + this.frameMillis - this.frameStartTime);
            }
            catch (Exception exception) {
                // empty catch block
            }
        }
    }

    /**
     * Paces and repaints one frame. It is reached from the thread once and then from each
     * callSerially queued by paint.
     */
    public void run() {
        this.frameStartTime = System.currentTimeMillis();
        this.sleepFrame();
        this.frameEndTime = System.currentTimeMillis();
        this.repaint();
    }

    public void setState(int n) {
        this.stateTimer = 0;
        this.gameState = n;
    }

    /**
     * A thread is started only when none is recorded.
     */
    public void startThread() {
        if (this.gameThread == null) {
            this.gameThread = new Thread(this);
            this.gameThread.start();
        }
    }

    protected void keyPressed(int keyCode) {
        int gameAction = this.getGameAction(keyCode);
        if (this.gameState == STATE_PLAYING) {
            this.handleGameKey(gameAction, keyCode);
        } else if (this.gameState == STATE_MENU) {
            this.handleOptionKey(gameAction, keyCode);
        } else if (this.gameState == STATE_LANGUAGE) {
            this.handleTitleKey(gameAction, keyCode);
        } else if (this.gameState == STATE_HELP) {
            // Every key code is appended as a character. A matching code toggles the cheat flag
            // and leaves the help screen.
            this.typedText = this.typedText + (char)keyCode;
            if (this.typedText.toUpperCase().equals("*1213#")) {
                this.typedText = "";
                this.cheatEnabled = !this.cheatEnabled;
                this.gameState = STATE_BACK_TO_MENU;
                this.stateTimer = 0;
                return;
            }
            if (this.typedText.length() > 10) {
                this.typedText = "";
            }
            this.handleMenuKey(gameAction, keyCode);
        }
    }

    /**
     * Releasing a direction key or 2, 4, 6 or 8 clears the Board's held-input flag, which
     * handleGameKey sets on press.
     */
    protected void keyReleased(int keyCode) {
        int gameAction = this.getGameAction(keyCode);
        if (this.gameState == STATE_PLAYING && (gameAction == Canvas.UP || gameAction == Canvas.DOWN || gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM6 || keyCode == Canvas.KEY_NUM8)) {
            this.level.clearFlag();
        }
    }

    /**
     * When the canvas is hidden, play is paused into the in-game menu. On the title state the
     * application exits.
     */
    protected void hideNotify() {
        if (this.gameState == STATE_PLAYING) {
            this.pauseGame();
        } else if (this.gameState == STATE_TITLE) {
            this.quitGame();
        }
    }

    /**
     * Resets frame timing and starts a fresh thread so painting restarts after the canvas was
     * hidden.
     */
    protected void showNotify() {
        this.frameStartTime = 0L;
        this.frameEndTime = 0L;
        this.gameThread = null;
        this.startThread();
        this.repaint();
    }

    /**
     * The level stays loaded. paused makes drawMenu draw over it, and resuming from row 0 returns
     * to STATE_PLAYING.
     */
    public void pauseGame() {
        SoundManager.getInstance().stopAll();
        this.paused = true;
        this.level.showMessage("", "");
        this.langIndex = 0;
        this.currentItems = this.inGameMenuItems;
        this.gameState = STATE_MENU;
    }

    private void quitGame() {
        ((EgyptQuest2)this.midlet).destroyApp(true);
    }

    /**
     * selectedLevel is reset to the highest unlocked level whenever the three-row layout is built.
     * With show true, this menu becomes the current one.
     */
    private void buildOptions(boolean show) {
        if (this.maxUnlockedLevel > 1) {
            this.selectedLevel = this.maxUnlockedLevel;
            this.pauseMenuItems = new String[3];
            this.pauseMenuItems[0] = this.getText("PM2");
            this.pauseMenuItems[1] = this.getText("PM1");
            this.pauseMenuItems[2] = this.getText("P1");
        } else {
            this.pauseMenuItems = new String[2];
            this.pauseMenuItems[0] = this.getText("PM1");
            this.pauseMenuItems[1] = this.getText("P1");
        }
        if (show) {
            this.currentItems = this.pauseMenuItems;
        }
    }

    /**
     * Saves the settings, applies sfxOption to any live level, and then returns to the menu that
     * opened the options.
     */
    private void applyOptions() {
        if (!this.langCodes[this.currentLangIndex].equals(this.langCode)) {
            this.pendingLangCode = this.langCodes[this.currentLangIndex];
        }
        this.saveSettings();
        if (this.level != null) {
            if (this.sfxOption == 0) {
                this.level.setPaused(true);
            } else {
                this.level.setPaused(false);
            }
        }
        if (this.menuReset) {
            this.langIndex = 0;
            this.menuReset = false;
            this.currentItems = this.inGameMenuItems;
        } else {
            this.returnToMenu();
        }
    }

    /**
     * Left and right wrap around the language list. The left soft key confirms and the right soft
     * key quits.
     */
    private void handleTitleKey(int gameAction, int keyCode) {
        if (gameAction == Canvas.LEFT) {
            if (this.langIndex > 0) {
                --this.langIndex;
            } else {
                this.langIndex = this.langCodes.length - 1;
            }
        } else if (gameAction == Canvas.RIGHT) {
            if (this.langIndex < this.langCodes.length - 1) {
                ++this.langIndex;
            } else {
                this.langIndex = 0;
            }
        } else if (keyCode == this.softKeyLeft) {
            this.gameState = STATE_LANGUAGE_CHOSEN;
        } else if (keyCode == this.softKeyRight) {
            this.quitGame();
        }
    }

    /**
     * FIRE or the left soft key acts on the highlighted row of the current menu. Up and down move
     * with wrap-around, left and right change values, and the right soft key backs out of the
     * options and pause menus.
     */
    private void handleOptionKey(int gameAction, int keyCode) {
        this.inputPending = true;
        if (keyCode == this.softKeyRight) {
            if (this.currentItems.equals(this.optionsMenuItems)) {
                this.applyOptions();
            } else if (this.currentItems.equals(this.pauseMenuItems)) {
                this.returnToMenu();
            }
        } else if (gameAction == Canvas.FIRE || keyCode == this.softKeyLeft) {
            this.stateTimer = 0;
            if (this.currentItems.equals(this.mainMenuItems)) {
                // The main menu rows are: 0 opens the start menu, 1 the options, 2 the help pages,
                // and 3 quits.
                if (this.langIndex == 0) {
                    this.langIndex = 0;
                    this.buildOptions(true);
                } else if (this.langIndex == 1) {
                    this.langIndex = 0;
                    this.currentItems = this.optionsMenuItems;
                } else if (this.langIndex == 2) {
                    this.menuMode = 3;
                    this.gameState = STATE_LOADING;
                } else if (this.langIndex == 3) {
                    this.quitGame();
                }
            } else if (this.currentItems.equals(this.pauseMenuItems)) {
                // Rows depend on the layout. With three rows, 0 continues at selectedLevel, 1
                // starts from levelNumber and 2 goes back. With two rows, 0 starts and 1 goes
                // back.
                if (this.langIndex == 2 && this.pauseMenuItems.length == 3 || this.langIndex == 1 && this.pauseMenuItems.length == 2) {
                    this.returnToMenu();
                } else if (this.langIndex == 1 && this.pauseMenuItems.length == 3 || this.langIndex == 0 && this.pauseMenuItems.length == 2) {
                    this.menuTarget = this.levelNumber;
                    this.menuMode = 1;
                    this.gameState = STATE_LOADING;
                } else if (this.langIndex == 0 && this.pauseMenuItems.length == 3) {
                    this.menuTarget = this.selectedLevel;
                    this.menuMode = 1;
                    this.gameState = STATE_LOADING;
                }
            } else if (this.currentItems.equals(this.optionsMenuItems)) {
                if (this.langIndex == 4) {
                    this.applyOptions();
                }
            } else if (this.currentItems.equals(this.inGameMenuItems)) {
                // The in-game rows are: 0 resumes, 1 gives up this life, 2 opens the options with
                // paused still true, and 3 quits the level.
                this.paused = false;
                if (this.langIndex == 0) {
                    this.currentItems = this.mainMenuItems;
                    this.gameState = STATE_PLAYING;
                    this.startThread();
                } else if (this.langIndex == 1) {
                    this.level.cancelHeroDeath();
                    this.onLifeLost();
                    this.startThread();
                } else if (this.langIndex == 2) {
                    this.langIndex = 0;
                    this.currentItems = this.optionsMenuItems;
                    this.paused = true;
                    this.menuReset = true;
                } else if (this.langIndex == 3) {
                    this.gameState = STATE_QUIT_LEVEL;
                    this.stateTimer = 0;
                }
            }
        } else if (gameAction == Canvas.UP) {
            if (this.langIndex > 0) {
                --this.langIndex;
                // While paused in the options, the cursor jumps between rows 1 and 4, skipping the
                // difficulty and language rows both ways.
                if (this.paused && this.langIndex == 3 && this.currentItems.equals(this.optionsMenuItems)) {
                    this.langIndex = 1;
                }
            } else {
                this.langIndex = this.currentItems.length - 1;
            }
        } else if (gameAction == Canvas.DOWN) {
            if (this.langIndex < this.currentItems.length - 1) {
                ++this.langIndex;
                if (this.paused && this.langIndex == 2 && this.currentItems.equals(this.optionsMenuItems)) {
                    this.langIndex = 4;
                }
            } else {
                this.langIndex = 0;
            }
        } else if (gameAction == Canvas.LEFT) {
            if (this.currentItems.equals(this.optionsMenuItems)) {
                if (this.langIndex == 0) {
                    if (this.musicOption > 0) {
                        --this.musicOption;
                    } else {
                        this.musicOption = this.soundMenuItems.length - 1;
                    }
                } else if (this.langIndex == 1) {
                    if (this.sfxOption > 0) {
                        --this.sfxOption;
                    } else {
                        this.sfxOption = this.controlMenuItems.length - 1;
                    }
                } else if (this.langIndex == 2) {
                    if (this.difficultyLevel > 0) {
                        --this.difficultyLevel;
                    } else {
                        this.difficultyLevel = this.difficultyItems.length - 1;
                    }
                } else if (this.langIndex == 3) {
                    if (this.currentLangIndex > 0) {
                        --this.currentLangIndex;
                    } else {
                        this.currentLangIndex = this.langCodes.length - 1;
                    }
                }
            } else if (this.currentItems.equals(this.pauseMenuItems) && this.langIndex == 0 && this.pauseMenuItems.length == 3) {
                // Example: with maxUnlockedLevel 5, left from 2 goes to 5 and right from 5 goes to
                // 2.
                if (this.selectedLevel > 2) {
                    --this.selectedLevel;
                } else {
                    this.selectedLevel = this.maxUnlockedLevel;
                }
            }
        } else if (gameAction == Canvas.RIGHT) {
            if (this.currentItems.equals(this.optionsMenuItems)) {
                if (this.langIndex == 0) {
                    if (this.musicOption < this.soundMenuItems.length - 1) {
                        ++this.musicOption;
                    } else {
                        this.musicOption = 0;
                    }
                } else if (this.langIndex == 1) {
                    if (this.sfxOption < this.controlMenuItems.length - 1) {
                        ++this.sfxOption;
                    } else {
                        this.sfxOption = 0;
                    }
                } else if (this.langIndex == 2) {
                    if (this.difficultyLevel < this.difficultyItems.length - 1) {
                        ++this.difficultyLevel;
                    } else {
                        this.difficultyLevel = 0;
                    }
                } else if (this.langIndex == 3) {
                    if (this.currentLangIndex < this.langCodes.length - 1) {
                        ++this.currentLangIndex;
                    } else {
                        this.currentLangIndex = 0;
                    }
                }
            } else if (this.currentItems.equals(this.pauseMenuItems) && this.langIndex == 0 && this.pauseMenuItems.length == 3) {
                if (this.selectedLevel < this.maxUnlockedLevel) {
                    ++this.selectedLevel;
                } else {
                    this.selectedLevel = 2;
                }
            }
        }
        this.repaint();
    }

    /**
     * resetLevel sets currentLevel back to levelNumber, so currentLevel is set again to number
     * afterwards. resetLevel also needs the level built first, because resetGameState reads
     * level.countOpenTargets.
     */
    private void startLevelFromMenu(int number) {
        // backgroundDrawn is cleared so the first playing frame draws the HUD frame.
        this.backgroundDrawn = false;
        this.currentLevel = number;
        this.startLevel(number);
        this.level.start();
        this.targetsLeft = this.level.countOpenTargets();
        this.bonusDirty = true;
        this.resetLevel();
        this.gameState = STATE_PLAYING;
        this.currentLevel = number;
    }

    /**
     * Resets the cursor, help scroll and icon, and flags a full background redraw, so the main
     * menu is drawn fresh from any screen.
     */
    private void returnToMenu() {
        this.backgroundPending = true;
        this.ensureRenderer();
        this.langIndex = 0;
        this.scrollIndex = 0;
        this.iconIndex = -1;
        this.currentItems = this.mainMenuItems;
        this.startThread();
    }

    /**
     * While the minimap is shown, only # reaches the level, and it closes the map. The other keys
     * map to the Board's spawn, pause, direction, use and cheat-only finish actions.
     */
    private void handleGameKey(int gameAction, int keyCode) {
        if (this.level.isMinimap() && keyCode != Canvas.KEY_POUND) {
            return;
        }
        if (keyCode == Canvas.KEY_POUND) {
            this.level.toggleMinimap();
        } else if (keyCode == this.softKeyLeft || keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM3 || keyCode == Canvas.KEY_NUM0) {
            this.level.queueSpawn();
        } else if (keyCode == this.softKeyRight || keyCode == Canvas.KEY_STAR) {
            this.pauseGame();
        } else if (gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
            this.level.setActive(true);
        } else if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
            this.level.setRunning(true);
        } else if (gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
            this.level.setLeft(true);
        } else if (gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
            this.level.setRight(true);
        } else if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
            this.level.queueUse();
        } else if (gameAction == Canvas.GAME_B && this.cheatEnabled) {
            this.onLevelComplete();
        }
        this.repaint();
    }

    /**
     * Keys on the help page. FIRE or a soft key leaves through STATE_BACK_TO_MENU. Up scrolls back
     * to 0, and down scrolls while scrollIndex + 4 is below textTotal.
     */
    private void handleMenuKey(int gameAction, int keyCode) {
        if (gameAction == Canvas.FIRE || keyCode == this.softKeyRight || keyCode == this.softKeyLeft) {
            this.gameState = STATE_BACK_TO_MENU;
            this.stateTimer = 0;
        } else if (gameAction == Canvas.UP) {
            if (this.scrollIndex > 0) {
                --this.scrollIndex;
            }
        } else if (gameAction == Canvas.DOWN && this.scrollIndex + 4 < this.textTotal) {
            ++this.scrollIndex;
        }
        this.repaint();
    }

    public void dispose() {
        if (this.level != null) {
            this.level.dispose();
        }
        this.level = null;
        this.font = null;
        this.hudBackground = null;
        SoundManager.getInstance().releaseAll();
    }

    public void playSound(int soundId) {
        SoundManager.getInstance().play(soundId, this.musicOption, true);
    }

    /**
     * Sets the clip and redraws the HUD background inside it, erasing just that region. The clip
     * is left set for the drawing that follows.
     */
    private void clipBackdrop(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(this.hudBackground, 0, this.hudY, 20);
    }

    /**
     * Each tick raises the meter, runs the full-meter countdown and serves the pickup queue.
     * Example: with tickDelay 60, a tick needs 17 frames and leaves 20 over.
     */
    public void tickTimers() {
        this.frameAccumulator += this.tickDelay;
        if (this.frameAccumulator >= 1000) {
            if (this.healthValue < 100) {
                this.setHealth(this.healthValue + 1);
            }
            this.frameAccumulator -= 1000;
            if (this.warningShown) {
                // The countdown kills the hero when it reaches 0 and then marks fastWarned, so
                // drawHud does not restart it on this life. It warns at 10 and 5.
                if (this.warningTimer == 0) {
                    this.warningShown = false;
                    this.fastWarned = true;
                    this.level.showMessage(this.getText("OOM"), ":(");
                    this.level.killHero();
                }
                --this.warningTimer;
                if (this.warningTimer == 10 || this.warningTimer == 5) {
                    this.playSound(SoundManager.SOUND_WARNING);
                }
            }
            if (this.pendingEvents != null) {
                Enumeration enumeration = this.pendingEvents.elements();
                Board.Position position = null;
                while (enumeration.hasMoreElements()) {
                    position = (Board.Position)enumeration.nextElement();
                    // A queued position waits while its type is above 1, losing 1 per tick. The
                    // scan stops at the first position that is down to 1. That position shows a
                    // target only when the Board has none and a shared item sits there, and
                    // otherwise it stays queued.
                    if (position.getType() > 1) {
                        position.setType(position.getType() - 1);
                        continue;
                    }
                    if (!this.level.hasTarget() && this.level.isSharedItemAt(position.getX(), position.getY())) {
                        this.pendingEvents.removeElement(position);
                        this.level.showTarget(position.getX(), position.getY());
                    }
                    return;
                }
            }
        }
    }

    /**
     * The store is deleted and rewritten. A fresh store numbers records from 1, which lets
     * loadSettings read them back by the ids 1 to 6 in the same order. Deleting a store that does
     * not exist throws, and that is printed and ignored.
     */
    private void saveSettings() {
        String[] stringArray = new String[6];
        stringArray[0] = String.valueOf(this.musicOption);
        stringArray[1] = String.valueOf(this.sfxOption);
        stringArray[2] = String.valueOf(this.maxUnlockedLevel);
        stringArray[3] = String.valueOf(this.highScore);
        stringArray[4] = String.valueOf(this.difficultyLevel);
        if (this.pendingLangCode != null) {
            stringArray[5] = this.pendingLangCode;
        } else {
            stringArray[5] = this.langCode;
        }
        try {
            RecordStore.deleteRecordStore("values");
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        try {
            RecordStore recordStore = RecordStore.openRecordStore("values", true);
            for (int i = 1; i <= stringArray.length; ++i) {
                recordStore.addRecord(stringArray[i - 1].getBytes(), 0, stringArray[i - 1].getBytes().length);
            }
            recordStore.closeRecordStore();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Fields are parsed in order, so a failure keeps the values parsed before it and the defaults
     * after it.
     */
    public void loadSettings() {
        try {
            String[] stringArray = new String[6];
            RecordStore recordStore = RecordStore.openRecordStore("values", false);
            for (int i = 0; i < stringArray.length; ++i) {
                stringArray[i] = new String(recordStore.getRecord(i + 1));
            }
            recordStore.closeRecordStore();
            this.musicOption = Integer.parseInt(stringArray[0]);
            this.sfxOption = Integer.parseInt(stringArray[1]);
            this.maxUnlockedLevel = Integer.parseInt(stringArray[2]);
            this.highScore = Integer.parseInt(stringArray[3]);
            this.difficultyLevel = Integer.parseInt(stringArray[4]);
            this.langCode = stringArray[5];
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    /**
     * Returns a 24 px wide slice of rows top to bottom of the source, on a fully transparent ARGB
     * image. Rows below bottom are outside the new image and dropped.
     */
    public Image cropImage(Image image, int top, int bottom) {
        Image image2 = DirectUtils.createImage(24, bottom - top, 0);
        image2.getGraphics().drawImage(image, 0, -1 * top, 20);
        return image2;
    }

    public void drawText(String text, int x, int y, int anchor, Graphics graphics) {
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Repaints the flagged sections and then clears hudDirty. The health section also runs every
     * frame while the countdown shows, so it can blink.
     */
    public void drawHud(Graphics graphics) {
        String string;
        if (this.bonusDirty) {
            this.bonusDirty = false;
        }
        if (this.healthDirty || this.warningShown) {
            // Scales the 0–100 meter to a 24-pixel gauge. Example: health 50 gives 50000 / 4166 =
            // 12, so the arrow sits at hudY + 9.
            int n = 24;
            int n2 = 100000 / n;
            int n3 = this.healthValue * 1000 / n2;
            int n4 = this.hudY + 2 + 24 - n3 - 5;
            // At 90 or above, the arrow is pinned to the top, and the countdown starts once unless
            // it already ran on this life.
            if (this.healthValue >= 90) {
                n4 = this.hudY + 1;
                if (!this.warningShown && !this.fastWarned) {
                    this.warningShown = true;
                    this.warningTimer = this.warningDuration;
                    this.playSound(SoundManager.SOUND_WARNING);
                    this.level.showMessage(this.getText("FAST"), this.getText("GEM"));
                }
            } else {
                this.warningShown = false;
            }
            this.clipBackdrop(graphics, 69, this.hudY + 1, 5, this.getHeight() - this.hudY - 1);
            if (this.warningShown && this.iconBlink < 10 || !this.warningShown) {
                graphics.drawImage(this.arrowImage, 69, n4, 20);
            }
            ++this.iconBlink;
            if (this.iconBlink > 11) {
                this.iconBlink = 0;
            }
            if (this.iconDirty) {
                graphics.setClip(22, this.getHeight() - 22, 23, 19);
                int n5 = this.level.getSpeedLevel();
                if (n5 > 3) {
                    n5 = 3;
                }
                // The speed icon image is a vertical strip of 19-pixel frames. Shifting it up by
                // speed times 19, capped at 3, shows that frame through the 19-pixel clip.
                graphics.drawImage(this.keffImage, 22, this.getHeight() - 22 - n5 * 19, 20);
                this.iconDirty = false;
            }
            if (this.warningShown) {
                graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                int n6 = 26;
                int n5 = this.hudY + 11;
                graphics.setColor(1054578);
                graphics.fillRect(n6, n5, 16, 14);
                graphics.setColor(13421772);
                graphics.drawRect(n6, n5, 15, 13);
                if (this.iconBlink < 10 || this.warningTimer <= 0) {
                    graphics.setColor(0xFF0000);
                    graphics.setFont(this.font);
                    graphics.drawString(this.padNumber(this.warningTimer, 2), n6 + 2, n5 + 2, 20);
                }
            }
            this.healthDirty = false;
        }
        if (this.scoreDirty) {
            // Five digits right-aligned at x 157. Example: a score of 840 shows as 00840.
            string = this.padNumber(this.score, 5);
            graphics.setFont(this.font);
            this.clipBackdrop(graphics, 119, 182, 39, 13);
            graphics.setColor(5421807);
            graphics.drawString(string, 157, this.hudY + 4, 24);
            this.scoreDirty = false;
        }
        if (this.shotsDirty) {
            string = this.padNumber(this.shots, 2);
            graphics.setFont(this.font);
            this.clipBackdrop(graphics, 95, 181, 19, 14);
            if (this.shots == 0) {
                graphics.setColor(0xFF0000);
            } else {
                graphics.setColor(15658734);
            }
            graphics.drawString(string, 97, this.hudY + 4, 20);
            this.shotsDirty = false;
        }
        if (this.livesDirty) {
            string = this.padNumber(this.lives, 2);
            this.clipBackdrop(graphics, 94, 194, 20, 13);
            graphics.setFont(this.font);
            graphics.setColor(15658734);
            graphics.setClip(0, 0, this.getWidth(), this.getHeight());
            graphics.drawString(string, 97, this.hudY + 16, 20);
            this.livesDirty = false;
        }
        if (this.targetsDirty) {
            graphics.setColor(15658734);
            string = this.padNumber(this.targetsLeft, 2);
            this.clipBackdrop(graphics, 138, 194, 21, 13);
            graphics.setColor(15658734);
            graphics.setFont(this.font);
            graphics.setClip(0, 0, this.getWidth(), this.getHeight());
            // While blinking, the count is drawn only on odd blinkCounter values. It gets its own
            // colour when no targets are left.
            if (this.blinkCounter % 2 == 1 && this.flashing || !this.flashing) {
                if (this.targetsLeft == 0) {
                    graphics.setColor(3990018);
                }
                graphics.drawString(string, 157, this.hudY + 16, 24);
            }
            if (this.flashing) {
                ++this.blinkCounter;
                if (this.blinkCounter >= 20) {
                    this.flashing = false;
                    this.blinkCounter = 1;
                }
            }
            this.targetsDirty = false;
        }
        this.hudDirty = false;
    }

    /**
     * Pads with zeros to at least width characters and never truncates: (7, 5) gives "00007"
     * and (123456, 5) gives "123456". A minus sign counts toward the width.
     */
    private String padNumber(int value, int width) {
        int length = String.valueOf(value).length();
        String padding = "";
        while (length < width) {
            padding = padding + "0";
            ++length;
        }
        return padding + value;
    }

    /**
     * Reads the language index resource: a UTF language name, an int count, then for each entry a
     * UTF resource name and a byte count. Example: entry TEXT_Menu with count 3, base export and
     * code EN is stored as "3#/export.dat_TEXT_Menu_EN.dat".
     */
    public void loadLang(String base, String code) {
        try {
            this.textFiles.clear();
            this.baseName = base;
            InputStream inputStream = new Object().getClass().getResourceAsStream("/" + base + "_" + code + ".dat");
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            this.langName = dataInputStream.readUTF();
            int entries = dataInputStream.readInt();
            for (int i = 0; i < entries; ++i) {
                String fileName = dataInputStream.readUTF();
                byte count = dataInputStream.readByte();
                this.textFiles.put(fileName, count + "#/" + base + ".dat_" + fileName + "_" + code + ".dat");
            }
            dataInputStream.close();
        }
        catch (EOFException eOFException) {
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    public String getLangName() {
        return this.langName;
    }

    /**
     * The name must already be registered by loadLang. The file holds an int n, n keys, then n
     * strings. Removing reads only the keys. For TEXT_Help, the stored count of help thresholds is
     * then read as ints after the strings.
     */
    public void loadTexts(String name, boolean add) {
        int i;
        System.gc();
        String entry = (String)this.textFiles.get(name);
        this.textCount = 0;
        int hash = entry.indexOf("#");
        int count = Integer.parseInt(entry.substring(0, hash));
        String path = entry.substring(hash + 1, entry.length());
        if (path != null) {
            InputStream inputStream = new Object().getClass().getResourceAsStream(path);
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            try {
                this.textCount = dataInputStream.readInt();
                String[] keys = new String[this.textCount];
                for (i = 0; i < this.textCount; ++i) {
                    keys[i] = dataInputStream.readUTF();
                }
                for (i = 0; i < this.textCount; ++i) {
                    if (add) {
                        this.texts.put(keys[i], dataInputStream.readUTF());
                        continue;
                    }
                    this.texts.remove(keys[i]);
                }
            }
            catch (IOException iOException) {
                // empty catch block
            }
            try {
                if (name.equals("TEXT_Help")) {
                    this.thresholdValues = new int[count];
                    i = 0;
                    while (i < count) {
                        this.thresholdValues[i] = dataInputStream.readInt();
                        ++i;
                    }
                }
                dataInputStream.close();
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        System.gc();
    }

    /**
     * A missing key gives an empty string, so untranslated labels draw as blanks instead of
     * failing.
     */
    public String getText(String string) {
        String string2 = (String)this.texts.get(string);
        if (string2 == null) {
            return "";
        }
        return string2;
    }

    /**
     * Images are stored as resources with a .dat extension. The result is null when loading fails.
     */
    public static Image loadImage(String string) {
        Image image = null;
        try {
            image = Image.createImage("/" + string + ".dat");
        }
        catch (Exception exception) {
            // empty catch block
        }
        return image;
    }

    public int getTextCount() {
        return this.textCount;
    }

    /**
     * Takes a life and stops the level. With lives left, the level-end timer jumps to the resume
     * frame. With none, it jumps to the next-level frame, which startLevel turns into game over.
     */
    public void onLifeLost() {
        if (this.lives > 0) {
            this.setLives(--this.lives);
        }
        this.level.stop();
        if (this.level.isMinimap()) {
            this.level.toggleMinimap();
        }
        this.gameState = STATE_LEVEL_END;
        this.hudDirty = true;
        if (this.lives > 0) {
            this.stateTimer = this.resumeTick;
        } else {
            this.currentLevel = 1;
            this.stateTimer = this.nextLevelTick;
        }
    }

    public void onMove() {
        ++this.moveCount;
    }

    public Vector getPlacedComponents() {
        return LevelLoader.getPlacedComponents();
    }

    /**
     * Tiles run from one tile before the origin to one tile past the size, so any scroll offset
     * within one tile still covers the area. With no tile, the area is filled with the current
     * colour.
     */
    public void paintBackground(Graphics graphics, int width, int height) {
        if (this.backTile != null) {
            for (int i = -this.tileHeight; i < height + this.tileHeight; i += this.tileHeight) {
                for (int j = -this.tileWidth; j < width + this.tileWidth; j += this.tileWidth) {
                    graphics.drawImage(this.backTile, j + this.scrollX, i + this.scrollY, 20);
                }
            }
        } else {
            graphics.fillRect(0, 0, width, height);
        }
    }

    /**
     * Picks the backdrop by currentLevel mod 4. Example: level 5 gives 1, so backTileB is used. It
     * must run before paintBackground or scrollBackground uses the tile size.
     */
    public void chooseBackground() {
        if (this.currentLevel % 4 == 0) {
            this.backTile = this.backTileA;
        } else if (this.currentLevel % 4 == 1) {
            this.backTile = this.backTileB;
        } else if (this.currentLevel % 4 == 2) {
            this.backTile = this.backTileC;
        } else {
            this.backTile = this.backTileD;
        }
        this.tileWidth = this.backTile.getWidth();
        this.tileHeight = this.backTile.getHeight();
    }

    public void onDestroy() {
    }

    /**
     * Moves only on every second call. Subtracting one tile when an offset passes a full tile
     * keeps it within ±tile, which the loops in paintBackground rely on.
     */
    public void scrollBackground(int dx, int dy) {
        if (this.scrollToggle) {
            this.scrollX += dx;
            this.scrollY += dy;
            if (this.scrollX < -this.tileWidth) {
                this.scrollX += this.tileWidth;
            } else if (this.scrollX > this.tileWidth) {
                this.scrollX -= this.tileWidth;
            }
            if (this.scrollY < -this.tileHeight) {
                this.scrollY += this.tileHeight;
            } else if (this.scrollY > this.tileHeight) {
                this.scrollY -= this.tileHeight;
            }
            this.scrollToggle = false;
        } else {
            this.scrollToggle = true;
        }
    }

    /**
     * Clamps only the low end. The upper bound of 100 comes from tickTimers.
     */
    private void setHealth(int n) {
        if (n < 0) {
            n = 0;
        }
        this.healthValue = n;
        this.updateDifficulty();
        this.healthDirty = true;
        this.hudDirty = true;
    }

    private void setScore(int n) {
        this.score = n;
        this.scoreDirty = true;
        this.hudDirty = true;
    }

    public void setLives(int n) {
        this.lives = n;
        this.hudDirty = true;
        this.livesDirty = true;
    }

    /**
     * fired says whether this change comes from a shot, in which case the shoot sound plays.
     * Pickups pass false.
     */
    public void setShots(int shots, boolean fired) {
        this.shots = shots;
        this.hudDirty = true;
        this.shotsDirty = true;
        if (fired) {
            this.playSound(SoundManager.SOUND_SHOOT);
        }
    }

    public int getShots() {
        return this.shots;
    }

    /**
     * Kind 0 adds points. Kind 1 takes 50 health, clamped at 0 by setHealth (30 becomes 0). Kind 2
     * adds to the shots. Kinds 1 and 2 also queue the position for tickTimers.
     */
    public void onPickup(ExitPoint exitPoint, Board.Position position) {
        Collectible collectible = (Collectible)exitPoint.getNode();
        int kind = collectible.getKind();
        int amount = collectible.getAmount();
        if (kind == Collectible.KIND_SCORE) {
            this.setScore(this.score + amount);
            this.playSound(SoundManager.SOUND_COLLECT_A);
        } else if (kind == Collectible.KIND_HEALTH) {
            this.setHealth(this.healthValue - 50);
            this.pendingEvents.addElement(position);
            this.playSound(SoundManager.SOUND_COLLECT_B);
        } else if (kind == Collectible.KIND_SHOTS) {
            this.setShots(this.shots + amount, false);
            this.pendingEvents.addElement(position);
            this.level.showMessage(this.getText("AMM") + "!", ":))");
            this.playSound(SoundManager.SOUND_COLLECT_A);
        }
    }

    /**
     * Starting stateTimer at 0 runs the whole level-end sequence: score, moves, bonus and loading.
     */
    public void onLevelComplete() {
        this.pendingEvents.removeAllElements();
        this.gameState = STATE_LEVEL_END;
        this.stateTimer = 0;
        this.playSound(SoundManager.SOUND_COMPLETE);
        this.level.stop();
    }

    public void onHeroDies() {
        this.playSound(SoundManager.SOUND_TOD);
    }

    /**
     * A count of 0 also shows the APP and VER messages on the Board.
     */
    public void setTargetsLeft(int count) {
        if (count == 0) {
            this.level.showMessage(this.getText("APP"), this.getText("VER"));
        }
        this.targetsLeft = count;
        this.hudDirty = true;
        this.targetsDirty = true;
    }

    /**
     * Starts the blinking of the target count, which drawHud ends once blinkCounter reaches 20.
     */
    public void onTargetsRemaining() {
        this.flashing = true;
    }
}
