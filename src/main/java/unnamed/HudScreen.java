package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import com.ixvovio.game.GameMIDletRBT;

/**
 * The game's one full-screen canvas: the splash, every list and text with its soft keys, and the
 * play with its messages.
 */
public final class HudScreen extends Canvas {
    /** Width of the full-screen canvas. */
    public static int screenWidth;

    /** Height of the full-screen canvas. */
    public static int screenHeight;

    /** The exit command that commandAction compares with. */
    public static final Command EXIT_COMMAND = new Command("Exit", Command.EXIT, 1);

    /** Key bits of up, down, left, right and fire, one bit per game action. */
    public static final int[] KEY_MASKS = { 1 << UP, 1 << DOWN, 1 << LEFT, 1 << RIGHT, 1 << FIRE };

    /** Height of the HUD strip below the play area. */
    private static final int HUD_HEIGHT = 36;

    /** Height of the soft-key strip at the bottom. */
    private static final int SOFT_KEY_HEIGHT = 15;

    /** Key codes of the left and right soft keys. */
    private static final int LEFT_SOFT_KEY = -6;
    private static final int RIGHT_SOFT_KEY = -7;

    /** The menus' view; the splash is the other one. */
    private static final int MENU_VIEW = 0;
    private static final int SPLASH_VIEW = 1;

    /** Top of the play area. */
    public int contentTop = 0;

    /** Height of the play area, above the HUD and soft-key strips. */
    public int contentHeight;

    /** The middle of the road's 30-pixel header. */
    public int headerCenterY;

    /** Scroll offset of the shown text in pixels. */
    public int scrollY = 0;

    /** True while the play is shown. */
    public boolean inGame = false;

    /** True while the intro dialog shows over the paused road. */
    public boolean dialogOpen = false;

    /** True when a full redraw is due. */
    public boolean dirty = true;

    /** Bits of the game keys held now. */
    public int heldKeys = 0;

    /** Splash images, null without art. */
    public Image backgroundImage = null;
    public Image soundSetting = null;

    /** The MIDlet that receives the commands. */
    private final GameMIDletRBT midlet;

    /** Bits of the game keys pressed since the last getPressedKeys. */
    private int pressedKeys = 0;

    /** The soft-key commands, null when empty. */
    private Command leftCommand = null;
    private Command centerCommand = null;

    /** The shown view, and the splash time left in ms. */
    private int view = MENU_VIEW;
    private int splashTime = 0;

    /** The one-line message over play, and its time left in ms; 0 keeps it until cleared. */
    private String message = null;
    private int messageTime = 0;

    /** The panel: bounds, margin, style and colours. */
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int margin;
    private boolean framed;
    private int fillColor = 0xFFFFFF;
    private int accentColor = 0xFA191B;
    private int inkColor = 0x000000;

    /** The panel's title lines, list items or wrapped text lines; null when empty. */
    private Vector titleLines = null;
    private String[] items = null;
    private Vector textLines = null;

    /** The selected list row and the first row shown. */
    private int selected = 0;
    private int firstRow = 0;

    /** The card picture, with its position and anchor. */
    private Image cardImage = null;
    private int cardX;
    private int cardY;
    private int cardAnchor;

    /**
     * Creates the full-screen canvas and reads its size.
     */
    public HudScreen(GameMIDletRBT midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        this.contentHeight = screenHeight - HUD_HEIGHT - SOFT_KEY_HEIGHT;
        this.headerCenterY = this.contentTop + 15;
    }

    /**
     * Sets the left and right soft keys; null leaves one empty.
     */
    public void setCommands(Command left, Command center) {
        this.leftCommand = left;
        this.centerCommand = center;
        requestRepaint();
    }

    /**
     * Sets the panel where the next list or text is drawn.
     */
    public void layoutPanel(int x, int y, int width, int height, int margin, boolean framed, boolean textPanel,
            int fill, int accent, int ink) {
        this.panelX = x;
        this.panelY = y;
        this.panelWidth = width;
        this.panelHeight = height;
        this.margin = margin;
        this.framed = framed;
        this.fillColor = fill;
        this.accentColor = accent;
        this.inkColor = ink;
    }

