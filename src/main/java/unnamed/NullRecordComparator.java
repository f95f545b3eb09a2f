package unnamed;

import javax.microedition.rms.RecordComparator;

/**
 * NullRecordComparator always returns "equal" from the compare method.
 *
 * @see RecordComparator
 */
public final class NullRecordComparator implements RecordComparator {
    /**
     * Every pair compares equal, so no ordering is imposed.
     */
    public final int compare(byte[] a, byte[] b) {
        return RecordComparator.EQUIVALENT;
    }
}
