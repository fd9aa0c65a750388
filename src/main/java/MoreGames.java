import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * DCWind's mode 8: offers the more-games address of the JAD (property 5) and, on yes, hands it
 * to the phone. DCWind calls nothing on entering the mode, so a visit begins at the first update
 * after the previous one ended.
 */
public final class MoreGames {

    private static final int COMMAND_YES = 2;

    private static final int COMMAND_BACK = 5;

    private static final int TEXT_TITLE = 276;

    private static final int TEXT_QUESTION = 230;

    /**
     * True from the first update of a visit until update has told DCWind to leave.
     */
    private static boolean visiting;

    /**
     * The command chosen in this visit, 0 while there is none.
     */
    private static int chosen;

    private MoreGames() {
    }

    public static void keyEvent(int key, int type) {
        if (type == 3 && (key == COMMAND_YES || key == COMMAND_BACK)) {
            chosen = key;
        }
    }

    /**
     * 0 while the question is shown; 1 after back, 2 after the phone took the address and lets
     * the game run on, 3 when the phone answers that the game must close for it.
     */
    public static int update(int elapsed) {
        if (!visiting) {
            visiting = true;
            chosen = 0;
            GameCanvas.addCommand(COMMAND_YES, 0);
            GameCanvas.addCommand(COMMAND_BACK, 1);
            return 0;
        }
        int result = 0;
        if (chosen == COMMAND_BACK) {
            result = 1;
        } else if (chosen == COMMAND_YES) {
            result = 2;
            try {
                if (GameMIDlet.getInstance().platformRequest(GameCanvas.getProperty(5))) {
                    result = 3;
                }
            } catch (ConnectionNotFoundException e) {
            }
        }
        if (result != 0) {
            visiting = false;
        }
        return result;
    }

    /**
     * The title, the question and the address below it, broken wherever a line is full since
     * an address has no spaces to wrap at.
     */
    public static void paint(Graphics g) {
        int width = GameCanvas.getScreenWidth();
        Font font = TextWindow.font;
        int lineHeight = font.getHeight() + 2;
        g.setColor(TextWindow.MENU_BACK_COLOR);
        g.fillRect(0, 0, width, GameCanvas.getScreenHeight());
        g.setColor(TextWindow.MENU_HIGHLIGHT_COLOR);
        g.fillRect(0, 0, width, lineHeight + 4);
        g.setFont(font);
        g.setColor(0xffffff);
        g.drawString(GameCanvas.getText(TEXT_TITLE), width / 2, 3, Graphics.TOP | Graphics.HCENTER);
        int y = lineHeight + 10;
        String[] lines = TextWindow.wrapText(GameCanvas.getText(TEXT_QUESTION), font, width - 16);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], width / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += lineHeight;
        }
        y += lineHeight / 2;
        String address = GameCanvas.getProperty(5);
        int start = 0;
        while (start < address.length()) {
            int end = start + 1;
            while (end < address.length() && font.substringWidth(address, start, end + 1 - start) <= width - 16) {
                end++;
            }
            g.drawString(address.substring(start, end), 8, y, Graphics.TOP | Graphics.LEFT);
            start = end;
            y += lineHeight;
        }
    }
}
