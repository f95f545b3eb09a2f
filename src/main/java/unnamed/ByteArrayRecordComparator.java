package unnamed;

import javax.microedition.rms.RecordComparator;

/**
 * Compares two byte arrays for lexical ordering, byte by byte as unsigned values. A shorter array
 * that is a prefix of the other precedes it.
 *
 * @see RecordComparator
 */
public final class ByteArrayRecordComparator implements RecordComparator {

    /**
     * Null precedes non-null. Bytes compare unsigned, so {0x80} follows {0x7f}. A prefix comes
     * first, so {1,2} precedes {1,2,0}.
     */
    public final int compare(byte[] a1, byte[] a2) {
        if (a1 == null) {
            if (a2 == null) {
                return EQUIVALENT;
            }
            return PRECEDES;
        }
        if (a2 == null) {
            return FOLLOWS;
        }

        int n = Math.min(a1.length, a2.length);
        int i;
        for (i = 0; i < n; i++) {
            int b1 = a1[i] & 0xff;
            int b2 = a2[i] & 0xff;
            if (b1 < b2) {
                return PRECEDES;
            }
            if (b1 > b2) {
                return FOLLOWS;
            }
        }

        if (a1.length < a2.length) {
            return PRECEDES;
        }
        if (a1.length > a2.length) {
            return FOLLOWS;
        }

        return EQUIVALENT;
    }
}
