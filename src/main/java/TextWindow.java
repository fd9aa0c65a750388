import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One window of the game: a menu the player moves through and picks from (kind 0), a page of
 * text (kind 1), or a popup box that opens over whatever is drawn (kind 2).
 * A window holds numbered lines. The numbering may have gaps (the main menu leaves some numbers
 * unused), and a slot that was never filled, or whose text and icon are both null, takes no
 * room and cannot be highlighted. Texts wrap at the window's width and at the two characters
 * backslash-n. Kinds 0 and 1 fill the size given by setSize from the point passed to paint;
 * a popup is that size, centred on the screen.
 * The owner feeds keys through keyEvent and reads what the player did from update: {1, target}
 * for a chosen line (fire, or command 0 on a menu), {0, commandId} for a soft command.
 */
public class TextWindow {

    /**
     * How far the popup opened last is open, 0 to 512. Popups advance it in update; until it
     * reaches 512 a popup ignores keys, so a key still held from play cannot act on it. DCWind
     * and GameWorld read it for the same reason; GameWorld sets it to 512 to skip the opening,
     * and DCWind sets it to 0 to open screen 10 anew.
     */
    public static int openProgress;

    /**
     * The font of all windows; other screens use it too, so the game reads alike everywhere.
     */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * A popup is drawn and opens only while active.
     */
    public boolean active;

    /**
     * The number of the highlighted line of a menu.
     */
    public int selected;

    /**
     * The menus' colours, which the high score and more-games screens share: a dark ground and a
     * lighter band.
     */
    static final int MENU_BACK_COLOR = 0x1c3658;

    static final int MENU_HIGHLIGHT_COLOR = 0x3d7ab8;

    /**
     * The colour the window is filled with. Text is drawn black on light colours and white on
     * dark ones.
     */
    public int backColor = MENU_BACK_COLOR;

    /**
     * The colour of the bar behind the highlighted line, of the frame and of a banner title.
     */
    public int highlightColor = MENU_HIGHLIGHT_COLOR;

    /**
     * With framed, a double border in the highlight colour runs round the window.
     */
    public boolean framed = true;

    /**
     * Pixels between the title (or the window's top) and the first line.
     */
    public int marginTop = 4;

    /**
     * 0 lines start at the left margin, 1 they are centred.
     */
    public int align;

    /**
     * Kinds of setLayout; kind 1, the page of text, is whatever is neither.
     */
    private static final int KIND_MENU = 0;
    private static final int KIND_POPUP = 2;

    /**
     * Flag bits of setLayout. FLAG_MIDDLE centres the lines as a block between the title and the
     * bottom, for short texts such as the sound question or a popup that shows only a score;
     * FLAG_BOLD draws the lines in the bold face of the font, as on the first screens of a
     * start.
     */
    private static final int FLAG_MIDDLE = 1;
    private static final int FLAG_BOLD = 2;

    /**
     * Title styles: a banner across the top in the highlight colour, or plain text on the
     * window's colour with a rule below.
     */
    private static final int TITLE_PLAIN = 0;

    private static final int STYLE_ITEM = 0;

    /**
     * Milliseconds a popup takes to open.
     */
    private static final int OPEN_TIME = 250;

    private static final int FULLY_OPEN = 512;

    private static final int PAD = 4;

    private static final int FRAME_WIDTH = 3;

    /**
     * Room kept at the right for the scroll arrows when the lines do not fit.
     */
    private static final int ARROW_ROOM = 8;

    /**
     * Extra height of a line the player can highlight, so the bar has room round the text.
     */
    private static final int ITEM_GAP = 4;

    /**
     * Width of one step of a value line's gauge, and the gap after it.
     */
    private static final int STEP_WIDTH = 5;

    private int kind;

    private int flags;

    private String[] texts = new String[0];

    private int[] styles = new int[0];

    private int[] targets = new int[0];

    private Sprite[] icons = new Sprite[0];

