/*
 * Checks the collector cards screens through Phone, starting each test from the main menu on a
 * freshly booted game that is closed after it. With no card earned, the list opens a hint text.
 * Cards earned by setting entries of midlet.levelUnlocked appear in the list, and a row opens that
 * card's text on its own screen. The tests also check that the back keys return step by step to
 * the main menu, screen 3.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The collector cards. */
public class CardsTest {
    private final Phone phone = Phone.boot();

    @After
    public void close() {
        phone.close();
    }

    @Test
    public void earnedCardsListOpensTheirTextsAndBackReturns() {
        phone.choose(1);
        phone.waitScreen(200);
        assertTrue(phone.shown().startsWith("Complete game levels"));
        phone.press(Phone.SOFT1);
        phone.waitScreen(3);

        // These are set straight on the midlet between visits, so the next opening of the list
        // reads them.
        phone.midlet.levelUnlocked[0] = 1;
        phone.midlet.levelUnlocked[2] = 1;
        phone.midlet.levelUnlocked[4] = 1;
        phone.choose(1);
        phone.waitScreen(200);
        assertEquals("Rodney\nPiper\nThe Wonderbot\n", phone.shown());
        // Row 1 is the second earned card, levelUnlocked[2], so it opens screen 203: 201 plus the
        // card index 2.
        phone.choose(1);
        phone.waitScreen(203);
        assertTrue(phone.shown().startsWith("Piper Pinwheeler\n"));
        phone.press(Phone.SOFT1);
        phone.waitScreen(200);
        phone.press(Phone.SOFT1);
        phone.waitScreen(3);
    }

    @Test
    public void listIndexSkipsLockedCardsBeforeIt() {
        phone.midlet.levelUnlocked[1] = 1;
        phone.midlet.levelUnlocked[3] = 1;
        phone.midlet.levelUnlocked[4] = 1;
        // Cards 1, 3 and 4 sit in rows 0, 1 and 2, and each opens 201 plus its card index, so the
        // locked cards 0 and 2 shift no row.
        int[] expected = { 202, 204, 205 };
        for (int index = 0; index < 3; index++) {
            phone.choose(1);
            phone.waitScreen(200);
            phone.choose(index);
            phone.waitScreen(expected[index]);
            phone.press(Phone.SOFT1);
            phone.waitScreen(200);
            phone.press(Phone.SOFT1);
            phone.waitScreen(3);
        }
    }
}
