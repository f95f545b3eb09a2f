/*
 * Tests the contact call screen, ContactsForm, as run on an AlarmClockWatch whose host is the Host
 * below. Each test first rebuilds the "Application" store with two contacts through addContacts.
 * It then opens the screen through openList and drives it with AppInfo commands through
 * prepareScreen and handleCommand. The list can still be filling after prepareScreen returns, so
 * every check waits for rows first. Calls to launchUrl land in the shared requests Vector, where
 * the test that places a call reads them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

import app.AppInfo;

/**
 * The call screen (ContactsForm) as AlarmClockScreen opens it: the phone book listed in order,
 * searched, and a contact's number handed to the host as a tel: URL.
 */
public class StoreCallScreenTest {
	/**
	 * Static and shared by all tests, so a test clears it right before the call whose requests it
	 * checks.
	 */
	private static final Vector requests = new Vector();

	/** The host as DefaultPlatform, but platform requests are only recorded. */
	private static final class Host extends Platform {
		Host(MIDlet midlet) {
			super(midlet);
		}
		/**
		 * Records the URL and returns false, so the emulator is never asked to open anything.
		 */
		public boolean launchUrl(MIDlet midlet, String name) {
			requests.addElement(name);
			return false;
		}
		public String titleOf(Displayable dis) {
			return dis.getTitle();
		}
		public void setCurrentItem(Item item) {
			Display.getDisplay(Emulator.midlet()).setCurrentItem(item);
		}
		public void setDefaultCommand(List list, Command cmd) {
			list.setSelectCommand(cmd);
		}
		/**
		 * Does nothing, so building the clock schedules no alarm.
		 */
		public void scheduleAlarm(String id, long date) {
		}
	}

	private static Host host;
	private static LicenceManager clock;

	@BeforeClass
	public static void emulator() {
		Emulator.start();
		host = new Host(Emulator.midlet());
		// Built once for the class. Each test makes its own ContactsForm over this one clock.
		clock = new AlarmClockWatch(host);
	}

	private static void addContacts() {
		Emulator.clearRecordStores();
		// Clearing the stores first leaves exactly these two contacts. Zed is added first with
		// numbers in items 2 and 4, and Amy second with one number in item 1. The
		// Integer.MAX_VALUE limit never stops an add.
		RecordManager page = new RecordManager(new BlockRecordStore(host, "Application", (byte) 1), new ContactForm(), Integer.MAX_VALUE);
		page.open();
		FormRecordCodec form = page.getConverter();
		Item[] items = form.decodeItems(null);
		((TextField) items[0]).setString("Zed");
		((TextField) items[2]).setString("111");
		((TextField) items[4]).setString("222");
		page.addRecord(form, items);
		items = form.decodeItems(null);
		((TextField) items[0]).setString("Amy");
		((TextField) items[1]).setString("333");
		page.addRecord(form, items);
		page.close();
	}

	/** As AlarmClockScreen opens the call screen with its saved state, then the "(Main Menu)" list. */
	private static List openList(ContactsForm screen, String saved, int rows) throws InterruptedException {
		screen.onSearchChanged(saved);
		screen.setComparator(new ByteArrayRecordComparator());
		AppInfo info = new AppInfo("(Main Menu)");
		screen.prepareScreen(info);
		List list = (List) info.data;
		// Waits at most 100 × 20 ms = 2 s for the expected row count, then 200 ms more so any late
		// rows arrive before the test counts them.
		for (int i = 0; i < 100 && list.size() < rows; i++) {
			Thread.sleep(20);
		}
		Thread.sleep(200);
		return list;
	}

	@Test
	public void contactIsListedInOrderAndItsChosenNumberIsCalled() throws Exception {
		addContacts();
		// Set before the screen is built, so the lists it creates use EXCLUSIVE choice.
		LicenceManager.globalMode = List.EXCLUSIVE;
		ContactsForm screen = new ContactsForm(clock);
		List list = openList(screen, null, 2);
		assertEquals(2, list.size());
		assertEquals("Amy", list.getString(0));
		assertEquals("Zed", list.getString(1));
		assertEquals("[Back, Search, Call, New, Edit, Delete]", Emulator.labels(list).toString());

		// Index 1 is Zed, because the sorted list puts Amy first although she was added last.
		list.setSelectedIndex(1, true);
		AppInfo call = new AppInfo("Call");
		screen.prepareScreen(call);
		ChoiceGroup numbers = (ChoiceGroup) call.data;
		assertEquals(2, numbers.size());
		assertEquals("Mobile: 222", numbers.getString(1));
		numbers.setSelectedIndex(1, true);

		requests.removeAllElements();
		AppInfo press = new AppInfo("Call");
		// The same command name with the label "Call Now" places the call. It dials the number
		// chosen in the ChoiceGroup, 222, as "tel:222" and returns "Back".
		press.label = "Call Now";
		assertEquals("Back", screen.handleCommand(press));
		assertEquals("[tel:222]", requests.toString());
		screen.close();
	}

	@Test
	public void twoReloadsBackToBackStillFillTheList() throws Exception {
		addContacts();
		ContactsForm screen = new ContactsForm(clock);
		List list = openList(screen, null, 2);
		AppInfo refresh = new AppInfo("Contacts");
		refresh.label = "Refresh";
		// Two refreshes in a row must still leave both contacts once each, neither an empty nor a
		// doubled list.
		screen.handleCommand(refresh);
		screen.handleCommand(refresh);
		for (int i = 0; i < 100 && list.size() < 2; i++) {
			Thread.sleep(20);
		}
		Thread.sleep(200);
		assertEquals(2, list.size());
		screen.close();
	}

	@Test
	public void savedSearchIsRestoredAndSavedAgain() throws Exception {
		addContacts();
		ContactsForm screen = new ContactsForm(clock);
		// The saved state joins the store name and the search text with '|'. Only Zed matches
		// "zed", the title shows the search, and getSubtitle gives back the same string for
		// saving.
		List list = openList(screen, "Application|zed", 1);
		assertEquals(1, list.size());
		assertEquals("Zed", list.getString(0));
		assertEquals("Contacts '..zed..'", list.getTitle());
		assertEquals("Application|zed", screen.getSubtitle());
		screen.close();
	}
}
