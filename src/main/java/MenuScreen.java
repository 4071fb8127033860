import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menu widget of every screen: an optional title above a fixed number of row slots. A slot
 * holds a text, an icon entry, a text input, a choice or a slider; an empty slot is skipped. The
 * caller draws the box around the menu and passes keys in through onKey; update reports what the
 * player chose, at most once per action.
 */
public final class MenuScreen {

    /**
     * The menu that gets keys while a controller screen outside GameScreen is shown.
     */
    public static MenuScreen active;

    /**
     * Size of the box, as given to setSize.
     */
    public int width;
    public int height;
    /**
     * Height of the title area, font height plus margins; 0 until a title is set.
     */
    public int titleHeight;
    /**
     * The selected row slot.
     */
    public int selected;

    private static final int TEXT = 0;
    private static final int ICON = 1;
    private static final int INPUT = 2;
    private static final int CHOICE = 3;
    private static final int SLIDER = 4;

    private static final int PAD = 3;
    private static final int GAP = 2;
    // Two presses of one key closer than this cycle the last character instead of adding one.
    private static final int TAP_TIME = 1000;
    private static final int HIGHLIGHT = 0xFFF6C8;
    private static final int LOCKED = 0x707070;
    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

    private static Font fallbackFont;

    /** One row slot. Which fields are used depends on type. */
    private static final class Row {
        int type;
        int align;
        int id;
        int state;
        String text;
        Image[] images;
        Sprite sprite;
        // input rows
        int mode;
        int maxLength;
        int flag;
        StringBuffer input;
        // choice and slider rows: value is the option index or the slider position
        String[] options;
        int value;
        int max;
        // layout: wrapped text (the label for inputs, choices and sliders), top and height
        String[] lines;
        int y;
        int h;
    }

    // 0 list, 1 text box, 2 centred box
    private int kind;
    // 0 draws a line under the title, other styles do not
    private int style;
    private Row[] rows = new Row[0];
    private boolean titled;
    private String titleText;
    private int titleAlign;
    private String[] titleLines;
    private Font font;
    private int leftCommand = -1;
    private int rightCommand = -1;
    private int[] result;
    private boolean sized;
    private boolean dirty = true;
    private boolean editing;
    // pixels the rows are scrolled up, and the total height of the rows
    private int scroll;
    private int contentHeight;
    // width of the icon column shared by icon, input, choice and slider rows
    private int iconWidth;
    // the menu's own clock, advanced by update, for multi-tap typing
    private int clock;
    private int lastKey;
    private int lastKeyTime;
    private int drawX;
    private int drawY;

    public MenuScreen() {
    }

    /**
     * kind 0 is a list with the selected row highlighted, 1 a text box, 2 a box whose title and
     * rows are all centred, the rows also vertically while they fit. style 0 underlines the title.
     */
    public void setGrid(int kind, int rows, int style) {
        this.kind = kind;
        this.style = style;
        this.rows = new Row[rows];
        dirty = true;
    }

    /**
     * align 0 puts the title on the left, 1 centres it. A null or empty text still gives a title
     * area of one line. The image is not drawn (no screen gives one).
     */
    public void setTitle(String text, Image image, int align) {
        titled = true;
        titleText = text;
        titleAlign = align;
        changed();
    }

    /**
     * A text row: align 0 left, 1 centred. The images are drawn side by side below the text. A row
     * with an id other than 0, and every row of a list, can be chosen and reports its id.
     */
    public void addText(int row, int align, String text, Image[] images, int id) {
        Row r = put(row, TEXT, id);
        r.align = align;
        r.text = text;
        r.images = images;
    }

    /**
     * A choosable row with a sprite on the left of its text; the sprite may be null.
     */
    public void addIcon(int row, int align, String text, Sprite sprite, int id) {
        Row r = put(row, ICON, id);
        r.align = align;
        r.text = text;
        r.sprite = sprite;
    }

    /**
     * A text field under its label. mode is the ResourceStore.lookupKey input mode (0 names, 1
     * free text, 2 e-mail, 3 digits). flag 1 wraps the text over as many lines as it needs; with 0
     * the field is one line showing the end of the text. The image is not drawn (no screen gives
     * one).
     */
    public void addInput(int row, int mode, String text, String label, Image image, int maxLength, int flag) {
        Row r = put(row, INPUT, 0);
        r.mode = mode;
        r.input = new StringBuffer(text == null ? "" : text);
        r.text = label;
        r.maxLength = maxLength;
        r.flag = flag;
    }

