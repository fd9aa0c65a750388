import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated picture: the frames of one sprite id, laid side by side in the image /res/ID.png,
 * with the size of one frame, the offset of the draw point inside the frame and the time each
 * frame shows. These come from the sprite table /res/sprites.txt, which loadIndex reads once,
 * one line per sprite: id, frame count, frame width, frame height, offset x, offset y and
 * milliseconds per frame (0 never advances on its own).
 * A looping sprite cycles its frames as it is updated. A one-shot plays from its frame to the
 * last one and is then finished, until setFrame starts it again; without updates it simply stays
 * on the frame it is set to, as the digit strip and the bars do.
 */
public class Sprite {

    /**
     * Table rows by sprite id, as loadData hands them out: the id split into its high and low
     * 16 bits, frame count, width, height, offset x, offset y, milliseconds per frame.
     */
    private static Hashtable table;

    private Image image;

    private final boolean loop;

    private int frameCount;

    private int width;

    private int height;

    private int offsetX;

    private int offsetY;

    private int frameTime;

    private int frame;

    private int frameTicks;

    private boolean finished;

    /**
     * Reads the sprite table; it must run before the first loadData.
     */
    public static void loadIndex() throws IOException {
        InputStream in = Sprite.class.getResourceAsStream("/res/sprites.txt");
        if (in == null) {
            throw new IOException("/res/sprites.txt");
        }
        Hashtable rows = new Hashtable();
        int[] values = new int[7];
        int count = 0;
        int number = 0;
        boolean digits = false;
        boolean negative = false;
        boolean comment = false;
        int ch;
        try {
            do {
                ch = in.read();
                if (ch == '#') {
                    comment = true;
                }
                if (!comment && ch >= '0' && ch <= '9') {
                    number = number * 10 + ch - '0';
                    digits = true;
                } else if (!comment && ch == '-') {
                    negative = true;
                } else {
                    if (digits && count < values.length) {
                        values[count++] = negative ? -number : number;
                    }
                    number = 0;
                    digits = false;
                    negative = false;
                    if (ch == '\n' || ch == -1) {
                        if (count == values.length) {
                            int id = values[0];
                            rows.put(new Integer(id), new short[]{(short) (id >> 16), (short) id, (short) values[1],
                                (short) values[2], (short) values[3], (short) values[4], (short) values[5],
                                (short) values[6]});
                        }
                        count = 0;
                        comment = false;
                    }
                }
            } while (ch != -1);
        } finally {
            in.close();
        }
        table = rows;
    }

    /**
     * The table row of a sprite id, or null for an id without a sprite (the kinds whose id is
     * -1); a Sprite made from null is empty: it has no size and draws nothing.
     */
    public static short[] loadData(int id) {
        return (short[]) table.get(new Integer(id));
    }

    /**
     * The frames first to first + count - 1 of a sprite as one image.
     */
    public static Image loadImage(int id, int first, int count) {
        short[] data = loadData(id);
        Image strip = GameCanvas.loadImage(id);
        return Image.createImage(strip, first * data[3], 0, count * data[3], data[4],
                javax.microedition.lcdui.game.Sprite.TRANS_NONE);
    }

    /**
     * Loads the sprite's image; loop chooses between cycling the frames and playing them once.
     */
    public Sprite(short[] data, boolean loop) {
        this.loop = loop;
        if (data != null) {
            image = GameCanvas.loadImage(data[0] << 16 | data[1] & 0xffff);
            frameCount = data[2];
            width = data[3];
            height = data[4];
            offsetX = data[5];
            offsetY = data[6];
            frameTime = data[7];
        }
    }

    /**
     * Advances the animation by elapsed milliseconds.
     */
    public void update(int elapsed) {
        if (finished || frameTime <= 0) {
            return;
        }
        frameTicks += elapsed;
        while (frameTicks >= frameTime && !finished) {
            frameTicks -= frameTime;
            if (frame < frameCount - 1) {
                frame++;
            } else if (loop) {
                frame = 0;
            } else {
                finished = true;
            }
        }
    }

    /**
     * Draws the current frame so that its offset point lands on x, y, inside the clip the caller
     * set.
     */
    public void draw(Graphics g, int x, int y) {
        if (image != null) {
            g.drawRegion(image, frame * width, 0, width, height, javax.microedition.lcdui.game.Sprite.TRANS_NONE,
                    x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Shows that frame from its start; a one-shot plays on from it.
     */
    public void setFrame(int frame) {
        this.frame = frame;
        frameTicks = 0;
        finished = false;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    /**
     * True once a one-shot has shown its last frame for its full time.
     */
    public boolean isFinished() {
        return finished;
    }

    /**
     * Drops the image; the sprite draws nothing afterwards.
     */
    public void release() {
        image = null;
    }
}
