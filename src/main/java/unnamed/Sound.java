package unnamed;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 A named sound played through an MMAPI player that
 subclasses create.
 Sound names are set in the constructor and can not be
 changed.
 */
public abstract class Sound {

    /**
     Descriptive or programmatic name of the sound.
     */
    private String name;

    /**
     MMAPI player used by any playback from this Sound.
     @see    #createPlayer
     @see    #prepare
     */
    private Player player;

    /**
     MMAPI volume control for player, or null.
     */
    private VolumeControl volumeControl;

    /**
     Whether to use the sound.
     @see    #setEnabled
     @see    #isEnabled
     */
    private boolean enabled = true;

    /**
     How many times to loop the sound.
     Default, 1.
     */
    private int loopCount;

    /**
     Whether the player could not move to an arbitrary
     time position; further seeks are then skipped.
     @see    #seek
     */
    private boolean seekFailed;

    /**
     Retry flag, reset whenever the player is prepared.
     */
    private boolean retried;

    /**
     Sound volume (0-100), inherited by subclasses.
     */
    protected byte volume = 100;

    /**
     Construct with a name used to identify the
     sound in lists.
     */
    protected Sound (String name) {
        this.name = name;
        loopCount = 1;
    }

    /**
     Get the name of the sound.
     @see    #name
     @see    #Sound(String)
     */
    public String getName () {
        return name;
    }

    /**
     Create a player for playing the sound.
     Subclasses override this; the default creates none.
     @see    #prepare
     @exception  Exception if the player can not be created
     @return a player, or null
     */
    protected Player createPlayer () throws Exception
    {
        return null;
    }

    /**
     @see #enabled
     @see #setEnabled
     */
    public final boolean isEnabled () {
        return enabled;
    }

    /**
     @see #enabled
     @see #setEnabled
     @param  status  new status of enabled field
     */
    public final void setEnabled (boolean status) {
        this.enabled = status;
    }

    /**
     Realize and prefetch sound data from a subclass player.
     On failure the player is closed.
     @see #createPlayer
     */
    public final void prepare () throws Exception {
        // action names the failing step in the wrapped exception message.
        String action = "";
        if (player == null) {
            // A new player gets a fresh chance to seek.
            seekFailed = false;
            action = "createPlayer";
            player = createPlayer ();
            // The loop count goes to every new player before it is realized.
            if (player != null)
                player.setLoopCount (loopCount);
        }
        if (player != null) {
            retried = false;
            try {
                try {
                    if (player.getState () != Player.REALIZED) {
                        action = "realize";
                        if (player != null) {
                            player.realize ();
                            // Cleared so a control from a closed player is never kept; if several
                            // match, the last one wins.
                            volumeControl = null;
                            Control[] ctrls =
                                player.getControls ();
                            if (ctrls != null)
                                for (int i = 0; i < ctrls.length; i++) {
                                    Control ctrl =
                                        ctrls[i];
                                    if (ctrl instanceof VolumeControl)
                                        volumeControl =
                                            (VolumeControl) ctrl;
                                }
                        }
                    }

                    action = "prefetch";
                    player.prefetch ();

                    // Volume is applied after prefetch, on every prepare.
                    if (volumeControl != null)
                        volumeControl.setLevel (volume);

                } catch (Exception e) {
                    // Produces messages such as "AudioSound prefetch got ..." naming the step that
                    // failed.
                    throw new Exception ("AudioSound " + action
                        + " got " + e);
                }
            } catch (Throwable e) {
                // Any failure, errors included, closes and drops the player so the next prepare
                // starts over.
                close ();
                throw e;
            }
        }
    }

    /**
     Play the sound from the beginning until it stops playing or
     durationMillis has passed (no limit if durationMillis is not
     positive). When the time runs out, the player is stopped.
     startSecs is not used.
     */
    public void playFor
        (int startSecs,
         int durationMillis) throws Exception
    {
        if (player == null)
            prepare ();
        if (player == null)
            throw new MediaException ("No player for " + getName ());

        player.prefetch ();

        long time;
        // Zero or negative means no deadline.
        if (durationMillis <= 0)
            time = Long.MAX_VALUE;
        else
            time = System.currentTimeMillis () + durationMillis;

        int state = player.getState ();
        seek (0);
        start ();
        // Polls every 10 ms; ends when the player leaves STARTED, which also covers the end of the
        // media, or when the deadline passes.
        do {
            if (System.currentTimeMillis () >= time) {
                if (player != null)
                    try {
                        // Only the deadline path stops the player; stop failures are ignored.
                        stop ();
                    } catch (Exception e) {  }
                return;
            }
            try {
                synchronized (this) {
                    // wait needs the object's monitor, else IllegalMonitorStateException.
                    wait (10);
                }
            } catch (Exception e) {  } 
            state = player.getState ();
        } while ((player != null) && (state == Player.STARTED));
    }

