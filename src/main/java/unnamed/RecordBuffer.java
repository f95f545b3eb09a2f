/*
 * Keeps records as copied byte arrays in a Vector whose positions serve as record ids, and
 * converts the whole Vector to and from bytes through ObjectStreamer. A deleted record keeps its
 * slot, holding a marker value, so later ids never shift. checkIndex guards every read, write and
 * delete, refusing ids past the end and deleted slots.
 */
package unnamed;

import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;

/**
 * RecordBuffer holds records in a Vector and serialises the whole set to a byte array.
 *
 * @see Vector
 */
public final class RecordBuffer {

    /**
     * Marker for a deleted slot. checkIndex compares with equals, so any Integer of value -2 found
     * in a slot counts as deleted, not only this instance.
     */
    private final static Object DELETED = new Integer(-2);
    private Vector records;

    public RecordBuffer(int size) {
        records = new Vector(size);
    }

    /**
     * Rebuilds the Vector from bytes made by toByteArray. Any failure, including data that does
     * not decode to a Vector, is rethrown as a RecordStoreException that carries only the message.
     */
    public RecordBuffer(byte[] serialData) throws RecordStoreException {
        try {
            ObjectStreamer s = new ObjectStreamer();
            s.setInputBytes(serialData);
            records = (Vector) s.readObject();
        } catch (Exception e) {
            throw new RecordStoreException(e.getMessage());
        }
    }

    final byte[] toByteArray() throws RecordStoreException {
        try {
            ObjectStreamer s = new ObjectStreamer();
            s.setOutput((DataOutputStream) null);
            s.writeObject(records);
            return s.toByteArray();
        } catch (Exception e) {
            throw new RecordStoreException(e.getMessage());
        }
    }

    final int size() {
        return records.size();
    }

    final byte[] getRecord(int id) throws RecordStoreException {
        checkIndex(id);
        return (byte[]) records.elementAt(id);
    }

    final int addRecord(byte[] data, int offset, int size) throws RecordStoreException {
        // A null placeholder is appended first so that checkIndex in setRecord accepts the new id;
        // the id is the new last index, e.g. 0 for an empty buffer.
        records.addElement(null);
        int id = records.size() - 1;
        setRecord(id, data, offset, size);
        return id;
    }

    final void setRecord(int id, byte[] data, int offset, int size) throws RecordStoreException {
        checkIndex(id);
        // Stores its own copy of size bytes starting at offset, so later changes to the caller's
        // array do not reach the stored record.
        byte[] copy = new byte[size];
        for (int i = 0; i < size; i++) {
            copy[i] = data[offset++];
        }
        records.setElementAt(copy, id);
    }

    final void delete(int id) throws RecordStoreException {
        checkIndex(id);
        records.setElementAt(DELETED, id);
    }

    private void checkIndex(int id) throws RecordStoreException {
        Object record;
        // A null slot passes, which setRecord needs for the placeholder added by addRecord.
        if (id < records.size()
                && ((record = records.elementAt(id)) == null || !record.equals(DELETED))) {
            return;
        }
        throw new InvalidRecordIDException("Bad record " + id);
    }
}
