// In-memory stand-in for the device's JSR-75 PIM API (javax.microedition.pim); no registry serves it.
package javax.microedition.pim;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Supports UID, START, END, SUMMARY and ALARM. Repeats are DAILY, or WEEKLY on the DAY_IN_WEEK
 * days (the start's weekday when unset), from the start on, at the start's local time.
 */
public class EventList extends PIMList {

    public static final int OCCURRING = 2;

    private static final long DAY = 24L * 3600 * 1000;

    EventList(String name, int mode, Vector data) {
        super(name, mode, data,
                new int[] {Event.UID, Event.START, Event.END, Event.SUMMARY, Event.ALARM},
                new int[] {PIMItem.STRING, PIMItem.DATE, PIMItem.DATE, PIMItem.STRING, PIMItem.INT},
                new String[] {"UID", "Start", "End", "Summary", "Alarm"},
                Event.UID, -1, new int[0], new String[0], new String[0]);
    }

    /** Uncommitted until commit() is called. */
    public Event createEvent() {
        return new Event(this);
    }

    public void removeEvent(Event event) throws PIMException {
        remove(event);
    }

    /**
     * The events with an occurrence overlapping [start, end], each once. An event without START
     * has no occurrence; one without END lasts no time. initialOnly ignores the repeat.
     */
    public Enumeration items(int searchType, long start, long end, boolean initialOnly)
            throws PIMException {
        if (searchType != OCCURRING) {
            throw new IllegalArgumentException("Search type " + searchType);
        }
        Vector found = new Vector();
        for (int i = 0; i < data.size(); i++) {
            Event e = (Event) data.elementAt(i);
            if (e.countValues(Event.START) > 0) {
                long first = e.getDate(Event.START, 0);
                long length = e.countValues(Event.END) > 0 ? e.getDate(Event.END, 0) - first : 0;
                if (occurs(initialOnly ? null : e.getRepeat(), first, length, start, end)) {
                    found.addElement(e);
                }
            }
        }
        return found.elements();
    }

    private static boolean occurs(RepeatRule rule, long first, long length, long start, long end) {
        if (first <= end && first + length >= start) {
            return true;
        }
        if (rule == null) {
            return false;
        }
        int frequency = rule.getInt(RepeatRule.FREQUENCY, 0);
        if (frequency != RepeatRule.DAILY && frequency != RepeatRule.WEEKLY) {
            return false;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(first));
        int days = rule.getInt(RepeatRule.DAY_IN_WEEK, dayBit(cal));
        // Skip the days that end before start, less one for a daylight saving shift.
        long skip = (start - length - first) / DAY - 1;
        if (skip > 0) {
            cal.add(Calendar.DATE, (int) skip);
        }
        long t = first;
        while (t <= end) {
            cal.add(Calendar.DATE, 1);
            t = cal.getTime().getTime();
            if (t <= end && t + length >= start
                    && (frequency == RepeatRule.DAILY || (days & dayBit(cal)) != 0)) {
                return true;
            }
        }
        return false;
    }

    /** SUNDAY is 0x10000, MONDAY 0x8000, ... SATURDAY 0x400. */
    private static int dayBit(Calendar cal) {
        return 0x10000 >> (cal.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY);
    }
}
