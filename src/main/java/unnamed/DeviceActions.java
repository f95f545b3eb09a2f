package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

public final class DeviceActions extends MidletBase2 {
	public DeviceActions(MIDlet midlet) {
		super(midlet);
	}

	/**
	 * An Integer sound packs the note in bits 16 to 23 and the duration in milliseconds in the low
	 * 16 bits. For example, 0x3C01F4 plays note 60 for 500 ms. volume is passed as the tone volume.
	 * Any failure returns false.
	 */
	public final boolean tryPlayAlert(Object sound, int volume, int duration) {
		boolean played = false;
		try {
			if (sound instanceof Integer) {
				Manager.playTone(((Integer) sound).intValue() >> 16 & 255, ((Integer) sound).intValue() & 0xFFFF, volume);
				played = true;
			} else if (sound instanceof SoundPlayer) {
				SoundPlayer player = (SoundPlayer) sound;
				played = SoundPlayer.startSound(player, volume, duration);
			} else {
				// Any other sound goes to the base, which plays only AlertType sounds.
				played = super.tryPlayAlert(sound, volume, duration);
			}
		} catch (Throwable e) {
		}
		return played;
	}

	public final String titleOf(Displayable displayable) {
		return displayable.getTitle();
	}

	public final void scheduleAlarm(String platformClass, long alarmTime) throws ClassNotFoundException, ConnectionNotFoundException {
		PushRegistry.registerAlarm(platformClass, alarmTime);
	}

	public final boolean openPlatformRequest(MIDlet midlet, String url) throws ConnectionNotFoundException {
		return midlet.platformRequest(url);
	}

	public final void setDefaultCommand(List list, Command command) {
		// An empty list keeps its current select command.
		if (list.size() > 0) {
			list.setSelectCommand(command);
		}
	}

	public final void clearList(List list) {
		list.deleteAll();
	}
}
