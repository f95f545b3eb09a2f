package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

final class MidiBuffer
    extends ByteArrayOutputStream
    // represents a byte array output stream being built
{
    MidiBuffer (int capacity)
    {
        super (capacity);
    }

    public final void setByteAt
        (int offset,
        byte value)
    {
        // Writes into buf directly; only offsets below size() change data already written.
        buf [offset] = value;
    }

    /**
     Create an input stream that refers to the buffer.
     Construct the input stream always after ending the construction
     of the output stream and taking its size.
     */
    public final ByteArrayInputStream toInputStream () {
        // Shares buf without copying and fixes count now, so bytes written later are not seen.
        return new ByteArrayInputStream (buf, 0, count);
    }
}
