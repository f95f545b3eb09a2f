/*
 * Maps a PIM contact list onto an editable form of text fields. open() asks the list which name
 * and telephone fields it supports, records one label per field and remembers which label
 * positions are phone numbers. getConverter builds form items from those labels, readItems fills
 * them from a contact, writeItems copies their text back and commits, and getItem joins the name
 * parts into a one-line summary. open must run first, because it fills the label, index and field
 * tables that the other methods read.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;

public final class ContactForm2 extends PimRecordList {
	/**
	 * Labels in creation order; a label's position is also the form index of its field.
	 */
	private Vector labels;
	/**
	 * Maps each field created in open to its label position.
	 */
	private Hashtable indexByField;
	private Vector phoneIndexes;
	private PimField[] fields;
	private FormRecordCodec form;

	public ContactForm2(String localizedTitle) {
		super(localizedTitle);
		labels = new Vector();
		indexByField = new Hashtable();
		phoneIndexes = new Vector();
	}

	public final int open() {
		int rs = super.open();

		indexByField.clear();
		labels.removeAllElements();
		phoneIndexes.removeAllElements();
		// Prefers the structured NAME field when the list supports it, otherwise falls back to
		// FORMATTED_NAME.
		int fieldId = pimList.isSupportedField(Contact.NAME) ? Contact.NAME : Contact.FORMATTED_NAME;
		String nameLabel = pimList.getFieldLabel(fieldId);
		// A non-array name gets a single form row, while a STRING_ARRAY name is split into its
		// supported elements.
		if (pimList.getFieldDataType(fieldId) != PIMItem.STRING_ARRAY) {
			// Formatted name
			if (nameLabel.toUpperCase().startsWith("FORMA"))
				nameLabel = "Name";
			fields = new PimField[] {createField(nameLabel, fieldId, 0)};
		} else {
			int[] validArrayIndices = pimList.getSupportedArrayElements(fieldId);
			// Sized to every supported element, but only the given and family slots are filled;
			// the rest stay null and getItem skips them.
			fields = new PimField[validArrayIndices.length];
			for (int i = 0; i < validArrayIndices.length; i++) {
				int arrayIndex = validArrayIndices[i];
				if (arrayIndex == Contact.NAME_GIVEN || arrayIndex == Contact.NAME_FAMILY) {
					// given & family
					String label = pimList.getArrayElementLabel(fieldId, arrayIndex);
					// Prefixes the name label unless the element label already contains it,
					// ignoring case, so "Given" under "Name" becomes "Name Given".
					if (label.toLowerCase().indexOf(nameLabel.toLowerCase()) == -1)
						label = nameLabel + " " + label;
					PimField field = createField(label, fieldId, 0);
					field.arrayElement = arrayIndex;
					fields[i] = field;
				}
			}
		}

		fieldId = Contact.TEL;
		// The plain TEL field with attribute 0 is registered first; only its label and index are
		// kept, so its return value is dropped.
		createField(pimList.getFieldLabel(fieldId), fieldId, 0);
		// Each supported telephone attribute then gets its own form row.
		int[] attributes = pimList.getSupportedAttributes(fieldId);
		for (int k = 0; k < attributes.length; k++) {
			int attr = attributes[k];
			String label = pimList.getAttributeLabel(attr);
			// Strips the five-character "ATTR_" prefix, so "ATTR_HOME" becomes "HOME".
			if (label.startsWith("ATTR_"))
				label =  label.substring(5);
			createField(label, fieldId, attr);
		}

		return rs;
	}

	private PimField createField(String label, int id, int attribute) {
		PimField field = new PimField(pimList, id, attribute);
		labels.addElement(label);
		// The index is the label's position, so the third label gets index 2. Form items are built
		// in the same order, which lets items[indexOf(field)] find the matching text field.
		Integer index = new Integer(labels.size() - 1);
		indexByField.put(field, index);
		// Every telephone field, including the one with attribute 0, is a phone number field on the
		// form.
		if (id == Contact.TEL)
			phoneIndexes.addElement(index);
		return field;
	}

	private int indexOf(PimField field) {
		// A field that open did not register gives null here, and unboxing it throws
		// NullPointerException.
		return ((Integer) indexByField.get(field)).intValue();
	}

	public final FormRecordCodec getConverter() {
		// Built once and cached, so later calls return the same instance.
		if (form == null) {
			Item[] items = new Item[labels.size()];
			for (int i = 0; i < items.length; i++) {
				// The flag tells createTextField whether this position was recorded as a phone
				// index.
				items[i] = ContactForm.createTextField((String) labels.elementAt(i),
					phoneIndexes.contains(new Integer(i)));
			}
			form = new ContactForm(items, phoneIndexes);
		}
		return form;
	}

	public final Item[] readItems(Object record, FormRecordCodec form) {
		Contact c = (Contact) record;
		Item[] items = form.decodeItems(null);
		Enumeration e = indexByField.keys();
		while (e.hasMoreElements()) {
			PimField field = (PimField) e.nextElement();
			int index;
			// Only fields for which findValueIndex returns a non-negative index are filled; the
			// others keep the item's starting text.
			if ((index = findValueIndex(c, field)) >= 0) {
				try {
					// If formatting or setting the text fails, this one field is left as is and
					// the loop goes on.
					String value = formatValue(c, field, index);
					((TextField) items[indexOf(field)]).setString(value);
				} catch (Exception e2) {
					// nothing
				}
			}
		}
		return items;
	}

	public final Item getItem(Object record, int colNb) {
		try {
			// Only the whole-record summary, column -1, is supported; any other column number ends
			// in a rethrown exception.
			if (colNb != -1)
				throw new Exception("getField " + colNb + " not supported");
			StringBuffer item = new StringBuffer();
			for (int i = 0; i < fields.length; i++) {
				if (fields[i] != null) {
					byte[] value = getValue((Contact) record, fields[i]).getBytes();
					// Parts are joined by single spaces, so given "Ann" and family "Lee" give "Ann
					// Lee"; when fields[0] is null a leading space can appear, which trim removes.
					item.append((i == 0 ? "" : " ") + new String(value));
				}
			}
			return new StringItem(null, item.toString().trim());
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	public final Object addRecord(FormRecordCodec form, Item[] items) {
		// The new contact is filled and committed by writeItems before it is returned.
		Contact c = ((ContactList) pimList).createContact();
		writeItems(c, form, items);
		return c;
	}

	public final void updateRecord(Object record, FormRecordCodec form, Item[] items) {
		writeItems((Contact) record, form, items);
	}

	private void writeItems(PIMItem record, FormRecordCodec form, Item[] items) {
		Enumeration e = indexByField.keys();
		while (e.hasMoreElements()) {
			// Each field registered in open is set from the text field at its stored position.
			PimField field = (PimField) e.nextElement();
			// Telephone fields are written back too, and everything is committed
			// together.
			setValue(record, field, ((TextField) items[indexOf(field)]).getString());
		}
		try {
			// A single commit follows all the setValue calls.
			record.commit();
		} catch (PIMException e2) {
			throw rethrow(e2);
		}
	}

	public final void deleteRecord(Object record) {
		try {
			((ContactList) pimList).removeContact((Contact) record);
		} catch (PIMException e) {
			// The checked PIMException from removal leaves as an unchecked throw.
			throw rethrow(e);
		}
	}

	// Rethrows any throwable, checked or not, without wrapping it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast to T lets a checked exception escape without a throws clause, and the
		// RuntimeException return type lets callers write throw rethrow(t).
		throw (T) thrown;
	}
}
