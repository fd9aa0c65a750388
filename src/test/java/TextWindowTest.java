/*
 * Drives the running game through a Phone and checks its text windows by reflection, reading
 * private fields and calling methods by name on the window objects kept in DCWind.screens. Each
 * test first calls toMainMenu, which starts the phone that stop shuts down after the test. The
 * helpers then walk menus by key presses and numbered commands, wait for the expected screen or
 * mode, and compare window state with the game's own texts. The last four tests check wrapping,
 * menu movement, value lines and popup opening directly on single windows.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;

/**
 * The game's windows (TextWindow) through DCWind in the host: every menu screen and its way
 * back, the sound line, a long text page, a dialog in play; then the rules they rest on.
 */
public class TextWindowTest {

    /**
     * Set by toMainMenu at the start of each test and stopped by stop after it.
     */
    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    /**
     * Starts in that language, answers the sound question with no and waits for the main menu.
     */
    private void toMainMenu(String language) throws Exception {
        phone = Phone.start("DCWind-Language: " + language);
        phone.toMainMenu(7);
    }

    private Object window(int screen) {
        // The index is the screen number that waitForScreen and DCWind.currentScreen use.
        return ((Object[]) phone.get("DCWind.screens"))[screen];
    }

    private static Object field(Object window, String name) throws Exception {
        // getDeclaredField sees only fields declared on the window's own class; setAccessible lets
        // private ones be read.
        Field field = window.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(window);
    }

    private static int intField(Object window, String name) throws Exception {
        return ((Integer) field(window, name)).intValue();
    }

