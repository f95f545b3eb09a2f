package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** MIDlet whose settings are kept as a byte record in the record store */
public abstract class PersistentMidlet extends AppInfoScreen {
	public byte[] recordData;
	/**
	 * Records shorter than this are reset on startup.
	 */
	public static int getRecordSize() {
		return 100;
	}
	//*********************************************************
	public void startApp() throws MIDletStateChangeException {
		// Tracks nesting depth for the duration of startup.
		startDepth++;
		super.startApp();
		boolean resetDone = false;
		try {
			// A store that cannot be read is deleted and recreated, dropping all saved data.
			openStore(rsName, true);
			try {
				prepareShutdown();
				resetDone = true;
			} catch (RecordStoreException e) {
				// unreadable store: delete it and open a fresh one
				closeStore(rsName);
				try {
					RecordStore.deleteRecordStore(rsName);
				} catch (Exception e2) {
				}
				openStore(rsName, true);
			}
		} catch (Exception e) {
		}
		/** reset when the record could not be read or is too short */
		if (!resetDone || recordData == null || recordData.length < getRecordSize()) {
			onReset();
		}
		startDepth--;
	}
	/** read attributes from record store */
	public void prepareShutdown() throws Exception {
		super.prepareShutdown();
		// Settings live in record 1 of the store.
		recordData = readRecord(rsName, 1);
	}
	/** write attributes to record store */
	public void finishShutdown() throws Exception {
		super.finishShutdown();
		writeRecord(rsName, 1, recordData);
	}
	//-------------------------------------------------------------	Model
	public final void setRecordByte(int i, int b) {
		recordData[i] = (byte) b;
	}
	/** record byte at i */
	public final int getRecordByte(int i) {
		// Returns the signed byte, so values range from -128 to 127.
		return recordData[i];
	}
	/** write long to record store bytes at i */
	public final void writeLong(int i, int n, long l) {
		writeLong(l, recordData, i, n);
	}
	public final long readLong(int i, int n) {
		return readLong(recordData, i, n);
	}
	/** play an alert type, else pass the event to the event handler */
	public final boolean handleEvent(Object event, int volume, int duration) {
		boolean rc = false;
		if (event instanceof AlertType) {
			AlertType at = (AlertType)event;
			at.playSound(Display.getDisplay(this));
			rc = true;
		} else if (eventHandler != null) {
			rc = eventHandler.handleEvent(event, volume, duration);
		}
		return rc;
	}
}
