package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.AppInfo;

/**
 * The jobs of AlarmClockScreen's menu (Alarms, Setup, Call), each run as the menu runs it: the
 * command taken from the menu that buildScreen gives the clock face, handed to handleCommand on a
 * thread of its own, and its screens driven with the emulator. The watch is expired (no licence),
 * so its own loop waits in the Licence Menu meanwhile.
 */
public class ClockJobsTest {

	private AlarmClockScreen watch;
	private Displayable licenceMenu;
	private Thread loop;
	private Throwable failure;

	@Before
	public void setUp() throws Exception {
		Emulator.start();
		Emulator.clearRecordStores();
		watch = new AlarmClockWatch(new DefaultPlatform(Emulator.midlet()));
		watch.startSession();
		long end = System.currentTimeMillis() + 20000;
		Displayable d;
		// dismiss the start-up messages until the watch's loop waits in the Licence Menu
		while (!"Licence Menu".equals((d = Emulator.current()) == null ? null : d.getTitle())) {
			if (d != null && Emulator.labels(d).contains("OK"))
				Emulator.press("OK");
			if (System.currentTimeMillis() > end)
				throw new AssertionError("no Licence Menu");
			Emulator.sleep(100);
		}
		licenceMenu = d;
		loop = (Thread) field(LicenceManager.class, watch, "thread");
	}

	@After
	public void tearDown() throws Exception {
		endLoop();
		Emulator.clearRecordStores();
		Clock.setOffset(0);
	}

	/** Ends the watch's own loop, waiting in the Licence Menu: the watch is stopped, then Back there ends it. */
	private void endLoop() throws Exception {
		watch.stop(true);
		watch.ui.commandAction(ScreenController.backCommand, licenceMenu);
		loop.join(5000);
		assertTrue(!loop.isAlive());
	}

	/** Runs the menu command labelled label as the menu does, on a thread of its own. */
	private Thread menu(String label) {
		AppInfo main = new AppInfo(watch.getAppTitle());
		watch.buildScreen(main);
		Vector v = (Vector) main.extra;
		final AppInfo ce = new AppInfo(main.title);
		for (int i = 0; i < v.size(); i++) {
			Object o = v.elementAt(i);
			String l = o instanceof Command ? ((Command) o).getLabel() : (String) o;
			if (l.equals(label)) {
				ce.label = l;
				ce.command = o instanceof Command ? (Command) o : null;
			}
		}
		assertTrue(label + " in " + v, ce.label != null);
		Thread t = new Thread() {
			public void run() {
				try {
					watch.handleCommand(ce);
				} catch (Throwable e) {
					failure = e;
				}
			}
		};
		t.start();
		return t;
	}

	private void finish(Thread t) throws Throwable {
		t.join(10000);
		if (failure != null)
			throw failure;
		assertTrue("still running", !t.isAlive());
	}