    private static Object invoke(Object window, String name, Object... args) throws Exception {
        // Picks the first declared method with that name and argument count, so overloads with
        // equal counts are not told apart; boxed Integer arguments are unboxed for int parameters
        // by reflection.
        for (Method method : window.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                return method.invoke(window, args);
            }
        }
        throw new IllegalArgumentException(name);
    }

    /**
     * Moves the highlight of the current menu down to that line and picks it.
     */
    private void choose(int line) throws Exception {
        Object menu = window(phone.getInt("DCWind.currentScreen"));
        // At most eight DOWN presses; the assertion then fails if the line was never reached, for
        // instance when it is one the menu skips.
        for (int i = 0; i < 8 && intField(menu, "selected") != line; i++) {
            phone.key(Phone.DOWN);
        }
        assertEquals(line, intField(menu, "selected"));
        phone.key(Phone.FIRE);
    }

    private void back(int parent) {
        phone.command(5);
        phone.waitForScreen(parent);
    }

    @Test
    public void everyMenuScreenOpensFromItsItemAndGoesBackToItsParent() throws Exception {
        toMainMenu("en");
        choose(0);
        phone.waitForScreen(26);
        phone.command(7);
        phone.waitForScreen(11);
        choose(3);
        phone.waitForScreen(12);
        phone.command(7);
        phone.waitForScreen(11);
        back(2);
        choose(3);
        phone.waitForScreen(6);
        choose(7);
        phone.waitForScreen(7);
        back(6);
        back(2);
        choose(4);
        phone.waitForScreen(9);
        // Help pages 0 to 2 open screens 13 to 15, so page 1 waits for screen 14.
        for (int page = 0; page < 3; page++) {
            choose(page);
            phone.waitForScreen(13 + page);
            back(9);
        }
        back(2);
        choose(7);
        phone.waitForScreen(16);
        back(2);
        phone.command(6);
        phone.waitForScreen(3);
        phone.command(7);
        phone.waitForScreen(2);
    }

    @Test
    public void theSoundLineChangesTheLevelAndPlaysTheSampleOnce() throws Exception {
        toMainMenu("en");
        choose(3);
        phone.waitForScreen(6);
        assertEquals(4, intField(window(6), "selected"));
        phone.key(Phone.RIGHT);
        phone.key(Phone.RIGHT);
        phone.waitFor("sound level 2", () -> ((Integer) phone.call("GameCanvas.getSoundLevel")).intValue() == 2);
        assertEquals(1, ((int[]) phone.get("DCWind.values"))[2]);
        assertEquals(2, invoke(window(19), "getValue", 4));
    }

    @Test
    public void aLongTextWrapsAndScrolls() throws Exception {
        toMainMenu("de");
        // The help page gets its own text twice over, more than the screen holds.
        Object page = window(13);
        // "\\n" in this source is a backslash followed by n, two characters that wrapText treats
        // as a line break, not a newline character.
        invoke(page, "addLine", 0, 1, phone.text(63) + "\\n" + phone.text(63), -1);
        invoke(page, "setSize", phone.call("GameCanvas.getScreenWidth"), phone.call("GameCanvas.getScreenHeight"));
        choose(4);
        phone.waitForScreen(9);
        choose(0);
        phone.waitForScreen(13);
        assertTrue(((String[][]) field(page, "rows"))[0].length > 6);
        assertTrue(intField(page, "contentHeight") > intField(page, "areaHeight"));
        assertEquals(0, intField(page, "scroll"));
        // One DOWN moves the scroll off zero and one UP brings it back to exactly zero.
        phone.key(Phone.DOWN);
        assertTrue(intField(page, "scroll") > 0);
        phone.key(Phone.UP);
        assertEquals(0, intField(page, "scroll"));
    }

    @Test
    public void aDialogOpensOverTheLevelAndAKeyClosesIt() throws Exception {
        toMainMenu("en");
        choose(0);
        phone.waitForScreen(26);
        phone.command(2);
        phone.waitForMode(12);
        // Progress 512 is the value the popup test reaches once opening has finished.
        phone.waitFor("the first tutorial message", () -> phone.getBoolean("DCWind.overlayActive")
                && phone.getInt("TextWindow.openProgress") == 512);
        String[] rows = ((String[][]) field(window(10), "rows"))[1];
        assertTrue(rows.length > 1);
        String shown = rows[0];
        // Joining rows with single spaces gives back text 18 only if wrapping split it at single
        // spaces and dropped them.
        for (int i = 1; i < rows.length; i++) {
            shown += " " + rows[i];
        }
        assertEquals(phone.text(18), shown);
        phone.key(Phone.FIRE);
        phone.waitFor("the dialog to close", () -> !phone.getBoolean("DCWind.overlayActive"));
        // Mode 12 still holds after the dialog closes, so closing it returns to play.
        assertEquals(12, phone.getInt("DCWind.mode"));
    }

    @Test
    public void textWrapsAtTheWidthAndAtBackslashN() throws Exception {
        toMainMenu("en");
        Object font = phone.get("TextWindow.font");
        // The width fits "ab cd" exactly, so "ab cd ef" breaks before "ef" and "\\n\\n" leaves an
        // empty row before "gh".
        int width = ((Integer) font.getClass().getMethod("stringWidth", String.class).invoke(font, "ab cd")).intValue();
        assertArrayEquals(new String[]{"ab cd", "ef", "", "gh"},
                (String[]) phone.call("TextWindow.wrapText", "ab cd ef\\n\\ngh", font, width));
        // One pixel narrower, "ab cd" no longer fits, and the double space gives no empty row.
        assertArrayEquals(new String[]{"ab", "cd"}, (String[]) phone.call("TextWindow.wrapText", "ab  cd", font, width - 1));
        int narrow = ((Integer) font.getClass().getMethod("stringWidth", String.class).invoke(font, "abc")).intValue();
        // A word wider than the width is cut into pieces: "abcdefg" at the width of "abc" gives
        // "abc", "def", "g".
        assertArrayEquals(new String[]{"abc", "def", "g"}, (String[]) phone.call("TextWindow.wrapText", "abcdefg", font, narrow));
    }

    @Test
    public void movingPastTheLastLineComesRoundAndSkipsMissingLines() throws Exception {
        toMainMenu("en");
        Object menu = window(2);
        assertEquals(0, intField(menu, "selected"));
        phone.key(Phone.UP);
        assertEquals(7, intField(menu, "selected"));
        phone.key(Phone.DOWN);
        assertEquals(0, intField(menu, "selected"));
        phone.key(Phone.DOWN);
        assertEquals(2, intField(menu, "selected"));
        phone.key(Phone.UP);
        assertEquals(0, intField(menu, "selected"));
    }

    @Test
    public void aValueLineStopsAtItsEndsAndFireStepsItRound() throws Exception {
        toMainMenu("en");
        choose(3);
        phone.waitForScreen(6);
        // LEFT at the lowest level leaves both the stored value and the sound level at 0.
        phone.key(Phone.LEFT);
        assertEquals(0, ((int[]) phone.get("DCWind.values"))[2]);
        assertEquals(0, phone.call("GameCanvas.getSoundLevel"));
        // Seven RIGHT presses reach level 5, which the later wait shows as the top.
        for (int i = 0; i < 7; i++) {
            phone.key(Phone.RIGHT);
        }
        phone.waitFor("sound level 5", () -> ((Integer) phone.call("GameCanvas.getSoundLevel")).intValue() == 5);
        // FIRE steps the level round from 5 to 0 and keeps screen 6 open.
        phone.key(Phone.FIRE);
        phone.waitFor("sound level 0", () -> ((Integer) phone.call("GameCanvas.getSoundLevel")).intValue() == 0);
        assertEquals(6, phone.getInt("DCWind.currentScreen"));
    }

    @Test
    public void aPopupIgnoresKeysUntilItIsOpen() throws Exception {
        toMainMenu("en");
        // Makes a new window of the screens array's element type through its no-argument
        // constructor; it is not put into that array.
        Object popup = phone.get("DCWind.screens").getClass().getComponentType().newInstance();
        invoke(popup, "setLayout", 2, 1, 0);
        invoke(popup, "addLine", 0, 1, phone.text(63), -1);
        invoke(popup, "setSize", 120, 40);
        popup.getClass().getField("active").setBoolean(popup, true);
        invoke(popup, "layout");
        // The opening progress starts at 0, before any update.
        assertEquals(0, phone.getInt("TextWindow.openProgress"));
        invoke(popup, "keyEvent", Phone.DOWN, 0);
        invoke(popup, "keyEvent", 1, 3);
        // Keys sent while the popup is still opening leave the scroll at 0, and update returns
        // null.
        assertNull(invoke(popup, "update", 100));
        assertEquals(0, intField(popup, "scroll"));
        assertTrue(phone.getInt("TextWindow.openProgress") < 512);
        // Updates of 100 and then 200 bring the progress to the full 512.
        invoke(popup, "update", 200);
        assertEquals(512, phone.getInt("TextWindow.openProgress"));
        invoke(popup, "keyEvent", Phone.DOWN, 0);
        invoke(popup, "keyEvent", 1, 3);
        assertTrue(intField(popup, "scroll") > 0);
        // Once open, the same keys scroll the popup, and update returns {0, 1}.
        assertArrayEquals(new int[]{0, 1}, (int[]) invoke(popup, "update", 0));
        // The popup was never made the game's overlay, so that flag stays false.
        assertFalse(phone.getBoolean("DCWind.overlayActive"));
    }
}
