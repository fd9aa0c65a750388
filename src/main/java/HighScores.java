import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The high score screen of DCWind's mode 7: the score game's best scores (category 0), and, when
 * the JAD names an online score address, the points given for play, sent there on every visit
 * with the server's answer shown below the table.
 * DCWind drops and recreates this object several times (every load of the score game, every
 * rebuild of the menus), so everything it knows lives in the record store "scores": the player's
 * id at the server, the points given so far and the table, saved at each change.
 */
public class HighScores {

    private static final String RECORD = "scores";

    /**
     * Rows of the score game's table.
     */
    private static final int TABLE_SIZE = 5;

    private static final int COMMAND_BACK = 5;

    private static final int TEXT_EMPTY = 220;

    private static final int TEXT_SENDING = 221;

    private static final int TEXT_ANSWER = 222;

    private static final int TEXT_FAILED = 223;

    /**
     * Names this phone at the server, so sending the same total again replaces it instead of
     * counting it twice.
     */
    private int playerId;

    /**
     * All points given through addScore(-1, ...); the server is always sent this total.
     */
    private int points;

    /**
     * The best scores, best first; only the first scoreCount are used.
     */
    private int[] scores = new int[TABLE_SIZE];

    private int scoreCount;

    private int category;

    private boolean leaving;

    /**
     * The thread sending the points of the current visit; one left over from an earlier visit
     * finds itself replaced and keeps its answer to itself.
     */
    private volatile Thread sender;

    /**
     * What the online line shows: the sending text, the server's answer or the failure text.
     */
    private volatile String onlineText;

    public HighScores() {
        byte[] data = GameCanvas.loadRecord(RECORD);
        if (data == null) {
            playerId = new Random(System.currentTimeMillis()).nextInt() & 0x7fffffff;
            save();
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            playerId = in.readInt();
            points = in.readInt();
            scoreCount = in.readInt();
            for (int i = 0; i < scoreCount; i++) {
                scores[i] = in.readInt();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Called on entering mode 7: shows the back command and, with an online address, starts
     * sending the points on a thread of its own so the frame loop keeps painting meanwhile.
     */
    public void open(int category) {
        this.category = category;
        leaving = false;
        GameCanvas.addCommand(COMMAND_BACK, 1);
        String address = GameCanvas.getProperty(3);
        if (address == null) {
            onlineText = null;
            return;
        }
        onlineText = GameCanvas.getText(TEXT_SENDING);
        final String request = address + "?player=" + playerId + "&points=" + points;
        sender = new Thread() {
            public void run() {
                String answer;
                try {
                    answer = send(request);
                } catch (Exception e) {
                    answer = GameCanvas.getText(TEXT_FAILED);
                }
                if (sender == this) {
                    onlineText = answer;
                }
            }
        };
        sender.start();
    }

    /**
     * Sends the request and turns the server's answer, the three numbers "points rank players"
     * separated by spaces, into the answer text. Any other answer throws.
     */
    private static String send(String request) throws IOException {
        HttpConnection connection = (HttpConnection) Connector.open(request);
        try {
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException();
            }
            InputStream in = connection.openInputStream();
            StringBuffer body = new StringBuffer();
            int ch;
            while ((ch = in.read()) != -1) {
                body.append((char) ch);
            }
            in.close();
            int[] numbers = new int[3];
            String rest = body.toString().trim();
            for (int i = 0; i < 3; i++) {
                int space = rest.indexOf(' ');
                if (space < 0) {
                    space = rest.length();
                }
                numbers[i] = Integer.parseInt(rest.substring(0, space));
                rest = rest.substring(space).trim();
            }
            String[] args = {GameMIDlet.getInstance().formatValue(numbers[0]), "" + numbers[1], "" + numbers[2]};
            return GameCanvas.format(GameCanvas.getText(TEXT_ANSWER), args);
        } finally {
            connection.close();
        }
    }

    public void keyEvent(int key, int type) {
        if (type == 3 && key == COMMAND_BACK) {
            leaving = true;
        }
    }

    /**
     * 1 once the player chose back, which DCWind answers with the main menu; else 0.
     */
    public int update(int elapsed) {
        if (leaving) {
            leaving = false;
            return 1;
        }
        return 0;
    }

    /**
     * Category 0 enters values[0] into the score game's table, unless the table is full and the
     * score is not above its last entry; category -1 adds values[0] to the online points.
     */
    public void addScore(int category, int[] values, String name) {
        int value = values[0];
        if (category < 0) {
            points += value;
        } else {
            int place = scoreCount;
            while (place > 0 && scores[place - 1] < value) {
                place--;
            }
            if (place == TABLE_SIZE) {
                return;
            }
            if (scoreCount < TABLE_SIZE) {
                scoreCount++;
            }
            System.arraycopy(scores, place, scores, place + 1, scoreCount - 1 - place);
            scores[place] = value;
        }
        save();
    }

    private void save() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(playerId);
            out.writeInt(points);
            out.writeInt(scoreCount);
            for (int i = 0; i < scoreCount; i++) {
                out.writeInt(scores[i]);
            }
        } catch (IOException e) {
        }
        GameCanvas.saveRecord(RECORD, bytes.toByteArray());
    }

    /**
     * The title from DCWind's labels, the numbered table below it and, with an online address,
     * the online text wrapped at the bottom.
     */
    public void paint(Graphics g) {
        int width = GameCanvas.getScreenWidth();
        int height = GameCanvas.getScreenHeight();
        Font font = TextWindow.font;
        int lineHeight = font.getHeight() + 2;
        g.setColor(TextWindow.MENU_BACK_COLOR);
        g.fillRect(0, 0, width, height);
        g.setColor(TextWindow.MENU_HIGHLIGHT_COLOR);
        g.fillRect(0, 0, width, lineHeight + 4);
        g.setFont(font);
        g.setColor(0xffffff);
        g.drawString(GameMIDlet.getInstance().getLabels()[category][0], width / 2, 3, Graphics.TOP | Graphics.HCENTER);
        int y = lineHeight + 8;
        if (scoreCount == 0) {
            g.drawString(GameCanvas.getText(TEXT_EMPTY), width / 2, y, Graphics.TOP | Graphics.HCENTER);
        }
        for (int i = 0; i < scoreCount; i++) {
            g.drawString((i + 1) + ".", 16, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(GameMIDlet.getInstance().formatValue(scores[i]), width - 16, y, Graphics.TOP | Graphics.RIGHT);
            y += lineHeight;
        }
        String online = onlineText;
        if (online != null) {
            String[] lines = TextWindow.wrapText(online, font, width - 16);
            y = height - 4 - lines.length * lineHeight;
            g.setColor(TextWindow.MENU_HIGHLIGHT_COLOR);
            g.drawLine(8, y - 4, width - 8, y - 4);
            g.setColor(0xffffff);
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], width / 2, y, Graphics.TOP | Graphics.HCENTER);
                y += lineHeight;
            }
        }
    }
}
