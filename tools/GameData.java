/*
 * Generates the game's data files into one output directory through writers that main runs once,
 * in a fixed order. Text tables become a language index, a per-language list of text files and one
 * keys-then-texts file per file and language. Flat-colour shapes drawn with Java2D become PNG
 * bytes, and one-note MIDI files become the sounds. The type table turns each TYPES row into
 * images and animations, then type records that point at them by index. Each level's character map
 * is expanded through TILES into tile stacks and scanned for the hero, exits, closed tiles,
 * switches and moving objects.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Writes the game's data into the classpath root given as the only argument: the language
 * files, the texts, placeholder images (one flat colour each) and sounds (one note each), the
 * type table (game.dat, images.dat) and the 18 levels (map_N.dat), in the formats that
 * GameCanvas, LevelLoader and TileMapLoader read. The build runs it in generate-resources.
 */
public class GameData {

    /**
     * Output directory shared by open and write; main sets it before any writer runs, and neither
     * helper works before that.
     */
    static File out;

    public static void main(String[] args) throws IOException {
        // Set before any AWT class is touched, so BufferedImage, Java2D drawing and ImageIO run
        // without a display.
        System.setProperty("java.awt.headless", "true");
        out = new File(args[0]);
        out.mkdirs();
        writeTexts();
        writeImages();
        writeSounds();
        writeTypes();
        // Levels are numbered from 1, so LEVELS[0] becomes map_1.dat.
        for (int i = 0; i < LEVELS.length; i++) {
            writeLevel(i + 1, LEVELS[i]);
        }
    }

    // ---------------------------------------------------------------- texts

    static final String[] LANGS = {"EN", "DE"};
    /**
     * Order matters: the per-language index lists the files in this order, and TEXTS is indexed in
     * parallel with it.
     */
    static final String[] FILES = {"TEXT_Lang", "TEXT_Other", "TEXT_Perm", "TEXT_Help", "TEXT_Game", "TEXT_Menu"};

