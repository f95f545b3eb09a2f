package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The settings record and the alarm records of AlarmClockScreen on PersistentStore: written at
 * close, read back when the store is opened again, and reset to the watch's defaults.
 */
public class ClockSettingsTest {

	private MidletHost host;
	private AlarmClockScreen watch;

	@Before
	public void setUp() {
		Emulator.start();
		Emulator.clearRecordStores();
		host = new DefaultPlatform(Emulator.midlet());
	}

	@After
	public void tearDown() {
		if (watch != null)
			watch.stop(true);
		Clock.setOffset(0);
	}

	private AlarmClockScreen open() {
		watch = new AlarmClockWatch(host);
		watch.startSession();
		return watch;
	}

	private static int soundCount() throws Exception {
		Field f = AlarmClockScreen.class.getDeclaredField("soundList");
		f.setAccessible(true);
		return ((Vector) f.get(null)).size();
	}

	@Test
	public void settingsAndAlarmsSurviveCloseAndReopen() throws Exception {
		AlarmClockScreen w = open();
		w.setSetting(2, 1);
		w.setSetting(7, 1);
		w.setSetting(44, 1);
		w.putLong(26, 4, -90);
		Alarm a = new Alarm();
		a.setState(Alarm.RECUR);
		a.setMessage("Gym");
		a.setTime(new Date(Clock.currentTimeMillis() + 3600000L));
		a.getDays()[1] = true;
		a.getDays()[3] = true;
		a.setSoundIndex(1);
		Alarm b = new Alarm();
		b.setState(Alarm.ONESHOT);
		b.setMessage("Bad sound");
		b.setTime(new Date(Clock.currentTimeMillis() + 7200000L));
		// A sound index one past the end of the sound list.
		b.setSoundIndex(soundCount());
		w.getAlarms().addElement(a);
		w.getAlarms().addElement(b);
		w.stop(true);
		watch = null;

		w = open();
		assertEquals(1, w.getByte(2));
		assertEquals(1, w.getByte(7));
		assertEquals(1, w.getByte(44));
		// A negative Minutes Adjust comes back as the same clock offset.
		assertEquals(-90 * 60000L, Clock.currentTimeMillis() - System.currentTimeMillis(), 1000);
		Vector alarms = w.getAlarms();
		assertEquals(2, alarms.size());
		Alarm a2 = (Alarm) alarms.elementAt(0);
		assertEquals(a.describe(), a2.describe());
		assertEquals(a.getDaysMask(), a2.getDaysMask());
		assertEquals(1, a2.getSoundIndex());
		// An index past the list falls back to the first sound.
		assertEquals(0, ((Alarm) alarms.elementAt(1)).getSoundIndex());
	}

	@Test
	public void resetToDefaultsRestoresTheWatchDefaultsAndClearsAlarms() {
		AlarmClockScreen w = open();
		w.setSetting(6, 3);
		w.setSetting(8, 7);
		w.setSetting(10, 2);
		w.setSetting(11, 1);
		w.setSetting(44, 1);
		w.getAlarms().addElement(new Alarm());

		w.onReset();

		// AlarmClockScreen's defaults, then AlarmClockWatch's settings 6, 10 and 11.
		assertEquals(118, w.getByte(0));
		assertEquals(5, w.getByte(8));
		assertEquals(-1, w.getByte(44));
		assertNull(w.getAlarms());
		assertEquals(1, w.getByte(6));
		assertEquals(6, w.getByte(10));
		assertEquals(3, w.getByte(11));
		w.setSetting(44, 1);
		assertEquals(0, w.getAlarms().size());
	}
}
