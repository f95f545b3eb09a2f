package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

import app.AppInfo;

/**
 * The frame: ErrorText lookups, the licence request format, the date and byte codings of
 * LicenceManager and code entry.
 */
public class FrameTest {

	private AlarmClockScreen watch;

	@BeforeClass
	public static void startEmulator() {
		Emulator.start();
	}

	private AlarmClockScreen newWatch() {
		Emulator.clearRecordStores();
		watch = new AlarmClockWatch(new DefaultPlatform(Emulator.midlet()));
		return watch;
	}

	@Test
	public void errorTextFallsBackToTheCodeGroup() {
		// a watch's LicenceManager fills the table when its class is first used
		ScreenController ui = newWatch().ui;
		String group = ErrorText.getText(32);
		assertTrue(new CodedException(3204, null).getMessage().startsWith("Bad licence code"));
		assertTrue(new CodedException(3299, null).getMessage().startsWith(group));
		// hidden codes are not in the table
		assertNull(ErrorText.getText(593086));
		// a code on a form shows its number and its group text
		Form form = (Form) ui.createDisplayable(new AppInfo("t", new Object[] { new Integer(3299) }));
		assertEquals("(3299) " + group, ((StringItem) form.get(0)).getText());
	}

	@Test
	public void formLeavesOutNullsAndPressingACommandItemGivesThatCommand() throws Exception {
		Command done = LicenceManager.doneCommand;
		ScreenController ui = newWatch().ui;
		Form form = (Form) ui.createDisplayable(new AppInfo("t", new Object[] { "a", null, done }));
		assertEquals(2, form.size());
		StringItem button = (StringItem) form.get(1);
		assertEquals("Done", button.getText());
		// press it as the emulator does: the item's default command to its listener
		Field c = Item.class.getDeclaredField("defaultCommand");
		Field l = Item.class.getDeclaredField("commandListener");
		c.setAccessible(true);
		l.setAccessible(true);
		((ItemCommandListener) l.get(button)).commandAction((Command) c.get(button), button);
		assertSame(done, ui.awaitCommand(null, 1000));
	}

	/** A worker that sends the request into memory and answers with what it sent. */
	static class EchoWorker extends RequestWorker {
		public void run() {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			output = out;
			writeArgs();
			input = new ByteArrayInputStream(out.toByteArray());
			owner.setResult(readResponse());
		}
	}

	@Test
	public void requestRoundTripsThroughTheStreamer() throws Exception {
		Vector fields = new Vector();
		fields.addElement("name");
		fields.addElement(new Integer(300));
		StreamedRef request = new StreamedRef(1234567890123L, fields);
		Vector args = new Vector();
		args.addElement(new Integer(7));
		args.addElement(new Long(20001L));
		args.addElement(request);
		ResultHolder holder = new ResultHolder();
		new EchoWorker().start(holder, null, "m", args);
		ObjectStreamer in = null;
		for (int i = 0; i < 100 && in == null; i++)
			in = holder.waitForResult(100);
		assertEquals(new Integer(7), in.readObject());
		assertEquals(new Integer(20001), in.readObject());
		StreamedRef back = (StreamedRef) in.readObject();
		assertTrue(back.matches(request));
		assertEquals(fields, back.getValue());
	}

	@Test
	public void arrayElementsThatCannotBeStreamedKeepTheStreamInStep() throws Exception {
		ObjectStreamer streamer = new ObjectStreamer();
		// an element that writes nothing keeps its place as null
		Object[] back = (Object[]) streamer.deserialize(streamer.serialize(new Object[] { new NonStreamable() {}, "x" }));
		assertNull(back[0]);
		assertEquals("x", back[1]);
		// a vector of over 255 elements, or a string of over 64 KB, reads back as the writer's error
		Vector big = new Vector();
		big.setSize(256);
		StringBuffer text = new StringBuffer();
		text.setLength(70000);
		Object[] tooLarge = { big, text.toString() };
		for (int i = 0; i < tooLarge.length; i++) {
			try {
				streamer.deserialize(streamer.serialize(new Object[] { tooLarge[i] }));
				fail();
			} catch (CodedException e) {
				assertEquals(3003, e.getCode());
			}
		}
	}

	@Test
	public void datesAndLongsCodeBothWays() {
		Date d = LicenceManager.parseDate("20140325 14:50:07");
		assertEquals("20140325(14:50:07)", LicenceManager.formatDate(d, true));
		assertEquals("20140325", LicenceManager.formatDate(d, false));
		byte[] b = new byte[8];
		LicenceManager.writeLong(0x123456789AL, b, 2, 5);
		assertEquals(0x9A, b[2] & 0xff);
		assertEquals(0x123456789AL, LicenceManager.readLong(b, 2, 5));
		// only the low bytes are kept
		LicenceManager.writeLong(-1L, b, 0, 2);
		assertEquals(0xffffL, LicenceManager.readLong(b, 0, 2));
	}

	@Test
	public void wrongLicenceCodeIsRefused() throws Exception {
		newWatch();
		Method apply = LicenceManager.class.getDeclaredMethod("applyCode", new Class[] { String.class, String.class });
		apply.setAccessible(true);
		String[] codes = { "abcdefghijklmnop", "123456789012" };
		for (int i = 0; i < codes.length; i++) {
			try {
				apply.invoke(watch, new Object[] { "2475475", codes[i] });
				fail(codes[i]);
			} catch (InvocationTargetException e) {
				assertEquals(3204, ((CodedException) e.getCause()).getCode());
			}
		}
	}
}
