package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;

import org.junit.After;
import org.junit.Test;

/**
 * Alarm scheduling: the next time of a Once and a Recur alarm, and snooze then stop of a ringing
 * alarm (the two steps AlarmClockScreen.dismissAlarm takes).
 */
public class ClockAlarmTest {

	private static final long MINUTE = 60000L;
	private static final long DAY = 86400000L;

	@After
	public void resetClock() {
		Clock.setOffset(0);
	}

	private static long wholeMinute(long t) {
		return t / MINUTE * MINUTE;
	}

	private static int dayIndex(long t) {
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(t));
		return c.get(Calendar.DAY_OF_WEEK) - 1;
	}

	@Test
	public void onceFiresAtTheNextOccurrenceOfItsTimeOfDay() {
		long now = Clock.currentTimeMillis();
		Alarm later = new Alarm();
		later.setState(Alarm.ONESHOT);
		later.setTime(new Date(now + 60 * MINUTE));
		assertEquals(wholeMinute(now + 60 * MINUTE), later.nextActiveDate().getTime());

		// A time of day already past today moves to tomorrow.
		Alarm earlier = new Alarm();
		earlier.setState(Alarm.ONESHOT);
		earlier.setTime(new Date(now - 120 * MINUTE));
		assertEquals(wholeMinute(now - 120 * MINUTE) + DAY, earlier.nextActiveDate().getTime());
	}

	@Test
	public void recurFiresOnTheNextChosenDay() {
		Alarm a = new Alarm();
		a.setState(Alarm.RECUR);
		a.setTime(new Date(Clock.currentTimeMillis() + 60 * MINUTE));
		long first = a.getTime().getTime();
		boolean[] days = a.getDays();
		days[dayIndex(first + 3 * DAY)] = true;
		days[dayIndex(first + 5 * DAY)] = true;
		assertEquals(first + 3 * DAY, a.nextActiveDate().getTime());
		assertEquals((1 << dayIndex(first + 3 * DAY)) | (1 << dayIndex(first + 5 * DAY)), a.getDaysMask());

		// No day chosen: the alarm never fires.
		for (int i = 0; i < 7; i++)
			days[i] = false;
		assertNull(a.nextActiveDate());
	}

	@Test
	public void recurNotDueOnAnUnchosenDayRollsToTheNextInstance() {
		long now = Clock.currentTimeMillis();
		Alarm a = new Alarm();
		a.setState(Alarm.RECUR);
		a.setTime(new Date(now + 60 * MINUTE));
		long first = a.getTime().getTime();
		a.getDays()[dayIndex(first + DAY)] = true;
		Clock.setOffset(61 * MINUTE);
		assertFalse(a.isDue(new Date(Clock.currentTimeMillis())));
		assertEquals(first + DAY, a.getTime().getTime());
	}

	@Test
	public void snoozeThenStopOfARingingAlarm() {
		long now = Clock.currentTimeMillis();
		Alarm a = new Alarm();
		a.setState(Alarm.ONESHOT);
		a.setSnoozeMillis(10 * (int) MINUTE);
		a.setTime(new Date(now + 60 * MINUTE));
		long ring = a.getTime().getTime();

		Clock.setOffset(ring + 30000 - now);
		assertTrue(a.isDue(new Date(Clock.currentTimeMillis())));

		// Snooze: quiet until the snooze time has passed, then due again.
		a.updateNextFire();
		assertEquals(10 * MINUTE, a.getNextFire());
		assertFalse(a.isDue(new Date(Clock.currentTimeMillis())));
		Clock.setOffset(ring + 10 * MINUTE + 30000 - now);
		assertTrue(a.isDue(new Date(Clock.currentTimeMillis())));

		// Stop: a Once alarm is switched off and no longer due.
		a.dismiss();
		assertEquals(Alarm.OFF, a.getState());
		assertEquals(0, a.getNextFire());
		assertFalse(a.isDue(new Date(Clock.currentTimeMillis())));
	}
}
