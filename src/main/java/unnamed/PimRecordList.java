package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Item;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordFilter;

/**
 * Common abstract base class for PIM contact lists.
 */
public abstract class PimRecordList extends RecordManager {

    private PIM pim;
    private String listName;
    private int openMode;
    protected PIMList pimList;

    public PimRecordList(String listName) {
        pim = PIM.getInstance();
        this.listName = listName;
    }

    /**
     * Tries read-write first and falls back to read-only, returning the mode obtained. A failure
     * of the read-only open propagates to the caller.
     */
    public int open() {
        try {
            pimList = pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE, listName);
            openMode = PIM.READ_WRITE;
        } catch (Exception e) {
            try {
                pimList = pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY, listName);
            } catch (PIMException e2) {
                throw rethrow(e2);
            }
            openMode = PIM.READ_ONLY;
        }
        return openMode;
    }

    public final void close() {
        if (pimList != null) {
            try {
                pimList.close();
            } catch (Exception e) {
            }
            pimList = null;
        }
    }

    /**
     * The size is not computed; this always returns -1.
     */
    public final int getSizeAvailable() {
        return -1;
    }

    public final void setWriteMode(int mode) {
    }

    /**
     * Only a non-empty SubstringFilter narrows the result, using the list's own text match. Other
     * filters, an empty string and the comparator are ignored, and then all items are returned.
     */
    public final Enumeration enumerate(RecordFilter filter, RecordComparator comp) {
        Enumeration pimEnum = null;
        try {
            if (filter instanceof SubstringFilter) {
                String searchString = ((SubstringFilter) filter).pattern;
                if (searchString.length() > 0) {
                    pimEnum = pimList.items(searchString);
                }
            }
            if (pimEnum == null) {
                pimEnum = pimList.items();
            }
        } catch (PIMException e) {
            throw rethrow(e);
        }
        return pimEnum;
    }

    public final void deleteAll() {
        try {
            throw new Exception("delete all is not supported");
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    // throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * An attribute of 0 means no attribute is required. Otherwise the list must support that
     * attribute for the field.
     */
    private boolean isFieldSupported(PimField f) {
        boolean fieldOK = false;
        int fl = f.fieldId;
        int at = f.attribute;
        if (pimList.isSupportedField(fl) && (at == 0 || pimList.isSupportedAttribute(fl, at))) {
            fieldOK = true;
        }
        return fieldOK;
    }

    /**
     * Finds the first value whose attributes match. With f.attribute 0, only a value with no
     * attributes matches. Otherwise every bit of f.attribute must be set, e.g. 0x3 matches 0x7 but not
     * 0x2. Returns -1 when nothing matches or the field is unsupported.
     */
    protected final int findValueIndex(PIMItem item, PimField f) {
        int fl, at, n;
        int idx = -1;
        if (isFieldSupported(f)) {
            fl = f.fieldId;
            at = f.attribute;
            n = item.countValues(fl);
            for (int j = 0; j < n; ++j) {
                int a = item.getAttributes(fl, j);
                if (at == 0) {
                    if (a == 0) {
                        idx = j;
                        break;
                    }
                } else {
                    if ((a & at) == at) {
                        idx = j;
                        break;
                    }
                }
            }
        }
        return idx;
    }

    /**
     * Only element f.arrayElement of a string array changes. If every element ends up null or
     * empty, the whole value is removed. A new value is added only when it is non-empty, so value
     * must not be null.
     */
    protected final void setValue(PIMItem item, PimField f, String value) {
        int fl = f.fieldId;
        int at = f.attribute;
        int dt = pimList.getFieldDataType(fl);
        int valueIndex;
        if ((valueIndex = findValueIndex(item, f)) != -1) {
            if (dt == PIMItem.STRING_ARRAY) {
                String[] ss = item.getStringArray(fl, valueIndex);
                ss[f.arrayElement] = value;
                boolean hasvalues = false;
                for (int i = 0; i < ss.length; i++) {
                    if (ss[i] != null && ss[i].length() > 0) {
                        hasvalues = true;
                        break;
                    }
                }
                if (hasvalues) {
                    item.setStringArray(fl, valueIndex, at, ss);
                } else { // if new value is empty and old exists then delete it
                    item.removeValue(fl, valueIndex);
                }
            } else {
                item.setString(fl, valueIndex, item.getAttributes(fl, valueIndex), value);
            }
        } else if (isFieldSupported(f) && value.length() > 0) {
            if (dt == PIMItem.STRING_ARRAY) {
                int sa = pimList.stringArraySize(fl);
                String[] ss = new String[sa];
                ss[f.arrayElement] = value;
                item.addStringArray(fl, at, ss);
            } else {
                item.addString(fl, at, value);
            }
        }

    }

    protected final String getValue(PIMItem item, PimField f) {
        String str = "";
        int valueIndex;
        if ((valueIndex = findValueIndex(item, f)) != -1) {
            str = formatValue(item, f, valueIndex);
        }
        return str;
    }

    /**
     * Dispatches on f.dataType, not on the list's type. Null results and unknown types give "".
     */
    protected static String formatValue(PIMItem item, PimField f,
            int valueIndex) {
        int fl = f.fieldId;
        String str;
        boolean bool;
        int dt = f.dataType;
        switch (dt) {
            case PIMItem.BINARY:
                str = new String(item.getBinary(fl, valueIndex));
                break;
            case PIMItem.BOOLEAN:
                bool = item.getBoolean(fl, valueIndex);
                str = "" + bool;
                break;
            case PIMItem.DATE:
                long d = item.getDate(fl, valueIndex);
                str = "" + d;
                break;
            case PIMItem.INT:
                int i = item.getInt(fl, valueIndex);
                str = "" + i;
                break;
            case PIMItem.STRING:
                str = item.getString(fl, valueIndex);
                break;
            case PIMItem.STRING_ARRAY: {
                String[] strarr = item.getStringArray(fl, valueIndex);
                str = strarr[f.arrayElement];
                break;
            }
            default:
                str = null;
                break;
        }
        return str == null ? "" : str;
    }

    public final Item makeItem(String name) {
        return null;
    }

    public final PropertyMap getSettings() {
        return new PropertyMap("");
    }
}