    /** Key, English, German; grouped by file. */
    static final String[][][] TEXTS = {
        { // TEXT_Lang: what the language chooser draws before anything else is loaded
            {"SYL", "Select your", "Wähle deine"},
            {"SYL2", "language:", "Sprache:"},
            {"SLR", "Use left/right", "Mit links/rechts"},
            {"SLR2", "to choose", "auswählen"},
            {"SOK", "OK", "OK"},
            {"QUIT", "Quit", "Ende"},
            {"L_EN", "English", "English"},
            {"L_DE", "Deutsch", "Deutsch"},
        },
        { // TEXT_Other: messages on the board
            {"LV", "Level", "Level"},
            {"GO", "- go!", "- los!"},
            {"TOP", "Targets", "Ziele"},
            {"BON", "Bonus", "Bonus"},
            {"APP", "All targets covered!", "Alle Ziele bedeckt!"},
            {"VER", "Now reach the exit.", "Jetzt zum Ausgang."},
            {"AMM", "Lightning", "Blitze"},
            {"FAST", "Hurry up!", "Beeil dich!"},
            {"GEM", "A gem cools you down.", "Ein Edelstein kühlt."},
            {"OOM", "Out of time", "Zeit um"},
            {"SC", "Level complete!", "Level geschafft!"},
            {"PT", "Points", "Punkte"},
            {"MOV", "Moves", "Züge"},
            {"LFT", "left", "übrig"},
        },
        { // TEXT_Perm: game over, ending, in-game menu
            {"GVR", "GAME OVER", "SPIELENDE"},
            {"YSC", "Your score:", "Deine Punkte:"},
            {"NRC", "New record!", "Neuer Rekord!"},
            {"REC", "Record", "Rekord"},
            {"PAU", "PAUSE", "PAUSE"},
            {"ENDG", "End game", "Spiel beenden"},
            {"E1", "The last gate opens.", "Das letzte Tor geht auf."},
            {"E2", "You leave the dream", "Du verlässt die Traum-"},
            {"E3", "zone and wake up", "zone und erwachst"},
            {"E4", "under the pyramids.", "bei den Pyramiden."},
            {"E5", "Well done!", "Gut gemacht!"},
        },
        { // TEXT_Help: help lines H0..Hn; the section starts follow in HELP_SECTIONS
            {"H0", "Cover every target pad", "Bedecke jedes Zielfeld"},
            {"H1", "with a block, then", "mit einem Block, dann"},
            {"H2", "step into the exit.", "geh in den Ausgang."},
            {"H3", "Push key 1, 3, 0 or", "Schiebetaste 1, 3, 0"},
            {"H4", "left soft key moves", "oder linker Softkey"},
            {"H5", "a dark block one tile.", "schiebt dunkle Blöcke."},
            {"H6", "Target pads: the HUD", "Zielfelder: die Anzeige"},
            {"H7", "counts those left.", "zählt die übrigen."},
            {"H8", "Light blocks slide", "Helle Blöcke gleiten"},
            {"H9", "until they hit", "bis sie auf ein"},
            {"H10", "something.", "Hindernis treffen."},
            {"H11", "Enemies kill on touch;", "Gegner töten bei"},
            {"H12", "each death costs", "Berührung; das kostet"},
            {"H13", "a life.", "ein Leben."},
            {"H14", "The gauge rises with", "Die Anzeige steigt mit"},
            {"H15", "time. A gem lowers it.", "der Zeit. Edelsteine"},
            {"H16", "At the top: hurry!", "senken sie. Oben: eilen!"},
            {"H17", "Fire (5) uses a", "Feuer (5) verbraucht"},
            {"H18", "lightning charge and", "einen Blitz und lähmt"},
            {"H19", "stuns enemies ahead.", "Gegner vor dir."},
            {"H20", "Coins add points.", "Münzen geben Punkte."},
            {"H21", "Step on a switch to", "Ein Schalter startet"},
            {"H22", "start or stop", "oder stoppt die"},
            {"H23", "the platforms.", "Plattformen."},
            {"H24", "Platforms carry you", "Plattformen tragen"},
            {"H25", "over gaps.", "dich über Lücken."},
            {"H26", "Arrows or 2/4/6/8 move,", "Pfeile, 2/4/6/8: gehen,"},
            {"H27", "* menu, # map.", "* Menü, # Karte."},
        },
        { // TEXT_Game: loading screens and hints
            {"PSB", "Please wait", "Bitte warten"},
            {"LOAD", "Loading", "Lade"},
            {"HELP", "help", "Hilfe"},
            {"UT1", "Loading", "Lade"},
            {"UT11", "level", "Level"},
            {"UT2", "Cover the targets,", "Bedecke die Ziele,"},
            {"UT3", "then find the exit.", "dann zum Ausgang."},
            {"ULR", "< left/right >", "< links/rechts >"},
            {"UPD", "up/down", "hoch/runter"},
            {"CTE", "Takes effect at", "Gilt ab dem"},
            {"CTE2", "the next start.", "nächsten Start."},
        },
        { // TEXT_Menu
            {"MM1", "Start", "Start"},
            {"MM2", "Options", "Optionen"},
            {"MM3", "Help", "Hilfe"},
            {"MM4", "Exit", "Beenden"},
            {"SM1", "quiet", "leise"},
            {"SM2", "normal", "normal"},
            {"SM3", "loud", "laut"},
            {"SM4", "off", "aus"},
            {"CM1", "direct", "direkt"},
            {"CM2", "turn", "drehen"},
            {"DM1", "easy", "leicht"},
            {"DM2", "normal", "normal"},
            {"DM3", "hard", "schwer"},
            {"OM1", "Sound: ", "Ton: "},
            {"OM2", "Keys: ", "Tasten: "},
            {"OM3", "Level: ", "Stufe: "},
            {"OM4", "Lang: ", "Sprache: "},
            {"P1", "Back", "Zurück"},
            {"IM1", "Continue", "Weiter"},
            {"IM2", "Restart level", "Level neu"},
            {"IM3", "Quit to menu", "Zum Menü"},
            {"PM1", "Start level 1", "Start bei Level 1"},
            {"PM2", "Start level", "Start bei Level"},
        },
    };

    /** Help line at which each help section after the first starts; icons: GameCanvas.thresholdTable. */
    static final int[] HELP_SECTIONS = {3, 6, 8, 11, 14, 17, 20, 21, 24, 26};

