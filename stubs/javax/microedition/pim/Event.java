// In-memory stand-in for the device's JSR-75 PIM API (javax.microedition.pim); no registry serves it.
package javax.microedition.pim;

public class Event extends PIMItem {

    public static final int ALARM = 100;
    public static final int END = 102;
    public static final int START = 106;
    public static final int SUMMARY = 107;
    public static final int UID = 108;

    private RepeatRule repeat;

    Event(EventList list) {
        super(list);
    }

    public RepeatRule getRepeat() {
        return repeat;
    }

    /** Null removes the repeat. */
    public void setRepeat(RepeatRule value) {
        repeat = value;
    }
}
