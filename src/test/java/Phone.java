import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test harness: starts DCWind in MicroEmulator's headless host inside the test JVM, the way
 * org.microemu.app.Headless does, with a class loader of its own per start, so every start
 * begins with fresh static state. Records are kept in memory across restart(). Keys and soft
 * commands go in through the host's display; the game's static fields are read and set by name.
 */
public final class Phone {

    public static final int UP = 50;
    public static final int DOWN = 56;
    public static final int LEFT = 52;
    public static final int RIGHT = 54;
    public static final int FIRE = 53;

    private final String[] properties;

    private final RecordStoreManager records;

    private final MIDlet midlet;

    private Phone(String[] properties, RecordStoreManager records) throws Exception {
        this.properties = properties;
        List<String> args = new ArrayList<String>();
        args.add("--rms");
        args.add("memory");
        args.add("DCWind");
        File jad = File.createTempFile("dcwind", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: DCWind,,DCWind\nMIDlet-Name: DCWind\nMIDlet-Vendor: DCWind\nMIDlet-Version: 1.0\n");
        for (String line : properties) {
            out.write(line + "\n");
        }
        out.close();
        args.add("--propertiesjad");
        args.add(jad.getPath());
        Headless host = new Headless();
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common emulator = (Common) field.get(host);
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
                true, false), J2SEDevice.class);
        if (records != null) {
            emulator.setRecordStoreManager(records);
        }
        this.records = emulator.getRecordStoreManager();
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || !midlet.getClass().getName().equals("DCWind")) {
            throw new IllegalStateException("DCWind did not start");
        }
    }

    /**
     * A first start with empty records; each argument is a JAD line such as
     * "DCWind-Language: de".
     */
    public static Phone start(String... jadLines) throws Exception {
        return new Phone(jadLines, null);
    }

    /**
     * Ends this run and starts the game again with the same records and properties.
     */
    public Phone restart() throws Exception {
        stop();
        return new Phone(properties, records);
    }

    public void stop() {
        if (!ended()) {
            try {
                access().destroyApp(true);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * True once the MIDlet has ended its frame loop.
     */
    public boolean ended() {
        return instanceField("loop") == null;
    }

    private MIDletAccess access() {
        return MIDletBridge.getMIDletAccess(midlet);
    }

    private DisplayAccess display() {
        return access().getDisplayAccess();
    }

    public void press(int key) {
        display().keyPressed(key);
    }

    public void release(int key) {
        display().keyReleased(key);
    }

    /**
     * Presses and releases a key, then lets the game run a few frames.
     */
    public void key(int key) {
        press(key);
        release(key);
        pause(150);
    }

    /**
     * Waits until soft command id is on a soft key, chooses it as the phone's soft key would, then
     * lets a few frames run.
     */
    public void command(int id) {
        waitFor("command " + id + " on a soft key", () -> isShown(id));
        Command command = ((Command[]) get("GameCanvas.commands"))[id];
        display().commandAction(command, display().getCurrent());
        pause(150);
    }

    private boolean isShown(int id) {
        for (Object shown : ((Vector<?>) get("GameCanvas.shown")).toArray()) {
            if (((int[]) shown)[0] == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * The phone hides the game (pauseApp), or shows it again (startApp).
     */
    public void hide() {
        access().pauseApp();
        pause(150);
    }

    public void show() throws Exception {
        access().startApp();
        pause(150);
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Waits up to 20 s for the condition, failing with the description otherwise.
     */
    public void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " in mode " + get("DCWind.mode")
                        + ", screen " + get("DCWind.currentScreen"));
            }
            pause(20);
        }
    }

    /**
     * Waits until DCWind shows menu screen n (mode 1) and takes keys again.
     */
    public void waitForScreen(int screen) {
        waitFor("screen " + screen, () -> getInt("DCWind.mode") == 1 && getInt("DCWind.currentScreen") == screen
                && getInt("DCWind.pendingScreen") == -1 && getInt("DCWind.nextState") == -1
                && getInt("DCWind.busyFrames") <= 0);
    }

    /**
     * Answers the sound question with soft command answer (2 yes, 7 no), ends the splash and
     * waits for the main menu; loading passes by itself.
     */
    public void toMainMenu(int answer) {
        waitForScreen(1);
        command(answer);
        waitForMode(2);
        key(FIRE);
        waitForScreen(2);
    }

    /**
     * Waits until DCWind runs mode m with no load pending.
     */
    public void waitForMode(int mode) {
        waitFor("mode " + mode, () -> getInt("DCWind.mode") == mode && getInt("DCWind.nextState") == -1
                && getInt("DCWind.busyFrames") <= 0);
    }

    /**
     * A static field of a game class, named "Class.field".
     */
    public Object get(String name) {
        try {
            return field(name).get(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getInt(String name) {
        return ((Integer) get(name)).intValue();
    }

    public boolean getBoolean(String name) {
        return ((Boolean) get(name)).booleanValue();
    }

    public void set(String name, Object value) {
        try {
            field(name).set(null, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Calls a static method of a game class, named "Class.method", with int, boolean, String or
     * array arguments.
     */
    public Object call(String name, Object... args) {
        int dot = name.indexOf('.');
        try {
            for (Method method : gameClass(name.substring(0, dot)).getDeclaredMethods()) {
                if (method.getName().equals(name.substring(dot + 1)) && method.getParameterTypes().length == args.length) {
                    method.setAccessible(true);
                    return method.invoke(null, args);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException(name);
    }

    /**
     * The text with that id in the language the game uses now.
     */
    public String text(int id) {
        return (String) call("GameCanvas.getText", id);
    }

    private Object instanceField(String name) {
        try {
            Field field = gameClass("GameMIDlet").getDeclaredField(name);
            field.setAccessible(true);
            return field.get(midlet);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Field field(String name) {
        int dot = name.indexOf('.');
        try {
            Field field = gameClass(name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException(name);
        }
    }

    private Class<?> gameClass(String name) {
        try {
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(name);
        }
    }
}
