package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStoreException;

/**
 * An audio source kept in one slot of a {@link RecordList}.
 */

public class RecordSlot2 extends AudioSource {

    private int index;

    private RecordList owner;

    public RecordSlot2(RecordList owner, int index) {
        super("Custom " + (index + 1), null);
        this.owner = owner;
        this.index = index;
    }

    /**
     * A new or null URL empties the stored record first, so old data is not reloaded. Write
     * failures are ignored.
     */
    public boolean setUrl(String u) {
        if (owner != null
                && (u == null || getUrl() == null
                        || !u.equals(getUrl()))) {
            try {
                owner.writeRecord(index, new byte[0]);
            } catch (RecordStoreException e) {
            }
        }
        return super.setUrl(u);
    }

    public void reload() throws IOException {
        try {
            byte[] data = owner.readRecord(index);
            ByteArrayInputStream raw = new ByteArrayInputStream(
                    data);
            StringBuffer buf = new StringBuffer();
            // The record holds one skipped byte, the MIME type, '\n' and then the audio, as
            // saveRecord writes it. An empty type becomes null; an empty record loads from the url.
            int c = raw.read();
            while ((c = raw.read()) != '\n') {
                if (c == -1)
                    throw new IOException("No header line");
                buf.append((char)c);
            }
            String type = buf.toString();
            if (type.length() == 0) 
                type = null;
            mimeTypes = new String[] {type};

            super.load(raw);

        } catch (Exception e) {
            // Any failure loads null instead.
            super.load((InputStream) null);
        }
    }

    public void saveRecord() throws RecordStoreException {
        byte[] data;
        // With no data, an empty record is stored.
        if (this.data == null)
            data = new byte[0];
        else {
            // One leading byte, then the MIME type
            String t = mimeType;
            int typeLength = 1;
            byte[] ascii = new byte[0];
            if (t != null) {
                ascii = t.getBytes();
            }
            // typeLength becomes the byte count of the type, or 0 without one. For example,
            // "audio/midi" with 1000 bytes of data gives 1 + 10 + 1 + 1000 = 1012.
            typeLength = ascii.length;
            // Prefixed with MIME type and newline
            data = new byte[1 + typeLength + 1 +
                            this.data.length];
            int extra = 1;
            data[0] = 0; // Skipped when reading
            System.arraycopy(ascii, 0, data, extra, typeLength);
            int offset = extra + typeLength;
            data[offset++] = '\n';
            System.arraycopy(this.data, 0, data, offset, this.data.length);
        }
        owner.writeRecord(index, data);
    }

}
