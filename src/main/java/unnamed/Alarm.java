package unnamed;

import app.AlarmRecord;
import java.util.Calendar;
import java.util.Date;

/**
 * Alarm is the basic unit of state for scheduling a single
 * time event with a user-visible message.
 */
public final class Alarm {
	// alarm states
	public static final int OFF = 0;
	public static final int ONESHOT = 1;
	public static final int RECUR = 2;
	public static final String[] STATE_NAMES = {"Off","Once","Recur"};
	
	public static final Alarm INSTANCE = new Alarm();
	private static boolean dirty = false;
	
	private int state;
	private String message;
	private int flags;
	private int soundIndex;
	private int volume = 3;
	private int vibrate;
	private int snoozeMillis = 600000;
	private Date time;
	private boolean[] days = new boolean[7];
	private String note;
	private String id;
	
	/**
	 * Create a new alarm.
	 */
	public Alarm() {
		this(null, null);
	}

	/**
	 * Record layout: 40 bytes message, flags, snooze minutes, 8-byte time (-1 for none), 7 day
	 * bytes, state, then optional sound index, volume, vibrate and note. Shorter records keep the field
	 * defaults.
	 */
	Alarm(String id, byte[] data) {
		this.id = id;
		if (data == null) {
			message = "";
			setTime(null);
		} else {
			int len = data.length;
			int i = 0;
			message = (new String(data, i, 40)).trim();
			i += 40;
			flags = data[i++];
			// Masked to 0..255, so only a zero byte takes the 600000 ms default; 10 gives 600000
			// as well.
			int sm = data[i++] & 0xff;
			if (sm <= 0) {
				snoozeMillis = 600000;
			} else {
				snoozeMillis = sm * 60000;
			}
			long date = LicenceManager.readLong(data, i, 8); 
			Date time = null;
			if (date != -1) {
				time = new Date(date);
			}
			// only shift into the future if time is not more than a day ahead
			boolean old = date > (System.currentTimeMillis() + 86400000L);
			computeTime(time, !old);
			i += 8;
			for (sm=0; sm<7; sm++) {
				days[sm] = data[i++] == 1;
			}
			state = data[i++];
			if (i < len) {
				soundIndex = data[i++];
			}
			if (i < len) {
				volume = data[i++];
				vibrate = data[i++];
			}
			// Vibrate values above 1 are read back as 0.
			if (vibrate > 1) {
				vibrate = 0;
			}
			if (i < len) {
				note = new String(data,i, len-i);
			}
		}
	}
	
	Alarm(AlarmRecord rec) {
		this.id = rec.getId();
		String msg = rec.getLabel();
		if (msg == null) {
			msg = "";
		}
		this.message = msg;
		long datMS = rec.getTime();
		Date time = null;
		if (datMS != -1) {
			time = new Date(datMS);
		}
		computeTime(time, true);
		int d = rec.getDays();
		// Day mask bit 0 is Sunday, as in getDaysMask; an empty mask makes a one-shot alarm.
		if (d == 0) {
			state = ONESHOT;
		} else {
			int dm = 1;
			for (int i=0; i<7; i++) {
				days[i] = (d & dm) != 0;
				dm <<= 1;
			}
			state = RECUR;
		}
	}

	public final void setId(String id) {
		this.id = id;
	}

	/**
	 * Create a copy of an alarm.
	 * @return	a copy of this alarm with all attributes equal.
	 */
	public final Alarm copy() {
		Alarm copy = new Alarm();
		copy.copyFrom(this);
		return copy;
	}

	/**
	 * Copy another alarm's properties to this alarm.
	 */
	public final void copyFrom(Alarm a) {
		this.message = a.message;
		this.flags = a.flags;
		this.snoozeMillis = a.snoozeMillis;
		this.time = a.time == null ? null : new Date(a.time.getTime());
		for (int i=0; i<7; i++) {
			this.days[i] = a.days[i];
		}
		this.state = a.state;
		this.soundIndex = a.soundIndex;
		this.volume = a.volume;
		this.vibrate = a.vibrate;
		this.note = a.note;
	}
	
