package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.file.FileSystem;

import app.AppInfo;

/**
 * "Load custom sound" browsing the file system (MicroEmulator's JSR-75 extension over a temporary
 * folder) and refusing the file this host cannot play; the call screen with PIM support (PimListForm)
 * listing the device's contact list and switching to the Application phone book in Settings.
 */
public class SoundJobsTest {

	private FileSystem fileSystem;
	private File root;

	@BeforeClass
	public static void emulator() {
		Emulator.start();
	}

	@After
	public void cleanUp() throws Exception {
		if (fileSystem != null) {
			Field impl = FileSystem.class.getDeclaredField("impl");
			impl.setAccessible(true);
			Method unregister = FileSystem.class.getDeclaredMethod("unregisterImplementation",
					new Class[] { impl.getType() });
			unregister.setAccessible(true);
			unregister.invoke(null, new Object[] { impl.get(fileSystem) });
			System.clearProperty(FileSystem.detectionProperty);
			fileSystem = null;
		}
		if (root != null) {
			delete(root);
			root = null;
		}
		// The chooser's shared list cache and the last chosen URL outlive a chooser.
		Field cache = FileChooser.class.getDeclaredField("sharedListCache");
		cache.setAccessible(true);
		((Hashtable) cache.get(null)).clear();
		Field last = FileDialogs.class.getDeclaredField("lastUrl");
		last.setAccessible(true);
		last.set(null, null);
	}

	private static void delete(File f) {
		File[] files = f.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			delete(files[i]);
		f.delete();
	}

	/** As AlarmClockScreen opens the call screen, then its "(Main Menu)" list once rows have loaded. */
	private static List mainMenu(ContactsForm screen, int rows) {
		AppInfo info = new AppInfo("(Main Menu)");
		screen.prepareScreen(info);
		List list = (List) info.data;
		for (int i = 0; i < 100 && list.size() < rows; i++)
			Emulator.sleep(20);
		Emulator.sleep(200);
		return list;
	}

	@Test
	public void pimCallScreenListsTheDeviceContactsAndSettingsSwitchesToTheApplicationBook() throws Exception {
		Emulator.clearRecordStores();
		LicenceManager clock = new AlarmClockWatch(new DefaultPlatform(Emulator.midlet()));
		RecordManager book = new RecordManager(new BlockRecordStore(clock.getHost(), "Application", (byte) 1),
				new ContactForm(), Integer.MAX_VALUE);
		book.open();
		Item[] items = book.getConverter().decodeItems(null);
		((TextField) items[0]).setString("Zed");
		book.addRecord(book.getConverter(), items);
		book.close();
		ContactList list = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
		Contact c = list.createContact();
		String[] name = new String[list.stringArraySize(Contact.NAME)];
		name[Contact.NAME_GIVEN] = "Ada";
		c.addStringArray(Contact.NAME, 0, name);
		c.commit();
		try {
			PimListForm screen = new PimListForm(clock, null);
			screen.onSearchChanged(null);
			screen.setComparator(new ByteArrayRecordComparator());
			List contacts = mainMenu(screen, 1);
			assertEquals("[Ada]", Emulator.elements(contacts).toString());
			assertTrue(Emulator.labels(contacts).contains("Settings"));
			String device = PIM.getInstance().listPIMLists(PIM.CONTACT_LIST)[0];
			assertEquals(device + "|", screen.getSubtitle());

			AppInfo settings = new AppInfo("Settings");
			screen.prepareScreen(settings);
			ChoiceGroup books = (ChoiceGroup) ((Object[]) settings.data)[0];
			assertEquals(device, books.getString(books.getSelectedIndex()));
			assertEquals("Application", books.getString(books.size() - 1));
			books.setSelectedIndex(books.size() - 1, true);
			settings.label = "OK";
			assertEquals("Back", screen.handleCommand(settings));
			assertEquals("Application|", screen.getSubtitle());
			// The list is reloaded from the chosen book.
			for (int i = 0; i < 100 && !Emulator.elements(contacts).contains("Zed"); i++)
				Emulator.sleep(20);
			Emulator.sleep(200);
			assertEquals("[Zed]", Emulator.elements(contacts).toString());
			screen.close();
		} finally {
			list.removeContact(c);
			list.close();
		}
	}

	@Test
	public void loadCustomSoundBrowsesRootAndFolderThenRefusesTheFileThisHostCannotPlay() throws Exception {
		root = File.createTempFile("fsroot", "");
		root.delete();
		File folder = new File(root, "card");
		folder.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(folder, "bell.wav"));
		out.write(new byte[] { 82, 73, 70, 70 });
		out.close();
		// The JSR-75 extension as the README starts it (--impl org.microemu.cldc.file.FileSystem).
		fileSystem = new FileSystem();
		Map config = new HashMap();
		config.put(FileSystem.fsRootConfigProperty, root.getAbsolutePath() + File.separator);
		fileSystem.registerImplementation(config);

		Emulator.clearRecordStores();
		final AlarmClockWatch watch = new AlarmClockWatch(new DefaultPlatform(Emulator.midlet()));
		watch.openRecordStore(watch.storeName, true);
		final CustomTrack track = (CustomTrack) new TrackStore(watch, watch.storeName, 20, 3).getSlots().elementAt(0);
		// chooseAudio's own step (it runs only inside a started session, whose licence check stays in force).
		final Method load = FileDialogs.class.getDeclaredMethod("chooseAndLoad",
				new Class[] { LicenceManager.class, AudioPlayer.class, boolean.class });
		load.setAccessible(true);
		final Throwable[] refused = new Throwable[1];
		Thread chooser = new Thread() {
			public void run() {
				try {
					load.invoke(null, new Object[] { watch, track, Boolean.TRUE });
				} catch (InvocationTargetException e) {
					refused[0] = e.getCause();
				} catch (Exception e) {
					refused[0] = e;
				}
			}
		};
		chooser.setDaemon(true);
		chooser.start();
		List roots = (List) Emulator.waitFor("File Chooser", 5000);
		assertEquals("[card/]", Emulator.elements(roots).toString());
		Emulator.select("card/");
		List files = (List) Emulator.waitFor("card/", 5000);
		assertEquals("[bell.wav]", Emulator.elements(files).toString());
		assertEquals("[Up, Back, Open]", Emulator.labels(files).toString());
		Emulator.select("bell.wav");
		chooser.join(5000);
		// This host's FileConnection cannot change to the file (setFileConnection does nothing), and
		// AudioPlayer accepts no URL here: the program refuses with its own message.
		String message = refused[0].getMessage();
		assertTrue(message, message.startsWith("file:///card/") && message.endsWith(" not supported"));
		watch.closeStore(watch.storeName);
	}
}
