/*
 * Extends RecordWindow over numRecords records starting at firstRecord. It fills entries with one
 * CustomField per slot, where slot i is labelled "Custom i+1".
 */
package unnamed;

public final class CustomProfileSet
	extends RecordWindow
{
    public EntryList entries;

    public CustomProfileSet(LicenceMidlet midlet, String recordStore, int firstRecord, int numRecords)
    {
        super(midlet, recordStore, firstRecord, numRecords);
        entries = new EntryList();
        for(int i = 0; i < numRecords; i++)
            entries.addElement(new CustomField(this, i));
    }
}
