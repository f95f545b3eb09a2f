package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Builds a one-track Standard MIDI File from notes. The bytes are built once and cached, so later
 * changes to notes are not heard.
 */
public class MidiPlayer extends AudioSound {

    private static final byte[] headerBytes = new byte[] {
             'M', 'T', 'h', 'd',  // Standard MIDI file header
             0, 0, 0, 6,  // Header length (after this)
             0, 0, // MIDI file format number
             0, 1, // Number of tracks
             0, 96 // Time division, ticks per quarter note
    };



    // Track header, then time signature and tempo meta events
    private static final byte [] trackHeaderBytes = new byte[] {
             'M', 'T', 'r', 'k',  // Track header
             0, 0, 0, 0, // Track length, patched later
             0, -1, 0x58, 4,  4, 2, 24, 8, // 4/4
             0,  -1, 0x51, 3, 3, 13, 64 // 200000 microseconds per quarter note
    };
    private int trackStart;
    
    private int pendingDelay = 0;


   private static final byte [] endOfTrackBytes = new byte[] {0, -1, 47, 0};

    private byte[] cachedMidi = null;
    /**
     * Each array is {delay, channel, instrument, note}.
     */
    public int[][] notes;

    public MidiPlayer(String name, int[][] notes) {
        super(name);
        this.notes = notes;
        // Enabled only when the device reports some protocol for audio/midi.
        setEnabled(Manager.getSupportedProtocols("audio/midi").length > 0);
    }

    public boolean applyVolume(byte volume) {
        return super.applyVolume(volume);
    }

    /**
     * Each note writes a program change and then a note-on; no note-offs are written. The track
     * length field is patched after the whole buffer exists.
     */
    private byte[] buildMidi() throws IOException {
        if (cachedMidi == null) {
            ByteArrayOutputStream out = null;
            try{
            out = new ByteArrayOutputStream(headerBytes.length
                    + trackHeaderBytes.length);

            out.write(headerBytes);
            int trackLengthFieldStart = out.size();
            // The 14 header bytes plus 4 for "MTrk" give 18, which is the offset of the track
            // length field.
            trackStart  = trackLengthFieldStart;
            trackStart +=4; // the length field
            out.write(trackHeaderBytes);

            // Time so far, (absolute time)
            int timeSoFar = 0;
            // delta time for NEXT note
            int nextNoteTimeDelta = 0;

            for (int i = 0; i < notes.length; i++) {
                int[] note = notes[i];

                int thisNoteByteOffset = out.size();
                // Program change on the note's channel
                writeVarLength(out, nextNoteTimeDelta);
                out.write(0xc0 | note[1]);
                out.write(note[2]);  // Instrument
                int thisNoteStartTime = timeSoFar + nextNoteTimeDelta;

                // The note-on is delayed by the note's delay, plus a lead-in before the first
                int startDelta = 0;
                if (i == 0) {
                    // 0x30 is 48 ticks, which is half a quarter note at 96 ticks per quarter.
                    startDelta += 0x30;
                }
                startDelta += note[0];
                writeNoteEvent(out, startDelta, true, note, 127);
                timeSoFar = thisNoteStartTime + startDelta;
                nextNoteTimeDelta = 0;
            }
            // Final quiet note
            nextNoteTimeDelta += 48;
            int[] quietLastNote = {0,0,0,0};
            writeNoteEvent(out, nextNoteTimeDelta, true, quietLastNote, 1);
            
            out.write(endOfTrackBytes);
            out.flush();
            cachedMidi = out.toByteArray();
            } finally {if (out!=null) out.close();}
            
            // Fill in track length
            long trackLength = cachedMidi.length -  (trackStart+4);
            
            
            for (int i = 3; i >=0;i--) {
                cachedMidi[trackStart + i] = (byte)(trackLength & 0xff);
                trackLength >>= 8;
            }
        }
        return cachedMidi;
    }

    /** Writes a MIDI variable length value into a buffer.
     * 
     * @param out
     * @param delta
     * @throws IOException
     */
    private void writeVarLength(ByteArrayOutputStream out, int delta)
            throws IOException {
        // Zero needs an explicit byte because the loop below writes nothing for it. For example,
        // 200 becomes 0x81 0x48.
        if (delta == 0)
            out.write(0);
        else {
            byte[] buf = new byte[5];
            int i = 0;
            while (delta > 0) {
                int c = delta & 0x7f;
                // The high bit is set on every byte except the last one written.
                if (i > 0)
                    c |= 0x80;
                buf[i++] = (byte)c;
                delta = delta >> 7;
            }
            while (i > 0) {
                out.write(buf[--i]);
            }
        }
    }

    private void writeNoteEvent(ByteArrayOutputStream out,
            int timeDelta, boolean on, int[] note, int velocity)
            throws IOException {
        writeVarLength(out, timeDelta); // Prefix with delay
        // The channel goes in the low four bits, so it must be 0 to 15.
        out.write((on? 0x90 : 0x80) | note[1]); // 90 command + channel
        out.write(note[3]); // Note to play or stop
        out.write(velocity); // velocity
    }

    /**
     * Each call makes a new Player over the same cached bytes.
     */
    public Player createPlayer() throws IOException, MediaException {
        byte[] bytes = buildMidi();
        return Manager.createPlayer(new ByteArrayInputStream(bytes),
                "audio/midi");
    }



}
