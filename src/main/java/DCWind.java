import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCWind extends d {

    private static boolean introShown = false;

    /**
     * Mode 0 is the loading state drawn as a progress bar. Every other value selects which
     * component gets keys, ticks and paint.
     */
    private static int mode;

    private static int lastMode;

    private static int nextState;

    private static int tickAccum;

    private static int busyFrames;

    /**
     * values[0] is the progress percentage, values[1] marks a known entry selection, and values[2]
     * is set by target 106.
     */
    private static int[] values = new int[3];

    private static boolean cursorAllowed = true;

    private static int cursorId = -1;

    public static int[] screenTargets;

    private static int timer;

    private static int selectedIndex;

    private static String[][] saveEntries;

    private static boolean hasSaveGame;

    private static boolean selectionChanged;

    public static h[] screens;

    private static int currentScreen;

    private static int pendingScreen;

    private static boolean needsReload;

    private static b dialog;

    private static int selectedItem;

    private static Image[] images;

    public static boolean textClipped;

    private static boolean inputBlocked;

    private static boolean overlayActive;

    private static boolean overlayResume;

    private static boolean waitForKey;

    private static boolean returnRequested;

    private static boolean hintShown;

    private static a progress;

    /**
     * Keys are ignored while input is blocked and for two ticks after a screen switch.
     */
    public final void keyEvent(int key, int type) {
        if (busyFrames <= 0 && !inputBlocked) {
            int action = g.a_8(key);
            if (overlayActive) {
                // Screen 10 ignores keys until h.a_2 reaches 256. showDialog and
                // applyPendingScreen reset it to 0.
                if (h.a_2 >= 256) {
                    screens[10].c(key, type);
                    if (type == 0 && action == 53 || type == 3 && key == 1) {
                        overlayActive = false;
                        overlayResume = false;
                    }
                    if (type == 0 && (f.f_5 || e.c_10)) {
                        overlayActive = false;
                        overlayResume = false;
                    }
                    f.e_3();
                    e.c();
                }
                // While the overlay stays open, keys never reach the mode underneath.
                if (overlayActive) return;
            }
            switch (mode) {
                case 1:
                    screens[currentScreen].c(key, type);
                    if (currentScreen == 0 && selectedIndex != screens[currentScreen].e_3) {
                        selectionChanged = true;
                    }
                    break;
                case 2:
                    if (type == 0 || type == 3) {
                        // A key event of type 0 or 3 ends the 3000 ms wait in updateSplash or
                        // updateLoading at the next tick.
                        timer = 3000;
                    }
                    break;
                case 3:
                    if (type == 0 || type == 3) {
                        timer = 3000;
                    }
                    break;
                case 4:
                    f.a_4(key, type);
                    break;
                case 5:
                case 11:
                case 12:
                    e.b(key, type);
                    break;
                case 7:
                    dialog.a(key, type);
                    break;
                case 8:
                    c.a(key, type);
                    break;
            }
        }
    }

    public final void update(int delta) {
        if (inputBlocked) return;
        tickAccum += delta;
        // Ticks shorter than 30 ms accumulate. Logic time is capped at 125 ms, so a 400 ms stall
        // advances game logic by 125 ms while screens still get the raw 400.
        if (tickAccum < 30) return;
        int rawElapsed = tickAccum;
        int elapsed = Math.min(tickAccum, 125);
        tickAccum = 0;
        // setCursor resets cursorAllowed to true on every call, so the flag suppresses only one
        // cursor change. Restoring it here lets a false set by goBack also cover the updateCursor
        // call in applyPendingScreen.
        boolean savedCursorAllowed = cursorAllowed;
        // A false return means runStep reported blocked input and the load was abandoned.
        // nextState is kept, so the load for that state starts again from its first step on a
        // later tick.
        if (!applyNextState()) return;
        cursorAllowed = savedCursorAllowed;
        // busyFrames may go negative, because keyEvent only tests for <= 0. A screen switched in
        // this tick sets it to 2 after the decrement, so keys stay ignored until two more ticks
        // have run.
        busyFrames--;
        applyPendingScreen();
        // The second pass applies a state or screen requested while the first ones were applied.
        // The logic below then runs against a settled mode and screen.
        if (!applyNextState()) return;
        applyPendingScreen();
        // While the overlay is shown, only it and two paused modes advance. Mode 4 keeps counting
        // f.d_3 until it passes 2000, overshooting by at most 125. Mode 11 advances only after
        // updateDialog passed waitInput true.
        if (overlayActive) {
            screens[10].a_3(rawElapsed);
            if (mode == 4) {
                if (f.d_3 < 2000) {
                    f.d_3 += elapsed;
                    f.a_11.a_3(elapsed);
                }
            } else if (mode == 11) {
                if (waitForKey) {
                    e.a(elapsed);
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
                int result = f.a_5(elapsed);
                switch (result) {
                    case 1:
                        lastMode = 4;
                        setScreen(1, false);
                        loadScreen(4, true);
                        break;
                    case 2:
                        e.a_7(f.a_7());
                        e.b(f.b_3());
                        setScreen(5, true);
                        break;
                    case 3:
                        setScreen(4, true);
                        break;
                }
                return;
            case 5:
                int ret = e.a(elapsed);
                switch (ret) {
                    case 1:
                        lastMode = 5;
                        setScreen(1, false);
                        loadScreen(19, true);
                        break;
                    case 2:
                        f.a_6(e.a_6());
                        setScreen(4, true);
                        // setDialogProgress(2500) gives the dialog the value 100.
                        if (!e.b_10) {
                            if (g.b_5(3) != null) {
                                setDialogProgress(2500);
                            }
                        }
                        break;
                }
                return;
            case 6:
                return;
            case 7:
                int dialogResult = dialog.a_3(rawElapsed);
                if (dialogResult == 1) {
                    setScreen(1, false);
                    loadScreen(2, false);
                }
                return;
            case 8:
                int subResult = c.a(rawElapsed);
                switch (subResult) {
                    case 1:
                    case 2:
                        setScreen(1, false);
                        loadScreen(2, false);
                        break;
                    case 3:
                        d.a().b_2 = true;
                        break;
                }
                return;
            case 9:
                return;
            case 10:
                return;
            case 11:
                ret = e.a(elapsed);
                switch (ret) {
                    case 1:
                        lastMode = 11;
                        setScreen(1, false);
                        loadScreen(19, true);
                        break;
                    case 3:
                        // Mode 11 dropped most screens on entry, so the menu is rebuilt through
                        // needsReload. The dialog is recreated if needed before e.c_4() is stored
                        // in it.
                        needsReload = true;
                        setScreen(1, needsReload);
                        loadScreen(2, true);
                        if (!e.b_10) {
                            if (dialog == null) {
                                dialog = g.a_9();
                            }
                            int progress = e.c_4();
                            dialog.a(0, new int[]{progress}, null);
                            if (g.b_5(3) != null) {
                                setDialogProgress(progress);
                            }
                        }
                        break;
                    case 4:
                        setScreen(11, true);
                        break;
                }
                return;
            case 12:
                int res = e.a(elapsed);
                switch (res) {
                    case 1:
                        lastMode = 12;
                        setScreen(1, false);
                        loadScreen(19, true);
                        break;
                    case 3:
                        setScreen(1, false);
                        loadScreen(11, true);
                        break;
                    case 4:
                        setScreen(12, true);
                        break;
                }
                return;
            // Reached once loadSelected has finished. A choice from screen 0 continues to screen
            // 1, and one from screen 7 returns to screen 6.
            case 13:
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
     * Runs the entry work for nextState. The loading branches run only when mode is 0, which
     * setScreen sets when resetOverlay is true, so paint shows the progress bar meanwhile. Returns
     * false, leaving nextState as it is, when runStep reports blocked input.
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
                        e.d();
                        if (!buildScreens(true)) return false;
                        refreshScreens();
                        needsReload = false;
                    }
                    d.a().c();
                }
                break;
            case 2:
                if (mode == 0) {
                    if (!initGame()) return false;
                }
                values[0] = 0;
                timer = 0;
                d.a().c();
                break;
            case 3:
                values[0] = 0;
                timer = 0;
                d.a().c();
                g.b_2();
                break;
            case 4:
                if (mode == 0) {
                    if (!f.a_3()) return false;
                    f.a(false);
                }
                if (returnRequested) {
                    f.a(false);
                }
                f.d();
                f.e_3();
                d.a().c();
                break;
            case 5:
                if (mode == 0) {
                    if (!e.a_4(0)) return false;
                    e.a(0, false);
                }
                if (!returnRequested || e.Q != 5) {
                    e.b();
                }
                e.h();
                e.c();
                d.a().c();
                break;
            case 7:
                setCursor(-1);
                dialog.a(0);
                break;
            case 8:
                setCursor(-1);
                break;
            case 11:
                if (mode == 0) {
                    // Entering mode 11 through a load drops every screen except 4, 6, 19 and 27,
                    // and drops the dialog. Screens 19 and 27 stay reachable through goBack and
                    // the quit confirmation, and refreshScreens dereferences 4, 6 and 19.
                    // Returning to the menu sets needsReload so that buildScreens(true) recreates
                    // the rest.
                    for (int i = 0; i < screens.length; ++i) {
                        if (i != 19 && i != 4 && i != 6 && i != 27) {
                            screens[i] = null;
                        }
                    }
                    dialog = null;
                    if (!e.a_4(2)) return false;
                    e.a(2, false);
                }
                if (!returnRequested || e.Q != 6) {
                    e.b();
                }
                e.h();
                e.c();
                d.a().c();
                break;
            case 12:
                if (mode == 0) {
                    if (!e.a_4(3)) return false;
                    e.a(3, false);
                }
                e.b();
                e.h();
                e.c();
                d.a().c();
                break;
            case 13:
                if (mode == 0) {
                    if (!loadSelected()) return false;
                    d.a().c();
                }
                break;
        }
        // Any entry into a gameplay mode consumes returnRequested and overlayResume. An overlay
        // closed by goBack is reopened only on a resume through target 107.
        if (nextState == 4 || nextState == 5 || nextState == 11 || nextState == 12) {
            if (returnRequested && overlayResume) {
                overlayActive = true;
                g.b_2();
                g.b(1, 0);
                f.d = true;
                f.c = true;
            }
            returnRequested = false;
            overlayResume = false;
        }
        mode = nextState;
        // mode is updated here but currentScreen is not yet. For pending screens 4 and 19 the
        // cursor is left to applyPendingScreen, which calls updateCursor after currentScreen has
        // changed.
        if (pendingScreen != 4 && pendingScreen != 19) {
            updateCursor();
        }
        nextState = -1;
        return true;
    }

    /**
     * Screen switches wait for the tick. screens[pendingScreen] must exist.
     */
    private static final void applyPendingScreen() {
        if (pendingScreen != -1) {
            busyFrames = 2;
            currentScreen = pendingScreen;
            screens[currentScreen].b();
            screens[currentScreen].a();
            // Resetting h.a_2 also restarts the delay before screen 10 accepts keys.
            h.a_2 = 0;
            pendingScreen = -1;
            updateCursor();
        }
    }

    /**
     * values[0] is the progress percentage, 0 to 100, drawn by drawProgressBar. The return is true
     * once onStateChange(0) has blocked input, and every caller treats that as an abort.
     */
    public static final boolean runStep(int step) {
        values[0] = step;
        g.a_5();
        return inputBlocked;
    }

    public static void updateCursor() {
        if (mode == 1) {
            if (currentScreen == 6 || currentScreen == 4 || currentScreen == 19) {
                setCursor(-1);
            } else if (currentScreen != 1 && currentScreen != 0) {
                setCursor(65536);
            }
        } else if (mode == 4) {
            if (f.a_6 != 10) {
                setCursor(131072);
            } else {
                setCursor(-1);
            }
        } else if (mode == 5 || mode == 11 || mode == 12) {
            setCursor(196608);
        }
    }

    public static final void setScreen(int screen, boolean resetOverlay) {
        // This is checked before resetOverlay sets mode to 0, which would hide that the game was
        // in mode 11.
        if (screen == 1 && mode == 11) {
            e.j();
        }
        // applyNextState sets f.d and f.c back to true when it reopens an overlay saved by goBack.
        if (screen == 4 && !overlayActive) {
            f.d = false;
            f.c = false;
        }
        // With true, mode 0 shows the progress bar and makes applyNextState run the mode == 0
        // loading branch for the new state. With false, that branch is skipped and the mode is
        // re-entered as already loaded.
        if (resetOverlay) {
            mode = 0;
            values[0] = 0;
            setCursor(-1);
            if (screen == 12) {
                e.g();
            } else if (screen == 11) {
                e.f();
            }
        }
        g.b_2();
        // The mode itself changes on the next update tick.
        nextState = screen;
    }

    /**
     * cursorId caches the last id, so a repeated id is dropped. A call made while cursorAllowed is
     * false is ignored, and every call re-enables it afterwards.
     */
    public static final void setCursor(int id) {
        if (cursorAllowed && id != cursorId) {
            if (id == -1) {
                g.e_3();
            } else {
                g.a(id, -1);
            }
            cursorId = id;
        }
        cursorAllowed = true;
    }

    /**
     * With clearStack true, c() is called on the target screen, but only if it already exists. The
     * index must be -1 or 0 to 27.
     */
    public static final void loadScreen(int screen, boolean clearStack) {
        pendingScreen = screen;
        if (pendingScreen != -1 && clearStack && screens != null && screens[pendingScreen] != null) {
            screens[pendingScreen].c();
        }
    }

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
                // when g.b_5(7) exists and g.a_4() has more than one entry. Only when neither
                // holds does startup open screen 0.
                if (values[1] == 0 && g.b_5(7) != null) {
                    if (g.a_4().length > 1) {
                        values[1] = 1;
                    }
                }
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

    public final String[][] getLabels() {
        return new String[][]{{g.a_10(6)}};
    }

    public final String formatValue(int value) {
        return "" + value;
    }

    /**
     * Blocks input until onStateChange(1), which makes a running load abort through runStep.
     * cursorId is reset to -1 so the next id other than -1 is always applied. Gameplay modes pause
     * to screen 4 or 19 and record lastMode so that target 107 can resume them. Splash, loading,
     * the dialog modes and screens 0 and 1 stay as they are.
     */
    private static final void goBack() {
        busyFrames = 2;
        cursorId = -1;
        inputBlocked = true;
        // An open overlay is closed and marked for reopening on resume. A mark already set
        // survives a second call.
        if (overlayActive || overlayResume) {
            overlayActive = false;
            overlayResume = true;
        } else {
            overlayResume = false;
        }
        if (mode == 7 || mode == 8 || mode == 2 || mode == 3 || mode == 0 || mode == 13) return;
        if (mode == 1) {
            if (currentScreen == 0) return;
            if (currentScreen == 1) return;
        }
        cursorAllowed = false;
        setScreen(1, false);
        if (mode == 4) {
            lastMode = 4;
            loadScreen(4, true);
            f.b_2 = true;
            f.b_3 = f.a_6;
        } else if (mode == 5) {
            lastMode = 5;
            loadScreen(19, true);
            // f.c_3 is incremented only when e.a_4 was still false, once per clearing of that
            // flag.
            if (!e.a_4) {
                e.a_4 = true;
                ++f.c_3;
            }
        } else if (mode == 11) {
            lastMode = 11;
            loadScreen(19, true);
        } else if (mode == 12) {
            lastMode = 12;
            loadScreen(19, true);
        } else if (mode == 1) {
            loadScreen(currentScreen, true);
        } else {
            loadScreen(2, true);
        }
    }

    private static final void processScreenInput(int delta) {
        // e_3 indexes saveEntries, and column 1 of the chosen row goes to g.a(0, …) whenever
        // keyEvent saw it change.
        if (currentScreen == 0 && selectionChanged) {
            selectedIndex = screens[currentScreen].e_3;
            g.a(0, saveEntries[selectedIndex][1]);
            selectionChanged = false;
        }
        int[] ret = screens[currentScreen].a_3(delta);
        if (ret != null) {
            if (ret[0] == 1) {
                // values below 28 are screen indices, larger ones are commands
                int target = ret[1];
                // Target 0 is excluded, so no menu item opens screen 0.
                if (target > 0 && target < 28) {
                    loadScreen(target, true);
                }
                if (target == 103) {
                    setScreen(7, false);
                }
                if (target == 104) {
                    setScreen(8, false);
                }
                // Resume re-enters lastMode without loading. returnRequested lets applyNextState
                // reopen an overlay saved by goBack.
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
                // Restart re-enters the same modes with a full load. Mode 11 restarts with e.W at
                // -1, and mode 12 with e.W one lower.
                if (target == 108) {
                    if (lastMode == 11) {
                        e.W = -1;
                        setScreen(11, true);
                    } else if (lastMode == 12) {
                        --e.W;
                        setScreen(12, true);
                    } else {
                        setScreen(5, true);
                    }
                }
                if (target == 109) {
                    setScreen(2, false);
                }
                // The footer item from addFooterItem is item 4. Its value goes to g.b_3, and g.d()
                // is then copied into item 4 of screens 4, 6 and 19.
                if (target == 106) {
                    h footer = screens[currentScreen];
                    g.e_3();
                    g.b_3(footer.a_5(4));
                    values[2] = 1;
                    refreshScreens();
                    g.a(262144, 1);
                }
                // Targets 100 (from screen 0) and 101 (from screen 7) act only when g.a_4() has
                // more than one entry. Mode 13 then runs loadSelected.
                if (g.a_4().length > 1) {
                    if (target == 100 || target == 101) {
                        selectedItem = target;
                        setScreen(13, true);
                    }
                }
                if (target == 102) {
                    openOptions();
                }
                if (target == 112) {
                    e.b(0);
                    e.W = -1;
                    setScreen(12, true);
                }
                if (target == 111) {
                    e.b(0);
                    e.W = -1;
                    setScreen(11, true);
                }
            }
            if (ret[0] == 0) {
                int action = ret[1];
                if (action == 5) {
                    // Screens 4, 6 and 19 carry the footer item, so its value is saved when
                    // leaving them.
                    if (currentScreen == 4 || currentScreen == 19 || currentScreen == 6) {
                        saveSettings();
                    }
                    // screenTargets holds each screen's parent. Entries never set stay 0.
                    loadScreen(screenTargets[currentScreen], false);
                }
                if (action == 13) {
                    if (currentScreen == 4) {
                        f.f_3();
                    }
                    // From the mode 11 pause screen, quitting first asks on screen 27, because the
                    // menu screens were dropped on entering that mode.
                    if (currentScreen == 19 && lastMode == 11) {
                        loadScreen(27, true);
                    } else {
                        setScreen(1, false);
                        loadScreen(2, true);
                    }
                }
                switch (currentScreen) {
                    case 1:
                        if (action == 2) {
                            if (g.d() == 0) {
                                g.b_3(3);
                            }
                        } else {
                            g.b_3(0);
                        }
                        refreshScreens();
                        setScreen(2, false);
                        saveSettings();
                        break;
                    case 2:
                        if (action == 6) {
                            loadScreen(3, true);
                        }
                        break;
                    case 3:
                        if (action == 2) {
                            d.a().b_2 = true;
                        } else {
                            loadScreen(2, true);
                        }
                        break;
                    case 12:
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
                            d.a().b_2 = true;
                        }
                        break;
                    case 25:
                        if (action == 1) {
                            loadScreen(11, true);
                        }
                        break;
                    // Screen 26 is opened by main menu item 0 while hasSaveGame is false.
                    // Confirming it retargets that item to screen 11, so the prompt is not shown
                    // again.
                    case 26:
                        if (action == 2 || action == 7) {
                            hasSaveGame = true;
                            saveSettings();
                            screens[2].a(0, 0, g.a_10(3), null, 11);
                            screens[2].b(g.e(), g.a());
                            if (action == 2) {
                                e.b(0);
                                e.W = -1;
                                setScreen(12, true);
                            } else {
                                loadScreen(11, true);
                            }
                        }
                        break;
                    case 27:
                        // needsReload makes applyNextState rebuild the screens dropped in mode 11
                        // behind a progress bar.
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
     * timer was reset to 0 on entry. The first tick only sets progress to 50, once per run through
     * hintShown. Later ticks wait for 3000 ms or a key press before mode 3.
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
     * The first tick frees images[0] and saves settings. The menu follows after 3000 ms, after a
     * key press, or at once if images[1] is null.
     */
    private static final void updateLoading(int delta) {
        timer += delta;
        if (values[0] < 50) {
            if (!introShown) {
                introShown = true;
                images[0] = null;
                saveSettings();
                values[0] = 50;
                g.b_2();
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
     * Item 4 of each screen is the footer item. All three screens must exist.
     */
    private static final void refreshScreens() {
        h s6 = screens[6];
        s6.d(4, g.d());
        h s4 = screens[4];
        s4.d(4, g.d());
        h s19 = screens[19];
        s19.d(4, g.d());
    }

    private static final void addFooterItem(h screen) {
        h footer = screen;
        footer.a(4, g.a_10(253), null, g.d(), 6, 106);
    }

    /**
     * Screen 10 is drawn over any mode. On 240x320 it is 220 by 192. waitForKey starts false, so
     * mode 11 is held until updateDialog(…, true).
     */
    public static final void showDialog(int titleId, int bodyId, a callback, int buttonId, int flags) {
        g.b_2();
        if (screens[10] == null) {
            screens[10] = new h();
        }
        screens[10].a(2, 4, flags);
        screens[10].c_4 = 1;
        screens[10].a(0, 1, null, callback, -1);
        screens[10].a(1, 1, g.a_10(titleId), -1);
        screens[10].a(2, 1, g.a_10(bodyId), -1);
        screens[10].a(3, 1, g.a_10(buttonId), -1);
        g.b(1, 0);
        int width = g.e() * 11 / 12;
        int height = g.a() * 3 / 5;
        screens[10].b(width, height);
        screens[10].a_3 = true;
        screens[10].b();
        h.a_2 = 0;
        overlayActive = true;
        waitForKey = false;
    }

    public static final void updateDialog(String text, boolean waitInput) {
        screens[10].a(0, 1, text, -1);
        int w = g.e() * 11 / 12;
        int h = g.a() * 3 / 5;
        screens[10].b(w, h);
        waitForKey = waitInput;
    }

    public final void paint(Graphics g) {
        switch (mode) {
            case 0:
            case 13:
                drawProgressBar(g);
                break;
            case 1:
                screens[currentScreen].a(g, 0, 0);
                break;
            case 2:
                drawSplash(g);
                break;
            case 3:
                drawLoading(g);
                break;
            case 4:
                f.a(g);
                break;
            case 5:
                e.a(g);
                break;
            case 7:
                dialog.a(g);
                break;
            case 8:
                c.a(g);
                break;
            case 11:
                e.a(g);
                break;
            case 12:
                e.a(g);
                break;
        }
        if (overlayActive) {
            screens[10].a(g, 0, 0);
        }
    }

    private static final void drawSplash(Graphics graphics) {
        int w = g.e();
        int h = g.a();
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, w, h);
        // Anchor 3 is HCENTER|VCENTER, which centres the image. 16777215 is white.
        graphics.drawImage(images[0], w >> 1, h >> 1, 3);
    }

    private static final void drawLoading(Graphics graphics) {
        if (images[1] != null) {
            int w = g.e();
            int h = g.a();
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, w, h);
            graphics.drawImage(images[1], w >> 1, h >> 1, 3);
        }
    }

    private static final void registerCommands() {
        g.a(0, 261, null, 0);
        g.a(1, 260, null, 0);
        g.a(2, 262, null, 0);
        g.a(3, 263, null, 1);
        g.a(4, 264, null, 1);
        g.a(5, 265, null, 2);
        g.a(6, 266, null, 3);
        g.a(7, 267, null, 2);
        g.a(8, 268, null, 4);
        g.a(9, 269, g.a_6(262146), 2);
        g.a(10, 270, g.a_6(262147), 2);
        g.a(14, 319, null, 0);
        g.a(100, 75, null, 0);
        g.a(101, 76, null, 0);
        g.a(102, 74, null, 0);
        g.a(103, 77, null, 0);
        g.a(104, 121, null, 0);
        g.a(11, 271, null, 2);
        g.a(12, 273, null, 0);
        g.a(13, 248, null, 2);
    }

    private static final void loadScreens() {
        screens = new h[28];
        screenTargets = new int[28];
        try {
            a.b_2();
        } catch (IOException e) {
        }
        String[][] saves = g.a_4();
        screens[0] = new h();
        screens[0].a(0, saves.length, 3);
        screens[0].a(0, 0);
        for (int i = 0; i < saves.length; ++i) {
            screens[0].a(i, 0, saves[i][0], 100);
        }
        screens[0].b_2 = 16777215;
        screens[0].f_3 = 9486550;
        screens[0].b_5 = false;
        screens[0].d_3 = 0;
        screens[0].b(g.e(), g.a());
        screens[1] = new h();
        screens[1].a(1, 2, 3);
        screens[1].a(2, 0);
        screens[1].a(7, 1);
        screens[1].a(1, 1, "\\n" + g.a_10(255), -1);
        screens[1].b_2 = 16777215;
        screens[1].b_5 = false;
        screens[1].d_3 = 0;
        screens[1].b(g.e(), g.a());
    }

    /**
     * With showProgress, progress runs from 10 to 100 in steps of 5. An abort returns false with
     * screens partly rebuilt, and the retry starts over. screenTargets must already exist from
     * loadScreens.
     */
    private static final boolean buildScreens(boolean showProgress) {
        int step = 10;
        if (showProgress && runStep(step)) return false;
        step += 5;
        if (dialog == null) {
            dialog = g.a_9();
        }
        if (screens == null) {
            screens = new h[28];
        }
        if (showProgress && runStep(step)) return false;
        int i = 0;
        step += 5;
        screens[2] = new h();
        screens[2].a(0, 8, 0);
        screens[2].a(g.a_10(2), (Image)null, 1);
        screens[2].a(0, 0);
        screens[2].a(6, 1);
        i = 11;
        // Main menu item 0 leads to screen 26 until hasSaveGame is set, and to screen 11 after
        // that.
        if (!hasSaveGame) {
            i = 26;
        }
        screens[2].a(0, 0, g.a_10(3), null, i);
        if (g.b_5(3) != null) {
            screens[2].a(2, 0, g.a_10(284), null, 103);
        } else {
            screens[2].a(2, 0, g.a_10(6), null, 103);
        }
        screens[2].a(3, 0, g.a_10(7), null, 6);
        screens[2].a(4, 0, g.a_10(11), null, 9);
        if (g.b_5(5) != null) {
            screens[2].a(5, 0, g.a_10(276), null, 104);
        }
        screens[2].a(7, 0, g.a_10(12), null, 16);
        screens[2].b(g.e(), g.a());
        if (showProgress && runStep(step)) return false;
        step += 5;

        screens[3] = new h();
        screens[3].a(1, 1, 0);
        screens[3].a(2, 0);
        screens[3].a(7, 1);
        screens[3].a(0, 1, g.a_10(10), -1);
        screens[3].b(g.e(), g.a());
        if (showProgress && runStep(step)) return false;
        step += 5;

        screens[12] = new h();
        screens[12].a(1, 1, 0);
        screens[12].a(0, 1, g.a_10(58), -1);
        screens[12].a(2, 0);
        screens[12].a(7, 1);
        screenTargets[12] = 11;
        screens[12].b(g.e(), g.a());
        if (showProgress && runStep(step)) return false;
        step += 5;

        screens[26] = new h();
        screens[26].a(1, 1, 0);
        screens[26].a(0, 1, g.a_10(62), -1);
        screens[26].a(2, 0);
        screens[26].a(7, 1);
        screenTargets[26] = 2;
        screens[26].b(g.e(), g.a());
        if (showProgress && runStep(step)) return false;
        step += 5;

        screens[27] = new h();
        screens[27].a(1, 1, 0);
        screens[27].a(0, 1, g.a_10(259), -1);
        screens[27].a(2, 0);
        screens[27].a(7, 1);
        screenTargets[27] = 19;
        screens[27].b(g.e(), g.a());
        if (showProgress && runStep(step)) return false;
        step += 5;

        screens[16] = new h();
        screens[16].a(1, 3, 0);
        screens[16].a(g.a_10(12), (Image)null, 1);
        screens[16].a(0, 1, g.a_10(66), -1);
        screens[16].a(2, 1, g.a_10(67), -1);
        screens[16].a(5, 0);
        screenTargets[16] = 2;
        screens[16].b(g.e(), g.a());
        if (showProgress && runStep(step)) return false;
        step += 5;

        screens[9] = new h();
        screenTargets[9] = 2;
        screens[9].a(0, 3, 0);
        screens[9].a(0, 0, g.a_10(59), null, 13);
        screens[9].a(1, 0, g.a_10(54), null, 14);
        screens[9].a(2, 0, g.a_10(55), null, 15);
        screens[9].a(0, 0);
        screens[9].a(5, 1);
        screens[9].a(g.a_10(11), (Image)null, 1);
        screens[9].b(g.e(), g.a());
        if (showProgress && runStep(step)) return false;
        step += 5;

        i = 0;
        // Screens 13 to 15 are the pages behind screen 9's items. Each pairs a title id with a
        // text id, and back leads to 9.
        for (i = 13; i <= 15; ++i) {
            screens[i] = new h();
            screenTargets[i] = 9;
            screens[i].a(1, 1, 0);
            screens[i].a(5, 0);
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
            screens[i].a(g.a_10(t1), (Image)null, 1);
            screens[i].a(0, 1, g.a_10(t2), -1);
            screens[i].b(g.e(), g.a());
        }
        if (showProgress && runStep(step)) return false;
        step += 5;

        screens[11] = new h();
        screens[11].a(0, 4, 0);
        screens[11].a(g.a_10(53), (Image)null, 1);
        screens[11].a(0, 0);
        screens[11].a(5, 1);
        screens[11].a(0, 0, g.a_10(54), null, 102);
        screens[11].a(1, 0, g.a_10(55), null, 111);
        screens[11].a(2, 0, g.a_10(57), null, 112);
        screens[11].a(3, 0, g.a_10(56), null, 12);
        screens[11].b(g.e(), g.a());
        screenTargets[11] = 2;
        if (showProgress && runStep(step)) return false;
        step += 5;

        saveEntries = g.a_4();
        screens[7] = new h();
        screenTargets[7] = 6;
        screens[7].a(0, saveEntries.length, 0);
        screens[7].a(g.a_10(8), (Image)null, 1);
        screens[7].a(0, 0);
        screens[7].a(5, 1);
        i = 0;
        for (i = 0; i < saveEntries.length; ++i) {
            screens[7].a(i, 0, saveEntries[i][0], 101);
        }
        screens[7].b_5 = false;
        screens[7].b(g.e(), g.a());
        if (showProgress && runStep(step)) return false;
        step += 5;

        screens[6] = new h();
        screenTargets[6] = 2;
        screens[6].a(0, 8, 0);
        screens[6].a(g.a_10(7), (Image)null, 1);
        screens[6].a(0, 0);
        screens[6].a(5, 1);
        addFooterItem(screens[6]);
        // The link to screen 7 exists only with more than one entry, matching the guard on targets
        // 100 and 101.
        if (g.a_4().length > 1) {
            screens[6].a(7, 0, g.a_10(8), null, 7);
        }
        screens[6].b(g.e(), g.a());
        if (showProgress && runStep(step)) return false;
        step += 5;

        screens[4] = new h();
        screenTargets[4] = 2;
        screens[4].a(0, 7, 0);
        screens[4].a(0, 0);
        screens[4].a(13, 1);
        screens[4].a(g.a_10(13), (Image)null, 0);
        screens[4].a(0, 0, g.a_10(4), null, 107);
        addFooterItem(screens[4]);
        screens[4].b(g.e(), g.a());
        System.gc();
        if (showProgress && runStep(step)) return false;
        step += 5;

        screens[19] = new h();
        screenTargets[19] = 2;
        screens[19].a(0, 7, 0);
        screens[19].a(0, 0);
        screens[19].a(13, 1);
        screens[19].a(g.a_10(13), (Image)null, 0);
        screens[19].a(0, 0, g.a_10(4), null, 107);
        screens[19].a(1, 0, g.a_10(5), null, 108);
        addFooterItem(screens[19]);
        screens[19].b(g.e(), g.a());
        if (showProgress && runStep(step)) return false;
        step += 5;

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

    private static final void openOptions() {
        if (progress != null) {
            progress = null;
            System.gc();
        }
        setScreen(4, true);
    }

    private static void resetGame() {
        f.a();
        f.f_3();
        for (int i = 0; i < e.a_5.length; ++i) {
            e.a_5[i] = false;
        }
        saveSettings();
    }

    /**
     * Record "s" holds ints in this order: the g.d() value, the selection (only when g.a_4() has
     * more than one entry), and hasSaveGame as 1 or 0. saveSettings must write the same layout,
     * and a different entry count between writing and reading shifts the fields. With no record
     * the value stays at 3. A short record keeps what was read before the exception.
     */
    private static final void loadSettings() {
        byte[] data = g.a("s");
        g.b_3(3);
        if (data == null) return;
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bis);
            g.b_3(dis.readInt());
            if (g.a_4().length > 1) {
                g.a_11(dis.readInt());
                values[1] = 1;
            }
            hasSaveGame = dis.readInt() == 1;
        } catch (Exception e) {
        }
    }

    /**
     * An exception stops writing, but the ints written so far are still stored.
     */
    public static final void saveSettings() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeInt(g.d());
            if (g.a_4().length > 1) {
                dos.writeInt(g.b());
            }
            dos.writeInt(hasSaveGame ? 1 : 0);
        } catch (Exception e) {
        }
        g.a("s", bos.toByteArray());
    }

    /**
     * The value is divided by 25, so 2500 gives 100. dialog must already exist.
     */
    public static void setDialogProgress(int value) {
        int v = value / 25;
        int[] args = new int[1];
        args[0] = v;
        dialog.a(-1, args, null);
    }

    /**
     * On 240x320 the bar is 120 by 10 at (60, 155), with a 1-pixel black border and a white gap.
     * The fill is 116 * values[0] / 100 wide, which is 58 at 50 percent. Screens under 192 pixels
     * high get the 6-pixel minimum height.
     */
    public static final void drawProgressBar(Graphics graphics) {
        int sw = g.e();
        int sh = g.a();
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
        // Three compare-and-swaps leave y1 <= y2 <= y3, each x following its y. The early exit
        // only needs y1 to be the smallest.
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
        if (y1 >= clipBottom) return;
        if (y2 > y3) {
            tx = y2;
            y2 = y3;
            y3 = tx;
            tx = x2;
            x2 = x3;
            x3 = tx;
        }
        int dx1 = x2 - x1;
        int dy1 = y2 - y1;
        int dx2 = x3 - x2;
        int dy2 = y3 - y2;
        int dx3 = x3 - x1;
        int dy3 = y3 - y1;
        int inv1 = 0;
        int inv2 = 0;
        int inv3 = 0;
        // Inverse slopes are 16.16 fixed point: dx 10 over dy 4 gives 163840, or 2.5 per row. A
        // horizontal edge keeps 0 and its half loop never runs. |dx| must stay below 32768 or the
        // shift overflows.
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
        if (y2 > clipBottom) {
            y2 = clipBottom;
        }
        // The upper half spans edge 1-3 and edge 1-2. Rows above clipTop are stepped without
        // drawing so the edges stay in step.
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
                // A span is drawn only where it overlaps 0 to clipRight. Its end is exclusive, so
                // the width is xEnd - xStart.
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
        // Rows from clipBottom down are cut, so the lower half is skipped.
        if (y == clipBottom) {
            return;
        }
        if (y3 > clipBottom) {
            y3 = clipBottom;
        }
        // The lower half continues edge 1-3 and starts edge 2-3 at x2.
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
        // At 240 pixels wide and scrollPos 1000, line 0 is uncovered up to 96 pixels. A line
        // narrower than that returns 2500, letting the caller jump ahead. At most four lines are
        // drawn, and older ones drop off the top. textClipped turns true once scrollPos is more
        // than one 2500 period past the last line.
        graphics.setFont(h.b);
        graphics.setColor(16777215);
        int lineHeight = h.b.getHeight() + 1;
        textClipped = false;
        int ityp = scrollPos;
        if (ityp > 2500 * words.length) {
            ityp = 2500 * words.length;
            if (scrollPos > 2500 * words.length + 2500) {
                textClipped = true;
            } else {
                textClipped = false;
            }
        }
        int lineIndex = ityp / 2500;
        int y = 0;
        int lineStart = 0;
        if (lineIndex > 3) {
            lineStart = lineIndex - 3;
        }
        int i = 0;
        for (i = lineStart; i < words.length; ++i) {
            if (ityp > i * 2500) {
                int w = g.e() * (ityp - i * 2500) / 2500;
                graphics.setClip(0, y, w, lineHeight);
                graphics.setColor(0);
                // Anchor 20 is TOP|LEFT. The black copy one pixel up-left of the white one forms a
                // shadow.
                graphics.drawString(words[i], 6, y, 20);
                graphics.setColor(16777215);
                graphics.drawString(words[i], 6 + 1, y + 1, 20);
                if (ityp < (i + 1) * 2500 && w >= h.b.stringWidth(words[i])) {
                    return (i + 1) * 2500;
                }
            }
            y += lineHeight;
        }
        return scrollPos;
    }

    /**
     * runStep values are progress percentages. On abort the whole sequence reruns from the start,
     * so every step must tolerate being repeated. buildScreens runs here without its own progress
     * steps.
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
        images[0] = g.a_6(262145);
        if (runStep(30)) return false;
        if (runStep(40)) return false;
        buildScreens(false);
        if (runStep(50)) return false;
        if (runStep(60)) return false;
        e.a();
        if (runStep(70)) return false;
        e.i();
        if (runStep(80)) return false;
        f.b();
        f.a_6(e.a_6());
        if (runStep(90)) return false;
        f.a();
        f.g_3();
        System.gc();
        if (runStep(100)) return false;
        return true;
    }

    /**
     * Stores the entry chosen on screen 0 (target 100) or screen 7 (target 101) and rebuilds the
     * menus. Screens 0 and 1 are rebuilt only for a choice from screen 0.
     */
    private static boolean loadSelected() {
        if (runStep(10)) return false;
        if (selectedItem == 100) {
            g.a_11(screens[0].e_3);
        } else {
            g.a_11(screens[7].e_3);
        }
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
        f.c();
        if (runStep(80)) return false;
        e.e();
        if (runStep(90)) return false;
        dialog = g.a_9();
        System.gc();
        if (runStep(100)) return false;
        return true;
    }
}
