package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStoreException;

/**
 Holds one of the custom, user-specified sound tracks.
 Reads its data from a slot of a TrackStore.
 */
public final class CustomTrack
    extends AudioPlayer
{

    /**
     Record store holding slot data, and the index of the
     slot used in the store.
     */
    private TrackStore store;
    private int slot;

    /**
     Displayed name for the track, or if not generated yet,
     then null.
     */
    private String displayName;

    /**
     Whether the slot header still has to be read for the name.
     */
    private boolean nameNotLoaded;

    public CustomTrack (TrackStore store, int index)
    {
        // Index 0 is named "Custom 1"; getName appends the display name in parentheses.
        super ("Custom " + (index + 1), null);
        this.store = store;
        this.slot = index;

        nameNotLoaded = true;
    }

    /**
     Memory budget for the track: a third of the free memory,
     at most the store's available size minus 1000.
     */
    protected final int memoryBudget () {
        // Clamped before the int cast; e.g. 9000 bytes free and 4000 available in the store give
        // min(3000, 3000) = 3000. The result is negative when the store has under 1000 bytes left.
        long budget = Runtime.getRuntime ().freeMemory ();
        budget /= 3L;
        if (budget > Integer.MAX_VALUE) budget = Integer.MAX_VALUE;
        return Math.min ((int) budget,
            store.getSizeAvailable () - 1000);
    }

    /**
     Name of the track, followed by the display name of its source.
     The slot header is read once to find it.
     */
    public final String getName () {
        StringBuffer s = new StringBuffer (super.getName ());

        if (displayName == null)
            if (nameNotLoaded) {

                // Cleared before reading, so a header that fails is read at most once.
                nameNotLoaded = false;
                try {
                    readHeader (); // sets source if possible
                    updateDisplayName ();
                } catch (Exception e) {
                    // Header could not be read, don't throw
                } finally {
                    close ();
                }
            }


        if (displayName != null) {
            s.append (" (" + displayName + ")");
        }
        return s.toString ();
    }


    /**
     Check whether the track has data stored into its record store slot.
     */
    public final boolean hasData () {
        boolean dataExists = false;
        try {
            byte[] data = store.readRecord (slot);
            if (data != null && data.length > 0)
                dataExists = true;
        } catch (Exception e) {
            // A non-existent or closed store
            // is a non-existent source.
        }
        return dataExists;
    }

    /**
     Clears the slot if the source changes, then
     calls the superclass method.
     */
    public final boolean setSource (String url) {
        if (store != null) {
            // The slot is wiped unless the new URL equals the current one; write failures are
            // ignored.
            if (url == null || getURL () == null ||
                    (!url.equals (getURL ()))) {
                try {
                    store.writeRecord (slot, new byte[0]);
                } catch
                    (RecordStoreException e) {
                }
            }
        }
        boolean accepted = super.setSource (url);
        if (accepted) {
            updateDisplayName ();
        }
        return accepted;
    }

    /**
     Update the display name from the last path segment
     of the source URL.
     */
    private void updateDisplayName () {
        nameNotLoaded = false;
        displayName = FileDialogs.lastPathSegment (getURL ());
        displayName = FileDialogs.unescapeUrl (displayName);
    }

    /**
     Read the slot header and return a stream positioned
     after it, or null if the slot holds only a URL or
     can not be read.
     */
    private InputStream readHeader () {
        // Any failure, including an empty or missing slot, returns null.
        try {
            byte[] data = store.readRecord (slot);
            InputStream i = new ByteArrayInputStream (data);
            int c;
            StringBuffer p = new StringBuffer ();
            // Slot layout: a type byte, one line ending in '\n', then the payload. Type 0 makes
            // the line a MIME type, an empty line meaning none; any other type makes it the
            // source.
            int headerType = i.read ();
            while ((c = i.read ()) != '\n') {
                if (c == -1)
                    throw new Exception ("No header line");
                p.append ((char) c);
            }
            String path = p.toString ();
            // "UseUrl" means the rest of the slot is the URL and no audio data follows; the
            // exception turns that into a null return after the source is set.
            if (path.equals ("UseUrl")) { // A special token
                p.setLength (0);
                while ((c = i.read ()) != -1)
                    p.append ((char) c);
                super.setSource (p.toString ());
                throw new Exception ("UseUrl");
            } else
            {
                if (headerType == 0) {
                    mimeTypes =
                            new String[]
                            {(path.length () == 0 ? null : path)};
                } else
                {
                    super.setSource (path);
                }
            }
            return i;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     Buffers the data following the slot header; the
     given stream is not used.
     @see    #readHeader
     */
    protected final void bufferSource (InputStream i) throws IOException {
        // The argument is ignored; the data comes from the slot.
        super.bufferSource (readHeader ());
    }

    /**
     Save the track information into the custom-track slot.
     */
    public final void saveToStore () throws RecordStoreException {
        // With neither audio data nor URL the slot is emptied, which hasData reports as no data.
        byte[] data = new byte[0];
        if (audioData != null || getURL () != null) {
            byte[] urlBytes = new byte[0];
            try
            {
                urlBytes = getURL ().getBytes ("UTF-8");
            } catch (Exception uee) {
            }

            // Without audio data, the URL is stored after a "UseUrl" line;
            // otherwise the URL line is followed by the audio data.
            byte[] first, second;
            if (audioData == null) {
                first = "UseUrl".getBytes ();
                second = urlBytes;
            } else
            {
                first = urlBytes;
                second = audioData;
            }

            int h =  first.length,
                    d = second.length;
            // E.g. a 7-byte URL with 1000 audio bytes gives 1009 bytes: type 1 at 0, URL at 1-7,
            // '\n' at 8, audio from 9.
            data = new byte[1 + h + 1 + d];
            // Type 1 makes readHeader take the line as the source; without a URL, type 0 makes the
            // empty line mean no MIME type.
            data[0] = (byte) (getURL () == null ? 0 : 1);
            System.arraycopy (first, 0, data, 1, h);
            h++;
            data[h++] = (byte) '\n';
            System.arraycopy (second, 0, data, h, d);
        }
        store.writeRecord (slot, data);
    }

}
