/*
 * Plays either a tone packed into an Integer or an AudioSound, and returns false instead of
 * throwing on any error or unknown type.
 */
package unnamed;

import javax.microedition.media.Manager;

public class SoundPlayerImpl {
	public boolean play(final Object soundObject, int volume, int timeoutMillis) {
		boolean success = false;
		try {
			if (soundObject instanceof Integer) {
				// Bits 16 to 23 hold the first playTone argument and the low 16 bits the duration
				// in ms, e.g. 0x004501F4 gives 69 and 500.
				int value = ((Integer)soundObject).intValue();
				int frequency = (value >> 16) & 0xff;
				int duration = value & 0xffff;
				Manager.playTone(frequency, duration, volume);
				success = true;
			} else if (soundObject instanceof AudioSound) {
				AudioSound audioSound = (AudioSound)soundObject;
				try {
					audioSound.setVolume((byte)volume);
					audioSound.prepare();
					int startOffsetSeconds = 0;
					audioSound.play(startOffsetSeconds, timeoutMillis);
					success = true;
				} finally {
					// The sound is closed whether play succeeds or fails, so its player is
					// released before returning.
					if (audioSound != null)
						audioSound.close();
				}
			}
		} catch (Throwable e) {
		}
		return success;
	}
}
