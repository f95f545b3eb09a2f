package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Test;

import unnamed.Emulator;

/** Issue 7: the five MIDlets of the suite start headless to the Licence Menu, and keep their store. */
public class SuiteStartTest {

	@After
	public void stop() {
		Emulator.stopMidlet();
	}

	@Test
	public void eachMidletStartsToTheLicenceMenu() {
		String[] midlets = { "app.AlarmClock", "app.HG", "app.BlackMagic", "app.Classic", "app.Luminesc" };
		for (int i = 0; i < midlets.length; i++) {
			Emulator.clearRecordStores();
			Emulator.startMidlet(midlets[i]);
			javax.microedition.lcdui.List menu = (javax.microedition.lcdui.List) Emulator.waitFor("Licence Menu", 20000);
			assertEquals(midlets[i], Arrays.asList(new String[] { "Request Trial Key", "Request Licence Key", "Set Licence Key" }),
					Emulator.elements(menu));
			List commands = Emulator.labels(menu);
			assertTrue(midlets[i] + " " + commands, commands.containsAll(Arrays.asList(new String[] { "About", "Help", "Exit" })));
			Emulator.stopMidlet();
		}
	}

	@Test
	public void secondStartReadsTheStoreTheFirstWrote() {
		Emulator.clearRecordStores();
		String first = phoneCode();
		Emulator.stopMidlet();
		// The phone code comes from a random device hash made with a new store, so only a store read back keeps it.
		assertEquals(first, phoneCode());
	}

	private static String phoneCode() {
		Emulator.startMidlet("app.AlarmClock");
		Emulator.waitFor("Licence Menu", 20000);
		Emulator.select("Set Licence Key");
		Emulator.waitFor("Set Licence Key", 5000);
		return ((StringItem) Emulator.item("Phone Code")).getText();
	}
}
