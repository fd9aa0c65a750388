/*
 * Drives a state machine: the int mode decides which part gets keys, timed updates and painting,
 * among them menu screens (1), splash and loading (2, 3), GameProgress's map (4), GameWorld play
 * (5, 11, 12), the score dialog (7) and MoreGames (8). setScreen stores nextState and loadScreen
 * stores pendingScreen, and update applies both on its next processed tick. setScreen with true
 * drops mode to 0, so applyNextState loads data while runStep feeds drawProgressBar and aborts
 * once goBack blocks input. Menus are 28 TextWindow slots whose item targets from 1 to 27 open
 * screens and higher ones run commands; screen 10 overlays any mode.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so the instance methods keyEvent, update, paint and onStateChange only read
 * and write these shared fields.
 */
public class DCWind extends GameMIDlet {

    /**
     * Lets the one-time work of updateLoading (dropping images[0], saving settings, clearing
     * commands, raising values[0] to 50) run at most once while the class stays loaded.
     */
    private static boolean introShown = false;

    /**
     * Current mode; keyEvent, update and paint all switch on it. setScreen with true sets it to 0
     * at once, and applyNextState later sets it to nextState.
     */
    private static int mode;

    /**
     * Gameplay mode (4, 5, 11 or 12) left for a pause screen. Target 107 resumes it and target 108
     * restarts it; values other than those checked fall back to mode 5.
     */
    private static int lastMode;

    /**
     * Mode requested by setScreen, or -1 when none is pending. applyNextState consumes it, and
     * leaves it set when a staged load aborts, so the same load is retried on a later tick.
     */
    private static int nextState;

    /**
     * Milliseconds gathered since the last processed tick; update does nothing until this reaches
     * 30.
     */
    private static int tickAccum;

    /**
     * Ticks during which keys are dropped. applyPendingScreen and goBack set it to 2 and each
     * processed tick lowers it by one, so it keeps falling below zero while idle; keyEvent only
     * tests for at most 0.
     */
    private static int busyFrames;

    /**
     * values[0] is the progress percentage drawn by drawProgressBar and also the 0 or 50 phase
     * marker of splash and loading; values[1] is 1 when a stored or implied selection exists at
     * startup; values[2] is set to 1 by target 106.
     */
    private static int[] values = new int[3];

    private static boolean musicAllowed = true;

    private static int musicId = -1;

    /**
     * Parent screen for each index, opened by command action 5. buildScreens fills it (16 and 9 go
     * to 2, 13 to 15 go to 9, 7 goes to 6, 27 goes to 19); loadScreens replaces the array, so
     * buildScreens must follow it.
     */
    public static int[] screenTargets;

    /**
     * Milliseconds spent in splash or loading. applyNextState zeroes it on entry, and any key in
     * those modes sets it to 3000 so the wait ends on the next tick.
     */
    private static int timer;

    /**
     * Row of screen 0 last copied into the command label; keyEvent compares the highlighted row
     * against it to detect a change.
     */
    private static int selectedIndex;

    /**
     * Rows cached by buildScreens from GameCanvas.getLanguages(); column 0 is listed on screen 7
     * and column 1 of the highlighted row becomes a command label on screen 0.
     */
    private static String[][] languages;

    /**
     * Persisted as the last int of record "s" and set when screen 26 is confirmed with either
     * action.
     */
    private static boolean tutorialOffered;

    /**
     * Raised by keyEvent and consumed by processScreenInput on the next processed tick, so the
     * label update happens in update rather than in the key handler.
     */
    private static boolean selectionChanged;

    /**
     * Menu windows indexed 0 to 27; slots not yet built stay null, and entering mode 11 from a
     * full load nulls every slot except 4, 6, 19 and 27.
     */
    public static TextWindow[] screens;

    /**
     * Index of the screen drawn and updated in mode 1; only applyPendingScreen changes it.
     */
    private static int currentScreen;

    /**
     * Screen requested by loadScreen, or -1 when none; applyPendingScreen makes it current.
     */
    private static int pendingScreen;

    /**
     * When true, reaching mode 1 from mode 0 rebuilds the menus with buildScreens(true) instead of
     * running initGame. Set after mode 11 ends or on screen 27, and cleared only once the rebuild
     * has completed.
     */
    private static boolean needsReload;

    /**
     * Score table used by mode 7 and addOnlinePoints; created by buildScreens when missing,
     * dropped on mode 11 entry and replaced by loadSelected.
     */
    private static HighScores dialog;

    /**
     * Target, 100 or 101, that started the language change; mode 13 then opens screen 1 for 100
     * and screen 6 otherwise.
     */
    private static int selectedItem;

    /**
     * Row chosen on screen 0 or 7, handed to GameCanvas.setLanguage by loadSelected.
     */
    private static int chosenLanguage;

    /**
     * images[0] is drawn by drawSplash and images[1] by drawLoading; updateLoading sets each to
     * null once its phase has passed.
     */
    private static Image[] images;

    /**
     * Set by drawScrollingText when scrollPos has run more than one 2500 ms period past the end of
     * the last line.
     */
    public static boolean textClipped;

    /**
     * Set by goBack and cleared by onStateChange(1). While true, keys and updates are ignored and
     * every runStep call makes a staged load return false.
     */
    private static boolean inputBlocked;

    /**
     * True while screen 10 is open; it is painted over the mode, takes keys first and stops the
     * mode's own update.
     */
    private static boolean overlayActive;

    /**
     * Remembers across goBack that the overlay was open, so applyNextState reopens it when a
     * gameplay mode resumes.
     */
    private static boolean overlayResume;

    /**
     * Set by updateDialog and cleared by showDialog; while the overlay is open, mode 11 keeps
     * updating only when this is true.
     */
    private static boolean runUnderOverlay;

    /**
     * Set by target 107 so applyNextState treats the next gameplay entry as a resume: it may skip
     * startPlay and reopen a remembered overlay. Gameplay entry clears it.
     */
    private static boolean returnRequested;

    /**
     * Lets updateSplash raise values[0] to 50 only on its first pass while the class stays loaded.
     */
    private static boolean hintShown;

    /**
     * Released by openMap, with a garbage collection, before the map is fully loaded.
     */
    private static Sprite progress;

    /**
     * Set on every key press; GameWorld clears it in startPlay and reads it to end the intro.
     */
    public static boolean anyKeyPressed;

    /**
     * Sends a key to the overlay first, then to the part that owns the current mode. Nothing is
     * routed while busyFrames is above 0 or input is blocked, but anyKeyPressed is still set for
     * any press.
     */
    public final void keyEvent(int key, int type) {
        if (type == 0) {
            anyKeyPressed = true;
        }
        if (busyFrames <= 0 && !inputBlocked) {
            int action = GameCanvas.getGameAction(key);
            if (overlayActive) {
                // Screen 10 ignores keys until TextWindow.openProgress reaches 256. showDialog and
                // applyPendingScreen reset it to 0.
                if (TextWindow.openProgress >= 256) {
                    screens[10].keyEvent(key, type);
                    // Either of these two inputs closes the overlay and also drops the memory used
                    // to reopen it after a pause.
                    if (type == 0 && action == 53 || type == 3 && key == 1) {
                        overlayActive = false;
                        overlayResume = false;
                    }
                    // With GameProgress.anyKeyCloses or GameWorld.checkCoupon set, any press
                    // closes the overlay; both parts then refresh their commands because the
                    // overlay had replaced them.
                    if (type == 0 && (GameProgress.anyKeyCloses || GameWorld.checkCoupon)) {
                        overlayActive = false;
                        overlayResume = false;
                    }
                    GameProgress.updateCommands();
                    GameWorld.updateCommands();
                }
                // A key that has just closed the overlay is not consumed: it falls through and the
                // current mode handles it too.
                if (overlayActive) return;
            }
            switch (mode) {
                case 1:
                    screens[currentScreen].keyEvent(key, type);
                    if (currentScreen == 0 && selectedIndex != screens[currentScreen].selected) {
                        selectionChanged = true;
                    }
                    break;
                case 2:
                    // Any press or type 3 event in splash or loading sets timer to 3000, which
                    // ends the wait on the next tick once values[0] has reached 50.
                    if (type == 0 || type == 3) {
                        timer = 3000;
                    }
                    break;
                case 3:
                    if (type == 0 || type == 3) {
                        timer = 3000;
                    }
                    break;
                case 4:
                    GameProgress.keyEvent(key, type);
                    break;
                case 5:
                case 11:
                case 12:
                    GameWorld.keyEvent(key, type);
                    break;
                case 7:
                    dialog.keyEvent(key, type);
                    break;
                case 8:
                    MoreGames.keyEvent(key, type);
                    break;
            }
        }
    }

