package app;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;

import unnamed.Emulator;

/** Issue 8: About four times within a minute offers Engineer Mode, and a code typed there is refused. */
public class SuiteEngineerModeTest {

	@After
	public void stop() {
		Emulator.stopMidlet();
	}

	@Test
	public void engineerModeIsReachedAndItsCodeRefused() {
		Emulator.clearRecordStores();
		Emulator.startMidlet("app.AlarmClock");
		Emulator.waitFor("Licence Menu", 20000);
		for (int i = 0; i < 3; i++) {
			Emulator.press("About");
			Emulator.waitFor("About", 5000);
			Emulator.press("Back");
			Emulator.waitFor("Licence Menu", 5000);
		}
		Emulator.press("About");
		Emulator.waitFor("About", 5000);
		Emulator.press("Engineer Mode");
		Emulator.waitFor("Engineer Mode", 5000);
		((TextField) Emulator.item("Code")).setString("123456789012");
		Emulator.press("OK");
		Form refused = (Form) Emulator.waitFor("OK", 5000);
		assertEquals("Invalid Code!", ((StringItem) refused.get(0)).getText().trim());
		// the refusal is shown for the retry delay, then Engineer Mode returns to About
		Emulator.waitFor("About", 10000);
	}
}
