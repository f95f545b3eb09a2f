package unnamed;

import javax.microedition.rms.RecordStoreException;

/** ordered array of elements stored in record store */
public class RecordWindow {
	/**
	 * Window of count consecutive records in the named store, starting at firstRecord; index n
	 * maps to record firstRecord + n.
	 */
	public LicenceManager owner;
	private String storeName;
	public int firstRecord;
	private int count;
	public RecordWindow(LicenceManager owner, String name, int firstRecord, int count) {
		this.owner = owner;
		this.storeName = name;
		this.firstRecord = firstRecord;
		this.count = count;
	}
	/** read nth record or null */
	public final byte[] readRecord(int n) throws RecordStoreException {
		// Indices at or past count return null instead of reading outside the window; negative n
		// is not checked.
		if (n < count) {
			return owner.readRecord(this.storeName, firstRecord + n);
		}
		return null;
	}
	/** write nth record */
	public final void writeRecord(int n, byte[] bytes) throws RecordStoreException {
		// Unlike readRecord, there is no bound check, so n at or past count writes outside the
		// window.
		owner.writeRecord(this.storeName, firstRecord+n, bytes);
	}
	/** free bytes in the store, 0 if unknown */
	public final int getSizeAvailable() {
		try {
			return owner.getStore(storeName).getSizeAvailable();
		} catch (Exception e) {
			return 0;
		}
	}
}
