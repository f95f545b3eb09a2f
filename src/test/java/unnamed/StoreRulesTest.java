package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordComparator;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules the contact list rests on: record ids of the block store, the order of a sorted load, and
 * how FieldRecordComparator orders records.
 */
public class StoreRulesTest {
	private static MidletHost host;

	@BeforeClass
	public static void emulator() {
		Emulator.start();
		host = new DefaultPlatform(Emulator.midlet());
	}

	private static BlockRecordStore openStore() {
		BlockRecordStore store = new BlockRecordStore(host, "Rules", (byte) 1);
		store.attachConverter(null);
		return store;
	}

	private static String list(Enumeration e) {
		StringBuffer sb = new StringBuffer();
		while (e.hasMoreElements()) {
			sb.append(e.nextElement()).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void deletedIdsAreNotReusedAndDeleteAllStartsAgain() {
		Emulator.clearRecordStores();
		BlockRecordStore store = openStore();
		assertEquals(new Integer(1), store.addRecord("a".getBytes()));
		assertEquals(new Integer(2), store.addRecord("b".getBytes()));
		assertEquals(new Integer(3), store.addRecord("c".getBytes()));
		store.deleteRecord(new Integer(2));
		store.close();

		store = openStore();
		assertEquals(new Integer(4), store.addRecord("d".getBytes()));
		assertEquals("1 3 4", list(store.enumerateRecords(null, null)));
		assertEquals(3, store.getNumRecords());
		assertEquals("c", new String(store.getRecord(new Integer(3))));

		store.deleteAll();
		assertEquals("", list(store.enumerateRecords(null, null)));
		assertEquals(new Integer(1), store.addRecord("e".getBytes()));
		store.close();
	}

	@Test
	public void sortedLoadReturnsEveryRecordInOrder() {
		Emulator.clearRecordStores();
		BlockRecordStore store = openStore();
		// 37 names in scrambled order: several buckets, the last one partly filled
		for (int i = 0; i < 37; i++) {
			store.addRecord(("n" + (char) ('a' + (i * 11) % 37)).getBytes());
		}
		Enumeration e = store.enumerateRecords(null, new ByteArrayRecordComparator());
		Vector names = new Vector();
		while (e.hasMoreElements()) {
			names.addElement(new String(store.getRecord(e.nextElement())));
		}
		assertEquals(37, names.size());
		for (int i = 1; i < names.size(); i++) {
			String prev = (String) names.elementAt(i - 1);
			String next = (String) names.elementAt(i);
			assertEquals(prev + " before " + next, -1, Integer.signum(prev.compareTo(next)));
		}
		store.close();
	}

	@Test
	public void fieldComparatorOrdersByTheChosenField() {
		Emulator.start();
		FormRecordCodec form = new FormRecordCodec(new Item[]{
				new TextField("Name", "", 32, TextField.ANY),
				new TextField("Age", "", 3, TextField.NUMERIC)});
		FieldRecordComparator byName = new FieldRecordComparator(form);
		byName.setFieldIndex(0);
		assertEquals(RecordComparator.FOLLOWS, byName.compare("Bob|9".getBytes(), "Alice|10".getBytes()));

		// numeric fields compare as numbers, not as text
		FieldRecordComparator byAge = new FieldRecordComparator(form);
		byAge.setFieldIndex(1);
		assertEquals(RecordComparator.PRECEDES, byAge.compare("Bob|9".getBytes(), "Alice|10".getBytes()));

		// a field the form has no item for compares its raw bytes, unsigned
		FieldRecordComparator byExtra = new FieldRecordComparator(form);
		byExtra.setFieldIndex(2);
		assertEquals(RecordComparator.FOLLOWS, byExtra.compare("x|1|\u00e9".getBytes(), "x|1|z".getBytes()));
		assertEquals(RecordComparator.PRECEDES, byExtra.compare("x|1|a".getBytes(), "x|1|ab".getBytes()));
		assertEquals(RecordComparator.EQUIVALENT, byExtra.compare("y|2|ab".getBytes(), "x|1|ab".getBytes()));
	}
}
