/*
 * Holds three CustomTrack slots backed by this record window and hands them out together as one
 * SoundList.
 */
package unnamed;

public final class TrackStore
    extends RecordWindow
{

    private SoundList slots;

    public TrackStore
        (LicenceManager app,
         String rsName,
         int firstRecord,
         int count)
    {
        super (app, rsName, 20, 3);

        slots = new SoundList ();
        // Index i names each track Custom i+1 and makes it read slot i.
        for (int i = 0; i < 3; i++)
            slots.addElement (new CustomTrack (this, i));
    }

    /**
     @return    the track slots
     */
    public final SoundList getSlots () {
        return slots;
    }

}
