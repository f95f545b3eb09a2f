package unnamed;

import javax.microedition.lcdui.Item;
import javax.microedition.rms.RecordComparator;

/**
 * Compares two byte arrays by comparing only a sub-area (the specified field value) of the array.
 * The item corresponding to the specified field index is defined by the FormRecordCodec supplied when
 * constructing the comparator.
 *
 * @see RecordComparator
 * @see FormRecordCodec
 */
public final class FieldRecordComparator implements RecordComparator {
    private int sortDirection = 0;
    private Item fieldItem;
    private FormRecordCodec helper;
    private int fieldIndex;

    /**
     * Constructs a field comparator that will use the specified helper.
     */
    public FieldRecordComparator(FormRecordCodec helper) {
        this.helper = helper;
    }

    /**
     * Sets the field index to compare. A value of -1 makes the comparator use the whole record
     * byte array.
     */
    public final void setFieldIndex(int val) {
        fieldIndex = val;
        fieldItem = null;

        if (val != -1 && helper.hasItem(fieldIndex)) {
            fieldItem = helper.getItem(fieldIndex);
        }
    }

    /**
     * Compares two byte array records. When the field has an item, the decoded field values are
     * compared (numerically for integers, otherwise as strings); otherwise the raw bytes of the
     * field, or of the whole record, are compared.
     */
    public final int compare(byte[] a, byte[] b) {
        if (a == null) {
            if (b == null) {
                return EQUIVALENT;
            }

            return PRECEDES;
        }

        if (b == null) {
            return FOLLOWS;
        }

        // Compare item values (defined fields only).
        if (fieldItem != null) {
            // Integers compare numerically. Any other mix compares by toString, so both values
            // must be non-null.
            Object object1 = helper.readValue(a, fieldIndex);
            Object object2 = helper.readValue(b, fieldIndex);
            int result = RecordComparator.EQUIVALENT;

            if (object1 instanceof Integer && object2 instanceof Integer) {
                int n1 = ((Integer) object1).intValue();
                int n2 = ((Integer) object2).intValue();

                if (n1 < n2) {
                    result = RecordComparator.PRECEDES;
                }

                if (n1 > n2) {
                    result = RecordComparator.FOLLOWS;
                }
            } else {
                // Compare for String ordering.
                result = object1.toString().compareTo(object2.toString());
            }

            if (result < 0) {
                return RecordComparator.PRECEDES;
            }

            if (result > 0) {
                return RecordComparator.FOLLOWS;
            }
        } else {
            int aStart = 0;
            int bStart = 0;
            int aLen;
            int bLen;

            // Compare raw bytes of the field, or of the whole record when no field index is set.
            if (fieldIndex != -1) {
                // Start offset in the low 16 bits, end offset in the high 16 bits.
                int positions = helper.getFieldRange(a, fieldIndex);
                int positionsB = helper.getFieldRange(b, fieldIndex);
                int posA = positions & 0xffff;
                int posB = positionsB & 0xffff;
                aStart = posA;
                bStart = posB;
                aLen = (positions >>> 16) - posA;
                bLen = (positionsB >>> 16) - posB;
            } else {
                aLen = a.length;
                bLen = b.length;
            }
            int n = Math.min(aLen, bLen);

            for (int i = 0; i < n; i++) {
                // Masking makes bytes compare unsigned. Without it, 0x80 would sort before 0x00.
                int b1 = a[i + aStart] & 0xff;
                int b2 = b[i + bStart] & 0xff;

                if (b1 < b2) {
                    return RecordComparator.PRECEDES;
                }

                if (b1 > b2) {
                    return RecordComparator.FOLLOWS;
                }
            }

            if (aLen < bLen) {
                return RecordComparator.PRECEDES;
            }

            if (aLen > bLen) {
                return RecordComparator.FOLLOWS;
            }
        }

        return RecordComparator.EQUIVALENT;
    }
}