    /**
     * Processes at most one tick per call once 30 ms have built up. rawElapsed is the whole
     * gathered time and feeds menus, dialogs and the overlay; elapsed is capped at 125 and feeds
     * gameplay so a stall cannot jump play far ahead. Example: a call with 20 stores 20 and
     * returns, a second 20 gives 40 for both; after a 500 ms stall rawElapsed is 500 but elapsed
     * is 125.
     */
    public final void update(int delta) {
        if (inputBlocked) return;
        tickAccum += delta;
        if (tickAccum < 30) return;
        int rawElapsed = tickAccum;
        int elapsed = Math.min(tickAccum, 125);
        tickAccum = 0;
        // playMusic resets musicAllowed to true on every call, so the flag suppresses only one
        // music change. Restoring it here lets a false set by goBack also cover the updateMusic
        // call in applyPendingScreen.
        boolean savedMusicAllowed = musicAllowed;
        // When a staged load aborts because input got blocked, the tick ends here and nextState
        // stays set, so the load reruns after input is unblocked.
        if (!applyNextState()) return;
        musicAllowed = savedMusicAllowed;
        // Lowered once per processed tick, after any state change, so a freshly shown screen
        // ignores keys for two ticks.
        busyFrames--;
        applyPendingScreen();
        // A second pass applies any state or screen requested during the first one within the same
        // tick.
        if (!applyNextState()) return;
        applyPendingScreen();
        // While the overlay is shown, only it and two paused modes advance. Mode 4 keeps counting
        // GameProgress.timer until it passes 2000, overshooting by at most 125. Mode 11 advances only after
        // updateDialog passed keepRunning true.
        if (overlayActive) {
            screens[10].update(rawElapsed);
            if (mode == 4) {
                if (GameProgress.timer < 2000) {
                    GameProgress.timer += elapsed;
                    GameProgress.window.update(elapsed);
                }
            } else if (mode == 11) {
                if (runUnderOverlay) {
                    GameWorld.update(elapsed);
                }
            }
            return;
        }
        switch (mode) {
            case 1:
                processScreenInput(rawElapsed);
                return;
            case 2:
                updateSplash(elapsed);
                return;
            case 3:
                updateLoading(elapsed);
                return;
            case 4:
                // Result 1 pauses into screen 4, 2 fully loads mode 5 with the target kind and
                // stage id the map chose, and 3 reloads the map itself.
                int result = GameProgress.update(elapsed);
                switch (result) {
                    case 1:
                        lastMode = 4;
                        setScreen(1, false);
                        loadScreen(4, true);
                        break;
                    case 2:
                        GameWorld.setTargetKind(GameProgress.getTargetKind());
                        GameWorld.setStageId(GameProgress.getStageId());
                        setScreen(5, true);
                        break;
                    case 3:
                        setScreen(4, true);
                        break;
                }
                return;
            case 5:
                // Result 1 pauses into screen 19; result 2 hands GameWorld's recent events to
                // GameProgress and fully reloads the map.
                int ret = GameWorld.update(elapsed);
                switch (ret) {
                    case 1:
                        lastMode = 5;
                        setScreen(1, false);
                        loadScreen(19, true);
                        break;
                    case 2:
                        GameProgress.applyResult(GameWorld.getRecentEvents());
                        setScreen(4, true);
                        // addOnlinePoints(2500) adds 100 points.
                        if (!GameWorld.clearScreenForCoupon) {
                            if (GameCanvas.getProperty(3) != null) {
                                addOnlinePoints(2500);
                            }
                        }
                        break;
                }
                return;
            case 6:
                return;
            case 7:
                // Result 1 closes the score table and returns to the main menu, screen 2.
                int dialogResult = dialog.update(rawElapsed);
                if (dialogResult == 1) {
                    setScreen(1, false);
                    loadScreen(2, false);
                }
                return;
            case 8:
                // Results 1 and 2 return to the main menu; result 3 asks the MIDlet to exit
                // through exitRequested.
                int subResult = MoreGames.update(rawElapsed);
                switch (subResult) {
                    case 1:
                    case 2:
                        setScreen(1, false);
                        loadScreen(2, false);
                        break;
                    case 3:
                        GameMIDlet.getInstance().exitRequested = true;
                        break;
                }
                return;
            case 9:
                return;
            case 10:
                return;
            case 11:
                ret = GameWorld.update(elapsed);
                switch (ret) {
                    case 1:
                        lastMode = 11;
                        setScreen(1, false);
                        loadScreen(19, true);
                        break;
                    case 3:
                        // Mode 11 dropped most screens on entry, so the menu is rebuilt through
                        // needsReload. The dialog is recreated if needed before GameWorld.getScore() is stored
                        // in it.
                        needsReload = true;
                        setScreen(1, needsReload);
                        loadScreen(2, true);
                        if (!GameWorld.clearScreenForCoupon) {
                            if (dialog == null) {
                                dialog = GameCanvas.createHighScores();
                            }
                            int progress = GameWorld.getScore();
                            dialog.addScore(0, new int[]{progress}, null);
                            if (GameCanvas.getProperty(3) != null) {
                                addOnlinePoints(progress);
                            }
                        }
                        break;
                    case 4:
                        // Result 4 reloads mode 11; setScreen calls GameWorld.nextStage before
                        // that load.
                        setScreen(11, true);
                        break;
                }
                return;
            case 12:
                int res = GameWorld.update(elapsed);
                switch (res) {
                    case 1:
                        lastMode = 12;
                        setScreen(1, false);
                        loadScreen(19, true);
                        break;
                    case 3:
                        // Result 3 leaves tutorial mode 12 for menu screen 11 without a reload,
                        // unlike the mode 11 case above.
                        setScreen(1, false);
                        loadScreen(11, true);
                        break;
                    case 4:
                        // Result 4 reloads mode 12, and setScreen calls
                        // GameWorld.nextTutorialStage first.
                        setScreen(12, true);
                        break;
                }
                return;
            case 13:
                // Mode 13 is reached only after loadSelected has finished. A choice from screen 0
                // (target 100) continues startup on screen 1, while a choice from screen 7 returns
                // to settings screen 6.
                if (selectedItem == 100) {
                    setScreen(1, false);
                    loadScreen(1, true);
                } else {
                    setScreen(1, false);
                    loadScreen(6, true);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Performs the entry work of nextState and returns false if a staged load aborted, leaving
     * mode, nextState and pendingScreen as they were. Loading runs only when mode is 0, that is
     * after setScreen with true; otherwise entry just restarts or resumes. Example: setScreen(5,
     * true) sets mode 0, so case 5 loads level 0 data before play starts, while target 107 reaches
     * case 5 with mode 1 and skips it.
     */
    private static final boolean applyNextState() {
        switch (nextState) {

            case -1:
                return true;
            case 1:
                if (mode == 0) {
                    if (!needsReload) {
                        if (!initGame()) return false;
                    } else {
                        GameWorld.releaseAll();
                        if (!buildScreens(true)) return false;
                        refreshScreens();
                        needsReload = false;
                    }
                    GameMIDlet.getInstance().resetClock();
                }
                break;
            case 2:
                if (mode == 0) {
                    if (!initGame()) return false;
                }
                // Entering the splash restarts its phase marker and timer.
                values[0] = 0;
                timer = 0;
                GameMIDlet.getInstance().resetClock();
                break;
            case 3:
                values[0] = 0;
                timer = 0;
                GameMIDlet.getInstance().resetClock();
                GameCanvas.clearCommands();
                break;
            case 4:
                if (mode == 0) {
                    if (!GameProgress.loadAssets()) return false;
                    // A fresh load starts unpaused, and a resume through target 107 also unpauses
                    // the map that goBack paused.
                    GameProgress.setPaused(false);
                }
                if (returnRequested) {
                    GameProgress.setPaused(false);
                }
                GameProgress.start();
                GameProgress.updateCommands();
                GameMIDlet.getInstance().resetClock();
                break;
            case 5:
                if (mode == 0) {
                    if (!GameWorld.loadLevelAssets(0)) return false;
                    GameWorld.loadLevel(0, false);
                }
                // A resumed game keeps running as it was only when GameWorld.phase is 5; otherwise
                // play starts again.
                if (!returnRequested || GameWorld.phase != 5) {
                    GameWorld.startPlay();
                }
                GameWorld.releaseKeys();
                GameWorld.updateCommands();
                GameMIDlet.getInstance().resetClock();
                break;
            case 7:
                playMusic(-1);
                dialog.open(0);
                break;
            case 8:
                playMusic(-1);
                break;
            case 11:
                if (mode == 0) {
                    // Frees every screen except 4, 6, 19 and 27, and the score dialog, before
                    // loading level 2 data; screen 10 is among those freed, and showDialog
                    // recreates it when it is null.
                    for (int i = 0; i < screens.length; ++i) {
                        if (i != 19 && i != 4 && i != 6 && i != 27) {
                            screens[i] = null;
                        }
                    }
                    dialog = null;
                    if (!GameWorld.loadLevelAssets(2)) return false;
                    GameWorld.loadLevel(2, false);
                }
                // Same resume rule as mode 5, here tied to GameWorld.phase 6.
                if (!returnRequested || GameWorld.phase != 6) {
                    GameWorld.startPlay();
                }
                GameWorld.releaseKeys();
                GameWorld.updateCommands();
                GameMIDlet.getInstance().resetClock();
                break;
            case 12:
                if (mode == 0) {
                    if (!GameWorld.loadLevelAssets(3)) return false;
                    GameWorld.loadLevel(3, false);
                }
                // Mode 12 always restarts play, even when resumed through target 107.
                GameWorld.startPlay();
                GameWorld.releaseKeys();
                GameWorld.updateCommands();
                GameMIDlet.getInstance().resetClock();
                break;
            case 13:
                if (mode == 0) {
                    if (!loadSelected()) return false;
                    GameMIDlet.getInstance().resetClock();
                }
                break;
        }
        // Only gameplay entries use and clear the resume flags; a remembered overlay comes back
        // showing command 1 alone, with the map's dialog flags marked open.
        if (nextState == 4 || nextState == 5 || nextState == 11 || nextState == 12) {
            if (returnRequested && overlayResume) {
                overlayActive = true;
                GameCanvas.clearCommands();
                GameCanvas.addCommand(1, 0);
                GameProgress.dialogOpen = true;
                GameProgress.dialogShown = true;
            }
            returnRequested = false;
            overlayResume = false;
        }
        mode = nextState;
        // mode is updated here but currentScreen is not yet. For pending screens 4 and 19 the
        // music is left to applyPendingScreen, which calls updateMusic after currentScreen has
        // changed.
        if (pendingScreen != 4 && pendingScreen != 19) {
            updateMusic();
        }
        nextState = -1;
        return true;
    }

    /**
     * Makes the pending screen current, lays it out and shows it, blocks keys for two ticks and
     * then picks music for the new screen. The slot must already be built.
     */
    private static final void applyPendingScreen() {
        if (pendingScreen != -1) {
            busyFrames = 2;
            currentScreen = pendingScreen;
            screens[currentScreen].layout();
            screens[currentScreen].show();
            // Resetting TextWindow.openProgress also restarts the delay before screen 10 accepts keys.
            TextWindow.openProgress = 0;
            pendingScreen = -1;
            updateMusic();
        }
    }

    /**
     * Stores step (0 to 100) as progress and repaints at once, so drawProgressBar shows it during
     * a blocking load. Returning inputBlocked lets every staged loader stop with false right after
     * a pause.
     */
    public static final boolean runStep(int step) {
        values[0] = step;
        GameCanvas.repaintNow();
        return inputBlocked;
    }

    /**
     * Chooses music from mode and currentScreen. In mode 1 screens 4, 6 and 19 are silent, screens
     * 0 and 1 keep what is playing and other screens use 65536; the map uses 131072 except in
     * GameProgress.state 10, and the three play modes share 196608. Other modes leave the music
     * alone.
     */
    public static void updateMusic() {
        if (mode == 1) {
            if (currentScreen == 6 || currentScreen == 4 || currentScreen == 19) {
                playMusic(-1);
            } else if (currentScreen != 1 && currentScreen != 0) {
                playMusic(65536);
            }
        } else if (mode == 4) {
            if (GameProgress.state != 10) {
                playMusic(131072);
            } else {
                playMusic(-1);
            }
        } else if (mode == 5 || mode == 11 || mode == 12) {
            playMusic(196608);
        }
    }

    /**
     * Requests mode screen for the next tick and clears commands at once. With true it also drops
     * mode to 0 so applyNextState reloads, zeroes the progress bar and stops music, advancing
     * GameWorld's stage first for 12 and 11.
     */
    public static final void setScreen(int screen, boolean resetOverlay) {
        // Leaving mode 11 for the menus resets GameWorld's power-ups.
        if (screen == 1 && mode == 11) {
            GameWorld.resetPowerUps();
        }
        // applyNextState sets GameProgress.dialogOpen and GameProgress.dialogShown back to true when it reopens an overlay saved by goBack.
        if (screen == 4 && !overlayActive) {
            GameProgress.dialogOpen = false;
            GameProgress.dialogShown = false;
        }
        if (resetOverlay) {
            mode = 0;
            values[0] = 0;
            playMusic(-1);
            if (screen == 12) {
                GameWorld.nextTutorialStage();
            } else if (screen == 11) {
                GameWorld.nextStage();
            }
        }
        GameCanvas.clearCommands();
        nextState = screen;
    }

    /**
     * musicId caches the last id, so a repeated id is dropped. A call made while musicAllowed is
     * false is ignored, and every call re-enables it afterwards.
     */
    public static final void playMusic(int id) {
        if (musicAllowed && id != musicId) {
            if (id == -1) {
                GameCanvas.stopSound();
            } else {
                GameCanvas.playSound(id, -1);
            }
            musicId = id;
        }
        musicAllowed = true;
    }

    /**
     * With resetSelection true, reset() is called on the target screen, but only if it already exists. The
     * index must be -1 or 0 to 27.
     */
    public static final void loadScreen(int screen, boolean resetSelection) {
        pendingScreen = screen;
        // A null slot is not reset here, but applyPendingScreen still uses it, so the slot must be
        // built before that tick.
        if (pendingScreen != -1 && resetSelection && screens != null && screens[pendingScreen] != null) {
            screens[pendingScreen].reset();
        }
    }

    /**
     * Event 0 runs goBack, event 1 lifts the input block set there, and event 2 loads settings and
     * requests the first full load.
     */
    public final void onStateChange(int evt) {
        switch (evt) {
            case 0:
                goBack();
                break;
            case 1:
                inputBlocked = false;
                break;
            case 2:
                loadSettings();
                // values[1] is 1 when loadSettings read a stored selection. It is also set here
                // when GameCanvas.getProperty(7) exists and GameCanvas.getLanguages() has more than one entry. Only when neither
                // holds does startup open screen 0.
                if (values[1] == 0 && GameCanvas.getProperty(7) != null) {
                    if (GameCanvas.getLanguages().length > 1) {
                        values[1] = 1;
                    }
                }
                // Both branches fully load into mode 1; only the first screen differs, screen 0
                // for choosing an entry or screen 1 otherwise.
                if (values[1] == 0) {
                    setScreen(1, true);
                    loadScreen(0, true);
                } else {
                    setScreen(1, true);
                    loadScreen(1, true);
                }
                break;
        }
    }

    /**
     * A single row holding text 6, the same text buildScreens uses for the score item when
     * property 3 is absent.
     */
    public final String[][] getLabels() {
        return new String[][]{{GameCanvas.getText(6)}};
    }

    /**
     * Decimal text of value; for example 1500 gives "1500".
     */
    public final String formatValue(int value) {
        return "" + value;
    }

    /**
     * Blocks input until onStateChange(1), which makes a running load abort through runStep.
     * musicId is reset to -1 so the next id other than -1 is always applied. Gameplay modes pause
     * to screen 4 or 19 and record lastMode so that target 107 can resume them. Splash, loading,
     * the dialog modes and screens 0 and 1 stay as they are.
     */
    private static final void goBack() {
        busyFrames = 2;
        musicId = -1;
        inputBlocked = true;
        // An open or already remembered overlay is hidden and remembered in overlayResume;
        // otherwise that memory is cleared.
        if (overlayActive || overlayResume) {
            overlayActive = false;
            overlayResume = true;
        } else {
            overlayResume = false;
        }
        // These modes and screens 0 and 1 are not redirected; only input is blocked until
        // onStateChange(1).
        if (mode == 7 || mode == 8 || mode == 2 || mode == 3 || mode == 0 || mode == 13) return;
        if (mode == 1) {
            if (currentScreen == 0) return;
            if (currentScreen == 1) return;
        }
        // Suppresses the next music change, so the pause transition does not itself pick music.
        musicAllowed = false;
        setScreen(1, false);
        if (mode == 4) {
            lastMode = 4;
            loadScreen(4, true);
            // The map is paused and its current state kept in GameProgress.savedState.
            GameProgress.paused = true;
            GameProgress.savedState = GameProgress.state;
        } else if (mode == 5) {
            lastMode = 5;
            loadScreen(19, true);
            // GameProgress.levelsPlayed is incremented only when GameWorld.levelCounted was still false, once per clearing of that
            // flag.
            if (!GameWorld.levelCounted) {
                GameWorld.levelCounted = true;
                ++GameProgress.levelsPlayed;
            }
        } else if (mode == 11) {
            lastMode = 11;
            loadScreen(19, true);
        } else if (mode == 12) {
            lastMode = 12;
            loadScreen(19, true);
        } else if (mode == 1) {
            // Any other menu screen is reopened with its selection reset.
            loadScreen(currentScreen, true);
        } else {
            loadScreen(2, true);
        }
    }

    /**
     * Runs the current menu screen for delta ms and acts on its result: ret[0] 1 means an item was
     * chosen with target ret[1], ret[0] 0 means a command fired with action ret[1]. Changes only
     * set pendingScreen or nextState, so they apply on the next tick.
     */
    private static final void processScreenInput(int delta) {
        // selected indexes languages, and column 1 of the chosen row goes to GameCanvas.setCommandLabel(0, …) whenever
        // keyEvent saw it change.
        if (currentScreen == 0 && selectionChanged) {
            selectedIndex = screens[currentScreen].selected;
            GameCanvas.setCommandLabel(0, languages[selectedIndex][1]);
            selectionChanged = false;
        }
        int[] ret = screens[currentScreen].update(delta);
        if (ret != null) {
            if (ret[0] == 1) {
                // values below 28 are screen indices, larger ones are commands
                int target = ret[1];
                if (target > 0 && target < 28) {
                    loadScreen(target, true);
                }
                if (target == 103) {
                    // Target 103 opens the score table in mode 7 and 104 opens mode 8, neither
                    // with a reload.
                    setScreen(7, false);
                }
                if (target == 104) {
                    setScreen(8, false);
                }
                // Target 107 resumes the paused mode without reloading; returnRequested lets
                // applyNextState skip restarting it.
                if (target == 107) {
                    if (lastMode == 4) {
                        setScreen(4, false);
                    } else if (lastMode == 11) {
                        setScreen(11, false);
                    } else if (lastMode == 12) {
                        setScreen(12, false);
                    } else {
                        setScreen(5, false);
                    }
                    returnRequested = true;
                }
                // Restart re-enters the same modes with a full load. Mode 11 restarts with GameWorld.stageIndex at
                // -1, and mode 12 with GameWorld.stageIndex one lower.
                if (target == 108) {
                    if (lastMode == 11) {
                        GameWorld.stageIndex = -1;
                        setScreen(11, true);
                    } else if (lastMode == 12) {
                        --GameWorld.stageIndex;
                        setScreen(12, true);
                    } else {
                        setScreen(5, true);
                    }
                }
                // Target 109 returns to the splash, mode 2.
                if (target == 109) {
                    setScreen(2, false);
                }
                // The footer item from addFooterItem is item 4. Its value goes to GameCanvas.setSoundLevel, and GameCanvas.getSoundLevel()
                // is then copied into item 4 of screens 4, 6 and 19.
                if (target == 106) {
                    // The sound is stopped, the new level applied and all sliders refreshed before
                    // id 262144 is played.
                    TextWindow footer = screens[currentScreen];
                    GameCanvas.stopSound();
                    GameCanvas.setSoundLevel(footer.getValue(4));
                    values[2] = 1;
                    refreshScreens();
                    GameCanvas.playSound(262144, 1);
                }
                // Targets 100 (from screen 0) and 101 (from screen 7) act only when GameCanvas.getLanguages() has
                // more than one entry. Mode 13 then runs loadSelected.
                if (GameCanvas.getLanguages().length > 1) {
                    if (target == 100 || target == 101) {
                        selectedItem = target;
                        chosenLanguage = screens[currentScreen].selected;
                        setScreen(13, true);
                    }
                }
                // Target 102 fully loads the map, mode 4, through openMap.
                if (target == 102) {
                    openMap();
                }
                // Targets 112 and 111 start modes 12 and 11 from stage id 0 with stageIndex -1,
                // through a full load whose setScreen advances the stage.
                if (target == 112) {
                    GameWorld.setStageId(0);
                    GameWorld.stageIndex = -1;
                    setScreen(12, true);
                }
                if (target == 111) {
                    GameWorld.setStageId(0);
                    GameWorld.stageIndex = -1;
                    setScreen(11, true);
                }
            }
            if (ret[0] == 0) {
                int action = ret[1];
                // Action 5 opens the parent from screenTargets, saving settings first when leaving
                // the screens that hold the sound slider. Example: on help page 14 it opens screen
                // 9.
                if (action == 5) {
                    if (currentScreen == 4 || currentScreen == 19 || currentScreen == 6) {
                        saveSettings();
                    }
                    loadScreen(screenTargets[currentScreen], false);
                }
                // Action 13 quits a pause screen: map progress is saved first, and quitting mode
                // 11 from screen 19 asks for confirmation on screen 27 instead of leaving.
                if (action == 13) {
                    if (currentScreen == 4) {
                        GameProgress.saveProgress();
                    }
                    if (currentScreen == 19 && lastMode == 11) {
                        loadScreen(27, true);
                    } else {
                        setScreen(1, false);
                        loadScreen(2, true);
                    }
                }
                switch (currentScreen) {
                    case 1:
                        // Screen 1 turns sound on for action 2, setting level 3 only if it was 0,
                        // and off for any other action; it then opens the splash and stores the
                        // choice.
                        if (action == 2) {
                            if (GameCanvas.getSoundLevel() == 0) {
                                GameCanvas.setSoundLevel(3);
                            }
                        } else {
                            GameCanvas.setSoundLevel(0);
                        }
                        refreshScreens();
                        setScreen(2, false);
                        saveSettings();
                        break;
                    case 2:
                        // Action 6 on the main menu opens screen 3, where action 2 requests exit
                        // and anything else returns to the menu.
                        if (action == 6) {
                            loadScreen(3, true);
                        }
                        break;
                    case 3:
                        if (action == 2) {
                            GameMIDlet.getInstance().exitRequested = true;
                        } else {
                            loadScreen(2, true);
                        }
                        break;
                    case 12:
                        // On screen 12 action 2 wipes progress through resetGame and action 7 does
                        // not; both return to screen 11.
                        if (action == 2) {
                            loadScreen(11, true);
                            resetGame();
                        } else if (action == 7) {
                            loadScreen(11, true);
                        }
                        break;
                    default:
                        break;
                    case 19:
                        break;
                    case 21:
                        break;
                    case 22:
                        break;
                    case 24:
                        if (action == 6) {
                            GameMIDlet.getInstance().exitRequested = true;
                        }
                        break;
                    case 25:
                        if (action == 1) {
                            loadScreen(11, true);
                        }
                        break;
                    // Screen 26 is opened by main menu item 0 while tutorialOffered is false.
                    // Confirming it retargets that item to screen 11, so the prompt is not shown
                    // again.
                    case 26:
                        if (action == 2 || action == 7) {
                            tutorialOffered = true;
                            saveSettings();
                            screens[2].addLine(0, 0, GameCanvas.getText(3), null, 11);
                            screens[2].setSize(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
                            if (action == 2) {
                                GameWorld.setStageId(0);
                                GameWorld.stageIndex = -1;
                                setScreen(12, true);
                            } else {
                                loadScreen(11, true);
                            }
                        }
                        break;
                    case 27:
                        // Screen 27 confirms leaving mode 11: action 2 rebuilds the menus that
                        // mode 11 freed and opens the main menu; anything else returns to pause
                        // screen 19.
                        if (action == 2) {
                            needsReload = true;
                            setScreen(1, needsReload);
                            loadScreen(2, true);
                        } else {
                            loadScreen(19, true);
                        }
                        break;
                }
            }
        }
    }

    /**
     * values[0] is raised to 50 only while hintShown is still false; from 50 on, the splash ends
     * once timer reaches 3000, which a key forces. Example: with 40 ms ticks the first tick sets
     * the marker and mode 3 is requested on the 75th, when timer reaches 3000.
     */
    private static final void updateSplash(int delta) {
        timer += delta;
        if (values[0] < 50) {
            if (!hintShown) {
                hintShown = true;
                values[0] = 50;
            }
            return;
        }
        if (values[0] >= 50 && timer >= 3000) {
            setScreen(3, false);
        }
    }

    /**
     * The first pass frees the splash image, saves settings and clears commands. After that the
     * main menu opens once timer reaches 3000, or at once when images[1] is null, and images[1] is
     * released on the way out.
     */
    private static final void updateLoading(int delta) {
        timer += delta;
        if (values[0] < 50) {
            if (!introShown) {
                introShown = true;
                images[0] = null;
                saveSettings();
                values[0] = 50;
                GameCanvas.clearCommands();
            }
            return;
        }
        if (values[0] >= 50 && (timer >= 3000 || images[1] == null)) {
            images[1] = null;
            setScreen(1, false);
            loadScreen(2, true);
        }
    }

    /**
     * Screens 4, 6 and 19 must exist here; mode 11 entry keeps these slots, so a refresh during it
     * still finds them.
     */
    private static final void refreshScreens() {
        TextWindow s6 = screens[6];
        s6.setValue(4, GameCanvas.getSoundLevel());
        TextWindow s4 = screens[4];
        s4.setValue(4, GameCanvas.getSoundLevel());
        TextWindow s19 = screens[19];
        s19.setValue(4, GameCanvas.getSoundLevel());
    }

    /**
     * Adds the sound level row as item 4 with target 106, so changing it runs the target 106
     * branch of processScreenInput.
     */
    private static final void addFooterItem(TextWindow screen) {
        screen.addValueLine(4, GameCanvas.getText(253), null, GameCanvas.getSoundLevel(), 6, 106);
    }

    /**
     * Screen 10 is drawn over any mode. On 240x320 it is 220 by 192. runUnderOverlay starts false, so
     * mode 11 is held until updateDialog(…, true).
     */
    public static final void showDialog(int titleId, int bodyId, Sprite callback, int buttonId, int flags) {
        // Builds or reuses screen 10 and opens it: row 0 holds the callback sprite, rows 1 to 3
        // the title, body and button texts, and command 1 is the only one offered.
        GameCanvas.clearCommands();
        if (screens[10] == null) {
            screens[10] = new TextWindow();
        }
        screens[10].setLayout(2, 4, flags);
        screens[10].align = 1;
        screens[10].addLine(0, 1, null, callback, -1);
        screens[10].addLine(1, 1, GameCanvas.getText(titleId), -1);
        screens[10].addLine(2, 1, GameCanvas.getText(bodyId), -1);
        screens[10].addLine(3, 1, GameCanvas.getText(buttonId), -1);
        GameCanvas.addCommand(1, 0);
        int width = GameCanvas.getScreenWidth() * 11 / 12;
        int height = GameCanvas.getScreenHeight() * 3 / 5;
        screens[10].setSize(width, height);
        screens[10].active = true;
        screens[10].layout();
        TextWindow.openProgress = 0;
        // From here keyEvent, update and paint favor the overlay until it is closed.
        overlayActive = true;
        runUnderOverlay = false;
    }

    /**
     * Replaces row 0 with text and resizes with the same formula as showDialog; screen 10 must
     * exist, so showDialog has to run first. keepRunning decides whether mode 11 updates behind
     * the overlay.
     */
    public static final void updateDialog(String text, boolean keepRunning) {
        screens[10].addLine(0, 1, text, -1);
        int w = GameCanvas.getScreenWidth() * 11 / 12;
        int h = GameCanvas.getScreenHeight() * 3 / 5;
        screens[10].setSize(w, h);
        runUnderOverlay = keepRunning;
    }

    /**
     * Draws the part that owns the mode, then screen 10 on top when the overlay is open. Modes 0
     * and 13 show load progress; modes 6, 9 and 10 draw nothing of their own.
     */
    public final void paint(Graphics g) {
        switch (mode) {
            case 0:
            case 13:
                drawProgressBar(g);
                break;
            case 1:
                screens[currentScreen].paint(g, 0, 0);
                break;
            case 2:
                drawSplash(g);
                break;
            case 3:
                drawLoading(g);
                break;
            case 4:
                GameProgress.paint(g);
                break;
            case 5:
                GameWorld.paint(g);
                break;
            case 7:
                dialog.paint(g);
                break;
            case 8:
                MoreGames.paint(g);
                break;
            case 11:
                GameWorld.paint(g);
                break;
            case 12:
                GameWorld.paint(g);
                break;
        }
        if (overlayActive) {
            screens[10].paint(g, 0, 0);
        }
    }

    /**
     * Fills the screen with 16777215 and draws images[0] with anchor 3, HCENTER plus VCENTER, so
     * its center sits at the screen center.
     */
    private static final void drawSplash(Graphics graphics) {
        int w = GameCanvas.getScreenWidth();
        int h = GameCanvas.getScreenHeight();
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, w, h);
        graphics.drawImage(images[0], w >> 1, h >> 1, 3);
    }

    /**
     * Same layout for images[1]; nothing at all is drawn once it has been released.
     */
    private static final void drawLoading(Graphics graphics) {
        if (images[1] != null) {
            int w = GameCanvas.getScreenWidth();
            int h = GameCanvas.getScreenHeight();
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, w, h);
            graphics.drawImage(images[1], w >> 1, h >> 1, 3);
        }
    }

    /**
     * Registers each command id with a text id, an optional image and a last number; only ids 9
     * and 10 get images. loadSelected runs it again after a new language is set.
     */
    private static final void registerCommands() {
        GameCanvas.registerCommand(0, 261, null, 0);
        GameCanvas.registerCommand(1, 260, null, 0);
        GameCanvas.registerCommand(2, 262, null, 0);
        GameCanvas.registerCommand(3, 263, null, 1);
        GameCanvas.registerCommand(4, 264, null, 1);
        GameCanvas.registerCommand(5, 265, null, 2);
        GameCanvas.registerCommand(6, 266, null, 3);
        GameCanvas.registerCommand(7, 267, null, 2);
        GameCanvas.registerCommand(8, 268, null, 4);
        GameCanvas.registerCommand(9, 269, GameCanvas.loadImage(262146), 2);
        GameCanvas.registerCommand(10, 270, GameCanvas.loadImage(262147), 2);
        GameCanvas.registerCommand(14, 319, null, 0);
        GameCanvas.registerCommand(100, 75, null, 0);
        GameCanvas.registerCommand(101, 76, null, 0);
        GameCanvas.registerCommand(102, 74, null, 0);
        GameCanvas.registerCommand(103, 77, null, 0);
        GameCanvas.registerCommand(104, 121, null, 0);
        GameCanvas.registerCommand(11, 271, null, 2);
        GameCanvas.registerCommand(12, 273, null, 0);
        GameCanvas.registerCommand(13, 248, null, 2);
    }

    /**
     * Creates fresh screen and parent arrays and builds the two startup screens: screen 0 lists
     * column 0 of each entry with target 100, screen 1 offers commands 2 and 7. A failing
     * Sprite.loadIndex is ignored, and every other slot stays null until buildScreens.
     */
    private static final void loadScreens() {
        screens = new TextWindow[28];
        screenTargets = new int[28];
        try {
            Sprite.loadIndex();
        } catch (IOException e) {
        }
        String[][] languageRows = GameCanvas.getLanguages();
        screens[0] = new TextWindow();
        screens[0].setLayout(0, languageRows.length, 3);
        screens[0].setCommand(0, 0);
        for (int i = 0; i < languageRows.length; ++i) {
            screens[0].addLine(i, 0, languageRows[i][0], 100);
        }
        screens[0].backColor = 16777215;
        screens[0].highlightColor = 9486550;
        screens[0].framed = false;
        screens[0].marginTop = 0;
        screens[0].setSize(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        screens[1] = new TextWindow();
        screens[1].setLayout(1, 2, 3);
        screens[1].setCommand(2, 0);
        screens[1].setCommand(7, 1);
        screens[1].addLine(1, 1, "\\n" + GameCanvas.getText(255), -1);
        screens[1].backColor = 16777215;
        screens[1].framed = false;
        screens[1].marginTop = 0;
        screens[1].setSize(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
    }

    /**
     * Builds the score dialog when missing and every menu screen except 0, 1 and 10, with parents
     * in screenTargets, which must already exist. With showProgress, runStep reports 10, 15, 20
     * and so on up to 100, and a blocked step returns false keeping what was built; without it the
     * build cannot abort.
     */
    private static final boolean buildScreens(boolean showProgress) {
        int step = 10;
        if (showProgress && runStep(step)) return false;
        step += 5;
        if (dialog == null) {
            dialog = GameCanvas.createHighScores();
        }
        if (screens == null) {
            screens = new TextWindow[28];
        }
        if (showProgress && runStep(step)) return false;
        int i = 0;
        step += 5;
        screens[2] = new TextWindow();
        screens[2].setLayout(0, 8, 0);
        screens[2].setTitle(GameCanvas.getText(2), null, 1);
        screens[2].setCommand(0, 0);
        screens[2].setCommand(6, 1);
        i = 11;
        // Main menu item 0 leads to screen 26 until tutorialOffered is set, and to screen 11 after
        // that.
        if (!tutorialOffered) {
            i = 26;
        }
        screens[2].addLine(0, 0, GameCanvas.getText(3), null, i);
        // Item 2 opens the score table through target 103, labelled with text 284 when property 3
        // exists and text 6 otherwise.
        if (GameCanvas.getProperty(3) != null) {
            screens[2].addLine(2, 0, GameCanvas.getText(284), null, 103);
        } else {
            screens[2].addLine(2, 0, GameCanvas.getText(6), null, 103);
        }
        screens[2].addLine(3, 0, GameCanvas.getText(7), null, 6);
        screens[2].addLine(4, 0, GameCanvas.getText(11), null, 9);
        // Item 5, leading to mode 8, exists only when property 5 is present.
        if (GameCanvas.getProperty(5) != null) {
            screens[2].addLine(5, 0, GameCanvas.getText(276), null, 104);
        }
        screens[2].addLine(7, 0, GameCanvas.getText(12), null, 16);
        screens[2].setSize(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        if (showProgress && runStep(step)) return false;
        step += 5;

        screens[3] = new TextWindow();
        screens[3].setLayout(1, 1, 0);
        screens[3].setCommand(2, 0);
        screens[3].setCommand(7, 1);
        screens[3].addLine(0, 1, GameCanvas.getText(10), -1);
        screens[3].setSize(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        if (showProgress && runStep(step)) return false;
        step += 5;

        screens[12] = new TextWindow();
        screens[12].setLayout(1, 1, 0);
        screens[12].addLine(0, 1, GameCanvas.getText(58), -1);
        screens[12].setCommand(2, 0);
        screens[12].setCommand(7, 1);
        screenTargets[12] = 11;
        screens[12].setSize(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        if (showProgress && runStep(step)) return false;
        step += 5;

        screens[26] = new TextWindow();
        screens[26].setLayout(1, 1, 0);
        screens[26].addLine(0, 1, GameCanvas.getText(62), -1);
        screens[26].setCommand(2, 0);
        screens[26].setCommand(7, 1);
        screenTargets[26] = 2;
        screens[26].setSize(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        if (showProgress && runStep(step)) return false;
        step += 5;

        screens[27] = new TextWindow();
        screens[27].setLayout(1, 1, 0);
        screens[27].addLine(0, 1, GameCanvas.getText(259), -1);
        screens[27].setCommand(2, 0);
        screens[27].setCommand(7, 1);
        screenTargets[27] = 19;
        screens[27].setSize(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        if (showProgress && runStep(step)) return false;
        step += 5;

        screens[16] = new TextWindow();
        screens[16].setLayout(1, 3, 0);
        screens[16].setTitle(GameCanvas.getText(12), null, 1);
        screens[16].addLine(0, 1, GameCanvas.getText(66), -1);
        screens[16].addLine(2, 1, GameCanvas.getText(67), -1);
        screens[16].setCommand(5, 0);
        screenTargets[16] = 2;
        screens[16].setSize(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        if (showProgress && runStep(step)) return false;
        step += 5;

        screens[9] = new TextWindow();
        screenTargets[9] = 2;
        screens[9].setLayout(0, 3, 0);
        screens[9].addLine(0, 0, GameCanvas.getText(59), null, 13);
        screens[9].addLine(1, 0, GameCanvas.getText(54), null, 14);
        screens[9].addLine(2, 0, GameCanvas.getText(55), null, 15);
        screens[9].setCommand(0, 0);
        screens[9].setCommand(5, 1);
        screens[9].setTitle(GameCanvas.getText(11), null, 1);
        screens[9].setSize(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        if (showProgress && runStep(step)) return false;
        step += 5;

        i = 0;
        // Screens 13 to 15 each show a title and one text, with text id pairs 59 and 63, 54 and
        // 65, 55 and 64, and all return to screen 9.
        for (i = 13; i <= 15; ++i) {
            screens[i] = new TextWindow();
            screenTargets[i] = 9;
            screens[i].setLayout(1, 1, 0);
            screens[i].setCommand(5, 0);
            int t1 = -1;
            int t2 = -1;
            if (i == 13) {
                t1 = 59;
                t2 = 63;
            } else if (i == 14) {
                t1 = 54;
                t2 = 65;
            } else if (i == 15) {
                t1 = 55;
                t2 = 64;
            }
            screens[i].setTitle(GameCanvas.getText(t1), null, 1);
            screens[i].addLine(0, 1, GameCanvas.getText(t2), -1);
            screens[i].setSize(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        }
        if (showProgress && runStep(step)) return false;
        step += 5;

        // Items lead to the map (102), mode 11 (111), tutorial mode 12 (112) and the reset
        // confirmation on screen 12.
        screens[11] = new TextWindow();
        screens[11].setLayout(0, 4, 0);
        screens[11].setTitle(GameCanvas.getText(53), null, 1);
        screens[11].setCommand(0, 0);
        screens[11].setCommand(5, 1);
        screens[11].addLine(0, 0, GameCanvas.getText(54), null, 102);
        screens[11].addLine(1, 0, GameCanvas.getText(55), null, 111);
        screens[11].addLine(2, 0, GameCanvas.getText(57), null, 112);
        screens[11].addLine(3, 0, GameCanvas.getText(56), null, 12);
        screens[11].setSize(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        screenTargets[11] = 2;
        if (showProgress && runStep(step)) return false;
        step += 5;

        languages = GameCanvas.getLanguages();
        screens[7] = new TextWindow();
        screenTargets[7] = 6;
        screens[7].setLayout(0, languages.length, 0);
        screens[7].setTitle(GameCanvas.getText(8), null, 1);
        screens[7].setCommand(0, 0);
        screens[7].setCommand(5, 1);
        i = 0;
        for (i = 0; i < languages.length; ++i) {
            screens[7].addLine(i, 0, languages[i][0], 101);
        }
        screens[7].framed = false;
        screens[7].setSize(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        if (showProgress && runStep(step)) return false;
        step += 5;

        screens[6] = new TextWindow();
        screenTargets[6] = 2;
        screens[6].setLayout(0, 8, 0);
        screens[6].setTitle(GameCanvas.getText(7), null, 1);
        screens[6].setCommand(0, 0);
        screens[6].setCommand(5, 1);
        addFooterItem(screens[6]);
        // The language row appears only with more than one entry, matching the same test in
        // processScreenInput and in the settings record.
        if (GameCanvas.getLanguages().length > 1) {
            screens[6].addLine(7, 0, GameCanvas.getText(8), null, 7);
        }
        screens[6].setSize(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        if (showProgress && runStep(step)) return false;
        step += 5;

        screens[4] = new TextWindow();
        screenTargets[4] = 2;
        screens[4].setLayout(0, 7, 0);
        screens[4].setCommand(0, 0);
        screens[4].setCommand(13, 1);
        screens[4].setTitle(GameCanvas.getText(13), null, 0);
        screens[4].addLine(0, 0, GameCanvas.getText(4), null, 107);
        addFooterItem(screens[4]);
        screens[4].setSize(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        System.gc();
        if (showProgress && runStep(step)) return false;
        step += 5;

        screens[19] = new TextWindow();
        screenTargets[19] = 2;
        screens[19].setLayout(0, 7, 0);
        screens[19].setCommand(0, 0);
        screens[19].setCommand(13, 1);
        screens[19].setTitle(GameCanvas.getText(13), null, 0);
        screens[19].addLine(0, 0, GameCanvas.getText(4), null, 107);
        screens[19].addLine(1, 0, GameCanvas.getText(5), null, 108);
        addFooterItem(screens[19]);
        screens[19].setSize(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        if (showProgress && runStep(step)) return false;
        step += 5;

        // Four steps without work carry the reported progress from 85 to 100.
        if (showProgress && runStep(step)) return false;
        step += 5;

        if (showProgress && runStep(step)) return false;
        step += 5;

        if (showProgress && runStep(step)) return false;
        step += 5;

        if (showProgress && runStep(step)) return false;
        step += 5;

        return true;
    }

    private static final void openMap() {
        if (progress != null) {
            progress = null;
            System.gc();
        }
        setScreen(4, true);
    }

    /**
     * Resets and stores map progress, clears every GameWorld.tipShown flag and saves settings;
     * screen 12's action 2 calls it.
     */
    private static void resetGame() {
        GameProgress.resetProgress();
        GameProgress.saveProgress();
        for (int i = 0; i < GameWorld.tipShown.length; ++i) {
            GameWorld.tipShown[i] = false;
        }
        saveSettings();
    }

    /**
     * Record "s" holds ints in this order: the GameCanvas.getSoundLevel() value, the selection (only when GameCanvas.getLanguages() has
     * more than one entry), and tutorialOffered as 1 or 0. saveSettings must write the same layout,
     * and a different entry count between writing and reading shifts the fields. With no record
     * the value stays at 3. A short record keeps what was read before the exception.
     */
    private static final void loadSettings() {
        byte[] data = GameCanvas.loadRecord("s");
        GameCanvas.setSoundLevel(3);
        if (data == null) return;
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bis);
            GameCanvas.setSoundLevel(dis.readInt());
            if (GameCanvas.getLanguages().length > 1) {
                GameCanvas.setLanguage(dis.readInt());
                values[1] = 1;
            }
            tutorialOffered = dis.readInt() == 1;
        } catch (Exception e) {
        }
    }

    /**
     * Writes the layout loadSettings reads. Example: sound level 3, tutorialOffered true and one
     * entry give the ints 3 and 1, 8 bytes; with several entries the language index sits between
     * them, 12 bytes.
     */
    public static final void saveSettings() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeInt(GameCanvas.getSoundLevel());
            if (GameCanvas.getLanguages().length > 1) {
                dos.writeInt(GameCanvas.getLanguage());
            }
            dos.writeInt(tutorialOffered ? 1 : 0);
        } catch (Exception e) {
        }
        GameCanvas.saveRecord("s", bos.toByteArray());
    }

    /**
     * Submits value / 25, truncated, under index -1 of the score dialog, which must exist.
     * Example: 1000 gives 40 and 24 gives 0.
     */
    public static void addOnlinePoints(int value) {
        int v = value / 25;
        int[] args = new int[1];
        args[0] = v;
        dialog.addScore(-1, args, null);
    }

    /**
     * Draws a half-width bar centered on a cleared screen: a rectangle in 0, a one-pixel inner
     * border in 16777215, and a fill in 0 proportional to values[0]. Example on 240 by 320: the
     * bar is 120 by 10 at (60, 155) and values[0] 50 fills 58 of 116 inner pixels. barH is at
     * least 6, so the fill is at least 2 high.
     */
    public static final void drawProgressBar(Graphics graphics) {
        int sw = GameCanvas.getScreenWidth();
        int sh = GameCanvas.getScreenHeight();
        int barW = sw >> 1;
        int barH = Math.max(sh >> 5, 6);
        int xBar = (sw - barW) >> 1;
        int yBar = (sh - barH) >> 1;
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, sw, sh);
        graphics.setColor(0);
        graphics.fillRect(xBar, yBar, barW, barH);
        graphics.setColor(16777215);
        graphics.fillRect(xBar + 1, yBar + 1, barW - 2, barH - 2);
        graphics.setColor(0);
        graphics.fillRect(xBar + 2, yBar + 2, (barW - 4) * values[0] / 100, barH - 4);
        System.gc();
    }

    // Fills a triangle with one-pixel-high spans in 16.16 fixed point,
    // clipped to clipTop <= y < clipBottom and 0 <= x <= clipRight.
    public static final void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int clipBottom, int clipRight, int clipTop) {
        // Three compare-and-swap steps order the vertices so that y1 <= y2 <= y3 once the third
        // swap has run.
        int tx = 0;
        if (y1 > y3) {
            tx = y1;
            y1 = y3;
            y3 = tx;
            tx = x1;
            x1 = x3;
            x3 = tx;
        }
        if (y1 > y2) {
            tx = y1;
            y1 = y2;
            y2 = tx;
            tx = x1;
            x1 = x2;
            x2 = tx;
        }
        // A triangle whose top is at or below clipBottom lies wholly outside and draws nothing.
        if (y1 >= clipBottom) return;
        if (y2 > y3) {
            tx = y2;
            y2 = y3;
            y3 = tx;
            tx = x2;
            x2 = x3;
            x3 = tx;
        }
        // Edges 1-2 and 1-3 bound the upper half, edges 2-3 and 1-3 the lower half; each slope is
        // x change per row in 16.16 and stays 0 for a flat edge. Coordinate differences must stay
        // within 32767 for the shift. Example: (0,0), (10,10), (0,20) give inv1 65536, inv3 0 and
        // inv2 -65536, so at y 5 the span runs from x 0 to 5.
        int dx1 = x2 - x1;
        int dy1 = y2 - y1;
        int dx2 = x3 - x2;
        int dy2 = y3 - y2;
        int dx3 = x3 - x1;
        int dy3 = y3 - y1;
        int inv1 = 0;
        int inv2 = 0;
        int inv3 = 0;
        if (dy1 != 0) {
            inv1 = (dx1 << 16) / dy1;
        }
        if (dy2 != 0) {
            inv2 = (dx2 << 16) / dy2;
        }
        if (dy3 != 0) {
            inv3 = (dx3 << 16) / dy3;
        }
        int x2Start = x1 << 16;
        int x1Start = x1 << 16;
        int midStart = x2 << 16;
        int y = y1;
        // Clamping y2, and later y3, to clipBottom stops spans at the clip edge; rows above
        // clipTop are skipped while the edges still advance.
        if (y2 > clipBottom) {
            y2 = clipBottom;
        }
        while (y < y2) {
            if (y >= clipTop) {
                int xStart = x1Start >> 16;
                int xEnd = x2Start >> 16;
                int clipW;
                if (xStart > xEnd) {
                    clipW = xStart;
                    xStart = xEnd;
                    xEnd = clipW;
                }
                // Spans wholly left of 0 or right of clipRight are skipped; the others are clamped
                // to that range.
                if (xEnd > 0 && xStart < clipRight) {
                    if (xStart < 0) {
                        xStart = 0;
                    }
                    if (xEnd > clipRight) {
                        xEnd = clipRight;
                    }
                    clipW = xEnd - xStart;
                    g.fillRect(xStart, y, clipW, 1);
                }
            }
            x2Start += inv3;
            x1Start += inv1;
            ++y;
        }
        // The upper half already stopped at clipBottom, so the lower half is wholly clipped.
        if (y == clipBottom) {
            return;
        }
        if (y3 > clipBottom) {
            y3 = clipBottom;
        }
        // The lower half continues edge 1-3 and starts edge 2-3 at x2; when y1 equals y2 the upper
        // loop never runs and this loop fills the whole triangle.
        while (y < y3) {
            if (y >= clipTop) {
                int xStart = x2Start >> 16;
                int xEnd = midStart >> 16;
                int clipW;
                if (xStart > xEnd) {
                    clipW = xStart;
                    xStart = xEnd;
                    xEnd = clipW;
                }
                if (xEnd > 0 && xStart < clipRight) {
                    if (xStart < 0) {
                        xStart = 0;
                    }
                    if (xEnd > clipRight) {
                        xEnd = clipRight;
                    }
                    clipW = xEnd - xStart;
                    g.fillRect(xStart, y, clipW, 1);
                }
            }
            x2Start += inv3;
            midStart += inv2;
            ++y;
        }
    }

    // Each line is revealed left to right over 2500 ms; returns the time at which
    // the line being revealed is complete once its text is fully visible.
    public static final int drawScrollingText(Graphics graphics, String[] words, int scrollPos) {
        graphics.setFont(TextWindow.font);
        graphics.setColor(16777215);
        // Rows are one pixel taller than the font.
        int lineHeight = TextWindow.font.getHeight() + 1;
        textClipped = false;
        int revealPos = scrollPos;
        // revealPos stops at the end of the last line; textClipped becomes true only once one more
        // 2500 ms period has passed.
        if (revealPos > 2500 * words.length) {
            revealPos = 2500 * words.length;
            if (scrollPos > 2500 * words.length + 2500) {
                textClipped = true;
            } else {
                textClipped = false;
            }
        }
        int lineIndex = revealPos / 2500;
        int y = 0;
        int lineStart = 0;
        // Only the line being revealed and up to three before it are drawn, starting at y 0, so at
        // most four rows show.
        if (lineIndex > 3) {
            lineStart = lineIndex - 3;
        }
        int i = 0;
        for (i = lineStart; i < words.length; ++i) {
            if (revealPos > i * 2500) {
                int w = GameCanvas.getScreenWidth() * (revealPos - i * 2500) / 2500;
                // Each line is drawn twice, in 0 and then in 16777215 one pixel down and right,
                // with anchor 20, TOP plus LEFT.
                graphics.setClip(0, y, w, lineHeight);
                graphics.setColor(0);
                graphics.drawString(words[i], 6, y, 20);
                graphics.setColor(16777215);
                graphics.drawString(words[i], 6 + 1, y + 1, 20);
                // When the text is already fully uncovered before its period ends, the end of that
                // period is returned so a caller may skip the rest; otherwise scrollPos comes back
                // unchanged.
                if (revealPos < (i + 1) * 2500 && w >= TextWindow.font.stringWidth(words[i])) {
                    return (i + 1) * 2500;
                }
            }
            y += lineHeight;
        }
        return scrollPos;
    }

    /**
     * Runs the first full load with progress in steps of 10; an abort returns false and the next
     * attempt starts again from the top, since nextState stays 1 or 2. loadScreens must precede
     * buildScreens because it creates the arrays, and GameProgress gets GameWorld's events before
     * its stored progress is loaded.
     */
    private static boolean initGame() {
        if (images != null) {
            for (int i = 0; i < 2; ++i) {
                images[i] = null;
            }
        }
        if (runStep(10)) return false;
        registerCommands();
        if (runStep(20)) return false;
        loadScreens();
        images = new Image[2];
        images[0] = GameCanvas.loadImage(262145);
        if (runStep(30)) return false;
        if (runStep(40)) return false;
        // Without progress reporting this build cannot abort, so the step always completes.
        buildScreens(false);
        if (runStep(50)) return false;
        if (runStep(60)) return false;
        GameWorld.initMath();
        if (runStep(70)) return false;
        GameWorld.resetBuffers();
        if (runStep(80)) return false;
        GameProgress.init();
        GameProgress.applyResult(GameWorld.getRecentEvents());
        if (runStep(90)) return false;
        GameProgress.resetProgress();
        GameProgress.loadProgress();
        System.gc();
        if (runStep(100)) return false;
        return true;
    }

    /**
     * Stores the entry chosen on screen 0 (target 100) or screen 7 (target 101) and rebuilds the
     * menus. Screens 0 and 1 are rebuilt only for a choice from screen 0. The entry is the one kept
     * in chosenLanguage when it was chosen, so a retry after the rebuild stores the same entry.
     */
    private static boolean loadSelected() {
        // Each abort returns false while mode stays 0 and nextState 13, so the whole sequence
        // reruns on a later tick.
        if (runStep(10)) return false;
        GameCanvas.setLanguage(chosenLanguage);
        if (runStep(20)) return false;
        saveSettings();
        if (runStep(30)) return false;
        if (runStep(40)) return false;
        registerCommands();
        if (runStep(50)) return false;
        if (selectedItem == 100) {
            loadScreens();
        }
        if (runStep(60)) return false;
        buildScreens(false);
        if (runStep(70)) return false;
        GameProgress.initStrings();
        if (runStep(80)) return false;
        GameWorld.initStrings();
        if (runStep(90)) return false;
        // A new score dialog replaces the one buildScreens kept, since that only creates one when
        // missing.
        dialog = GameCanvas.createHighScores();
        System.gc();
        if (runStep(100)) return false;
        return true;
    }
}
