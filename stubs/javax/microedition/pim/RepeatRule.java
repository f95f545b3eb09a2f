// In-memory stand-in for the device's JSR-75 PIM API (javax.microedition.pim); no registry serves it.
package javax.microedition.pim;

import java.util.Hashtable;

public class RepeatRule {

    public static final int FREQUENCY = 0;
    public static final int DAY_IN_WEEK = 2;
    public static final int DAILY = 0x10;
    public static final int WEEKLY = 0x11;

    private final Hashtable fields = new Hashtable();

    public RepeatRule() {
    }

    /** A field never set throws. */
    public int getInt(int field) {
        Integer value = (Integer) fields.get(new Integer(field));
        if (value == null) {
            throw new FieldEmptyException("Repeat field " + field + " is empty");
        }
        return value.intValue();
    }

    public void setInt(int field, int value) {
        fields.put(new Integer(field), new Integer(value));
    }

    /** The value, or dflt when unset. */
    int getInt(int field, int dflt) {
        Integer value = (Integer) fields.get(new Integer(field));
        return value == null ? dflt : value.intValue();
    }
}
