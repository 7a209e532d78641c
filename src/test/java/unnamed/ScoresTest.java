/*
 * Checks the in-level menu, the score screen and the name entry for a beaten high score. endLevel
 * reaches the scores (103) through the level menu's End, and from there SOFT2 leads to the name
 * form (20) or back to the road. enterName fills that form and sends its OK command on the event
 * thread. fiveScores writes a full table into "config" record 3 and restarts, so the tie tests
 * start from known entries. Restarts keep the store, which shows that a saved name survives.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;

/** The in-level menu, the scores and the name entry. */
public class ScoresTest {
    /**
     * Not final, because restart replaces the Phone.
     */
    private Phone phone = Phone.boot();

    @After
    public void close() {
        phone.close();
    }

    /** Opens the in-level menu and picks End, which leads to the scores 103. */
    private void endLevel() {
        // SOFT1 in a level opens the level menu (26), where End is row 1.
        phone.press(Phone.SOFT1);
        phone.waitScreen(26);
        phone.choose(1);
        phone.waitScreen(103);
    }

    /** Types the name into the name entry form and presses its OK. */
    private void enterName(String name) {
        phone.onUi(() -> {
            // The name entry is a Form on the display, not the canvas. Its item 1 is the text
            // field, and the OK command is sent by calling commandAction directly.
            Form form = (Form) Display.getDisplay(phone.midlet).getCurrent();
            ((TextField) form.get(1)).setString(name);
            phone.midlet.commandAction(phone.midlet.okCommand, form);
        });
    }

    @Test
    public void levelMenuContinuesOpensHelpAndOptionsAndMainMenuSavesTheCards() {
        phone.play();
        phone.enter(2);
        phone.press(Phone.SOFT1);
        phone.waitScreen(26);
        // Continue goes back to play. Help opens screen 313, Piper & Crank's topic, and SOFT1
        // there returns to the level menu. Options returns to the level menu with SOFT2.
        assertEquals("Continue\nEnd\nOptions\nHelp\nMain Menu\n", phone.shown());
        phone.choose(0);
        phone.waitScreen(23);
        phone.press(Phone.SOFT1);
        phone.waitScreen(26);
        phone.choose(3);
        phone.waitScreen(313);
        phone.press(Phone.SOFT1);
        phone.waitScreen(26);
        phone.choose(2);
        phone.waitScreen(5);
        phone.press(Phone.SOFT2);
        phone.waitScreen(26);
        phone.press(Phone.SOFT1);
        phone.waitScreen(23);

        // Main Menu saves the cards, and the third int of record 2 then reads 1, matching
        // levelUnlocked[2].
        phone.midlet.levelUnlocked[2] = 1;
        phone.press(Phone.SOFT1);
        phone.waitScreen(26);
        phone.choose(4);
        phone.waitScreen(3);
        assertNull(phone.game());
        phone.onUi(() -> {
            try {
                DataInputStream in = RandomUtil.readRecord("config", 2);
                in.readInt();
                in.readInt();
                assertEquals(1, in.readInt());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void endShowsTheScoresAndABeatenFifthAsksForTheNameThenSavesIt() throws Exception {
        phone.play();
        phone.enter(2);
        // A score of 70 in this level appears under Piper & Crank and in the total, and it beats
        // the default zeros, so SOFT2 leads to the name form.
        phone.onUi(() -> game().currentScore = 70);
        endLevel();
        assertEquals("Scores!\nRodney\n0\n\nFender\n0\n\nPiper & Crank\n70\n\nTotal\n70\n", phone.shown());
        phone.press(Phone.SOFT2);
        phone.waitScreen(20);
        // An empty name shows a message (screen 1), and SOFT1 returns to the form.
        enterName("");
        phone.waitScreen(1);
        assertEquals("Please choose a name.\n", phone.shown());
        phone.press(Phone.SOFT1);
        phone.waitScreen(20);
        // The saved name heads the table (303). SOFT2 there returns to the road, state 0, and
        // after a restart the table still starts with that name.
        enterName("ANN");
        phone.waitScreen(303);
        assertTrue(phone.shown().startsWith("High Scores\nANN\n70\n"));
        phone.press(Phone.SOFT2);
        phone.waitScreen(23);
        assertEquals(0, game().state);

        phone = phone.restart();
        phone.choose(2);
        phone.waitScreen(302);
        assertTrue(phone.shown().startsWith("High Scores\nANN\n70\n"));
    }

    private LevelScreen game() {
        return phone.game();
    }

    /** Saves the high scores 50, 40, 30, 20 and 10 and starts the game again to load them. */
    private void fiveScores() throws Exception {
        // Record 3 holds five pairs of a UTF name and an int score, then one more UTF string.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        String[] names = { "A", "B", "C", "D", "E" };
        for (int i = 0; i < 5; i++) {
            out.writeUTF(names[i]);
            out.writeInt(50 - 10 * i);
        }
        out.writeUTF("E");
        phone.onUi(() -> RandomUtil.writeRecord("config", 3, bytes.toByteArray()));
        phone = phone.restart();
        phone.play();
        phone.enter(2);
    }

    @Test
    public void aTiedScoreGoesBelowTheOlderEntry() throws Exception {
        fiveScores();
        // A score of 30 ties C. The new entry goes below C, D moves to fifth, and E with 10 drops
        // off the table.
        phone.onUi(() -> game().bestScore1 = 30);
        endLevel();
        phone.press(Phone.SOFT2);
        phone.waitScreen(20);
        enterName("NEW");
        phone.waitScreen(303);
        assertEquals("High Scores\nA\n50\n----------\nB\n40\n----------\nC\n30\n----------\nNEW\n30\n----------\n"
                + "D\n20\n----------\n\n", phone.shown());
    }

    @Test
    public void aTieWithTheFifthScoreAsksForNoNameAndGoesBackToTheRoad() throws Exception {
        fiveScores();
        // A score of 10 only ties the fifth entry, so no name is asked, and SOFT2 from the scores
        // returns to the road.
        phone.onUi(() -> game().bestScore3 = 10);
        endLevel();
        phone.press(Phone.SOFT2);
        phone.waitScreen(23);
        assertEquals(0, game().state);
    }
}
