import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Jobs 8 (score game), 9 (tutorial), 12 (losing focus in them) and 13 (code dialog) through
 * DCWind in the host, played on the generated levels and sprites; then the rules they rest on:
 * loadMap padding a small map, sprite frames and isFinished, a stage clear against a time-out.
 * Play is driven like a player would: fire reverses the swing, so pressing or letting go of it
 * when the player is on the side of its circle that faces a goal moves the circle there.
 */
public class GameModesTest {

    private Phone phone;

    /**
     * Whether this test holds fire down now, and when it last changed it.
     */
    private boolean held;

    private long lastToggle;

    @After
    public void stop() {
        phone.stop();
    }

    /**
     * Starts the game in English, answers the sound question with no and waits for the play
     * menu, the first time through the prompt of screen 26.
     */
    private void toPlayMenu() throws Exception {
        phone = Phone.start("DCWind-Language: en");
        phone.toMainMenu(7);
        phone.key(Phone.FIRE);
        phone.waitForScreen(26);
        phone.command(7);
        phone.waitForScreen(11);
    }

    /**
     * Play menu item 1, the score game, through its intro to the first stage's banner.
     */
    private void startScoreGame() throws Exception {
        toPlayMenu();
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        phone.waitFor("the intro", () -> phone.getInt("DCWind.mode") == 11 && phone.getInt("GameWorld.phase") == 7);
        phone.key(Phone.FIRE);
        waitForDialog();
    }

    /**
     * Play menu item 2, the tutorial, waiting for its first message.
     */
    private void startTutorial() throws Exception {
        toPlayMenu();
        phone.key(Phone.DOWN);
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        phone.waitForMode(12);
        waitForDialog();
    }

    /**
     * A text of the current language, read from GameCanvas's table: Phone.call would go through
     * Method.invoke, which on this JVM fails after 15 calls of one method of the game's loader.
     */
    private String text(int id) {
        return ((String[]) phone.get("GameCanvas.texts"))[id];
    }

    /**
     * Marks the score game's four tips as seen, so none of them opens in the middle of a test.
     */
    private void skipTips() {
        Arrays.fill((boolean[]) phone.get("GameWorld.tipShown"), true);
    }

    private boolean dialogOpen() {
        return phone.getBoolean("DCWind.overlayActive") && phone.getInt("TextWindow.openProgress") >= 256;
    }

    private void waitForDialog() {
        phone.waitFor("a dialog", this::dialogOpen);
    }

    /**
     * Closes the open dialog with fire, which also lets go of the fire key in the game.
     */
    private void closeDialog() {
        waitForDialog();
        phone.key(Phone.FIRE);
        held = false;
    }

    /**
     * The texts of the dialog window, read from the window's own fields.
     */
    private String dialogText() throws Exception {
        Object window = ((Object[]) phone.get("DCWind.screens"))[10];
        StringBuilder text = new StringBuilder();
        for (Field field : window.getClass().getDeclaredFields()) {
            if (field.getType() == String[].class) {
                field.setAccessible(true);
                for (String line : (String[]) field.get(window)) {
                    text.append(line).append('|');
                }
            }
        }
        return text.toString();
    }

    /**
     * Reverses the swing when that brings the circle's pivot 10 to 18 px from the point, so the
     * circle of radius 14 runs through it, or when the player faces the point from afar.
     */
    private void steerTo(int[] point) {
        int x = point[0];
        int y = point[1];
        int px = phone.getInt("GameWorld.playerX") >> 8;
        int py = phone.getInt("GameWorld.playerY") >> 8;
        int cx = phone.getInt("GameWorld.pivotX") >> 8;
        int cy = phone.getInt("GameWorld.pivotY") >> 8;
        double vx = px - cx;
        double vy = py - cy;
        double distance = Math.hypot(x - cx, y - cy);
        double next = Math.hypot(cx + 2 * vx - x, cy + 2 * vy - y);
        if (System.currentTimeMillis() - lastToggle < 250 || distance >= 10 && distance <= 18) {
            return;
        }
        if (next >= 11 && next <= 17 || distance < 10
                || (vx * (x - cx) + vy * (y - cy)) / (distance * Math.hypot(vx, vy)) > 0.96) {
            if (held) {
                phone.release(Phone.FIRE);
            } else {
                phone.press(Phone.FIRE);
            }
            held = !held;
            lastToggle = System.currentTimeMillis();
        }
    }

    /**
     * The centre of the nearest tile with that number.
     */
    private int[] nearestTile(int tile) {
        byte[] map = (byte[]) phone.get("GameWorld.tileMap");
        int width = phone.getInt("GameWorld.mapWidth");
        int[] points = new int[map.length * 2];
        int count = 0;
        for (int i = 0; i < map.length; i++) {
            if ((map[i] & 0xff) == tile) {
                points[count++] = i % width * 12 + 6;
                points[count++] = i / width * 12 + 6;
            }
        }
        return nearest(points, count);
    }

