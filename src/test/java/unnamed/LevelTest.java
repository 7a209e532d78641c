/*
 * Plays the three friends' levels through Phone and checks how a stage is won, how a life is lost,
 * and how the last lost life ends. Each test enters a level from the road with Phone.play and
 * Phone.enter. It then sets fields of the running LevelScreen to reach the case under test,
 * changing them inside onUi so that no frame sees half of a change. Private fields are read and
 * written by reflection with Phone.get and Phone.set, and waitScreen waits for the screen each
 * step leads to.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The three levels and the flow between their stages. */
public class LevelTest {
    private final Phone phone = Phone.boot();

    @After
    public void close() {
        phone.close();
    }

    private LevelScreen game() {
        return phone.game();
    }

    private int playerX() {
        // Phone.get returns the private field boxed, so it is cast to Integer before unboxing.
        return (Integer) Phone.get(game(), "playerX");
    }

    @Test
    public void rodneyMovesLeftWhileLeftIsHeldAndLosesALifeOnAMissedPart() throws Exception {
        phone.play();
        phone.enter(1);
        phone.hold(Phone.LEFT);
        int start = playerX();
        Thread.sleep(300);
        // Holding LEFT must lower playerX within 300 ms; after the release it must rise again with
        // no key held.
        assertTrue(playerX() < start);
        phone.release(Phone.LEFT);
        int left = playerX();
        Thread.sleep(300);
        assertTrue(playerX() > left);

        // With no more input a part is missed, and screen 27 reports it with attempts down from 3
        // to 2.
        phone.waitScreen(27);
        assertEquals("Rodney missed a part!\nAttempts left: 2\nPress OK to start!\n", phone.shown());
        // SOFT2 on that screen resumes play on screen 23 at the same stage, unpaused.
        phone.press(Phone.SOFT2);
        phone.waitScreen(23);
        assertEquals(1, game().stage);
        assertFalse(game().isPaused());
    }

    @Test
    public void rodneyStageFiveWonEarnsTheFirstCard() {
        phone.play();
        phone.enter(1);
        // Setting ringRead equal to ringWrite leaves the part ring empty, and the large dropTimer
        // and a timeLeft of 1 let stage 5 end as a win.
        phone.onUi(() -> {
            game().stage = 5;
            Phone.set(game(), "timeLeft", 1);
            Phone.set(game(), "dropTimer", 100000);
            Phone.set(game(), "ringRead", Phone.get(game(), "ringWrite"));
        });
        phone.waitScreen(102);
        // A win at stage 5 moves to stage 6 and sets card 0. The shown text is flattened because
        // wrapping breaks the win text at places that depend on the screen.
        assertEquals(6, game().stage);
        assertEquals(1, phone.midlet.levelUnlocked[0]);
        assertTrue(phone.shownFlat().startsWith(Phone.flat("Congratulations! " + TextTable.winTexts[0] + " Level 6 ")));
    }

    @Test
    public void rodneysLastLifeLostAsksToPlayAgainAndYesRestartsAtStageOne() {
        phone.play();
        phone.enter(1);
        phone.onUi(() -> {
            // With one life left, the next missed part ends the game on screen 28. Yes (row 0)
            // restarts Rodney's level, state 1, at stage 1 with 3 lives.
            game().lives = 1;
            game().stage = 3;
        });
        phone.waitScreen(28);
        assertEquals("0 points\nPlay again?\nYes\nNo\n", phone.shown());
        phone.choose(0);
        phone.waitScreen(102);
        assertEquals(1, game().stage);
        assertEquals(3, game().lives);
        assertEquals(1, game().state);
    }

    /** Lays the bars as a staircase down to the right, so a ball from post 0 ends under post 3. */
    private void staircase() {
        phone.onUi(() -> {
            game().selected = 0;
            game().walkSelected = false;
            // Depths 0, 256 and 512 put each bar one step below the one before, and zero speeds
            // keep them still while the ball falls.
            game().barDepth = new int[] { 0, 256, 512 };
            game().barSpeed = new int[] { 0, 0, 0 };
        });
    }

