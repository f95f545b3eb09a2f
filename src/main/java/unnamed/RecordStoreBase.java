package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;

/**
 * An RMS record store with logical record ids, a record cache, a metadata record and write modes.
 * The metadata is store record 1, so store id = recordIdOffset + logical id. Write mode 1 writes
 * through; any other mode holds what can wait until the mode returns to 1 or the store closes.
 * Failures are thrown unchecked.
 */
public class RecordStoreBase {
	public static boolean copyBlocks;
	private static Gauge progress;

	protected byte[] metadata;
	protected boolean metadataDirty;
	protected int recordIdOffset = 1;
	protected Hashtable recordCache;
	protected int writeMode = 1;
	protected int nextRecordId = -1;

	private MidletHost host;
	private String name;
	RecordStore store;
	private PropertyMap settings = new PropertyMap("");

	public RecordStoreBase(MidletHost host, String name) {
		this.host = host;
		this.name = name;
		resetState();
	}

	/**
	 * A progress gauge from 0 to 9 with the given label; showProgress moves the latest one.
	 */
	public static Item makeItem(String label) {
		progress = new Gauge(label, false, 9, 0);
		return progress;
	}

	/** Steps run from 1 (start) to 9 (done). */
	public static void showProgress(int step) {
		if (progress != null) {
			progress.setValue(step);
		}
	}

	protected void resetState() {
		this.recordCache = new Hashtable();
		this.metadata = null;
		this.metadataDirty = false;
		this.nextRecordId = -1;
		this.writeMode = 1;
	}

	/**
	 * Creates the metadata of a new store and adds it as the first store record. Returns its
	 * store id.
	 */
	protected int writeMetadata() {
		this.metadata = new byte[12];
		this.metadataDirty = false;
		return addStoreRecord(this.metadata, 0, this.metadata.length);
	}

	/**
	 * Reads the metadata record. Returns 0 for a new (empty) store, else the metadata length.
	 */
	protected int readMetadata() {
		try {
			if (store.getNumRecords() == 0) {
				return 0;
			}
		} catch (Exception ex) {
			throw unchecked(ex);
		}
		this.metadata = readStoreRecord(this.recordIdOffset);
		return this.metadata.length;
	}

	/** Writes the metadata if it changed. */
	public void flush() {
		if (this.metadataDirty) {
			setStoreRecord(this.recordIdOffset, this.metadata, 0, this.metadata.length);
			this.metadataDirty = false;
		}
	}

	protected int toStoreId(Object id) {
		return this.recordIdOffset + ((Integer) id).intValue();
	}

	/** The number of records, not counting the metadata record. */
	public int getNumRecords() {
		try {
			return store.getNumRecords() - this.recordIdOffset;
		} catch (Exception ex) {
			throw unchecked(ex);
		}
	}

	/** The id the next added store record gets, in store-id space. */
	public int getNextRecordID() {
		try {
			return store.getNextRecordID();
		} catch (Exception ex) {
			throw unchecked(ex);
		}
	}

	public byte[] getRecord(Object id) {
		byte[] record;
		if ((record = (byte[]) this.recordCache.get(id)) == null) {
			record = readStoreRecord(toStoreId(id));
			cacheRecord(id, record);
		}
		return record;
	}

	public void setRecord(Object id, byte[] record) {
		setStoreRecord(toStoreId(id), record, 0, record.length);
		cacheRecord(id, record);
	}

	/** Returns the logical id of the new record. */
	public Object addRecord(byte[] record) {
		Object id = new Integer(addStoreRecord(record, 0, record.length) - this.recordIdOffset);
		cacheRecord(id, record);
		return id;
	}

	public void deleteRecord(Object id) {
		try {
			store.deleteRecord(toStoreId(id));
		} catch (Exception ex) {
			throw unchecked(ex);
		}
		this.recordCache.remove(id);
	}

	/**
	 * The ids of the records the filter accepts, in id order; the comparator is not applied here.
	 */
	public Enumeration enumerateRecords(RecordFilter filter, RecordComparator comparator) {
		Vector ids = new Vector();
		Enumeration e = new RecordEnumerator(this);
		while (e.hasMoreElements()) {
			Object id = e.nextElement();
			if ((filter == null) || filter.matches(getRecord(id))) {
				ids.addElement(id);
			}
		}
		return ids.elements();
	}

	protected byte[] readStoreRecord(int storeId) {
		try {
			byte[] record = store.getRecord(storeId);
			// RMS gives null for an empty record.
			return (record == null) ? FormRecordCodec.emptyBytes : record;
		} catch (Exception ex) {
			throw unchecked(ex);
		}
	}

	protected int addStoreRecord(byte[] data, int offset, int length) {
		try {
			return store.addRecord(data, offset, length);
		} catch (Exception ex) {
			throw unchecked(ex);
		}
	}

	protected void setStoreRecord(int storeId, byte[] data, int offset, int length) {
		try {
			store.setRecord(storeId, data, offset, length);
		} catch (Exception ex) {
			throw unchecked(ex);
		}
	}

	protected void cacheRecord(Object id, byte[] record) {
		this.recordCache.put(id, record);
	}

	/**
	 * Opens the store on first use; a new store gets its metadata. The converter is not kept.
	 */
	public void ensureOpen(FormRecordCodec converter) {
		if (store == null) {
			open();
		}
	}

	private void open() {
		try {
			store = host.openRecordStore(name, true);
		} catch (Exception ex) {
			throw unchecked(ex);
		}
		if (readMetadata() == 0) {
			writeMetadata();
		}
	}

	public void close() {
		if (store != null) {
			flush();
			try {
				store.closeRecordStore();
			} catch (Exception ex) {
				throw unchecked(ex);
			} finally {
				store = null;
				resetState();
			}
		}
	}

	/** The free bytes of the store, 0 when it is not open. */
	public int getSizeAvailable() {
		try {
			return (store == null) ? 0 : store.getSizeAvailable();
		} catch (Exception ex) {
			throw unchecked(ex);
		}
	}

	/** Removes every record: the store is deleted and opened again, empty. */
	public void deleteAll() {
		close();
		try {
			host.deleteRecordStore(name);
		} catch (Exception ex) {
			throw unchecked(ex);
		}
		open();
	}

	/** The list settings, such as "filter". */
	public PropertyMap getSettings() {
		return settings;
	}

	/**
	 * Sets the write mode: 2 before a batch of changes, 1 after it, which flushes.
	 */
	public void setWriteMode(int mode) {
		this.writeMode = mode;
		if (mode == 1) {
			flush();
		}
	}

	private static RuntimeException unchecked(Exception ex) {
		if (ex instanceof RuntimeException) {
			return (RuntimeException) ex;
		}
		return new RuntimeException(ex.toString());
	}
}