    /**
     Sets the player's media time to secs * 1000, or if
     this fails, sets seekFailed so later seeks are ignored
     during this Sound object's lifetime.
     */
    private void seek (int secs) {
        // seek never throws: a failing prepare is swallowed here.
        try {
            if (player == null)
                prepare ();
            if ((player != null) && (!seekFailed)) {
                // After one failure, further seeks are skipped until prepare creates a new player.
                try { player.setMediaTime (secs * 1000); }
                catch (Exception e) { seekFailed = true; 
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     Start playing the sound.
     No time limit or handling is done (this starter
     method is suitable for longer sounds that can be
     cancelled through, for example, stop).
     <p>
     For each call to start, stop and/or close should
     be called (there is currently no queueing).
     */
    public void start () throws Exception {
        if (player == null)
            prepare ();
        if (player == null)
            throw new MediaException ("No player for " + getName ());
        player.start ();
    }

    /**
     Stops the player, if there is one.
     */
    public final void stop () throws MediaException {
        if (player != null) {
            player.stop ();
        }
    }

    /**
     Closes the player created by createPlayer and drops it;
     a later prepare creates a new one.
     */
    public void close () {
        if (player != null) {
            player.close ();
        }
        player = null;
    }

    /**
     Print sound name and volume.
     */
    public String toString () {
        return getName () + " v:" +
            this.volume;
    }

    /**
     Set volume (0-100) only if it is different from a previous value.
     If applyVolume asks for it, the player is recreated and restarted
     if it was playing.
     @param  volume  0-100 rank to the player
     */
    public final void setVolume (byte volume) {
        // The field is set before applyVolume, so subclasses and prepare see the new value.
        if (volume != this.volume) {
            this.volume = volume;
            if (applyVolume (volume)) {
                if (player != null) {
                    boolean wasStarted = false;
                    // State is read before close, which loses it.
                    int stateNow = player.getState ();
                    if (stateNow == Player.STARTED)
                        wasStarted = true;
                    synchronized (this) {
                        close ();
                        try {
                            prepare ();
                            if (wasStarted) {
                                player.setMediaTime (0);
                                start ();
                            }
                        } catch (Throwable e) {
                            // On any failure the sound stays closed; the next start or prepare
                            // rebuilds it.
                            close ();
                        }
                    }
                }
            }
        }
    }

    /**
     Set player volume if applicable. Subclasses
     return true if the player must be recreated
     for the new volume.
     */
    protected boolean applyVolume (byte volume) {
        boolean restart = false;
        if ((player != null) && (volumeControl != null))
            volumeControl.setLevel (volume);
        // The base class never asks for a restart.
        return restart;
    }

    public int getState () {
        // Without a player the state reads as UNREALIZED.
        int stateNow = Player.UNREALIZED;
        synchronized (this) {
            if (player != null)
                stateNow = player.getState ();
        }
        return stateNow;
    }

    /**
     Play a sound with specified volume and duration.
     With a negative duration the sound is started and left
     playing; otherwise it is played for the duration and closed.
     @return true if playing succeeded, false if not
     */
    public static boolean playSound
        (Sound snd,
         int volume,
         int duration) {
        boolean ok = false;
        boolean keepOpen = false;
        try {
            // The cast wraps values above 127, e.g. 200 becomes -56; pass 0-100.
            snd.setVolume ((byte) volume);
            snd.prepare ();
            // Duration 0 means playFor with no time limit.
            if (duration >= 0) {
                snd.playFor (0, duration);
            } else {
                snd.seek (0);
                snd.start ();
                keepOpen = true;
            }
            ok = true;
        } catch (Throwable t) {
        } finally {
            // Closed after failures too; only a sound left playing stays open.
            if ((!keepOpen) && (snd != null))
                snd.close ();
        }
        return ok;
    }

}