    /**
     * The centre of the nearest object left to break.
     */
    private int[] nearestObject() {
        int[] objects = (int[]) phone.get("GameWorld.objects");
        int[] sizes = (int[]) phone.get("GameWorld.objectSizes");
        int[] points = new int[objects.length * 2];
        int count = 0;
        for (int object : objects) {
            int kind = object >> 8 & 0xff;
            if (kind >= 1 && kind <= 33) {
                points[count++] = (object >> 24 & 0xff) * 12 + sizes[kind * 2] * 6;
                points[count++] = ((object >> 16 & 0xff) + 1) * 12 - sizes[kind * 2 + 1] * 6;
            }
        }
        return nearest(points, count);
    }

    private int[] nearest(int[] points, int count) {
        int px = phone.getInt("GameWorld.playerX") >> 8;
        int py = phone.getInt("GameWorld.playerY") >> 8;
        int[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < count; i += 2) {
            double distance = Math.hypot(points[i] - px, points[i + 1] - py);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = new int[]{points[i], points[i + 1]};
            }
        }
        return best;
    }

    private boolean inPlay(int mode) {
        return phone.getInt("DCWind.mode") == mode && phone.getInt("GameWorld.phase") == 0
                && !phone.getBoolean("DCWind.overlayActive");
    }

    @Test
    public void theTutorialPlaysThroughItsFiveStagesToThePlayMenu() throws Exception {
        startTutorial();
        List<Integer> stages = new ArrayList<Integer>();
        List<String> messages = new ArrayList<String>();
        long end = System.currentTimeMillis() + 150000;
        while (!(phone.getInt("DCWind.mode") == 1 && phone.getInt("DCWind.currentScreen") == 11)) {
            assertTrue("the tutorial ends in time", System.currentTimeMillis() < end);
            int stage = phone.getInt("GameWorld.stageId");
            if (stages.isEmpty() || stages.get(stages.size() - 1) != stage) {
                stages.add(stage);
            }
            boolean[] done = (boolean[]) phone.get("GameWorld.milestoneDone");
            if (dialogOpen()) {
                messages.add(stage + ":" + dialogText());
                closeDialog();
            } else if (inPlay(12) && stage == 1 && done[1] && !done[2] && !held) {
                // "Keep fire held": hold it until the next message.
                phone.press(Phone.FIRE);
                held = true;
            } else if (inPlay(12) && stage == 1 && done[3]) {
                steerTo(nearestTile(24));
            }
            Phone.pause(30);
        }
        assertEquals(Arrays.asList(0, 1, 26, 2, 3), stages);
        // Each scripted message in its stage and order; the last one depends on whether the
        // target took damage while it was eaten.
        int[][] expected = {{0, 18}, {0, 19}, {1, 20}, {1, 21}, {1, 22}, {1, 23}, {1, 24}, {26, 26}, {26, 27}, {26, 28},
            {2, 29}, {2, 30}, {3, 32}, {3, 31}, {3, 33}, {3, 34}};
        assertEquals(messages.toString(), expected.length + 1, messages.size());
        for (int i = 0; i < expected.length; i++) {
            assertTrue(messages.get(i), messages.get(i).startsWith(expected[i][0] + ":")
                    && messages.get(i).contains(text(expected[i][1])));
        }
        String last = messages.get(expected.length);
        assertTrue(last, last.contains(text(35)) || last.contains(text(36)));
    }

    @Test
    public void theScoreGameShowsIntroBannerAndTipsClearsAStageAndEndsWithTheRankTitle() throws Exception {
        startScoreGame();
        assertTrue(dialogText().contains(text(163).replace("{0}", "1")));
        closeDialog();
        // Break every object of the first stage: its tally leads to the second stage's banner.
        List<String> messages = new ArrayList<String>();
        long end = System.currentTimeMillis() + 60000;
        while (phone.getInt("GameWorld.stageIndex") == 0) {
            assertTrue("the stage is cleared in time", System.currentTimeMillis() < end);
            if (dialogOpen()) {
                messages.add(dialogText());
                closeDialog();
            } else if (inPlay(11)) {
                steerTo(nearestObject());
            }
            Phone.pause(30);
        }
        // The first tip and the tally were among the messages of the stage.
        assertTrue(messages.toString(), messages.toString().contains(text(156)));
        assertTrue(messages.toString(), messages.toString().contains(text(161).substring(0, 6)));
        waitForDialog();
        assertEquals(29, phone.getInt("GameWorld.stageId"));
        assertTrue(dialogText().contains(text(163).replace("{0}", "2")));
        closeDialog();

        phone.set("GameWorld.timeLeft", 100);
        while (phone.getInt("GameWorld.phase") != 6) {
            // A tip may still come first; play is held while it is open.
            if (dialogOpen()) {
                closeDialog();
            }
            Phone.pause(30);
        }
        waitForDialog();
        int score = phone.getInt("GameWorld.totalScore");
        int[] thresholds = (int[]) phone.get("GameWorld.rankScores");
        int rank = 0;
        for (int i = 0; i < thresholds.length; i++) {
            if (score > thresholds[i]) {
                rank = i;
            }
        }
        assertTrue(score > 0);
        assertTrue(dialogText().contains(text(160).replace("{0}", "" + score)
                .replace("{1}", ((String[]) phone.get("GameWorld.rankNames"))[rank])));
        closeDialog();
        phone.waitForScreen(2);
    }

    @Test
    public void theScoreGamePausesByCommandAndLosingFocusRestartsAndQuitsAfterAsking() throws Exception {
        startScoreGame();
        skipTips();
        closeDialog();
        phone.command(9);
        phone.waitForScreen(19);
        phone.key(Phone.FIRE);
        phone.waitForMode(11);
        assertEquals(0, phone.getInt("GameWorld.phase"));

        phone.hide();
        phone.show();
        phone.waitForScreen(19);
        phone.key(Phone.FIRE);
        phone.waitForMode(11);
        assertEquals(0, phone.getInt("GameWorld.phase"));

        // Restart begins again at the first stage, with its intro.
        phone.command(9);
        phone.waitForScreen(19);
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        phone.waitFor("the intro again", () -> phone.getInt("DCWind.mode") == 11 && phone.getInt("GameWorld.phase") == 7);
        assertEquals(28, phone.getInt("GameWorld.stageId"));
        phone.key(Phone.FIRE);
        closeDialog();

        phone.command(9);
        phone.waitForScreen(19);
        phone.command(13);
        phone.waitForScreen(27);
        phone.command(7);
        phone.waitForScreen(19);
        phone.command(13);
        phone.waitForScreen(27);
        phone.command(2);
        phone.waitForScreen(2);
    }

    @Test
    public void theTutorialPausesByCommandAndLosingFocusReopensItsMessageRestartsAndQuits() throws Exception {
        startTutorial();
        phone.hide();
        phone.show();
        phone.waitForScreen(19);
        phone.key(Phone.FIRE);
        phone.waitForMode(12);
        assertTrue(phone.getBoolean("DCWind.overlayActive"));
        closeDialog();

        phone.command(9);
        phone.waitForScreen(19);
        phone.key(Phone.FIRE);
        phone.waitForMode(12);
        assertEquals(0, phone.getInt("GameWorld.phase"));

        // Restart loads the same stage again, from its first message.
        phone.command(9);
        phone.waitForScreen(19);
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        phone.waitForMode(12);
        assertEquals(0, phone.getInt("GameWorld.stageIndex"));
        waitForDialog();
        assertTrue(dialogText().contains(text(18)));
        closeDialog();

        phone.command(9);
        phone.waitForScreen(19);
        phone.command(13);
        phone.waitForScreen(2);
    }

    @Test
    public void afterTheUnlockKeyZeroOpensTheCodeDialogAndKeyTwoGivesTheTopRank() throws Exception {
        startScoreGame();
        skipTips();
        closeDialog();
        assertEquals(4, phone.getInt("GameWorld.maxRank"));
        phone.set("GameWorld.clearScreenForCoupon", true);
        phone.key(48);
        waitForDialog();
        assertTrue(dialogText().contains(text(176)));
        phone.key(50);
        phone.waitFor("the top rank", () -> phone.getInt("GameWorld.currentRank") == 7);
        assertEquals(7, phone.getInt("GameWorld.maxRank"));
        assertFalse(phone.getBoolean("DCWind.overlayActive"));
        assertFalse(phone.getBoolean("GameWorld.checkCoupon"));
    }

    @Test
    public void loadMapCentresASmallMapOnTileOne() throws Exception {
        toPlayMenu();
        // One stage: 3 by 2 tiles, the start record (types 0 and 6, start at 1,1), a cactus at 2,1.
        byte[] level = {0, 0, 0, 0, 0, 3, 2, 23, 24, 23, 24, 23, 24, 0, 2, 0, 2, 0, 6, 1, 1, 27, 2, 1};
        assertEquals(true, phone.call("GameWorld.loadMap", new DataInputStream(new ByteArrayInputStream(level)), 0));
        // A 176 pixel screen needs 15 tiles; the map sits 6 tiles in from the left and the top.
        assertEquals(15, phone.getInt("GameWorld.mapWidth"));
        assertEquals(15, phone.getInt("GameWorld.mapHeight"));
        byte[] map = (byte[]) phone.get("GameWorld.tileMap");
        assertEquals(1, map[0]);
        assertEquals(1, map[6 * 15 + 5]);
        assertArrayEquals(new byte[]{23, 24, 23}, Arrays.copyOfRange(map, 6 * 15 + 6, 6 * 15 + 9));
        assertArrayEquals(new byte[]{24, 23, 24}, Arrays.copyOfRange(map, 7 * 15 + 6, 7 * 15 + 9));
        assertEquals(1, map[8 * 15 + 6]);
        assertEquals(7 * 12 << 8, phone.getInt("GameWorld.playerX"));
        assertEquals(7 * 12 << 8, phone.getInt("GameWorld.playerY"));
        assertEquals(8 << 24 | 7 << 16 | 27 << 8 | 5, ((int[]) phone.get("GameWorld.objects"))[0]);
        // Tile 24 is the first of type 6: it gives power and becomes tile 35.
        assertEquals(1 << 12 | 6 << 8 | 35, ((short[]) phone.get("GameWorld.tileCodes"))[24]);
    }

    @Test
    public void aOneShotSpriteFinishesAfterItsLastFrameWhileALoopGoesOn() throws Exception {
        phone = Phone.start("DCWind-Language: en");
        phone.waitForScreen(1);
        ClassLoader loader = phone.get("DCWind.screens").getClass().getComponentType().getClassLoader();
        Class<?> sprite = Class.forName("Sprite", true, loader);
        // The spark: three 6 by 6 frames of 80 ms around its centre.
        short[] spark = (short[]) phone.call("Sprite.loadData", 1441803);
        assertArrayEquals(new short[]{1441803 >> 16, 1441803 & 0xffff, 3, 6, 6, 3, 3, 80}, spark);
        assertEquals(15, ((short[]) phone.call("Sprite.loadData", 1310720))[2]);
        assertEquals(10, ((short[]) phone.call("Sprite.loadData", 1376259))[2]);

        Object once = sprite.getConstructor(short[].class, boolean.class).newInstance(spark, false);
        Object loop = sprite.getConstructor(short[].class, boolean.class).newInstance(spark, true);
        assertEquals(false, sprite.getMethod("isFinished").invoke(once));
        sprite.getMethod("update", int.class).invoke(once, 239);
        assertEquals(false, sprite.getMethod("isFinished").invoke(once));
        sprite.getMethod("update", int.class).invoke(once, 1);
        assertEquals(true, sprite.getMethod("isFinished").invoke(once));
        sprite.getMethod("setFrame", int.class).invoke(once, 0);
        assertEquals(false, sprite.getMethod("isFinished").invoke(once));
        sprite.getMethod("update", int.class).invoke(loop, 1000);
        assertEquals(false, sprite.getMethod("isFinished").invoke(loop));
        assertEquals(6, sprite.getMethod("getWidth").invoke(loop));

        // Kinds 34 and 35 have no sprite: their Sprite is empty.
        assertEquals(null, phone.call("Sprite.loadData", -1));
        Object empty = sprite.getConstructor(short[].class, boolean.class).newInstance(null, true);
        assertEquals(0, sprite.getMethod("getWidth").invoke(empty));
    }

    @Test
    public void aClearedStageGivesFiftyPointsASecondAndGoesOnWhileATimeOutEndsTheGame() throws Exception {
        startScoreGame();
        skipTips();
        closeDialog();
        phone.set("GameWorld.forceAttack", true);
        phone.waitFor("the tally", () -> phone.getInt("GameWorld.phase") == 6);
        int bonus = phone.getInt("GameWorld.bonusCountdown");
        int score = phone.getInt("GameWorld.totalScore") + bonus;
        assertEquals(phone.getInt("GameWorld.timeLeft") / 1000 * 50, bonus);
        assertTrue(bonus > 0);
        while (phone.getInt("GameWorld.stageIndex") == 0) {
            if (dialogOpen()) {
                closeDialog();
            }
            Phone.pause(30);
        }
        assertEquals(score, phone.getInt("GameWorld.totalScore"));
        assertEquals(29, phone.getInt("GameWorld.stageId"));

        closeDialog();
        phone.set("GameWorld.timeLeft", 100);
        phone.waitFor("the final score", () -> phone.getInt("GameWorld.phase") == 6 && dialogOpen());
        assertTrue(phone.getInt("GameWorld.timeLeft") < 0);
        closeDialog();
        phone.waitForScreen(2);
        assertEquals(1, phone.getInt("GameWorld.stageIndex"));
        assertEquals(score, phone.getInt("GameWorld.totalScore"));
    }
}
