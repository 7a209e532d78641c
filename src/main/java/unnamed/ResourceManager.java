package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import com.ixvovio.game.GameMIDletRBT;

/**
 * Loads the game's images from the jar, one PNG per image number, and keeps them until they are
 * unloaded.
 */
public final class ResourceManager {
    /** The image the game cannot run without: the road, read by LevelScreen.initRoad. */
    private static final int ROAD_IMAGE = 11;

    /** The result onInitResult shows as an initialization error. */
    private static final int LOAD_ERROR = 5;

    /** The MIDlet that is told when loading ends. */
    private final GameMIDletRBT midlet;

    /** Loaded images by number. */
    private final Hashtable images = new Hashtable();

    /**
     * Keeps the MIDlet that load reports to.
     */
    public ResourceManager(GameMIDletRBT midlet) {
        this.midlet = midlet;
    }

    /**
     * Returns image n, read from /n.png the first time; the game keeps one image per number, and
     * kind, getImage's id, is 0 at every call. A missing file throws.
     */
    public Image loadImage(int n, int kind) throws java.io.IOException {
        Integer key = new Integer(n);
        Image image = (Image) this.images.get(key);
        if (image == null) {
            image = Image.createImage(fileName(n));
            this.images.put(key, image);
        }
        return image;
    }

    /**
     * Forgets image n; kind is 1, images, at every call.
     */
    public void unload(int kind, int n) {
        this.images.remove(new Integer(n));
    }

    /**
     * Forgets all images.
     */
    public void release() {
        this.images.clear();
    }

    /**
     * Loads the images the game cannot run without on a thread of its own, then reports the result
     * to the MIDlet.
     */
    public void load() {
        new Thread() {
            public void run() {
                try {
                    loadImage(ROAD_IMAGE, 0);
                } catch (Exception e) {
                    midlet.onInitResult(LOAD_ERROR, fileName(ROAD_IMAGE));
                    return;
                }
                midlet.onInitResult(0, null);
            }
        }.start();
    }

    /**
     * The jar file of image n.
     */
    private static String fileName(int n) {
        return "/" + n + ".png";
    }
}
