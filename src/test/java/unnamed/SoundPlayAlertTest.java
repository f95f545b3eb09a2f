package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.AlertType;
import javax.microedition.media.Player;

import org.junit.Test;

/**
 * DefaultPlatform.playAlert(source, volume, duration) as the clock rings: an Integer is a tone
 * (note << 16 | length), a Sound is played through Sound.playSound, anything else goes to Platform, which plays
 * AlertTypes. A false return makes the clock fall back to AlertType.ALARM.
 */
public class SoundPlayAlertTest {

	@Test
	public void playsToneSoundAndAlertType() {
		DefaultPlatform host = new DefaultPlatform(Emulator.midlet());
		assertTrue(host.playAlert(new Integer(69 << 16 | 100), 50, 100));
		assertTrue(host.playAlert(new TonePlayer("tone", 69, 750), 50, 100));
		assertTrue(host.playAlert(AlertType.ALARM, 50, 100));
	}

	@Test
	public void toneSoundPlaysForItsOwnLength() {
		// SoundPlayer.startSound plays a ToneSound for at most its own length (100 ms here).
		ToneSound beep = new ToneSound("beep", 72, 100);
		assertTrue(SoundPlayer.startSound(beep, 50, 1000));
		Emulator.sleep(300);
		assertEquals(Player.UNREALIZED, beep.getState());
	}

	@Test
	public void reportsSoundsItCannotPlay() {
		DefaultPlatform host = new DefaultPlatform(Emulator.midlet());
		// A custom slot with no source can not be prepared.
		assertFalse(host.playAlert(new AudioPlayer("Custom 1", null), 50, 100));
		assertFalse(host.playAlert("alarm", 50, 100));
	}
}
