/*
 * Drives DCWind's campaign through the Phone harness and checks what the map, the briefing dialog
 * and a level leave in GameProgress and GameWorld. Each test starts a phone and walks the menus
 * with the helpers in a fixed order: toPlayMenu, openMap, startLevel, then endLevel or
 * answerDialog. Each helper waits for the mode or screen the one before it reaches. Progress is
 * seeded by writing a record and then restarting, and restart keeps the records. Values asserted
 * after a restart therefore show what was stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Test;

/**
 * Jobs 5 (reset progress), 6 (campaign map), 7 (campaign level) and 12 (the map losing focus)
 * through DCWind in the host, then the rules of GameProgress's results and record.
 */
public class GameProgressTest {

    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    /**
     * Answers the sound question with no, ends the splash, waits through loading (which ends by
     * itself) and opens the play menu (the first time through the prompt of screen 26).
     */
    private void toPlayMenu() {
        // Command 7 answers no, so no sound is played; toMainMenu returns once the main menu,
        // screen 2, takes keys.
        phone.toMainMenu(7);
        // Fire chooses the main menu's first item, Play.
        phone.key(Phone.FIRE);
        // waitForScreen can only wait for one screen, and the next one here is either prompt 26 or
        // play menu 11, so any settled screen other than 2 is accepted.
        phone.waitFor("the play menu or its prompt", () -> phone.getInt("DCWind.pendingScreen") == -1
                && phone.getInt("DCWind.currentScreen") != 2);
        // The prompt is answered only when it is actually showing; waitForScreen first makes sure
        // it takes keys before command 7 is sent.
        if (phone.getInt("DCWind.currentScreen") == 26) {
            phone.waitForScreen(26);
            phone.command(7);
        }
        phone.waitForScreen(11);
    }

    /**
     * Play menu item 0, Campaign.
     */
    private void openMap() {
        phone.key(Phone.FIRE);
        // No DOWN is pressed, so this relies on item 0 still being the highlighted one when the
        // play menu opens.
        phone.waitForMode(4);
    }

    /**
     * Waits until screen 10 takes keys, then presses one.
     */
    private void answerDialog(int key) {
        // Both checks are needed: overlayActive only says the dialog is up, and a key is taken
        // only once its open progress has reached 256.
        phone.waitFor("the dialog to open", () -> phone.getBoolean("DCWind.overlayActive")
                && phone.getInt("TextWindow.openProgress") >= 256);
        phone.key(key);
    }

    /**
     * From the map: fire opens the briefing, fire there starts the selected level.
     */
    private void startLevel() {
        phone.key(Phone.FIRE);
        answerDialog(Phone.FIRE);
        // Mode 5 is the running level; waitForMode also waits until no load is pending.
        phone.waitForMode(5);
    }

    /**
     * Closes the launch dialog, then ends the level through window 17: after eating every target
     * (as code 3 does) or, with eat false, through command 10. Command 2 there ends the level.
     */
    private void endLevel(boolean eat) {
        // Every level opens with a launch dialog that has to be dismissed first; dialogActive
        // going false marks play as underway.
        answerDialog(Phone.FIRE);
        phone.waitFor("play", () -> !phone.getBoolean("GameWorld.dialogActive"));
        if (eat) {
            // Setting this flag ends the level with its targets eaten without steering; the phase
            // check below then waits for window 17 either way.
            phone.set("GameWorld.forceMove", true);
        } else {
            phone.command(10);
        }
        // Phase 5 is the sign that window 17 is up; command 2 there ends the level and returns to
        // the map, mode 4.
        phone.waitFor("window 17", () -> phone.getInt("GameWorld.phase") == 5);
        phone.command(2);
        phone.waitForMode(4);
    }

    /**
     * Hides or shows the game the way the phone tells a canvas (an incoming call, say).
     */
    private void saveProgressRecord(byte[] data) {
        // Phone.call runs the first static GameCanvas.saveRecord that takes two parameters, with
        // store name "progress" and these bytes; the tests then restart so that the new run reads
        // the record.
        phone.call("GameCanvas.saveRecord", "progress", data);
    }

