/*
 * Keeps a byte array of settings in record 1 of a record store whose name is the app title plus a
 * suffix. initSession opens or creates that store once and loads the record through onSuspend. It
 * falls back to onReset when the record cannot be read or is too short. onSave writes the array
 * back to the store. setByte, getByte, putLong and getLong read and write fixed offsets in the
 * same array, so data must be loaded or reset before they are used.
 */
package unnamed;

import javax.microedition.rms.RecordStoreException;

public abstract class RecordDataSettings extends SettingsBase {
protected String storeName;
protected byte[] data;

	public RecordDataSettings(MidletHost host) {
		super(host);
		storeName = getAppTitle() + dsSuffix;
	}
	
	public void initSession(boolean initialise) {
		super.initSession(initialise);
        // Setup runs only while no store of this name is held, so later calls skip the reload.
        if (getStore(storeName) == null) {
            boolean ok = false;
            try {
                openRecordStore(storeName, true);
                try {
                    onSuspend();
                    ok = true;
                } catch (RecordStoreException e) {
                    // If reading fails, the store is closed, deleted and reopened empty, so a
                    // damaged record does not stop the session from starting.
                    closeStore(storeName);
                    try {
                        host.deleteRecordStore(storeName);
                    } catch (Exception r) { /*ignore*/}

                    openRecordStore(storeName, true);
                }
            } catch (Exception e) {}
            
            // Data that is unreadable, missing or shorter than 100 bytes counts as absent and is
            // rebuilt by onReset.
            if (!ok || data == null || data.length < 100) {
            	onReset();
            }
        }
	}
	
	protected void onSuspend() throws RecordStoreException {
		super.onSuspend();
		data = readRecord(storeName, 1);
	}
	
	protected void onSave() throws RecordStoreException {
		super.onSave();
		writeRecord(storeName, 1, data);
	}

	public final void setByte(int index, int b) {
		data[index] = (byte)b;
	}
	/**
	 * Returns the signed byte, so stored values 128 to 255 come back negative. For example,
	 * setByte(0, 200) followed by getByte(0) gives -56.
	 */
	public final int getByte(int index) {
		return data[index];
	}

	public final void putLong(int i, int numbytes, long d) {
	    LicenceManager.writeLong(d, data, i, numbytes);
	}
	
	public final long getLong(int i, int numbytes) {
	    return LicenceManager.readLong(data, i, numbytes);
	}
}