    /**
     * Per line: the number of values it holds (0 for a line without a value) and its value.
     */
    private int[] steps = new int[0];

    private int[] values = new int[0];

    private String titleText;

    private Image titleImage;

    private int titleStyle;

    /**
     * The soft commands by side, 0 left and 1 right; -1 none.
     */
    private int[] commandIds = {-1, -1};

    private int width;

    private int height;

    /**
     * Worked out by arrange(): each line's wrapped rows, its top relative to the first line and
     * its height; the height of all lines, the offset that centres them, the room they are shown
     * in, and the width their text wraps at.
     */
    private String[][] rows = new String[0][];

    private int[] lineTops = new int[0];

    private int[] lineHeights = new int[0];

    private int contentHeight;

    private int middleOffset;

    private int areaHeight;

    private int textWidth;

    /**
     * How many pixels the lines are scrolled up.
     */
    private int scroll;

    private int[] result;

    /**
     * Starts the window afresh as a menu (0), a page of text (1) or a popup (2) with room for
     * that many lines; flags are the FLAG_ bits. Colours, frame, margin and alignment stay.
     */
    public void setLayout(int kind, int lines, int flags) {
        this.kind = kind;
        this.flags = flags;
        texts = new String[lines];
        styles = new int[lines];
        targets = new int[lines];
        icons = new Sprite[lines];
        steps = new int[lines];
        values = new int[lines];
        titleText = null;
        titleImage = null;
        commandIds[0] = -1;
        commandIds[1] = -1;
        selected = 0;
        scroll = 0;
        result = null;
        arrange();
    }

    /**
     * Puts a line at index, replacing what was there. Style 0 lines can be highlighted and
     * chosen, which reports target; style 1 lines are text.
     */
    public void addLine(int index, int style, String text, int target) {
        addLine(index, style, text, null, target);
    }

    /**
     * A line with an icon drawn before its text; a line may be an icon alone.
     */
    public void addLine(int index, int style, String text, Sprite icon, int target) {
        texts[index] = text;
        styles[index] = style;
        targets[index] = target;
        icons[index] = icon;
        steps[index] = 0;
        values[index] = 0;
    }

    /**
     * A line holding a value from 0 to steps - 1, shown as a gauge. Left and right change it,
     * fire steps it round; each change reports target.
     */
    public void addValueLine(int index, String text, Sprite icon, int value, int steps, int target) {
        addLine(index, STYLE_ITEM, text, icon, target);
        this.steps[index] = steps;
        values[index] = value;
    }

    /**
     * A title above the lines, with an image before it when given; style 1 a banner, 0 plain.
     */
    public void setTitle(String text, Image image, int style) {
        titleText = text;
        titleImage = image;
        titleStyle = style;
    }

    /**
     * The soft command id for side 0 (left) or 1 (right), put on the canvas by show().
     */
    public void setCommand(int id, int side) {
        commandIds[side] = id;
    }

    /**
     * Puts this window's soft commands on the canvas in place of any shown before.
     */
    public void show() {
        GameCanvas.clearCommands();
        for (int side = 0; side < 2; side++) {
            if (commandIds[side] != -1) {
                GameCanvas.addCommand(commandIds[side], side);
            }
        }
    }

    /**
     * Wraps the lines again and makes sure a line the player can choose is highlighted. A popup
     * starts opening again, so it cannot be closed by a key that was meant for the game.
     */
    public void layout() {
        arrange();
        if (kind == KIND_MENU && !isChoosable(selected)) {
            selected = nextChoosable(-1, 1);
        }
        showSelected();
        if (kind == KIND_POPUP) {
            openProgress = 0;
        }
    }

    /**
     * The window's size; the lines are wrapped to it at once, so a popup whose text was just
     * replaced shows the new text wrapped.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        arrange();
    }

    /**
     * Back to the first line, scrolled to the top.
     */
    public void reset() {
        if (kind == KIND_MENU) {
            selected = nextChoosable(-1, 1);
        }
        scroll = 0;
        showSelected();
    }

