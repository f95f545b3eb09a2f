package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/**
 * The clock's sound list: the sounds AlarmClockScreen builds, less those the device reports it cannot play
 * (MicroEmulator lists no MIDI protocol, so every MidiSound goes), plus the custom slots when files are supported.
 */
public class SoundListTest {

	private static final String FILE_VERSION = "microedition.io.file.FileConnection.version";

	@After
	public void clearFileSupport() {
		System.clearProperty(FILE_VERSION);
	}

	@Test
	public void clockListsOnlySoundsTheDeviceCanPlay() throws Exception {
		Emulator.start();
		System.clearProperty(FILE_VERSION);
		new AlarmClockWatch(new DefaultPlatform(Emulator.midlet()));
		assertEquals(Arrays.asList(new String[] { "tone", "warning", "alarm" }), names());

		System.setProperty(FILE_VERSION, "1.0");
		new AlarmClockWatch(new DefaultPlatform(Emulator.midlet()));
		assertEquals(Arrays.asList(new String[] { "tone", "warning", "alarm", "Custom 1", "Custom 2", "Custom 3" }),
				names());
	}

	private static java.util.List names() throws Exception {
		Field f = AlarmClockScreen.class.getDeclaredField("soundList");
		f.setAccessible(true);
		return Arrays.asList(((SoundList) f.get(null)).getNames());
	}
}
