package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/**
 * Music and effects. These machines have no audio line, so the phone reports each player
 * it is asked for with a stack trace naming the caller; the tests count those, or read the state
 * of the player the game keeps.
 */
public class SoundTest {
    private Phone phone = Phone.boot();

    @After
    public void close() {
        phone.close();
    }

    private interface Action {
        void run() throws Exception;
    }

    /** Counts the players asked for while the action runs, by the caller named in their traces. */
    private static int players(String caller, Action action) throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            action.run();
        } finally {
            System.setErr(err);
        }
        String[] traces = log.toString().split("MidiUnavailableException: ");
        int count = 0;
        for (int i = 1; i < traces.length; i++) {
            if (traces[i].contains(caller)) {
                count++;
            }
        }
        return count;
    }

    private void flipOption(int row) {
        phone.choose(3);
        phone.waitScreen(5);
        phone.choose(row);
        phone.press(Phone.SOFT2);
        phone.waitScreen(3);
    }

    @Test
    public void gameMusicPlaysOnTheFirstPlayOnlyWhileMusicIsOn() throws Exception {
        assertEquals(1, players("GameMIDletRBT.showScreen", () -> phone.play()));
        phone.close();
        phone = Phone.boot();
        flipOption(1);
        assertEquals(0, players("GameMIDletRBT.showScreen", () -> phone.play()));
        assertEquals(0, players("GameMIDletRBT.onInitResult", () -> phone = phone.restart()));
    }

    @Test
    public void effectsPlayOnlyWhileSoundIsOn() throws Exception {
        phone.play();
        assertTrue(players("LevelScreen.updateGame", () -> {
            phone.hold(Phone.RIGHT);
            Thread.sleep(300);
            phone.release(Phone.RIGHT);
        }) > 0);
        phone.press(Phone.SOFT1);
        phone.waitScreen(24);
        phone.choose(2);
        phone.waitScreen(5);
        phone.press(Phone.FIRE, Phone.SOFT2);
        phone.waitScreen(24);
        phone.choose(0);
        phone.waitScreen(23);
        assertEquals(0, players("LevelScreen", () -> {
            phone.hold(Phone.RIGHT);
            Thread.sleep(1200);
            phone.release(Phone.RIGHT);
        }));
    }

    @Test
    public void musicOffStopsTheMusicThatPlays() {
        Player music = (Player) Phone.get(phone.midlet.soundManager, "player");
        assertEquals(Player.STARTED, music.getState());
        flipOption(1);
        assertEquals(Player.CLOSED, music.getState());
    }
}
