/*
 * Checks DCWind's high-score table and its online score reporting through the Phone harness.
 * playScoreGame plays a score game to its final dialog and overwrites GameWorld.totalScore before
 * that dialog closes, then returns to the main menu. openHighScores enters mode 7 and returns
 * DCWind's dialog, whose private fields are read by reflection. When a score URL is wanted,
 * startServer launches stubs/ScoreServer.java as a separate java process, and the @After hook
 * destroys that process.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/**
 * Job 10 (high scores, mode 7) through DCWind in the host: the score game's table, kept across
 * starts, and the online points sent to the stand-in score server of stubs/.
 */
public class HighScoresTest {

    private Phone phone;

    /**
     * This stays null unless startServer ran, so stop() destroys a server process only for the
     * test that started one.
     */
    private Process server;

    @After
    public void stop() {
        phone.stop();
        if (server != null) {
            server.destroy();
        }
    }

    /**
     * From the main menu: play a score game (the first time through the prompt of screen 26),
     * run out its clock and, while its final score shows, make that score the given one, the
     * value DCWind stores once the dialog is closed; back to the main menu.
     */
    private void playScoreGame(int score) {
        phone.key(Phone.FIRE);
        phone.waitFor("the play prompt or menu", () -> {
            int screen = phone.getInt("DCWind.currentScreen");
            // A screen number is trusted only once no screen is pending and busyFrames has run
            // out, because a screen change may still be under way.
            return phone.getInt("DCWind.pendingScreen") == -1 && phone.getInt("DCWind.busyFrames") <= 0
                    && (screen == 26 || screen == 11);
        });
        if (phone.getInt("DCWind.currentScreen") == 26) {
            phone.command(7);
        }
        phone.waitForScreen(11);
        // The play menu's second item starts the score game, which runs as mode 11.
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        phone.waitForMode(11);
        // Skips the intro and any tip, then lets the clock run out into the final score dialog.
        phone.waitFor("the final score", () -> {
            // waitFor polls this lambda every 20 ms, so it both checks and acts; key sleeps 150
            // ms, so each poll sends at most one press.
            boolean overlay = phone.getBoolean("DCWind.overlayActive");
            int phase = phone.getInt("GameWorld.phase");
            // An overlay shown in phase 6 is the final score dialog, where the score is set.
            if (overlay && phase == 6) {
                return true;
            }
            // Any other overlay, such as the intro or a tip, and phase 7 are passed with fire.
            if (overlay || phase == 7) {
                phone.key(Phone.FIRE);
            } else if (phase == 0) {
                // In play, phase 0, with no overlay, the clock is zeroed so the game ends without
                // playing.
                phone.set("GameWorld.timeLeft", 0);
            }
            return false;
        });
        phone.set("GameWorld.totalScore", score);
        // Fire is pressed on each poll while any overlay remains, and the helper returns only once
        // none is left.
        phone.waitFor("the final score to close", () -> {
            if (phone.getBoolean("DCWind.overlayActive")) {
                phone.key(Phone.FIRE);
                return false;
            }
            return true;
        });
        phone.waitForScreen(2);
    }

    /**
     * Main menu item 2 into mode 7; returns DCWind's dialog.
     */
    private Object openHighScores() {
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        phone.waitForMode(7);
        return phone.get("DCWind.dialog");
    }

