package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: MicroEmulator 2.0.4 in-process with no window (as org.microemu.app.Headless does it),
 * the suite's JAD (alarmclock.jad) for getAppProperty, and one in-memory RMS kept across MIDlet starts.
 * After start() Display, Image and RecordStore work; startMidlet(name) runs a MIDlet of the suite.
 */
public class Emulator {

	private static MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
	private static Common common;

	static {
		System.setProperty("java.awt.headless", "true");
	}

	/** Starts the emulator (the launcher MIDlet) once; later calls keep it. */
	public static synchronized Common start() {
		if (common == null) {
			common = launch(null);
		}
		return common;
	}

	/**
	 * Stops the running MIDlet, then starts the MIDlet class (e.g. "app.AlarmClock") headless and returns it once
	 * startApp has returned. The record stores stay.
	 */
	public static synchronized MIDlet startMidlet(String className) {
		stopMidlet();
		common = launch(className);
		MIDlet m = MIDletBridge.getCurrentMIDlet();
		if (m == null || !m.getClass().getName().equals(className)) {
			throw new IllegalStateException("MIDlet did not start: " + className);
		}
		return m;
	}

	/** Destroys the current MIDlet and returns to the emulator's launcher, so a later start is a new run. */
	public static synchronized void stopMidlet() {
		MIDlet m = MIDletBridge.getCurrentMIDlet();
		if (common != null && m != null) {
			common.notifyDestroyed(MIDletBridge.getMIDletContext(m));
		}
	}

	/** Empties the record stores. */
	public static synchronized void clearRecordStores() {
		rms = new MemoryRecordStoreManager();
		if (common != null) {
			common.setRecordStoreManager(rms);
			rms.init(common);
		}
	}

	/** The current MIDlet (the launcher when none was started), for Display.getDisplay(Emulator.midlet()). */
	public static MIDlet midlet() {
		start();
		return MIDletBridge.getCurrentMIDlet();
	}

	/** The current Displayable of the current MIDlet. */
	public static Displayable current() {
		MIDletAccess a = MIDletBridge.getMIDletAccess();
		DisplayAccess d = a == null ? null : a.getDisplayAccess();
		return d == null ? null : d.getCurrent();
	}

	/** Waits up to ms for a current Displayable whose title contains text (any title if text is null). */
	public static Displayable waitFor(String text, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			Displayable d = current();
			if (d != null && (text == null || (d.getTitle() != null && d.getTitle().indexOf(text) >= 0))) {
				return d;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no screen titled '" + text + "', current: "
						+ (d == null ? null : d.getTitle() + " " + labels(d)));
			}
			sleep(50);
		}
	}

	/** The commands added to a Displayable (package-private in MicroEmulator, read by reflection). */
	public static Vector commands(Displayable d) {
		try {
			Method m = Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
			m.setAccessible(true);
			return new Vector((Vector) m.invoke(d, new Object[0]));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The labels of the commands of d. */
	public static java.util.List labels(Displayable d) {
		java.util.List l = new ArrayList();
		Vector v = commands(d);
		for (int i = 0; i < v.size(); i++) {
			l.add(((Command) v.elementAt(i)).getLabel());
		}
		return l;
	}

	/** Presses the command labelled label on the current screen (delivered on the emulator's event thread). */
	public static void press(String label) {
		Displayable d = current();
		Vector v = commands(d);
		for (int i = 0; i < v.size(); i++) {
			Command c = (Command) v.elementAt(i);
			if (c.getLabel().equals(label)) {
				MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(c, d);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + d.getTitle() + " " + labels(d));
	}

	/** Selects the element text on the current List and fires its select command (as the centre key does). */
	public static void select(String text) {
		List l = (List) current();
		for (int i = 0; i < l.size(); i++) {
			if (l.getString(i).equals(text)) {
				l.setSelectedIndex(i, true);
				try {
					Field f = List.class.getDeclaredField("selCommand");
					f.setAccessible(true);
					Command c = (Command) f.get(l);
					MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(c == null ? List.SELECT_COMMAND : c, l);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				return;
			}
		}
		throw new AssertionError("no element " + text + " on " + l.getTitle());
	}

	/** The first item of the current Form whose label, trimmed, equals label (cast it to StringItem, TextField...). */
	public static Item item(String label) {
		Form f = (Form) current();
		for (int i = 0; i < f.size(); i++) {
			String l = f.get(i).getLabel();
			if (l != null && l.trim().equals(label)) {
				return f.get(i);
			}
		}
		throw new AssertionError("no item " + label + " on " + f.getTitle());
	}

	/** Reports a change of item on the current Form to the form's listener, as the emulator does when a key changes it. */
	public static void changed(Item item) {
		try {
			Method m = Form.class.getDeclaredMethod("fireItemStateListener", new Class[] { Item.class });
			m.setAccessible(true);
			m.invoke(current(), new Object[] { item });
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The element texts of a List. */
	public static java.util.List elements(List l) {
		java.util.List v = new ArrayList();
		for (int i = 0; i < l.size(); i++) {
			v.add(l.getString(i));
		}
		return v;
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	private static Common launch(String className) {
		try {
			Headless h = new Headless();
			Field f = Headless.class.getDeclaredField("emulator");
			f.setAccessible(true);
			Common c = (Common) f.get(h);
			java.util.List args = new ArrayList();
			args.add("--rms");
			args.add("memory");
			args.add("--usesystemclassloader");
			if (new java.io.File("alarmclock.jad").exists()) {
				args.add("--propertiesjad");
				args.add("alarmclock.jad");
			}
			if (className != null) {
				args.add(className);
			}
			c.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
					J2SEDevice.class);
			c.setRecordStoreManager(rms);
			rms.init(c);
			c.initMIDlet(true);
			return c;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
