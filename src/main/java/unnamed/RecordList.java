/*
 * A record store whose records are wrapped as RecordSlot2 items, one per record.
 */
package unnamed;

import uk.co.zenleza.midp.AbstractMIDlet;

public class RecordList extends RecordSlot {
    private ResourceList items = new ResourceList();

    public RecordList(AbstractMIDlet midlet, String storeName,
            int startIndex, int count) {
        super(midlet, storeName, startIndex, count);
        // Each item keeps this list and its zero-based index, so item i reads and writes record i.
        for (int i = 0; i < count; i++)
            items.addElement(new RecordSlot2(this, i));
    }

    public ResourceList getItems() {
        return items;
    }

}
