package unnamed;

import java.util.TimeZone;

public final class ClockTime {
	/** signed milliseconds to add to the system time */
	private static long offset = 0;
	/** timezone */
	private static int zoneOffset = TimeZone.getDefault().getRawOffset();
	public static long now() {
		return System.currentTimeMillis() + offset;
	}
	/** timezone offset in ms from UTC */
	public static int getZoneOffset() {
		return zoneOffset;
	}
	public static void setOffset(long value) {
		offset = value;
	}
	public static void adjustOffset(long relative) {
		setOffset(offset + relative);
	}
}
