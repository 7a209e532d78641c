package unnamed;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import com.ixvovio.game.GameMIDletRBT;

/** The game started in MicroEmulator with no window, and the keys a player presses on it. */
final class Phone {
    static final int SOFT1 = -6;
    static final int SOFT2 = -7;
    static final int UP = Canvas.UP;
    static final int DOWN = Canvas.DOWN;
    static final int LEFT = Canvas.LEFT;
    static final int RIGHT = Canvas.RIGHT;
    static final int FIRE = Canvas.FIRE;

    final GameMIDletRBT midlet;

    private Phone(GameMIDletRBT midlet) {
        this.midlet = midlet;
    }

    /** Starts the game as the phone does, with an empty record store. */
    static Phone start() {
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", GameMIDletRBT.class.getName() });
        return new Phone((GameMIDletRBT) MIDletBridge.getCurrentMIDlet());
    }

    /** Starts the game and waits for the main menu. */
    static Phone boot() {
        Phone phone = start();
        phone.waitScreen(3);
        return phone;
    }

    /** Ends the game and starts it again on the same phone, which keeps its record store. */
    Phone restart() throws Exception {
        close();
        Field instance = Common.class.getDeclaredField("instance");
        instance.setAccessible(true);
        ((Common) instance.get(null)).initMIDlet(true);
        Phone phone = new Phone((GameMIDletRBT) MIDletBridge.getCurrentMIDlet());
        phone.waitScreen(3);
        return phone;
    }

    /** Pauses and ends the game, so that it asks for no more frames. */
    void close() {
        if (MIDletBridge.getCurrentMIDlet() == midlet) {
            onUi(() -> {
                midlet.pauseApp();
                midlet.destroyApp(true);
            });
        }
    }

    HudScreen canvas() {
        return midlet.gameCanvas;
    }

    LevelScreen game() {
        return midlet.game;
    }

    int screen() {
        return midlet.currentScreen;
    }

    /** Runs the action on the phone's event thread, between frames, and waits for it. */
    void onUi(Runnable action) {
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] failure = new Throwable[1];
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                action.run();
            } catch (Throwable e) {
                failure[0] = e;
            }
            done.countDown();
        });
        try {
            if (!done.await(10, TimeUnit.SECONDS)) {
                fail("the event thread did not run the action");
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        if (failure[0] != null) {
            throw new RuntimeException(failure[0]);
        }
    }

    /** Presses and releases each key: a game action, or SOFT1 or SOFT2. */
    void press(int... keys) {
        for (int key : keys) {
            int code = keyCode(key);
            onUi(() -> {
                canvas().keyPressed(code);
                canvas().keyReleased(code);
            });
            // In play, a press counts in the next frame; two presses in one frame count once.
            if (canvas().inGame && game() != null && !game().isPaused()) {
                waitFor("a frame to take the key", () -> (Integer) get(canvas(), "pressedKeys") == 0);
            }
        }
    }

    void hold(int key) {
        int code = keyCode(key);
        onUi(() -> canvas().keyPressed(code));
    }

    void release(int key) {
        int code = keyCode(key);
        onUi(() -> canvas().keyReleased(code));
    }

    private int keyCode(int key) {
        return key < 0 ? key : canvas().getKeyCode(key);
    }

    /** Selects row index of the shown list and presses Fire. */
    void choose(int index) {
        while (canvas().getSelectedIndex() != index) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** What the canvas shows: title lines, then the list items or the text lines. */
    String shown() {
        StringBuilder text = new StringBuilder();
        append(text, (Vector<?>) get(canvas(), "titleLines"));
        String[] items = (String[]) get(canvas(), "items");
        if (items != null) {
            for (String item : items) {
                text.append(item).append('\n');
            }
        }
        append(text, (Vector<?>) get(canvas(), "textLines"));
        return text.toString();
    }

    /** What the canvas shows, with the line breaks of the wrapping as single spaces. */
    String shownFlat() {
        return flat(shown());
    }

    static String flat(String text) {
        return text.replaceAll("\\s+", " ").trim();
    }

    private static void append(StringBuilder text, Vector<?> lines) {
        if (lines != null) {
            for (Object line : lines) {
                text.append(line).append('\n');
            }
        }
    }

    /** Opens the main menu's Play and leaves the intro dialog for the road. */
    void play() {
        choose(0);
        waitScreen(34);
        press(SOFT2);
        waitScreen(23);
    }

    /** On the road, moves the finder onto a friend's sign, presses Fire and starts that level. */
    void enter(int state) {
        int point = state == 1 ? 0 : state == 3 ? 2 : 4;
        onUi(() -> {
            LevelScreen game = game();
            game.offsetX = 0;
            game.offsetY = 0;
            game.scrollX = game.pathPoints[point] << 8;
            game.scrollY = game.pathPoints[point + 1] << 8;
        });
        waitFor("the sign's name", () -> canvas().isMessageShowing());
        press(FIRE);
        waitScreen(101);
        press(SOFT2);
        waitScreen(102);
        press(SOFT2);
        waitScreen(23);
    }

    void waitScreen(int screen) {
        waitFor("screen " + screen + " (now " + screen() + ")", () -> screen() == screen);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static Object get(Object owner, String name) {
        try {
            return field(owner, name).get(owner);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            field(owner, name).set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
