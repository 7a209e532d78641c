package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import com.ixvovio.game.GameMIDletRBT;

/**
 * Plays the music and the effects through the phone's media API, one MIDI file per sound number. A
 * phone that cannot play them plays nothing and the game goes on.
 */
public final class SoundManager {
    /** Whether effects play. */
    private boolean soundEnabled = true;

    /** Whether music plays. */
    private boolean musicEnabled = true;

    /** The player that plays now, or null. */
    private Player player = null;

    /** Whether the player that plays now plays music. */
    private boolean playingMusic = false;

    /**
     * Sounds are read from the jar; the MIDlet and its resource manager are not needed for that.
     */
    public SoundManager(GameMIDletRBT midlet, ResourceManager resourceManager) {
    }

    /**
     * Plays sound id: the two music tracks loop while music is enabled, every other number plays
     * once while sound is enabled. A volume above 0 sets the level.
     */
    public synchronized void playSound(int id, int volume) {
        if (id == AnimationTable.MENU_MUSIC || id == AnimationTable.GAME_MUSIC) {
            if (this.musicEnabled) {
                play(id, volume, -1, true);
            }
        } else if (this.soundEnabled) {
            play(id, volume, 1, false);
        }
    }

    /**
     * Plays the tune id once, as music, while music is enabled.
     */
    public synchronized void playMusic(int id) {
        if (this.musicEnabled) {
            play(id, 0, 1, true);
        }
    }

    /**
     * Stops and closes the player that plays, if any.
     */
    public synchronized void stop() {
        Player playing = this.player;
        this.player = null;
        if (playing != null) {
            try {
                playing.stop();
            } catch (Exception e) {
            }
            try {
                playing.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sets whether effects play.
     */
    public void setSoundEnabled(boolean enabled) {
        this.soundEnabled = enabled;
    }

    /**
     * Sets whether music plays; turning music off stops the music that plays, not an effect.
     */
    public synchronized void setMusicEnabled(boolean enabled) {
        this.musicEnabled = enabled;
        if (!enabled && this.playingMusic) {
            stop();
        }
    }

    /**
     * Stops what plays, then plays /id.mid loops times (-1 without end), as music or as an effect.
     */
    private void play(int id, int volume, int loops, boolean music) {
        stop();
        this.playingMusic = music;
        try {
            this.player = Manager.createPlayer(getClass().getResourceAsStream("/" + id + ".mid"), "audio/midi");
            this.player.realize();
            this.player.setLoopCount(loops);
            if (volume > 0) {
                VolumeControl control = (VolumeControl) this.player.getControl("VolumeControl");
                if (control != null) {
                    control.setLevel(volume);
                }
            }
            this.player.start();
        } catch (Throwable e) {
            // A media failure never stops a screen.
            stop();
        }
    }
}
