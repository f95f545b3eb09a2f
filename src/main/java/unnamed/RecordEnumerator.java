package unnamed;

import java.util.Enumeration;

import javax.microedition.rms.InvalidRecordIDException;

/**
 * The logical ids (Integer, ascending from 1) of the records present in a RecordStoreBase. Deleted
 * ids are skipped; logical id = store id - recordIdOffset.
 */
public final class RecordEnumerator implements Enumeration {
	private RecordStoreBase base;
	private int storeId;
	private Integer next;

	public RecordEnumerator(RecordStoreBase base) {
		this.base = base;
		this.storeId = base.recordIdOffset;
	}

	public boolean hasMoreElements() {
		if (next == null) {
			try {
				int end = base.store.getNextRecordID();
				while (next == null && ++storeId < end) {
					try {
						base.store.getRecordSize(storeId);
						next = new Integer(storeId - base.recordIdOffset);
					} catch (InvalidRecordIDException ex) {
					}
				}
			} catch (Exception ex) {
				throw new RuntimeException(ex.toString());
			}
		}
		return next != null;
	}

	public Object nextElement() {
		hasMoreElements();
		Object id = next;
		next = null;
		return id;
	}
}
