import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The campaign: its levels, the map the player chooses them on (DCWind's mode 4) and the progress
 * kept between starts. A level is a stage of GameWorld's level file, a target kind that can only
 * be eaten at the rank the level allows, that rank, and how many targets the stage holds. Eating
 * all targets of the newest open level opens the next one; finishing the last one sets
 * allLevelsUnlocked, which lets GameWorld allow the top rank everywhere.
 * DCWind drives the map: keyEvent, update (1 open the map's menu, 2 start the chosen level, 3
 * enter the map again), paint, and the entry calls loadAssets, setPaused, start, updateCommands.
 */
public final class GameProgress {

    /**
     * Per level: stage id in the level file, target kind, the rank the level allows, and the
     * number of targets in the stage. Each target's class is listed in GameWorld.kindGroups at
     * exactly that rank, so the player must grow to the level's top rank before eating it.
     */
    private static final int[][] LEVELS = {
        {4, GameWorld.TILE_WALL, 2, 3},
        {5, GameWorld.TILE_DOOR, 3, 3},
        {6, GameWorld.TILE_CRATE, 4, 3},
        {7, GameWorld.TILE_SAND, 5, 3},
        {8, GameWorld.TILE_REED, 6, 3}
    };

    /**
     * Node centres on the map in percent of the map area, one per level, so the path zigzags from
     * left to right on any screen size.
     */
    private static final int[] NODE_X = {12, 31, 50, 69, 88};
    private static final int[] NODE_Y = {78, 22, 78, 22, 78};

    /**
     * Map states. The opening runs while timer counts to OPENING_TIME and moves the marker from
     * the level played last to the one now selected; the briefing is the dialog before a level
     * starts, during which the map music is off (DCWind.updateMusic checks for state 10).
     */
    private static final int STATE_OPENING = 0;
    private static final int STATE_CHOOSING = 1;
    private static final int STATE_BRIEFING = 10;

    private static final int OPENING_TIME = 2000;

    /**
     * What update hands DCWind: open the map's menu, start the selected level, enter the map
     * again.
     */
    private static final int REQUEST_MENU = 1;
    private static final int REQUEST_START = 2;
    private static final int REQUEST_RELOAD = 3;

    /**
     * Messages waiting for the next time the map is shown.
     */
    private static final int MESSAGE_NONE = 0;
    private static final int MESSAGE_OPENED = 1;
    private static final int MESSAGE_ALL_DONE = 2;

    private static final String RECORD_NAME = "progress";

    private static final int MAP_COLOR = 0x3f7f3a;
    private static final int PATH_OPEN = 0xe8d890;
    private static final int PATH_LOCKED = 0x5a5a5a;
    private static final int NODE_DONE = 0xffd020;
    private static final int NODE_OPEN = 0xffffff;
    private static final int NODE_LOCKED = 0x8a8a8a;
    private static final int SELECTION_COLOR = 0xe02020;
    private static final int MARKER_COLOR = 0xc0e8ff;
    private static final int NODE_RADIUS = 8;

    /**
     * STATE_OPENING, STATE_CHOOSING or STATE_BRIEFING.
     */
    public static int state;

    /**
     * Set while the map's menu (screen 4) is over the map; savedState is the state to go back to.
     * DCWind.goBack sets both itself when the game loses focus.
     */
    public static boolean paused;

    public static int savedState;

    /**
     * Cleared by DCWind whenever the map is entered without an overlay, set again when it reopens
     * one on resume: whether a dialog was shown during this visit of the map.
     */
    public static boolean dialogShown;

    /**
     * True while one of the map's dialogs is on DCWind's screen 10. Keys reach keyEvent only once
     * screen 10 is gone, so a key arriving while this is set is the one that closed the dialog.
     */
    public static boolean dialogOpen;

    /**
     * Time into the opening in ms; DCWind keeps counting it under a dialog, so the marker's move
     * finishes behind the message shown on arrival.
     */
    public static int timer;

    /**
     * The panel under the map describing the selected level.
     */
    public static TextWindow window = new TextWindow();

    /**
     * Makes any key press close the map's dialogs, not only fire and command 1.
     */
    public static boolean anyKeyCloses;

    /**
     * Campaign levels played, counted by GameWorld and DCWind once per level started from here.
     */
    public static int levelsPlayed;

    /**
     * Set once the last level is finished; GameWorld then allows rank 7 in every level.
     */
    public static boolean allLevelsUnlocked;

    /**
     * How many levels are open, from 1 to LEVELS.length; the newest open one is the one to finish
     * next.
     */
    private static int openLevels = 1;

    private static int selected;

    /**
     * The level the marker starts from in the opening.
     */
    private static int fromLevel;

    private static int request;

    private static int message;

    /**
     * Set when a level is started from the map, so only that level's end counts as a result.
     */
    private static boolean playing;

    /**
     * Ms the map has run, for the marker's bobbing and the blinking of a new level.
     */
    private static int clock;

    private static String titleText;

    private static String playedText;

    /**
     * Which text the next level start shows: 1 for level 1 while it is not finished (text 41), 2
     * for a newly opened level (text 47), 0 for a level played again (text 173).
     */
    public static int getLaunchState() {
        if (isDone(selected)) {
            return 0;
        }
        if (selected == 0) {
            return 1;
        }
        return 2;
    }

    /**
     * The highest rank the selected level allows.
     */
    public static int getMaxRank() {
        return LEVELS[selected][2];
    }

    public static int getTargetKind() {
        return LEVELS[selected][1];
    }

    public static int getStageId() {
        return LEVELS[selected][0];
    }

    /**
     * A level is done once a later one is open, or for the last one once all are unlocked.
     */
    private static boolean isDone(int level) {
        return level < openLevels - 1 || allLevelsUnlocked;
    }

    public static void keyEvent(int key, int type) {
        int action = GameCanvas.getGameAction(key);
        if (dialogOpen) {
            closeDialog(type == 0 && action == 53 || type == 3);
            return;
        }
        if (type == 0) {
            if (action == 52 || action == 50) {
                select(selected - 1);
            } else if (action == 54 || action == 56) {
                select(selected + 1);
            } else if (action == 53) {
                showBriefing();
            }
        } else if (type == 3) {
            if (key == 9) {
                request = REQUEST_MENU;
            } else if (key == 12) {
                showBriefing();
            }
        }
    }

    /**
     * Moves the selection within the open levels, ending the opening early.
     */
    private static void select(int level) {
        finishOpening();
        if (level >= 0 && level < openLevels) {
            selected = level;
            fromLevel = level;
            updateWindow();
        }
    }

    private static void finishOpening() {
        timer = OPENING_TIME;
        fromLevel = selected;
        state = STATE_CHOOSING;
    }

    /**
     * Shows what the selected level asks for before it starts. The map music stops for it, as
     * DCWind.updateMusic plays none in the briefing state.
     */
    private static void showBriefing() {
        finishOpening();
        state = STATE_BRIEFING;
        DCWind.updateMusic();
        showDialog(205, levelText(selected));
    }

    /**
     * Opens screen 10 with a text line and, if buttonId is not -1, a button line. Any key closes
     * it, so keyEvent can tell by the key whether the player goes on or backs out.
     */
    private static void showDialog(int buttonId, String text) {
        DCWind.showDialog(-1, -1, null, buttonId, 0);
        DCWind.updateDialog(text, false);
        anyKeyCloses = true;
        dialogOpen = true;
        dialogShown = true;
    }

    /**
     * Called for the key that closed a dialog. In the briefing fire or a command starts the level
     * and any other key goes back to the map, entered again so its music plays.
     */
    private static void closeDialog(boolean confirmed) {
        dialogOpen = false;
        anyKeyCloses = false;
        if (state == STATE_BRIEFING) {
            if (confirmed) {
                request = REQUEST_START;
            } else {
                request = REQUEST_RELOAD;
            }
        }
        updateCommands();
    }

    public static int update(int elapsed) {
        clock += elapsed;
        if (timer < OPENING_TIME) {
            timer += elapsed;
        }
        window.update(elapsed);
        if (state == STATE_OPENING && timer >= OPENING_TIME) {
            finishOpening();
        }
        int result = request;
        request = 0;
        if (result == REQUEST_MENU) {
            setPaused(true);
        } else if (result == REQUEST_START) {
            // A new level counts once more in levelsPlayed.
            GameWorld.levelCounted = false;
            playing = true;
        }
        return result;
    }

    public static void paint(Graphics g) {
        int width = GameCanvas.getScreenWidth();
        int height = GameCanvas.getScreenHeight();
        Font font = TextWindow.font;
        int lineHeight = font.getHeight();
        int panelY = height - panelHeight(height);
        int top = lineHeight + 4 + NODE_RADIUS;
        int areaHeight = panelY - NODE_RADIUS - 4 - top;
        g.setClip(0, 0, width, height);
        g.setColor(MAP_COLOR);
        g.fillRect(0, 0, width, height);
        g.setFont(font);
        g.setColor(0xffffff);
        g.drawString(titleText, 4, 2, Graphics.TOP | Graphics.LEFT);
        g.drawString(GameCanvas.format(playedText, new String[]{"" + levelsPlayed}), width - 4, 2,
                Graphics.TOP | Graphics.RIGHT);
        for (int i = 1; i < LEVELS.length; i++) {
            g.setColor(i < openLevels ? PATH_OPEN : PATH_LOCKED);
            int x1 = width * NODE_X[i - 1] / 100;
            int y1 = top + areaHeight * NODE_Y[i - 1] / 100;
            int x2 = width * NODE_X[i] / 100;
            int y2 = top + areaHeight * NODE_Y[i] / 100;
            for (int d = -1; d <= 1; d++) {
                g.drawLine(x1 + d, y1, x2 + d, y2);
            }
        }
        for (int i = 0; i < LEVELS.length; i++) {
            int x = width * NODE_X[i] / 100;
            int y = top + areaHeight * NODE_Y[i] / 100;
            int color = NODE_LOCKED;
            // A level opened by the last result blinks while the marker travels to it.
            boolean blinking = state == STATE_OPENING && i == selected && fromLevel != selected && timer / 250 % 2 == 0;
            if (i < openLevels && !blinking) {
                color = isDone(i) ? NODE_DONE : NODE_OPEN;
            }
            g.setColor(color);
            g.fillArc(x - NODE_RADIUS, y - NODE_RADIUS, NODE_RADIUS * 2, NODE_RADIUS * 2, 0, 360);
            g.setColor(0);
            g.drawArc(x - NODE_RADIUS, y - NODE_RADIUS, NODE_RADIUS * 2, NODE_RADIUS * 2, 0, 360);
            g.drawString("" + (i + 1), x, y - (lineHeight >> 1), Graphics.TOP | Graphics.HCENTER);
            if (i == selected) {
                g.setColor(SELECTION_COLOR);
                g.drawArc(x - NODE_RADIUS - 3, y - NODE_RADIUS - 3, NODE_RADIUS * 2 + 6, NODE_RADIUS * 2 + 6, 0, 360);
            }
        }
        // The marker, a small whirl, hovers over the selected level; in the opening it travels
        // there from the level played last.
        int progress = Math.min(timer, OPENING_TIME);
        int fromX = width * NODE_X[fromLevel] / 100;
        int fromY = top + areaHeight * NODE_Y[fromLevel] / 100;
        int toX = width * NODE_X[selected] / 100;
        int toY = top + areaHeight * NODE_Y[selected] / 100;
        int markerX = fromX + (toX - fromX) * progress / OPENING_TIME;
        int markerY = fromY + (toY - fromY) * progress / OPENING_TIME - NODE_RADIUS - 9 - clock / 150 % 3;
        int angle = clock / 4 % 360;
        g.setColor(MARKER_COLOR);
        g.fillArc(markerX - 6, markerY - 6, 12, 12, angle, 240);
        g.setColor(0);
        g.drawArc(markerX - 6, markerY - 6, 12, 12, angle, 240);
        g.drawArc(markerX - 3, markerY - 3, 6, 6, angle + 180, 240);
        window.paint(g, 0, panelY);
    }

    private static int panelHeight(int height) {
        return height / 3;
    }

    /**
     * Entering the map afresh: it opens with the marker's move and no request pending.
     */
    public static boolean loadAssets() {
        if (DCWind.runStep(50)) {
            return false;
        }
        state = STATE_OPENING;
        timer = 0;
        paused = false;
        request = 0;
        updateWindow();
        return !DCWind.runStep(100);
    }

    /**
     * Pausing remembers the state; resuming returns to it.
     */
    public static void setPaused(boolean pause) {
        if (pause && !paused) {
            savedState = state;
        } else if (!pause && paused) {
            state = savedState;
        }
        paused = pause;
    }

    /**
     * Runs on every entry to the map, fresh or resumed; a message left by the last result is shown
     * once.
     */
    public static void start() {
        updateWindow();
        if (message != MESSAGE_NONE && !dialogShown) {
            if (message == MESSAGE_OPENED) {
                showDialog(-1, GameCanvas.format(GameCanvas.getText(206), new String[]{"" + (selected + 1),
                        "" + LEVELS[selected][2]}));
            } else {
                showDialog(-1, GameCanvas.getText(207));
            }
            message = MESSAGE_NONE;
        }
    }

    /**
     * Command 1 closes an open dialog; otherwise command 9 opens the map's menu and command 12
     * starts the selected level.
     */
    public static void updateCommands() {
        GameCanvas.clearCommands();
        if (dialogOpen) {
            GameCanvas.addCommand(1, 0);
        } else {
            GameCanvas.addCommand(9, 0);
            GameCanvas.addCommand(12, 1);
        }
    }

    /**
     * Takes the objects eaten whole in the level just ended (packed object words, kind in bits 8 to
     * 15). Only a level started from the map counts: when all its targets were eaten and it was the
     * newest open level, the next one opens and becomes selected, or after the last one every
     * level is unlocked. Any end of such a level saves the progress.
     */
    public static void applyResult(int[] events) {
        if (!playing) {
            return;
        }
        playing = false;
        fromLevel = selected;
        int eaten = 0;
        for (int i = 0; i < events.length; i++) {
            if ((events[i] >> 8 & 0xff) == LEVELS[selected][1]) {
                eaten++;
            }
        }
        if (eaten >= LEVELS[selected][3] && !isDone(selected)) {
            if (selected + 1 < LEVELS.length) {
                openLevels++;
                selected++;
                message = MESSAGE_OPENED;
            } else {
                allLevelsUnlocked = true;
                message = MESSAGE_ALL_DONE;
            }
        }
        saveProgress();
    }

    public static void resetProgress() {
        openLevels = 1;
        allLevelsUnlocked = false;
        levelsPlayed = 0;
        selected = 0;
        fromLevel = 0;
        message = MESSAGE_NONE;
    }

    /**
     * Record layout, ints: open levels, all levels unlocked as 1 or 0, levels played.
     */
    public static void saveProgress() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(openLevels);
            out.writeInt(allLevelsUnlocked ? 1 : 0);
            out.writeInt(levelsPlayed);
        } catch (Exception e) {
        }
        GameCanvas.saveRecord(RECORD_NAME, bytes.toByteArray());
    }

    /**
     * A missing record keeps the progress as it is; a short one keeps what was read before it
     * ended. The selection starts at the newest open level.
     */
    public static void loadProgress() {
        byte[] data = GameCanvas.loadRecord(RECORD_NAME);
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                openLevels = Math.max(1, Math.min(in.readInt(), LEVELS.length));
                allLevelsUnlocked = in.readInt() == 1;
                levelsPlayed = in.readInt();
            } catch (Exception e) {
            }
        }
        selected = openLevels - 1;
        fromLevel = selected;
    }

    public static void init() {
        window = new TextWindow();
        initStrings();
    }

    /**
     * Reads the map's texts again, after a change of language.
     */
    public static void initStrings() {
        titleText = GameCanvas.getText(200);
        playedText = GameCanvas.getText(208);
        updateWindow();
    }

    /**
     * The panel shows the selected level's rank and targets, and whether it is done.
     */
    private static void updateWindow() {
        String text = levelText(selected);
        if (isDone(selected)) {
            text = text + "\\n" + GameCanvas.getText(201);
        }
        window.setLayout(1, 1, 0);
        window.addLine(0, 1, text, -1);
        window.setSize(GameCanvas.getScreenWidth(), panelHeight(GameCanvas.getScreenHeight()));
        window.active = true;
        window.layout();
    }

    private static String levelText(int level) {
        return GameCanvas.format(GameCanvas.getText(204), new String[]{"" + (level + 1), "" + LEVELS[level][2],
                "" + LEVELS[level][3]});
    }
}