    /**
     * Writes three kinds of file. export.dat.lang lists the language codes. export_XX.dat names
     * the language and lists the text files, each with a help-section count. Each
     * export.dat_FILE_XX.dat holds all keys and then all texts of one language in the same order,
     * so the reader pairs them by position.
     */
    static void writeTexts() throws IOException {
        DataOutputStream d = open("export.dat.lang");
        // The count is a single byte, so only its low 8 bits are kept.
        d.writeByte(LANGS.length);
        for (String code : LANGS) {
            d.writeUTF(code);
        }
        d.close();
        for (int l = 0; l < LANGS.length; l++) {
            d = open("export_" + LANGS[l] + ".dat");
            // Picks the language's own name from TEXT_Lang: rows 6 and 7 are L_EN and L_DE, so
            // language l reads row 6 + l in column 1 + l, e.g. "Deutsch" from the German column
            // for DE. This needs those rows to follow LANGS in order.
            d.writeUTF(TEXTS[0][6 + l][1 + l]);
            d.writeInt(FILES.length);
            for (String file : FILES) {
                d.writeUTF(file);
                // Only TEXT_Help gets a nonzero count, 10 here, which tells the reader how many
                // section starts follow that file's texts.
                d.writeByte(file.equals("TEXT_Help") ? HELP_SECTIONS.length : 0);
            }
            d.close();
            for (int f = 0; f < FILES.length; f++) {
                d = open("export.dat_" + FILES[f] + "_" + LANGS[l] + ".dat");
                // Keys and texts follow as two runs of equal length, not as pairs.
                d.writeInt(TEXTS[f].length);
                for (String[] text : TEXTS[f]) {
                    d.writeUTF(text[0]);
                }
                for (String[] text : TEXTS[f]) {
                    d.writeUTF(text[1 + l]);
                }
                // The section starts come after both runs, so the count written in export_XX.dat
                // must equal HELP_SECTIONS.length.
                if (FILES[f].equals("TEXT_Help")) {
                    for (int start : HELP_SECTIONS) {
                        d.writeInt(start);
                    }
                }
                d.close();
            }
        }
    }

    // ---------------------------------------------------------------- images

    static void writeImages() throws IOException {
        // Four 32 x 32 tiles BACK1 to BACK4, each one flat colour from the array below.
        for (int i = 1; i <= 4; i++) {
            int[] colours = {0x2a1d4a, 0x1d3a4a, 0x3a2a1d, 0x1d4a2a};
            write("BACK" + i + ".dat", png(rect(32, 32, colours[i - 1])));
        }
        write("LOGO.dat", png(rect(120, 40, 0xe0b040)));
        write("TITLE.dat", png(rect(176, 208, 0x3a2410)));
        // Four bars, one per level 0 to 3, at y = 6, 25, 44 and 63 with widths 5, 10, 15 and 20,
        // each 7 px tall, on an otherwise transparent 23 x 76 image.
        BufferedImage keff = new BufferedImage(23, 76, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = keff.createGraphics();
        g.setColor(new Color(0xf0a020));
        for (int level = 0; level < 4; level++) {
            g.fillRect(1, level * 19 + 6, 5 + level * 5, 7);
        }
        write("KEFF.dat", png(keff));
        BufferedImage arrow = new BufferedImage(5, 5, BufferedImage.TYPE_INT_ARGB);
        g = arrow.createGraphics();
        g.setColor(new Color(0xff4040));
        // A triangle with its base on the left edge and its tip at (5, 2) of the 5 x 5 image.
        g.fillPolygon(new int[] {0, 5, 0}, new int[] {0, 2, 5}, 3);
        write("ARROW.dat", png(arrow));
        write("HUDBACK.dat", png(rect(176, 28, 0x402818)));
        write("HUDLEFT.dat", png(rect(15, 166, 0x5a3a20)));
        write("HUDTOP.dat", png(rect(176, 64, 0x5a3a20)));
        write("STOP.dat", png(rect(16, 16, 0xd02020)));
        // A 192 x 66 strip of 16 zigzag shapes, one every 12 px.
        BufferedImage blitz = new BufferedImage(192, 66, BufferedImage.TYPE_INT_ARGB);
        g = blitz.createGraphics();
        g.setColor(new Color(0xc0f0ff));
        for (int x = 0; x < 192; x += 12) {
            g.fillPolygon(new int[] {x, x + 6, x + 12, x + 6}, new int[] {20, 46, 20, 30}, 4);
        }
        write("blitz_complete2.png", png(blitz));
        // A new ARGB image has all pixels zero, so this is a fully transparent 176 x 208 PNG.
        write("6600.png", png(new BufferedImage(176, 208, BufferedImage.TYPE_INT_ARGB)));
    }

    /**
     * new Color(int) ignores the top byte, so every rect is fully opaque.
     */
    static BufferedImage rect(int w, int h, int rgb) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        return image;
    }

