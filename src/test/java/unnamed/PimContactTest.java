/*
 * Exercises ContactForm2 against the emulator's contact list: each test writes contacts either
 * through the JSR-75 API or through the form's codec, then checks what enumerate, getItem and the
 * stored Contact report. decodeItems builds empty fields, addRecord and updateRecord save them,
 * and readItems fills them from a record. Each test opens the page before using its converter and
 * calls close at the end. Contacts a test creates are removed in a finally block, so the list is
 * left as the test found it. Fields are looked up by label suffix, so the tests depend on labels
 * ending in "Given" and "Home".
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The device's contact list through ContactForm2 (the RecordManager PimListForm opens for it): a
 * contact found by search, shown, and its two numbers offered to call; a contact added, edited and
 * deleted through the form.
 */
public class PimContactTest {

	@BeforeClass
	public static void emulator() {
		// PIM.getInstance and the LCDUI items below need the emulator running; it is started once
		// for the whole class.
		Emulator.start();
	}

	/**
	 * Returns the first item whose label ends with end, cast to TextField; every item searched
	 * must have a label.
	 */
	private static TextField byLabel(Item[] items, String end) {
		for (int i = 0; i < items.length; i++) {
			if (items[i].getLabel().endsWith(end)) {
				return (TextField) items[i];
			}
		}
		throw new AssertionError("no field " + end);
	}

	@Test
	public void contactWithTwoNumbersIsFoundShownAndOffersBothToCall() throws Exception {
		ContactList list = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
		// The first two supported TEL attributes tag the two numbers, so the device list must
		// support at least two.
		int[] attributes = list.getSupportedAttributes(Contact.TEL);
		Contact c = list.createContact();
		String[] name = new String[list.stringArraySize(Contact.NAME)];
		name[Contact.NAME_GIVEN] = "Ada";
		name[Contact.NAME_FAMILY] = "Lovelace";
		c.addStringArray(Contact.NAME, 0, name);
		c.addString(Contact.TEL, attributes[0], "111");
		c.addString(Contact.TEL, attributes[1], "222");
		c.commit();
		try {
			ContactForm2 page = new ContactForm2(PIM.getInstance().listPIMLists(PIM.CONTACT_LIST)[0]);
			assertEquals(PIM.READ_WRITE, page.open());
			// The upper-case "LOVE" matches inside "Lovelace", so the search ignores case and
			// matches within a name part.
			Enumeration e = page.enumerate(new SubstringFilter("LOVE"), null);
			assertTrue(e.hasMoreElements());
			Object record = e.nextElement();
			assertFalse(e.hasMoreElements());
			// The StringItem text puts the family name before the given name.
			assertEquals("Lovelace Ada", ((StringItem) page.getItem(record, -1)).getText());

			ContactForm form = (ContactForm) page.getConverter();
			// The two numbers come back in the order they were added, each prefixed by the list's
			// own label for its attribute.
			ChoiceGroup call = form.buildSummary(page.readItems(record, form));
			assertEquals(2, call.size());
			assertEquals(list.getAttributeLabel(attributes[0]) + ": 111", call.getString(0));
			assertEquals(list.getAttributeLabel(attributes[1]) + ": 222", call.getString(1));
			page.close();
		} finally {
			// Runs even after a failed assertion, removing the contact through the raw list.
			list.removeContact(c);
			list.close();
		}
	}

	@Test
	public void contactAddedEditedAndDeletedThroughTheForm() {
		ContactForm2 page = new ContactForm2("Contacts");
		page.open();
		FormRecordCodec form = page.getConverter();
		// With null there is no record to read, so every field starts empty for a new contact.
		Item[] items = form.decodeItems(null);
		byLabel(items, "Given").setString("Grace");
		byLabel(items, "Home").setString("333");
		Contact c = (Contact) page.addRecord(form, items);
		try {
			assertEquals("Grace", c.getStringArray(Contact.NAME, 0)[Contact.NAME_GIVEN]);
			// Empty fields add no value.
			assertEquals(1, c.countValues(Contact.TEL));
			assertTrue(page.enumerate(new SubstringFilter("grace"), null).hasMoreElements());

			// Emptying every part of the name removes the name value.
			items = page.readItems(c, form);
			assertEquals("333", byLabel(items, "Home").getString());
			byLabel(items, "Given").setString("");
			page.updateRecord(c, form, items);
			assertEquals(0, c.countValues(Contact.NAME));
			assertEquals("333", c.getString(Contact.TEL, 0));
		} finally {
			page.deleteRecord(c);
		}
		// After deletion a search on the number finds nothing, which also shows that enumerate
		// matches phone numbers.
		assertFalse(page.enumerate(new SubstringFilter("333"), null).hasMoreElements());
		page.close();
	}

	@Test
	public void reopenedListShowsAndSavesEachContactsOwnValues() throws Exception {
		ContactForm2 page = new ContactForm2("Contacts");
		page.open();
		FormRecordCodec form = page.getConverter();
		// RecordListScreen opens its store again on each setStore.
		page.open();
		Item[] items = form.decodeItems(null);
		byLabel(items, "Given").setString("Alan");
		byLabel(items, "Home").setString("444");
		Contact a = (Contact) page.addRecord(form, items);
		// A fresh item array, so Alan's Home number does not carry over into the second contact.
		items = form.decodeItems(null);
		byLabel(items, "Given").setString("Edsger");
		Contact b = (Contact) page.addRecord(form, items);
		try {
			assertEquals("444", byLabel(page.readItems(a, form), "Home").getString());
			// The next contact, shown in the same form, has no Home number.
			assertEquals("", byLabel(page.readItems(b, form), "Home").getString());

			// A number both Home and Mobile shows in both fields; saving the form keeps it one value.
			b.addString(Contact.TEL, 8 | 16, "555");
			// Example: 8 | 16 is 24; after saving, the single value still has attributes 24
			// instead of being split into values tagged 8 and 16.
			page.updateRecord(b, form, page.readItems(b, form));
			assertEquals(1, b.countValues(Contact.TEL));
			assertEquals(8 | 16, b.getAttributes(Contact.TEL, 0));
		} finally {
			page.deleteRecord(a);
			page.deleteRecord(b);
		}
		page.close();
	}
}
