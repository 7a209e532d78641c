/*
 * Checks the main menu and the screens it opens, using only key presses through Phone and reading
 * back what the canvas shows. The tests cover cursor movement, the Quit dialog, the Help topics,
 * About and the default high scores. One test paints the About screen after scrolling to the end.
 * It compares that picture pixel for pixel with a copy in which the last text line is drawn again
 * just above the 15-pixel soft key strip.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main menu, Quit, Help, About and High Scores. */
public class MenuTest {
    private final Phone phone = Phone.boot();

    @After
    public void close() {
        phone.close();
    }

    @Test
    public void mainMenuMovesAndOpensItsEntries() {
        // From row 0, two DOWNs reach row 2 and UP returns to row 1. Fire opens the cards (200),
        // and back keeps row 1 selected.
        phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(2, phone.canvas().getSelectedIndex());
        phone.press(Phone.UP);
        assertEquals(1, phone.canvas().getSelectedIndex());
        phone.press(Phone.FIRE);
        phone.waitScreen(200);
        phone.press(Phone.SOFT1);
        phone.waitScreen(3);
        assertEquals(1, phone.canvas().getSelectedIndex());
        // SOFT2 opens the selected Options row (screen 5) as Fire would. SOFT1 on the main menu
        // itself opens the Quit dialog, screen 2.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.SOFT2);
        phone.waitScreen(5);
        phone.press(Phone.SOFT1);
        phone.waitScreen(3);
        phone.press(Phone.SOFT1);
        phone.waitScreen(2);
    }

    @Test
    public void quitNoReturnsAndYesEndsTheMidlet() {
        // Quit is row 6. No (row 1) returns to the menu, and Yes (row 0) ends the midlet, so
        // MIDletBridge no longer reports it as current.
        phone.choose(6);
        phone.waitScreen(2);
        assertEquals("Quit\nReally quit?\nYes\nNo\n", phone.shown());
        phone.choose(1);
        phone.waitScreen(3);
        phone.choose(6);
        phone.waitScreen(2);
        phone.choose(0);
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void helpShowsEachTopicAndReturns() {
        // Help is row 4, screen 301. A topic row opens 311 plus its row, so row 2 opens 313 and
        // row 3 opens 314. Both SOFT1 and SOFT2 go back to the topic list.
        phone.choose(4);
        phone.waitScreen(301);
        assertEquals("How to Play\nRodney's Level\nPiper & Crank's Level\nFender's Level\n", phone.shown());
        phone.choose(2);
        phone.waitScreen(313);
        assertTrue(phone.shown().startsWith("Piper & Crank's Level\n"));
        phone.press(Phone.SOFT2);
        phone.waitScreen(301);
        phone.choose(3);
        phone.waitScreen(314);
        assertTrue(phone.shown().startsWith("Fender's Level\n"));
        phone.press(Phone.SOFT1);
        phone.waitScreen(301);
        phone.press(Phone.SOFT1);
        phone.waitScreen(3);
    }

    @Test
    public void aboutShowsTheTextAndBackReturns() {
        phone.choose(5);
        phone.waitScreen(7);
        assertTrue(phone.shown().contains("v.1.0"));
        phone.press(Phone.SOFT1);
        phone.waitScreen(3);
    }

    @Test
    public void aboutScrolledToTheEndShowsItsLastLineWholeAboveTheSoftKeys() {
        phone.choose(5);
        phone.waitScreen(7);
        HudScreen canvas = phone.canvas();
        // textLines is private and is read by reflection. One DOWN per line scrolls at least as
        // far as the end.
        Vector<?> lines = (Vector<?>) Phone.get(canvas, "textLines");
        for (int i = 0; i < lines.size(); i++) {
            phone.press(Phone.DOWN);
        }
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        Image shown = Image.createImage(width, height);
        Image expected = Image.createImage(width, height);
        phone.onUi(() -> {
            // The painting runs on the event thread so that it uses the canvas state between
            // frames.
            canvas.paint(shown.getGraphics());
            // The same picture with the last line drawn anew right above the strip of 15 pixels.
            Font font = phone.midlet.defaultFont;
            // The last line's band starts at panelX plus margin and is one font height tall,
            // ending 15 pixels above the bottom.
            int x = (Integer) Phone.get(canvas, "panelX") + (Integer) Phone.get(canvas, "margin");
            int top = height - 15 - font.getHeight();
            Graphics g = expected.getGraphics();
            g.drawImage(shown, 0, 0, Graphics.TOP | Graphics.LEFT);
            // The clip keeps the white fill and the text inside that band, with the same inset on
            // the right. If any part of the real line were cut off or overdrawn there, the pixels
            // would differ.
            g.setClip(x, top, width - 2 * x, font.getHeight());
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, width, height);
            g.setColor(0x000000);
            g.setFont(font);
            g.drawString((String) lines.lastElement(), x, top, Graphics.TOP | Graphics.LEFT);
        });
        int[] shownPixels = new int[width * height];
        int[] expectedPixels = new int[width * height];
        // Both images are read out as ARGB ints, row by row, with a scan length of width.
        shown.getRGB(shownPixels, 0, width, 0, 0, width, height);
        expected.getRGB(expectedPixels, 0, width, 0, 0, width, height);
        assertArrayEquals(expectedPixels, shownPixels);
    }

    @Test
    public void highScoresShowFiveDefaultEntries() {
        phone.choose(2);
        phone.waitScreen(302);
        assertTrue(phone.shown().startsWith("High Scores\nXXX\n0\n----------\nXXX\n0\n"));
        // A limit of -1 keeps trailing empty parts, so the part count minus one counts exactly how
        // often an empty default entry occurs: five.
        assertEquals(5, phone.shown().split("XXX\n0\n", -1).length - 1);
        phone.press(Phone.SOFT1);
        phone.waitScreen(3);
    }
}