    @Test
    public void piperBallFollowsTheBarsAndWinsUnderTheMarker() {
        phone.play();
        phone.enter(2);
        staircase();
        // Starting from 0, the presses go 1, 2, 3, then stay at 3, and LEFT brings the cursor to
        // 2. This shows that the cursor stops at 3.
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.LEFT);
        assertEquals(2, game().cursor);
        // Cursor 3 is where this staircase delivers the ball, so the drop wins: stage 2, a score
        // above 0 and no bonus.
        phone.press(Phone.RIGHT, Phone.FIRE);
        assertEquals(3, game().cursor);
        phone.waitScreen(102);
        assertEquals(2, game().stage);
        assertTrue(game().currentScore > 0);
        assertFalse(game().bonusEarned);
        assertTrue(phone.shown().startsWith("Level 2\n"));
    }

    @Test
    public void piperStageEightWonEarnsTwoCards() {
        phone.play();
        phone.enter(2);
        staircase();
        phone.onUi(() -> game().stage = 8);
        // A win from stage 8 of this level sets cards 2 and 3 and leaves card 4 unset; the win
        // text shows only winTexts[1].
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        phone.waitScreen(102);
        assertEquals(1, phone.midlet.levelUnlocked[2]);
        assertEquals(1, phone.midlet.levelUnlocked[3]);
        assertEquals(0, phone.midlet.levelUnlocked[4]);
        assertTrue(phone.shownFlat().startsWith(Phone.flat("Congratulations! " + TextTable.winTexts[1] + " Level 9 ")));
    }

    @Test
    public void piperBallAwayFromTheMarkerCostsALifeAndTheLastEndsInTheScores() {
        phone.play();
        phone.enter(2);
        staircase();
        // Three LEFTs keep the cursor at 0, away from where the ball lands, so the drop costs a
        // life: 3 down to 2.
        phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.FIRE);
        phone.waitScreen(27);
        assertEquals(2, game().lives);
        phone.press(Phone.SOFT2);
        phone.waitScreen(23);
        // The bars are laid again for the retry, so the second ball falls the same way. With one
        // life left, the miss ends on screen 28, and No (row 1) leads to the scores, screen 103.
        staircase();
        phone.onUi(() -> game().lives = 1);
        phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.FIRE);
        phone.waitScreen(28);
        phone.choose(1);
        phone.waitScreen(103);
    }

    /** Waits for the sequence to play, then enters it with the arrows, wrong at step wrongAt. */
    private void repeatSequence(int wrongAt) {
        // Input is given only once phase2 reaches 2, after the sequence has played.
        Phone.waitFor("the sequence to play", () -> game().phase2 == 2);
        int[] keys = { Phone.UP, Phone.LEFT, Phone.DOWN, Phone.RIGHT };
        // With wrongAt -1 the loop enters the whole sequence; otherwise it stops after the wrong
        // step. A wrong step presses the next direction mod 4, so direction 3 (RIGHT) becomes 0
        // (UP).
        for (int step = 0; step < game().sequenceLength && (wrongAt < 0 || step <= wrongAt); step++) {
            int direction = game().choiceSeq[step];
            // Copied so that the lambda below can capture the step.
            int index = step;
            phone.press(keys[step == wrongAt ? (direction + 1) % 4 : direction]);
            // A press counts only in a frame, so each step waits until the game has advanced
            // sequenceIndex or flagged a wrong pick before the next press.
            Phone.waitFor("the step to count", () -> game().sequenceIndex > index || game().wrongPick);
        }
    }

    @Test
    public void fenderSequenceRepeatedWinsTheStage() {
        phone.play();
        phone.enter(3);
        repeatSequence(-1);
        phone.waitScreen(102);
        assertEquals(2, game().stage);
        // Repeating the whole first sequence wins stage 1 with a score of 40.
        assertEquals(40, game().currentScore);
    }

    @Test
    public void fenderStageEightWonEarnsItsCardAndTheFifth() {
        phone.midlet.levelUnlocked[0] = 1;
        phone.midlet.levelUnlocked[2] = 1;
        phone.midlet.levelUnlocked[3] = 1;
        phone.play();
        phone.enter(3);
        phone.onUi(() -> {
            // introTime is set one past 1000 times sequenceLength, the same value the failure test
            // uses before entering a sequence.
            game().stage = 8;
            game().introTime = 1000 * game().sequenceLength + 1;
        });
        repeatSequence(-1);
        phone.waitScreen(102);
        // With cards 0, 2 and 3 already earned, a win at stage 8 sets card 1 and also card 4. The
        // win text shows winTexts[2] and then winTexts[3].
        assertEquals(1, phone.midlet.levelUnlocked[1]);
        assertEquals(1, phone.midlet.levelUnlocked[4]);
        assertTrue(phone.shownFlat().startsWith(
                Phone.flat("Congratulations! " + TextTable.winTexts[2] + " " + TextTable.winTexts[3] + " Level 9 ")));
    }

    @Test
    public void fenderWrongDirectionCostsALifeAndTheLastAsksToPlayAgain() {
        phone.play();
        phone.enter(3);
        phone.onUi(() -> game().introTime = 1000 * game().sequenceLength + 1);
        // Step 0 is entered correctly and step 1 wrongly, which costs a life. The retry with one
        // life left goes wrong at step 0 and reaches the play-again screen, 28.
        repeatSequence(1);
        phone.waitScreen(27);
        assertEquals("Fender lost the beat!\nAttempts left: 2\nPress OK to start!\n", phone.shown());
        phone.press(Phone.SOFT2);
        phone.waitScreen(23);
        phone.onUi(() -> {
            game().lives = 1;
            game().introTime = 1000 * game().sequenceLength + 1;
        });
        repeatSequence(0);
        phone.waitScreen(28);
    }
}