	/**
	 * Compare alarms for entire set of properties.
	 * 
	 * @return true if all alarm properties are equal
	 */
	public final boolean equalsAll(Alarm a) {
		if (time == null) {
			if (a.time != null) {
				return false;
			}
		} else if (a.time == null) {
			return false;
		} else if (!time.equals(a.time)){
			return false;
		}
		if (state != a.state ||
			!message.equals(a.message) ||
			flags != a.flags ||
			snoozeMillis != a.snoozeMillis ||
			soundIndex != a.soundIndex ||
			volume != a.volume ||
			vibrate != a.vibrate) {
			return false;
		}
		if (note == null) {
			if (a.note != null) {
				return false;
			}
		} else if (a.note == null) {
			return false;
		} else if (!note.equals(a.note)) {
			return false;
		}
		for (int i=0; i<7; i++) {
			if (days[i] != a.days[i]) return false;
		}
		return true;
	}
	
	/**
	 * Compare alarms for the subset of properties that affect time and message.
	 * 
	 * @return true if all alarm properties that can update were unchanged.
	 */
	public final boolean matchesSchedule(Alarm a) {
		if (time == null) {
			if (a.time != null) {
				return false;
			}
		} else if (a.time == null) {
			return false;
		} else if (!time.equals(a.time)){
			return false;
		}
        if (state != a.state ||
            !message.equals(a.message)) {
            return false;
        }
        for (int i = 0; i < 7; i++) {
            if (days[i] != a.days[i]) {
	            return false;
            }
        }
        return true;
	}
	
	/**
	 * Access alarm state.
	 * 
	 * @return alarm state, OFF means alarm will not fire at all
	 */
	public final int getState() {
		return state;
	}

	/**
	 * set alarm state.
	 * 
	 * @param state - new state
	 */
	public final void setState(int state) {
		this.state = state;
	}

	public final int getSoundIndex() {
		return soundIndex;
	}

	public final void setSoundIndex(int soundIndex) {
		this.soundIndex = soundIndex;
	}

	public final int getVolume() {
		return volume;
	}

	public final void setVolume(int volume) {
		this.volume = volume;
	}

	public final int getVibrate() {
		return vibrate;
	}

	public final void setVibrate(int vibrate) {
		this.vibrate = vibrate;
	}

	public final int getSnoozeMillis() {
		return snoozeMillis;
	}

	public final void setSnoozeMillis(int millis) {
		this.snoozeMillis = millis;
	}

	/**
	 * Get the bit flags for this alarm.
	 */
	public final int getFlags() {
		return flags;
	}

	/**
	 * Set flags for this alarm.
	 * 
	 * @param flags - flags
	 */
	public final void setFlags(int flags) {
		this.flags = flags;
	}
	
	private long nextFire = 0;
	
	/**
	 * Rounds elapsed time since the alarm up to a whole snooze period. With a 600000 ms snooze, 25
	 * minutes after the alarm: (1500000 + 600000) / 600000 = 3, so nextFire is 1800000. Requires a
	 * non-null time.
	 */
	public final void updateNextFire() {
		nextFire = snoozeMillis * ((Clock.currentTimeMillis() + snoozeMillis - time.getTime()) / snoozeMillis);		
	}
	
	public final long getNextFire() {
		return nextFire;
	}

	public final boolean isDue(Date dat) {
		boolean due = false;
		if (state != OFF && time != null) {
			long datLong = time.getTime();
			long now = dat.getTime();
			// nextFire is an offset from time, so it is zero until a snooze is set.
			if (now >= datLong + nextFire) {
				if (matchesDay(time)) {
					due = true;
				} else if (state == RECUR) {
					// A recurring alarm on a day it skips rolls its time to the next instance and
					// is not due on this call.
					computeTime(time, false);
				}
			}
		}
		return due;
	}

	private static Calendar calendar = Calendar.getInstance();
	
