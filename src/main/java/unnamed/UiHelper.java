/*
 * Small UI and media helpers. playSoundOrTone takes either a packed Integer tone or an AudioSound
 * and reports whether it played without error.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

/** platform UI and media helpers */
public final class UiHelper {
	/** play media object - Integer tone or AudioSound */
	public final boolean playSoundOrTone(Object alert, int volume, int duration) {
		boolean played = false;
		try {
			if (alert instanceof Integer) {
				int tone = ((Integer) alert).intValue();
				// The note is in bits 16 to 23 and the duration in ms in the low 16 bits; for
				// example 0x003C01F4 gives note 60 for 500 ms.
				int note = (tone >> 16) & 255, toneDuration = tone & 0xffff;
				Manager.playTone(note, toneDuration, volume);
				played = true;
			} else if (alert instanceof AudioSound) {
				AudioSound sound = (AudioSound) alert;
				try {
					// Setting the volume first means open applies the new level to the volume
					// control.
					sound.setVolume((byte) volume);
					sound.open();
					sound.playSegment(0, duration);
					played = true;
				} finally {
					if (sound != null) {
						sound.closePlayer();
					}
				}
			}
		} catch (Throwable t) {
		}
		// Any failure, even an Error, is swallowed and leaves false.
		return played;
	}
	public final String titleOf(Displayable d) {
		return d.getTitle();
	}
	/** rc true if supported */
	public final boolean openUrl(MIDlet midlet, String url) throws ConnectionNotFoundException {
		return midlet.platformRequest(url);
	}
	/** clear all list elements */
	public final void clearList(List list) {
		list.deleteAll();
	}
}
