import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet base the phone starts through DCWind. It makes the game canvas current and runs the
 * frame loop on its own thread: queued key presses (type 0), releases (1) and soft commands (3) go
 * to keyEvent, then update gets the milliseconds since the last frame and the canvas is painted.
 * Being hidden and shown again reach the game as onStateChange(0) and (1); the first start as (2).
 */
public abstract class GameMIDlet extends MIDlet implements Runnable {

    private static GameMIDlet instance;

    /**
     * Set by the game to end the MIDlet after the current frame.
     */
    public boolean exitRequested;

    private final Vector events = new Vector();

    private Thread loop;

    private long lastFrame;

    private boolean hidden;

    protected GameMIDlet() {
        instance = this;
    }

    public static GameMIDlet getInstance() {
        return instance;
    }

    public abstract void keyEvent(int key, int type);

    public abstract void update(int delta);

    public abstract void paint(Graphics g);

    /**
     * 0 the game lost focus, 1 it has it back, 2 the first start.
     */
    public abstract void onStateChange(int evt);

    public abstract String[][] getLabels();

    public abstract String formatValue(int value);

    protected void startApp() {
        if (loop == null) {
            GameCanvas.init(this);
            Display.getDisplay(this).setCurrent(GameCanvas.canvas);
            onStateChange(2);
            resetClock();
            loop = new Thread(this);
            loop.start();
        } else {
            // Setting the canvas again while it is shown would make the host hide it once more.
            if (Display.getDisplay(this).getCurrent() != GameCanvas.canvas) {
                Display.getDisplay(this).setCurrent(GameCanvas.canvas);
            }
            setHidden(false);
        }
    }

    protected void pauseApp() {
        setHidden(true);
    }

    protected void destroyApp(boolean unconditional) {
        loop = null;
        GameCanvas.stopSound();
    }

    /**
     * Restarts the frame clock, so a long load is not counted as elapsed game time.
     */
    public void resetClock() {
        lastFrame = System.currentTimeMillis();
    }

    /**
     * Queues an event for the game thread; keyEvent is never called from the host's thread.
     */
    void postEvent(int key, int type) {
        events.addElement(new int[]{key, type});
    }

    /**
     * Reports a change of visibility once: onStateChange(0) when hidden, (1) when shown again.
     */
    void setHidden(boolean hide) {
        synchronized (events) {
            if (hide == hidden) {
                return;
            }
            hidden = hide;
        }
        postEvent(hide ? 0 : 1, -1);
    }

    public void run() {
        while (loop == Thread.currentThread()) {
            while (!events.isEmpty()) {
                int[] event = (int[]) events.elementAt(0);
                events.removeElementAt(0);
                if (event[1] == -1) {
                    onStateChange(event[0]);
                } else {
                    keyEvent(event[0], event[1]);
                }
            }
            long now = System.currentTimeMillis();
            int elapsed = (int) (now - lastFrame);
            lastFrame = now;
            update(elapsed);
            if (exitRequested) {
                destroyApp(true);
                notifyDestroyed();
                return;
            }
            GameCanvas.repaintNow();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
