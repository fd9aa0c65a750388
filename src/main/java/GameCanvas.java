import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The phone's side of the game, all static: the screen (an lcdui Canvas held here, since the
 * static getGameAction cannot sit on a Canvas subclass), texts by id in the chosen language, soft
 * commands, images, resources, sound, records and the application properties.
 * Resources live under /res/ named by id: ID.png images, ID.bin data, ID.wav sounds, and one
 * text file per language listed in languages.txt.
 */
public final class GameCanvas {

    /**
     * Application (JAD) property names by the index the game asks for: 3 the online score
     * address, 5 the more-games address, 7 a preset language code.
     */
    private static final String[] PROPERTIES = {null, null, null, "DCWind-Score-URL", null, "DCWind-More-URL", null,
        "DCWind-Language"};

    static Canvas canvas;

    private static GameMIDlet midlet;

    private static String[][] languages;

    private static String[] languageCodes;

    private static int language;

    private static String[] texts = new String[0];

    private static int soundLevel;

    private static Player player;

    /**
     * Per command id: the lcdui command shown for it, its text id and its priority.
     */
    static Command[] commands = new Command[128];

    private static int[] commandTexts = new int[128];

    private static String[] commandLabels = new String[128];

    private static int[] commandPriorities = new int[128];

    private static Vector shown = new Vector();

    private GameCanvas() {
    }

    /**
     * Makes the canvas and the language list, and takes a language preset by property 7.
     */
    static void init(GameMIDlet owner) {
        midlet = owner;
        canvas = new Screen();
        getLanguages();
        String preset = getProperty(7);
        int chosen = 0;
        for (int i = 0; i < languageCodes.length; i++) {
            if (languageCodes[i].equals(preset)) {
                chosen = i;
            }
        }
        setLanguage(chosen);
    }

    public static int getScreenWidth() {
        return canvas.getWidth();
    }

    public static int getScreenHeight() {
        return canvas.getHeight();
    }