    @Test
    public void theMapStartsTheChosenLevelAndOtherKeysBackOut() throws Exception {
        phone = Phone.start("DCWind-Language: en");
        toPlayMenu();
        openMap();
        // This is the music id the map plays; opening the briefing sets it to -1, and backing out
        // with LEFT restores it.
        assertEquals(131072, phone.getInt("DCWind.musicId"));
        phone.key(Phone.FIRE);
        // State 10 is the briefing; the focus test relies on the same value.
        assertEquals(10, phone.getInt("GameProgress.state"));
        assertEquals(-1, phone.getInt("DCWind.musicId"));
        answerDialog(Phone.LEFT);
        // The map is back once mode is 4 and the state has left 10.
        phone.waitFor("the map again", () -> phone.getInt("DCWind.mode") == 4
                && phone.getInt("GameProgress.state") != 10);
        assertEquals(131072, phone.getInt("DCWind.musicId"));

        startLevel();
        // These are the values level 0 launches with; after eating its targets, level 1 launches
        // with target kind 2, start reason 2 and max rank 3.
        assertEquals(1, phone.get("GameWorld.targetKind"));
        assertEquals(4, phone.get("GameWorld.stageId"));
        assertEquals(1, phone.get("GameWorld.startReason"));
        assertEquals(2, phone.get("GameWorld.maxRank"));
    }

    @Test
    public void eatingTheTargetsOpensTheNextLevelAndAHigherRankKeptAcrossStarts() throws Exception {
        phone = Phone.start("DCWind-Language: en");
        toPlayMenu();
        openMap();
        startLevel();
        endLevel(true);
        // Eating the targets opens a dialog on the map; LEFT closes it with level 1 selected and
        // one level counted as played.
        assertTrue(phone.getBoolean("GameProgress.dialogOpen"));
        answerDialog(Phone.LEFT);
        assertEquals(1, phone.get("GameProgress.selected"));
        assertEquals(1, phone.getInt("GameProgress.levelsPlayed"));
        startLevel();
        assertEquals(2, phone.get("GameWorld.targetKind"));
        assertEquals(2, phone.get("GameWorld.startReason"));
        assertEquals(3, phone.get("GameWorld.maxRank"));

        // The values read after the restart, openLevels 2 and selected 1, show that both were
        // written to the progress record.
        phone = phone.restart();
        toPlayMenu();
        openMap();
        assertEquals(2, phone.get("GameProgress.openLevels"));
        assertEquals(1, phone.get("GameProgress.selected"));
    }

    @Test
    public void resetProgressStartsOver() throws Exception {
        phone = Phone.start("DCWind-Language: en");
        phone.waitForScreen(1);
        // Progress is seeded first, so the reset has a record to clear.
        saveProgressRecord(new byte[]{0, 0, 0, 4, 0, 0, 0, 1, 0, 0, 0, 9});
        phone = phone.restart();
        toPlayMenu();
        // From item 0, three DOWN presses reach the play menu's fourth item; fire opens screen 12,
        // and command 2 there returns to screen 11.
        for (int i = 0; i < 3; i++) {
            phone.key(Phone.DOWN);
        }
        phone.key(Phone.FIRE);
        phone.waitForScreen(12);
        phone.command(2);
        phone.waitForScreen(11);
        // The restart shows that the reset reached the stored record and not just the fields in
        // memory: openLevels 1, no levels unlocked, levelsPlayed 0.
        phone = phone.restart();
        toPlayMenu();
        openMap();
        assertEquals(1, phone.get("GameProgress.openLevels"));
        assertFalse(phone.getBoolean("GameProgress.allLevelsUnlocked"));
        assertEquals(0, phone.getInt("GameProgress.levelsPlayed"));
    }

