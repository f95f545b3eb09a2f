/*
 * Plays a single tone through Manager.playTone instead of a Player, using a frequency and duration
 * fixed per instance and the inherited volume. getState infers STARTED from the time since the
 * last start call.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/** 
 * Plays a sound immediately using the standard MIDlet API, rather than a Player */
public final class ToneSound extends SoundPlayer {
	private int frequency = 69;
	private int durationMs = 750;
	private long startTime;
	
	public ToneSound(String name, int frequency, int durationMs) {
		super(name);
		this.frequency = frequency;
		this.durationMs = durationMs;
	}
	
	public final void start() throws MediaException {
		startTime = System.currentTimeMillis();
		Manager.playTone(frequency, durationMs, volume);
	}
	
	public final void playFor(int vol, int durationMs) throws MediaException {
		int max = this.durationMs;
		// The duration is capped only for this call and then restored. For example, a stored 750
		// with a request of 300 plays for 300 ms.
		this.durationMs = Math.min(this.durationMs, durationMs);
		start();
		this.durationMs = max;
	}
	
	public final String toString() {
		return super.toString() + " " + durationMs + "ms";
	}
	
	public final int getState() {
		long t = System.currentTimeMillis();
		// Reports STARTED only strictly inside the window after start, otherwise UNREALIZED. The
		// window uses the stored duration, not a shorter one passed to playFor.
		if (startTime < t && t < startTime + durationMs) {
			return Player.STARTED;
		}
		return Player.UNREALIZED;
	}
}