    /**
     * Digit key codes stay as they are; the phone's fire and direction keys become the digit
     * codes 53, 50, 56, 52 and 54. Any other code is returned unchanged.
     */
    public static int getGameAction(int key) {
        if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9 || canvas == null) {
            return key;
        }
        int action = 0;
        try {
            action = canvas.getGameAction(key);
        } catch (IllegalArgumentException e) {
        }
        switch (action) {
            case Canvas.FIRE:
                return Canvas.KEY_NUM5;
            case Canvas.UP:
                return Canvas.KEY_NUM2;
            case Canvas.DOWN:
                return Canvas.KEY_NUM8;
            case Canvas.LEFT:
                return Canvas.KEY_NUM4;
            case Canvas.RIGHT:
                return Canvas.KEY_NUM6;
        }
        return key;
    }

    /**
     * The text with that id in the current language; null for -1 or an id without text.
     */
    public static String getText(int id) {
        if (id < 0 || id >= texts.length) {
            return null;
        }
        return texts[id];
    }

    /**
     * Replaces {0}, {1}, ... in template with the arguments.
     */
    public static String format(String template, String[] args) {
        StringBuffer out = new StringBuffer();
        int i = 0;
        while (i < template.length()) {
            char ch = template.charAt(i);
            int end = template.indexOf('}', i);
            if (ch == '{' && end > i + 1) {
                try {
                    out.append(args[Integer.parseInt(template.substring(i + 1, end))]);
                    i = end + 1;
                    continue;
                } catch (RuntimeException e) {
                }
            }
            out.append(ch);
            i++;
        }
        return out.toString();
    }

    /**
     * One row per language from languages.txt: [0] its name, [1] its word for the select command.
     */
    public static String[][] getLanguages() {
        if (languages == null) {
            Vector rows = readLines("/res/languages.txt");
            languages = new String[rows.size()][];
            languageCodes = new String[rows.size()];
            for (int i = 0; i < languages.length; i++) {
                String row = (String) rows.elementAt(i);
                int first = row.indexOf('|');
                int second = row.indexOf('|', first + 1);
                languageCodes[i] = row.substring(0, first);
                languages[i] = new String[]{row.substring(first + 1, second), row.substring(second + 1)};
            }
        }
        return languages;
    }

    /**
     * Chooses a language row and loads its texts, lines of the form ID=text.
     */
    public static void setLanguage(int index) {
        getLanguages();
        if (index < 0 || index >= languageCodes.length) {
            index = 0;
        }
        language = index;
        Vector lines = readLines("/res/texts_" + languageCodes[index] + ".txt");
        String[] table = new String[0];
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int eq = line.indexOf('=');
            if (eq > 0) {
                int id = Integer.parseInt(line.substring(0, eq).trim());
                if (id >= table.length) {
                    String[] grown = new String[id + 1];
                    System.arraycopy(table, 0, grown, 0, table.length);
                    table = grown;
                }
                table[id] = line.substring(eq + 1);
            }
        }
        texts = table;
    }

    public static int getLanguage() {
        return language;
    }

    /**
     * The lines of a UTF-8 text resource, without empty lines and lines starting with #.
     */
    private static Vector readLines(String name) {
        Vector lines = new Vector();
        InputStream in = GameCanvas.class.getResourceAsStream(name);
        if (in == null) {
            return lines;
        }
        try {
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int ch;
            do {
                ch = reader.read();
                if (ch == '\n' || ch == -1) {
                    String text = line.toString();
                    if (text.length() > 0 && text.charAt(text.length() - 1) == '\r') {
                        text = text.substring(0, text.length() - 1);
                    }
                    if (text.length() > 0 && text.charAt(0) != '#') {
                        lines.addElement(text);
                    }
                    line.setLength(0);
                } else {
                    line.append((char) ch);
                }
            } while (ch != -1);
            reader.close();
        } catch (IOException e) {
        }
        return lines;
    }

    /**
     * Defines soft command id: its label text, an icon and its priority.
     * The host's soft keys show labels only, so the icon is not kept.
     */
    public static void registerCommand(int id, int textId, Image icon, int priority) {
        commandTexts[id] = textId;
        commandLabels[id] = null;
        commandPriorities[id] = priority;
    }

    /**
     * Gives command id another label, also where it is shown now.
     */
    public static void setCommandLabel(int id, String label) {
        commandLabels[id] = label;
        for (int i = 0; i < shown.size(); i++) {
            int[] entry = (int[]) shown.elementAt(i);
            if (entry[0] == id) {
                canvas.removeCommand(commands[id]);
                commands[id] = makeCommand(id, entry[1]);
                canvas.addCommand(commands[id]);
            }
        }
    }

    /**
     * Shows command id on a soft key: side 0 the left one, 1 the right one. Its choice reaches
     * the game as keyEvent(id, 3).
     */
    public static void addCommand(int id, int side) {
        commands[id] = makeCommand(id, side);
        shown.addElement(new int[]{id, side});
        canvas.addCommand(commands[id]);
    }

    private static Command makeCommand(int id, int side) {
        String label = commandLabels[id];
        if (label == null) {
            label = getText(commandTexts[id]);
        }
        if (label == null) {
            label = "" + id;
        }
        // The host puts BACK commands on the left soft key and OK commands on the right one.
        return new Command(label, side == 0 ? Command.BACK : Command.OK, commandPriorities[id]);
    }

    public static void clearCommands() {
        for (int i = 0; i < shown.size(); i++) {
            canvas.removeCommand(commands[((int[]) shown.elementAt(i))[0]]);
        }
        shown.removeAllElements();
    }

    public static Image loadImage(int id) {
        try {
            return Image.createImage("/res/" + id + ".png");
        } catch (IOException e) {
            return null;
        }
    }

    public static DataInputStream openResource(int id) {
        InputStream in = GameCanvas.class.getResourceAsStream("/res/" + id + ".bin");
        return in == null ? null : new DataInputStream(in);
    }

    public static int getSoundLevel() {
        return soundLevel;
    }

    public static void setSoundLevel(int level) {
        soundLevel = level;
    }

    /**
     * Plays sound id at the sound level, loops -1 for ever; nothing at level 0.
     */
    public static void playSound(int id, int loops) {
        stopSound();
        if (soundLevel == 0) {
            return;
        }
        try {
            InputStream in = GameCanvas.class.getResourceAsStream("/res/" + id + ".wav");
            player = Manager.createPlayer(in, "audio/x-wav");
            player.realize();
            player.setLoopCount(loops);
            VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
            if (volume != null) {
                volume.setLevel(Math.min(100, soundLevel * 20));
            }
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    public static void stopSound() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
            player.close();
            player = null;
        }
    }

    /**
     * The first record of the named record store, or null when there is none.
     */
    public static byte[] loadRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                return store.getNumRecords() > 0 ? store.getRecord(1) : null;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static void saveRecord(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * An application property by index, or null.
     */
    public static String getProperty(int index) {
        if (midlet == null || index < 0 || index >= PROPERTIES.length || PROPERTIES[index] == null) {
            return null;
        }
        String value = midlet.getAppProperty(PROPERTIES[index]);
        return value == null || value.trim().length() == 0 ? null : value.trim();
    }

    public static HighScores createHighScores() {
        return new HighScores();
    }

    /**
     * Paints the game at once, so a progress bar shows while a load runs.
     */
    public static void repaintNow() {
        canvas.repaint();
        canvas.serviceRepaints();
    }

    /**
     * The lcdui screen: paints through the MIDlet and hands keys, commands and visibility to it.
     */
    private static final class Screen extends Canvas implements CommandListener {

        Screen() {
            setCommandListener(this);
        }

        protected void paint(Graphics g) {
            midlet.paint(g);
        }

        protected void keyPressed(int key) {
            midlet.postEvent(key, 0);
        }

        protected void keyReleased(int key) {
            midlet.postEvent(key, 1);
        }

        protected void showNotify() {
            midlet.setHidden(false);
        }

        protected void hideNotify() {
            midlet.setHidden(true);
        }

        public void commandAction(Command c, Displayable d) {
            for (int i = 0; i < commands.length; i++) {
                if (commands[i] == c) {
                    midlet.postEvent(i, 3);
                }
            }
        }
    }
}