    @Test
    public void theMapsMenuAndLosingFocusPauseAndResume() throws Exception {
        phone = Phone.start("DCWind-Language: en");
        toPlayMenu();
        openMap();
        // Command 9 on the map opens pause screen 4 and sets paused; fire returns to the map and
        // clears it.
        phone.command(9);
        phone.waitForScreen(4);
        assertTrue(phone.getBoolean("GameProgress.paused"));
        phone.key(Phone.FIRE);
        phone.waitForMode(4);
        assertFalse(phone.getBoolean("GameProgress.paused"));

        // Losing focus in the briefing keeps it: the dialog reopens on resume and the music stays
        // off.
        phone.key(Phone.FIRE);
        // hide and show call pauseApp and then startApp, as the phone does when focus is lost and
        // regained; the briefing's state 10 is kept in savedState until fire resumes.
        phone.hide();
        phone.show();
        phone.waitForScreen(4);
        assertEquals(10, phone.getInt("GameProgress.savedState"));
        phone.key(Phone.FIRE);
        phone.waitForMode(4);
        assertEquals(10, phone.getInt("GameProgress.state"));
        assertTrue(phone.getBoolean("GameProgress.dialogOpen"));
        assertEquals(-1, phone.getInt("DCWind.musicId"));
        answerDialog(Phone.FIRE);
        phone.waitForMode(5);
    }

    @Test
    public void aLevelPausesByCommandAndItsClockRunsOutIntoDialog71() throws Exception {
        phone = Phone.start("DCWind-Language: en");
        toPlayMenu();
        openMap();
        startLevel();
        answerDialog(Phone.FIRE);
        phone.waitFor("play", () -> !phone.getBoolean("GameWorld.dialogActive"));
        // Command 9 during play pauses into screen 19; fire resumes at phase 0.
        phone.command(9);
        phone.waitForScreen(19);
        phone.key(Phone.FIRE);
        phone.waitForMode(5);
        assertEquals(0, phone.getInt("GameWorld.phase"));
        // Zeroing timeLeft runs the clock out at once. Phase stays 0 while dialog 71 shows, and
        // closing the dialog returns to the map with the level counted.
        phone.set("GameWorld.timeLeft", 0);
        phone.waitFor("dialog 71", () -> phone.getBoolean("GameWorld.dialogActive"));
        assertEquals(0, phone.getInt("GameWorld.phase"));
        answerDialog(Phone.FIRE);
        phone.waitForMode(4);
        assertEquals(1, phone.getInt("GameProgress.levelsPlayed"));
    }

    @Test
    public void aLevelEndedWithoutItsTargetsChangesNothingButIsCountedOnce() throws Exception {
        phone = Phone.start("DCWind-Language: en");
        toPlayMenu();
        openMap();
        startLevel();
        endLevel(false);
        // Ending the level by command 10 brings no dialog and leaves openLevels 1 and selected 0.
        // After a restart levelsPlayed reads 1, so the level was counted once and stored.
        assertFalse(phone.getBoolean("GameProgress.dialogOpen"));
        assertEquals(1, phone.get("GameProgress.openLevels"));
        assertEquals(0, phone.get("GameProgress.selected"));
        phone = phone.restart();
        toPlayMenu();
        openMap();
        assertEquals(1, phone.get("GameProgress.openLevels"));
        assertEquals(1, phone.getInt("GameProgress.levelsPlayed"));
    }

    @Test
    public void theLastLevelUnlocksEveryRank() throws Exception {
        phone = Phone.start("DCWind-Language: en");
        phone.waitForScreen(1);
        // With this record the level started from the map has max rank 6. Finishing it sets
        // allLevelsUnlocked, and the next start has start reason 0 and max rank 7.
        saveProgressRecord(new byte[]{0, 0, 0, 5});
        phone = phone.restart();
        toPlayMenu();
        openMap();
        startLevel();
        assertEquals(6, phone.get("GameWorld.maxRank"));
        endLevel(true);
        assertTrue(phone.getBoolean("GameProgress.allLevelsUnlocked"));
        answerDialog(Phone.FIRE);
        startLevel();
        assertEquals(0, phone.get("GameWorld.startReason"));
        assertEquals(7, phone.get("GameWorld.maxRank"));
    }

    @Test
    public void aShortProgressRecordKeepsWhatItHolds() throws Exception {
        phone = Phone.start("DCWind-Language: en");
        phone.waitForScreen(1);
        // A record cut short must still load: the values are read at screen 1 after the restart,
        // without the map being opened.
        saveProgressRecord(new byte[]{0, 0, 0, 3, 0, 0});
        phone = phone.restart();
        phone.waitForScreen(1);
        assertEquals(3, phone.get("GameProgress.openLevels"));
        assertEquals(2, phone.get("GameProgress.selected"));
        assertFalse(phone.getBoolean("GameProgress.allLevelsUnlocked"));
    }
}
