/*
 * Maps a slot of recordCount records in a named record store onto record numbers starting at
 * firstRecord, so index 0 is firstRecord. Reading an index at or past recordCount returns null
 * without touching the store; writing does no such bound check.
 */
package unnamed;

import javax.microedition.rms.RecordStoreException;

import uk.co.zenleza.midp.AbstractMIDlet;

public class RecordSlot {

	public AbstractMIDlet midlet;
	private String storeName;
	public int firstRecord;
	private int recordCount;

	public RecordSlot(AbstractMIDlet midlet, String storeName, int firstRecord,
	    int recordCount) {
		this.midlet = midlet;
		this.storeName = storeName;
		this.firstRecord = firstRecord;
		this.recordCount = recordCount;
	}

	public byte[] readRecord(int index) throws RecordStoreException {
		byte[] bytes = null;
		if (index < recordCount) {
			bytes = midlet.readRecord(storeName, firstRecord + index);
		}
		return bytes;
	}

	public void writeRecord(int index, byte[] buf) throws RecordStoreException {
		midlet.writeRecord(storeName, firstRecord + index, buf);
	}
}
