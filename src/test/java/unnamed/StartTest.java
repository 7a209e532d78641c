/*
 * Launches the game midlet and checks its start: one test waits for the canvas splash and then the
 * main menu list, the other hides the road image so startup ends on the error screen and checks
 * that its quit releases the midlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start, and the error screen when the road image is missing. */
public class StartTest {
    @Test
    public void startsThroughTheSplashToTheMainMenu() {
        Phone phone = Phone.start();
        phone.waitFor("the splash", () -> phone.midlet.gameCanvas != null
                && Display.getDisplay(phone.midlet).getCurrent() == phone.midlet.gameCanvas);
        // While the canvas shows the splash, screen() reports -1.
        assertEquals(-1, phone.screen());
        phone.waitScreen(3);
        assertEquals("Play\nCollector Cards\nHigh Scores\nOptions\nHelp\nAbout\nQuit\n", phone.shown());
        phone.close();
    }

    @Test
    public void missingRoadImageStopsOnTheErrorScreenWhoseQuitEnds() throws Exception {
        File road = new File("target/classes/11.png");
        File aside = new File("target/classes/11.png.aside");
        // Fails fast if the image cannot be moved aside.
        assertTrue(road.renameTo(aside));
        try {
            Phone phone = Phone.start();
            phone.waitScreen(33);
            assertEquals("Initialization error\n", phone.shown());
            assertSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
            phone.press(Phone.SOFT2);
            // After the quit, the bridge no longer holds this midlet as current.
            assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
        } finally {
            // Restores the image even when an assertion fails, so later tests find it.
            assertTrue(aside.renameTo(road));
        }
    }
}
