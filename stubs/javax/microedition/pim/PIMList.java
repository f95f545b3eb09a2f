// In-memory stand-in for the device's JSR-75 PIM API (javax.microedition.pim); no registry serves it.
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A handle on one named list. The subclass gives the supported fields, their types and labels, the
 * attributes of one field and the elements of the string array fields.
 */
public abstract class PIMList {

    private static int nextUid = 1;

    private final String name;
    private final int mode;
    /** The committed items, shared by every handle on this list. */
    final Vector data;
    private final int[] fields;
    private final int[] types;
    private final String[] labels;
    private final int uidField;
    private final int attributeField;
    private final int[] attributes;
    private final String[] attributeLabels;
    private final String[] elementLabels;

    PIMList(String name, int mode, Vector data, int[] fields, int[] types, String[] labels,
            int uidField, int attributeField, int[] attributes, String[] attributeLabels,
            String[] elementLabels) {
        this.name = name;
        this.mode = mode;
        this.data = data;
        this.fields = fields;
        this.types = types;
        this.labels = labels;
        this.uidField = uidField;
        this.attributeField = attributeField;
        this.attributes = attributes;
        this.attributeLabels = attributeLabels;
        this.elementLabels = elementLabels;
    }

    /** The items stay in memory. */
    public void close() throws PIMException {
    }

    public Enumeration items() throws PIMException {
        Vector copy = new Vector();
        for (int i = 0; i < data.size(); i++) {
            copy.addElement(data.elementAt(i));
        }
        return copy.elements();
    }

    /** Items with a STRING value, or a STRING_ARRAY element, containing the text, ignoring case. */
    public Enumeration items(String text) throws PIMException {
        String lower = text.toLowerCase();
        Vector found = new Vector();
        for (int i = 0; i < data.size(); i++) {
            PIMItem item = (PIMItem) data.elementAt(i);
            if (item.containsText(lower)) {
                found.addElement(item);
            }
        }
        return found.elements();
    }

    /** Items holding every value set in the template, with equal contents. */
    public Enumeration items(PIMItem template) throws PIMException {
        Vector found = new Vector();
        for (int i = 0; i < data.size(); i++) {
            PIMItem item = (PIMItem) data.elementAt(i);
            if (item.matches(template)) {
                found.addElement(item);
            }
        }
        return found.elements();
    }

    private int indexOf(int field) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] == field) {
                return i;
            }
        }
        return -1;
    }

    public boolean isSupportedField(int field) {
        return indexOf(field) != -1;
    }

    private int supported(int field) {
        int i = indexOf(field);
        if (i == -1) {
            throw new IllegalArgumentException("Unsupported field " + field);
        }
        return i;
    }

    public int getFieldDataType(int field) {
        return types[supported(field)];
    }

    public String getFieldLabel(int field) {
        return labels[supported(field)];
    }

    public int[] getSupportedAttributes(int field) {
        supported(field);
        return field == attributeField ? attributes : new int[0];
    }

    public boolean isSupportedAttribute(int field, int attribute) {
        int[] a = getSupportedAttributes(field);
        for (int i = 0; i < a.length; i++) {
            if (a[i] == attribute) {
                return true;
            }
        }
        return false;
    }

    public String getAttributeLabel(int attribute) {
        for (int i = 0; i < attributes.length; i++) {
            if (attributes[i] == attribute) {
                return attributeLabels[i];
            }
        }
        throw new IllegalArgumentException("Unsupported attribute " + attribute);
    }

    public int stringArraySize(int field) {
        if (getFieldDataType(field) != PIMItem.STRING_ARRAY) {
            throw new IllegalArgumentException("Not a string array: " + field);
        }
        return elementLabels.length;
    }

    public int[] getSupportedArrayElements(int field) {
        int[] elements = new int[stringArraySize(field)];
        for (int i = 0; i < elements.length; i++) {
            elements[i] = i;
        }
        return elements;
    }

    public String getArrayElementLabel(int field, int element) {
        stringArraySize(field);
        return elementLabels[element];
    }

    /** Called by PIMItem.commit: a new item joins the list and gets a UID if it has none. */
    void store(PIMItem item) {
        checkWritable();
        if (uidField != -1 && item.countValues(uidField) == 0) {
            item.addString(uidField, 0, String.valueOf(nextUid++));
        }
        if (!data.contains(item)) {
            data.addElement(item);
        }
    }

    void remove(PIMItem item) throws PIMException {
        checkWritable();
        if (!data.removeElement(item)) {
            throw new PIMException("Item not in list " + name);
        }
    }

    private void checkWritable() {
        if (mode == PIM.READ_ONLY) {
            throw new SecurityException("List " + name + " is read-only");
        }
    }
}
