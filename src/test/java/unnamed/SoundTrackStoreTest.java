package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * A custom sound kept by CustomTrack in its TrackStore slot (records 20-22 of the clock's store): one type byte,
 * the source URL line, then the audio bytes.
 */
public class SoundTrackStoreTest {

	@Test
	public void customSoundIsReadBackAfterTheStoreIsReopened() throws Exception {
		Emulator.start();
		Emulator.clearRecordStores();
		AlarmClockWatch watch = new AlarmClockWatch(new DefaultPlatform(Emulator.midlet()));
		String name = watch.storeName;
		watch.openRecordStore(name, true);

		CustomTrack track = slot(new TrackStore(watch, name, 20, 3), 1);
		// This host accepts no URL in setSource (no supported protocols), so the chosen file's URL is put directly.
		Field url = AudioPlayer.class.getDeclaredField("url");
		url.setAccessible(true);
		url.set(track, "file:///root1/a.wav");
		byte[] audio = { 82, 73, 70, 70, 0, 1, 2, 3 };
		track.audioData = audio;
		track.saveToStore();

		watch.closeStore(name);
		watch.openRecordStore(name, true);
		byte[] record = watch.readRecord(name, 21);
		assertEquals(1, record[0]);
		assertEquals("file:///root1/a.wav\n", new String(record, 1, 20, "UTF-8"));

		TrackStore store = new TrackStore(watch, name, 20, 3);
		CustomTrack back = slot(store, 1);
		assertTrue(back.hasData());
		assertFalse(slot(store, 0).hasData());
		back.bufferSource(null);
		assertArrayEquals(audio, back.audioData);

		// Read back here, the track holds the audio but no URL (the host refused it); saving keeps the audio.
		back.saveToStore();
		CustomTrack again = slot(new TrackStore(watch, name, 20, 3), 1);
		again.bufferSource(null);
		assertArrayEquals(audio, again.audioData);
	}

	private static CustomTrack slot(TrackStore store, int i) {
		return (CustomTrack) store.getSlots().elementAt(i);
	}
}
