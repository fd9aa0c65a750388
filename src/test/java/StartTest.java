/*
 * Tests the first start's language list and sound question, what the next start keeps of them, and
 * the exit confirmation, reading texts and settings through GameCanvas's static methods.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.After;
import org.junit.Test;

/**
 * Job 1 (start), the language kept for the next start, and Exit, through DCWind in the host.
 */
public class StartTest {

    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    private String leftSoftKey() {
        // The label of commands[0] follows the highlighted language before any language is chosen.
        return ((Command[]) phone.get("GameCanvas.commands"))[0].getLabel();
    }

    @Test
    public void firstStartAsksLanguageThenSoundAndTheNextStartKeepsThem() throws Exception {
        phone = Phone.start();
        phone.waitForScreen(0);
        assertEquals("Select", leftSoftKey());
        // DOWN highlights the second language, and the left key's word changes straight away.
        phone.key(Phone.DOWN);
        phone.waitFor("the highlighted language's word", () -> "Wählen".equals(leftSoftKey()));
        phone.command(0);
        // Yes gives sound level 3, language 1 is kept for the next run, and answering no there
        // leaves level 0 for the run after.
        phone.toMainMenu(2);
        assertEquals("Hauptmenü", phone.text(2));
        assertEquals(3, phone.call("GameCanvas.getSoundLevel"));

        phone = phone.restart();
        phone.waitForScreen(1);
        assertEquals(1, phone.call("GameCanvas.getLanguage"));
        assertEquals(3, phone.call("GameCanvas.getSoundLevel"));
        phone.toMainMenu(7);

        phone = phone.restart();
        phone.waitForScreen(1);
        assertEquals(0, phone.call("GameCanvas.getSoundLevel"));
    }

    @Test
    public void aPresetLanguageSkipsTheList() throws Exception {
        phone = Phone.start("DCWind-Language: de");
        phone.waitForScreen(1);
        assertEquals("Ton einschalten?", phone.text(255).trim());
        // An id of -1 yields null instead of a text.
        assertNull(phone.text(-1));
    }

    @Test
    public void aShortSettingsRecordKeepsTheSoundLevelAndAsksTheLanguage() throws Exception {
        phone = Phone.start();
        phone.waitForScreen(0);
        // A four-byte settings record keeps sound level 1, yet the next start still shows the
        // language list, screen 0.
        phone.call("GameCanvas.saveRecord", "s", new byte[]{0, 0, 0, 1});
        phone = phone.restart();
        phone.waitForScreen(0);
        assertEquals(1, phone.call("GameCanvas.getSoundLevel"));
    }

    @Test
    public void exitAsksAndYesEndsTheMidlet() throws Exception {
        phone = Phone.start("DCWind-Language: en");
        phone.toMainMenu(7);
        // Command 6 asks on screen 3; 7 goes back to the main menu, and 2 ends the MIDlet.
        phone.command(6);
        phone.waitForScreen(3);
        phone.command(7);
        phone.waitForScreen(2);
        phone.command(6);
        phone.waitForScreen(3);
        phone.command(2);
        phone.waitFor("the MIDlet to end", phone::ended);
        assertTrue(phone.ended());
    }
}
