package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStoreException;

public abstract class PersistentStore extends LicensedBase {
    protected byte[] storedBytes;
    protected String storeName;

    public PersistentStore(AlertListener listener) {
        super(listener);
        new Command("OK", Command.BACK, 1);
        // The store name combines the base name with the suffix.
        storeName = storeBaseName() + storeSuffix;
    }

    /**
     * Runs only if the store is not already open. An unreadable store is deleted and recreated.
     * Fewer than 100 bytes, or any failure, resets the record.
     */
    public void openOrCreate(boolean idempotent) {
        super.openOrCreate(idempotent);
        if (getRecordStore(storeName) == null) {
            boolean ok = false;
            try {
                openRecordStore(storeName, true);
                try {
                    readRecord();
                    ok = true;
                } catch (RecordStoreException e) {
                    closeRecordStore(storeName);
                    try {
                        StorageUtil.deleteRecordStore(storeName);
                    } catch (Exception ex) {
                    }
                    openRecordStore(storeName, true);
                }
            } catch (Exception e) {
            }
            if (!ok || storedBytes == null || storedBytes.length < 100) {
                resetRecord();
            }
        }
    }

    /**
     * Record 1 holds the byte array.
     */
    protected void readRecord() throws RecordStoreException {
        super.readRecord();
        storedBytes = readBytes(storeName, 1);
    }

    protected void writeRecord() {
        super.writeRecord();
        writeBytes(storeName, 1, storedBytes);

    }

    public final void setByte(int off, int v) {
        storedBytes[off] = (byte) v;
    }

    /**
     * The value is signed, so a stored 0xFF reads back as -1. Offsets are not range-checked.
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