    /** An isometric block, 24 wide: a 12 px top face over sides of the given height. */
    static BufferedImage block(int height, int rgb) {
        // One hexagon filled in one colour: corners at the left (0, 6), top (12, 0) and right (24,
        // 6), then the sides drop by height. A wall of height 18 gives a 24 x 30 image.
        BufferedImage image = new BufferedImage(24, 12 + height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillPolygon(new Polygon(new int[] {0, 12, 24, 24, 12, 0},
                new int[] {6, 0, 6, 6 + height, 12 + height, 6 + height}, 6));
        return image;
    }

    /** A small item lying on the tile below. */
    static BufferedImage item(int rgb) {
        // A 10 px disc at (7, 4) in a 24 x 18 image, so pickups draw smaller than blocks.
        BufferedImage image = new BufferedImage(24, 18, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillOval(7, 4, 10, 10);
        return image;
    }

    /** A figure whose nose points along the heading (1 y-1, 2 x+1, 3 y+1, 4 x-1). */
    static BufferedImage figure(int rgb, int direction) {
        BufferedImage image = new BufferedImage(24, 28, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillOval(6, 4, 12, 22);
        // Nose positions for directions 1 to 4 in turn: top right, bottom right, bottom left, top
        // left. A direction outside 1..4 throws ArrayIndexOutOfBoundsException.
        int[][] nose = {{18, 6}, {18, 22}, {2, 22}, {2, 6}};
        g.fillOval(nose[direction - 1][0], nose[direction - 1][1], 5, 5);
        return image;
    }

    /**
     * Encodes in memory; the bytes go either into a file of their own or into images.dat.
     */
    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- sounds

    static void writeSounds() throws IOException {
        // Names and note numbers pair by index, so both arrays must keep the same length.
        String[] names = {"warning", "tod", "start", "schuss_short", "xx_health", "complete", "xx_collect"};
        int[] notes = {84, 40, 60, 91, 67, 72, 79};
        for (int i = 0; i < names.length; i++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(bytes);
            // Standard MIDI File header chunk: length 6, format 0, one track, 96 ticks per quarter
            // note.
            d.writeBytes("MThd");
            d.writeInt(6);
            d.writeShort(0);
            d.writeShort(1);
            d.writeShort(96);
            // The note number goes into the track bytes at two places. The chunk length below is
            // taken from the array, so editing it keeps the size right.
            byte[] track = {0, (byte)0x90, (byte)notes[i], 100, 0x60, (byte)0x80, (byte)notes[i], 0,
                0, (byte)0xff, 0x2f, 0};
            d.writeBytes("MTrk");
            d.writeInt(track.length);
            d.write(track);
            write(names[i] + ".mid", bytes.toByteArray());
        }
    }

    // ---------------------------------------------------------------- type table

    static final int ACTOR = 1, ANIMATED = 2, STILL = 3;

    /**
     * Types 0..27: class, colour, height, walkable, deadly, pickup, pushable block,
     * amount, pickup kind, push mode, target pad. Type 11 is the hero and 13 the plain floor.
     */
    static final int[][] TYPES = {
        /* 0 wall          */ {STILL, 0x8a7350, 18, 0, 0, 0, 0, 0, 0, 0, 0},
        /* 1 step          */ {STILL, 0xc9a75a, 12, 1, 0, 0, 0, 0, 0, 0, 0},
        /* 2 spikes        */ {STILL, 0xb02020, 6, 1, 1, 0, 0, 0, 0, 0, 0},
        /* 3 wanderer      */ {ACTOR, 0xd040d0, 18, 1, 1, 0, 0, 0, 0, 0, 0},
        /* 4 dark floor    */ {STILL, 0x8f7a48, 6, 1, 0, 0, 0, 0, 0, 0, 0},
        /* 5 low floor     */ {STILL, 0x7f6a3f, 2, 1, 0, 0, 0, 0, 0, 0, 0},
        /* 6 coin          */ {STILL, 0xffd700, 6, 1, 0, 1, 0, 100, 0, 0, 0},
        /* 7 lightning     */ {STILL, 0x40c0ff, 6, 1, 0, 1, 0, 2, 2, 0, 0},
        /* 8 exit          */ {ANIMATED, 0x20e040, 6, 1, 0, 0, 0, 0, 0, 0, 0},
        /* 9 high wall     */ {STILL, 0x6b5a40, 24, 1, 0, 0, 0, 0, 0, 0, 0},
        /* 10 platform     */ {STILL, 0x4060c0, 6, 1, 0, 0, 0, 0, 0, 0, 0},
        /* 11 hero         */ {ACTOR, 0xf0f0f0, 20, 1, 0, 0, 0, 0, 0, 0, 0},
        /* 12 patroller    */ {ACTOR, 0xe03030, 18, 1, 1, 0, 0, 0, 0, 0, 0},
        /* 13 plain floor  */ {STILL, 0xd8c088, 6, 1, 0, 0, 0, 0, 0, 0, 0},
        /* 14 target pad   */ {STILL, 0x60d060, 6, 1, 0, 0, 0, 0, 0, 0, 1},
        /* 15 slide block  */ {STILL, 0x60e0f0, 12, 0, 0, 0, 1, 0, 0, 0, 0},
        /* 16 block        */ {STILL, 0x2070a0, 12, 0, 0, 0, 1, 0, 0, 1, 0},
        /* 17 pale floor   */ {STILL, 0xe8e0c8, 6, 1, 0, 0, 0, 0, 0, 0, 0},
        /* 18 raised floor */ {STILL, 0xc8b078, 10, 1, 0, 0, 0, 0, 0, 0, 0},
        /* 19 switch       */ {ANIMATED, 0xff8000, 6, 1, 0, 0, 0, 0, 0, 0, 0},
        /* 20 pillar       */ {STILL, 0x9a8a6a, 30, 0, 0, 0, 0, 0, 0, 0, 0},
        /* 21 gem          */ {STILL, 0xff40a0, 6, 1, 0, 1, 0, 0, 1, 0, 0},
        /* 22 red floor    */ {STILL, 0xc08060, 6, 1, 0, 0, 0, 0, 0, 0, 0},
        /* 23 grey floor   */ {STILL, 0xa0a0a0, 6, 1, 0, 0, 0, 0, 0, 0, 0},
        /* 24 green floor  */ {STILL, 0x90b070, 6, 1, 0, 0, 0, 0, 0, 0, 0},
        /* 25 red wall     */ {STILL, 0x904030, 18, 0, 0, 0, 0, 0, 0, 0, 0},
        /* 26 grey wall    */ {STILL, 0x707070, 18, 0, 0, 0, 0, 0, 0, 0, 0},
        /* 27 green wall   */ {STILL, 0x507040, 18, 0, 0, 0, 0, 0, 0, 0, 0},
    };

    /**
     * game.dat: the image records (size, type), the animations (frame count, delay, kind 1
     * directional or 2 single, image indexes) and the types; images.dat: the PNG bytes in the
     * same order.
     */
    static void writeTypes() throws IOException {
        // Images and their owning type ids grow in step, one entry each per image.
        List<byte[]> images = new ArrayList<>();
        List<Integer> imageTypes = new ArrayList<>();
        List<int[]> animations = new ArrayList<>();
        // Per type, either an animation index (actors and animated types) or an image index (still
        // types); the class value written beside it tells the reader which.
        int[] node = new int[TYPES.length];
        for (int t = 0; t < TYPES.length; t++) {
            int[] type = TYPES[t];
            int colour = type[1];
            // Worked example: types 0 to 2 are still and take images 0 to 2, so type 3, the first
            // actor, takes images 3 to 6 and animation 0.
            if (type[0] == ACTOR) {
                // Directional blocks in the order 1, 4, 2, 3 (Animation.getDirectionalFrame).
                int[] anim = {4, 2, 1, 0, 0, 0, 0};
                int[] order = {1, 4, 2, 3};
                for (int k = 0; k < 4; k++) {
                    // anim[3..6] get consecutive image indexes: the figures for directions 1, 4, 2
                    // and 3 in turn.
                    anim[3 + k] = images.size();
                    images.add(png(figure(colour, order[k])));
                    imageTypes.add(t);
                }
                node[t] = animations.size();
                animations.add(anim);
            } else if (type[0] == ANIMATED) {
                // Two frames, the block and a copy with its colour XORed, with frame count 2,
                // delay 3 and kind 2.
                int[] anim = {2, 3, 2, images.size(), images.size() + 1};
                images.add(png(block(type[2], colour)));
                images.add(png(block(type[2], colour ^ 0x80a0c0)));
                imageTypes.add(t);
                imageTypes.add(t);
                node[t] = animations.size();
                animations.add(anim);
            } else {
                // A still type has no animation; its node is the index of its one image.
                node[t] = images.size();
                // Pickups (column 5 set) get the small disc instead of a block.
                images.add(png(type[5] == 1 ? item(colour) : block(type[2], colour)));
                imageTypes.add(t);
            }
        }
        DataOutputStream game = open("game.dat");
        DataOutputStream data = open("images.dat");
        // images.dat has no separators: the reader splits it by the lengths listed here, in the
        // same order.
        game.writeInt(images.size());
        for (int i = 0; i < images.size(); i++) {
            game.writeInt(images.get(i).length);
            game.writeInt(imageTypes.get(i));
            data.write(images.get(i));
        }
        data.close();
        // Records have no length prefix. The first value, the frame count, tells how many image
        // indexes follow the three header values: 7 ints in all for actors, 5 for animated types.
        game.writeInt(animations.size());
        for (int[] anim : animations) {
            for (int value : anim) {
                game.writeInt(value);
            }
        }
        // The colour column is not written; it only shapes the images.
        game.writeInt(TYPES.length);
        for (int t = 0; t < TYPES.length; t++) {
            int[] type = TYPES[t];
            game.writeInt(type[0]);
            game.writeInt(node[t]);
            game.writeInt(type[2]); // height
            game.writeInt(type[3]); // walkable
            game.writeInt(type[4]); // deadly
            // Actor records stop after five values and the others carry seven more, so the reader
            // must branch on the class value first.
            if (type[0] != ACTOR) {
                game.writeInt(type[5]); // pickup
                game.writeInt(type[6]); // visible: pushable block
                game.writeInt(type[7]); // amount
                game.writeInt(type[8]); // kind
                game.writeInt(type[9]); // pushMode
                game.writeInt(0); // rotateable
                game.writeInt(type[10]); // blocking: target pad
            }
        }
        game.close();
    }

    // ---------------------------------------------------------------- levels

    /** The stack of type ids each map character stands for, bottom first. */
    static final Map<Character, int[]> TILES = new LinkedHashMap<>();
    static {
        // ' ' is an empty stack, written as count 0 and used for padding and gaps. In the
        // two-entry stacks the object sits at index 1 above plain floor, which the stack indexes
        // in writeLevel rely on.
        TILES.put(' ', new int[] {});
        TILES.put('.', new int[] {13});
        TILES.put('#', new int[] {0});
        TILES.put('H', new int[] {9}); // walkable, but too high to climb onto
        TILES.put('+', new int[] {1});
        TILES.put('^', new int[] {2});
        TILES.put('~', new int[] {4}); // closed to wandering enemies
        TILES.put('x', new int[] {14});
        TILES.put('B', new int[] {13, 16});
        TILES.put('S', new int[] {13, 15});
        TILES.put('E', new int[] {8});
        TILES.put('@', new int[] {13, 11});
        TILES.put('P', new int[] {13, 12});
        TILES.put('W', new int[] {13, 3});
        TILES.put('$', new int[] {13, 6});
        TILES.put('*', new int[] {13, 21});
        TILES.put('!', new int[] {13, 7});
        TILES.put('s', new int[] {19});
        TILES.put('=', new int[] {10});
    }

    /**
     * A level: lightning charges, the hero's start direction, the map rows (row = y, column =
     * x), the routes of its patrolling enemies and platforms in the order they stand in the rows
     * ("x,y x,y ..."), and its solution as key presses in the default control mode: U D L R
     * step (or turn toward a block), F pushes, and the last step enters the exit.
     */
    static final Object[][] LEVELS = {
        {3, 2, new String[] {
            "#H##########",
            "#@$*!.s.=  $",
            "#.......+.E#",
            "#.B.x......#",
            "#......S.x##",
            "#.##########",
            "#.^~~~~~~~~#",
            "#.#W.......#",
            "#.#........#",
            "#P##########",
            "############"},
            new String[] {"10,1 8,1", "1,7 1,9"},
            "RRRDLLLDRFRFDRRRRFUURRRR"},
        {3, 2, new String[] {
            "#######",
            "#@.B.x#",
            "#.....#",
            "#....E#",
            "#######"},
            new String[] {}, "RFRFDDRR"},
        {3, 3, new String[] {
            "########",
            "#@.....#",
            "#.S...x#",
            "#......#",
            "#E.....#",
            "########"},
            new String[] {}, "DRFDD"},
        {3, 2, new String[] {
            "#######",
            "#@....#",
            "#.B.B.#",
            "#.....#",
            "#.x.x.#",
            "#....E#",
            "#######"},
            new String[] {}, "RDFDFURRDFDFRDDD"},
        {3, 3, new String[] {
            "########",
            "#@.^...#",
            "#..^.Bx#",
            "#..^...#",
            "#.....E#",
            "########"},
            new String[] {}, "DDDRRRUURFDDRR"},
        {3, 2, new String[] {
            "########",
            "#@..+..#",
            "#...+B.#",
            "#...+..#",
            "#....x.#",
            "#.....E#",
            "########"},
            new String[] {}, "RRRRDFDFRDDD"},
        {3, 2, new String[] {
            "#########",
            "#@.S...x#",
            "#.#####.#",
            "#$.....E#",
            "#########"},
            new String[] {}, "RFLDDRRRRRR"},
        {3, 3, new String[] {
            "########",
            "#@.....#",
            "#.S...x#",
            "#......#",
            "#.S...x#",
            "#.....E#",
            "########"},
            new String[] {}, "DRFDDRFDRRRRR"},
        {3, 2, new String[] {
            "#######",
            "#@$!*.#",
            "#.....#",
            "#..B..#",
            "#.....#",
            "#..x.E#",
            "#######"},
            new String[] {}, "RRDDFDFRDDR"},
        {3, 3, new String[] {
            "########",
            "#@.^^^.#",
            "#......#",
            "#.B..x.#",
            "#.^^^..#",
            "#.....E#",
            "########"},
            new String[] {}, "DDRFRFRFURRRDDD"},
        {3, 3, new String[] {
            "#########",
            "#@......#",
            "#..S..x+#",
            "#.......#",
            "#......E#",
            "#########"},
            new String[] {}, "DRRFDDRRRRR"},
        {3, 4, new String[] {
            "#########",
            "#x.B@B.x#",
            "#.......#",
            "#...E...#",
            "#########"},
            new String[] {}, "FLFRFRFDLD"},
        {3, 3, new String[] {
            "#########",
            "#@..!..E#",
            "#.S....x#",
            "###~~~###",
            "#W......#",
            "#########"},
            new String[] {}, "DRFURRRRRR"},
        {3, 2, new String[] {
            "#########",
            "#@......#",
            "#..B....#",
            "#.......#",
            "#..x..E.#",
            "#########",
            "#P......#",
            "#########"},
            new String[] {"7,6 1,6"}, "RRDFDFRRRDD"},
        {3, 2, new String[] {
            "##########",
            "#@.......#",
            "#.B..S..x#",
            "#........#",
            "#.x......#",
            "#...B.x..#",
            "#.......E#",
            "##########"},
            new String[] {}, "RDFDFRRRFDDLDRFRFDRRRR"},
        {3, 2, new String[] {
            "#########",
            "#@.+....#",
            "#..+.S..#",
            "#..+....#",
            "#..+....#",
            "#..+.x.E#",
            "#########"},
            new String[] {}, "RRRRDFRDDDDR"},
        {3, 3, new String[] {
            "##########",
            "#@.......#",
            "#.S.....x#",
            "#........#",
            "#.....B..#",
            "#........#",
            "#.....x..#",
            "#.......E#",
            "##########"},
            new String[] {}, "DRFDRRRRRDFDFRDDDR"},
        {3, 2, new String[] {
            "##########",
            "#@...S..x#",
            "#........#",
            "#.B....B.#",
            "#........#",
            "#.x....x.#",
            "#.......E#",
            "##########"},
            new String[] {}, "RRRFDLLDFDFURRRRRDFDFRDDD"},
    };

    /**
     * map_N.dat in the order LevelLoader.transform reads it: size, lightning charges, a count;
     * the tile stacks (x outer, y inner); the hero (x, y, stack index); the exits; the tiles
     * closed to wandering enemies; the start directions; the switches that start open (bytes);
     * the enemies and platforms (x, y, stack index, pause, speed, moving, behaviour, block
     * mode, route).
     */
    static void writeLevel(int number, Object[] level) throws IOException {
        // Row fields: 0 charges, 1 start direction, 2 map rows, 3 routes, 4 solution, which only
        // the tests read.
        String[] rows = (String[])level[2];
        String[] routes = (String[])level[3];
        // The map is made square. Level 1 has 11 rows up to 12 long, so size is 12 and row 11 is
        // all padding.
        int size = 0;
        for (String row : rows) {
            size = Math.max(size, Math.max(row.length(), rows.length));
        }
        char[][] map = new char[size][size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Short or missing rows are padded with ' ', the empty stack.
                map[y][x] = y < rows.length && x < rows[y].length() ? rows[y].charAt(x) : ' ';
            }
        }
        DataOutputStream d = open("map_" + number + ".dat");
        d.writeInt(size);
        d.writeInt((Integer)level[0]);
        // The count the format names here is 0 for every level.
        d.writeInt(0);
        // x outer, y inner: the reader gets column 0 top to bottom first. Every map character must
        // be a key of TILES; any other gives null from get and the write throws.
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                int[] stack = TILES.get(map[y][x]);
                d.writeInt(stack.length);
                for (int id : stack) {
                    d.writeInt(id);
                }
            }
        }
        List<int[]> exits = new ArrayList<>();
        List<int[]> closed = new ArrayList<>();
        List<int[]> switches = new ArrayList<>();
        List<int[]> movers = new ArrayList<>();
        int[] hero = null;
        // Scanned row by row, so with several '@' the last one is the hero, and movers are listed
        // in reading order. A map without '@' leaves hero null and fails below.
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                char c = map[y][x];
                if (c == '@') hero = new int[] {x, y};
                if (c == 'E') exits.add(new int[] {x, y});
                if (c == '~') closed.add(new int[] {x, y});
                if (c == 's') switches.add(new int[] {x, y});
                if (c == 'P' || c == 'W' || c == '=') movers.add(new int[] {x, y, c});
            }
        }
        // Stack index 1, since '@' is floor with the hero on top.
        d.writeInt(hero[0]);
        d.writeInt(hero[1]);
        d.writeInt(1);
        d.writeInt(exits.size());
        for (int[] exit : exits) {
            d.writeInt(exit[0]);
            d.writeInt(exit[1]);
            // Stack index 0: 'E' is a one-type stack.
            d.writeInt(0);
        }
        d.writeInt(closed.size());
        for (int[] tile : closed) {
            d.writeInt(tile[0]);
            d.writeInt(tile[1]);
        }
        // A single start-direction entry, on the hero's tile.
        d.writeInt(1);
        d.writeInt(hero[0]);
        d.writeInt(hero[1]);
        d.writeInt((Integer)level[1]);
        // The switch count and coordinates are single bytes, so values above 255 keep only their
        // low 8 bits.
        d.writeByte(switches.size());
        for (int[] tile : switches) {
            d.writeByte(tile[0]);
            d.writeByte(tile[1]);
        }
        // Worked example for level 1: in reading order the '=' at (8,1) takes route 0, "10,1 8,1";
        // the 'W' at (3,7) takes none; the 'P' at (1,9) takes route 1, "1,7 1,9".
        d.writeInt(movers.size());
        int route = 0;
        for (int[] mover : movers) {
            char c = (char)mover[2];
            d.writeInt(mover[0]);
            d.writeInt(mover[1]);
            // Stack index: '=' is a one-type stack, while 'P' and 'W' sit on floor at index 1.
            d.writeInt(c == '=' ? 0 : 1);
            d.writeInt(c == '=' ? 10 : 4); // pause
            d.writeInt(1); // speed
            d.writeInt(c == '=' ? 0 : 1); // moving from the start; platforms wait for a switch
            d.writeInt(c == 'W' ? 3 : 1); // behaviour: 1 patrol, 3 wander
            d.writeInt(11); // block mode: reverse
            // Wanderers write an empty route and use no entry, so routes needs one string per 'P'
            // or '=' or the index runs past its end.
            String[] points = c == 'W' ? new String[0] : routes[route++].split(" ");
            d.writeInt(points.length);
            for (String point : points) {
                String[] xy = point.split(",");
                d.writeInt(Integer.parseInt(xy[0]));
                d.writeInt(Integer.parseInt(xy[1]));
            }
        }
        d.close();
    }

    // ---------------------------------------------------------------- files

    static DataOutputStream open(String name) throws IOException {
        // Resolves the name against out; the caller closes the stream, and an existing file is
        // overwritten.
        return new DataOutputStream(new FileOutputStream(new File(out, name)));
    }

    /**
     * Writes the whole array and closes the file even when writing throws.
     */
    static void write(String name, byte[] bytes) throws IOException {
        try (FileOutputStream stream = new FileOutputStream(new File(out, name))) {
            stream.write(bytes);
        }
    }
}