    public int getValue(int index) {
        return values[index];
    }

    public void setValue(int index, int value) {
        values[index] = value;
    }

    /**
     * Opens a popup further and moves the icons on; returns what the player did since the last
     * call, or null.
     */
    public int[] update(int elapsed) {
        if (kind == KIND_POPUP && active && openProgress < FULLY_OPEN) {
            openProgress = Math.min(FULLY_OPEN, openProgress + elapsed * FULLY_OPEN / OPEN_TIME);
        }
        for (int i = 0; i < icons.length; i++) {
            if (icons[i] != null) {
                icons[i].update(elapsed);
            }
        }
        int[] done = result;
        result = null;
        return done;
    }

    /**
     * Type 0 a key press, 1 a release, 3 the soft command key. In a menu up and down move the
     * highlight (round from the last line to the first), fire or command 0 chooses, left and
     * right change a value line; in text up and down scroll. A popup takes no keys until it is
     * open.
     */
    public void keyEvent(int key, int type) {
        if (kind == KIND_POPUP && openProgress < FULLY_OPEN) {
            return;
        }
        boolean choose = type == 3 && key == 0 && kind == KIND_MENU;
        if (type == 3 && !choose) {
            result = new int[]{0, key};
            return;
        }
        if (type != 0 && !choose) {
            return;
        }
        int action = choose ? 53 : GameCanvas.getGameAction(key);
        if (kind == KIND_MENU) {
            if (action == 50 || action == 56) {
                int next = nextChoosable(selected, action == 50 ? -1 : 1);
                if (next != -1) {
                    selected = next;
                    showSelected();
                }
            } else if (isChoosable(selected)) {
                int count = steps[selected];
                if (action == 53) {
                    if (count > 0) {
                        values[selected] = (values[selected] + 1) % count;
                    }
                    result = new int[]{1, targets[selected]};
                } else if (count > 0 && (action == 52 || action == 54)) {
                    int value = values[selected] + (action == 52 ? -1 : 1);
                    if (value >= 0 && value < count) {
                        values[selected] = value;
                        result = new int[]{1, targets[selected]};
                    }
                }
            }
        } else if (action == 50 || action == 56) {
            int step = action == 50 ? -font.getHeight() : font.getHeight();
            scroll = Math.max(0, Math.min(maxScroll(), scroll + step));
        }
    }

