/*
 * Checks the road between levels through Phone. The intro dialog pauses the game until it is left,
 * and placing the view on a sign shows that friend's name, where SOFT2 enters the level. The
 * in-road menu pauses and resumes the game, and pauseApp and startApp stop and restart the road's
 * movement. The last test presses keys on the canvas directly, inside one onUi action, to show
 * that a press is reported once while a held key stays set until release.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The road, its signs and menu, and the phone pausing the game. */
public class RoadTest {
    private final Phone phone = Phone.boot();

    @After
    public void close() {
        phone.close();
    }

    @Test
    public void introThenASignsNameAndFireEntersThatLevel() {
        phone.choose(0);
        phone.waitScreen(34);
        assertTrue(phone.shown().startsWith("Hi, I'm Rodney"));
        // The intro dialog keeps the game paused until SOFT2 leaves it.
        assertTrue(phone.canvas().dialogOpen);
        assertTrue(phone.game().isPaused());
        phone.press(Phone.SOFT2);
        phone.waitScreen(23);
        assertFalse(phone.game().isPaused());
        // State 0 is the road, and entering a level changes it to that level's number.
        assertEquals(0, phone.game().state);

        // Points are shifted left by 8 into scroll units, and the offsets are cleared so that only
        // the scroll places the view on the sign.
        phone.onUi(() -> {
            phone.game().offsetX = 0;
            phone.game().offsetY = 0;
            phone.game().scrollX = phone.game().pathPoints[2] << 8;
            phone.game().scrollY = phone.game().pathPoints[3] << 8;
        });
        Phone.waitFor("Fender's name", () -> "Fender".equals(Phone.get(phone.canvas(), "message")));
        // SOFT2 on a sign's name enters the level as Fire does, through 101 and the level title on
        // 102.
        phone.press(Phone.SOFT2);
        phone.waitScreen(101);
        assertTrue(phone.shown().startsWith("Fender wants to dance!"));
        phone.press(Phone.SOFT2);
        phone.waitScreen(102);
        assertTrue(phone.shown().startsWith("Level 1\n"));
        phone.press(Phone.SOFT2);
        phone.waitScreen(23);
        // Fender's sign leads to state 3.
        assertEquals(3, phone.game().state);
    }

    @Test
    public void optionsKeyOpensThePlayMenuAndBackResumes() {
        phone.play();
        // SOFT1 on the road opens the play menu (24) and pauses the game, and SOFT1 there resumes
        // it. Main Menu (row 1) drops the game, so game() is null.
        phone.press(Phone.SOFT1);
        phone.waitScreen(24);
        assertEquals("Continue\nMain Menu\nOptions\n", phone.shown());
        assertTrue(phone.game().isPaused());
        phone.press(Phone.SOFT1);
        phone.waitScreen(23);
        assertFalse(phone.game().isPaused());
        phone.press(Phone.SOFT1);
        phone.waitScreen(24);
        phone.choose(1);
        phone.waitScreen(3);
        assertEquals(null, phone.game());
    }

    @Test
    public void pauseByThePhoneStopsTheRoadAndStartResumesIt() throws Exception {
        phone.play();
        // Once pauseApp has run, scrollX does not change for 300 ms. After startApp, the wait
        // passes as soon as the road moves again.
        phone.onUi(() -> phone.midlet.pauseApp());
        int scrollX = phone.game().scrollX;
        Thread.sleep(300);
        assertEquals(scrollX, phone.game().scrollX);
        phone.onUi(() -> {
            try {
                phone.midlet.startApp();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        Phone.waitFor("the road to move", () -> phone.game().scrollX != scrollX);
        assertNotEquals(scrollX, phone.game().scrollX);
    }

    @Test
    public void aPressCountsOnceWhileHeldKeysLastUntilReleased() {
        phone.play();
        // All of this runs in one event-thread action, so no frame can take the pressed key
        // between the asserts. getPressedKeys returns Fire's mask once and then 0, while heldKeys
        // keeps it until keyReleased.
        phone.onUi(() -> {
            HudScreen canvas = phone.canvas();
            int fire = canvas.getKeyCode(Phone.FIRE);
            canvas.keyPressed(fire);
            assertEquals(HudScreen.KEY_MASKS[4], canvas.heldKeys);
            assertEquals(HudScreen.KEY_MASKS[4], canvas.getPressedKeys());
            assertEquals(0, canvas.getPressedKeys());
            assertEquals(HudScreen.KEY_MASKS[4], canvas.heldKeys);
            canvas.keyReleased(fire);
            assertEquals(0, canvas.heldKeys);
        });
    }
}
