// In-memory stand-in for the device's JSR-75 PIM API (javax.microedition.pim); no registry serves it.
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Values by field: each field holds a Vector of {value, Integer attributes} pairs. A value must
 * have the type its list gives the field. Nothing reaches the list before commit.
 */
public class PIMItem {

    public static final int BINARY = 0;
    public static final int BOOLEAN = 1;
    public static final int DATE = 2;
    public static final int INT = 3;
    public static final int STRING = 4;
    public static final int STRING_ARRAY = 5;

    private final PIMList list;
    private final Hashtable values = new Hashtable();

    PIMItem(PIMList list) {
        this.list = list;
    }

    public void commit() throws PIMException {
        list.store(this);
    }

    private Vector field(int field) {
        Vector v = (Vector) values.get(new Integer(field));
        if (v == null) {
            v = new Vector();
            values.put(new Integer(field), v);
        }
        return v;
    }

    private Object get(int field, int index, int type) {
        check(field, type);
        return ((Object[]) field(field).elementAt(index))[0];
    }

    private void add(int field, int attributes, Object value, int type) {
        check(field, type);
        field(field).addElement(new Object[] {value, new Integer(attributes)});
    }

    private void set(int field, int index, int attributes, Object value, int type) {
        check(field, type);
        field(field).setElementAt(new Object[] {value, new Integer(attributes)}, index);
    }

    private void check(int field, int type) {
        if (list.getFieldDataType(field) != type) {
            throw new IllegalArgumentException("Field " + field + " is not of type " + type);
        }
    }

    public int countValues(int field) {
        return field(field).size();
    }

    public int getAttributes(int field, int index) {
        return ((Integer) ((Object[]) field(field).elementAt(index))[1]).intValue();
    }

    public void removeValue(int field, int index) {
        field(field).removeElementAt(index);
    }

    public byte[] getBinary(int field, int index) {
        return (byte[]) get(field, index, BINARY);
    }

    public boolean getBoolean(int field, int index) {
        return ((Boolean) get(field, index, BOOLEAN)).booleanValue();
    }

    public long getDate(int field, int index) {
        return ((Long) get(field, index, DATE)).longValue();
    }

    public void addDate(int field, int attributes, long value) {
        add(field, attributes, new Long(value), DATE);
    }

    public void setDate(int field, int index, int attributes, long value) {
        set(field, index, attributes, new Long(value), DATE);
    }

    public int getInt(int field, int index) {
        return ((Integer) get(field, index, INT)).intValue();
    }

    public void addInt(int field, int attributes, int value) {
        add(field, attributes, new Integer(value), INT);
    }

    public void setInt(int field, int index, int attributes, int value) {
        set(field, index, attributes, new Integer(value), INT);
    }

    public String getString(int field, int index) {
        return (String) get(field, index, STRING);
    }

    public void addString(int field, int attributes, String value) {
        add(field, attributes, value, STRING);
    }

    public void setString(int field, int index, int attributes, String value) {
        set(field, index, attributes, value, STRING);
    }

    public String[] getStringArray(int field, int index) {
        return (String[]) get(field, index, STRING_ARRAY);
    }

    public void addStringArray(int field, int attributes, String[] value) {
        add(field, attributes, value, STRING_ARRAY);
    }

    public void setStringArray(int field, int index, int attributes, String[] value) {
        set(field, index, attributes, value, STRING_ARRAY);
    }

    /** For PIMList.items(String); text is lower case. */
    boolean containsText(String text) {
        for (Enumeration e = values.elements(); e.hasMoreElements();) {
            Vector v = (Vector) e.nextElement();
            for (int i = 0; i < v.size(); i++) {
                Object value = ((Object[]) v.elementAt(i))[0];
                if (value instanceof String[]) {
                    String[] s = (String[]) value;
                    for (int j = 0; j < s.length; j++) {
                        if (s[j] != null && s[j].toLowerCase().indexOf(text) != -1) {
                            return true;
                        }
                    }
                } else if (value instanceof String
                        && ((String) value).toLowerCase().indexOf(text) != -1) {
                    return true;
                }
            }
        }
        return false;
    }

    /** For PIMList.items(PIMItem): every template value has an equal value in this item. */
    boolean matches(PIMItem template) {
        for (Enumeration e = template.values.keys(); e.hasMoreElements();) {
            Integer key = (Integer) e.nextElement();
            Vector wanted = (Vector) template.values.get(key);
            Vector have = field(key.intValue());
            for (int i = 0; i < wanted.size(); i++) {
                Object value = ((Object[]) wanted.elementAt(i))[0];
                boolean found = false;
                for (int j = 0; j < have.size() && !found; j++) {
                    found = same(value, ((Object[]) have.elementAt(j))[0]);
                }
                if (!found) {
                    return false;
                }
            }
        }
        return true;
    }

    /** String array elements left null in the template match anything. */
    private static boolean same(Object wanted, Object value) {
        if (wanted instanceof String[] && value instanceof String[]) {
            String[] w = (String[]) wanted;
            String[] v = (String[]) value;
            for (int i = 0; i < w.length; i++) {
                if (w[i] != null && (i >= v.length || !w[i].equals(v[i]))) {
                    return false;
                }
            }
            return true;
        }
        return wanted.equals(value);
    }
}
