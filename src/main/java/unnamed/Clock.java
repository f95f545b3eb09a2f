/*
 * Supplies a shared Calendar and a time source shifted by a settable offset; callers lock the
 * calendar while they use it, and refreshCalendar swaps in a new instance.
 */
package unnamed;

import java.util.Calendar;
import java.util.TimeZone;

public final class Clock {
	private static long offset = 0;
	
	static {
		TimeZone.getDefault().getRawOffset();
	}

	public static Calendar calendar = Calendar.getInstance();
	
	public static void refreshCalendar() {
		calendar = Calendar.getInstance();
	}

	/**
	 * Get current time milliseconds, adjusted
	 * by the configured offset.
	 */
	public static long currentTimeMillis() {
		return System.currentTimeMillis() + offset;
	}
	
	public static void setOffset(long offset) {
		Clock.offset = offset;
	}
}
