/*
 * Maps alarms to and from events in the device's PIM event list. The list opens lazily on the
 * first listing, save or delete. Events that are listed or newly saved are cached by UID, so a
 * later save or delete of the same id reuses the cached event before searching the list. Repeating
 * alarms are stored as weekly rules, and their weekday flags are translated to and from the
 * alarm's seven-bit day mask through dayBits.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.pim.Event;
import javax.microedition.pim.EventList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.RepeatRule;

import app.AlarmRecord;

public final class EventStore {

    /**
     * Bit d of an alarm's day mask maps to dayBits[d]. For example, mask 0x05 (bits 0 and 2)
     * encodes to 0x10000 | 0x4000 = 0x14000.
     */
    private static final int[] dayBits = {
    // 1, 2, 4, 8, 16, 32, 64
    0x10000, 0x8000, 0x4000, 0x2000, 0x1000, 0x800, 0x400,};
    private String listName;
    /**
     * Static, so the event list names are fetched once and then reused by every instance.
     */
    private static String[] listNames;
    private EventList eventList;
    /**
     * Events keyed by UID. Entries are added when events are listed or new ones are saved, and
     * removed one id at a time on delete.
     */
    private Hashtable eventCache = new Hashtable();

    public static String[] listPimLists() {
        if (listNames == null) {
            PIM pims = PIM.getInstance();
            listNames = pims.listPIMLists(PIM.EVENT_LIST);
        }
        return listNames;
    }

    public static EventStore open(String name) {
        return new EventStore(name);
    }

    private EventStore(String name) {
        this.listName = name;
    }

    /**
     * Any error from closing is swallowed.
     */
    public final void close() {
        if (eventList != null) {
            try {
                eventList.close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * A null name opens the default event list, and any other name opens that list, read-write in
     * both cases. Does nothing once a list is open.
     */
    private void openEventList() throws PIMException {
        if (eventList == null) {
            String name = listName;
            PIM pims = PIM.getInstance();
            if (name == null) {
                eventList = (EventList) pims.openPIMList(PIM.EVENT_LIST, PIM.READ_WRITE);
            } else {
                eventList = (EventList) pims.openPIMList(PIM.EVENT_LIST, PIM.READ_WRITE, name);
            }
        }
    }

    /**
     * Returns one AlarmRecord per event found between time1 and time2. The false argument means
     * all occurrences of a repeating event are searched, not only its first.
     */
    public final Vector listEvents(long time1, long time2) throws PIMException {
        openEventList();
        Enumeration events = eventList.items(EventList.OCCURRING,
                time1, time2, false);
        Vector alarms = new Vector();
        while (events.hasMoreElements()) {
            Event e = (Event) events.nextElement();
            alarms.addElement(toAlarm(e));
        }
        return alarms;
    }

    /**
     * Each field is read only when the list supports it and the event holds a value. A missing
     * field leaves id and label null and time 0.
     */
    private AlarmRecord toAlarm(Event e) {
        String id = null;
        String label = null;
        long time = 0;

        // The event is cached under its UID so that findEvent can return it without a search.
        if (eventList.isSupportedField(Event.UID) // 108
                && e.countValues(Event.UID) > 0
                && (id = e.getString(Event.UID, 0)) != null) {
            eventCache.put(id, e);
        }

        if (eventList.isSupportedField(Event.START) // 106
                && e.countValues(Event.START) > 0) {
            time = e.getDate(Event.START, 0);
        }
        if (eventList.isSupportedField(Event.END) // 102
                && e.countValues(Event.END) > 0) {
            long endTime = e.getDate(Event.END, 0);
        }
        if (eventList.isSupportedField(Event.SUMMARY) // 107
                && e.countValues(Event.SUMMARY) > 0) {
            label = e.getString(Event.SUMMARY, 0);
        }
        // For a weekly rule the day flags become the mask through dayBits, so flags 0x10000 |
        // 0x4000 give 0x05. A daily rule gives 0x7F. Any other frequency, or a failing field read,
        // leaves days at 0.
        RepeatRule repeat = e.getRepeat();
        int days = 0;
        if (repeat != null) {
            try {
                int freq = repeat.getInt(RepeatRule.FREQUENCY);
                if (freq == RepeatRule.WEEKLY) {
                    int byDay = repeat.getInt(RepeatRule.DAY_IN_WEEK);
                    for (int d = 0, mask = 1, m = 0; d < 7; d++, mask <<= 1) {
                        if ((byDay & dayBits[d]) != 0) {
                            m |= mask;
                        }
                        days = m;
                    }
                } else if (freq == RepeatRule.DAILY) {
                    days = 0x7F; // all days
                }
            } catch (Exception ex) {
                // keep days at 0
            }
        }
        return new AlarmRecord(id, time, label, days);
    }

    /**
     * Checks the cache first. On a miss it searches the list with a template event that holds only
     * the UID and takes the first match. Returns null for a null id, an unmatched id, or an
     * uncached id when UID is unsupported.
     */
    private Event findEvent(String id) throws PIMException {
        Event foundEvent = null;
        if (id != null
                && (foundEvent = (Event) eventCache.get(id)) == null
                && eventList.isSupportedField(Event.UID)) {
            Event template = eventList.createEvent();
            template.addString(Event.UID, 0, id);
            Enumeration found = eventList.items(template);
            if (found.hasMoreElements()) {
                foundEvent = (Event) found.nextElement();
            }
        }
        return foundEvent;
    }

    /**
     * Updates the event found for the alarm's id, or creates one if none is found. Each field is
     * written only if the list supports it, and an existing value 0 is overwritten rather than
     * added again.
     */
    public final void saveAlarm(AlarmRecord alarm) throws PIMException {
        openEventList();
        Event e = null;
        boolean isNew = false;
        if ((e = findEvent(alarm.getId())) == null) {
            e = eventList.createEvent();
            isNew = true;
        }

        long alarmTime = alarm.getTime();
        // Events end 5000 ms after the alarm time.
        long endTime = alarmTime + 5000;
        String label = alarm.getLabel();
        if (label != null && eventList.isSupportedField(Event.SUMMARY)) {
            if (e.countValues(Event.SUMMARY) == 0) {
                e.addString(Event.SUMMARY, 0, label);
            } else {
                e.setString(Event.SUMMARY, 0, 0, label);
            }
        }
        if (eventList.isSupportedField(Event.START)) {
            if (e.countValues(Event.START) == 0) {
                e.addDate(Event.START, 0, alarmTime);
            } else {
                e.setDate(Event.START, 0, 0, alarmTime);
            }
        }
        if (eventList.isSupportedField(Event.END)) {
            if (e.countValues(Event.END) == 0) {
                e.addDate(Event.END, 0, endTime);
            } else {
                e.setDate(Event.END, 0, 0, endTime);
            }
        }
        if (eventList.isSupportedField(Event.ALARM)) {
            if (e.countValues(Event.ALARM) == 0) {
                // Adds a zero alarm offset to the event.
                e.addInt(Event.ALARM, 0, 0);
            } else {
                e.setInt(Event.ALARM, 0, 0, 0);
            }
        }

        int days = alarm.getDays();
        // A mask of 0 clears any repeat. Otherwise the existing rule is kept or a new one is made,
        // and its frequency is set to weekly with the encoded weekdays.
        if (days == 0) {
            e.setRepeat(null);
        } else {
            RepeatRule repeatRule = e.getRepeat();
            if (repeatRule == null) {
                repeatRule = new RepeatRule();
            }
            repeatRule.setInt(RepeatRule.FREQUENCY, RepeatRule.WEEKLY);
            repeatRule.setInt(RepeatRule.DAY_IN_WEEK, encodeDays(days));
            e.setRepeat(repeatRule);
        }

        // The UID is read only after commit, once the list has stored the new event. It is then
        // written back into the alarm and the event is cached under it.
        e.commit();
        if (isNew) {
            String eid = e.getString(Event.UID, 0);
            alarm.setId(eid);
            eventCache.put(eid, e);
        }

    }

    /**
     * Does the reverse of the day decoding in toAlarm. Mask 0x41 (bits 0 and 6) gives 0x10000 |
     * 0x400 = 0x10400, and bits above 6 are ignored.
     */
    private static int encodeDays(int days) {
        int e = 0;
        if (days != 0) {
            for (int d = 0, mask = 1; d < 7; d++, mask <<= 1) {
                if ((days & mask) != 0) {
                  e |= dayBits[d];
                }
            }
        }
        return e;
    }

    /**
     * A null or unknown id does nothing. A found event is dropped from the cache and removed from
     * the list.
     */
    public final void deleteAlarm(String id) throws PIMException {
        openEventList();
        Event e = null;
        if ((e = findEvent(id)) != null) {
            eventCache.remove(id);
            eventList.removeEvent(e);
        }
    }

}
