package unnamed;

import static org.junit.Assert.assertArrayEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The standard MIDI file MidiSound builds from its note table: MThd header, MTrk with its length filled in,
 * time signature and tempo, the events, end of track.
 */
public class SoundMidiTest {

	private static final int[] HEADER = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96 };
	private static final int[] TRACK_START = { 0, -1, 88, 4, 4, 2, 24, 8, 0, -1, 81, 3, 3, 13, 64 };
	private static final int[] END = { 0, -1, 47, 0 };

	@Test
	public void whistleTuneBytes() throws Exception {
		// The clock's "whistle": {0, 9, 0, 71}, {480, 7, 0, 0}
		byte[] midi = build(new int[][] { { 0, 9, 0, 71 }, { 480, 7, 0, 0 } });
		assertArrayEquals(file(new int[] {
				0x30, 0xC9, 0, // first event delayed to 48 ticks: program 0 on channel 9
				0, 0xB9, 7, 127, // volume
				0, 0x99, 71, 127, // note on
				0x83, 0x30, 0xC7, 0, // 480 - 48 = 432 ticks later, channel 7
				0, 0xB7, 7, 127,
				0, 0x97, 0, 127,
				0, 0x87, 0, 127, // notes still sounding are released
				0, 0x89, 71, 127 }), midi);
	}

	@Test
	public void restruckNoteIsEndedFirst() throws Exception {
		byte[] midi = build(new int[][] { { 0, 0, 1, 60 }, { 10, 0, 1, 60 }, { 10, 0, 128, 60 } });
		assertArrayEquals(file(new int[] {
				0x30, 0xC0, 1,
				0, 0xB0, 7, 127,
				0, 0x90, 60, 127,
				10, 0x80, 60, 127, // same program and volume: only note off, then note on
				0, 0x90, 60, 127,
				0, 0x80, 60, 127 }), // last row gives back the 38-tick lead-in (not below 0)
				midi);
	}

	private static byte[] build(int[][] notes) throws Exception {
		MidiSound sound = new MidiSound("t", notes);
		Method m = MidiSound.class.getDeclaredMethod("buildMidi", new Class[0]);
		m.setAccessible(true);
		return ((MidiBuffer) m.invoke(sound, new Object[0])).toByteArray();
	}

	private static byte[] file(int[] events) {
		int trackLength = TRACK_START.length + events.length + END.length;
		int[] all = new int[HEADER.length + 8 + trackLength];
		int p = 0;
		for (int i = 0; i < HEADER.length; i++) all[p++] = HEADER[i];
		all[p++] = 'M'; all[p++] = 'T'; all[p++] = 'r'; all[p++] = 'k';
		all[p++] = trackLength >> 24; all[p++] = (trackLength >> 16) & 255; all[p++] = (trackLength >> 8) & 255;
		all[p++] = trackLength & 255;
		for (int i = 0; i < TRACK_START.length; i++) all[p++] = TRACK_START[i];
		for (int i = 0; i < events.length; i++) all[p++] = events[i];
		for (int i = 0; i < END.length; i++) all[p++] = END[i];
		byte[] b = new byte[all.length];
		for (int i = 0; i < b.length; i++) b[i] = (byte) all[i];
		return b;
	}
}
