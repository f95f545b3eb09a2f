package unnamed;

import java.io.IOException;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/** Audio sound supported by JVM */
public abstract class AudioSound {
	/**
	 * Base for playable sounds; subclasses supply createPlayer and may override applyVolume.
	 */
	public String name;
	private Player player;
	private PlayerListener listener;
	private boolean playerError;
	/** volume control of the realized player, if any */
	public VolumeControl volumeControl;
	/** 0 - 100 */
	public byte volume = 100;
	public boolean available = true;
	//----------------------------------------------------------
	public AudioSound(String name) {
		this.name = name;
	}
	/** construct player for use, else null */
	public Player createPlayer() throws IOException, MediaException {
		// Default gives no player, so open returns quietly and play or playSegment would then fail
		// on the null player.
		return null;
	}
	/** create, realize and prefetch the player, then apply the volume */
	public final void open() throws Exception {
		// Names the step in progress so a failure message says where opening broke.
		String stage = "";
		if (player == null) {
			stage = "createPlayer";
			player = createPlayer();
		}
		if (player == null) {
			return;
		}
		// Clears any error flag left from an earlier playback before the new session.
		playerError = false;
		//------------------------------------------------------ open and prepare player
		if (listener != null) {
			player.addPlayerListener(listener);
		}
		try  {
			// Realizing again would repeat control discovery, so it is skipped when the player is
			// already realized.
			if (player.getState() != Player.REALIZED) {
				stage = "realize";
				realizePlayer();
			}
			stage = "prefetch";
			player.prefetch();
			if (volumeControl != null) {
				volumeControl.setLevel(volume);
			}
		} catch (Exception e) {
			// On any failure the player is closed and cleared, so the next open starts from
			// createPlayer again.
			closePlayer();
			throw new Exception("AudioSound " + stage + " got " + e);
		}
	}
	/**
	 * Realizes the player and keeps its volume control if one is offered, else leaves
	 * volumeControl null.
	 */
	public final void realizePlayer() throws MediaException {
		player.realize();
		//----------------------------------------------------- attach available controls and inspect
		volumeControl = null;
		Control controls[] = player.getControls();
		for (int i = 0; i < controls.length; i++) {
			Control control = controls[i];
			StringBuffer sb = new StringBuffer();
			if (control instanceof VolumeControl) {
				volumeControl = (VolumeControl) control;
				sb.append("Volume: ");
				sb.append(volumeControl.getLevel());
				sb.append(", Muted: ");
				sb.append(volumeControl.isMuted());
			}
		}
	}
	/** play from segmentStart (seconds) until the player stops or segmentLength ms have passed */
	public void playSegment(int segmentStart, int segmentLength) throws Exception {
		if (player == null) {
			open();
		}
		player.prefetch();
		// Without a time limit the loop runs until the player leaves the STARTED state.
		long limit = Long.MAX_VALUE;
		if (segmentLength > 0 && supportsTimeLimit()) {
			limit = System.currentTimeMillis() + segmentLength;
		}
		int playerState = player.getState();
		//----------------------------------------------------------- now start the sound
		try {
			// segmentStart is in seconds; media time is in microseconds on this API. A seek failure
			// is ignored and play starts from the current position.
			player.setMediaTime(segmentStart * 1000000L);
		} catch (Exception e) {
		}
		play();
		// Polls every 10 ms; returns after stopping once the limit passes, e.g. segmentLength 5000
		// stops about 5 s after start.
		do {
			if (System.currentTimeMillis() >= limit) {
				if (player != null) {
					try  {
						stopPlayback();
					} catch (Exception e) {
					}
				}
				return;
			}
			waitBriefly();
			// The flag is reset before throwing so the next playback does not fail immediately.
			if (playerError) {
				playerError = false;
				throw new Exception("Audio Player Error");
			}
			playerState = player.getState();
		} while (player != null && playerState == Player.STARTED);
	}
	public static boolean supportsTimeLimit() {
		return true;
	}
	public final void waitBriefly() {
		try {
			synchronized (this) {
				wait(10L);
			}
		} catch (Exception e) {
		}
	}
	/** queue audio for play */
	public void play() throws Exception {
		if (player == null) {
			open();
		}
		player.start();
	}
	/** stop a sound segment if playing */
	public final void stopPlayback() throws Exception {
		if (player != null) {
			player.stop();
		}
	}
	/** stop and close sound arrangement */
	public void closePlayer() {
		if (player != null) {
			player.close();
		}
		player = null;
	}
	/** apply new volume setting to actively playing sound*/
	public final void setVolume(byte volume) {
		// Same volume does nothing; a true return from applyVolume means the open player must be
		// rebuilt to take the new level.
		if (volume != this.volume) {
			this.volume = volume;
			if (applyVolume(volume)) {
				if (player != null) {
					closePlayer();
					try {
						open();
					} catch (Exception e) {}
				}
			}
		}
	}
	/** vital method for audio types that cannot track volume if player open */
	public boolean applyVolume(byte volume) {
		// Returns false: the level is set directly on the live control, so no reopen is needed.
		if (volumeControl != null) {
			volumeControl.setLevel(volume);
		}
		return false;
	}
	public String toString() {
		return name + " v:" + volume;
	}
}