    /**
     * A label over a line of options switched with left and right. The images are not drawn (no
     * screen gives any).
     */
    public void addChoice(int row, String label, Image image, String[] options, Image[] images, int id) {
        Row r = put(row, CHOICE, id);
        r.text = label;
        r.options = options;
    }

    /**
     * A label over a bar of max steps, set with left and right to a value of 0 to max.
     */
    public void addSlider(int row, String label, Sprite sprite, int value, int max, int id) {
        Row r = put(row, SLIDER, id);
        r.text = label;
        r.sprite = sprite;
        r.max = max;
        r.value = Math.max(0, Math.min(value, max));
    }

    /**
     * Slot 0 is the left soft key, 1 the right one; an id of -1 leaves the slot empty.
     */
    public void setCommand(int id, int slot) {
        if (slot == 0) {
            leftCommand = id;
        } else {
            rightCommand = id;
        }
    }

    public void setSize(int w, int h) {
        width = w;
        height = h;
        sized = true;
        changed();
    }

    public void setFont(Font font) {
        this.font = font;
        changed();
    }

    public void finish() {
        dirty = true;
        layout();
    }

    /**
     * Selects the first choosable row (0 when there is none), scrolls to the top and drops an
     * unreported action.
     */
    public void refresh() {
        selected = Math.max(0, firstChoosable());
        scroll = 0;
        result = null;
        lastKey = 0;
    }

    /**
     * Makes this the menu that gets keys and puts its commands on the command bar.
     */
    public void activate() {
        active = this;
        ResourceStore.clearCommands();
        if (leftCommand != -1) {
            ResourceStore.setCommand(leftCommand, 0);
        }
        if (rightCommand != -1) {
            ResourceStore.setCommand(rightCommand, 1);
        }
    }

