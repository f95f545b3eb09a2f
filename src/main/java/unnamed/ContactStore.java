/*
 * Specializes PimStore for contact lists. getCount builds a field table: a name entry for field
 * 105, an entry for field 115 with no attribute, and one entry for each supported attribute of
 * 115. Labels go in fieldLabels, each FieldKey maps to its label index in fieldIndexes, and
 * phoneIndexes lists the indexes of the 115 entries. getCurrent turns that table into a
 * ContactForm once. toItems and writeItem copy values between a Contact and the form's TextFields
 * by those indexes. Item ids here are the Contact objects themselves.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;

public final class ContactStore
	extends PimStore
{
    private Vector fieldLabels;
    /**
     * Keys are FieldKey objects; values are Integer positions into fieldLabels and the form's
     * items.
     */
    private Hashtable fieldIndexes;
    private Vector phoneIndexes;
    private static final FieldKey nameKey;
    private FormRecordCodec form;

    public ContactStore(String listName)
    {
        super(listName);
        fieldLabels = new Vector();
        fieldIndexes = new Hashtable();
        phoneIndexes = new Vector();
    }

    public final int getCount()
        throws Exception
    {
        int openMode = super.getCount();
        // The table is cleared before the entries are added again.
        fieldIndexes.clear();
        fieldLabels.removeAllElements();
        phoneIndexes.removeAllElements();
        String label;
        // A label starting with "FORMA", in any case, is shown as "Name".
        if((label = list.getFieldLabel(Contact.FORMATTED_NAME)).toUpperCase().startsWith("FORMA"))
            label = "Name";
        addField(label, Contact.FORMATTED_NAME, 0);
        addField(list.getFieldLabel(Contact.TEL), Contact.TEL, 0);
        int attributes[] = list.getSupportedAttributes(Contact.TEL);
        for(int i = 0; i < attributes.length; i++)
        {
            int value = attributes[i];
            String text;
            // Drops an "ATTR_" prefix, e.g. "ATTR_X" becomes "X".
            if((text = list.getAttributeLabel(value)).startsWith("ATTR_"))
                text = text.substring(5);
            addField(text, Contact.TEL, value);
        }
        return openMode;
    }

    private void addField(String text, int field, int attribute)
    {
        FieldKey key = new FieldKey(field, attribute);
        fieldLabels.addElement(text);
        // The index is the label's position, e.g. the third label gets 2.
        Integer index = new Integer(fieldLabels.size() - 1);
        fieldIndexes.put(key, index);
        // Every field 115 entry, attributed or not, is recorded.
        if(field == Contact.TEL)
            phoneIndexes.addElement(index);
    }

    private int indexOf(FieldKey key)
    {
        Integer index = (Integer)fieldIndexes.get(key);
        // A key that is not in the table throws NullPointerException.
        return index.intValue();
    }

    public final FormRecordCodec getCurrent()
        throws Exception
    {
        // Built on first use and then reused, so the field set is fixed by the table as it stood
        // at that moment.
        if(form == null)
        {
            Item items[] = new Item[fieldLabels.size()];
            for(int i = 0; i < items.length; i++)
                items[i] = ContactForm.createField((String)fieldLabels.elementAt(i), phoneIndexes.contains(new Integer(i)));

            form = new ContactForm(items, phoneIndexes);
        }
        return form;
    }

    private static PIMItem toContact(Object item)
    {
        return (Contact)item;
    }

    public final Item[] toItems(Object id, FormRecordCodec codec)
        throws Exception
    {
        PIMItem contact = toContact(id);
        // Gets items from the codec with null data, then fills each table key that has a value;
        // keys with no value leave their field as returned.
        Item items[] = codec.decodeItems(null);
        for(Enumeration keys = fieldIndexes.keys(); keys.hasMoreElements();)
        {
            FieldKey key = (FieldKey)keys.nextElement();
            fillField(contact, key, items);
        }

        return items;
    }

    public final Item getItem(Object id, int fieldIndex)
        throws Exception
    {
        Item item = null;
        if(fieldIndex == -1)
        {
            PIMItem pimItem = toContact(id);
            // Only -1, meaning the name, is supported. The name's bytes are decoded through field
            // 0 of form, so getCurrent must have built the form first.
            String value = getValue(pimItem, nameKey);
            byte bytes[] = value.getBytes();
            item = form.decodeItem(bytes, 0);
        } else
        {
            throw new Exception((new StringBuffer()).append("getField ").append(fieldIndex).append(" not supported").toString());
        }
        return item;
    }

    private void fillField(PIMItem item, FieldKey key, Item items[])
    {
        int valueIndex;
        // A missing value leaves the field untouched, and a failure while copying it is ignored.
        if((valueIndex = findValueIndex(item, key)) > -1)
            try
            {
                String value = item.getString(key.fieldId, valueIndex);
                TextField field = (TextField)items[indexOf(key)];
                field.setString(value);
            }
            catch(Exception e)
            {
            }
    }

    public final Object fromItems(FormRecordCodec codec, Item items[])
        throws Exception
    {
        // Creates the contact in the open list; writeItem fills and commits it, and the Contact is
        // returned as its id.
        PIMItem contact = ((ContactList)list).createContact();
        writeItem(contact, codec, items);
        return contact;
    }

    public final void writeFields(Object id, FormRecordCodec codec, Item items[])
        throws Exception
    {
        PIMItem contact = toContact(id);
        writeItem(contact, codec, items);
    }

    private void writeItem(PIMItem item, FormRecordCodec codec, Item items[])
        throws PIMException
    {
        for(Enumeration en = fieldIndexes.keys(); en.hasMoreElements();)
        {
            Object key = en.nextElement();
            copyField(item, (FieldKey)key, items);
        }

        // Nothing is stored in the list until commit, which can throw PIMException.
        item.commit();
    }

    private void copyField(PIMItem item, FieldKey key, Item items[])
    {
        // Copies the field's text through setValue, so empty text never adds a new value.
        TextField field = (TextField)items[indexOf(key)];
        String value = field.getString();
        setValue(item, key, value);
    }

    public final void delete(Object id)
        throws Exception
    {
        PIMItem item = toContact(id);
        ((ContactList)list).removeContact((Contact)item);
    }

    /**
     * The key for the name field, used by getItem.
     */
    static
    {
        nameKey = new FieldKey(Contact.FORMATTED_NAME, 0);
    }
}