    /**
     * Shows a list in the panel with the title lines above it and the selected row highlighted.
     */
    public void showList(String title, String titleList, String[] items, String[] imageLabels, boolean exit,
            int selected) {
        setTitle(title, titleList);
        this.textLines = null;
        this.items = items;
        this.selected = (selected >= 0 && selected < items.length) ? selected : 0;
        this.firstRow = 0;
        this.inGame = false;
        requestRepaint();
    }

    /**
     * Shows a text in the panel, word-wrapped, with the title lines above it.
     */
    public void showText(String title, String titleList, String text, int selected) {
        setTitle(title, titleList);
        this.items = null;
        this.textLines = wrap(text == null ? "" : text, this.midlet.defaultFont, textWidth());
        this.selected = 0;
        this.inGame = false;
        requestRepaint();
    }

    /**
     * Returns the selected list row, 0 on a text.
     */
    public int getSelectedIndex() {
        return this.items == null ? 0 : this.selected;
    }

    /**
     * Drops the panel's content and the card picture.
     */
    public void reset(int what) {
        this.titleLines = null;
        this.items = null;
        this.textLines = null;
        this.cardImage = null;
    }

    /**
     * Sets the card picture, image number image, drawn at x, y with the anchor.
     */
    public void setCardImage(int image, int x, int y, int anchor) {
        this.cardImage = this.midlet.getImage(image, 0);
        this.cardX = x;
        this.cardY = y;
        this.cardAnchor = anchor;
    }

    /**
     * Returns the card picture, null without art.
     */
    public Image getCardImage() {
        return this.cardImage;
    }

    /**
     * Returns the bits of the game keys pressed since the last call, then clears them.
     */
    public int getPressedKeys() {
        int keys = this.pressedKeys;
        this.pressedKeys = 0;
        return keys;
    }

    /**
     * Shows a one-line message over play for the given seconds.
     */
    public void showMessage(String text, int seconds) {
        this.message = text;
        this.messageTime = seconds * 1000;
    }

    /**
     * Shows a message until it is cleared; null clears it.
     */
    public void setMessage(String text) {
        this.message = text;
        this.messageTime = 0;
    }

    /**
     * Tells whether a message shows over play.
     */
    public boolean isMessageShowing() {
        return this.message != null;
    }

    /**
     * Ends the intro dialog and drops the panel when play is entered.
     */
    public void clearMenu() {
        this.dialogOpen = false;
        reset(3);
    }

    /**
     * Counts down the message and the splash; elapsed is -1 on the first frame.
     */
    public void update(int elapsed) {
        if (elapsed < 0) {
            elapsed = 0;
        }
        if (this.messageTime > 0) {
            this.messageTime -= elapsed;
            if (this.messageTime <= 0) {
                this.messageTime = 0;
                this.message = null;
            }
        }
        if (this.view == SPLASH_VIEW) {
            this.splashTime -= elapsed;
            if (this.splashTime <= 0) {
                this.midlet.shutdown();
            } else {
                requestRepaint();
            }
        }
    }

    /**
     * Asks the MIDlet for a frame.
     */
    public void requestRepaint() {
        this.midlet.requestRepaint();
    }

    /**
     * Forgets the keys held and pressed and asks for a full redraw.
     */
    public void resumeScreen() {
        this.heldKeys = 0;
        this.pressedKeys = 0;
        this.dirty = true;
        requestRepaint();
    }

    /**
     * Leaves no play, message or keys once the game is dropped.
     */
    public void release() {
        this.inGame = false;
        clearScreen();
    }

    /**
     * Leaves no message or keys from before when a new game starts.
     */
    public void clearScreen() {
        setMessage(null);
        resumeScreen();
    }

    /**
     * Shows the splash for millis ms, then calls midlet.shutdown, which sets the following view.
     */
    public void startTransition(int view, int millis) {
        this.view = SPLASH_VIEW;
        this.splashTime = millis;
        Display.getDisplay(this.midlet).setCurrent(this);
        requestRepaint();
    }

    /**
     * Sets the shown view: 0 for the menus.
     */
    public void setView(int view) {
        this.view = view;
    }

