package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 A sound played from a MIDI file built from an array of
 note events.
 */
public final class MidiSound
        extends Sound
        implements MidiConstants
{

    /**
     Offset of the track chunk's length field.
     */
    private int trackLengthOffset;

    /**
     Single-track MIDI file data built from
     the note array, or null if not built.
     */
    private MidiBuffer midiData;

    /**
     The note array the MIDI data is built from.
     */
    private int[][] notes;

    /**
     Number of channels used when a note addresses
     all channels.
     */
    private int maxChannels = 1;

    /**
     For each pitch, bit mask of the channels where the note
     is currently sounding. Allocated on first use.
     */
    private int[] sustainMask = null;

    /**
     Set when the sound is closed; a MIDI build in progress
     then stops.
     */
    private boolean cancelled;

    /**
     Construct sound from note events. Each row holds the delta time
     in ticks, the channel (or a channel bit mask if bit 0x10000 is
     set), the program or a command (128 note off, 129 note on with
     velocity 0, 130 modulation) and the pitch or value.
     */
    public MidiSound (
            String name,
            int[][] notes) {
        super (name);

        releaseMidi ();
        this.notes = notes;
        // Enabled only when the platform lists protocols for "audio/midi", so removeInactive drops
        // it otherwise.
        setEnabled (Manager.getSupportedProtocols ("audio/midi").length > 0);
    }

    /**
     Apply the volume; if the player must be recreated,
     the built MIDI data is released too.
     */
    protected final boolean applyVolume (byte volume) {
        // With Sound.applyVolume this is always false, so built MIDI data survives volume changes.
        boolean restart = super.applyVolume (volume);
        if (restart) {
            releaseMidi ();
        }
        return restart;
    }

    /**
     Build a MIDI file for playing the sound, unless already built.
     */
    private MidiBuffer buildMidi () throws IOException {
        MidiBuffer out = null;
        if (midiData == null) {
            Runtime runtime = Runtime.getRuntime ();
            // Collect garbage first so the free-memory figure used by the size check below is
            // current.
            runtime.gc ();
            long freeMemory = runtime.freeMemory ();

            try {
                out = new MidiBuffer (
                        midiHeader.length +
                        trackHeader.length);

                MidiBuffer o = out;
                o.write (midiHeader);
                int p = o.size ();
                // 14 header bytes plus "MTrk" put the track length field at offset 18.
                trackLengthOffset = p + 4;
                o.write (trackHeader);
                // -1 means nothing sent yet, so each channel's first note always gets a program
                // change and a volume.
                int[] chProgram = new int[16];
                int[] chVol = new int[16];
                boolean[] chInUse = new boolean[16];
                for (int i = 0; i < 16; i++)
                {
                    chProgram[i] = -1;
                    chVol[i] = -1;
                }

                int volume = 0x7F; // 127

                // Ticks since the last written event
                int delta = 0;
                int pitch;
                int startLength = 0;

                cancelled = false;

                int[][] notes = this.notes;
                int noteCount = notes.length;
                for (int k = 0; k < noteCount; k++)
                {
                    // One check, at 5% of the notes when there are more than 50: with 1000 notes
                    // it runs at k = 50, and 3000 bytes so far project to 60000, which must fit in
                    // the free memory measured above.
                    if ((k == (noteCount / 20)) && (noteCount > 50))
                    {
                        o.flush ();
                        p = o.size ();
                        if (p * 20 > freeMemory)
                            throw new OutOfMemoryError ("Available memory likely to be exceeded");
                    }

                    // Set by close(); cleared just before the loop, so only a close during the
                    // build aborts it.
                    if (cancelled)
                        throw new IOException ("Data changed, or cancelled");

                    // Rows need at least four values, or this throws
                    // ArrayIndexOutOfBoundsException.
                    int[] block = new int[4];
                    for (int l = 0; l < 4; l++)
                        block[l] = notes[k][l];

                    // Rows that write nothing keep adding to delta, so their time passes to the
                    // next event.
                    delta += block[0];
                    if (k == 0) {
                        // E.g. a first delta of 10 becomes 48 and startLength 38, which is taken
                        // off the last row's delta, not below 0. A single-row array never gets it
                        // back.
                        if (delta < 48) {
                            // Delay the first event to at least 48 ticks;
                            // the last event gives the added time back.
                            startLength = 48 - delta;
                            delta = 48;
                        }

                    } else
                    {
                        if (k == noteCount - 1) {
                            if (delta >= startLength)
                                delta -= startLength;
                            else delta = 0;
                        }
                    }

                    int program;

                    boolean setProgram, setVolume, setNote;
                    int channel = block[1];
                    program = block[2];
                    pitch = block[3];

                    int[] channelList;
                    if ((channel & 0x010000) != 0) // channel field is a bit mask
                    {
                        int bit, c;
                        // 196608 is 0x30000, the mask bit plus 0x20000. maxChannels 1 gives
                        // channel 0 only; 12 gives channels 0-8 and 10-12, skipping drum channel
                        // 9.
                        if (channel == 196608) // Use all
                        {
                            channel = 1;
                            for (c = 0; c < maxChannels; c++)
                            {
                                int w = c;
                                if (c >= 9) // Avoid drums (0x09)
                                    w++;
                                channel |= 1 << w;
                            }
                        }

                        // Channels not in the mask are marked -2.
                        channelList = new int[16];
                        bit = 1;
                        for (c = 0; c < 16; c++)
                        {
                            if ((channel & bit) != 0)
                                channelList[c] = c;
                            else
                                channelList[c] = -2;
                            bit <<= 1;
                        }
                    } else
                    {
                        // A plain channel number must be 0-15: it indexes 16-entry arrays and
                        // fills the status byte.
                        channelList = new int[]
                        {
                            channel
                        };
                    }
                    // Each write resets delta to 0, so only the first channel gets the accumulated
                    // time and the event sounds together on all.
                    for (int ch = 0; ch < channelList.length; ch++)
                    {
                        channel = channelList[ch];
                        if (channel == -2)
                            continue;
                        // Values 128-255 are commands; those other than 128-130 write nothing.
                        if ((program & 0x80) > 0) {

                            if (program == 128) {
                                // 128 NoteOff
                                writeNoteEvent (o, delta, false, channel, pitch, 127);
                                delta = 0;
                            } else
                            {
                                if (program == 129) {
                                    // 129 NoteOn with velocity 0
                                    writeNoteEvent (o, delta, true, channel, pitch, 0);
                                    delta = 0;
                                } else
                                {
                                    if (program == 130) // 130 Modulation
                                    {
                                        writeVarLength (o, delta);
                                        // Controller 1 is the modulation wheel in standard MIDI.
                                        o.write (0xB0 | channel); // Control change
                                        o.write (1);
                                        o.write (pitch); // Controller value
                                        delta = 0;
                                    }
                                }
                            }

                        } else
                        {
                            setNote = true;
                            setVolume = false;
                            setProgram = false;
                            if (!chInUse[channel])
                            {
                                chInUse[channel] = true;
                            }
                            // A program change is written only when the channel's program differs.
                            if (((program) == chProgram[channel]) && (1 == 1))
                            {
                                setProgram = false;
                                setVolume = false;
                            } else
                            {
                                setProgram = true;
                            }
                            if (volume != chVol[channel])
                            {
                                setVolume = true;
                            }

                            if (setProgram) {
                                writeVarLength (o, delta);
                                o.write (0xC0 | channel); // Programme Change
                                o.write (program);
                                delta = 0;
                                chProgram[channel] = program;
                            }

                            if (setVolume) {

                                writeVarLength (o, delta);
                                o.write (0xB0 | channel); // Control Change channel
                                o.write (7); // Set volume ...
                                o.write (volume);
                                delta = 0;
                                chVol[channel] = volume;
                            }

                            if (setNote) {
                                writeNoteEvent (o, delta, true, channel, pitch, 127);
                                delta = 0;
                            }
                        }
                    }

                }

                // Release notes still sounding
                if (sustainMask != null)
                {
                    // Writes a note off for each channel bit still set, which also clears the mask
                    // for the next build.
                    for (int i = 0; i < sustainMask.length; i++)
                    {
                        int mask = sustainMask[i];
                        if (mask != 0)
                        {
                            for (int bit = 0; bit < 16; bit++)
                                if ((mask & (1 << bit)) != 0)
                                {
                                    writeNoteEvent (o, delta, false, bit, i, 127);
                                    delta = 0;
                                }
                        }
                    }
                }

                o.write (endOfTrack);
                o.flush ();

                // Stored only after a complete build; a failure leaves midiData null, so the next
                // call rebuilds.
                midiData = o;

            } finally
            {
                if (out != null)
                    out.close ();
                // Output stream keeps size info and allows
                // creating or re-creating an input stream
                // from its buffer too.
            }
            // Track data starts at offset 22; a 122-byte file stores 100 as 00 00 00 64,
            // big-endian.
            long trackLength = midiData.size () -
                    (trackLengthOffset + 4);
            // Write the track length into the header
            int s;
            int p = trackLengthOffset;
            for (s = 3; s >= 0; s--) {
                midiData.setByteAt (p + s,
                        (byte) (trackLength & 0xFFL));
                trackLength >>= 8;
            }
        }
        return midiData;
    }

    /**
     Write a time delta as a MIDI variable-length quantity.
     */
    private static void writeVarLength (ByteArrayOutputStream out,
            int timeDelta) {
        // Zero needs one byte; the loop below would write none.
        if (timeDelta == 0) {
            out.write (0);
        } else {
            // Collect 7-bit groups, lowest first, then write
            // them in reverse order.
            int b;
            byte[] varstore = new byte[5];
            int count = 0;
            // E.g. 200 splits into 0x48, then 0x01|0x80, written as 0x81 0x48.
            while (timeDelta > 0) {
                b = timeDelta & 127; // 01111111
                if (count > 0) // all but the last byte have the high bit set
                {
                    b |= 0x80; // 10000000
                }
                varstore[count] = (byte) b;
                count++;
                timeDelta >>= 7;
            }
            for (int b_s = count - 1; b_s >= 0; b_s--)
                out.write (varstore[b_s]);
        }
    }

    /**
     Write a note on or note off event. If the note is already
     sounding on the channel, a note off is written before the
     note on. Keeps sustainMask up to date.
     */
    private void writeNoteEvent (ByteArrayOutputStream data,
            int delta, boolean noteOn, int ch, int midiPitch, int midiVelocity) {
        int sounding, ch_mask;
        // One entry per possible pitch byte; pitches above 255 throw.
        if (sustainMask == null)
            sustainMask = new int[256];

        ch_mask = 1 << ch;
        sounding = sustainMask[midiPitch];
        // A note on with velocity 0 ends the note, as a note off does.
        if (noteOn && midiVelocity > 0) {
            // Re-striking a sounding note writes a note off at the event's delta, then the note on
            // at delta 0.
            if ((sounding & ch_mask) != 0)
            {
                // This tone is already sustaining. Interrupt it.
                writeVarLength (data, delta);
                data.write (0x80 | ch); // Note off
                data.write (midiPitch);
                data.write (midiVelocity);
                delta = 0;
            } else
            {
                sounding |= ch_mask;
            }
        } else
        {
            sounding &= ~ch_mask;
        }

        sustainMask[midiPitch] = sounding;

        // Actual position after note off
        writeVarLength (data, delta);

        data.write ((noteOn ? 0x90 : 0x80) | ch);
        data.write (midiPitch);
        data.write (midiVelocity);
    }

    /**
     Build the MIDI data and create a player reading it.
     @see    #buildMidi
     */
    protected final Player createPlayer () throws Exception {
        buildMidi ();
        // The stream is taken after the build ends, as MidiBuffer.toInputStream requires.
        return Manager.createPlayer (midiData.toInputStream (),
                "audio/midi");
    }

    /**
     Close and drop the built MIDI data, so that
     buildMidi builds it again.
     */
    private void releaseMidi () {
        if (midiData != null) {
            try
            {
                midiData.close ();
                midiData = null;
            } catch (IOException ioe) {
                // Close (no-op) raises no exceptions
            }
        }
    }

    public final void close () {
        // Set before closing, so a buildMidi in progress stops at its next row; built data is kept
        // for the next player.
        cancelled = true;
        super.close ();
    }

}
