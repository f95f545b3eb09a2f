/*
 * Manages one lazily created media Player per sound. initPlayer obtains the player from the
 * createPlayer hook, realizes and prefetches it, and finds a VolumeControl through which to apply
 * the stored volume. playFor, start and seekTo build the player on demand. close discards it, so
 * the next call rebuilds it. The static startSound sets the volume and prepares the player. It
 * then either plays for a bounded time and closes the player, or starts open-ended playback and
 * leaves the player running.
 */
package unnamed;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public abstract class SoundPlayer {
private Player player;
private VolumeControl volumeControl;
private boolean stopRequested;
private String name;
protected byte volume = 100;
private boolean enabled = true;
/**
 * Set once setMediaTime fails, so that later seeks are skipped until a new player is created.
 */
private boolean seekFailed;
	
	/**
	 * Creates a sound with the specified name.
	 * 
	 * @param name the name of the sound.
	 */
	protected SoundPlayer(String name) {
		this.name= name;
	}
	
	public final String getName() {
		return name;
	}
	
	/** Override to return a MIDI or other Player */
	protected Player createPlayer() throws Exception {
		return null;
	}
	
	public final boolean isEnabled() {
		return enabled;
	}
	
	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	private void initPlayer() throws Exception {
		String operation = "";
		// Creating a new player clears seekFailed, so seeking is attempted again on that player.
		if (player == null) {
			seekFailed = false;
			operation = "createPlayer";
			player = createPlayer();

		}
		if (player != null) {
			stopRequested = false;
			boolean prepared = false;
			try {
				// Realizing and the volume-control search are skipped when the player is already
				// REALIZED. If several controls are VolumeControls, the last one in the array is
				// kept.
				if (player.getState() != Player.REALIZED) {
					operation = "realize";
					if (player != null) {
						player.realize();
						volumeControl = null;
						Control[] controls = player.getControls();
						if (controls != null) {
							for (int i = 0; i < controls.length;i++) {
								if (controls[i] instanceof VolumeControl) {
									volumeControl = (VolumeControl) controls[i];
								}
							}
						}
					}
				}
				operation = "prefetch";
				player.prefetch();
				if (volumeControl != null) {
					volumeControl.setLevel(volume);
				}
				prepared = true;
			} catch (Exception e) {
				// The failing stage is named in the message, for example "AudioSound prefetch got
				// ...". The finally block then closes the player.
				throw new Exception("AudioSound " + operation + " got " + e);
			} finally {
				// release the player on any failure
				if (!prepared) {
					close();
				}
			}			
		}
	}
	
	public void playFor(int vol, int durationMs) throws Exception {
		if (player == null) {
			initPlayer();
		}
		
		player.prefetch();
		
		// With Long.MAX_VALUE as the deadline, a duration of 0 or less plays until the player
		// stops by itself.
		long endAt = Long.MAX_VALUE;
		if (durationMs > 0) {
			endAt = System.currentTimeMillis() + durationMs;
		}
		
		int state = player.getState();  
		
		seekTo(0); // go to the beginning
		start();
		
		// Polls every 10 ms. When the deadline passes, the loop stops the player and returns.
		// Otherwise it returns once the player leaves STARTED, for example at the end of the
		// media.
		do {
			if (System.currentTimeMillis() >= endAt) {
				if (player != null) {
		    		try {
		    			stop();
		    		}
		    		catch (Exception e) {}	
				}
				return;
			}
			try {
				synchronized (this) {
					// this is a loop waiting for one of two things to happen -
					// the specified time to elapse or the player to stop
					// playing.  Allow 10 ms of latency between polls
					wait(10);
				}
			}
			catch (Exception e) {}
			state = player.getState();
		} while (player != null && state == Player.STARTED);
	}
	
	private void seekTo(int position) {
		// Any failure, including one from initPlayer, is swallowed, so a failed seek simply does
		// nothing.
		try {
			if (player == null) {
				initPlayer();
			}
			
			if (player == null || seekFailed) {
				return;
			}
			
			int millis = position * 1000;
			
			try {
				player.setMediaTime(millis);
			}
			catch (Exception e) {
				// seeking is not supported - stop further attempts to seek.
				seekFailed = true;
				return;
			}
		}
		catch (Exception e) {
		}
	}

	public void start() throws Exception {
		if (player == null) {
			initPlayer();
		}
		player.start();
	}
	
	public final void stop() throws MediaException {
		if (player != null) {
			player.stop();
		}
	}
	
	public void close() {
		if (player != null) {
			player.close();
		}
		// Clearing the field makes the next start or play rebuild the player through initPlayer.
		player = null;
	}
	
	public final void setVolume(byte level) {
		if (level != volume) {
			volume = level;
			// applyVolume in this class always returns false, so the close-and-rebuild path runs
			// only when a subclass override returns true. That path restarts a sound that was
			// playing from the beginning at the new level.
			if (applyVolume(level)) {
				if (player != null) {
					boolean started = false;
					int state;
					if ((state = player.getState()) == Player.STARTED) {
						started = true;
					}
					synchronized (this) {
						close();
						try {
							initPlayer();
							if (started) {
								player.setMediaTime(0);
								start();
							}
						} catch (Throwable e) {
							close();
						}
					}
				}
			}
		}
	}
	
	protected boolean applyVolume(byte level) {
		if (player != null && volumeControl != null) {
			volumeControl.setLevel(level);
		}
		return false;
	}

	public int getState() {
		if (player != null) {
			synchronized (this) { 
				return player.getState();
			}
		}
		// Without a player, the state is reported as UNREALIZED.
		return Player.UNREALIZED;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(name);
		sb.append(" v:"); sb.append(volume);
		return sb.toString();
	}
	
	public static boolean startSound(SoundPlayer sound, int volume, int durationMs) {
		boolean run = false;
		try {
			sound.setVolume((byte)volume);
            sound.initPlayer();
			// A duration of 0 or more plays through playFor and then closes the player in finally;
			// 0 plays to the end. A negative duration starts playback and sets run, so the player
			// stays open. Any error returns false and closes the player.
			if (durationMs >= 0) { 
				sound.playFor(0, durationMs);
			} else {
				sound.seekTo(0); // go to the beginning
				sound.start();
				run = true;
			}
			return true;
		} catch (Throwable e) {
			return false;
		} finally {
			if (!run && sound != null) {
				sound.close();
			}
		}
	}
}
