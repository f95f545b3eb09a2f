package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/** converter between form items and a byte record, fields separated by '|' */
public class FormRecordCodec {
	/**
	 * Shared zero-length array used in place of null input; it must never be written to.
	 */
	public static final byte[] emptyBytes = new byte[0];
	private Item[] items;
	/** number of items */
	private int itemCount;
	//----------------------------------------------------------
	public FormRecordCodec(Item[] items) {
		setItems(items);
	}
	public final void setItems(Item[] items) {
		this.items = items;
		// Record fields are matched to items by position, so this count sets how many fields are
		// decoded.
		itemCount = items.length;
	}
	//-----------------------------------------------------------
	public static String itemText(Item item) {
		// Null text becomes the empty string, so encoding never writes "null".
		String s = null;
		if (item instanceof TextField) {
			s = ((TextField) item).getString();
		} else if (item instanceof StringItem) {
			s = ((StringItem) item).getText();
		} else if (item instanceof DateField) {
			// A DateField with no date set gives null, then the empty string.
			Date date = ((DateField) item).getDate();
			s = (date == null) ? null : date.toString();
		} else {
			s = item.toString();
		}
		if (s == null) {
			s = "";
		}
		return s;
	}
	public static Item[] copyAsStringItems(Item[] items) {
		StringItem[] defaultItems = new StringItem[items.length];
		for (int i = 0; i < items.length; i++) {
			Item item = items[i];
			defaultItems[i] = new StringItem(item.getLabel(), itemText(item));
		}
		return defaultItems;
	}
	/** build new items from record bytes - assume same order and number */
	public final Item[] decodeItems(byte[] bytes) {
		if (bytes == null) {
			bytes = emptyBytes;
		}
		Item[] items = new Item[itemCount];
		for (int i = 0; i < itemCount; i++) {
			items[i] = decodeItem(bytes, i);
		}
		return items;
	}
	/** read record field into i'th item */
	public final Item decodeItem(byte[] bytes, int fieldNo) {
		// The old item at the same index only gives the type and settings; its value comes from
		// the record.
		byte[] field = splitField(bytes, fieldNo);
		Item newItem = null, oldItem = items[fieldNo];
		if (oldItem instanceof TextField) {
			TextField tx = (TextField) oldItem;
			// Text longer than the field's max size is cut with ".." at the end.
			String text = truncatedString(field, tx.getMaxSize());
			newItem = new TextField(tx.getLabel(), text, tx.getMaxSize(), tx.getConstraints());
		} else if (oldItem instanceof StringItem) {
			String text = new String(field);
			StringItem tx = (StringItem) oldItem;
			newItem = new StringItem(tx.getLabel(), text);
		} else if (oldItem instanceof DateField) {
			// Dates are stored as the decimal text written by encodeItem; an empty field has no
			// date. Text that is no number is the 8 byte long of the older form.
			DateField df = (DateField) oldItem;
			newItem = new DateField(df.getLabel(), df.getInputMode());
			if (field.length > 0) {
				long t;
				try {
					t = Long.parseLong(new String(field));
				} catch (NumberFormatException e) {
					t = LicenceManager.readLong(field, 0, field.length);
				}
				((DateField) newItem).setDate(new Date(t));
			}
		}
		// Items of other types, such as ChoiceGroup, decode to null.
		return newItem;
	}
	/** encode items as bytes, separated by '|'
	 @throws RuntimeException if an item cannot be processed */
	public final byte[] encodeItems(Item[] items) {
		Item item = null;
		byte bytes[] = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		for (int i = 0; i < items.length; i++) {
			try {
				if (i > 0) {
					// Separator goes between fields, not after the last, so n items give n-1 bars.
					baos.write('|');
				}
				item = items[i];
				encodeItem(item, baos);
			} catch (Exception e) {
				// Wraps the failure with the index of the item that broke.
				throw new RuntimeException("failed to process item " + i + ", exception: " + e);
			}
		}
		bytes = baos.toByteArray();
		try {
			baos.close();
		} catch (IOException e) {
		}
		return bytes;
	}
	/** choice groups write nothing, dates their time as decimal text, other items their text */
	public static void encodeItem(Item item, ByteArrayOutputStream out) throws Exception {
		if (item instanceof ChoiceGroup) {
			ChoiceGroup cg = (ChoiceGroup) item;
			// Selections are read but nothing is written, so a choice group gives an empty field.
			boolean[] flags = new boolean[cg.size()];
			cg.getSelectedFlags(flags);
		} else if (item instanceof DateField) {
			// Decimal text holds no '|', so the date stays one field; no date set writes nothing.
			Date date = ((DateField) item).getDate();
			if (date != null) {
				out.write(Long.toString(date.getTime()).getBytes());
			}
		} else {
			String s = itemText(item);
			byte[] textBytes = s.getBytes();
			out.write(textBytes);
		}
	}
	/** records keep no position field */
	public int getSortField() {
		return -1;
	}
	public final boolean hasItem(int fieldNo) {
		return fieldNo >= 0 && fieldNo < itemCount;
	}
	public final Item getItem(int fieldNo) {
		return items[fieldNo];
	}
	/** the field's value: an Integer for a numeric text field, else the field text */
	public final Object readValue(byte[] bytes, int fieldNo) {
		String text = new String(splitField(bytes, fieldNo));
		Item item = items[fieldNo];
		if (item instanceof TextField
				&& (((TextField) item).getConstraints() & TextField.CONSTRAINT_MASK) == TextField.NUMERIC
				&& text.length() > 0) {
			return new Integer(Integer.parseInt(text));
		}
		return text;
	}
	/**
	 * Bounds of the fieldNo'th field as splitField finds them: start + (end << 16), end exclusive.
	 */
	public final int getFieldRange(byte[] bytes, int fieldNo) {
		int first = 0, last = -1, field = 0;
		while (field <= fieldNo) {
			first = last + 1;
			last = first;
			while (last < bytes.length && bytes[last] != '|') {
				last++;
			}
			if (field == fieldNo) {
				break;
			}
			field++;
		}
		return first + (last << 16);
	}
	public static String truncatedString(byte[] field, int maxLength) {
		StringBuffer sb = null;
		if (field == null) {
			field = emptyBytes;
		}
		sb = new StringBuffer();
		// Decoded as encodeItem wrote it, so multi-byte text comes back whole.
		String text = new String(field);
		for (int j = 0; j < text.length(); j++) {
			// Needs maxLength of at least 2; e.g. max 5 and 8 chars gives "abc..".
			if (sb.length() >= maxLength) {
				sb.setLength(maxLength);
				sb.setCharAt(maxLength - 1, '.');
				sb.setCharAt(maxLength - 2, '.');
				break;
			}
			sb.append(text.charAt(j));
		}
		return sb.toString();
	}
	/**
	 * Returns bytes between the fieldNo'th pair of bars; a missing field gives an empty array.
	 */
	private static byte[] splitField(byte[] bytes, int fieldNo) {
		if (bytes == null) {
			bytes = emptyBytes;
		}
		int first = 0, last, field = 0;
		last = -1;
		while (field <= fieldNo) {
			first = last + 1;
			last = first;
			// A '|' inside text would split it into two fields, since no escaping is done.
			while (last < bytes.length && bytes[last] != '|') {
				last++;
			}
			if (field == fieldNo) {
				break;
			}
			field++;
		}
		byte[] value = new byte[last - first];
		if (value.length > 0) {
			System.arraycopy(bytes, first, value, 0, value.length);
		}
		return value;
	}
}
