/*
 * Plays a fixed tone through Manager.playTone and imitates a Player's state from the time the tone
 * started.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/*	Ad hoc class playing a tone via Manager.playTone
*/
public final class TonePlayer extends Sound {

	private int toneFrequency = 69, toneDuration =  750;
	private long startTime;
	private static Boolean toneSupported = null;


	public TonePlayer(String name,  int freq, int duration){
		super(name);
		// Support is probed once per process with a silent 1 ms tone. The result is cached in the
		// static field and decides whether every instance is enabled.
		if (toneSupported == null) {
			try {
				Manager.playTone(toneFrequency, 1, 0);
				toneSupported = new Boolean(true);
			} catch (Exception ex) {
				toneSupported = new Boolean(false);
			}
		}
		super.setEnabled(toneSupported);
	}

	/**
	 * The duration is capped at limit for this one start and then restored.
	 */
	public final void playFor(int duration, int limit) throws MediaException {
		int save = this.toneDuration;
		this.toneDuration = Math.min(this.toneDuration, limit);
		start();
		this.toneDuration = save;
	}

	public final void start() throws MediaException {
		startTime = System.currentTimeMillis();
		Manager.playTone(toneFrequency, toneDuration, volume);
	}

	public final String toString() {
		return super.toString() + " " + toneDuration + "ms";
	}

	/**
	 * Reports STARTED only while the tone's duration has not elapsed since start, and UNREALIZED
	 * otherwise, including before any start.
	 */
	public final int getState() {
		int st = Player.UNREALIZED;
		long now = System.currentTimeMillis();
		if (startTime < now && now < startTime + toneDuration) {
			st = Player.STARTED;
		}
		return st;
	}

}