    /**
     * Returns the action since the last call, or null: {0, command id} for a command, {1, row id}
     * for a chosen or changed row.
     */
    public int[] update(int ms) {
        clock += ms;
        // Each sprite is animated once, even when several rows share it.
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] != null && rows[i].sprite != null && indexOfSprite(rows[i].sprite) == i) {
                rows[i].sprite.animate(ms);
            }
        }
        int[] r = result;
        result = null;
        return r;
    }

    /**
     * keyType 0 is a phone key with its key code, 3 a soft key with the command id as keyCode.
     */
    public void onKey(int keyCode, int keyType) {
        layout();
        Row r = row(selected);
        if (keyType == 3) {
            if (keyCode == 0 && firstChoosable() != -1) {
                fire();
            } else if (keyCode == 4 && r != null && r.type == CHOICE) {
                // Change steps the selected choice on, as the right key does.
                side(r, 1);
            } else {
                result = new int[]{0, keyCode};
            }
            return;
        }
        if (keyType != 0) {
            return;
        }
        if (editing && r != null && r.type == INPUT) {
            String chars = ResourceStore.lookupKey(keyCode, r.mode);
            if (chars != null && chars.length() > 0) {
                type(r, keyCode, chars);
                return;
            }
        }
        int action = ResourceStore.keyAction(keyCode);
        if (action == 50 || action == 56) {
            move(action == 50 ? -1 : 1);
        } else if (action == 52 || action == 54) {
            side(r, action == 52 ? -1 : 1);
        } else if (action == 53) {
            fire();
        }
    }

    /**
     * Draws the title and the visible rows with the box's top-left at x, y. A menu never given a
     * size covers the screen above the command bar and paints its own background.
     */
    public void draw(Graphics g, int x, int y) {
        layout();
        drawX = x;
        drawY = y;
        int w = boxWidth();
        Font f = font();
        if (!sized) {
            drawGradient(g, x, y, w, boxHeight(), 0x9EA876, 0xC0C233, 4);
        }
        if (titled) {
            g.setColor(0);
            for (int i = 0; i < titleLines.length; i++) {
                drawLine(g, f, titleLines[i], x + PAD, y + PAD + i * f.getHeight(), w - 2 * PAD, kind == 2 ? 1 : titleAlign);
            }
            if (style == 0) {
                g.drawLine(x + PAD, y + titleHeight - 1, x + w - PAD - 1, y + titleHeight - 1);
            }
        }
        int top = y + titleHeight + PAD;
        int view = viewHeight();
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, top, w, view);
        int origin = y + contentTop();
        boolean highlight = firstChoosable() != -1;
        for (int i = 0; i < rows.length; i++) {
            Row r = rows[i];
            if (r != null && origin + r.y < top + view && origin + r.y + r.h > top) {
                drawRow(g, f, r, x + PAD, origin + r.y, w - 2 * PAD, highlight && i == selected);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
        // Small arrows at the right edge tell that more rows lie above or below.
        g.setColor(0);
        int ax = x + w - PAD - 6;
        if (kind != 2 && scroll > 0) {
            g.fillTriangle(ax, top + 4, ax + 6, top + 4, ax + 3, top);
        }
        if (kind != 2 && scroll < maxScroll()) {
            g.fillTriangle(ax, top + view - 4, ax + 6, top + view - 4, ax + 3, top + view);
        }
    }

    /**
     * A tap at x, y (screen coordinates, the menu last drawn at drawX, drawY) selects the row under
     * it and acts as fire; on a choice or slider the left half steps back, the right half forward.
     * In a menu with nothing to choose, a tap on the upper or lower half scrolls.
     */
    public void pointer(int x, int y) {
        layout();
        int px = x - drawX;
        int py = y - drawY;
        if (px < 0 || px >= boxWidth() || py < titleHeight || py >= boxHeight()) {
            return;
        }
        if (firstChoosable() == -1) {
            int half = viewHeight() >> 1;
            scrollTo(scroll + (py < titleHeight + PAD + half ? -half : half));
            return;
        }
        int cy = py - contentTop();
        for (int i = 0; i < rows.length; i++) {
            Row r = rows[i];
            if (choosable(r) && cy >= r.y - GAP && cy < r.y + r.h + GAP) {
                selected = i;
                lastKey = 0;
                if (r.type == CHOICE || r.type == SLIDER) {
                    side(r, px < boxWidth() >> 1 ? -1 : 1);
                } else if (r.type != INPUT) {
                    fire();
                }
                return;
            }
        }
    }

    /**
     * The typed text of an input row, or the text of another row; null for an empty slot.
     */
    public String getText(int row) {
        Row r = row(row);
        if (r == null) {
            return null;
        }
        return r.type == INPUT ? r.input.toString() : r.text;
    }

    /**
     * The option index of a choice row or the value of a slider; -1 for other rows.
     */
    public int getChoice(int row) {
        Row r = row(row);
        return r != null && (r.type == CHOICE || r.type == SLIDER) ? r.value : -1;
    }

    /**
     * state 1 draws the row greyed as locked; it can still be chosen. 0 is the normal state.
     */
    public void setItemState(int row, int state) {
        Row r = row(row);
        if (r != null) {
            r.state = state;
        }
    }

    /**
     * Replaces the sprite of a row; null removes it.
     */
    public void setIcon(int row, Sprite sprite) {
        Row r = row(row);
        if (r != null) {
            r.sprite = sprite;
            dirty = true;
        }
    }

    public void select(int row) {
        selected = row;
        lastKey = 0;
        layout();
        reveal(row(row));
    }

    /**
     * Takes the "new" mark off the icon row with this id, by removing its sprite. A locked row
     * keeps its sprite, which is the lock.
     */
    public void clearNew(int id) {
        for (int i = 0; i < rows.length; i++) {
            Row r = rows[i];
            if (r != null && r.type == ICON && r.id == id && r.state != 1) {
                r.sprite = null;
                dirty = true;
            }
        }
    }

    /**
     * Switches typing into the input rows on or off; while off, the phone keys only navigate.
     */
    public void startEditing(boolean on) {
        editing = on;
        lastKey = 0;
    }

    public boolean hasInput() {
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] != null && rows[i].type == INPUT) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills the area with steps horizontal bands going from fromRgb at the top to toRgb at the
     * bottom.
     */
    public static void drawGradient(Graphics g, int x, int y, int w, int h, int fromRgb, int toRgb, int steps) {
        if (steps < 1) {
            steps = 1;
        }
        for (int i = 0; i < steps; i++) {
            int top = y + h * i / steps;
            int bottom = y + h * (i + 1) / steps;
            int d = steps > 1 ? steps - 1 : 1;
            int color = 0;
            for (int shift = 16; shift >= 0; shift -= 8) {
                int a = fromRgb >> shift & 255;
                int b = toRgb >> shift & 255;
                color |= a + (b - a) * i / d << shift;
            }
            g.setColor(color);
            g.fillRect(x, top, w, bottom - top);
        }
    }

    // ---- building and layout ----

    private Row put(int index, int type, int id) {
        if (index >= rows.length) {
            Row[] grown = new Row[index + 1];
            System.arraycopy(rows, 0, grown, 0, rows.length);
            rows = grown;
        }
        Row r = new Row();
        r.type = type;
        r.id = id;
        rows[index] = r;
        dirty = true;
        return r;
    }

    private void changed() {
        dirty = true;
        if (sized) {
            layout();
        }
    }

    private Font font() {
        if (font != null) {
            return font;
        }
        if (GameScreen.fontSmall != null) {
            return GameScreen.fontSmall;
        }
        if (fallbackFont == null) {
            fallbackFont = new Font(javax.microedition.lcdui.Font.SIZE_MEDIUM);
        }
        return fallbackFont;
    }

    private int boxWidth() {
        return sized ? width : ResourceStore.getWidth();
    }

    private int boxHeight() {
        return sized ? height : ResourceStore.getHeight() - ResourceStore.getBarHeight();
    }

    private int viewHeight() {
        return Math.max(0, boxHeight() - titleHeight - 2 * PAD);
    }

    private int maxScroll() {
        return Math.max(0, contentHeight - viewHeight());
    }

    /**
     * Where row y 0 lies below the box's top: under the title, less the scroll; centred in the
     * space left in a kind 2 menu whose rows fit.
     */
    private int contentTop() {
        int top = titleHeight + PAD;
        if (kind == 2 && contentHeight < viewHeight()) {
            return top + (viewHeight() - contentHeight >> 1);
        }
        return top - scroll;
    }

    /**
     * Wraps the title and every row to the box width and places the rows one under the other.
     */
    private void layout() {
        if (!dirty) {
            return;
        }
        dirty = false;
        Font f = font();
        int lh = f.getHeight();
        int w = boxWidth() - 2 * PAD;
        if (titled) {
            titleLines = wrap(f, titleText, w);
            titleHeight = Math.max(1, titleLines.length) * lh + 2 * PAD;
        } else {
            titleHeight = 0;
        }
        iconWidth = 0;
        for (int i = 0; i < rows.length; i++) {
            Row r = rows[i];
            if (r != null && r.type != TEXT) {
                iconWidth = Math.max(iconWidth, r.sprite == null ? 0 : r.sprite.getWidth() + PAD);
            }
        }
        int y = 0;
        for (int i = 0; i < rows.length; i++) {
            Row r = rows[i];
            if (r == null) {
                continue;
            }
            int tw = r.type == TEXT ? w : w - iconWidth;
            r.lines = r.text == null || r.text.length() == 0 ? new String[0] : wrap(f, r.text, tw);
            int h = r.lines.length * lh;
            if (r.type == TEXT) {
                h += imagesHeight(r.images);
            } else if (r.type == ICON) {
                h = Math.max(h, iconHeight(r));
            } else if (r.type == INPUT) {
                h += (r.flag == 1 ? wrap(f, r.input.toString(), tw - 4).length : 1) * lh + 4;
            } else {
                h = Math.max(h + lh, iconHeight(r));
            }
            r.y = y;
            r.h = h;
            y += h + GAP;
        }
        contentHeight = Math.max(0, y - GAP);
        if (!choosable(row(selected))) {
            int first = firstChoosable();
            if (first != -1) {
                selected = first;
            }
        }
        scrollTo(scroll);
    }

    /**
     * Breaks a text into lines no wider than w, at spaces where possible; the two characters
     * backslash and n, or a newline, start a new line.
     */
    private static String[] wrap(Font f, String text, int w) {
        Vector out = new Vector();
        if (text == null) {
            text = "";
        }
        int start = 0;
        while (true) {
            int end = text.indexOf("\\n", start);
            int skip = 2;
            int nl = text.indexOf('\n', start);
            if (nl != -1 && (end == -1 || nl < end)) {
                end = nl;
                skip = 1;
            }
            if (end == -1) {
                wrapParagraph(f, text.substring(start), w, out);
                break;
            }
            wrapParagraph(f, text.substring(start, end), w, out);
            start = end + skip;
        }
        String[] lines = new String[out.size()];
        out.copyInto(lines);
        return lines;
    }

    private static void wrapParagraph(Font f, String s, int w, Vector out) {
        int n = s.length();
        if (n == 0) {
            out.addElement("");
            return;
        }
        int i = 0;
        while (i < n) {
            int end = i;
            int used = 0;
            int lastSpace = -1;
            while (end < n) {
                int cw = f.stringWidth(s.substring(end, end + 1));
                if (used + cw > w && end > i) {
                    break;
                }
                used += cw;
                if (s.charAt(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            int cut = end;
            if (end < n && s.charAt(end) != ' ' && lastSpace > i) {
                cut = lastSpace;
            }
            out.addElement(s.substring(i, cut));
            i = cut;
            while (i < n && s.charAt(i) == ' ') {
                i++;
            }
        }
    }

    private static int imagesHeight(Image[] images) {
        int h = 0;
        for (int i = 0; images != null && i < images.length; i++) {
            if (images[i] != null) {
                h = Math.max(h, images[i].getHeight());
            }
        }
        return h;
    }

    private static int iconHeight(Row r) {
        return r.sprite == null ? 0 : r.sprite.getHeight();
    }

    // ---- keys and selection ----

    private Row row(int index) {
        return index >= 0 && index < rows.length ? rows[index] : null;
    }

    private boolean choosable(Row r) {
        return r != null && (r.type != TEXT || r.id != 0 || kind == 0);
    }

    private int firstChoosable() {
        for (int i = 0; i < rows.length; i++) {
            if (choosable(rows[i])) {
                return i;
            }
        }
        return -1;
    }

    private int indexOfSprite(Sprite s) {
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] != null && rows[i].sprite == s) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Fire on the selected row: reports its id; a choice also steps to its next option. On an
     * input row, moves on to the next choosable row below.
     */
    private void fire() {
        Row r = row(selected);
        if (!choosable(r)) {
            return;
        }
        lastKey = 0;
        if (r.type == INPUT) {
            for (int i = selected + 1; i < rows.length; i++) {
                if (choosable(rows[i])) {
                    select(i);
                    return;
                }
            }
            return;
        }
        if (r.type == CHOICE) {
            side(r, 1);
            return;
        }
        result = new int[]{1, r.id};
    }

    /**
     * Up or down: scrolls through a selected row taller than the view, else selects the next
     * choosable row, wrapping around. A menu with nothing to choose scrolls by a line.
     */
    private void move(int dir) {
        lastKey = 0;
        int line = font().getHeight();
        Row cur = row(selected);
        if (firstChoosable() == -1) {
            scrollTo(scroll + dir * line);
            return;
        }
        if (choosable(cur) && (dir > 0 ? cur.y + cur.h > scroll + viewHeight() : cur.y < scroll)) {
            scrollTo(scroll + dir * line);
            return;
        }
        for (int i = 1; i <= rows.length; i++) {
            int next = ((selected + dir * i) % rows.length + rows.length) % rows.length;
            if (choosable(rows[next])) {
                selected = next;
                reveal(rows[next]);
                return;
            }
        }
    }

    /**
     * Left or right: deletes on an input (right ends the character being tapped), steps a choice
     * round its options, moves a slider within 0 to max.
     */
    private void side(Row r, int dir) {
        if (r == null) {
            return;
        }
        if (r.type == INPUT) {
            if (dir < 0 && r.input.length() > 0) {
                r.input.setLength(r.input.length() - 1);
                dirty = true;
            }
            lastKey = 0;
        } else if (r.type == CHOICE && r.options != null && r.options.length > 0) {
            r.value = (r.value + dir + r.options.length) % r.options.length;
            result = new int[]{1, r.id};
        } else if (r.type == SLIDER) {
            int v = Math.max(0, Math.min(r.value + dir, r.max));
            if (v != r.value) {
                r.value = v;
                result = new int[]{1, r.id};
            }
        }
    }

    /**
     * Multi-tap: the same key again within TAP_TIME replaces the last character with the key's
     * next one; otherwise the key's first character is added, while the text is shorter than
     * maxLength.
     */
    private void type(Row r, int keyCode, String chars) {
        StringBuffer b = r.input;
        if (keyCode == lastKey && clock - lastKeyTime < TAP_TIME && chars.length() > 1 && b.length() > 0) {
            int k = chars.indexOf(b.charAt(b.length() - 1));
            b.setCharAt(b.length() - 1, chars.charAt((k + 1) % chars.length()));
        } else if (b.length() < r.maxLength) {
            b.append(chars.charAt(0));
        } else {
            lastKey = 0;
            return;
        }
        lastKey = keyCode;
        lastKeyTime = clock;
        dirty = true;
    }

    private void scrollTo(int y) {
        scroll = Math.max(0, Math.min(y, maxScroll()));
    }

    /**
     * Scrolls just enough to show the row, its top first when it is taller than the view.
     */
    private void reveal(Row r) {
        if (r == null) {
            return;
        }
        if (r.y + r.h > scroll + viewHeight()) {
            scrollTo(Math.min(r.y, r.y + r.h - viewHeight()));
        }
        if (r.y < scroll) {
            scrollTo(r.y);
        }
    }

    // ---- drawing ----

    /**
     * Draws one line into the width w starting at x: align 0 left, 1 centred.
     */
    private static void drawLine(Graphics g, Font f, String s, int x, int y, int w, int align) {
        if (align == 1) {
            x += w - f.stringWidth(s) >> 1;
        }
        f.drawString(g, s, x, y, TOP_LEFT);
    }

    private void drawRow(Graphics g, Font f, Row r, int x, int y, int w, boolean highlight) {
        int lh = f.getHeight();
        if (highlight) {
            g.setColor(HIGHLIGHT);
            g.fillRect(x - 1, y - 1, w + 2, r.h + 2);
        }
        int align = kind == 2 ? 1 : r.align;
        if (r.type != TEXT) {
            if (r.sprite != null) {
                int iy = y + (r.h - iconHeight(r) >> 1);
                r.sprite.draw(g, x + r.sprite.getAnchorX(), iy + r.sprite.getAnchorY());
            }
            x += iconWidth;
            w -= iconWidth;
        }
        int color = r.state == 1 ? LOCKED : 0;
        g.setColor(color);
        for (int i = 0; i < r.lines.length; i++) {
            drawLine(g, f, r.lines[i], x, y + i * lh, w, align);
        }
        y += r.lines.length * lh;
        if (r.type == TEXT) {
            drawImages(g, r.images, x, y, w, align);
        } else if (r.type == INPUT) {
            drawInput(g, f, r, x, y, w, highlight);
        } else if (r.type == CHOICE) {
            if (r.options != null && r.value < r.options.length) {
                drawLine(g, f, r.options[r.value], x, y, w, 1);
            }
            f.drawString(g, "<", x, y, TOP_LEFT);
            f.drawString(g, ">", x + w, y, Graphics.TOP | Graphics.RIGHT);
        } else if (r.type == SLIDER && r.max > 0) {
            int cell = w / r.max;
            for (int i = 0; i < r.max; i++) {
                int cx = x + i * cell;
                if (i < r.value) {
                    g.fillRect(cx + 1, y + 2, cell - 2, lh - 4);
                } else {
                    g.drawRect(cx + 1, y + 2, cell - 3, lh - 5);
                }
            }
        }
    }

    private static void drawImages(Graphics g, Image[] images, int x, int y, int w, int align) {
        if (images == null) {
            return;
        }
        int total = 0;
        for (int i = 0; i < images.length; i++) {
            if (images[i] != null) {
                total += images[i].getWidth();
            }
        }
        if (align == 1) {
            x += w - total >> 1;
        }
        for (int i = 0; i < images.length; i++) {
            if (images[i] != null) {
                g.drawImage(images[i], x, y, TOP_LEFT);
                x += images[i].getWidth();
            }
        }
    }

    /**
     * A white field with the typed text; while editing, the selected field shows a cursor.
     */
    private void drawInput(Graphics g, Font f, Row r, int x, int y, int w, boolean selectedRow) {
        int lh = f.getHeight();
        String text = r.input.toString();
        String[] lines;
        if (r.flag == 1) {
            lines = wrap(f, text, w - 4);
        } else {
            // One line: leading characters are dropped until the end of the text fits.
            while (text.length() > 0 && f.stringWidth(text) > w - 6) {
                text = text.substring(1);
            }
            lines = new String[]{text};
        }
        int h = lines.length * lh + 2;
        g.setColor(0xFFFFFF);
        g.fillRect(x, y + 1, w, h);
        g.setColor(0);
        g.drawRect(x, y + 1, w - 1, h - 1);
        for (int i = 0; i < lines.length; i++) {
            f.drawString(g, lines[i], x + 2, y + 2 + i * lh, TOP_LEFT);
        }
        if (editing && selectedRow) {
            int cx = x + 2 + f.stringWidth(lines[lines.length - 1]);
            int cy = y + 2 + (lines.length - 1) * lh;
            g.drawLine(cx, cy, cx, cy + lh - 2);
        }
    }
}