	private static Object field(Class c, Object o, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void alarmsCreateSetAndDelete() throws Throwable {
		watch.setSetting(44, 0);
		// two alarm slots, one taken
		watch.setSetting(10, 2);
		Alarm gym = new Alarm();
		gym.setState(Alarm.ONESHOT);
		gym.setMessage("Gym");
		gym.setTime(new Date(Clock.currentTimeMillis() + 3600000L));
		watch.getAlarms().addElement(gym);

		Thread t = menu("Alarms");
		List list = (List) Emulator.waitFor("Alarms", 5000);
		assertEquals(1, list.size());
		Emulator.press("Create Alarm");
		Form set = (Form) Emulator.waitFor("Set Alarm", 5000);
		// (MicroEmulator's DateField with a time zone keeps its label to itself)
		assertTrue(set.get(0) instanceof DateField);
		for (String l : new String[] { "Message", "State", "Sound", "Alarm Volume", "Alarm Vibrate",
				"Snooze Time", "Auto Snooze" })
			Emulator.item(l);

		// Change Time: the hours typed into the time item
		Emulator.press("Change Time");
		Form change = (Form) Emulator.waitFor("Change Time", 5000);
		TimeEditItem time = (TimeEditItem) change.get(0);
		int minute = time.getTime() % 60;
		time.keyPressed('0');
		time.keyPressed('7');
		// '#' ends the hours, then the minutes; Down then moves to the minutes and out of the item
		time.keyPressed('#');
		time.keyPressed('#');
		int[] rect = new int[4];
		assertTrue(time.traverse(Canvas.DOWN, 100, 100, rect));
		assertFalse(time.traverse(Canvas.DOWN, 100, 100, rect));
		Emulator.press("OK");
		Emulator.waitFor("Set Alarm", 5000);

		// Recur days: Mon and Wed
		Emulator.press("Recur days");
		Emulator.waitFor("Recur Days", 5000);
		((ChoiceGroup) Emulator.item("Days")).setSelectedFlags(new boolean[] { false, true, false, true, false, false, false });
		Emulator.press("Back");
		Emulator.waitFor("Set Alarm", 5000);
		// Choose sound: one of the trial sounds
		Emulator.press("Choose sound");
		Emulator.waitFor("Choose Sound", 5000);
		ChoiceGroup sounds = (ChoiceGroup) Emulator.item("Sound");
		int warning = 0;
		while (!sounds.getString(warning).equals("warning"))
			warning++;
		sounds.setSelectedIndex(warning, true);
		Emulator.press("Back");
		Emulator.waitFor("Set Alarm", 5000);

		((TextField) Emulator.item("Message")).setString("Wake");
		((TextField) Emulator.item("Snooze Time")).setString("5");
		Emulator.press("Back");
		Emulator.waitFor("Alarms", 5000);
		assertEquals(2, list.size());

		// no third alarm in two slots
		Emulator.press("Create Alarm");
		for (int i = 0; i < 100 && !(Emulator.current() instanceof Form); i++)
			Emulator.sleep(50);
		assertEquals("Too many alarms", ((StringItem) ((Form) Emulator.current()).get(0)).getText().trim());
		Emulator.press("OK");
		Emulator.waitFor("Alarms", 5000);

		list.setSelectedIndex(0, true);
		Emulator.press("Delete Alarm");
		for (int i = 0; i < 100 && list.size() > 1; i++)
			Emulator.sleep(50);
		assertEquals(1, list.size());
		Emulator.press("Back");
		finish(t);

		Vector alarms = watch.getAlarms();
		assertEquals(1, alarms.size());
		Alarm a = (Alarm) alarms.elementAt(0);
		assertEquals("Wake", a.getMessage());
		assertEquals(Alarm.RECUR, a.getState());
		assertEquals(2 | 8, a.getDaysMask());
		assertEquals(warning, a.getSoundIndex());
		assertEquals(5 * 60000, a.getSnoozeMillis());
		assertEquals(7 * 60 + minute, a.getMinuteOfDay());
		assertEquals(a.describe(), list.getString(0));
	}

	@Test
	public void setupShowsTheSettingsAndSavesTheChangedOnes() throws Throwable {
		Thread t = menu("Setup");
		Emulator.waitFor("Setup", 5000);
		for (String l : new String[] { "Style", "View", "Show Date", "Show Lunar Phase", "Location",
				"Hour Hand width", "Auto Lock on Startup" })
			Emulator.item(l);
		((ChoiceGroup) Emulator.item("Show Seconds")).setSelectedIndex(1, true);
		((TextField) Emulator.item("Minutes Adjust")).setString("30");
		assertEquals(-1, watch.getByte(44));
		((ChoiceGroup) Emulator.item("Alarm Type")).setSelectedIndex(1, true);
		Emulator.press("Back");
		finish(t);

		assertEquals(1, watch.getByte(3));
		assertEquals(30, watch.getLong(26, 4));
		assertEquals(30 * 60000L, Clock.currentTimeMillis() - System.currentTimeMillis(), 1000);
		assertEquals(1, watch.getByte(44));
		assertEquals(0, watch.getAlarms().size());
	}

	@Test
	public void setupAlarmTypeChangeDropsTheBackgroundAlarmAndTheAlarms() throws Throwable {
		// In the program Setup runs on the watch's own loop, so no other loop waits for the item change.
		endLoop();
		watch.setSetting(44, 0);
		watch.getAlarms().addElement(new Alarm());
		watch.putLong(36, 8, Clock.currentTimeMillis() + 3600000L);
		Thread t = menu("Setup");
		Emulator.waitFor("Setup", 5000);
		ChoiceGroup type = (ChoiceGroup) Emulator.item("Alarm Type");
		// the change is taken once the Setup loop waits for it
		for (int i = 0; i < 100 && t.getState() != Thread.State.WAITING; i++)
			Emulator.sleep(50);
		type.setSelectedIndex(1, true);
		Emulator.changed(type);
		for (int i = 0; i < 100 && watch.getByte(44) != 1; i++)
			Emulator.sleep(50);
		assertEquals("the Setup loop took the change", 1, watch.getByte(44));
		Emulator.press("Back");
		finish(t);

		assertEquals(0, watch.getLong(36, 8));
		assertEquals(0, watch.getAlarms().size());
	}

	@Test
	public void setupWithCalendarAndAlarmsOffShowsAndCloses() throws Throwable {
		// alarms off: no Alarm Type, so the calendar chooser has no place on the form
		watch.setSetting(10, 0);
		System.setProperty("microedition.pim.version", "1.0");
		try {
			Thread t = menu("Setup");
			Emulator.waitFor("Setup", 5000);
			Emulator.press("Back");
			finish(t);
		} finally {
			System.clearProperty("microedition.pim.version");
		}
	}

	@Test
	public void callOpensTheContactsScreen() throws Throwable {
		Thread t = menu("Call");
		Emulator.waitFor("Contacts", 5000);
		assertEquals(ContactsForm.class, field(AlarmClockScreen.class, watch, "callScreen").getClass());
		Emulator.press("Back");
		finish(t);
	}

	@Test
	public void callWithPimOpensTheDeviceContactLists() throws Throwable {
		System.setProperty("microedition.pim.version", "1.0");
		try {
			Thread t = menu("Call");
			Emulator.waitFor("Contacts", 5000);
			assertEquals(PimListForm.class, field(AlarmClockScreen.class, watch, "callScreen").getClass());
			Emulator.press("Back");
			finish(t);
		} finally {
			System.clearProperty("microedition.pim.version");
		}
	}
}
