/*
 * Keeps application settings as one byte array held in record 1 of a record store named after the
 * application title. initSession opens the store once and loads the array, and onSave writes it
 * back. The accessors read and write the array in place, so initSession must run before they are
 * used.
 */
package unnamed;

import javax.microedition.rms.RecordStoreException;

public abstract class PersistentStore extends SettingsBase {
    protected byte[] storedBytes;
    protected String storeName;

    public PersistentStore(MidletHost host) {
        super(host);
        storeName = getAppTitle() + dsSuffix;
    }

    /**
     * If reading fails, the store is deleted and recreated empty and ok stays false, so onReset
     * runs. onReset also runs when the stored data is missing or shorter than 100 bytes.
     */
    public void initSession(boolean idempotent) {
        super.initSession(idempotent);
        if (getStore(storeName) == null) {
            boolean ok = false;
            try {
                openRecordStore(storeName, true);
                try {
                    onSuspend();
                    ok = true;
                } catch (RecordStoreException e) {
                    closeStore(storeName);
                    try {
                        host.deleteRecordStore(storeName);
                    } catch (Exception ex) {
                    }
                    openRecordStore(storeName, true);
                }
            } catch (Exception e) {
            }
            if (!ok || storedBytes == null || storedBytes.length < 100) {
                onReset();
            }
        }
    }

    protected void onSuspend() throws RecordStoreException {
        super.onSuspend();
        storedBytes = readRecord(storeName, 1);
    }

    protected void onSave() throws RecordStoreException {
        super.onSave();
        writeRecord(storeName, 1, storedBytes);

    }

    public final void setSetting(int off, int v) {
        storedBytes[off] = (byte) v;
    }

    /**
     * Returns the stored byte sign-extended, so values above 127 written by setSetting come back
     * negative.
     */
    public final int getByte(int off) {
        return storedBytes[off];
    }

    public final void putLong(int off, int len, long v) {
        writeLong(v, storedBytes, off, len);
    }

    public final long getLong(int off, int len) {
        return readLong(storedBytes, off, len);
    }

}
