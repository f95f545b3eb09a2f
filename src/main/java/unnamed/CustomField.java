/*
 * Stores an AudioClip in one record of its CustomProfileSet, chosen by index. The record holds a 0
 * byte, the MIME type bytes, a '\n' and then the audio data; an empty record means no data.
 * loadFromUrl parses that layout, saveRecord writes it, and changing the url clears the record.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStoreException;

public final class CustomField
	extends AudioClip
{
    private CustomProfileSet owner;
    private int index;

    public CustomField(CustomProfileSet owner, int index)
    {
        super((new StringBuffer()).append("Custom ").append(index + 1).toString(), null);
        this.owner = owner;
        this.index = index;
    }

    public final boolean setUrl(String url)
    {
        // The record is emptied when the url changes or either url is null; store errors are
        // ignored.
        if(owner != null && (url == null || this.url == null || !url.equals(this.url)))
            try
            {
                owner.writeRecord(index, new byte[0]);
            }
            catch(RecordStoreException recordStoreException) { }
        return super.setUrl(url);
    }

    public final void loadFromUrl()
        throws IOException
    {
        try
        {
            byte source[] = owner.readRecord(index);
            InputStream in = new ByteArrayInputStream(source);
            StringBuffer buf = new StringBuffer();
            // Skips the leading byte before reading the MIME type.
            in.read();
            for(int c; (c = in.read()) != '\n';)
            {
                // an empty or truncated record has no header line
                if(c == -1)
                    throw new IOException();
                buf.append((char)c);
            }

            String mimeType = buf.toString();
            // An empty type line is stored as a null MIME type.
            if(mimeType.length() == 0)
                mimeType = null;
            mimeTypes = (new String[] {
                mimeType
            });
            super.loadStream(in);
        }
        catch(Exception ouch)
        {
            // Any failure, including a missing record or one without a header line, loads a null
            // stream.
            super.loadStream(null);
        }
    }

    public final void saveRecord()
        throws RecordStoreException
    {
        byte out[] = null;
        if(data == null)
        {
            out = new byte[0];
        } else
        {
            byte tmp[] = new byte[0];
            if(mimeType != null)
                tmp = mimeType.getBytes();
            // The header is the 0 byte, the type bytes and the newline, e.g. a type "ab" gives
            // 0,'a','b',10, four bytes, with the data starting at index 4.
            int headerLength = 2 + tmp.length;
            out = new byte[headerLength + data.length];
            out[0] = 0;
            System.arraycopy(tmp, 0, out, 1, tmp.length);
            out[1 + tmp.length] = 10;
            System.arraycopy(data, 0, out, headerLength, data.length);
        }
        owner.writeRecord(index, out);
    }

}
