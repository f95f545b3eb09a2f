package unnamed;

import java.util.Enumeration;

import javax.microedition.rms.RecordEnumeration;

/**
 * RecordIdEnumeration wraps a RecordEnumeration and returns the record ids relative to a base
 * offset, skipping ids at or below the offset.
 *
 * @see javax.microedition.rms.RecordEnumeration
 */
public final class RecordIdEnumeration implements Enumeration {
    private RecordEnumeration recordEnum;
    private int minId;
    private Object nextValue;

    /**
     * Constructs an enumeration over the ids of the given record enumeration, relative to the
     * specified offset.
     */
    public RecordIdEnumeration(RecordEnumeration enumerator, int offset) {
        recordEnum = enumerator;
        minId = offset;
    }

    /**
     * Advances to the next record id above the offset. Returns whether the underlying enumeration
     * still had elements when it was asked.
     */
    public final boolean hasMoreElements() {
        nextValue = null;
        boolean moreElements;
        while (moreElements = recordEnum.hasNextElement()) {
            try {
                int nextID = recordEnum.nextRecordId();

                if (nextID <= minId) {
                    continue;
                }

                nextValue = new Integer(nextID - minId);
                break;
            } catch (Exception e) {
            }
        }

        return moreElements;
    }

    /**
     * Returns the record id found by the last call to hasMoreElements, relative to the offset,
     * or null if none was found.
     * @see #hasMoreElements
     */
    public final Object nextElement() {
        return nextValue;
    }
}