    /**
     * Draws the splash, or the play or the panel, then the message and the soft keys.
     */
    protected void paint(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (this.midlet.isClearing()) {
            g.setColor(this.fillColor);
            g.fillRect(0, 0, screenWidth, screenHeight);
            return;
        }
        this.dirty = false;
        if (this.view == SPLASH_VIEW) {
            g.setColor(this.fillColor);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (this.backgroundImage != null) {
                g.drawImage(this.backgroundImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (this.soundSetting != null) {
                g.drawImage(this.soundSetting, screenWidth / 2, screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
            }
            return;
        }
        LevelScreen game = this.midlet.game;
        if ((this.inGame || this.dialogOpen) && game != null) {
            game.paint(g);
            g.setClip(0, 0, screenWidth, screenHeight);
        } else {
            g.setColor(this.accentColor);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        if (!this.inGame) {
            paintPanel(g);
        } else if (this.message != null) {
            paintMessage(g);
        }
        paintSoftKeys(g);
    }

    /**
     * Soft keys send their commands; game keys count for play, or move and choose in the panel.
     */
    protected void keyPressed(int keyCode) {
        if (keyCode == LEFT_SOFT_KEY || keyCode == RIGHT_SOFT_KEY) {
            Command command = keyCode == LEFT_SOFT_KEY ? this.leftCommand : this.centerCommand;
            if (command != null) {
                this.midlet.commandAction(command, this);
            }
            return;
        }
        int action = gameAction(keyCode);
        if (this.inGame) {
            this.heldKeys |= 1 << action;
            this.pressedKeys |= 1 << action;
            return;
        }
        if (this.items != null) {
            if (action == UP || action == DOWN) {
                int count = this.items.length;
                this.selected = (this.selected + (action == UP ? count - 1 : 1)) % count;
            } else if (action == FIRE) {
                this.midlet.commandAction(List.SELECT_COMMAND, this);
            } else if (action == LEFT) {
                this.midlet.commandAction(this.midlet.previousCommand, this);
            } else if (action == RIGHT) {
                this.midlet.commandAction(this.midlet.nextCommand, this);
            }
        } else if (this.textLines != null) {
            if (action == UP || action == DOWN) {
                this.scrollY += (action == UP ? -1 : 1) * this.midlet.defaultFont.getHeight();
            } else if (action == FIRE && this.centerCommand != null) {
                this.midlet.commandAction(this.centerCommand, this);
            }
        }
        requestRepaint();
    }

    /**
     * Clears the bit of a game key that is let go.
     */
    protected void keyReleased(int keyCode) {
        this.heldKeys &= ~(1 << gameAction(keyCode));
    }

    /**
     * The game action of a key, 0 for none.
     */
    private int gameAction(int keyCode) {
        try {
            return getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Wraps the title and the second line to the panel.
     */
    private void setTitle(String title, String titleList) {
        this.titleLines = new Vector();
        int width = textWidth();
        if (title != null && title.length() > 0) {
            appendAll(this.titleLines, wrap(title, this.midlet.boldFont, width));
        }
        if (titleList != null && titleList.length() > 0) {
            appendAll(this.titleLines, wrap(titleList, this.midlet.boldFont, width));
        }
    }

    /**
     * Adds the elements of from to the end of to.
     */
    private static void appendAll(Vector to, Vector from) {
        for (int i = 0; i < from.size(); i++) {
            to.addElement(from.elementAt(i));
        }
    }

    /**
     * The width inside the panel's margins.
     */
    private int textWidth() {
        return this.panelWidth - 2 * this.margin;
    }

    /**
     * Splits text into lines no wider than width, at line breaks and between words.
     */
    private static Vector wrap(String text, Font font, int width) {
        Vector lines = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String paragraph = text.substring(start, end);
            while (paragraph.length() > 0 && font.stringWidth(paragraph) > width) {
                int cut = paragraph.length();
                while (cut > 1 && font.substringWidth(paragraph, 0, cut) > width) {
                    cut--;
                }
                int space = paragraph.lastIndexOf(' ', cut);
                if (space > 0) {
                    cut = space;
                }
                lines.addElement(paragraph.substring(0, cut));
                paragraph = paragraph.substring(cut).trim();
            }
            lines.addElement(paragraph);
            start = end + 1;
        }
        return lines;
    }

    /**
     * Draws the panel: frame, title lines, then the list or the text.
     */
    private void paintPanel(Graphics g) {
        if (this.cardImage != null) {
            g.drawImage(this.cardImage, this.cardX, this.cardY, this.cardAnchor);
        }
        if (this.titleLines == null && this.items == null && this.textLines == null) {
            return;
        }
        g.setColor(this.fillColor);
        g.fillRect(this.panelX, this.panelY, this.panelWidth, this.panelHeight);
        if (this.framed) {
            g.setColor(this.inkColor);
            g.drawRect(this.panelX, this.panelY, this.panelWidth - 1, this.panelHeight - 1);
        }
        int x = this.panelX + this.margin;
        int y = this.panelY + this.margin;
        // Text and rows end above the soft-key strip, which is drawn over the bottom of the screen.
        int bottom = Math.min(this.panelY + this.panelHeight - this.margin, screenHeight - SOFT_KEY_HEIGHT);
        g.setClip(x, y, textWidth(), bottom - y);
        g.setColor(this.inkColor);
        Font bold = this.midlet.boldFont;
        if (this.titleLines != null) {
            g.setFont(bold);
            for (int i = 0; i < this.titleLines.size(); i++) {
                g.drawString((String) this.titleLines.elementAt(i), x + textWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
                y += bold.getHeight();
            }
        }
        Font font = this.midlet.defaultFont;
        g.setFont(font);
        if (this.items != null) {
            paintList(g, x, y, bottom, font);
        } else if (this.textLines != null) {
            Image[] images = this.midlet.dialogImages;
            if (images != null) {
                for (int i = 0; i < images.length; i++) {
                    if (images[i] != null) {
                        g.drawImage(images[i], x + textWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
                        y += images[i].getHeight();
                    }
                }
            }
            int height = font.getHeight();
            int maxScroll = this.textLines.size() * height - (bottom - y);
            if (this.scrollY > maxScroll) {
                this.scrollY = maxScroll;
            }
            if (this.scrollY < 0) {
                this.scrollY = 0;
            }
            g.setClip(x, y, textWidth(), bottom - y);
            g.setColor(this.inkColor);
            for (int i = 0; i < this.textLines.size(); i++) {
                g.drawString((String) this.textLines.elementAt(i), x, y + i * height - this.scrollY, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the list rows that fit, keeping the selected row in view.
     */
    private void paintList(Graphics g, int x, int y, int bottom, Font font) {
        int rowHeight = font.getHeight() + 2;
        int rows = (bottom - y) / rowHeight;
        if (rows < 1) {
            rows = 1;
        }
        if (this.selected < this.firstRow) {
            this.firstRow = this.selected;
        }
        if (this.selected >= this.firstRow + rows) {
            this.firstRow = this.selected - rows + 1;
        }
        for (int i = this.firstRow; i < this.items.length && i < this.firstRow + rows; i++) {
            int rowY = y + (i - this.firstRow) * rowHeight;
            if (i == this.selected) {
                g.setColor(this.accentColor);
                g.fillRect(x, rowY, textWidth(), rowHeight);
                g.setColor(this.fillColor);
            } else {
                g.setColor(this.inkColor);
            }
            g.drawString(this.items[i], x + textWidth() / 2, rowY + 1, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Draws the message in a box over the play, below the road's header.
     */
    private void paintMessage(Graphics g) {
        Font bold = this.midlet.boldFont;
        int width = bold.stringWidth(this.message) + 8;
        int height = bold.getHeight() + 4;
        int x = (screenWidth - width) / 2;
        int y = this.contentTop + 34;
        g.setColor(this.fillColor);
        g.fillRect(x, y, width, height);
        g.setColor(this.inkColor);
        g.drawRect(x, y, width - 1, height - 1);
        g.setFont(bold);
        g.drawString(this.message, screenWidth / 2, y + 2, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Draws the soft-key labels in the bottom strip, left and right.
     */
    private void paintSoftKeys(Graphics g) {
        int y = screenHeight - SOFT_KEY_HEIGHT;
        g.setColor(this.inkColor);
        g.fillRect(0, y, screenWidth, SOFT_KEY_HEIGHT);
        g.setColor(this.fillColor);
        g.setFont(this.midlet.defaultFont);
        if (this.leftCommand != null) {
            g.drawString(this.leftCommand.getLabel(), 2, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (this.centerCommand != null) {
            g.drawString(this.centerCommand.getLabel(), screenWidth - 2, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }
}
