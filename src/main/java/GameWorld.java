/*
 * Runs one level of a tile-based game on a MIDP screen, with all state held in static fields of
 * the final class below. Loading goes through resetBuffers, then loadLevelAssets, which calls
 * loadMap, loadObjectSprites and loadAllSprites, and then loadLevel, which paints the tiles into a
 * wrapping cache image and resets per-level state. Each frame, update handles dialogs, collisions
 * with tiles and objects, rank changes, the player's swing around a pivot point, the movement
 * trail, enemies and the extra rules of mode 2, and returns the phase for the caller to act on.
 * paint draws the cached background, pickups, trail, depth-sorted objects with the player placed
 * among them, effects, the HUD and a pointer to the nearest target. keyEvent only sets flags and
 * phases, which update and the draw code read on later frames.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld {

    /**
     * Per-stage tables for mode 2, indexed by stageIndex and clamped to the last entry in
     * startLevel. They give the percent chance that a destroyed object drops a pickup, how many
     * enemies spawn, and how many orbiters or ranks one pulse hit removes.
     */
    public static final int[] spawnChances = {30, 30, 25, 20, 15, 10, 10, 10, 10};
    public static final int[] enemyCounts = {0, 0, 1, 2, 2, 3, 4, 4, 5};
    public static final int[] damageSteps = {3, 3, 3, 3, 4, 4, 5, 5, 6};
    /**
     * Seconds on the clock for each mode 2 stage; startLevel multiplies the entry by 1000 and
     * clamps the index to 19, so every stage past the twentieth uses 40 seconds.
     */
    public static final int[] DIFF_TIME = {
        60, 60, 50, 60, 60, 50, 60, 60, 50, 55, 55, 45, 50, 50, 45, 45, 45, 40, 40, 40
    };
    // damage totals at which another enemy joins the level
    private static final int[] ENEMY_WAKE_DAMAGE = {55, 125, 250, 350};
    /**
     * Twenty rank titles filled by initStrings from text ids 136 to 155, one per threshold in rankScores;
     * update picks the title for the final mode 2 score.
     */
    public static String[] rankNames;
    // score thresholds for the rank names
    public static final int[] rankScores = {0, 2000, 4000, 6000, 8000, 10000, 12000, 14000, 16000, 18000, 20000, 23000,
        26000, 28000, 30000, 32000, 34000, 38000, 44000, 50000};
    /**
     * Slide offset for the pause window in phase 5; update counts it down to zero, and paint
     * shifts the window up by pauseSlide * screenHeight / 512 pixels.
     */
    private static int pauseSlide;
    /**
     * Set the first time mode 0 reaches phase 1 or 2, so GameProgress.levelsPlayed grows only once
     * per run; it is public so the caller can clear it.
     */
    public static boolean levelCounted;
    /**
     * Set by keyEvent when any key arrives while a dialog is open; the next update consumes it to
     * close the dialog and choose the next phase.
     */
    private static boolean inputPending;
    /**
     * While true, keys only dismiss the dialog instead of steering, the mode 3 script and the mode
     * 2 tips wait, and the mode 0 footer is hidden.
     */
    private static boolean dialogActive;
    /**
     * One flag per scripted message in mode 3, cleared by loadLevel and set by showMessage, so
     * each message appears once per stage.
     */
    private static boolean[] milestoneDone;
    private static boolean messageShown;
    /**
     * Launch state copied from GameProgress in mode 0; update uses it to open text 41 for 1, 47
     * for 2 and 173 otherwise as the first dialog.
     */
    private static int startReason;
    private static boolean needsRefresh;
    /**
     * Seven illustration sprites shown next to the mode 3 messages; loaded only in mode 3.
     */
    private static Sprite[] hintSprites;
    /**
     * Counts objects destroyed in mode 3; the script of stages 3 and 4 reads it.
     */
    private static int hitCount;
    /**
     * Counts objects eaten whole in mode 3; stage 4 of the script waits for it.
     */
    private static int eatenCount;
    /**
     * One flag per mode 2 tip; showMessage sets the slot outside mode 3 so each tip shows once for
     * as long as the flags stay set.
     */
    public static boolean[] tipShown = new boolean[4];
    /**
     * Stage ids walked by nextTutorialStage; entry 2 points at stage 26 while the others point at
     * 0 to 3.
     */
    private static final int[] stageIds = {0, 1, 26, 2, 3};
    /**
     * Object kind codes as read from map records and stored in bits 8 to 15 of each objects word,
     * with 255 marking an empty slot. Kind 0 is the start record, kinds 1 to 33 are solid objects
     * with hit points and energy, and kinds 34 and 35 are treated apart in loading, collision and
     * drawing.
     */
    public static final int TILE_START = 0;
    public static final int TILE_WALL = 1;
    public static final int TILE_DOOR = 2;
    public static final int TILE_KEY = 3;
    public static final int TILE_CRATE = 4;
    public static final int TILE_PIT = 5;
    public static final int TILE_SPIKE = 6;
    public static final int TILE_SWITCH = 7;
    public static final int TILE_COIN = 8;
    public static final int TILE_GEM = 9;
    public static final int TILE_HEART = 10;
    public static final int TILE_BOMB = 11;
    public static final int TILE_SHIELD = 12;
    public static final int TILE_SPEED = 13;
    public static final int TILE_TIMER = 14;
    public static final int TILE_POTION = 15;
    public static final int TILE_RING = 16;
    public static final int TILE_ORB = 17;
    public static final int TILE_CHEST = 18;
    public static final int TILE_LEVER = 19;
    public static final int TILE_FLAG = 20;
    public static final int TILE_TORCH = 21;
    public static final int TILE_ROCK = 22;
    public static final int TILE_ICE = 23;
    public static final int TILE_MINE = 24;
    public static final int TILE_TREE = 25;
    public static final int TILE_BOX = 26;
    public static final int TILE_CACTUS = 27;
    public static final int TILE_VINE = 28;
    public static final int TILE_MOSS = 29;
    public static final int TILE_REED = 30;
    public static final int TILE_BRICK = 31;
    public static final int TILE_SAND = 32;
    public static final int TILE_STAR = 33;
    public static final int TILE_ENEMY_A = 34;
    public static final int TILE_ENEMY_B = 35;
    /**
     * Aliases that resolve to other kind codes; TILE_DOOR_ALT and TILE_KEY_ALT are kinds 10 and
     * 11, not kinds 2 and 3.
     */
    public static final int TILE_WALL_ALT = TILE_WALL;
    public static final int TILE_DOOR_ALT = TILE_HEART;
    public static final int TILE_KEY_ALT = TILE_BOMB;
    public static final int TILE_TORCH_ALT = TILE_TORCH;
    public static final int TILE_BOX_ALT = TILE_BOX;
    public static final int TILE_STAR_ALT = TILE_STAR;
    /**
     * At most sixteen tile types; tileImageIds, tileAnimFrames, tileReplacements and rowHeights all have
     * one entry per type.
     */
    private static final int MAX_TYPES = 16;
    /**
     * The tile sheet holds 35 rows of 12 pixel tiles at six tiles per row, so its height is 420
     * pixels.
     */
    private static final int TILE_SHEET_ROWS = 35;
    private static final int TILE_IMAGE_HEIGHT = TILE_SHEET_ROWS * 12;
    /**
     * Sprite resource per object kind, indexed by kind; -1 means the kind has no sprite and the
     * loaders skip it, as for kind 0.
     */
    public static final int[] spriteIds = {
        -1, 655363, 1114119, 589841, 851969, 1179651, 589839, 1048577, 851971, 1179649, 917505, 589843,
        720901, 655371, 720897, 1048579, 1179653, 851975, 983042, 1179655, 786435, 1048581, 655367, 1507336,
        720899, 917507, 655365, 589845, 655361, 589847, 655373, 1114115, 1114117, 786433, -1, -1
    };
    /**
     * Tile image resource per tile type; loadMap loads the image of each type named in the map
     * header and stacks it into tileSheet.
     */
    private static final int[] tileImageIds = {
        262148, 262149, 262150, 327680, 327681, 327682, 327683, 393216,
        393217, 393218, 393219, 393220, 393221, 458752, 458753, 458754
    };
    // width and height in tiles for each object kind
    public static final int[] objectSizes = {
        0, 0, 1, 1, 1, 2, 1, 2, 2, 1, 2, 1, 2, 1, 2, 1, 4, 1, 2, 2, 2, 2, 1, 2, 3, 1, 2, 2, 2, 1, 3, 1,
        3, 1, 2, 2, 3, 3, 3, 2, 3, 3, 4, 1, 2, 2, 2, 2, 3, 3, 3, 3, 2, 1, 1, 1, 2, 1, 2, 1, 3, 1, 3, 1, 2, 2, 2,
        2, 1, 1, 1, 1
    };
    // tile replacement after eating; negative entries mark tiles that give points
    private static final byte[][] tileReplacements = {
        {22, 1, 2, 3, 4, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 21, 21, 23},
        {17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 16, 16, 17},
        {16, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 16, 17},
        {16, 16, 17, 18, 19, 19, 20, 20, 19, 19, 21, 21, 22, 22, 23, 23, 16, 17, 18, 19, 20, 21, 22, 23},
        {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11},
        {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 15, 16, 17, 15, 16, 17},
        {-11, -11, -11, -11, -11, -11, -11, -11, -11, -11, -11, 11},
        {-11, -11, -11, -11, -11, -11, -11, -11, -11, -11, -11, 11},
        {-11, -11, -11, -11, -11, -11, -11, -11, -11, -11, -11, 11},
        {-17, -17, -17, -17, -17, -17, -17, -17, -17, -17, -17, -17, -17, -17, -17, -17, -17, 17},
        {17, 17, 17, 17, 17, 17, 17, 17, 17, 17, -17, -17, 17, 17, 17, -17, -17, 17},
        {17, 17, 17, 17, 17, 17, 17, 17, 17, 17, -17, -17, 17, 17, 17, -17, -17, 17},
        {-10, -10, -10, -10, -10, -11, -11, -11, -11, -11, 10, 11},
        {-10, -10, -11, -10, -10, -10, -10, -10, 10, 10, 10, 11},
        {14, 15, -14, -14, -17, -17, -14, -14, -14, -16, -16, -16, -16, -16, 14, 15, 16, 17},
        {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}
    };
    /**
     * Per tile type, the first entry is the tile offset inside the type where animation starts and
     * the rest are frame counts for the following tiles; loadMap packs these into frameMasks, and
     * an empty array means no animated tiles.
     */
    private static final int[][] tileAnimFrames = {
        {5, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 1, 1, 2, 2, 2},
        {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 1, 1, 2, 2},
        {1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 1, 1, 2, 2},
        new int[0], new int[0], {12, 1, 2}, new int[0], new int[0], new int[0], new int[0], new int[0],
        new int[0], new int[0], new int[0], new int[0], new int[0]
    };
    /**
     * Maps an object kind to a class index; the class selects maxHitPoints, maxEnergy and the
     * kindGroups entry, so kinds 34 and 35 share class 1.
     */
    public static final int[] kindIndex = {
        0, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 20, 20, 21, 21, 22, 22, 22, 23, 23, 23, 23, 16, 17, 18,
        19, 3, 2, 3, 3, 4, 4, 5, 5, 1, 1
    };
    /**
     * Body segment sprites; segment 0 is the head, and movePlayer and drawPlayer use segments 0 to
     * currentRank / 2, so rank 7 shows all four.
     */
    private static final int[] playerSpriteIds = {1638410, 1638408, 1638412, 1638414};
    private static final int[] debrisSpriteIds = {1310756, 1310750};
    private static final int[] effectSpriteIds = {1572865};
    /**
     * Per-kind stats; loadMap stores the first column in the low byte of each ordinary object
     * word, which handleCollisions later scales by remaining energy when the object is eaten.
     */
    public static final int[][] typeStats = {
        {0, 0, 0}, {60, 3, 1}, {60, 4, 1}, {50, 3, 1}, {63, 6, 1}, {63, 6, 1}, {65, 6, 1}, {62, 6, 1},
        {70, 8, 1}, {70, 5, 1}, {65, 6, 1}, {35, 7, 2}, {45, 7, 2}, {35, 7, 2}, {35, 7, 2}, {100, 0, 3},
        {140, 0, 3}, {100, 0, 3}, {150, 0, 3}, {150, 0, 3}, {150, 0, 3}, {150, 0, 3}, {100, 7, 1}, {100, 8, 1},
        {120, 10, 2}, {130, 15, 2}, {8, 0, 0}, {5, 0, 0}, {15, 0, 0}, {10, 0, 0}, {25, 0, 0}, {30, 0, 0},
        {20, 0, 0}, {23, 0, 0}
    };
    /**
     * Per rank level, the classes that can be eaten once the player reaches that level;
     * canTargetKind scans levels 2 up to the current rank.
     */
    private static final int[][] kindGroups = {
        {1}, {1}, {2, 6}, {3, 16, 7, 12}, {20, 17, 9, 10}, {21, 5, 11, 15}, {22, 14, 4, 18}, {23, 13, 19}
    };
    /**
     * Milliseconds between trail samples, and the divisor drawPlayer uses to place segments
     * between two samples.
     */
    private static final int ANIM_PERIOD = 250;
    /**
     * Hit points per class; all values stay below 256 because the state word keeps hit points in
     * one byte.
     */
    private static final int[] maxHitPoints = {0, 0, 25, 35, 90, 80, 25, 30, 40, 45, 50, 55, 35, 110, 100, 110, 50,
        80, 100, 120, 70, 80, 90, 115};
    /**
     * Full energy per class, also one byte of the state word; the crack overlay and the energy bar
     * measure damage against it.
     */
    public static final int[] maxEnergy = {0, 0, 80, 80, 120, 160, 80, 85, 85, 85, 85, 85, 85, 120, 85, 85, 130, 140,
        140, 140, 120, 130, 120, 120};
    /**
     * Power needed for ranks 0 to 7; the final huge value has no rank of its own, it stops the
     * loop in updateRank and gives drawHud an upper bound for powerLevels[currentRank + 1].
     */
    private static final int[] powerLevels = {0, 0, 100, 220, 360, 520, 700, 900, 99999999};
    /**
     * Top turning speed per rank; it has nine entries so addEffect can read the level above rank 7.
     */
    private static final int[] baseSpeeds = {35, 35, 40, 45, 50, 50, 55, 60, 70};
    /**
     * Per-rank hit point damage for brushing or touching an object, in hitDamages, and energy
     * damage for standing inside it, in attackPower.
     */
    private static final int[] hitDamages = {1, 1, 2, 2, 2, 2, 3, 4};
    private static final int[] attackPower = {1, 1, 2, 3, 4, 5, 6, 8};
    /**
     * Swing radius per rank in pixels; all entries are equal, so the rescale in updateRank leaves
     * the pivot unchanged.
     */
    private static final int[] moveScales = {14, 14, 14, 14, 14, 14, 14, 14};
    /**
     * Reverse of each step direction, where 0 is up, 1 down, 2 left and 3 right.
     */
    private static final int[] oppositeDirs = {1, 0, 3, 2};
    /**
     * Only entry 2 is loaded; loadAllSprites builds all three spark sprites from it.
     */
    private static final int[] enemyGroupIds = {-1, -1, 1441803};
    private static final int[] hudGroupIds = {1245193, 1245195};
    private static final int[] playerTypeIds = {1310762};
    /**
     * 256-step sine table in 16.16 fixed point, filled by initMath; it must run before any
     * movement or drawing that reads sinValue or cosValue.
     */
    private static int[] sineTable;
    private static Random random;
    /**
     * Current phase. 0 is play, 1 is entered by command 9, 2 ends the run, 5 shows the pause
     * window, 6 tallies a mode 2 stage and 7 scrolls the intro; 3 and 4 are only set here and
     * returned to the caller.
     */
    public static int phase;
    /**
     * Level mode: 0 is the main game, 2 the timed score game, 3 the scripted stages; loadLevel
     * with mode 1 keeps the previous level state.
     */
    public static int mode;
    /**
     * Milliseconds of play, never reset in this class; drives the body wave, the rank meter blink
     * and the bobbing target marker.
     */
    private static int frameTicks = 0;
    /**
     * Milliseconds since the level started or since the last reset by a milestone or eaten target;
     * gates timed messages.
     */
    private static int levelTicks;
    /**
     * Milliseconds the action key has been held in mode 3; reset when message 21 opens so message
     * 22 waits for a fresh four seconds.
     */
    private static int heldTicks;
    /**
     * Tiles collected in mode 3, counted in handleCollisions.
     */
    private static int hintCount;
    /**
     * Total attack damage dealt to objects this level; every 10 more gives a
     * power bonus, and updateEnemies wakes enemies as it passes the ENEMY_WAKE_DAMAGE totals.
     */
    private static int damageDealt;
    /**
     * Value of damageDealt when the last damage bonus was paid.
     */
    private static int lastDamageMark;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * One byte per map cell, row-major with mapWidth cells per row; readers mask with 0xff because
     * tile indices go above 127.
     */
    private static byte[] tileMap;
    private static int mapWidth;
    private static int mapHeight;
    /**
     * 72 by 420 pixel image with the level's tile types stacked in sheet order; tile n lies at
     * offset n * 12 along rows that wrap every 72 pixels, so six tiles per row.
     */
    private static Image tileSheet;
    /**
     * Tile type starting at each sheet row; the other rows of a taller type hold 256.
     */
    private static int[] rowTypes;
    /**
     * Number of tile types the current map names in its start record.
     */
    private static int typeCount;
    /**
     * Marker drawn above target objects that cannot be eaten yet; loaded in modes 0 and 3.
     */
    private static Image markerImage;
    /**
     * Sheet rows taken by each tile type, from the height of its image divided by 12; each row
     * gives six tile indices.
     */
    private static int[] rowHeights;
    /**
     * Frame counts for animated tiles, four bits per tile and eight tiles per int; cleared and
     * refilled by loadMap.
     */
    private static int[] frameMasks;
    /**
     * Per tile index: bits 0 to 7 hold the tile written back after the player enters it, bits 8 to
     * 11 the tile type and bit 12 marks a tile that gives power.
     */
    private static short[] tileCodes;
    /**
     * Crack overlays drawn over damaged objects, chosen by how much energy the object has lost.
     */
    public static Sprite[] debrisSprites;
    /**
     * Entry 0 is a one-shot effect drawn at markX, markY after an object is destroyed; it plays
     * until finished.
     */
    private static Sprite[] shadowSprites;
    /**
     * Milliseconds until the next hit point hit; it keeps falling below zero between hits, and the
     * next hit grows by up to double with the time waited.
     */
    private static int hitCooldown;
    /**
     * Same as hitCooldown for energy damage.
     */
    private static int attackCooldown;
    private static Sprite healthBarSprite;
    public static Sprite energyBarSprite;
    /**
     * Ten effect records of four ints: centre x, centre y, milliseconds left starting at 5000, and
     * a boost flag; written in a ring by addEffect.
     */
    private static int[] effectData;
    private static int effectCursor;
    /**
     * Sixty entries cleared at level start by loadLevel.
     */
    private static int[] cooldowns;
    /**
     * Milliseconds left on the level clock; loadLevel sets 54 seconds and mode 2 replaces it in
     * startLevel.
     */
    private static int timeLeft;
    // each object: x << 24 | y << 16 | kind << 8 | low byte (value or direction)
    public static int[] objects;
    /**
     * Number of slots loadMap filled; targetCount counts only ordinary objects, which a mode 2
     * stage must all destroy.
     */
    private static int objectCount;
    private static int targetCount;
    /**
     * Sprite per object kind, same length as spriteIds; loaded on demand so kinds absent from the
     * map stay null.
     */
    private static Sprite[] objectSprites;
    private static Sprite[] effectSprites;
    // each state: regen bit 26, shake bit 25, regen timer << 16, energy << 8, hit points
    private static int[] objectStates;
    /**
     * True while the action key is pressed; update flips the swing direction so it matches this
     * flag.
     */
    private static boolean actionHeld;
    /**
     * Width of the current head frame and height from its top to the bottom of frame 0; movePlayer
     * uses them to keep the body inside the map.
     */
    private static int bodyWidth;
    private static int bodyHeight;
    /**
     * Body segments in playerFrames; enemyFrames holds three spark animations drawn at
     * enemyPositions.
     */
    private static Sprite[] playerFrames;
    private static Sprite[] enemyFrames;
    /**
     * Swing angle in 1/65536 of a turn, kept in the range (-32768, 32768]; its high byte indexes
     * the 256-step sine table.
     */
    private static int heading = 0;
    /**
     * Player centre in 24.8 fixed-point pixels, so playerX >> 8 is the pixel column.
     */
    private static int playerX;
    private static int playerY;
    /**
     * Pivot the player swings around, in the same fixed point, not the screen view; viewX and
     * viewY scroll the screen.
     */
    private static int pivotX;
    private static int pivotY;
    /**
     * Player position on the previous frame, to tell which way the body is moving at a map edge.
     */
    private static int lastX;
    private static int lastY;
    /**
     * Current turning speed; movePlayer raises it by one every 50 ms toward the rank's base speed
     * plus any boost.
     */
    private static int speedLevel;
    /**
     * Swing direction, +1 or -1; reverseHeading(true) negates it.
     */
    private static int turnDirection;
    /**
     * Highest rank this level allows; currentRank is the rank reached from powerPoints, always at
     * or below maxRank after updateRank.
     */
    private static int maxRank;
    private static int currentRank;
    /**
     * Power gained by eating; capped at powerLevels[maxRank] every collision pass, and a negative
     * value ends the run.
     */
    private static int powerPoints;
    private static int speedTimer;
    /**
     * Pixel point of the destruction effect; -100 puts it off the map.
     */
    private static int markX;
    private static int markY;
    /**
     * Tile column and row pairs for the three spark animations; -10 keeps them off the map.
     */
    private static int[] enemyPositions;
    /**
     * Last tile the player stood on, so a tile's effect fires once per tile entered.
     */
    private static int lastTileX;
    private static int lastTileY;
    /**
     * Ring of 25 x, y pairs sampled every ANIM_PERIOD; trailHead is the even index of the next
     * write and therefore of the oldest pair.
     */
    private static int[] trailPoints = new int[50];
    private static int trailHead;
    private static int trailTimer;
    /**
     * Stage number used to find the map record in the map resource.
     */
    private static int stageId;
    private static Sprite footerSprite;
    /**
     * Packed x << 24 | y << 16 | value records for kind 34 map entries, up to ten; doorCount
     * counts them.
     */
    private static int[] doorEntries;
    private static int doorCount;
    /**
     * Lowered when the player eats a kind 34 object; reset to zero at level start.
     */
    private static int enemyCountLeft;
    /**
     * While ambushTimer is under 500 or roamTimer under 2000, kind 34 or 35 objects are tested one
     * tile away in their direction byte.
     */
    private static int ambushTimer;
    private static int roamTimer;
    /**
     * Entry 0 is the rank meter frame and entry 1 its fill, clipped to the unlocked height.
     */
    private static Sprite[] hudSprites;
    /**
     * Digit strip: frames 0 to 9 are digits, 10 and 11 the signs used by drawCounter, 12 the timer
     * separator, 13 the icon before the timer and bonus popups, and 14 the combo icon.
     */
    private static Sprite digitSprite;
    /**
     * One-frame flags set through the code entry dialog: forceAttack destroys every nearby object,
     * forceMove eats the target kind; both clear at the end of handleCollisions.
     */
    private static boolean forceAttack;
    private static boolean forceMove;
    /**
     * Ring of the last ten objects eaten whole, as packed object words with the low byte scaled by
     * remaining energy; 65280 marks an empty entry.
     */
    private static int[] recentEvents;
    private static int recentIndex;
    /**
     * Kind that may be eaten whole; 0 in modes other than 2 hides the target pointer.
     */
    private static int targetKind;
    /**
     * Set when the last object of targetKind is eaten; in mode 0, 3 seconds later update opens the
     * end prompt.
     */
    private static boolean idleFlag;
    /**
     * Background cache image that wraps in both axes; cacheWidthTiles and cacheHeightTiles are its
     * size in tiles, and cacheOriginTileX, cacheOriginTileY the map tile at the top-left of the
     * cached window.
     */
    public static Image cacheImage;
    private static int cacheWidthTiles;
    private static int cacheHeightTiles;
    private static int cacheOriginTileX;
    private static int cacheOriginTileY;
    /**
     * Screen scroll in pixels, clamped by setView to the map.
     */
    public static int viewX;
    public static int viewY;
    /**
     * Mode 2 score, kept across stages and cleared at stage 0.
     */
    private static int totalScore;
    public static int stageIndex;
    /**
     * Objects destroyed in the current mode 2 stage.
     */
    private static int objectsDestroyed;
    /**
     * Mode 2 timer that pays 4 power every 200 ms.
     */
    private static int regenTimer;
    /**
     * Percent chance a mode 2 kill drops a pickup, from spawnChances.
     */
    private static int spawnChance;
    /**
     * Set by command 14 during the intro to leave phase 7.
     */
    private static boolean skipRequested;
    /**
     * Whether the mode 2 stage banner has been shown this stage.
     */
    private static boolean introShown;
    /**
     * Whether the mode 2 intro has been seen; cleared only when stage 0 starts.
     */
    private static boolean firstRunDone;
    /**
     * Centre in pixels of the shock ring an enemy makes on landing; pulseRadius -1 means no ring.
     */
    private static int pulseX;
    private static int pulseY;
    private static int pulseRadius;
    private static int pulseTicks;
    /**
     * How much one pulse hit removes: orbiters first, otherwise ranks.
     */
    private static int damageStep;
    /**
     * Whether the current ring has already hit the player, so one ring hits once.
     */
    private static boolean pulseHit;
    /**
     * Up to six floating bonus popups, parallel arrays holding value, pixel position and age in
     * ms.
     */
    private static int[] popupValues;
    private static int[] popupX;
    private static int[] popupY;
    private static int[] popupAges;
    private static int popupCount;
    /**
     * Up to fifteen mode 2 pickups, parallel arrays holding kind 0 to 4, tile column and row, and
     * age in ms.
     */
    private static byte[] pickupKinds;
    private static byte[] pickupCols;
    private static byte[] pickupRows;
    private static int[] pickupAges;
    private static int pickupTotal;
    /**
     * Extra bodies circling the player, 0 to 3; orbitAngle is their shared angle in table steps
     * and orbitTimer steps it every 50 ms.
     */
    private static int orbitCount;
    private static int orbitAngle;
    private static int orbitTimer;
    /**
     * Extra top speed while boostTimer runs.
     */
    private static int boostLevel;
    private static int boostTimer;
    /**
     * Milliseconds of immunity left; immunityMark is the timer value at the last blink, and
     * blinkPhase toggles every 100 ms so the body flashes.
     */
    private static int immunityTimer;
    private static int immunityMark;
    private static int blinkPhase;
    /**
     * Milliseconds spent in the tally before the bonus is added on its own.
     */
    private static int tallyTimer;
    /**
     * Time bonus at stage clear, 50 points per remaining second.
     */
    private static int bonusCountdown;
    /**
     * Score multiplier, starting at 1; comboDecay is the time left before it falls back to 1 and
     * comboWindow the full window it was set to.
     */
    private static int comboCount;
    private static int comboDecay;
    private static int comboWindow;
    /**
     * Number of enemy slots in use, at most the six each enemy array holds.
     */
    private static int enemyTotal;
    /**
     * Enemy position in 24.8 fixed-point pixels.
     */
    private static int[] enemyX;
    private static int[] enemyY;
    /**
     * Spawn point an enemy walks back to when it strays far from the player.
     */
    private static int[] enemyHomeX;
    private static int[] enemyHomeY;
    /**
     * Index into enemyAnims, 0 to 3.
     */
    private static byte[] enemyFacing;
    /**
     * Enemy height above its shadow in 24.8 fixed point; 12800 is 50 pixels.
     */
    private static int[] enemyLift;
    /**
     * Drop of a falling enemy in 24.8 fixed point; it lands at 35 pixels.
     */
    private static int[] enemyFallTimer;
    /**
     * Enemy state: 0 chases, 1 leaves the map after landing, 2 is falling, 3 is caught and sinking,
     * and 4 is inactive.
     */
    private static byte[] enemyStates;
    private static Sprite[] enemyAnims;
    private static Sprite[] pickupAnims;
    private static Sprite enemySprite;
    private static Sprite enemyShadowSprite;
    /**
     * Text templates 160 to 163 for the final score, the tally, and the two forms of the stage
     * banner.
     */
    private static String[] messageTemplates;
    /**
     * Intro text wrapped to the screen width less 12 pixels; introTicks is how far it has
     * scrolled.
     */
    private static String[] introText;
    private static int introTicks;
    /**
     * Set each frame when any enemy is within 42 pixels of the pivot in both axes; triggers the
     * fourth mode 2 tip.
     */
    private static boolean enemyNearby;
    /**
     * Stage ids for mode 2; past the end, nextStage cycles over entries 2 to 4.
     */
    public static final int[] scoreStageIds = {28, 29, 17, 18, 16};
    /**
     * Rolling register of the last eight key presses, four bits each, compared against a fixed
     * value in keyEvent.
     */
    private static int couponCode;
    /**
     * Set once the code matches; key 48 then opens the code dialog, and checkCoupon makes the next
     * key pick one of three effects.
     */
    public static boolean clearScreenForCoupon;
    public static boolean checkCoupon;

    /**
     * Replaces every level buffer with a fresh fixed-size one and reloads the strings; it must run
     * before loadLevelAssets, since loadMap writes objects, objectStates, tileSheet and the
     * tables.
     */
    public static final void resetBuffers() {
        // Dropping the old arrays before the new ones are made lets the old ones be collected
        // first, which keeps peak memory down.
        objectSprites = null;
        tileSheet = null;
        rowHeights = null;
        objects = null;
        recentEvents = null;
        effectData = null;
        objectStates = null;
        doorEntries = null;
        frameMasks = null;
        tileCodes = null;
        cooldowns = null;
        enemyPositions = null;
        rowTypes = null;
        enemyX = null;
        enemyY = null;
        enemyHomeX = null;
        enemyHomeY = null;
        enemyFacing = null;
        enemyLift = null;
        enemyFallTimer = null;
        enemyStates = null;
        // One slot per kind in spriteIds, so any kind from a map can index it.
        objectSprites = new Sprite[spriteIds.length];
        // 72 pixels is six tiles across; setTile and the cache drawers rely on this width when
        // they split a tile offset into sheet row and column.
        tileSheet = Image.createImage(72, TILE_IMAGE_HEIGHT);
        rowHeights = new int[MAX_TYPES];
        objects = new int[100];
        recentEvents = new int[10];
        effectData = new int[40];
        objectStates = new int[100];
        doorEntries = new int[10];
        frameMasks = new int[25];
        tileCodes = new short[200];
        cooldowns = new int[60];
        enemyPositions = new int[6];
        rowTypes = new int[TILE_SHEET_ROWS];
        enemyX = new int[6];
        enemyY = new int[6];
        enemyHomeX = new int[6];
        enemyHomeY = new int[6];
        enemyFacing = new byte[6];
        enemyLift = new int[6];
        enemyFallTimer = new int[6];
        enemyStates = new byte[6];
        initStrings();
    }

    /**
     * Paints every map cell into the cache, and unless tilesOnly is set, resets per-level state
     * for levelMode. Modes 0 and 3 reset rank, clock, effects and enemies, mode 2 goes on to
     * startLevel, and mode 1 keeps them.
     */
    public static final void loadLevel(int levelMode, boolean tilesOnly) {
        int index = 0;
        screenWidth = GameCanvas.getScreenWidth();
        screenHeight = GameCanvas.getScreenHeight();
        // The cache image is made once, so it keeps the size of the first screen.
        ensureCacheImage(screenWidth, screenHeight);
        // setTile writes each byte back unchanged; the call matters because it also paints the
        // cell into the cache when it lies in the cached window.
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                setTile(col, row, tileMap[index++]);
            }
        }
        if (tilesOnly) {
            return;
        }
        mode = levelMode;
        messageShown = true;
        levelTicks = 0;
        pulseRadius = -1;
        // Objects must be in draw order before the first frame, and the states are swapped along
        // with them so each state stays with its object.
        sortObjects(objects, objectStates);
        // Mode 1 keeps player, clock and enemies from before; every other mode starts them over.
        if (levelMode != 1) {
            resetLevelState();
            // Only mode 0 forgets the eaten-object history, so modes 2 and 3 keep it across loads.
            if (levelMode == 0) {
                clearRecentEvents();
            }
            // 54 seconds; mode 2 overwrites it in startLevel.
            timeLeft = 54000;
            for (int i = 0; i < effectData.length; i++) {
                effectData[i] = 0;
            }
            enemyCountLeft = 0;
            // -100 puts the destruction effect off the map until an object is destroyed.
            markX = -100;
            markY = -100;
            for (int i = 0; i < enemyPositions.length; i++) {
                enemyPositions[i] = -10;
            }
            for (int i = 0; i < cooldowns.length; i++) {
                cooldowns[i] = 0;
            }
            for (int i = 0; i < enemyStates.length; i++) {
                // State 4 parks every enemy slot until updateEnemies or startLevel spawns it.
                enemyStates[i] = 4;
            }
        }
        damageDealt = 0;
        lastDamageMark = 0;
        needsRefresh = true;
        // Modes 0 and 3 start with no enemies; updateEnemies adds them as damage passes the
        // ENEMY_WAKE_DAMAGE totals.
        if (levelMode == 3 || levelMode == 0) {
            enemyTotal = 0;
        }
        if (levelMode == 2) {
            startLevel();
            return;
        }
        // Mode 3 starts each stage with all messages unseen; stage 4 fixes the eatable kind to
        // TILE_CACTUS.
        if (levelMode == 3) {
            if (milestoneDone == null) {
                milestoneDone = new boolean[10];
            }
            for (int i = 0; i < milestoneDone.length; i++) {
                milestoneDone[i] = false;
            }
            if (stageIndex == 4) {
                setTargetKind(TILE_CACTUS);
            }
            hitCount = 0;
            eatenCount = 0;
            heldTicks = 0;
            hintCount = 0;
            return;
        }
        // Clearing messageShown makes the next update open the launch dialog chosen by
        // startReason.
        if (levelMode == 0) {
            idleFlag = false;
            startReason = GameProgress.getLaunchState();
            messageShown = false;
        }
    }

    /**
     * 65280 is an empty object word, kind 255, so unused history slots read as nothing eaten.
     */
    private static void clearRecentEvents() {
        for (int i = 0; i < 10; i++) {
            recentEvents[i] = 65280;
        }
        recentIndex = 0;
    }

    /**
     * Play starts at phase 0, except that the first mode 2 start after stage 0 shows the scrolling
     * intro in phase 7 until a key or command 14.
     */
    public static final void startPlay() {
        phase = 0;
        if (mode == 2 && !firstRunDone) {
            phase = 7;
            DCWind.anyKeyPressed = false;
        }
    }

    /**
     * Advances the level by elapsed milliseconds and returns the phase, so the caller can react to
     * phases 1 to 4. A dialog dismissed since the last frame is handled first; the rest runs only
     * in phase 0 or for the mode and phase parts noted below.
     */
    public static final int update(int elapsed) {
        // A key pressed while a dialog was open arrives here, one frame later.
        if (inputPending) {
            if (needsRefresh) {
                updateCommands();
            }
            inputPending = false;
            dialogActive = false;
            // Closing the mode 2 tally: if the stage was cleared with time left, the first close
            // adds any bonus still counting and shows the total, and the next close moves to phase
            // 4 with power-ups cleared; otherwise phase 3.
            if (mode == 2 && phase == 6) {
                if (timeLeft > 0 && objectsDestroyed >= targetCount) {
                    // Example: 12.4 s left at clear gives bonusCountdown 600, which is added to
                    // the score here when the player skips the count.
                    if (bonusCountdown >= 50) {
                        totalScore += bonusCountdown;
                        bonusCountdown = 0;
                        DCWind.showDialog(-1, -1, null, -1, 1);
                        DCWind.updateDialog(GameCanvas.format(messageTemplates[1], new String[]{"0", "" + totalScore}),
                                false);
                        TextWindow.openProgress = 512;
                        dialogActive = true;
                    } else {
                        phase = 4;
                        orbitCount = 0;
                        orbitAngle = 0;
                        orbitTimer = 0;
                        boostLevel = 0;
                        boostTimer = 0;
                        immunityTimer = 0;
                    }
                } else {
                    phase = 3;
                }
                return phase;
            }
            // In mode 0 the time-out dialog must be closed before the run ends.
            if (mode == 0 && timeLeft < 0) {
                setGameOver();
            }
        }
        // Shows the launch dialog once per mode 0 level, chosen by the launch state.
        if (!messageShown) {
            if (startReason == 1) {
                DCWind.showDialog(41, -1, null, -1, 0);
            } else if (startReason == 2) {
                DCWind.showDialog(47, -1, null, -1, 0);
            } else {
                DCWind.showDialog(173, -1, null, -1, 0);
            }
            dialogActive = true;
            messageShown = true;
        }
        // While the mode 2 tally dialog is up, only the tally code runs, so the clock and enemies
        // are frozen.
        if (dialogActive && mode == 2 && phase == 6) {
            updateCollectMode(elapsed);
            return phase;
        }
        if (mode == 3) {
            updateTutorial();
        }
        if (phase == 0) {
            frameTicks += elapsed;
            levelTicks += elapsed;
            if (mode == 3 && actionHeld) {
                heldTicks += elapsed;
            }
            // Keeps the swing direction matched to the key: holding the action key makes
            // turnDirection negative and releasing it positive, each change also moving the pivot
            // to the far side.
            if (turnDirection >= 0 && actionHeld || turnDirection < 0 && !actionHeld) {
                reverseHeading(true);
            }
            // Mode 0 prompt once all target objects are gone and 3 seconds have passed.
            if (mode == 0 && idleFlag && levelTicks >= 3000) {
                showEndPrompt(true);
                idleFlag = false;
            }
            // Collisions use the player's whole-pixel position and the current rank, and their
            // result tells whether power changed, in which case the rank is recomputed before
            // moving.
            boolean grew = handleCollisions(elapsed, playerX >> 8, playerY >> 8, currentRank);
            animateSprites(elapsed);
            if (grew) {
                updateRank();
            }
            movePlayer(elapsed);
            recordTrail(elapsed);
            centerCamera();
            // Power below zero ends the run in mode 0 and ends the stage with phase 3 in mode 2.
            if (powerPoints < 0) {
                if (mode == 0) {
                    setGameOver();
                } else if (mode == 2) {
                    phase = 3;
                }
            }
            // The clock only runs during play; in mode 0 running out opens dialog 71, and the run
            // ends when it is closed.
            timeLeft -= elapsed;
            if (timeLeft < 0) {
                if (mode == 0) {
                    DCWind.showDialog(71, -1, null, -1, 1);
                    dialogActive = true;
                } else if (mode == 2) {
                    phase = 6;
                    // Picks the last threshold the score strictly exceeds, for example 4500 gives
                    // index 2, so a score of 0 keeps index 0.
                    int rank = 0;
                    for (int i = 0; i < rankScores.length; i++) {
                        if (totalScore > rankScores[i]) {
                            rank = i;
                        }
                    }
                    DCWind.showDialog(-1, -1, null, -1, 1);
                    DCWind.updateDialog(GameCanvas.format(messageTemplates[0],
                            new String[]{"" + totalScore, "" + rankNames[rank]}), false);
                    dialogActive = true;
                    return phase;
                }
            }
        }
        // Mode 2 also runs its timers in phases 7 and 6, outside play.
        if (mode == 2) {
            updateCollectMode(elapsed);
        }
        // In the pause window phase only the window and its slide advance.
        if (phase == 5) {
            DCWind.screens[17].update(elapsed);
            pauseSlide -= elapsed;
            if (pauseSlide < 0) {
                pauseSlide = 0;
            }
        }
        // Enemies move in every phase that reaches this line.
        updateEnemies(elapsed);
        // Counts the level once it ends in mode 0, whether it was quit with command 9 or the run
        // ended.
        if (mode == 0 && (phase == 2 || phase == 1) && !levelCounted) {
            levelCounted = true;
            GameProgress.levelsPlayed++;
        }
        return phase;
    }

    /**
     * Scrolls so the player is centred across the screen and sits bodyHeight / 4 below the
     * vertical centre; for example a 208 pixel screen and a 40 pixel frame place the player 114
     * pixels down.
     */
    private static final void centerCamera() {
        setView((playerX >> 8) - (screenWidth >> 1), (playerY >> 8) - (screenHeight + (bodyHeight >> 1) >> 1));
    }

    /**
     * Advances the body animation, keeps the body inside the map, ramps the turning speed and then
     * places the player on a circle of radius moveScales around the pivot at the current heading.
     */
    private static final void movePlayer(int elapsed) {
        int frameIndex = currentRank >> 1;
        for (int i = 0; i <= frameIndex; i++) {
            playerFrames[i].update(elapsed);
        }
        // Top-left of the current head frame in map pixels, used to test the map edges.
        int left = (playerX >> 8) - playerFrames[frameIndex].getOffsetX();
        int top = (playerY >> 8) - playerFrames[frameIndex].getOffsetY();
        for (int i = 0; i < enemyFrames.length; i++) {
            if (!enemyFrames[i].isFinished()) {
                enemyFrames[i].update(elapsed);
            }
        }
        // When the body crosses an edge while still moving outward, the swing reverses, and the
        // pivot is pushed inward by elapsed * 32 in 24.8 units, which is elapsed / 8 pixels, about
        // 5 pixels for a 40 ms frame.
        if (left < 0) {
            if (playerX < lastX) {
                reverseHeading(false);
            }
            pivotX += elapsed << 5;
        } else if (left + bodyWidth > mapWidth * 12) {
            if (playerX > lastX) {
                reverseHeading(false);
            }
            pivotX -= elapsed << 5;
        }
        if (top < 0) {
            if (playerY < lastY) {
                reverseHeading(false);
            }
            pivotY += elapsed << 5;
        } else if (top + bodyHeight > mapHeight * 12) {
            if (playerY > lastY) {
                reverseHeading(false);
            }
            pivotY -= elapsed << 5;
        }
        lastX = playerX;
        lastY = playerY;
        speedTimer -= elapsed;
        // Speed rises by one every 50 ms until it reaches the rank's base plus boostLevel; it is
        // not lowered here.
        if (speedLevel < baseSpeeds[currentRank] + boostLevel && speedTimer < 0) {
            speedLevel++;
            speedTimer = 50;
        }
        // Angular step: at speed 40 and 40 ms, the heading moves 40 * 40 / 2 = 800 units, just
        // over three table steps.
        heading += turnDirection * speedLevel * elapsed >> 1;
        // Wrapping keeps heading in (-32768, 32768] so its high byte stays within one table turn.
        if (heading > 32768) {
            heading -= 65536;
        } else if (heading <= -32768) {
            heading += 65536;
        }
        // cosValue is 16.16 fixed point, so 14 * cos >> 8 gives a 24.8 offset of up to 14 pixels;
        // heading >> 8 can be negative, which the table mask absorbs.
        playerX = pivotX + (moveScales[currentRank] * cosValue(heading >> 8) >> 8);
        playerY = pivotY + (moveScales[currentRank] * sinValue(heading >> 8) >> 8);
    }

    /**
     * Stores one position every 250 ms, overwriting the oldest pair; drawTrail and drawPlayer read
     * the samples starting at trailHead.
     */
    private static final void recordTrail(int elapsed) {
        trailTimer -= elapsed;
        if (trailTimer < 0) {
            trailPoints[trailHead++] = playerX;
            trailPoints[trailHead++] = playerY;
            trailHead %= trailPoints.length;
            trailTimer = ANIM_PERIOD;
        }
    }

    /**
     * Ticks debris, the destruction effect once started, and in modes 0 and 3 the remaining time
     * of every effect record.
     */
    private static final void animateSprites(int elapsed) {
        for (int i = 0; i < debrisSprites.length; i++) {
            debrisSprites[i].update(elapsed);
        }
        if (!shadowSprites[0].isFinished()) {
            shadowSprites[0].update(elapsed);
        }
        if (mode == 0 || mode == 3) {
            for (int i = 0; i < effectData.length / 4; i++) {
                if (effectData[i * 4 + 2] > 0) {
                    effectData[i * 4 + 2] -= elapsed;
                }
            }
        }
    }

    // picks a random step direction, turning back when it would leave the roaming area
    private static int pickDirection(int col, int row, int index) {
        // The roaming area comes from the slot's state word, which loadMap writes before calling
        // this. Only one step is tested, so for example direction 3 at the right edge column
        // becomes 2.
        int bounds = objectStates[index];
        int areaX = bounds >> 24 & 0xff;
        int areaY = bounds >> 16 & 0xff;
        int areaW = bounds >> 8 & 0xff;
        int areaH = bounds & 0xff;
        int direction = randomInt(4);
        switch (direction) {
            case 0:
                row--;
                break;
            case 1:
                row++;
                break;
            case 2:
                col--;
                break;
            case 3:
                col++;
                break;
            default:
                break;
        }
        if (col < areaX || col >= areaX + areaW || row < areaY || row >= areaY + areaH) {
            direction = oppositeDirs[direction];
        }
        return direction;
    }

    /**
     * Clamps the scroll so the screen never shows past the map; loadMap pads every map to at least
     * one tile wider and taller than the screen, so both limits are positive.
     */
    public static final void setView(int x, int y) {
        viewX = x;
        viewY = y;
        if (viewX < 0) {
            viewX = 0;
        } else if (viewX + screenWidth > mapWidth * 12) {
            viewX = mapWidth * 12 - screenWidth;
        }
        if (viewY < 0) {
            viewY = 0;
            return;
        }
        if (viewY + screenHeight > mapHeight * 12) {
            viewY = mapHeight * 12 - screenHeight;
        }
    }

    /**
     * Decides whether an object can be eaten whole. Mode 2 and classes 0 and 1 always pass; any
     * other kind must be targetKind, and its class must appear in kindGroups for a level from 2 up
     * to rank. For example kind 27 has class 2, listed at level 2, so it passes at rank 2 or above
     * once it is the target.
     */
    private static final boolean canTargetKind(int kind, int rank) {
        if (mode == 2) {
            return true;
        }
        if (kindIndex[kind] < 2) {
            return true;
        }
        for (int level = 2; level <= rank; level++) {
            for (int i = 0; i < kindGroups[level].length; i++) {
                if (kindGroups[level][i] == kindIndex[kind] && targetKind == kind) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Applies one frame of contact at pixel x, y: tile pickups, eating special kinds, damaging,
     * destroying and eating ordinary objects, then hit point regeneration. rank decides what may
     * be eaten. The return value is true when power changed, so the caller recomputes the rank;
     * mode 2 also calls it for each orbiter.
     */
    private static final boolean handleCollisions(int elapsed, int x, int y, int rank) {
        int col = x / 12;
        int row = y / 12;
        boolean changed = false;
        // Both cooldowns keep falling between hits, so the next hit is scaled by min(100 -
        // cooldown, 200) / 100; at -60 a rank 2 hit of 2 deals 2 * 160 / 100 = 3.
        hitCooldown -= elapsed;
        attackCooldown -= elapsed;
        // Marks every ordinary object as able to regenerate this frame; the state rewrite further
        // down drops the mark for objects the player touches, so only untouched objects heal.
        if (mode == 0 || mode == 3) {
            for (int i = 0; i < 100; i++) {
                int kind = objects[i] >> 8 & 0xff;
                if (kind >= TILE_WALL && kind < TILE_ENEMY_A) {
                    objectStates[i] |= 0x4000000;
                }
            }
        }
        // Tile effects apply once when entering a new tile, not on every frame spent on it.
        if (lastTileX != col || lastTileY != row) {
            int tile = getTileAt(col, row);
            if (tile >= 0) {
                // A tile with bit 12 set gives 20 power and an effect; every entered tile is
                // replaced by the tile in bits 0 to 7, which can be the same tile.
                short code = tileCodes[tile];
                int collectible = code >> 12 & 1;
                int replacement = code & 0xff;
                if (collectible == 1) {
                    powerPoints += 20;
                    addEffect(col, row);
                    changed = true;
                    if (mode == 2) {
                        totalScore += 10;
                    }
                    if (mode == 3) {
                        hintCount++;
                    }
                }
                setTile(col, row, (byte) replacement);
            }
            lastTileX = col;
            lastTileY = row;
        }
        for (int i = 0; i < objects.length; i++) {
            int object = objects[i];
            int kind = object >> 8 & 0xff;
            if (kind != 255) {
                int objX = object >> 24 & 0xff;
                int objY = object >> 16 & 0xff;
                int width = objectSizes[kind * 2 + 0];
                int height = objectSizes[kind * 2 + 1];
                // Special kinds are tested one tile away in their direction byte while their timer
                // is low.
                if (kind == TILE_ENEMY_A && ambushTimer < 500 || kind == TILE_ENEMY_B && roamTimer < 2000) {
                    switch (object & 0xff) {
                        case 0:
                            objY--;
                            break;
                        case 1:
                            objY++;
                            break;
                        case 2:
                            objX--;
                            break;
                        case 3:
                            objX++;
                            break;
                        default:
                            break;
                    }
                }
                // Near test: the player's tile lies within one tile of the object's footprint,
                // which has its anchor at the bottom-left and rises height - 1 rows. A 2 by 2
                // object anchored at column 10, row 8 covers columns 10 to 11 and rows 7 to 8, so
                // the near zone is columns 9 to 12 and rows 6 to 9.
                if (forceAttack || forceMove || objY + 1 >= row && objY - height + 1 - 1 <= row && objX - 1 <= col
                        && objX + width - 1 + 1 >= col) {
                    // Special kinds are eaten only when the player's tile is inside their
                    // footprint; the slot is emptied and gives 20 power.
                    if (kind >= TILE_ENEMY_A) {
                        if (objY >= row && objY - height + 1 <= row && objX <= col && objX + width - 1 >= col) {
                            powerPoints += 20;
                            objects[i] = 65280;
                            addEffect(col, row);
                            if (kind == TILE_ENEMY_A) {
                                enemyCountLeft--;
                            }
                            changed = true;
                            if (mode == 2) {
                                totalScore += 20;
                            }
                        }
                    } else {
                        // Ordinary objects: hit points and energy come from the state word and are
                        // written back at the end of this branch.
                        int state = objectStates[i];
                        int hitPoints = state & 0xff;
                        int energy = state >> 8 & 0xff;
                        int shaking = 0;
                        // Brushing past, near but not inside: only hit points fall, and only in
                        // modes 0 and 3 for kinds that can be eaten.
                        if (!forceAttack && (objY < row || objY - height + 1 > row || objX > col || objX + width - 1 < col)) {
                            if ((mode == 0 || mode == 3) && canTargetKind(kind, rank) && hitCooldown < 0) {
                                int factor = Math.min(100 - hitCooldown, 200);
                                hitPoints -= hitDamages[currentRank] * factor / 100;
                                shaking = 1;
                                hitCooldown = 100;
                            }
                        } else {
                            // Inside the footprint: hit points fall as when brushing, while there
                            // are any left.
                            if ((mode == 0 || mode == 3) && hitPoints > 0 && canTargetKind(kind, rank) && hitCooldown < 0) {
                                int factor = Math.min(100 - hitCooldown, 200);
                                hitPoints -= hitDamages[currentRank] * factor / 100;
                                shaking = 1;
                                hitCooldown = 100;
                            }
                            if (attackCooldown < 0) {
                                int damage = 0;
                                // Mode 2, and mode 3 stages 0 and 3, deal eight times the rank's
                                // attack power, or sixteen times with a speed boost; other mode 0
                                // and 3 stages deal the plain value. At rank 5 that is 40 per
                                // tick.
                                if (mode != 2 && (mode != 3 || stageIndex != 0 && stageIndex != 3)) {
                                    if (mode == 0 || mode == 3) {
                                        damage = attackPower[currentRank];
                                    }
                                } else if (boostLevel > 0) {
                                    damage = attackPower[currentRank] * 16;
                                } else {
                                    damage = attackPower[currentRank] * 8;
                                }
                                // The energy hit is scaled by the wait since the last one, like
                                // hit point damage.
                                energy -= damage * Math.min(100 - attackCooldown, 200) / 100;
                                damageDealt += damage;
                                attackCooldown = 100;
                                // Every time more than 10 damage has built up since the last
                                // bonus, the player gains 30 power.
                                if (damageDealt - lastDamageMark > 10) {
                                    lastDamageMark = damageDealt;
                                    powerPoints += 30;
                                    changed = true;
                                    addEffect(col, row);
                                }
                                // Restarts a random spark at this tile only if that spark has
                                // finished, so at most three play at once.
                                int spark = randomInt(enemyFrames.length);
                                if (enemyFrames[spark].isFinished()) {
                                    enemyPositions[spark * 2 + 0] = col;
                                    enemyPositions[spark * 2 + 1] = row;
                                    enemyFrames[spark].setFrame(0);
                                }
                            }
                            // Destroyed once energy drops below zero, or on forceAttack: effects
                            // scale with size, 8 for a 2 by 2 object, and the player gains 30
                            // power.
                            if (energy < 0 || forceAttack) {
                                int count = 2 * objectSizes[kind * 2 + 0] * objectSizes[kind * 2 + 1];
                                for (int j = 0; j < count; j++) {
                                    addEffect(col, row);
                                }
                                powerPoints += 30;
                                changed = true;
                                // Replaces the kind byte with 255 and keeps position and value, so
                                // the slot counts as empty for collisions and drawing.
                                object = object ^ kind << 8 | 0xff00;
                                objects[i] = object;
                                energy = 0;
                                hitPoints = 0;
                                // Centre of the footprint in pixels, where the destruction effect
                                // plays.
                                markX = objX * 12 + (width * 12 >> 1);
                                markY = (objY + 1) * 12 - (height * 12 >> 1);
                                shadowSprites[0].setFrame(0);
                                if (mode == 2) {
                                    onObjectDestroyed(kind);
                                }
                                if (mode == 3) {
                                    hitCount++;
                                }
                            }
                        }
                        // Eaten whole when hit points reach zero with energy left in modes 0 and
                        // 3, or on forceMove for the target kind.
                        if (forceMove && kind == targetKind || (mode == 0 || mode == 3) && energy > 0 && hitPoints <= 0) {
                            int maxValue = maxEnergy[kindIndex[kind]];
                            int low = object & 0xff;
                            // The object's value shrinks with lost energy: value 60 with 40 of 80
                            // energy left records 30.
                            int scaled = low * energy / maxValue;
                            int event = object ^ low | scaled;
                            if (mode != 3) {
                                recentEvents[recentIndex] = event;
                                recentIndex = (recentIndex + 1) % 10;
                            }
                            // Unlike a destroyed object, an eaten one clears its whole slot.
                            objects[i] = 65280;
                            addEffect(col, row);
                            changed = true;
                            if (mode == 3) {
                                eatenCount++;
                            }
                            // Stays set only if no object of targetKind is left; levelTicks then
                            // restarts so the mode 0 prompt waits 3 seconds.
                            idleFlag = true;
                            for (int j = 0; j < objects.length; j++) {
                                if ((objects[j] >> 8 & 0xff) == targetKind) {
                                    idleFlag = false;
                                    break;
                                }
                            }
                            if (idleFlag) {
                                levelTicks = 0;
                            }
                        }
                        // Writing the state anew drops the regeneration mark and timer and sets
                        // the shake bit only when hit points were hit this frame.
                        objectStates[i] = hitPoints | energy << 8 | shaking << 25;
                    }
                }
            }
        }
        // Power never exceeds what maxRank allows.
        if (powerPoints > powerLevels[maxRank]) {
            powerPoints = powerLevels[maxRank];
        }
        // Untouched objects with some but not full hit points gain one every 200 ms, tracked in
        // bits 16 to 23; for example a timer at 180 plus 40 ms wraps to 20 and adds one point. The
        // final mask clears the shake bit.
        if (mode == 0 || mode == 3) {
            for (int i = 0; i < objects.length; i++) {
                int kind = objects[i] >> 8 & 0xff;
                int state = objectStates[i];
                if (kind >= TILE_WALL && kind < TILE_ENEMY_A && (state >> 26 & 1) == 1) {
                    int hitPoints = state & 0xff;
                    int maxHp = maxHitPoints[kindIndex[kind]];
                    if (hitPoints > 0 && hitPoints < maxHp) {
                        int regen = state >> 16 & 0xff;
                        int updated = state ^ regen << 16;
                        int newRegen = regen + elapsed;
                        if (newRegen > 200) {
                            newRegen -= 200;
                            int cleared = updated ^ hitPoints;
                            if (++hitPoints > maxHp) {
                                hitPoints = maxHp;
                            }
                            updated = cleared | hitPoints;
                        }
                        objectStates[i] = (updated | newRegen << 16) & 0xfdffffff;
                    }
                }
            }
        }
        // Forced effects last one frame.
        forceAttack = false;
        forceMove = false;
        return changed;
    }

    /**
     * Adds an effect record in modes 0 and 3 at the tile centre, overwriting the
     * oldest slot in the ring.
     */
    private static final void addEffect(int col, int row) {
        if (mode == 0 || mode == 3) {
            // Both counts start at one. If active effects are at least three times the boosted
            // ones, this effect is boosted and raises speed by one, up to the next rank's base;
            // for example 5 active with 1 boosted gives 6 / 6 = 1, so it is boosted.
            int active = 1;
            int boosted = 1;
            for (int i = 0; i < effectData.length / 4; i++) {
                if (effectData[i * 4 + 2] > 0) {
                    active++;
                    if (effectData[i * 4 + 3] == 1) {
                        boosted++;
                    }
                }
            }
            int boost = 0;
            if (active / (boosted * 3) > 0) {
                boost = 1;
                if (speedLevel < baseSpeeds[currentRank + 1]) {
                    speedLevel++;
                }
            }
            effectData[effectCursor * 4 + 0] = col * 12 + 6;
            effectData[effectCursor * 4 + 1] = row * 12 + 6;
            effectData[effectCursor * 4 + 2] = 5000;
            effectData[effectCursor * 4 + 3] = boost;
            effectCursor++;
            if (effectCursor >= effectData.length / 4) {
                effectCursor = 0;
            }
        }
    }

    /**
     * Sets currentRank to the highest rank whose threshold powerPoints meets, capped at maxRank;
     * 400 power gives rank 4. On a change the speed and pivot follow.
     */
    private static final void updateRank() {
        int previous = currentRank;
        for (int i = 0; i < powerLevels.length && powerPoints >= powerLevels[i]; i++) {
            currentRank = i;
        }
        if (currentRank > maxRank) {
            currentRank = maxRank;
        }
        if (previous != currentRank) {
            if (previous < currentRank) {
                // Going up keeps the speed above the old base: speed 42 at rank 2 base 40 becomes
                // 47 at rank 3 base 45. Going down only caps the speed.
                speedLevel = baseSpeeds[currentRank] + (speedLevel - baseSpeeds[previous]);
            } else if (speedLevel > baseSpeeds[currentRank]) {
                speedLevel = baseSpeeds[currentRank];
            }
            // Scales the pivot distance by the ratio of radii so the player's position stays put.
            pivotX = playerX + (pivotX - playerX) * moveScales[currentRank] / moveScales[previous];
            pivotY = playerY + (pivotY - playerY) * moveScales[currentRank] / moveScales[previous];
            updateBodySize();
        }
    }

    /**
     * Needs playerFrames loaded; height runs from the top of the current head frame to the bottom
     * of frame 0.
     */
    private static final void updateBodySize() {
        int frameIndex = currentRank >> 1;
        bodyWidth = playerFrames[frameIndex].getWidth();
        int top = -playerFrames[frameIndex].getOffsetY();
        bodyHeight = -playerFrames[0].getOffsetY() + playerFrames[0].getHeight() - top;
    }

    /**
     * Handles a key or command. type 0 is press, 1 release and 3 a command code. While a dialog is
     * open, any key closes it, after the code dialog applies the chosen effect; otherwise keys
     * steer, pause or feed the code register.
     */
    public static final void keyEvent(int keyCode, int type) {
        int action = GameCanvas.getGameAction(keyCode);
        if (dialogActive) {
            if (checkCoupon) {
                // In the code dialog, '1' raises maxRank by one up to 7, '2' sets it to 7, both
                // with full power, and '3' ends a mode 3 stage or forces destruction in mode 2 or
                // eating in mode 0.
                if (keyCode == 49) {
                    maxRank++;
                    if (maxRank > 7) {
                        maxRank = 7;
                    }
                    powerPoints = powerLevels[maxRank];
                    updateRank();
                } else if (keyCode == 50) {
                    maxRank = 7;
                    powerPoints = powerLevels[maxRank];
                    updateRank();
                } else if (keyCode == 51) {
                    if (mode == 3) {
                        phase = 4;
                        if (stageIndex == 4) {
                            phase = 3;
                        }
                    } else if (mode == 2) {
                        forceAttack = true;
                    } else if (mode == 0) {
                        forceMove = true;
                    }
                }
                checkCoupon = false;
            }
            // The key that closed the dialog must not leave the action held, and update handles
            // the closing next frame.
            actionHeld = false;
            inputPending = true;
            needsRefresh = true;
            return;
        }
        if (type == 0) {
            if (phase == 5) {
                // Keys reach the pause window only once it is fully open.
                if (TextWindow.openProgress >= 512) {
                    DCWind.screens[17].keyEvent(keyCode, type);
                    if (action == 53) {
                        setGameOver();
                        return;
                    }
                }
            } else if (phase == 0) {
                if (clearScreenForCoupon && keyCode == 48) {
                    DCWind.showDialog(176, -1, null, -1, 0);
                    TextWindow.openProgress = 512;
                    dialogActive = true;
                    checkCoupon = true;
                }
                if (!clearScreenForCoupon) {
                    // the last eight digit keys, one per nibble
                    couponCode = keyCode - 48 & 0xf | couponCode << 4;
                    // Matching the eight most recent keys unlocks the code dialog, which then
                    // opens on key 48.
                    if (couponCode == -1805413591) {
                        clearScreenForCoupon = true;
                        DCWind.showDialog(174, -1, null, -1, 0);
                        TextWindow.openProgress = 512;
                        dialogActive = true;
                    }
                }
                // Action 53 is the swing key; its release below clears the flag.
                if (action == 53) {
                    actionHeld = true;
                    return;
                }
            }
        } else if (type == 1) {
            if (action == 53) {
                actionHeld = false;
                return;
            }
        } else if (type == 3) {
            if (phase == 0) {
                // Command 9 sets phase 1 and command 10 opens the pause window; in the window,
                // command 2 ends the run and 7 resumes.
                if (keyCode == 9) {
                    phase = 1;
                    return;
                }
                if (keyCode == 10) {
                    showEndPrompt(false);
                    return;
                }
            } else if (phase == 5) {
                if (keyCode == 2) {
                    setGameOver();
                }
                if (keyCode == 7) {
                    phase = 0;
                    updateCommands();
                    return;
                }
            } else if (phase == 7 && keyCode == 14) {
                skipRequested = true;
            }
        }
    }

    /**
     * Clears the held action, for example when key focus is lost, so the swing does not stay
     * reversed.
     */
    public static final void releaseKeys() {
        actionHeld = false;
    }

    /**
     * Frees the map, sprites and mode 2 arrays; loadLevelAssets and loadAllSprites must run again
     * before the next level.
     */
    public static final void releaseAll() {
        tileMap = null;
        if (objectSprites != null) {
            for (int i = 0; i < objectSprites.length; i++) {
                if (objectSprites[i] != null) {
                    objectSprites[i].release();
                    objectSprites[i] = null;
                }
            }
        }
        if (playerFrames != null) {
            for (int i = 0; i < playerSpriteIds.length; i++) {
                playerFrames[i].release();
            }
            playerFrames = null;
        }
        if (enemyFrames != null) {
            for (int i = 0; i < enemyGroupIds.length; i++) {
                enemyFrames[i].release();
            }
            enemyFrames = null;
        }
        if (debrisSprites != null) {
            for (int i = 0; i < debrisSpriteIds.length; i++) {
                debrisSprites[i].release();
            }
            debrisSprites = null;
        }
        if (shadowSprites != null) {
            for (int i = 0; i < playerTypeIds.length; i++) {
                shadowSprites[i].release();
            }
            shadowSprites = null;
        }
        if (effectSprites != null) {
            for (int i = 0; i < effectSpriteIds.length; i++) {
                effectSprites[i].release();
            }
            effectSprites = null;
        }
        if (digitSprite != null) {
            digitSprite.release();
            digitSprite = null;
        }
        if (enemyAnims != null) {
            enemyAnims[0].release();
            enemyAnims[1].release();
            enemyAnims[2].release();
            enemyAnims[3].release();
            enemySprite.release();
            enemyShadowSprite.release();
            enemyAnims = null;
        }
        if (pickupAnims != null) {
            pickupAnims[0].release();
            pickupAnims[1].release();
            pickupAnims[2].release();
            pickupAnims[3].release();
            pickupAnims[4].release();
            pickupAnims = null;
        }
        popupValues = null;
        popupX = null;
        popupY = null;
        popupAges = null;
        pickupKinds = null;
        pickupCols = null;
        pickupRows = null;
        pickupAges = null;
        System.gc();
    }

    /**
     * Reverses the swing without moving the player: the pivot is mirrored through the player and
     * the heading turned by half a turn. For example pivot 14 pixels left at heading 0 becomes
     * pivot 14 pixels right at heading -32768, whose cosine puts the player at the same point.
     */
    private static final void reverseHeading(boolean flipDirection) {
        pivotX = playerX + (playerX - pivotX);
        pivotY = playerY + (playerY - pivotY);
        if (flipDirection) {
            turnDirection = -turnDirection;
        }
        // Adding or subtracting half a turn by sign keeps heading inside (-32768, 32768].
        if (heading < 0) {
            heading += 32768;
            return;
        }
        heading -= 32768;
    }

    /**
     * Loads map, object sprites and shared sprites for levelMode; false means a step stopped,
     * since every DCWind.runStep call reports progress and a true result aborts the load.
     */
    public static final boolean loadLevelAssets(int levelMode) {
        mode = levelMode;
        // Old object sprites are freed first so sprites of kinds that are absent from the new map
        // do not stay in memory.
        for (int i = 0; i < objectSprites.length; i++) {
            if (objectSprites[i] != null) {
                objectSprites[i].release();
                objectSprites[i] = null;
            }
        }
        System.gc();
        if (!loadMap(GameCanvas.openResource(524288), stageId)) {
            return false;
        }
        if (!loadObjectSprites(objects)) {
            return false;
        }
        if (!loadAllSprites()) {
            return false;
        }
        System.gc();
        return true;
    }

    /**
     * Loads a sprite for every object kind plus the debris and energy bar sprites, releasing the
     * old debris and bar first; false means a progress step stopped.
     */
    public static final boolean loadAssets() {
        if (debrisSprites != null) {
            for (int i = 0; i < debrisSpriteIds.length; i++) {
                if (debrisSprites[i] != null) {
                    debrisSprites[i].release();
                }
                debrisSprites[i] = null;
            }
        }
        debrisSprites = null;
        if (energyBarSprite != null) {
            energyBarSprite.release();
        }
        energyBarSprite = null;
        if (DCWind.runStep(20)) {
            return false;
        }
        if (DCWind.runStep(40)) {
            return false;
        }
        if (DCWind.runStep(50)) {
            return false;
        }
        for (int i = 1; i < objectSprites.length; i++) {
            if (objectSprites[i] == null && spriteIds[i] != -1) {
                short[] data = Sprite.loadData(spriteIds[i]);
                objectSprites[i] = new Sprite(data, true);
            }
        }
        if (DCWind.runStep(60)) {
            return false;
        }
        if (debrisSprites == null) {
            debrisSprites = new Sprite[debrisSpriteIds.length];
            for (int i = 0; i < debrisSpriteIds.length; i++) {
                short[] data = Sprite.loadData(debrisSpriteIds[i]);
                debrisSprites[i] = new Sprite(data, true);
            }
        }
        if (DCWind.runStep(70)) {
            return false;
        }
        if (energyBarSprite == null) {
            short[] data = Sprite.loadData(1572887);
            energyBarSprite = new Sprite(data, false);
        }
        if (DCWind.runStep(80)) {
            return false;
        }
        return true;
    }

    /**
     * Loads sprites only for kinds present in list, with a progress step halfway through.
     */
    private static boolean loadObjectSprites(int[] list) {
        if (DCWind.runStep(25)) {
            return false;
        }
        for (int i = 0; i < list.length; i++) {
            int kind = list[i] >> 8 & 0xff;
            if (i == list.length >> 1 && DCWind.runStep(30)) {
                return false;
            }
            if (kind != 255 && objectSprites[kind] == null && spriteIds[kind] != -1) {
                short[] data = Sprite.loadData(spriteIds[kind]);
                objectSprites[kind] = new Sprite(data, true);
            }
        }
        if (DCWind.runStep(35)) {
            return false;
        }
        if (objectSprites[TILE_ENEMY_A] == null) {
            short[] data = Sprite.loadData(spriteIds[TILE_ENEMY_A]);
            objectSprites[TILE_ENEMY_A] = new Sprite(data, true);
        }
        if (DCWind.runStep(40)) {
            return false;
        }
        return true;
    }

    /**
     * Releases every shared sprite and reloads those the mode needs: HUD sprites in modes 0 and 3,
     * hint sprites in mode 3 and pickup sprites and arrays in mode 2. Returns false when a
     * progress step stops.
     */
    private static boolean loadAllSprites() {
        if (playerFrames != null) {
            for (int i = 0; i < playerSpriteIds.length; i++) {
                if (playerFrames[i] != null) {
                    playerFrames[i].release();
                }
                playerFrames[i] = null;
            }
        }
        playerFrames = null;
        if (enemyFrames != null) {
            for (int i = 0; i < enemyGroupIds.length; i++) {
                if (enemyFrames[i] != null) {
                    enemyFrames[i].release();
                }
                enemyFrames[i] = null;
            }
        }
        enemyFrames = null;
        if (debrisSprites != null) {
            for (int i = 0; i < debrisSpriteIds.length; i++) {
                if (debrisSprites[i] != null) {
                    debrisSprites[i].release();
                }
                debrisSprites[i] = null;
            }
        }
        debrisSprites = null;
        if (shadowSprites != null) {
            for (int i = 0; i < playerTypeIds.length; i++) {
                if (shadowSprites[i] != null) {
                    shadowSprites[i].release();
                }
                shadowSprites[i] = null;
            }
        }
        shadowSprites = null;
        if (effectSprites != null) {
            for (int i = 0; i < effectSpriteIds.length; i++) {
                if (effectSprites[i] != null) {
                    effectSprites[i].release();
                }
                effectSprites[i] = null;
            }
        }
        effectSprites = null;
        if (digitSprite != null) {
            digitSprite.release();
        }
        digitSprite = null;
        if (mode == 0 || mode == 3) {
            if (footerSprite != null) {
                footerSprite.release();
            }
            footerSprite = null;
            markerImage = null;
            if (hudSprites != null) {
                for (int i = 0; i < hudGroupIds.length; i++) {
                    if (hudSprites[i] != null) {
                        hudSprites[i].release();
                    }
                    hudSprites[i] = null;
                }
            }
            hudSprites = null;
            if (healthBarSprite != null) {
                healthBarSprite.release();
            }
            healthBarSprite = null;
            if (energyBarSprite != null) {
                energyBarSprite.release();
            }
            energyBarSprite = null;
        }
        if (mode == 3) {
            if (hintSprites != null) {
                for (int i = 0; i < 7; i++) {
                    if (hintSprites[i] != null) {
                        hintSprites[i].release();
                    }
                    hintSprites[i] = null;
                }
            }
            hintSprites = null;
        }
        if (enemyAnims != null) {
            for (int i = 0; i < 4; i++) {
                if (enemyAnims[i] != null) {
                    enemyAnims[i].release();
                }
                enemyAnims[i] = null;
            }
        }
        enemyAnims = null;
        if (enemySprite != null) {
            enemySprite.release();
        }
        enemySprite = null;
        if (enemyShadowSprite != null) {
            enemyShadowSprite.release();
        }
        enemyShadowSprite = null;
        if (mode == 2) {
            if (pickupAnims != null) {
                for (int i = 0; i < 5; i++) {
                    if (pickupAnims[i] != null) {
                        pickupAnims[i].release();
                    }
                    pickupAnims[i] = null;
                }
            }
            pickupAnims = null;
            popupValues = null;
            popupX = null;
            popupY = null;
            popupAges = null;
            pickupKinds = null;
            pickupCols = null;
            pickupRows = null;
            pickupAges = null;
        }
        short[] data = null;
        if (DCWind.runStep(45)) {
            return false;
        }
        if (playerFrames == null) {
            playerFrames = new Sprite[playerSpriteIds.length];
            for (int i = 0; i < playerSpriteIds.length; i++) {
                data = Sprite.loadData(playerSpriteIds[i]);
                playerFrames[i] = new Sprite(data, true);
            }
            // All three sparks are built from the same data, loaded once at i == 0.
            enemyFrames = new Sprite[enemyGroupIds.length];
            for (int i = 0; i < enemyGroupIds.length; i++) {
                if (i == 0) {
                    data = Sprite.loadData(enemyGroupIds[2]);
                }
                enemyFrames[i] = new Sprite(data, false);
            }
            if (debrisSprites == null) {
                debrisSprites = new Sprite[debrisSpriteIds.length];
                for (int i = 0; i < debrisSpriteIds.length; i++) {
                    short[] debrisData = Sprite.loadData(debrisSpriteIds[i]);
                    debrisSprites[i] = new Sprite(debrisData, true);
                }
            }
            if (DCWind.runStep(55)) {
                return false;
            }
            shadowSprites = new Sprite[playerTypeIds.length];
            for (int i = 0; i < playerTypeIds.length; i++) {
                short[] shadowData = Sprite.loadData(playerTypeIds[i]);
                shadowSprites[i] = new Sprite(shadowData, false);
            }
            effectSprites = new Sprite[effectSpriteIds.length];
            for (int i = 0; i < effectSpriteIds.length; i++) {
                short[] effectData = Sprite.loadData(effectSpriteIds[i]);
                effectSprites[i] = new Sprite(effectData, true);
            }
            short[] digitData = Sprite.loadData(1310720);
            digitSprite = new Sprite(digitData, true);
        }
        if (DCWind.runStep(60)) {
            return false;
        }
        // healthBarSprite was just cleared in modes 0 and 3, so this block runs in those modes and
        // builds the whole HUD set.
        if ((mode == 0 || mode == 3) && healthBarSprite == null) {
            short[] footerData = Sprite.loadData(589831);
            footerSprite = new Sprite(footerData, false);
            markerImage = Sprite.loadImage(655369, 0, 1);
            hudSprites = new Sprite[hudGroupIds.length];
            for (int i = 0; i < hudGroupIds.length; i++) {
                short[] hudData = Sprite.loadData(hudGroupIds[i]);
                hudSprites[i] = new Sprite(hudData, true);
            }
            short[] healthData = Sprite.loadData(1376259);
            healthBarSprite = new Sprite(healthData, false);
            short[] energyData = Sprite.loadData(1572887);
            energyBarSprite = new Sprite(energyData, false);
        }
        if (DCWind.runStep(75)) {
            return false;
        }
        if (mode == 3 && hintSprites == null) {
            hintSprites = new Sprite[7];
            hintSprites[0] = new Sprite(Sprite.loadData(1703937), true);
            hintSprites[1] = new Sprite(Sprite.loadData(1638421), true);
            hintSprites[2] = new Sprite(Sprite.loadData(1638416), true);
            hintSprites[3] = new Sprite(Sprite.loadData(1703939), true);
            hintSprites[4] = new Sprite(Sprite.loadData(1703942), true);
            hintSprites[5] = new Sprite(Sprite.loadData(1703944), true);
            hintSprites[6] = new Sprite(Sprite.loadData(1703946), true);
        }
        if (DCWind.runStep(85)) {
            return false;
        }
        if (enemyAnims == null) {
            enemyAnims = new Sprite[4];
            enemyAnims[0] = new Sprite(Sprite.loadData(1441808), true);
            enemyAnims[1] = new Sprite(Sprite.loadData(1441811), true);
            enemyAnims[2] = new Sprite(Sprite.loadData(1507332), true);
            enemyAnims[3] = new Sprite(Sprite.loadData(1507329), true);
            enemySprite = new Sprite(Sprite.loadData(1572883), true);
            enemyShadowSprite = new Sprite(Sprite.loadData(1572885), true);
        }
        if (DCWind.runStep(90)) {
            return false;
        }
        if (mode == 2 && pickupAnims == null) {
            pickupAnims = new Sprite[5];
            pickupAnims[0] = new Sprite(Sprite.loadData(1572875), true);
            pickupAnims[1] = new Sprite(Sprite.loadData(1572879), true);
            pickupAnims[2] = new Sprite(Sprite.loadData(1572868), true);
            pickupAnims[3] = new Sprite(Sprite.loadData(1572877), true);
            pickupAnims[4] = new Sprite(Sprite.loadData(1572881), true);
            // Mode 2 arrays are sized to the limits addScorePopup and onObjectDestroyed enforce: six
            // popups and fifteen pickups.
            popupValues = new int[6];
            popupX = new int[6];
            popupY = new int[6];
            popupAges = new int[6];
            pickupKinds = new byte[15];
            pickupCols = new byte[15];
            pickupRows = new byte[15];
            pickupAges = new int[15];
        }
        if (DCWind.runStep(95)) {
            return false;
        }
        if (DCWind.runStep(100)) {
            return false;
        }
        return true;
    }

    /**
     * Needs the screen size and TextWindow.font ready; introText is wrapped once, for the screen
     * width at this call.
     */
    public static void initStrings() {
        rankNames = new String[]{GameCanvas.getText(136), GameCanvas.getText(137), GameCanvas.getText(138),
                GameCanvas.getText(139), GameCanvas.getText(140), GameCanvas.getText(141), GameCanvas.getText(142),
                GameCanvas.getText(143), GameCanvas.getText(144), GameCanvas.getText(145), GameCanvas.getText(146),
                GameCanvas.getText(147), GameCanvas.getText(148), GameCanvas.getText(149), GameCanvas.getText(150),
                GameCanvas.getText(151), GameCanvas.getText(152), GameCanvas.getText(153), GameCanvas.getText(154),
                GameCanvas.getText(155)};
        messageTemplates = new String[4];
        messageTemplates[0] = GameCanvas.getText(160);
        messageTemplates[1] = GameCanvas.getText(161);
        messageTemplates[2] = GameCanvas.getText(162);
        messageTemplates[3] = GameCanvas.getText(163);
        introText = TextWindow.wrapText(GameCanvas.getText(135), TextWindow.font, GameCanvas.getScreenWidth() - 12);
    }

    /**
     * Puts the player at rank 1, heading 0, with the pivot one radius to the left, so the first
     * swing starts at the player's start point without a jump.
     */
    private static final void resetLevelState() {
        currentRank = 1;
        heading = 0;
        turnDirection = 1;
        powerPoints = 0;
        pivotX = playerX - (moveScales[currentRank] << 8);
        pivotY = playerY;
        // Mode 0 limits the rank to the unlocked level; mode 3 stage 0 opens every rank at full
        // power, and its other stages stop at rank 2.
        if (mode == 0 || mode == 3) {
            if (mode == 0) {
                maxRank = GameProgress.getMaxRank();
            } else if (stageIndex == 0) {
                maxRank = 7;
                powerPoints = powerLevels[maxRank];
                updateRank();
            } else {
                maxRank = 2;
            }
            speedLevel = baseSpeeds[currentRank];
        }
        // With every level unlocked, the rank limit is 7 in every mode.
        if (GameProgress.allLevelsUnlocked) {
            maxRank = 7;
        }
        updateBodySize();
        // Filling the trail with the start point keeps segments from being drawn from an old
        // position.
        int i = 0;
        while (i < trailPoints.length) {
            trailPoints[i++] = playerX;
            trailPoints[i++] = playerY;
        }
        centerCamera();
    }

    // orders objects for drawing from back to front; states are kept in step
    public static final void sortObjects(int[] list, int[] states) {
        // First pass, a bubble sort: ordinary objects move behind empty and special slots and are
        // ordered by bottom row, top rows first, so lower objects are drawn later.
        boolean sorted = false;
        while (!sorted) {
            sorted = true;
            for (int i = 0; i < list.length - 1; i++) {
                int kind = list[i] >> 8 & 0xff;
                int nextKind;
                if (kind != 255 && kind < TILE_ENEMY_A && ((nextKind = list[i + 1] >> 8 & 0xff) == 255
                        || nextKind >= TILE_ENEMY_A || (list[i] >> 16 & 0xff) > (list[i + 1] >> 16 & 0xff))) {
                    sorted = false;
                    int swap = list[i];
                    list[i] = list[i + 1];
                    list[i + 1] = swap;
                    if (states != null) {
                        int swapState = states[i];
                        states[i] = states[i + 1];
                        states[i + 1] = swapState;
                    }
                }
            }
        }
        // Second pass starts at the first ordinary object and moves forward a later object whose
        // footprint meets a region reaching 100 tiles right of and above the object at i. i
        // advances only after a full scan finds none.
        int start = list.length;
        for (int i = 0; i < list.length; i++) {
            if ((list[i] >> 8 & 0xff) < TILE_ENEMY_A) {
                start = i;
                break;
            }
        }
        int i = start;
        while (i < list.length - 1) {
            int x = list[i] >> 24 & 0xff;
            int y = list[i] >> 16 & 0xff;
            int right = x + 100;
            int top = y - 100;
            for (int j = i + 1; j < list.length; j++) {
                int otherKind = list[j] >> 8 & 0xff;
                int otherX = list[j] >> 24 & 0xff;
                int otherY = list[j] >> 16 & 0xff;
                int otherRight = otherX + (objectSizes[otherKind << 1] - 1);
                int otherTop = otherY - (objectSizes[(otherKind << 1) + 1] - 1);
                if (right >= otherX && x <= otherRight && y >= otherTop && top <= otherY) {
                    int swap = list[i];
                    list[i] = list[j];
                    list[j] = swap;
                    if (states != null) {
                        int swapState = states[i];
                        states[i] = states[j];
                        states[j] = swapState;
                    }
                    break;
                }
                if (j == list.length - 1) {
                    i++;
                }
            }
        }
    }

    public static final int[] getRecentEvents() {
        return recentEvents;
    }

    public static final void setStageId(int id) {
        stageId = id;
    }

    /**
     * Past the table's end, stages cycle over entries 2 to 4: stage 5 uses entry 2, stage 6 entry
     * 3, stage 7 entry 4 and stage 8 entry 2 again.
     */
    public static final void nextStage() {
        stageIndex++;
        int index = stageIndex;
        if (stageIndex >= scoreStageIds.length) {
            index = (stageIndex - 2) % (scoreStageIds.length - 2) + 2;
        }
        stageId = scoreStageIds[index];
    }

    /**
     * Moves to the next mode 3 stage; stageIndex must stay below stageIds.length.
     */
    public static final void nextTutorialStage() {
        stageIndex++;
        stageId = stageIds[stageIndex];
    }

    /**
     * Draws back to front: background, pickups, trail, objects with the player between them, rings
     * and enemies, then the HUD and pointer except during the tally, and the pause window on top.
     * The intro phase draws only its scroll.
     */
    public static final void paint(Graphics graphics) {
        if (phase == 7) {
            graphics.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
            TextWindow.fillGradient(graphics, 0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight(), 8088898,
                    12695675, 4);
            introTicks = DCWind.drawScrollingText(graphics, introText, introTicks);
            return;
        }
        drawBackground(graphics);
        drawPickups(graphics);
        drawTrail(graphics);
        drawObjects(objects, graphics, true);
        drawEffects(graphics);
        if (phase != 6) {
            drawHud(graphics);
            drawTargetArrow(graphics);
        }
        if (phase == 5) {
            DCWind.screens[17].paint(graphics, 0, -pauseSlide * screenHeight >> 9);
        }
    }

    /**
     * Draws 24 segments from oldest to newest, shading from (191, 189, 114) at the oldest to white
     * at the newest.
     */
    private static final void drawTrail(Graphics graphics) {
        int index = trailHead;
        int x = (trailPoints[index++] >> 8) - viewX;
        int y = (trailPoints[index++] >> 8) - viewY;
        int next = index % trailPoints.length;
        int segments = (trailPoints.length >> 1) - 1;
        for (int i = 0; i < (trailPoints.length >> 1) - 1; i++) {
            int prevX = x;
            int prevY = y;
            x = (trailPoints[next++] >> 8) - viewX;
            y = (trailPoints[next++] >> 8) - viewY;
            next %= trailPoints.length;
            graphics.setColor(191 + i * 64 / (segments - 1), 189 + i * 66 / (segments - 1), 114 + i * 141 / (segments - 1));
            graphics.drawLine(prevX, prevY, x, y);
        }
    }

    /**
     * Draws ordinary objects in list order and draws the player's front part just before the first
     * object whose top lies below the player, so the body appears behind objects lower on screen.
     */
    private static void drawObjects(int[] list, Graphics graphics, boolean withPlayer) {
        int playerScreenY = (playerY >> 8) - viewY;
        boolean playerDrawn = false;
        for (int i = 0; i < list.length; i++) {
            int object = list[i];
            int kind = object >> 8 & 0xff;
            if (kind != 255 && kind >= TILE_WALL) {
                int screenX = (object >> 24 & 0xff) * 12 - viewX;
                int screenY = (object >> 16 & 0xff) * 12 + 12 - viewY;
                // Kinds 34 and 35 are skipped here.
                if (kind != TILE_ENEMY_A && kind != TILE_ENEMY_B) {
                    if (kind >= TILE_ENEMY_A) {
                        screenX += 6;
                        screenY -= 6;
                    } else {
                        int objectTop = screenY - objectSizes[kind * 2 + 1] * 12;
                        if (withPlayer && !playerDrawn && playerScreenY < objectTop) {
                            drawPlayer(graphics, true);
                            playerDrawn = true;
                        }
                    }
                    Sprite sprite = objectSprites[kind];
                    // A destroyed object that has not been removed is raised 6 pixels, and a hit
                    // one jitters up by 0 to 2 pixels.
                    int shake = 0;
                    int state = objectStates[i];
                    if ((mode == 0 || mode == 3) && kind < TILE_ENEMY_A) {
                        int hitPoints = state & 0xff;
                        int shaking = state >> 25 & 1;
                        if (hitPoints == 0) {
                            shake = -6;
                        } else if (shaking == 1) {
                            shake = -randomInt(3);
                        }
                    }
                    int width = sprite.getWidth();
                    int height = sprite.getHeight();
                    int left = screenX - sprite.getOffsetX();
                    int top = screenY + shake - sprite.getOffsetY();
                    // Only objects on screen are drawn.
                    if (left + width - 1 >= 0 && left < screenWidth && top + height - 1 >= 0 && top < screenHeight) {
                        if (kind == TILE_ENEMY_A || kind == TILE_ENEMY_B) {
                            sprite.setFrame(object & 0xff);
                        }
                        sprite.draw(graphics, screenX, screenY + shake);
                        if (mode != 1 && kind < TILE_ENEMY_A) {
                            int stages = debrisSprites.length + 2;
                            int energy = state >> 8 & 0xff;
                            int maxValue = maxEnergy[kindIndex[kind]];
                            // Chooses the crack overlay from lost energy: with 4 stages and 80
                            // energy, 20 left gives 4 * 60 / 80 - 2 = 1, while 60 left gives -1
                            // and no crack.
                            int crack = stages * (maxValue - energy) / maxValue - 2;
                            if (crack >= debrisSprites.length) {
                                crack = debrisSprites.length - 1;
                            }
                            if (crack >= 0) {
                                int cols = objectSizes[kind * 2 + 0];
                                int rows = objectSizes[kind * 2 + 1];
                                for (int r = 0; r < rows; r++) {
                                    for (int c = 0; c < cols; c++) {
                                        debrisSprites[crack].draw(graphics, screenX + c * 12, screenY - r * 12 + shake);
                                    }
                                }
                            }
                            if (mode == 0 || mode == 3) {
                                drawObjectBars(graphics, kind, state, screenX + (width >> 1), top + shake);
                            }
                        }
                    }
                }
            }
        }
        if (withPlayer) {
            if (!playerDrawn) {
                drawPlayer(graphics, true);
            }
            drawPlayer(graphics, false);
        }
    }

    /**
     * front draws the destruction effect, orbiters and the first two segments; the back pass draws
     * the remaining segments and sparks, so objects can be drawn between them. Each segment after
     * the head sits between two trail samples, interpolated by trailTimer / 250.
     */
    private static final void drawPlayer(Graphics graphics, boolean front) {
        int frameIndex = currentRank >> 1;
        if (front && !shadowSprites[0].isFinished()) {
            shadowSprites[0].draw(graphics, markX - viewX, markY - viewY);
        }
        int x = (playerX >> 8) - viewX;
        int y = (playerY >> 8) - viewY;
        int index = trailHead - 2;
        int fraction = trailTimer;
        if (index < 0) {
            index = trailPoints.length - 2;
        }
        int pointX = trailPoints[index];
        int pointY = trailPoints[index + 1];
        index -= 2;
        // Orbiters are spread evenly: half a turn apart for two, a third for three. The radius, 30
        // * 12 / 17 applied to the 16.16 table, is 21 pixels.
        if (front && mode == 2 && orbitCount > 0) {
            int offset = 0;
            for (int i = 0; i < orbitCount; i++) {
                if (orbitCount == 2) {
                    offset += 128;
                }
                if (orbitCount == 3) {
                    offset += 85;
                }
                int angle = (orbitAngle + offset) % 255;
                int orbX = x + (cosValue(angle) * 30 * 12 / 17 >> 16);
                int orbY = y + (sinValue(angle) * 30 * 12 / 17 >> 16);
                playerFrames[0].draw(graphics, orbX, orbY);
                int tailAngle = (angle - 10) % 255;
                int tailX = x + (cosValue(tailAngle) * 30 * 12 / 17 >> 16);
                int tailY = y + (sinValue(tailAngle) * 30 * 12 / 17 >> 16);
                playerFrames[1].draw(graphics, tailX, tailY);
            }
        }
        for (int i = 0; i <= frameIndex; i++) {
            // Segments 0 and 1 belong to the front pass; while immune, all segments show only when
            // blinkPhase is 1.
            if ((front || i > 1) && (immunityTimer <= 0 || blinkPhase == 1)) {
                playerFrames[i].draw(graphics, x, y);
            }
            if (front && i == 1) {
                break;
            }
            if (index < 0) {
                index = trailPoints.length - 2;
            }
            int prevX = pointX;
            int prevY = pointY;
            pointX = trailPoints[index];
            pointY = trailPoints[index + 1];
            index -= 2;
            int waveX = 0;
            int waveY = 0;
            // From rank 4 up, segments sway sideways, more for later segments and higher ranks.
            int wave = currentRank - 3;
            if (wave > 0) {
                waveX = (sinValue((frameTicks >> 2) + (i << 4)) * i >> 15) * wave >> 2;
                waveY = (sinValue((frameTicks >> 2) + (i << 3)) * i >> 16) * wave >> 2;
            }
            x = (prevX + (pointX - prevX) * fraction / ANIM_PERIOD >> 8) - viewX - waveX;
            y = (prevY + (pointY - prevY) * fraction / ANIM_PERIOD >> 8) - viewY - waveY;
        }
        if (!front) {
            for (int i = 0; i < enemyFrames.length; i++) {
                if (!enemyFrames[i].isFinished()) {
                    int sparkX = enemyPositions[i * 2 + 0] * 12 + 6 - viewX;
                    int sparkY = enemyPositions[i * 2 + 1] * 12 + 6 - viewY;
                    enemyFrames[i].draw(graphics, sparkX, sparkY);
                }
            }
        }
    }

    /**
     * Shows bars only for kinds that can be eaten now. Health frames run from 1 at full to 9 at
     * zero, and energy frames from 0 at full to 9 at zero.
     */
    private static final void drawObjectBars(Graphics graphics, int kind, int state, int x, int y) {
        if (canTargetKind(kind, currentRank)) {
            int hitPoints = state & 0xff;
            int maxHp = maxHitPoints[kindIndex[kind]];
            int energy = state >> 8 & 0xff;
            int maxValue = maxEnergy[kindIndex[kind]];
            int healthFrame = 8 * (maxHp - hitPoints) / maxHp + 1;
            healthBarSprite.setFrame(healthFrame);
            healthBarSprite.draw(graphics, x, y);
            int energyFrame = 9 * (maxValue - energy) / maxValue;
            energyBarSprite.setFrame(energyFrame);
            energyBarSprite.draw(graphics, x, y);
        }
    }

    /**
     * Mode 2 shows the clock, score and a combo bar; modes 0 and 3 show the rank meter, with mode
     * 0 also showing the clock and footer.
     */
    private static final void drawHud(Graphics graphics) {
        if (mode != 3) {
            // Seconds are rounded up, so 1001 ms shows as 2.
            drawTimer(graphics, (timeLeft + 999) / 1000);
        }
        if (mode == 2) {
            int digitWidth = digitSprite.getWidth();
            drawNumber(graphics, totalScore, screenWidth - digitWidth - 4, digitWidth, digitSprite);
            if (comboCount >= 2) {
                int[] colors = {14800161, 5693729, 2220466, 14754133, 14770209};
                int color = colors[randomInt(colors.length)];
                int barWidth = screenWidth * 3 / 5;
                int barHeight = Math.max(screenHeight >> 5, 4);
                int barX = (screenWidth - barWidth >> 1) - digitSprite.getWidth();
                int barY = screenHeight - Math.max(screenHeight >> 4, 6);
                graphics.setColor(0);
                graphics.fillRect(barX, barY, barWidth, barHeight);
                graphics.setColor(color);
                // The bar empties as comboDecay runs out of comboWindow.
                graphics.fillRect(barX + 1, barY + 1, (barWidth - 2) * comboDecay / comboWindow, barHeight - 2);
                int iconX = barX + (barWidth + 2);
                digitSprite.setFrame(14);
                digitSprite.draw(graphics, iconX, barY);
                int numberX = iconX + digitSprite.getWidth();
                int digits = comboCount;
                while (digits >= 10) {
                    digits /= 10;
                    numberX += 4;
                }
                drawNumber(graphics, comboCount, numberX, barY, digitSprite);
                return;
            }
        } else {
            int iconWidth = hudSprites[0].getWidth();
            int iconX = screenWidth - iconWidth - (iconWidth >> 3);
            int iconY = iconWidth >> 2;
            hudSprites[0].draw(graphics, iconX, iconY);
            // Fill height is (maxRank + 1) eighths of the meter, drawn by clipping the fill
            // sprite.
            int fillHeight = hudSprites[1].getHeight() / 8 * (maxRank + 1);
            graphics.setClip(0, iconY - hudSprites[1].getOffsetY() + hudSprites[1].getHeight() - fillHeight, screenWidth,
                    fillHeight);
            hudSprites[1].draw(graphics, iconX, iconY);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // Draws a bar stack for reached levels and a partial bar for progress; at the top rank
            // it blinks off for 100 of every 400 ms.
            if (currentRank < maxRank || frameTicks % 400 < 300) {
                int[] colors = {-16759206, -13656386};
                int lineWidth = 3;
                int lineX = iconX - hudSprites[1].getOffsetX() + (hudSprites[1].getWidth() - 3 >> 1);
                int lineY = iconY - hudSprites[1].getOffsetY() + hudSprites[1].getHeight();
                int low = powerLevels[currentRank];
                int high = powerLevels[currentRank + 1];
                for (int level = 0; level <= currentRank + 1; level++) {
                    if (level == currentRank + 1) {
                        if (powerPoints - low == 0) {
                            break;
                        }
                        // Partial bar: rank 2 from 100 to 220 with 160 power and a width of 15 at
                        // that level gives 60 * 15 / 120 = 7 pixels.
                        lineWidth = (powerPoints - low) * lineWidth / (high - low);
                    }
                    for (int shade = 0; shade <= 1; shade++) {
                        lineY -= 2 - shade;
                        graphics.setColor(colors[shade]);
                        graphics.fillRect(lineX, lineY, lineWidth, 1);
                    }
                    // Each level's bar is 4 pixels wider and shifted 2 left, so bars stay centred.
                    lineWidth += 4;
                    lineX -= 2;
                }
            }
            if (phase == 0 && mode == 0 && !dialogActive) {
                footerSprite.draw(graphics, 0, screenHeight);
            }
        }
    }

    /**
     * Draws icon, minutes, separator and seconds in 4 pixel steps; in the last ten seconds it
     * blinks off for the part of every 200 ms past 100.
     */
    private static void drawTimer(Graphics graphics, int seconds) {
        if (seconds <= 10 && timeLeft % 200 > 100) {
            return;
        }
        int minutes = seconds / 60;
        int secs = seconds % 60;
        int x;
        int y = x = digitSprite.getWidth();
        digitSprite.setFrame(13);
        digitSprite.draw(graphics, x, y);
        int cursor = x + digitSprite.getWidth();
        digitSprite.setFrame(minutes / 10 % 10);
        digitSprite.draw(graphics, cursor, y);
        cursor += 4;
        digitSprite.setFrame(minutes % 10);
        digitSprite.draw(graphics, cursor, y);
        cursor += 4;
        digitSprite.setFrame(12);
        digitSprite.draw(graphics, cursor, y);
        cursor += 4;
        digitSprite.setFrame(secs / 10 % 10);
        digitSprite.draw(graphics, cursor, y);
        cursor += 4;
        digitSprite.setFrame(secs % 10);
        digitSprite.draw(graphics, cursor, y);
    }

    // draws the digits right to left, ending at x
    private static void drawNumber(Graphics graphics, int value, int x, int y, Sprite sprite) {
        // Recursion draws higher digits first, each 4 pixels further left.
        int rest = value / 10;
        int digit = value % 10;
        if (rest > 0) {
            drawNumber(graphics, rest, x - 4, y, sprite);
        }
        sprite.setFrame(digit);
        sprite.draw(graphics, x, y);
    }

    /**
     * Draws value from right to left with 4 pixel steps. With align 4 the start moves right by one
     * step per extra digit, so the number begins at x; the sign is drawn left of the first digit.
     */
    public static void drawCounter(Graphics graphics, int value, boolean withSign, int x, int y, int align, Sprite sprite) {
        boolean positive = true;
        if (value < 0) {
            value = -value;
            positive = false;
        }
        if (align == 4) {
            int digits = value;
            while (digits >= 10) {
                digits /= 10;
                x += 4;
            }
        }
        do {
            sprite.setFrame(value % 10);
            value /= 10;
            sprite.draw(graphics, x, y);
            x -= 4;
        } while (value > 0);
        if (withSign) {
            if (positive) {
                sprite.setFrame(10);
            } else {
                sprite.setFrame(11);
            }
            sprite.draw(graphics, x, y);
        }
    }

    /**
     * Sets the soft commands for the mode and phase; keyEvent handles the codes these commands
     * send.
     */
    public static final void updateCommands() {
        GameCanvas.clearCommands();
        if (mode == 0) {
            if (phase == 5) {
                GameCanvas.addCommand(2, 0);
                GameCanvas.addCommand(7, 0);
                return;
            }
            GameCanvas.addCommand(9, 0);
            GameCanvas.addCommand(10, 0);
            return;
        }
        if (mode == 2) {
            if (phase == 7) {
                GameCanvas.addCommand(14, 0);
                return;
            }
            GameCanvas.addCommand(9, 0);
            return;
        }
        if (mode == 3) {
            GameCanvas.addCommand(9, 0);
        }
    }

    public static final Sprite[] getObjectSprites() {
        return objectSprites;
    }

    public static final byte[] getTileMap() {
        return tileMap;
    }

    /**
     * Returns the unsigned tile index, or -1 outside the map.
     */
    public static final int getTileAt(int col, int row) {
        if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight) {
            return tileMap[row * mapWidth + col] & 0xff;
        }
        return -1;
    }

    public static final int getMapWidth() {
        return mapWidth;
    }

    public static final int getMapHeight() {
        return mapHeight;
    }

    /**
     * Reads the record for stage index from stream, builds the tile map, objects and tile sheet,
     * and fills tileCodes and frameMasks. Returns false if a progress step stops; the stream is
     * closed here.
     */
    public static final boolean loadMap(DataInputStream stream, int index) {
        try {
            byte[] types = new byte[MAX_TYPES];
            tileMap = null;
            System.gc();
            // After one leading byte, skips to the stage's table entry, reads its int and skips
            // that many bytes to reach the stage record.
            stream.read();
            stream.skip(index << 2);
            stream.skip(stream.readInt());
            mapWidth = stream.read();
            mapHeight = stream.read();
            int minWidth = GameCanvas.getScreenWidth() / 12 + 1;
            int minHeight = GameCanvas.getScreenHeight() / 12 + 1;
            int sourceWidth = mapWidth;
            int sourceHeight = mapHeight;
            int offsetX = 0;
            int offsetY = 0;
            boolean padded = false;
            // maps smaller than the screen are centred on a filled border
            if (mapWidth < minWidth) {
                // Example: a 176 pixel screen needs 15 columns; an 11 column map is placed 2
                // columns in and the rest filled with tile 1.
                offsetX = minWidth - mapWidth >> 1;
                mapWidth = minWidth;
                padded = true;
            }
            if (mapHeight < minHeight) {
                offsetY = minHeight - mapHeight >> 1;
                mapHeight = minHeight;
                padded = true;
            }
            int size = mapWidth * mapHeight;
            tileMap = new byte[size];
            if (padded) {
                for (int i = 0; i < tileMap.length; i++) {
                    tileMap[i] = 1;
                }
                for (int row = 0; row < sourceHeight; row++) {
                    for (int col = 0; col < sourceWidth; col++) {
                        tileMap[(row + offsetY) * mapWidth + (col + offsetX)] = stream.readByte();
                    }
                }
            } else {
                stream.read(tileMap, 0, size);
            }
            short entryCount = stream.readShort();
            objectCount = 0;
            targetCount = 0;
            // All 100 slots are emptied first, so slots not filled by this map stay empty.
            for (int i = 0; i < 100; i++) {
                objects[i] = 65280;
            }
            doorCount = 0;
            if (DCWind.runStep(5)) {
                stream.close();
                return false;
            }
            for (int i = 0; i < entryCount; i++) {
                int kind = stream.read();
                // The start record lists the tile types used and the player's start tile,
                // converted to 24.8 pixels.
                if (kind == TILE_START) {
                    typeCount = stream.read();
                    for (int j = 0; j < typeCount; j++) {
                        types[j] = (byte) stream.read();
                    }
                    playerX = (stream.readUnsignedByte() + offsetX) * 12 << 8;
                    playerY = (stream.readUnsignedByte() + offsetY) * 12 << 8;
                } else if (kind == TILE_ENEMY_A) {
                    int entry = stream.readUnsignedByte() + offsetX << 24 | stream.readUnsignedByte() + offsetY << 16
                            | stream.readUnsignedByte();
                    doorEntries[doorCount] = entry;
                    doorCount++;
                } else if (kind == TILE_ENEMY_B) {
                    int areaX = stream.readUnsignedByte() + offsetX;
                    int areaY = stream.readUnsignedByte() + offsetY;
                    int areaW = stream.readUnsignedByte();
                    int areaH = stream.readUnsignedByte();
                    int count = stream.readUnsignedByte();
                    for (int j = 0; j < count; j++) {
                        int startX = areaX + randomInt(areaW);
                        int startY = areaY + randomInt(areaH);
                        objectStates[objectCount] = areaX << 24 | areaY << 16 | areaW << 8 | areaH;
                        objects[objectCount] = startX << 24 | startY << 16 | kind << 8
                                | pickDirection(startX, startY, objectCount);
                        objectCount++;
                    }
                } else {
                    // Ordinary records store position, kind and the kind's value from typeStats,
                    // and start at full energy and hit points.
                    objects[objectCount] = stream.readUnsignedByte() + offsetX << 24
                            | stream.readUnsignedByte() + offsetY << 16 | kind << 8 | typeStats[kind][0];
                    objectStates[objectCount] = maxEnergy[kindIndex[kind]] << 8 | maxHitPoints[kindIndex[kind]];
                    objectCount++;
                    targetCount++;
                }
            }
            stream.close();
            if (DCWind.runStep(10)) {
                return false;
            }
            Graphics graphics = tileSheet.getGraphics();
            int sheetRow = 0;
            // Each type's image is stacked under the last, so tile indices are given out in type
            // order, six per row.
            for (int i = 0; i < typeCount; i++) {
                byte type = types[i];
                rowTypes[sheetRow] = type;
                Image image = GameCanvas.loadImage(tileImageIds[type]);
                rowHeights[type] = image.getHeight() / 12;
                graphics.drawImage(image, 0, sheetRow * 12, 20);
                for (int j = 1; j < rowHeights[type]; j++) {
                    rowTypes[sheetRow + j] = 256;
                }
                sheetRow += rowHeights[type];
            }
            for (int i = 0; i < frameMasks.length; i++) {
                frameMasks[i] = 0;
            }
            int tile = 0;
            if (DCWind.runStep(15)) {
                return false;
            }
            for (int i = 0; i < typeCount; i++) {
                byte type = types[i];
                int rows = rowHeights[type];
                int[] animation = tileAnimFrames[type];
                int animStart = -1;
                if (animation.length > 0) {
                    animStart = animation[0];
                }
                byte[] replacements = tileReplacements[type];
                // For each tile of the type, takes the frame count once past animStart, and
                // records the replacement tile as base plus the magnitude of the tileReplacements entry,
                // with a negative entry marking a tile that gives power. tileReplacements must have at
                // least rows * 6 entries for the type.
                int base = tile;
                int animIndex = 1;
                int j = 0;
                while (j < rows * 6) {
                    int frames = 0;
                    if (animStart >= 0 && j >= animStart && animIndex < animation.length) {
                        frames = animation[animIndex];
                        animIndex++;
                    }
                    // four bits of frame count per tile, eight tiles per entry
                    frameMasks[tile >> 3] = frameMasks[tile >> 3] | frames << (tile % 8 << 2);
                    // Example: tile 10 of the level stores its count in bits 8 to 11 of
                    // frameMasks[1].
                    byte replacement = replacements[j];
                    int collectible = 0;
                    if (replacement < 0) {
                        collectible = 1;
                    }
                    tileCodes[tile] = (short) (base + Math.abs(replacement) | type << 8 | collectible << 12);
                    j++;
                    tile++;
                }
            }
            if (!DCWind.runStep(20)) {
                return true;
            }
            return false;
        } catch (IOException e) {
            try {
                stream.close();
            } catch (IOException closeError) {
            }
            return true;
        }
    }

    /**
     * Makes the cache one or two tiles larger than the screen: 176 pixels is 14 tiles with 8 left
     * over, so 16 tiles, or 192 pixels. The spare tiles let any scroll offset show a full screen.
     */
    private static void ensureCacheImage(int width, int height) {
        if (cacheImage == null) {
            cacheWidthTiles = width / 12 + 1;
            if (width % 12 != 0) {
                cacheWidthTiles++;
            }
            cacheHeightTiles = height / 12 + 1;
            if (height % 12 != 0) {
                cacheHeightTiles++;
            }
            cacheImage = Image.createImage(cacheWidthTiles * 12, cacheHeightTiles * 12);
        }
    }

    /**
     * Writes the map and, if the cell is in the cached window, repaints it at its wrapped place in
     * the cache so the next frame shows the change.
     */
    public static final void setTile(int col, int row, byte tile) {
        tileMap[col + row * mapWidth] = tile;
        if (col >= cacheOriginTileX && col < cacheOriginTileX + cacheWidthTiles && row >= cacheOriginTileY
                && row < cacheOriginTileY + cacheHeightTiles) {
            int x = col % cacheWidthTiles * 12;
            int y = row % cacheHeightTiles * 12;
            Graphics graphics = cacheImage.getGraphics();
            graphics.setClip(x, y, 12, 12);
            // Tile n is n * 12 pixels along the 72 pixel wide sheet; tile 8 sits at x 24, y 12, so
            // the sheet is drawn shifted by that much under a one-cell clip.
            int offset = (tile & 0xff) * 12;
            int sheetX = x - offset % tileSheet.getWidth();
            int sheetY = y - offset / tileSheet.getWidth() * 12;
            graphics.drawImage(tileSheet, sheetX, sheetY, 20);
        }
    }

    /**
     * Clips to the whole screen and draws the map at the current scroll.
     */
    public static final void drawBackground(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawViewport(graphics, 0, 0, screenWidth, screenHeight, viewX, viewY);
    }

    // the cache image wraps around; only rows and columns that scrolled in are redrawn
    private static final void drawViewport(Graphics graphics, int destX, int destY, int width, int height, int scrollX,
                                           int scrollY) {
        // The scroll is clamped here as well, in case the caller passes an unclamped position.
        if (scrollX < 0) {
            scrollX = 0;
        } else {
            int limit = mapWidth * 12 - width;
            if (scrollX > limit) {
                scrollX = limit;
            }
        }
        if (scrollY < 0) {
            scrollY = 0;
        } else {
            int limit = mapHeight * 12 - height;
            if (scrollY > limit) {
                scrollY = limit;
            }
        }
        int tileX = scrollX / 12;
        int tileY = scrollY / 12;
        int fineX = scrollX - tileX * 12;
        int fineY = scrollY - tileY * 12;
        int deltaX = tileX - cacheOriginTileX;
        int deltaY = tileY - cacheOriginTileY;
        // A jump of more than one tile redraws the whole cache in four blocks, split where the
        // window wraps. For example, with 16 cache tiles and tile column 20, map columns 20 to 31
        // go to cache columns 4 to 15 and columns 32 to 35 to cache columns 0 to 3.
        if (cacheOriginTileX == -1 || deltaX > 1 || deltaX < -1 || deltaY > 1 || deltaY < -1) {
            Graphics cache = cacheImage.getGraphics();
            int alignedX = scrollX - fineX;
            int alignedY = scrollY - fineY;
            int cacheX = alignedX % cacheImage.getWidth();
            int cacheY = alignedY % cacheImage.getHeight();
            int wrapCol = tileX % cacheWidthTiles;
            int wrapRow = tileY % cacheHeightTiles;
            int firstCols = cacheWidthTiles - wrapCol;
            int firstRows = cacheHeightTiles - wrapRow;
            drawTileBlock(cache, cacheX, cacheY, tileX, tileY, firstCols, firstRows);
            drawTileBlock(cache, cacheX, cacheY - wrapRow * 12, tileX, tileY + firstRows, firstCols, wrapRow);
            drawTileBlock(cache, cacheX - wrapCol * 12, cacheY, tileX + firstCols, tileY, wrapCol, firstRows);
            drawTileBlock(cache, cacheX - wrapCol * 12, cacheY - wrapRow * 12, tileX + firstCols, tileY + firstRows,
                    wrapCol, wrapRow);
        } else if (deltaX != 0 || deltaY != 0) {
            Graphics cache = cacheImage.getGraphics();
            int newRow = -1;
            int newCol = -1;
            if (tileX < cacheOriginTileX) {
                newCol = 0;
            } else if (tileX > cacheOriginTileX) {
                newCol = cacheWidthTiles - 1;
            }
            if (tileY < cacheOriginTileY) {
                newRow = 0;
            } else if (tileY > cacheOriginTileY) {
                newRow = cacheHeightTiles - 1;
            }
            if (newCol != -1) {
                int mapCol = (tileX + newCol) % mapWidth;
                int pixelX = scrollX - fineX + newCol * 12;
                int pixelY = scrollY - fineY;
                int cacheX = pixelX % cacheImage.getWidth();
                int cacheY = pixelY % cacheImage.getHeight();
                int index = mapCol + tileY * mapWidth;
                int rows = cacheHeightTiles;
                if (tileY + rows > mapHeight) {
                    rows = mapHeight - tileY;
                }
                // Past the map's last row the index wraps to the top rows, so reads stay inside
                // tileMap.
                for (int i = 0; i < cacheHeightTiles; i++) {
                    cache.setClip(cacheX, cacheY, 12, 12);
                    int offset = (tileMap[index] & 0xff) * 12;
                    int sheetRow = offset / tileSheet.getWidth();
                    int sheetX = cacheX - offset + sheetRow * tileSheet.getWidth();
                    cache.drawImage(tileSheet, sheetX, cacheY - sheetRow * 12, 20);
                    index += mapWidth;
                    cacheY += 12;
                    if (cacheY >= cacheImage.getHeight()) {
                        cacheY = 0;
                    }
                    if (i == rows - 1) {
                        index %= mapWidth;
                    }
                }
            }
            if (newRow != -1) {
                int mapRow = (tileY + newRow) % mapHeight;
                int pixelX = scrollX - fineX;
                int pixelY = scrollY - fineY + newRow * 12;
                int cacheX = pixelX % cacheImage.getWidth();
                int cacheY = pixelY % cacheImage.getHeight();
                int index = tileX + mapRow * mapWidth;
                int cols = cacheWidthTiles;
                if (tileX + cols > mapWidth) {
                    cols = mapWidth - tileX;
                }
                for (int i = 0; i < cacheWidthTiles; i++) {
                    int offset = (tileMap[index] & 0xff) * 12;
                    cache.setClip(cacheX, cacheY, 12, 12);
                    int sheetRow = offset / tileSheet.getWidth();
                    int sheetX = cacheX - offset + sheetRow * tileSheet.getWidth();
                    cache.drawImage(tileSheet, sheetX, cacheY - sheetRow * 12, 20);
                    index++;
                    cacheX += 12;
                    if (cacheX >= cacheImage.getWidth()) {
                        cacheX = 0;
                    }
                    if (i == cols - 1) {
                        index -= mapWidth;
                    }
                }
            }
        }
        // The cache is drawn four times in a 2 by 2 grid, offset by where the top-left tile sits
        // in it, so the wrapped cache appears as one continuous map.
        cacheOriginTileX = tileX;
        cacheOriginTileY = tileY;
        int alignedX = scrollX - fineX;
        int alignedY = scrollY - fineY;
        int cacheX = alignedX % cacheImage.getWidth();
        int cacheY = alignedY % cacheImage.getHeight();
        int drawX = destX - fineX - cacheX;
        int drawY = destY - fineY - cacheY;
        graphics.drawImage(cacheImage, drawX, drawY, 20);
        graphics.drawImage(cacheImage, drawX, drawY + cacheImage.getHeight(), 20);
        int rightX = drawX + cacheImage.getWidth();
        graphics.drawImage(cacheImage, rightX, drawY, 20);
        graphics.drawImage(cacheImage, rightX, drawY + cacheImage.getHeight(), 20);
    }

    /**
     * Draws a block of tiles at cache position x, y; if the block runs past the map edge it is cut
     * by one column or row.
     */
    private static final void drawTileBlock(Graphics graphics, int x, int y, int col, int row, int cols, int rows) {
        if (col + cols > mapWidth) {
            cols--;
        }
        if (row + rows > mapHeight) {
            rows--;
        }
        int drawY = y;
        int rowStart = col + row * mapWidth;
        for (int r = 0; r < rows; r++) {
            int drawX = x;
            int index = rowStart;
            for (int c = 0; c < cols; c++) {
                int offset = (tileMap[index] & 0xff) * 12;
                int sheetRow = offset / tileSheet.getWidth();
                graphics.setClip(drawX, drawY, 12, 12);
                int sheetX = drawX - (offset - sheetRow * tileSheet.getWidth());
                graphics.drawImage(tileSheet, sheetX, drawY - sheetRow * 12, 20);
                drawX += 12;
                index++;
            }
            drawY += 12;
            rowStart += mapWidth;
        }
    }

    /**
     * Points to the nearest object that can be targeted, all ordinary objects in mode 2 or
     * targetKind otherwise, with an arrow at the screen edge when it is off screen. Targets that
     * cannot be eaten yet get a bobbing marker.
     */
    private static final void drawTargetArrow(Graphics graphics) {
        if (mode != 2 && targetKind == 0) {
            return;
        }
        // Distances use approxDistance from the player to each object's anchor.
        int best = 999999;
        int bestIndex = -1;
        int px = playerX >> 8;
        int py = playerY >> 8;
        for (int i = 0; i < objects.length; i++) {
            int kind = objects[i] >> 8 & 0xff;
            int distance;
            if (kind != 255 && kind < TILE_ENEMY_A && (mode == 2 || kind == targetKind)
                    && (distance = approxDistance((objects[i] >> 24 & 0xff) * 12 - px,
                    (objects[i] >> 16 & 0xff) * 12 - py)) < best) {
                bestIndex = i;
                best = distance;
            }
        }
        int targetX = px + 2;
        int targetY = py + 2;
        if (bestIndex != -1) {
            int kind = objects[bestIndex] >> 8 & 0xff;
            int objWidth = objectSizes[kind * 2 + 0] * 12;
            int objHeight = objectSizes[kind * 2 + 1] * 12;
            targetX = (objects[bestIndex] >> 24 & 0xff) * 12 + (objWidth >> 1);
            targetY = (objects[bestIndex] >> 16 & 0xff) * 12 + (objHeight >> 1);
        }
        boolean offScreen = false;
        int dx = targetX - px;
        int dy = targetY - py;
        int arrowX = targetX - viewX;
        int arrowY = targetY - viewY;
        int originX = (playerX >> 8) - viewX;
        int originY = (playerY >> 8) - viewY;
        // clamp the target to the screen edge along the line from the player
        if (Math.abs(dx) >= Math.abs(dy)) {
            // Clamps to the screen edge along the line from the player. Example: player at 88, 100
            // on screen and target at -40, 50 gives 100 - 88 * (-50) / (-128) = 66, so the arrow
            // sits at 0, 66.
            if (dx != 0) {
                if (arrowX < 0) {
                    arrowY = originY - originX * (arrowY - originY) / (arrowX - originX);
                    arrowX = 0;
                    offScreen = true;
                }
                if (arrowX > screenWidth) {
                    arrowY = originY + (screenWidth - originX) * (arrowY - originY) / (arrowX - originX);
                    arrowX = screenWidth;
                    offScreen = true;
                }
            }
        } else if (dy != 0) {
            if (arrowY < 0) {
                arrowX = originX - originY * (arrowX - originX) / (arrowY - originY);
                arrowY = 0;
                offScreen = true;
            }
            if (arrowY > screenHeight) {
                arrowX = originX + (screenHeight - originY) * (arrowX - originX) / (arrowY - originY);
                arrowY = screenHeight;
                offScreen = true;
            }
        }
        int tipX = Math.max(0, Math.min(arrowX, screenWidth));
        int tipY = Math.max(0, Math.min(arrowY, screenHeight));
        // Arrow corners lie 18 pixels back along the direction and 9 pixels to each side, with a
        // notch 12 pixels back; dividing by the approximate length normalises the direction.
        if (offScreen) {
            int length = approxDistance(dx, dy);
            int normalX = dy;
            int normalY = -dx;
            int leftX = tipX - dx * 18 / length - normalX * 9 / length;
            int leftY = tipY - dy * 18 / length - normalY * 9 / length;
            int notchX = tipX - dx * 12 / length;
            int notchY = tipY - dy * 12 / length;
            int rightX = tipX - dx * 18 / length + normalX * 9 / length;
            int rightY = tipY - dy * 18 / length + normalY * 9 / length;
            graphics.setColor(16774656);
            DCWind.fillTriangle(graphics, tipX, tipY, leftX, leftY, notchX, notchY, screenHeight, screenWidth, 0);
            graphics.setColor(16774656);
            DCWind.fillTriangle(graphics, tipX, tipY, rightX, rightY, notchX, notchY, screenHeight, screenWidth, 0);
            graphics.setColor(6161926);
            graphics.drawLine(tipX, tipY, leftX, leftY);
            graphics.drawLine(notchX, notchY, leftX, leftY);
            graphics.drawLine(notchX, notchY, rightX, rightY);
            graphics.drawLine(tipX, tipY, rightX, rightY);
        }
        if (mode != 2 && !canTargetKind(targetKind, currentRank)) {
            for (int i = 0; i < objects.length; i++) {
                int kind = objects[i] >> 8 & 0xff;
                if (kind == targetKind) {
                    int objWidth = objectSizes[kind * 2 + 0] * 12;
                    int objHeight = objectSizes[kind * 2 + 1] * 12;
                    int markerX = (objects[i] >> 24 & 0xff) * 12 + (objWidth >> 1);
                    // The marker rises by one pixel every 64 ms and restarts after half the
                    // object's height.
                    int markerY = (objects[i] >> 16 & 0xff) * 12 - (frameTicks >> 6) % (objHeight >> 1);
                    graphics.drawImage(markerImage, markerX - viewX, markerY - viewY, 33);
                }
            }
        }
    }

    /**
     * Mode 3 script: while no dialog is open, shows the next message for the stage once its
     * condition holds, each message marking its slot, and sets phase 3 or 4 when the stage's last
     * message has been seen.
     */
    private static void updateTutorial() {
        if (!dialogActive) {
            if (stageIndex == 0) {
                if (!milestoneDone[0]) {
                    showMessage(0, 18, -1, null, -1);
                    return;
                }
                if (!milestoneDone[1] && levelTicks >= 8000) {
                    showMessage(1, 19, -1, null, -1);
                    return;
                }
                if (milestoneDone[1]) {
                    phase = 4;
                    return;
                }
            } else if (stageIndex == 1) {
                if (!milestoneDone[0]) {
                    showMessage(0, 20, -1, hintSprites[0], -1);
                    return;
                }
                if (!milestoneDone[1] && levelTicks >= 4000) {
                    heldTicks = 0;
                    showMessage(1, 21, -1, hintSprites[1], -1);
                    return;
                }
                if (!milestoneDone[2] && heldTicks >= 4000) {
                    showMessage(2, 22, -1, hintSprites[2], -1);
                    return;
                }
                if (milestoneDone[2] && !milestoneDone[3]) {
                    showMessage(3, 23, -1, hintSprites[3], -1);
                    return;
                }
                if (!milestoneDone[4] && hintCount > 0) {
                    showMessage(4, 24, -1, null, -1);
                    return;
                }
                if (milestoneDone[4]) {
                    phase = 4;
                    return;
                }
            } else if (stageIndex == 2) {
                if (!milestoneDone[0]) {
                    showMessage(0, 26, -1, hintSprites[3], -1);
                    return;
                }
                if (!milestoneDone[1] && hintCount >= 5) {
                    showMessage(1, 27, -1, hintSprites[4], -1);
                    return;
                }
                if (milestoneDone[1] && !milestoneDone[2]) {
                    showMessage(2, 28, -1, hintSprites[4], -1);
                    return;
                }
                if (milestoneDone[2]) {
                    phase = 4;
                    return;
                }
            } else if (stageIndex == 3) {
                if (!milestoneDone[0]) {
                    showMessage(0, 29, -1, null, -1);
                    return;
                }
                if (!milestoneDone[1] && hitCount >= 2) {
                    showMessage(1, 30, -1, null, -1);
                    return;
                }
                if (milestoneDone[1]) {
                    phase = 4;
                    return;
                }
            } else if (stageIndex == 4) {
                if (!milestoneDone[0] && hitCount > 0) {
                    showMessage(0, 25, -1, null, -1);
                    return;
                }
                // Destroying an object in stage 4 shows message 25 and sets stageIndex back to 3,
                // so a following nextTutorialStage selects stage 4 again.
                if (milestoneDone[0]) {
                    stageIndex = 3;
                    phase = 4;
                    return;
                }
                if (!milestoneDone[1]) {
                    showMessage(1, 32, -1, null, -1);
                    return;
                }
                if (!milestoneDone[2] && currentRank >= 2) {
                    showMessage(2, 31, -1, hintSprites[5], -1);
                    return;
                }
                if (milestoneDone[2] && !milestoneDone[3]) {
                    showMessage(3, 33, -1, hintSprites[6], -1);
                    return;
                }
                if (milestoneDone[3] && !milestoneDone[4]) {
                    showMessage(4, 34, -1, hintSprites[6], -1);
                    return;
                }
                // Eating the target restarts levelTicks, and the closing message follows 3 seconds
                // later, worded by whether any damage was dealt.
                if (!milestoneDone[5] && eatenCount > 0) {
                    milestoneDone[5] = true;
                    levelTicks = 0;
                    return;
                }
                if (milestoneDone[5] && !milestoneDone[6] && levelTicks >= 3000) {
                    int textId = 36;
                    if (damageDealt > 0) {
                        textId = 35;
                    }
                    showMessage(6, textId, -1, null, -1);
                    return;
                }
                if (milestoneDone[6]) {
                    phase = 3;
                }
            }
        }
    }

    /**
     * Opens the dialog and marks the slot in milestoneDone for mode 3 or in tipShown otherwise, so
     * the message is not shown again.
     */
    private static void showMessage(int slot, int textId, int arg, Sprite sprite, int extra) {
        DCWind.showDialog(textId, arg, sprite, extra, 0);
        if (mode == 3) {
            milestoneDone[slot] = true;
        } else {
            tipShown[slot] = true;
        }
        dialogActive = true;
    }

    /**
     * Fills window 17 with text 70 when all targets are eaten or 72 when asked by command, enters the pause phase
     * and swaps the commands.
     */
    private static final void showEndPrompt(boolean allTargetsEaten) {
        String text;
        if (allTargetsEaten) {
            text = GameCanvas.getText(70);
        } else {
            text = GameCanvas.getText(72);
        }
        if (DCWind.screens[17] == null) {
            DCWind.screens[17] = new TextWindow();
        }
        DCWind.screens[17].setLayout(2, 1, 1);
        DCWind.screens[17].active = true;
        DCWind.screens[17].addLine(0, 1, text, -1);
        DCWind.screens[17].setSize(GameCanvas.getScreenWidth() * 11 / 12, GameCanvas.getScreenHeight() * 3 / 5);
        DCWind.screens[17].layout();
        phase = 5;
        updateCommands();
    }

    private static void setGameOver() {
        phase = 2;
    }

    public static void setTargetKind(int kind) {
        targetKind = kind;
    }

    // builds a 256-step sine table in 16.16 fixed point by incremental rotation
    public static void initMath() {
        // Starting at angle 0 with cosine 32768, each step rotates by 804 / 32768, about 2π / 256
        // radians; doubling the values gives a peak of 65536, which is 1.0 in 16.16.
        int sine = 0;
        int cosine = 32768;
        sineTable = new int[256];
        for (int i = 0; i < 128; i++) {
            sineTable[i] = sine << 1;
            cosine -= sine * 804 >> 15;
            sine += cosine * 804 >> 15;
        }
        // The second half of the turn is the negation of the first.
        for (int i = 128; i < 256; i++) {
            sineTable[i] = -sineTable[i - 128];
        }
        random = new Random(System.currentTimeMillis());
    }

    /**
     * Estimates the length as max + min * 53 / 128; for 30 and 40 it gives 40 + 12 = 52, against a
     * true 50.
     */
    public static final int approxDistance(int dx, int dy) {
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        int min = Math.min(absX, absY);
        return Math.max(absX, absY) + ((min << 5) + (min << 4) + (min << 2) + min >> 7);
    }

    public static final int sinValue(int angle) {
        return sineTable[angle & 0xff];
    }

    /**
     * A quarter turn, 64 steps, ahead of the sine.
     */
    private static int cosValue(int angle) {
        return sineTable[angle + 64 & 0xff];
    }

    /**
     * bound must be positive.
     */
    public static final int randomInt(int bound) {
        return Math.abs(random.nextInt()) % bound;
    }

    /**
     * Sets up a mode 2 stage: full power with maxRank 4 + stageIndex, capped at 7, the stage
     * clock, the stage's spawn tables and the enemies. Stage 0 also clears the score and shows the
     * intro again.
     */
    private static void startLevel() {
        boostLevel = 0;
        boostTimer = 0;
        powerPoints = 900;
        maxRank = 4 + stageIndex;
        if (maxRank > 7) {
            maxRank = 7;
        }
        // 900 power reaches rank 7 in the table, so updateRank settles on maxRank. The rank is set
        // beforehand, so updateRank sees no change and the body size is measured here.
        currentRank = maxRank;
        speedLevel = baseSpeeds[currentRank];
        updateRank();
        updateBodySize();
        if (stageIndex == 0) {
            totalScore = 0;
            firstRunDone = false;
            introTicks = 0;
        }
        introShown = false;
        objectsDestroyed = 0;
        pulseRadius = -1;
        comboCount = 1;
        regenTimer = 0;
        skipRequested = false;
        orbitCount = 0;
        orbitAngle = 0;
        orbitTimer = 0;
        immunityTimer = 0;
        timeLeft = 1000 * DIFF_TIME[Math.min(stageIndex, DIFF_TIME.length - 1)];
        int index = stageIndex;
        if (index >= spawnChances.length) {
            index = spawnChances.length - 1;
        }
        spawnChance = spawnChances[index];
        enemyTotal = enemyCounts[index];
        damageStep = damageSteps[index];
        popupCount = 0;
        pickupTotal = 0;
        for (int i = 0; i < enemyTotal; i++) {
            spawnEnemy(i);
        }
    }

    /**
     * Picks random pixel positions until one is at least 144 pixels from the player and 60 pixels
     * from every earlier enemy, where 15360 is 60 pixels in 24.8. The enemy starts 50 pixels up
     * and chasing.
     */
    private static void spawnEnemy(int index) {
        boolean retry = true;
        while (retry) {
            retry = false;
            enemyHomeX[index] = enemyX[index] = randomInt(mapWidth * 12) << 8;
            enemyHomeY[index] = enemyY[index] = randomInt(mapHeight * 12) << 8;
            if (approxDistance((enemyX[index] >> 8) - (playerX >> 8), (enemyY[index] >> 8) - (playerY >> 8)) < 144) {
                retry = true;
            }
            for (int i = 0; i < index; i++) {
                if (approxDistance(enemyX[index] - enemyX[i], enemyY[index] - enemyY[i]) < 15360) {
                    retry = true;
                }
            }
        }
        enemyLift[index] = 12800;
        enemyFallTimer[index] = 0;
        enemyStates[index] = 0;
    }

    /**
     * Draws the shock ring as four circles 4 pixels apart, then in mode 2 the bonus popups, which
     * float up a pixel per 100 ms, then active enemies raised by their lift with a shadow below.
     */
    private static void drawEffects(Graphics graphics) {
        int[] colors = {4373969, 7657704, 12843007, 16054503};
        if (pulseRadius >= 0) {
            int half = pulseRadius / 2;
            int spacing = 4;
            for (int i = 0; i < 4; i++) {
                graphics.setColor(colors[i]);
                graphics.drawArc(pulseX - viewX - i * spacing - half, pulseY - viewY - i * spacing - half,
                        pulseRadius + (i * spacing << 1), pulseRadius + (i * spacing << 1), 0, 360);
            }
        }
        if (mode == 2) {
            for (int i = 0; i < popupCount; i++) {
                int x = popupX[i] - viewX;
                int y = popupY[i] - viewY - popupAges[i] / 100;
                digitSprite.setFrame(13);
                digitSprite.draw(graphics, x, y);
                int numberX = x + digitSprite.getWidth();
                digitSprite.setFrame(10);
                digitSprite.draw(graphics, numberX, y);
                numberX += 4;
                int digits = popupValues[i];
                while (digits >= 10) {
                    digits /= 10;
                    numberX += 4;
                }
                drawNumber(graphics, popupValues[i], numberX, y, digitSprite);
            }
        }
        for (int i = 0; i < enemyTotal; i++) {
            if (enemyStates[i] != 4) {
                int x = (enemyX[i] >> 8) - viewX;
                int y = (enemyY[i] >> 8) - viewY;
                if (enemyStates[i] != 1 && enemyStates[i] != 3) {
                    enemyShadowSprite.draw(graphics, x, y - (enemyLift[i] >> 8) + (enemyFallTimer[i] >> 8));
                }
                enemyAnims[enemyFacing[i]].draw(graphics, x, y - (enemyLift[i] >> 8));
            }
        }
    }

    /**
     * Mode 2 pickups show from 1 to 10 seconds of age and blink every 200 ms after 8; enemies
     * chasing or being carried are drawn at ground level with enemySprite.
     */
    private static void drawPickups(Graphics graphics) {
        if (mode == 2) {
            for (int i = 0; i < pickupTotal; i++) {
                if (pickupAges[i] > 1000 && pickupAges[i] < 10000) {
                    int x = pickupCols[i] * 12 - viewX;
                    int y = pickupRows[i] * 12 - viewY;
                    if (pickupAges[i] < 8000 || pickupAges[i] / 200 % 2 == 0) {
                        pickupAnims[pickupKinds[i]].draw(graphics, x, y);
                    }
                }
            }
        }
        for (int i = 0; i < enemyTotal; i++) {
            if (enemyStates[i] == 0 || enemyStates[i] == 3) {
                int x = (enemyX[i] >> 8) - viewX;
                int y = (enemyY[i] >> 8) - viewY;
                enemySprite.draw(graphics, x, y);
            }
        }
    }

    /**
     * Mode 2 timers. In play: tips, stage banner, orbiters, boost, immunity, combo, power
     * regeneration, popups and pickups. In phase 7 the intro scroll, and in phase 6 the tally.
     */
    private static void updateCollectMode(int elapsed) {
        if (phase == 0) {
            if (!dialogActive) {
                if (!tipShown[0] && levelTicks >= 1000) {
                    showMessage(0, 156, -1, null, -1);
                } else if (!tipShown[1] && comboCount >= 2) {
                    showMessage(1, 157, -1, null, -1);
                } else if (!tipShown[2] && pickupTotal > 0) {
                    showMessage(2, 158, -1, null, -1);
                } else if (!tipShown[3] && enemyNearby) {
                    showMessage(3, 159, -1, null, -1);
                }
            }
            if (!introShown) {
                DCWind.showDialog(-1, -1, null, -1, 1);
                String text;
                // Stages 0 and 1 are numbered plainly; later ones as a group and step, stage 6
                // showing 2 and 2.
                if (stageIndex < 2) {
                    text = GameCanvas.format(messageTemplates[3], new String[]{"" + (stageIndex + 1)});
                } else {
                    text = GameCanvas.format(messageTemplates[2],
                            new String[]{"" + ((stageIndex - 2) / 3 + 1), "" + ((stageIndex - 2) % 3 + 1)});
                }
                DCWind.updateDialog(text, false);
                dialogActive = true;
                introShown = true;
            }
            // Every 50 ms orbiters advance 2 steps and hit objects at their own positions, using
            // rank 3 for the eat test.
            orbitTimer += elapsed;
            if (orbitTimer > 50) {
                orbitTimer -= 50;
                orbitAngle += 2;
                if (orbitAngle >= 255) {
                    orbitAngle = 0;
                }
                boolean hit = false;
                if (orbitCount > 0) {
                    int offset = 0;
                    for (int i = 0; i < orbitCount; i++) {
                        if (orbitCount == 2) {
                            offset += 128;
                        }
                        if (orbitCount == 3) {
                            offset += 85;
                        }
                        int angle = (orbitAngle + offset) % 255;
                        if (handleCollisions(elapsed, (playerX >> 8) + (cosValue(angle) * 30 * 12 / 17 >> 16),
                                (playerY >> 8) + (sinValue(angle) * 30 * 12 / 17 >> 16), 3)) {
                            hit = true;
                        }
                    }
                }
                if (hit) {
                    updateRank();
                }
            }
            if (boostLevel > 0) {
                if (boostTimer > 0) {
                    boostTimer -= elapsed;
                } else {
                    boostLevel = 0;
                    if (speedLevel > baseSpeeds[currentRank]) {
                        speedLevel = baseSpeeds[currentRank];
                    }
                }
            }
            if (immunityTimer > 0) {
                immunityTimer -= elapsed;
                if (immunityMark - immunityTimer > 100) {
                    immunityMark = immunityTimer;
                    blinkPhase = (blinkPhase + 1) % 2;
                }
            }
            // The multiplier drops back to 1 once its window runs out.
            comboDecay -= elapsed;
            if (comboDecay < 0) {
                comboCount = 1;
                comboDecay = 0;
            }
            // Power grows by 4 every 200 ms.
            regenTimer += elapsed;
            if (regenTimer > 200) {
                regenTimer -= 200;
                powerPoints += 4;
                updateRank();
            }
            int i = 0;
            // Removes at most one expired popup per frame, shifting the rest down.
            while (i < popupCount) {
                popupAges[i] += elapsed;
                if (popupAges[i] <= 1000) {
                    i++;
                    continue;
                }
                for (int j = i; j < popupCount - 1; j++) {
                    popupValues[j] = popupValues[j + 1];
                    popupX[j] = popupX[j + 1];
                    popupY[j] = popupY[j + 1];
                    popupAges[j] = popupAges[j + 1];
                }
                popupCount--;
                break;
            }
            for (int j = 0; j < pickupAnims.length; j++) {
                pickupAnims[j].update(elapsed);
            }
            for (int j = 0; j < pickupTotal; j++) {
                pickupAges[j] += elapsed;
                if (pickupAges[j] > 1000 && pickupAges[j] < 10000) {
                    int dx = pickupCols[j] * 12 - (playerX >> 8);
                    int dy = pickupRows[j] * 12 - (playerY >> 8);
                    // Collected within 8 pixels in both axes. Kind 0 adds 10 seconds, 1 an orbiter
                    // up to three, 2 a speed boost for 10 seconds, 3 immunity for 10 seconds, and
                    // 4 full power.
                    if (Math.abs(dx) < 8 && Math.abs(dy) < 8) {
                        if (pickupKinds[j] == 0) {
                            timeLeft += 10000;
                        } else if (pickupKinds[j] == 1) {
                            if (orbitCount < 3) {
                                orbitCount++;
                            }
                        } else if (pickupKinds[j] == 2) {
                            boostLevel = 45;
                            boostTimer = 10000;
                        } else if (pickupKinds[j] == 3) {
                            immunityTimer = 10000;
                            immunityMark = 10000;
                        } else if (pickupKinds[j] == 4) {
                            powerPoints = powerLevels[maxRank];
                            updateRank();
                        }
                        for (int k = j; k < pickupTotal - 1; k++) {
                            pickupKinds[k] = pickupKinds[k + 1];
                            pickupCols[k] = pickupCols[k + 1];
                            pickupRows[k] = pickupRows[k + 1];
                            pickupAges[k] = pickupAges[k + 1];
                        }
                        pickupTotal--;
                    }
                }
            }
            return;
        }
        // The intro ends on command 14 or any key.
        if (phase == 7) {
            introTicks += elapsed;
            if (skipRequested || DCWind.anyKeyPressed) {
                firstRunDone = true;
                phase = 0;
                return;
            }
        } else if (phase == 6) {
            // The bonus is added by itself after 2 seconds unless the player closes the tally
            // first.
            if (bonusCountdown >= 50) {
                tallyTimer += elapsed;
                if (tallyTimer > 2000) {
                    totalScore += bonusCountdown;
                    bonusCountdown = 0;
                    DCWind.updateDialog(GameCanvas.format(messageTemplates[1],
                            new String[]{"" + (bonusCountdown / 50), "" + totalScore}), true);
                    dialogActive = true;
                    return;
                }
            } else {
                DCWind.updateDialog(GameCanvas.format(messageTemplates[1], new String[]{"0", "" + totalScore}), false);
                dialogActive = true;
            }
        }
    }

    /**
     * Moves enemies through their states, wakes new ones in modes 0 and 3 as damage builds, and
     * runs the shock ring that costs orbiters or ranks. Distances are measured from the pivot, not
     * from the player.
     */
    private static void updateEnemies(int elapsed) {
        if (mode == 3 || mode == 0) {
            // Each ENEMY_WAKE_DAMAGE total passed wakes the next slot once: past 55 damage slot 0, past
            // 125 slot 1, and so on.
            for (int i = 0; i < ENEMY_WAKE_DAMAGE.length; i++) {
                if (damageDealt > ENEMY_WAKE_DAMAGE[i] && enemyStates[i] == 4) {
                    enemyTotal = i + 1;
                    damageStep = 1;
                    spawnEnemy(i);
                }
            }
        }
        // The ring grows 12 pixels per 128 ms, 24 pixels after 256 ms, and ends past 48; its one
        // hit removes orbiters first, otherwise ranks, never below rank 1, unless the player is
        // immune.
        if (pulseRadius >= 0) {
            pulseTicks += elapsed;
            pulseRadius = pulseTicks * 12 >> 7;
            if (pulseRadius > 48) {
                pulseRadius = -1;
            }
            if (!pulseHit && approxDistance(pulseX - (pivotX >> 8), pulseY - (pivotY >> 8)) <= pulseRadius) {
                pulseHit = true;
                if (immunityTimer <= 0) {
                    if (orbitCount > 0) {
                        orbitCount -= damageStep;
                        if (orbitCount < 0) {
                            orbitCount = 0;
                        }
                    } else {
                        int rank = currentRank - damageStep;
                        if (rank < 1) {
                            rank = 1;
                        }
                        powerPoints = powerLevels[rank];
                        updateRank();
                    }
                }
            }
        }
        for (int i = 0; i < 4; i++) {
            enemyAnims[i].update(elapsed);
        }
        enemyNearby = false;
        for (int i = 0; i < enemyTotal; i++) {
            if (enemyStates[i] != 4) {
                int moveX = 0;
                int moveY = 0;
                int dx = (enemyX[i] >> 8) - (pivotX >> 8);
                int dy = (enemyY[i] >> 8) - (pivotY >> 8);
                if (Math.abs(dx) < 42 && Math.abs(dy) < 42) {
                    enemyNearby = true;
                }
                // An immune player within 14 pixels catches the enemy, which then sinks to the ground.
                if (enemyStates[i] != 3 && immunityTimer > 0 && Math.abs(dx) < 14 && Math.abs(dy) < 14) {
                    enemyStates[i] = 3;
                }
                if (enemyStates[i] == 0) {
                    int pushX = 0;
                    int pushY = 0;
                    // Reaching within 7 pixels of a vulnerable player starts the enemy's fall.
                    if (immunityTimer <= 0 && Math.abs(dx) < 7 && Math.abs(dy) < 7) {
                        enemyStates[i] = 2;
                    }
                    // Beyond 176 pixels the enemy steers by its distance from home instead of from
                    // the pivot.
                    if (Math.abs(dx) + Math.abs(dy) > 176) {
                        dx = enemyX[i] - enemyHomeX[i];
                        dy = enemyY[i] - enemyHomeY[i];
                    }
                    for (int j = 0; j < enemyX.length; j++) {
                        if (i != j && enemyStates[j] == 0) {
                            int sepX = (enemyX[i] >> 8) - (enemyX[j] >> 8);
                            int sepY = (enemyY[i] >> 8) - (enemyY[j] >> 8);
                            // Enemies within 70 pixels push each other apart by 100 / separation,
                            // or 100 when aligned.
                            if (Math.abs(sepX) + Math.abs(sepY) < 70) {
                                if (sepX != 0) {
                                    pushX += 100 / sepX;
                                } else {
                                    pushX = 100;
                                }
                                if (sepY != 0) {
                                    pushY += 100 / sepY;
                                } else {
                                    pushY = 100;
                                }
                            }
                        }
                    }
                    // While the player is immune, chasing enemies flee instead.
                    if (immunityTimer > 0) {
                        moveX = -dx - pushX * 6;
                        moveY = -dy - pushY * 6;
                    } else {
                        moveX = dx - pushX * 6;
                        moveY = dy - pushY * 6;
                    }
                } else if (enemyStates[i] == 2) {
                    // The drop grows 30 units per ms, reaching 35 pixels after about 299 ms;
                    // landing starts a ring and sends the enemy off the map.
                    enemyFallTimer[i] += elapsed * 12 * 250 / 100;
                    if (enemyFallTimer[i] >> 8 >= 35) {
                        pulseRadius = 0;
                        pulseX = enemyX[i] >> 8;
                        pulseY = enemyY[i] >> 8;
                        pulseTicks = 0;
                        pulseHit = false;
                        enemyStates[i] = 1;
                    }
                } else if (enemyStates[i] == 1) {
                    // Heads for the nearer side of the map, then chases again once 100 pixels past
                    // it.
                    if (enemyX[i] >> 8 < mapWidth * 12 / 2) {
                        moveX = 100;
                    } else {
                        moveX = -100;
                    }
                    if (enemyX[i] >> 8 < -100 || enemyX[i] >> 8 > mapWidth * 12 + 100) {
                        enemyStates[i] = 0;
                        enemyFallTimer[i] = 0;
                    }
                } else if (enemyStates[i] == 3) {
                    // Lift falls 3 units per ms, from 50 pixels to the ground in about 4.3
                    // seconds, spinning faster below 25 pixels. At the ground it plays three
                    // sparks and moves 120 pixels off the nearer side.
                    enemyLift[i] -= elapsed * 3;
                    if (enemyLift[i] >> 8 < 25) {
                        enemyFacing[i] = (byte) (timeLeft / 100 % 4);
                    } else {
                        enemyFacing[i] = (byte) (timeLeft / 200 % 4);
                    }
                    if (enemyLift[i] >> 8 <= 0) {
                        for (int k = 0; k < 3; k++) {
                            enemyPositions[k * 2 + 0] = (enemyX[i] >> 8) / 12;
                            enemyPositions[k * 2 + 1] = (enemyY[i] >> 8) / 12;
                            enemyFrames[k].setFrame(0);
                        }
                        markX = (enemyX[i] >> 8) / 12 * 12 + 6;
                        markY = (enemyY[i] >> 8) / 12 * 12 + 6;
                        shadowSprites[0].setFrame(0);
                        if ((enemyX[i] >> 8) / 12 > mapWidth / 2) {
                            enemyX[i] = mapWidth * 12 + 120 << 8;
                        } else {
                            enemyX[i] = -30720;
                        }
                        enemyLift[i] = 12800;
                        enemyStates[i] = 0;
                    }
                }
                if (enemyStates[i] != 2 && enemyStates[i] != 3) {
                    // Moves along each axis whose part exceeds half of the other, or both when
                    // neither does; moveX and moveY point from pivot to enemy, so positive values
                    // move the enemy back.
                    boolean alongX = Math.abs(moveX) > Math.abs(moveY) / 2;
                    boolean alongY = Math.abs(moveY) > Math.abs(moveX) / 2;
                    if (!alongX && !alongY) {
                        alongY = true;
                        alongX = true;
                    }
                    // Step in 24.8 units: 40 ms gives 120, about half a pixel.
                    int step = elapsed * 12 * 25 / 100;
                    if (alongX) {
                        if (moveX < 0) {
                            enemyX[i] += step;
                        } else {
                            enemyX[i] -= step;
                        }
                    }
                    if (alongY) {
                        if (moveY < 0) {
                            enemyY[i] += step;
                        } else {
                            enemyY[i] -= step;
                        }
                    }
                    // Facing follows the signs of the two parts, unchanged when either is zero.
                    if (moveX < 0 && moveY > 0) {
                        enemyFacing[i] = 0;
                    } else if (moveX > 0 && moveY > 0) {
                        enemyFacing[i] = 1;
                    } else if (moveX < 0 && moveY < 0) {
                        enemyFacing[i] = 3;
                    } else if (moveX > 0 && moveY < 0) {
                        enemyFacing[i] = 2;
                    }
                }
            }
        }
    }

    /**
     * When full, drops the oldest popup and puts the new one last.
     */
    private static void addScorePopup(int value, int x, int y) {
        if (popupCount >= 6) {
            for (int i = 0; i < popupCount - 1; i++) {
                popupValues[i] = popupValues[i + 1];
                popupX[i] = popupX[i + 1];
                popupY[i] = popupY[i + 1];
                popupAges[i] = popupAges[i + 1];
            }
            popupValues[5] = value;
            popupX[5] = x;
            popupY[5] = y;
            popupAges[5] = 0;
            return;
        }
        popupValues[popupCount] = value;
        popupX[popupCount] = x;
        popupY[popupCount] = y;
        popupAges[popupCount] = 0;
        popupCount++;
    }

    /**
     * Mode 2 reward for a destroyed object: score, combo, time bonus, stage clear when all targets
     * are gone, and a chance of a pickup at the player's tile.
     */
    private static void onObjectDestroyed(int kind) {
        objectsDestroyed++;
        // Size is half the footprint rounded up: a 2 by 2 object is 2, so it scores 20 times the
        // multiplier.
        int size = objectSizes[kind * 2 + 0] * objectSizes[kind * 2 + 1] + 1 >> 1;
        totalScore += size * 10 * comboCount;
        comboCount++;
        // Later kills in a combo get shorter windows: 5000 ms less 300 per kill, but never below 1
        // second.
        comboWindow = 5000 - comboCount * 300;
        if (comboWindow < 1000) {
            comboWindow = 1000;
        }
        comboDecay = comboWindow;
        // Bonus time shrinks with the stage: size 2 in stage 3 gives 0, raised to the 1 second
        // minimum.
        int bonusSeconds = (size * 1000 - stageIndex * 500) / 1000;
        if (bonusSeconds <= 0) {
            bonusSeconds = 1;
        }
        timeLeft += bonusSeconds * 1000;
        addScorePopup(bonusSeconds, playerX >> 8, playerY >> 8);
        // Clearing every target turns remaining seconds into 50 points each and opens the tally.
        if (objectsDestroyed >= targetCount) {
            phase = 6;
            bonusCountdown = timeLeft / 1000;
            bonusCountdown *= 50;
            tallyTimer = 0;
            DCWind.showDialog(-1, -1, null, -1, 1);
            DCWind.updateDialog(GameCanvas.format(messageTemplates[1],
                    new String[]{"" + (bonusCountdown / 50), "" + totalScore}), true);
            dialogActive = true;
        }
        if (randomInt(100) < spawnChance && pickupTotal < 15) {
            pickupKinds[pickupTotal] = (byte) randomInt(5);
            pickupCols[pickupTotal] = (byte) ((playerX >> 8) / 12);
            pickupRows[pickupTotal] = (byte) ((playerY >> 8) / 12);
            pickupAges[pickupTotal] = 0;
            pickupTotal++;
        }
    }

    public static int getScore() {
        return totalScore;
    }

    /**
     * Clears orbiters, boost and immunity, as update does on leaving a cleared stage.
     */
    public static void resetPowerUps() {
        orbitCount = 0;
        orbitAngle = 0;
        orbitTimer = 0;
        boostLevel = 0;
        boostTimer = 0;
        immunityTimer = 0;
    }
}
