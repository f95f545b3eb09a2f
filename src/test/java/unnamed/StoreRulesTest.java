/*
 * Tests rules that BlockRecordStore and RecordStoreAccess must keep for the contact list. Ids grow
 * past deleted records across reopening, and deleteAll starts them again at 1. A sorted
 * enumeration returns every record in strict order. A listing still finds the records after a
 * deleted id. openStore opens a new handle on the same "Rules" store each time.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Enumeration;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules the contact list rests on: record ids of the block store and the order of a sorted load.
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
		// Opens the store before use. The tests call nothing else first.
		store.ensureOpen(null);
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
		// Id 2 was deleted before the reopen, yet the next add gets 4, not 2.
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
			// 37 is prime, so i * 11 % 37 runs once through every offset 0..36, giving 37 distinct
			// names in scrambled order. For example, i = 1 gives offset 11 and i = 4 gives 44 % 37
			// = 7.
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
			// Requiring -1 rather than ≤ 0 also proves no name comes back twice.
			assertEquals(prev + " before " + next, -1, Integer.signum(prev.compareTo(next)));
		}
		store.close();
	}

	@Test
	public void listingByIdFindsRecordsAfterADeletedOne() throws Exception {
		Emulator.clearRecordStores();
		RecordStoreAccess access = new RecordStoreAccess("Access", new ContactForm(), 10);
		access.getCount();
		ContactForm form = new ContactForm();
		for (int i = 0; i < 3; i++) {
			access.fromItems(form, form.decodeItems(null));
		}
		access.delete(new Integer(1));
		// With id 1 deleted, the listing with this comparator still returns 2 and 3 in id order.
		assertEquals("2 3", list(access.enumerate(null, new ThrowingComparator())));
		access.reset();
	}
}
