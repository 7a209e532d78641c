/*
 * Checks the Options screen and the "config" record store that keeps options, cards and high
 * scores. Record 1 holds the two option ints, which are read back through RandomUtil on the event
 * thread. Changes are written as soon as they are made. SOFT2 leaves with the new values, while
 * SOFT1 restores those from before the visit. Phone.restart starts the game again on the same
 * in-memory store, which shows what survives a start and what a damaged record falls back to.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;

/** Options, and the records that keep options, cards and high scores across starts. */
public class OptionsTest {
    /**
     * Not final, because restart replaces the Phone with one for the new midlet.
     */
    private Phone phone = Phone.boot();

    @After
    public void close() {
        phone.close();
    }

    /**
     * Record 1 holds sound, then music, as two ints, matching the order of the Options rows.
     */
    private int[] record1() {
        int[] values = new int[2];
        phone.onUi(() -> {
            try {
                DataInputStream in = RandomUtil.readRecord("config", 1);
                values[0] = in.readInt();
                values[1] = in.readInt();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        return values;
    }

    @Test
    public void optionsFlipSaveAndBackRestoresTheValuesFromBeforeTheVisit() {
        phone.choose(3);
        phone.waitScreen(5);
        assertEquals("Options\nSound: On\nMusic: On\n", phone.shown());
        // Fire on row 0 flips sound, and record 1 changes at once, before the screen is left.
        phone.press(Phone.FIRE);
        assertEquals("Options\nSound: Off\nMusic: On\n", phone.shown());
        assertArrayEquals(new int[] { 0, 1 }, record1());
        // On the music row, the presses DOWN, RIGHT, then LEFT, RIGHT end with music off, and
        // record 1 reads {0, 0}.
        phone.press(Phone.DOWN, Phone.RIGHT);
        phone.press(Phone.LEFT, Phone.RIGHT);
        assertArrayEquals(new int[] { 0, 0 }, record1());
        // SOFT2 leaves and keeps the changed values in midlet.options.
        phone.press(Phone.SOFT2);
        phone.waitScreen(3);
        assertArrayEquals(new int[] { 0, 0 }, phone.midlet.options);

        phone.choose(3);
        phone.waitScreen(5);
        // This visit turns both back on in record 1, but SOFT1 restores {0, 0} in memory and in
        // the record.
        phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertArrayEquals(new int[] { 1, 1 }, record1());
        phone.press(Phone.SOFT1);
        phone.waitScreen(3);
        assertArrayEquals(new int[] { 0, 0 }, phone.midlet.options);
        assertArrayEquals(new int[] { 0, 0 }, record1());
    }

    @Test
    public void optionsCardsAndScoresAreThereAtTheNextStart() throws Exception {
        phone.choose(3);
        phone.waitScreen(5);
        phone.press(Phone.FIRE, Phone.SOFT2);
        phone.onUi(() -> {
            phone.midlet.levelUnlocked[1] = 1;
            // Run on the event thread, like the game's own saves.
            phone.midlet.saveLevels();
        });
        // The restarted game reads the options and cards back from the same store: sound off,
        // music on, and card 1.
        phone = phone.restart();
        assertArrayEquals(new int[] { 0, 1 }, phone.midlet.options);
        assertArrayEquals(new int[] { 0, 1, 0, 0, 0 }, phone.midlet.levelUnlocked);
    }

    @Test
    public void aDamagedRecordLeadsToDefaults() throws Exception {
        // Three bytes cannot hold the two ints of record 1, so loading fails, and the game falls
        // back to both options on and still reaches the menu.
        phone.onUi(() -> RandomUtil.writeRecord("config", 1, new byte[] { 0, 0, 0 }));
        phone = phone.restart();
        assertArrayEquals(new int[] { 1, 1 }, phone.midlet.options);
        assertEquals("Play\nCollector Cards\nHigh Scores\nOptions\nHelp\nAbout\nQuit\n", phone.shown());
    }

    @Test
    public void recordsMissingEmptyAndWrittenOutOfOrderAfterADelete() {
        phone.onUi(() -> {
            // A missing store reads as null, and deleting twice is accepted. Writing record 3
            // first leaves records 1 and 2 null, and a later write of record 1 leaves record 3
            // intact.
            assertNull(RandomUtil.readRecord("nothing", 1));
            RandomUtil.deleteRecord("config");
            RandomUtil.deleteRecord("config");
            assertNull(RandomUtil.readRecord("config", 1));
            assertEquals(true, RandomUtil.writeRecord("config", 3, new byte[] { 7 }));
            assertNull(RandomUtil.readRecord("config", 1));
            assertNull(RandomUtil.readRecord("config", 2));
            assertEquals(true, RandomUtil.writeRecord("config", 1, new byte[] { 5 }));
            try {
                assertEquals(5, RandomUtil.readRecord("config", 1).readByte());
                assertEquals(7, RandomUtil.readRecord("config", 3).readByte());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }
}
