package unnamed;

/**
 Header data for a single-track standard MIDI file.
 */
public interface MidiConstants
{
        /**
     Header chunk "MThd" with its length, format,
     track count and time division.
     */
        static byte[] midiHeader =
                {77, 84, 104, 100, 0, 0, 0, 6, 0, 0, 0, 1, 0, 96};
        // 'M' 'T' 'h' 'd' + 0 0 0 6 + 0 0 + 0 1 + 0 96
        // == format 0, one track, 96 ticks per quarter note

        /**
     "MTrk" + placeholder length, followed by a 4/4 time
     signature event and a tempo event.
     */
        static byte[] trackHeader = {77, 84, 114, 107, 0, 0, 0, 0,
                0, -1, 88, 4, 4, 2, 24, 8, 0, -1, 81, 3, 3, 13, 64};
        // 'M' 'T' 'r' 'k' 0 0 0 0 = length, filled in later
        //
        // 0x00 = delta time
        // 0xFF 0x58     = Time signature
        //          0x04 = 4 bytes follow
        //          04 02 = 4/4 signature
        //          24   = MIDI clocks per metronome click
        //          08   = 32nd notes per quarter note
        //
        // 0x00 = delta time
        // 0xFF 0x51     = Tempo
        //          0x03 = 3 bytes follow
        //          03 0D 40 = 200000 microseconds per quarter note

        static byte[] endOfTrack = {0, -1, 47, 00};
        // 0x00 = delta time 0
        // 0xFF 0x2F 0x00 = End-of-track event

}
