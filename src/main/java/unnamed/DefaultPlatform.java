/*
 * Device implementation of the platform: plays tones and sounds, registers push alarms and sets
 * list select commands, passing other alert sources to Platform.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

public final class DefaultPlatform extends Platform {

	public DefaultPlatform(MIDlet midlet) {
		super(midlet);
	}
	
	public final boolean playAlert(Object alertSource, int volume, int duration) {
		boolean played = false;
		try {
			// An Integer packs the note in bits 16 to 23 and the duration in the low 16 bits; for
			// example 0x450064 plays note 69 for 100 ms.
			if (alertSource instanceof Integer) {
				// Generate our own tone with requested params
				Manager.playTone(((Integer)alertSource).intValue() >> 16 & 0xff, 
								((Integer)alertSource).intValue() & 0xffff, volume);
				played = true;
			} else if (alertSource instanceof Sound) {
				played = Sound.playSound((Sound) alertSource, volume, duration);
			} else {
				played = super.playAlert(alertSource, volume, duration);
			}
		} catch (Throwable t) {
		}
		// A failure in the tone or sound call leaves played false, so the caller sees the alert as
		// not played.
		return played;
	}
	
	public final String titleOf(Displayable dis) {
		return dis.getTitle();
	}

	public final void setCurrentItem(Item item) {
		Display.getDisplay(midlet).setCurrentItem(item);
	}

	public final void scheduleAlarm(String id, long date) throws ClassNotFoundException, ConnectionNotFoundException {
		PushRegistry.registerAlarm(id, date);
	}

	public final void setDefaultCommand(List list, Command cmd) {
		// An empty list keeps its current select command.
		if (list.size() > 0) {
			list.setSelectCommand(cmd);
		}
	}
	
	public final void clearList(List list) {
		list.deleteAll();
	}

	public final boolean launchUrl(MIDlet midlet, String url) throws ConnectionNotFoundException {
		return midlet.platformRequest(url);
	}
	
}