    /**
     * getDeclaredField looks only at the dialog's own class and not at inherited fields; any
     * reflection failure is rethrown as IllegalStateException.
     */
    private static Object field(Object dialog, String name) {
        try {
            Field field = dialog.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(dialog);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The text of main menu item 2.
     */
    private String highScoresItem() {
        // screens[2] is the main menu; its texts array holds the item labels, whose third entry
        // changes with the score URL.
        Object menu = ((Object[]) phone.get("DCWind.screens"))[2];
        return ((String[]) field(menu, "texts"))[2];
    }

    private static int[] table(Object dialog) {
        // The scores array can be longer than the entries in use, so scoreCount cuts it: two games
        // give {900, 300}.
        return Arrays.copyOf((int[]) field(dialog, "scores"), (Integer) field(dialog, "scoreCount"));
    }

    private void waitForOnlineText(Object dialog, String text) {
        // onlineText is set only after the dialog opens, so it is polled rather than read once.
        phone.waitFor("the online text " + text, () -> text.equals(field(dialog, "onlineText")));
    }

    private static int freePort() throws Exception {
        // Port 0 has the system pick a free port; the socket closes on return, which frees the
        // port for the server or leaves it with no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Starts the stand-in score server the way its header says, on a free port, and waits until
     * it listens.
     */
    private String startServer(File file) throws Exception {
        int port = freePort();
        // The server's source file is run with the test JVM's own java launcher, and inheritIO
        // merges its output with the test's.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java", "" + port,
                file.getPath()).inheritIO().start();
        // Connects every 100 ms for up to 20 s; the first connection that succeeds returns the
        // URL, and after the deadline the last connect failure is rethrown.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return "http://127.0.0.1:" + port + "/score";
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Phone.pause(100);
            }
        }
    }

    @Test
    public void twoScoreGamesShowBestFirstAndStayAfterARestart() throws Exception {
        phone = Phone.start("DCWind-Language: en");
        phone.toMainMenu(7);
        assertEquals("High scores", highScoresItem());
        playScoreGame(300);
        playScoreGame(900);
        Object dialog = openHighScores();
        // The table is best first: 900 leads even though it was played second, and with no score
        // URL onlineText stays null.
        assertArrayEquals(new int[]{900, 300}, table(dialog));
        assertNull(field(dialog, "onlineText"));
        phone.command(5);
        phone.waitForScreen(2);

        phone = phone.restart();
        phone.toMainMenu(7);
        assertArrayEquals(new int[]{900, 300}, table(openHighScores()));
    }

    @Test
    public void theScoreGamesPointsGoToTheServerAndItsAnswerIsShown() throws Exception {
        File file = File.createTempFile("scores", ".txt");
        // createTempFile only reserves a unique name; deleting the file means the server starts
        // without one.
        file.delete();
        phone = Phone.start("DCWind-Language: en", "DCWind-Score-URL: " + startServer(file));
        phone.toMainMenu(7);
        // With a score URL set, item 2 reads Online scores instead of High scores.
        assertEquals("Online scores", highScoresItem());
        playScoreGame(5000);
        Object dialog = openHighScores();
        // The expected result is that a local 5000 reaches the server as 200 points, and that the
        // server's file begins with the dialog's playerId and those points.
        waitForOnlineText(dialog, "Online: 200 points, rank 1 of 1");
        assertEquals(field(dialog, "playerId") + " 200", Files.readAllLines(file.toPath()).get(0));
        phone.command(5);
        phone.waitForScreen(2);
    }

    @Test
    public void aScoreBelowTheLastEntryOfAFullTableIsNotAdded() throws Exception {
        phone = Phone.start("DCWind-Language: en");
        phone.toMainMenu(7);
        Object dialog = phone.get("DCWind.dialog");
        Method addScore = dialog.getClass().getMethod("addScore", int.class, int[].class, String.class);
        // The first five scores fill the table as 60, 50, 40, 30, 20. Then 10 falls below the last
        // entry and is not added, while 45 goes in and pushes 20 out.
        for (int score : new int[]{50, 40, 60, 30, 20, 10, 45}) {
            addScore.invoke(dialog, 0, new int[]{score}, null);
        }
        assertArrayEquals(new int[]{60, 50, 45, 40, 30}, table(openHighScores()));
    }

    @Test
    public void anUnreachableServerShowsTheFailureAndBackStillWorks() throws Exception {
        // Nothing listens on the probed port, so the request fails; the dialog must show text 223,
        // and command 5 must still leave it.
        phone = Phone.start("DCWind-Language: en", "DCWind-Score-URL: http://127.0.0.1:" + freePort() + "/score");
        phone.toMainMenu(7);
        Object dialog = openHighScores();
        waitForOnlineText(dialog, phone.text(223));
        phone.command(5);
        phone.waitForScreen(2);
    }
}
