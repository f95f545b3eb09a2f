package app;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import licensing.LicenceServerStandIn;

import org.junit.After;
import org.junit.Test;

import unnamed.Emulator;
import unnamed.ErrorText;

/** Issue 8: a trial key request POSTed to licensing.example, answered by the refusing stand-in or by nothing. */
public class SuiteLicenceRequestTest {

	@After
	public void stop() {
		Emulator.stopMidlet();
	}

	@Test
	public void keyRequestIsRefusedByTheStandIn() throws Exception {
		LicenceServerStandIn.startAsProxy();
		assertEquals(ErrorText.getText(3203), requestTrialKey().trim());
	}

	@Test
	public void keyRequestFailsWithNoServer() throws Exception {
		ServerSocket free = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		int port = free.getLocalPort();
		free.close();
		// licensing.example is reached through this proxy: a closed local port, so no outside address is called
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		String shown = requestTrialKey();
		assertEquals(ErrorText.getText(10), shown.substring(0, shown.indexOf('\n')).trim());
	}

	/** Requests a trial key on a new install and returns the text of the error screen then shown. */
	private static String requestTrialKey() {
		Emulator.clearRecordStores();
		Emulator.startMidlet("app.Classic");
		Emulator.waitFor("Licence Menu", 20000);
		Emulator.select("Request Trial Key");
		Emulator.waitFor("Request Trial Key", 5000);
		((TextField) Emulator.item("Email")).setString("someone@mail.example");
		Emulator.press("OK");
		Form f = (Form) Emulator.waitFor("Exception", 20000);
		return ((StringItem) f.get(0)).getText();
	}
}
