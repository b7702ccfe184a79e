import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays MIDI sounds from resources, one at a time.  A Player that cannot
 * be made or started is passed over silently.
 */
public final class SoundPlayer {

    /** The loaded sounds; the index is the sound's id. */
    private Player[] players;

    /** Number of loaded sounds. */
    private int count;

    /** Id of the sound started last; -1 when none. */
    private int playing = -1;

    /** Volume level, 0 to 100. */
    private int volume = 100;

    /** True while the sound is switched off: nothing plays. */
    private boolean silenced;

    /**
     * Creates a player for up to {@code max} sounds.
     *
     * @param max the number of sounds it can hold
     */
    public SoundPlayer(int max) {
        players = new Player[max];
    }

    /**
     * Makes a MIDI Player of a resource.
     *
     * @param path resource path
     * @return the sound's id, or -1 when it cannot be loaded
     */
    public int loadSound(String path) {
        try {
            // A missing resource or an unsupported stream ends in the catch below, and -1 is
            // returned.
            Player p = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
            p.realize();
            // There is no bound check. Loading more than max sounds throws inside the try and
            // returns -1, and count does not grow.
            players[count] = p;
            return count++;
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Stops what plays and starts a sound.
     *
     * @param id    the sound's id
     * @param times how often to play it; 0 loops
     */
    public void play(int id, int times) {
        // stop runs before the checks, so a muted player or a bad id still stops what is playing.
        stop();
        if (silenced || id < 0 || id >= count) {
            return;
        }
        try {
            Player p = players[id];
            // setLoopCount(-1) loops without end; 0 itself is not accepted by Player.
            p.setLoopCount(times == 0 ? -1 : times);
            VolumeControl control = (VolumeControl) p.getControl("VolumeControl");
            if (control != null) {
                // The volume is applied only when a sound starts. setVolume does not change a
                // sound that is already playing.
                control.setLevel(volume);
            }
            p.start();
            playing = id;
        } catch (Exception ex) {
        }
    }

    /**
     * Plays a sound looping.
     *
     * @param id the sound's id
     */
    public void playMusic(int id) {
        play(id, 0);
    }

    /** Stops the sound that plays. */
    public void stop() {
        if (playing < 0) {
            return;
        }
        try {
            players[playing].stop();
        } catch (Exception ex) {
        }
        // playing is reset even when stop failed, so a later stop does not retry it.
        playing = -1;
    }

    /**
     * Sets the volume of the sounds started from now on.
     *
     * @param level 0 to 100
     */
    public void setVolume(int level) {
        volume = level;
    }

    /**
     * Switches the sound off or on.
     *
     * @param muted true to switch the sound off
     */
    public void setMuted(boolean muted) {
        // Muting does not stop the current sound; it only blocks later play calls.
        silenced = muted;
    }
}
