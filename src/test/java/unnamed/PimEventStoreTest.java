package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import org.junit.Test;

import app.AlarmRecord;

/**
 * System Calendar alarms kept as PIM events by EventStore: a weekly alarm saved, listed for the
 * coming week with its repeat days and deleted by UID; a second save updating the same event.
 */
public class PimEventStoreTest {

	private static final long DAY = 86400000L;

	/** The listed alarm with that id, or null; fails if it is listed twice. */
	private static AlarmRecord find(Vector alarms, String id) {
		AlarmRecord found = null;
		for (int i = 0; i < alarms.size(); i++) {
			AlarmRecord a = (AlarmRecord) alarms.elementAt(i);
			if (id.equals(a.getId())) {
				assertNull("listed twice", found);
				found = a;
			}
		}
		return found;
	}

	@Test
	public void weeklyAlarmIsListedWithItsDaysAndDeletedByUid() throws Exception {
		long now = System.currentTimeMillis();
		EventStore store = EventStore.open(null);
		// Ten days back, so only its repeat (Sunday and Tuesday) falls in the coming week.
		AlarmRecord alarm = new AlarmRecord(null, now - 10 * DAY, "Wake", 0x05);
		store.saveAlarm(alarm);
		String id = alarm.getId();
		assertNotNull(id);

		AlarmRecord read = find(store.listEvents(now, now + 7 * DAY), id);
		assertNotNull(read);
		assertEquals(0x05, read.getDays());
		assertEquals("Wake", read.getLabel());
		assertEquals(now - 10 * DAY, read.getTime());
		store.close();

		// A new store has no cache: it finds the event by a UID search of the named list.
		EventStore other = EventStore.open(EventStore.listPimLists()[0]);
		other.deleteAlarm(id);
		assertNull(find(other.listEvents(now - 20 * DAY, now + 7 * DAY), id));
		other.close();
	}

	@Test
	public void savingAgainUpdatesTheSameEventAndNoDaysEndsTheRepeat() throws Exception {
		long now = System.currentTimeMillis();
		EventStore store = EventStore.open(null);
		AlarmRecord alarm = new AlarmRecord(null, now - 10 * DAY, "Gym", 0x7F);
		store.saveAlarm(alarm);
		String id = alarm.getId();
		try {
			// A null label keeps the summary; days 0 removes the repeat.
			store.saveAlarm(new AlarmRecord(id, now - 9 * DAY, null, 0));
			AlarmRecord read = find(store.listEvents(now - 20 * DAY, now + 7 * DAY), id);
			assertEquals("Gym", read.getLabel());
			assertEquals(now - 9 * DAY, read.getTime());
			assertEquals(0, read.getDays());
			assertNull(find(store.listEvents(now, now + 7 * DAY), id));
		} finally {
			store.deleteAlarm(id);
			store.close();
		}
	}
}