    /**
     * Kinds 0 and 1 are drawn with their top left corner at x, y; a popup is centred on the
     * screen and moved by x, y, and grows from its middle line while it opens.
     */
    public void paint(Graphics g, int x, int y) {
        int left = x;
        int top = y;
        int shownTop = top;
        int shownHeight = height;
        if (kind == KIND_POPUP) {
            if (!active) {
                return;
            }
            left += (GameCanvas.getScreenWidth() - width) / 2;
            top += (GameCanvas.getScreenHeight() - height) / 2;
            shownHeight = Math.max(2, height * openProgress / FULLY_OPEN);
            shownTop = top + (height - shownHeight) / 2;
        }
        g.setClip(left, shownTop, width, shownHeight);
        g.setColor(backColor);
        g.fillRect(left, shownTop, width, shownHeight);
        int inset = framed ? FRAME_WIDTH : 0;
        int innerLeft = left + inset;
        int innerWidth = width - 2 * inset;
        int titleHeight = titleHeight();
        if (titleText != null || titleImage != null) {
            drawTitle(g, innerLeft, top + inset, innerWidth, titleHeight);
        }
        int areaTop = top + inset + titleHeight + marginTop;
        g.clipRect(left, areaTop, width, areaHeight);
        Font lineFont = lineFont();
        g.setFont(lineFont);
        int rowHeight = lineFont.getHeight();
        int textLeft = innerLeft + PAD;
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] == null) {
                continue;
            }
            int lineTop = areaTop + middleOffset + lineTops[i] - scroll;
            int textColor = textColor(backColor);
            if (kind == KIND_MENU && i == selected) {
                g.setColor(highlightColor);
                g.fillRect(textLeft - 2, lineTop, textWidth + 4, lineHeights[i]);
                textColor = textColor(highlightColor);
            }
            int rowTop = lineTop + (styles[i] == STYLE_ITEM ? ITEM_GAP / 2 : 0);
            int gaugeWidth = gaugeWidth(i);
            int room = textWidth - gaugeWidth;
            // An icon stands before the first row, and the rows below keep clear of it.
            Sprite icon = icons[i];
            int iconWidth = icon == null ? 0 : icon.getWidth() + (rows[i].length == 0 ? 0 : PAD);
            if (icon != null) {
                int firstWidth = iconWidth + (rows[i].length == 0 ? 0 : lineFont.stringWidth(rows[i][0]));
                int iconLeft = align == 1 ? textLeft + (room - firstWidth) / 2 : textLeft;
                icon.draw(g, iconLeft + icon.getOffsetX(), rowTop + icon.getOffsetY());
            }
            g.setColor(textColor);
            for (int r = 0; r < rows[i].length; r++) {
                int rowWidth = iconWidth + lineFont.stringWidth(rows[i][r]);
                int rowLeft = align == 1 ? textLeft + (room - rowWidth) / 2 : textLeft;
                g.drawString(rows[i][r], rowLeft + iconWidth, rowTop + r * rowHeight, Graphics.TOP | Graphics.LEFT);
            }
            if (gaugeWidth > 0) {
                drawGauge(g, i, textLeft + textWidth - gaugeWidth, rowTop, rowHeight, i == selected);
            }
        }
        g.setClip(left, shownTop, width, shownHeight);
        g.setColor(textColor(backColor));
        if (scroll > 0) {
            drawArrow(g, innerLeft + innerWidth - PAD - 3, areaTop + 1, -1);
        }
        if (scroll < maxScroll()) {
            drawArrow(g, innerLeft + innerWidth - PAD - 3, areaTop + areaHeight - 2, 1);
        }
        if (framed) {
            g.setColor(highlightColor);
            g.drawRect(left, shownTop, width - 1, shownHeight - 1);
            g.drawRect(left + 1, shownTop + 1, width - 3, shownHeight - 3);
        }
        g.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
    }

    /**
     * Breaks text into rows no wider than width: at the two characters backslash-n, else at
     * the last space that fits, else inside a word too long for a row. Spaces at a break are
     * dropped; an empty paragraph gives an empty row.
     */
    public static String[] wrapText(String text, Font font, int width) {
        Vector rows = new Vector();
        int start = 0;
        while (true) {
            int end = text.indexOf("\\n", start);
            wrapParagraph(end < 0 ? text.substring(start) : text.substring(start, end), font, width, rows);
            if (end < 0) {
                break;
            }
            start = end + 2;
        }
        String[] result = new String[rows.size()];
        rows.copyInto(result);
        return result;
    }

    private static void wrapParagraph(String text, Font font, int width, Vector rows) {
        int length = text.length();
        if (length == 0) {
            rows.addElement(text);
            return;
        }
        int start = 0;
        while (start < length) {
            int end = start;
            int scan = start;
            while (scan <= length) {
                int space = text.indexOf(' ', scan);
                int wordEnd = space < 0 ? length : space;
                if (font.substringWidth(text, start, wordEnd - start) > width) {
                    break;
                }
                // Between two spaces there is no word to end the row at.
                if (wordEnd > scan) {
                    end = wordEnd;
                }
                scan = wordEnd + 1;
            }
            if (end == start) {
                end = start + 1;
                while (end < length && font.substringWidth(text, start, end + 1 - start) <= width) {
                    end++;
                }
            }
            rows.addElement(text.substring(start, end));
            start = end;
            while (start < length && text.charAt(start) == ' ') {
                start++;
            }
        }
    }

    /**
     * Fills the rectangle with steps bands of colour going from topColor to bottomColor.
     */
    public static void fillGradient(Graphics g, int x, int y, int width, int height, int topColor, int bottomColor, int steps) {
        for (int i = 0; i < steps; i++) {
            int part = steps > 1 ? i * 256 / (steps - 1) : 0;
            g.setColor(mix(topColor, bottomColor, part));
            int bandTop = y + height * i / steps;
            g.fillRect(x, bandTop, width, y + height * (i + 1) / steps - bandTop);
        }
    }

    /**
     * The colour part/256 of the way from one colour to the other.
     */
    private static int mix(int from, int to, int part) {
        int color = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int a = from >> shift & 0xff;
            int b = to >> shift & 0xff;
            color |= (a + (b - a) * part / 256) << shift;
        }
        return color;
    }

    /**
     * Black on light colours, white on dark ones.
     */
    private static int textColor(int back) {
        int brightness = (back >> 16 & 0xff) * 30 + (back >> 8 & 0xff) * 59 + (back & 0xff) * 11;
        return brightness > 12800 ? 0x000000 : 0xffffff;
    }

    private static Font boldFont() {
        return Font.getFont(font.getFace(), Font.STYLE_BOLD, font.getSize());
    }

    private Font lineFont() {
        return (flags & FLAG_BOLD) != 0 ? boldFont() : font;
    }

    private int titleHeight() {
        if (titleText == null && titleImage == null) {
            return 0;
        }
        int textHeight = boldFont().getHeight();
        if (titleImage != null) {
            textHeight = Math.max(textHeight, titleImage.getHeight());
        }
        return textHeight + 6;
    }

    private void drawTitle(Graphics g, int left, int top, int width, int titleHeight) {
        int color = textColor(backColor);
        if (titleStyle == TITLE_PLAIN) {
            g.setColor(highlightColor);
            g.drawLine(left + PAD, top + titleHeight - 2, left + width - PAD - 1, top + titleHeight - 2);
        } else {
            g.setColor(highlightColor);
            g.fillRect(left, top, width, titleHeight - 2);
            color = textColor(highlightColor);
        }
        Font titleFont = boldFont();
        int textWidth = titleText == null ? 0 : titleFont.stringWidth(titleText);
        int imageWidth = titleImage == null ? 0 : titleImage.getWidth() + (titleText == null ? 0 : PAD);
        int x = left + (width - textWidth - imageWidth) / 2;
        int middle = top + (titleHeight - 2) / 2;
        if (titleImage != null) {
            g.drawImage(titleImage, x, middle, Graphics.LEFT | Graphics.VCENTER);
        }
        if (titleText != null) {
            g.setFont(titleFont);
            g.setColor(color);
            g.drawString(titleText, x + imageWidth, middle - titleFont.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The room a value line's gauge takes at the right: its bars and an arrow on each side.
     */
    private int gaugeWidth(int index) {
        return steps[index] > 0 ? (steps[index] - 1) * STEP_WIDTH + 2 * STEP_WIDTH : 0;
    }

    /**
     * A value line's gauge: one bar per value above 0, rising from left to right, filled up to
     * the value, so value 0 (sound off) shows only empty bars; while highlighted, arrows show
     * the ways the value can still go.
     */
    private void drawGauge(Graphics g, int index, int x, int top, int rowHeight, boolean highlighted) {
        int count = steps[index];
        int barsLeft = x + STEP_WIDTH;
        for (int step = 1; step < count; step++) {
            int barHeight = Math.max(2, (rowHeight - 2) * step / (count - 1));
            int barLeft = barsLeft + (step - 1) * STEP_WIDTH;
            int barTop = top + rowHeight - 1 - barHeight;
            if (step <= values[index]) {
                g.fillRect(barLeft, barTop, STEP_WIDTH - 1, barHeight);
            } else {
                g.drawRect(barLeft, barTop, STEP_WIDTH - 2, barHeight - 1);
            }
        }
        if (highlighted) {
            int middle = top + rowHeight / 2;
            if (values[index] > 0) {
                g.fillTriangle(x, middle, x + 3, middle - 3, x + 3, middle + 3);
            }
            if (values[index] < count - 1) {
                int right = barsLeft + (count - 1) * STEP_WIDTH;
                g.fillTriangle(right + 3, middle, right, middle - 3, right, middle + 3);
            }
        }
    }

    /**
     * A small triangle pointing up (-1) or down (1), its point at x, y.
     */
    private static void drawArrow(Graphics g, int x, int y, int direction) {
        g.fillTriangle(x, y, x - 3, y - 3 * direction, x + 3, y - 3 * direction);
    }

    /**
     * A line takes room when its slot was filled with a text or an icon.
     */
    private boolean isShown(int index) {
        return texts[index] != null || icons[index] != null;
    }

    private boolean isChoosable(int index) {
        return kind == KIND_MENU && index >= 0 && index < texts.length && isShown(index) && styles[index] == STYLE_ITEM;
    }

    /**
     * The next line that can be highlighted from index in direction (1 down, -1 up), going round
     * the end; -1 when there is none.
     */
    private int nextChoosable(int index, int direction) {
        int count = texts.length;
        for (int i = 1; i <= count; i++) {
            int candidate = ((index + direction * i) % count + count) % count;
            if (isChoosable(candidate)) {
                return candidate;
            }
        }
        return -1;
    }

    private int maxScroll() {
        return Math.max(0, contentHeight - areaHeight);
    }

    /**
     * Scrolls a menu just enough to show the highlighted line whole.
     */
    private void showSelected() {
        if (isChoosable(selected)) {
            int top = middleOffset + lineTops[selected];
            if (top < scroll) {
                scroll = top;
            } else if (top + lineHeights[selected] > scroll + areaHeight) {
                scroll = top + lineHeights[selected] - areaHeight;
            }
        }
        scroll = Math.max(0, Math.min(maxScroll(), scroll));
    }

    /**
     * Wraps every line to the room below the title; when the lines do not fit, they are wrapped
     * again narrower to leave room for the scroll arrows.
     */
    private void arrange() {
        int inset = framed ? FRAME_WIDTH : 0;
        areaHeight = Math.max(0, height - 2 * inset - titleHeight() - marginTop - PAD / 2);
        int fullWidth = width - 2 * inset - 2 * PAD;
        arrangeLines(fullWidth);
        if (contentHeight > areaHeight) {
            arrangeLines(fullWidth - ARROW_ROOM);
        }
        middleOffset = (flags & FLAG_MIDDLE) != 0 && contentHeight < areaHeight ? (areaHeight - contentHeight) / 2 : 0;
        scroll = Math.max(0, Math.min(maxScroll(), scroll));
    }

    private void arrangeLines(int width) {
        textWidth = width;
        int count = texts.length;
        rows = new String[count][];
        lineTops = new int[count];
        lineHeights = new int[count];
        Font lineFont = lineFont();
        int top = 0;
        for (int i = 0; i < count; i++) {
            if (!isShown(i)) {
                continue;
            }
            Sprite icon = icons[i];
            int room = width - gaugeWidth(i);
            if (icon != null && texts[i] != null) {
                room -= icon.getWidth() + PAD;
            }
            rows[i] = texts[i] == null ? new String[0] : wrapText(texts[i], lineFont, room);
            int lineHeight = rows[i].length * lineFont.getHeight();
            if (icon != null) {
                lineHeight = Math.max(lineHeight, icon.getHeight());
            }
            if (styles[i] == STYLE_ITEM) {
                lineHeight += ITEM_GAP;
            }
            lineTops[i] = top;
            lineHeights[i] = lineHeight;
            top += lineHeight;
        }
        contentHeight = top;
    }
}