	/**
	 * See whether day may fire on the indicated day.  
	 * 
	 * Alarm may or may not be enabled, and the specific 
	 * time of day is NOT taken into account.  Use this
	 * as a selector when searching for next alarm.
	 */
	private boolean matchesDay(Date day) {
		// OFF never matches.
		boolean sameDay = false;
		switch (state) {
			case ONESHOT:
				sameDay = true;
				break;
			case RECUR:
				synchronized(calendar) {
					calendar.setTime(new Date(day.getTime()));
					// DAY_OF_WEEK starts at 1 for Sunday, so Sunday maps to index 0.
					int dow = calendar.get(Calendar.DAY_OF_WEEK)-1;
					if (days[dow]) {
						sameDay = true;
					}
				}
				break;
		}
		return sameDay;
	}

	/**
	 * Return time-of-day for the next firing of this result.
	 * Accounts for active state and day-of-week.
	 * 
	 * @return	active time-of-day or null if alarm never fires.
	 */
	public final Date getActiveTime() {
		Date active = null;
		if (state != OFF && time != null) {
			if (matchesDay(time)) {
				// Returns the stored Date itself, not a copy.
				active = time;
			}
		}
		return active;
	}
	
	/**
	 * Get next active date of alarm.  Accounts for active 
	 * and day of week.
	 * 
	 * @return	next active date or null
	 */
	public final Date nextActiveDate() {
		Date result = null;
		if (state != OFF && time != null) {
			Date day = time;
			// Tries at most seven consecutive days; a recurring alarm with no days set yields
			// null.
			for (int i=0; i<7; i++) {
				day = new Date(time.getTime() + (i*86400000L));
				if (matchesDay(day)) {
					result = day;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Set alarm message.
	 * 
	 * @param msg - new message
	 */
	public final void setMessage(String msg) {
		this.message = msg;
	}

	/**
	 * Get alarm message.
	 * 
	 * @return	alarm message
	 */
	public final String getMessage() {
		return message;
	}

	/**
	 * Get alarm message, using default text if 
	 * no message was set.
	 */
	public final String getDisplayMessage() {
		String msg = message;
		if (msg.length() == 0) {
			msg = "Alarm";
		}
		return msg;
	}

	public static Date toTimeOfDay(Date dat) {
		Date result;
		// Clock.calendar is shared, so every use locks it. The result keeps the local time of day
		// on 1 Jan 1970.
		synchronized(Clock.calendar) {
			Clock.calendar.setTime(dat);
			Clock.calendar.set(Calendar.YEAR, 1970);
			Clock.calendar.set(Calendar.MONTH, 0);
			Clock.calendar.set(Calendar.DAY_OF_MONTH, 1);
			result = Clock.calendar.getTime();
		}
		return result;
	}
	
	/**
	 * Set time-of-day for this alarm. 
	 * 
	 * @param time	time-of-day to set alarm
	 */
	public final void setTime(Date time) {
		computeTime(time, false);
	}
	
	/**
	 * Set time-of-day for alarm.  If argument is before current time, shift
	 * it by whole days into the future.
	 * 
	 * @param time		time-of-day to set alarm
	 * @param shift		true to shift to future (only if time is in past)
	 */
	private void computeTime(Date time, boolean shift) {
		if (time != null) {
			long now = Clock.currentTimeMillis();
			// get offset to beginning of day
			long dayOffset = now % 86400000L;
			// get time at beginning of current day
			long newTime = now - dayOffset;
			// get offset within future day for indicated time-of-day, trimming seconds
			long timeMS = time.getTime();
			// Drops seconds and milliseconds.
			long wholeMinutes = (timeMS / 60000) * 60000;
			long timeOffset = wholeMinutes % 86400000L;
			if (shift) {
				while (wholeMinutes + 60000 < now) {
					wholeMinutes += 86400000L;
				}
				this.time = new Date(wholeMinutes);
			} else {
				// get time for next instance of time-of-day
				if (timeOffset < dayOffset) {
					newTime += 86400000L;
				}
				newTime += timeOffset;
				this.time = new Date(newTime);
			}
		} else {
			this.time = null;
		}
	}

	/**
	 * Get the date of this alarm.
	 * 
	 * @return	this alarm's date, expect seconds portion will be zeroed
	 */
	public final Date getTime() {
		return time;
	}
	
	/**
	 * Deactivate alarm that has fired.  If alarm is one-shot, set
	 * state to OFF.  In either case, update the time so that pressing
	 * OK and re-activating alarm will always set time in future.
	 */
	public final void dismiss() {
		if (state == ONESHOT) {
			state = OFF;
		}
		computeTime(time, false);
		// After dismissal the next isDue check uses time itself.
		nextFire = 0;
	}


	/**
	 * Access the array of days that this alarm may fire.
	 * Day 0 is Sunday.
	 * 
	 * @return	array of flags.
	 */
	public final boolean[] getDays() {
		// Returns the live array, so writes change this alarm.
		return days;
	}
	
	/**
	 * Get the bits representing the days of week.  Bit 0
	 * is Sunday.
	 * 
	 * @return	bits, where bit 0 is Sunday, etc.
	 */
	public final int getDaysMask() {
		int result = 0;
		int mask = 1;
		for (int i=0; i<7; i++) {
			if (days[i]) {
				result = result | mask;
			}
			mask <<= 1;
		}
		return result;
	}

	public final String toString() {
		return ""+id+": "+describe();
	}

	public final String describe() {
		// state must be 0, 1 or 2 to index STATE_NAMES.
		return getTimeText() +
			" ("+ STATE_NAMES[state] + ") " + message;
	}
	
	public final String getTimeText() {
		if (time == null) {
			return "";
		} else {
			int minOfDay = getMinuteOfDay();
			// 545 minutes gives hour 9 and minute 5.
			return ClockCanvas.padTwo(minOfDay/60)+":"+
			ClockCanvas.padTwo(minOfDay%60);
		}
	}

	public final int getMinuteOfDay() {
		int minOfDay = 0;
		if (time == null) {
			minOfDay = 0;
		} else {
			synchronized(Clock.calendar) {
				Clock.calendar.setTime(time);
				int hour = Clock.calendar.get(Calendar.HOUR_OF_DAY);
				int min = Clock.calendar.get(Calendar.MINUTE);			
				minOfDay = hour*60+min;
			}
		}
		return minOfDay;
	}
	
	/**
	 * Note that seconds are always zeroed.
	 * 
	 */
	public final void setMinuteOfDay(int minutes) {
		synchronized (Clock.calendar) {
			int hour = minutes / 60;
			int min = minutes % 60;
			Clock.calendar.setTime(new Date()); // Note we use current date regardless of alarm date
			Clock.calendar.set(Calendar.HOUR_OF_DAY, hour);
			Clock.calendar.set(Calendar.MINUTE, min);
			setTime(Clock.calendar.getTime());
		}
	}
	
	public final byte[] toByteArray() {
		int noteLen = note == null ? 0 : note.length();
		// 50 covers message 40, flags 1, snooze 1 and time 8; then 7 days and 4 single bytes. A
		// message longer than 40 bytes is cut to 40.
		byte[] data = new byte[50+days.length+4+noteLen];
		int i = 0;
		StringBuffer msgBuf = new StringBuffer(message);
		while (msgBuf.length() < 40) {
			msgBuf.append(' ');
		}
		byte[] msg = msgBuf.toString().getBytes();
		System.arraycopy(msg, 0, data, i, 40);
		i += 40;
		data[i++] = (byte) flags;
		// Stored as whole minutes in one byte: 600000 ms is written as 10.
		data[i++] = (byte) (snoozeMillis / 60000);
		long writeTime = -1;
		if (time != null) {
			writeTime = time.getTime();
		}
		LicenceManager.writeLong(writeTime, data, i, 8);
		i += 8;
		for (int d=0; d<7; d++) {
			data[i++] = (byte) (days[d] ? 1 : 0);
		}
		data[i++] = (byte) state;
		data[i++] = (byte) soundIndex;
		data[i++] = (byte) volume;
		data[i++] = (byte) vibrate;
		if (note != null) {
			byte[] noteBytes = note.getBytes();
			System.arraycopy(noteBytes, 0, data, i, noteBytes.length);
		}
		return data;
	}

	public final String getID() {
		return id;
	}
}
