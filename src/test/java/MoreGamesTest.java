import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

/**
 * Job 11 (more games, mode 8) through DCWind in the host, which logs the address handed to it
 * and answers that the game may run on.
 */
public class MoreGamesTest {

    private static final String ADDRESS = "http://127.0.0.1/games";

    /**
     * The host's info messages; platformRequest logs one per address.
     */
    private static final List<String> messages = new Vector<String>();

    private Phone phone;

    @BeforeClass
    public static void listen() {
        Message.addListener((level, title, text, error) -> messages.add(text));
    }

    @After
    public void stop() {
        phone.stop();
    }

    /**
     * Moves from Play to the fifth main menu item and chooses it.
     */
    private void chooseFifthItem() {
        for (int i = 0; i < 4; i++) {
            phone.key(Phone.DOWN);
        }
        phone.key(Phone.FIRE);
    }

    private int requests() {
        int count = 0;
        for (String text : messages) {
            if (text.endsWith(ADDRESS)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void yesHandsTheAddressToThePhoneAndBackComesBack() throws Exception {
        phone = Phone.start("DCWind-Language: en", "DCWind-More-URL: " + ADDRESS);
        phone.toMainMenu(7);
        chooseFifthItem();
        phone.waitForMode(8);
        phone.command(2);
        phone.waitForScreen(2);
        phone.waitFor("the host to log the address", () -> requests() == 1);

        phone.key(Phone.FIRE);
        phone.waitForMode(8);
        phone.command(5);
        phone.waitForScreen(2);
        assertEquals(1, requests());
    }

    @Test
    public void withoutTheAddressTheItemIsAbsent() throws Exception {
        phone = Phone.start("DCWind-Language: en");
        phone.toMainMenu(7);
        chooseFifthItem();
        phone.waitForScreen(16);
    }
}
