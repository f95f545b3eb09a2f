/*
 * Implements PimRecords over an RMS RecordStore whose records are byte arrays written and read by
 * a FormRecordCodec. Record ids travel as Integer objects. getCount must run first because it
 * opens the store that every other method uses through the store field. reset closes the store,
 * and a later getCount reopens it.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Item;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;

public final class RecordStoreAccess
 implements PimRecords
{
    private RecordStore store;
    private String storeName;
    private FormRecordCodec format;
    /**
     * The record cap that fromItems enforces.
     */
    private int maxRecords;

    public RecordStoreAccess(String storeName, FormRecordCodec format, int maxRecords)
    {
        this.storeName = storeName;
        this.format = format;
        this.maxRecords = maxRecords;
    }

    public final int getCount()
        throws Exception
    {
        // Opens the store, creating it if it is absent, and always returns 3, whatever the store
        // contains.
        store = RecordStore.openRecordStore(storeName, true);
        return 3;
    }

    public final void reset()
    {
        if( store != null )
        {
            try
            {
                store.closeRecordStore();
            }
            catch( Exception e )
            {
            }
            // Cleared even when closing failed, so the next getCount opens a fresh handle.
            store = null;
        }
    }

    public final Enumeration enumerate(RecordFilter filter, RecordComparator comparator)
        throws Exception
    {
        // For this comparator, probes every id below getNextRecordID with getRecordSize and keeps
        // those that exist. An InvalidRecordIDException marks a deleted id, which is skipped. The
        // elements are Integer ids in ascending order.
        if( comparator instanceof ThrowingComparator )
        {
            Vector items = new Vector();
            for(int i = 1; i < store.getNextRecordID(); i++)
                try
                {
                    store.getRecordSize(i);
                    items.addElement(new Integer(i));
                }
                catch( InvalidRecordIDException e )
                {
                }

            return items.elements();
        } else
        {
            // Otherwise the platform filters and sorts; false means the enumeration is not kept
            // updated. RecordIdEnumeration wraps it.
            RecordEnumeration enumer = store.enumerateRecords(filter, comparator, false);
            return new RecordIdEnumeration(enumer, 0);
        }
    }

    public final FormRecordCodec getCurrent()
        throws Exception
    {
        return format;
    }

    public final Item[] toItems(Object id, FormRecordCodec codec)
        throws Exception
    {
        int recordId = toRecordId(id);
        byte data[] = store.getRecord(recordId);
        return codec.decodeItems(data);
    }

    public final Item getItem(Object id, int fieldIndex)
        throws Exception
    {
        // A field index of -1 selects field 0.
        if( fieldIndex == -1 )
            fieldIndex = 0;
        int recordId = toRecordId(id);
        byte data[] = store.getRecord(recordId);
        return format.decodeItem(data, fieldIndex);
    }

    /**
     * Clears every record by closing, deleting and recreating the store under the same name. Any
     * failure is rethrown as one Exception carrying the cause's text.
     */
    public final void deleteAll()
        throws Exception
    {
        try
        {
            String name = store.getName();
            store.closeRecordStore();
            RecordStore.deleteRecordStore(name);
            store = RecordStore.openRecordStore(name, true);
        }
        catch( Exception ouch )
        {
            throw new Exception("Failed deleteAll " + ouch);
        }
    }

    public final Object fromItems(FormRecordCodec codec, Item items[])
        throws Exception
    {
        int numRecords = store.getNumRecords();
        // Checked before encoding, e.g. with maxRecords 10, adding to a store that already has 10
        // records throws.
        if( numRecords >= maxRecords )
            throw new Exception("A maximum of " + maxRecords + " records is allowed.");
        byte output[] = codec.encodeItems(items);
        // Returns the new record id boxed, ready for toItems, writeFields and delete.
        return new Integer(store.addRecord(output, 0, output.length));
    }

    public final void delete(Object id)
        throws Exception
    {
        int recordId = toRecordId(id);
        store.deleteRecord(recordId);
    }

    public final void writeFields(Object recordId, FormRecordCodec codec, Item items[])
        throws Exception
    {
        int id = toRecordId(recordId);
        byte data[] = codec.encodeItems(items);
        store.setRecord(id, data, 0, data.length);
    }

    private static int toRecordId(Object id)
    {
        // Any id that is not an Integer throws ClassCastException.
        return ((Integer)id).intValue();
    }

    public final int size()
        throws Exception
    {
        // Returns -1 when no store is open; otherwise returns the free bytes less a 50-byte
        // margin, which can be negative.
        return store == null ? -1 : store.getSizeAvailable() - 50;
    }
}
