/*
 * Gives PimRecords a base over a PIM list. getCount opens the list and must come before any method
 * that uses list. The helpers map a FieldKey (field id plus attribute bits) to one value slot in a
 * PIMItem, which subclasses use to read and write items.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordFilter;

public abstract class PimStore
	implements PimRecords
{
    private PIM pim;
    private String listName;
    /**
     * Null before getCount and again after reset.
     */
    public PIMList list;
    private int openMode;

    public PimStore(String listName)
    {
        pim = PIM.getInstance();
        this.listName = listName;
    }

    public int getCount()
        throws Exception
    {
        try
        {
            // Tries read-write first and falls back to read-only on any exception; the mode that
            // succeeded is returned and kept as openMode.
            list = pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE, listName);
            openMode = PIM.READ_WRITE;
        }
        catch(Exception e)
        {
            list = pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY, listName);
            openMode = PIM.READ_ONLY;
        }
        return openMode;
    }

    public final void reset()
    {
        if(list != null)
        {
            try
            {
                list.close();
            }
            catch(Exception exception) {}
            list = null;
        }
    }

    public final int size()
        throws Exception
    {
        // Reports no capacity figure; always -1.
        return -1;
    }

    public final Enumeration enumerate(RecordFilter filter, RecordComparator comparator)
        throws Exception
    {
        Enumeration it = null;
        // A non-empty SubstringFilter pattern, already lower-cased by that filter, is passed to
        // PIMList.items(String). Anything else, including an empty pattern, lists all items. The
        // comparator is ignored.
        if(filter instanceof SubstringFilter)
        {
            String prefix = ((SubstringFilter)filter).pattern;
            if(prefix.length() > 0)
                it = list.items(prefix);
        }
        if(it == null)
            it = list.items();
        return it;
    }

    public final void deleteAll()
        throws Exception
    {
        // Clearing the whole list always fails here.
        throw new Exception("delete all is not supported");
    }

    public final boolean isSupported(FieldKey fieldName)
    {
        boolean b = false;
        int field = fieldName.fieldId;
        int attribute = fieldName.attributeId;
        // An attributeId of 0 asks only for the field; otherwise the attribute must be supported
        // too.
        if(list.isSupportedField(field) && (attribute == 0 || list.isSupportedAttribute(field, attribute)))
            b = true;
        return b;
    }

    public final int findValueIndex(PIMItem contact, FieldKey fieldName)
    {
        int valueIndex = -1;
        if(isSupported(fieldName))
        {
            int field = fieldName.fieldId;
            int attribute = fieldName.attributeId;
            int numValues = contact.countValues(field);
            for(int i = 0; i < numValues; i++)
            {
                int attributes = contact.getAttributes(field, i);
                // Attribute 0 matches only a value that has no attributes at all. Otherwise, the
                // first value whose bits include every requested bit matches, e.g. attributes 6
                // match requested 2 because 6 & 2 == 2.
                if(attribute == 0)
                {
                    if(attributes == 0)
                    {
                        valueIndex = i;
                        break;
                    }
                } else
                if((attributes & attribute) == attribute)
                {
                    valueIndex = i;
                    break;
                }
            }

        }
        return valueIndex;
    }

    public final void setValue(PIMItem contact, FieldKey fieldName, String value)
    {
        int field = fieldName.fieldId;
        int attribute = fieldName.attributeId;
        int valueIndex;
        // Overwrites the matching slot if there is one. Otherwise a value is added only for a
        // supported field and a non-empty string, so an empty value never creates a slot.
        if((valueIndex = findValueIndex(contact, fieldName)) != -1)
            contact.setString(field, valueIndex, contact.getAttributes(field, valueIndex), value);
        else
            if(isSupported(fieldName) && value.length() > 0)
                contact.addString(field, attribute, value);
    }

    public final String getValue(PIMItem contact, FieldKey name)
    {
        // Returns "" when the item has no matching value.
        String value = "";
        int field = name.fieldId;
        int valueIndex;
        if((valueIndex = findValueIndex(contact, name)) != -1)
            value = contact.getString(field, valueIndex);
        return value;
    }
}
