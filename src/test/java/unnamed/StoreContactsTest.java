/*
 * Tests the phone book store behind the call screen. Each open() builds a new RecordManager on the
 * same "Application" BlockRecordStore, so closing and reopening shows what was really written. The
 * tests cover adding, searching, editing and deleting contacts, the record limit, the byte
 * encoding of a DateField, and the call choice for a contact with no number.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The phone book of the call screen: contacts kept by RecordManager in the "Application" store
 * (a BlockRecordStore over the emulator's RMS), and the numbers offered to call.
 */
public class StoreContactsTest {
	private static MidletHost host;

	@BeforeClass
	public static void emulator() {
		Emulator.start();
		host = new DefaultPlatform(Emulator.midlet());
	}

	/** As ContactsForm.createPage opens the phone book. */
	private static RecordManager open() {
		RecordManager page = new RecordManager(new BlockRecordStore(host, "Application", (byte) 1), new ContactForm(), Integer.MAX_VALUE);
		page.open();
		return page;
	}

	/**
	 * Fills only the first two fields. The rest keep what decodeItems(null) gives a blank form.
	 */
	private static Item[] contact(FormRecordCodec form, String name, String tel) {
		Item[] items = form.decodeItems(null);
		((TextField) items[0]).setString(name);
		((TextField) items[1]).setString(tel);
		return items;
	}

	/**
	 * Drains the enumeration into a Vector, so its ids can be counted and compared with the ids
	 * addRecord returned.
	 */
	private static Vector ids(Enumeration e) {
		Vector v = new Vector();
		while (e.hasMoreElements()) {
			v.addElement(e.nextElement());
		}
		return v;
	}

	@Test
	public void contactIsAddedFoundEditedAndDeleted() {
		Emulator.clearRecordStores();
		RecordManager page = open();
		FormRecordCodec form = page.getConverter();
		// The returned ids are kept and later matched against search results and used for reads,
		// updates and the delete.
		Object bob = page.addRecord(form, contact(form, "Bob Smith", "123"));
		Object alice = page.addRecord(form, contact(form, "Alice Jones", "456"));
		page.close();

		// search as the list does after "Search": lower-cased text, sorted by the call screen's comparator
		page = open();
		// The filter text is already lower case. It matches "Bob Smith" only, so exactly one id
		// comes back, bob's.
		Vector found = ids(page.enumerate(new SubstringFilter("smith"), new ByteArrayRecordComparator()));
		assertEquals(1, found.size());
		assertEquals(bob, found.elementAt(0));
		Item[] items = page.readItems(bob, form);
		assertEquals("Bob Smith", ((TextField) items[0]).getString());
		assertEquals("123", ((TextField) items[1]).getString());

		((TextField) items[0]).setString("Bob Smyth");
		page.updateRecord(bob, form, items);
		page.close();

		page = open();
		assertEquals("Bob Smyth", FormRecordCodec.itemText(page.getItem(bob, -1)));
		// After the rename is saved and the store reopened, "smith" no longer matches anything, so
		// the update reached the store.
		assertEquals(0, ids(page.enumerate(new SubstringFilter("smith"), null)).size());
		page.deleteRecord(bob);
		page.close();

		page = open();
		Vector left = ids(page.enumerate(null, new ByteArrayRecordComparator()));
		assertEquals(1, left.size());
		assertEquals(alice, left.elementAt(0));
		page.close();
	}

	@Test
	public void recordLimitIsKept() {
		Emulator.clearRecordStores();
		// A limit of 1. The second add must throw a RuntimeException and leave the store with one
		// record, not a partial second one.
		RecordManager page = new RecordManager(new BlockRecordStore(host, "Application", (byte) 1), new ContactForm(), 1);
		page.open();
		FormRecordCodec form = page.getConverter();
		page.addRecord(form, contact(form, "Bob", "123"));
		try {
			page.addRecord(form, contact(form, "Alice", "456"));
			fail("added past the limit");
		} catch (RuntimeException e) {
			assertEquals(1, ids(page.enumerate(null, null)).size());
		}
		page.close();
	}

	@Test
	public void dateFieldKeepsItsDateAndTheFieldsAfterIt() {
		FormRecordCodec form = new FormRecordCodec(new Item[] { new DateField("Date", DateField.DATE_TIME),
				new TextField("Note", "", 32, TextField.ANY) });
		// the lowest byte of this time is the bar, 0x7c
		long time = (1700000000000L & ~0xffL) | 0x7c;
		Item[] items = form.decodeItems(null);
		((DateField) items[0]).setDate(new Date(time));
		((TextField) items[1]).setString("after");
		// An encode and decode round trip. Both the full time and the following "after" field must
		// come back, so a 0x7c byte inside the date does not cut the record short.
		items = form.decodeItems(form.encodeItems(items));
		assertEquals(time, ((DateField) items[0]).getDate().getTime());
		assertEquals("after", ((TextField) items[1]).getString());
		// a date field with no date set is saved and read back with none
		items = form.decodeItems(form.encodeItems(form.decodeItems(null)));
		assertNull(((DateField) items[0]).getDate());
	}

	@Test
	public void callChoiceOffersNothingForAContactWithNoNumber() {
		LicenceManager.globalMode = List.EXCLUSIVE;
		ContactForm form = new ContactForm();
		Item[] none = form.decodeItems(null);
		((TextField) none[0]).setString("Nobody");
		// A contact with a name and no number yields a summary with no entries, so there is
		// nothing to call.
		assertFalse(form.buildSummary(none).size() > 0);
	}
}
