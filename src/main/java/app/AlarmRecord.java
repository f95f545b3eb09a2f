/*
 * Holds one alarm: an id, a time, a label and a weekday mask. Only the id can change after
 * construction, and EventStore.saveAlarm fills it in after storing a new alarm.
 */
package app;

public class AlarmRecord {

    private long time;
    private String id;
    private String label;
    /**
     * Weekday mask in bits 0 to 6, where 0 means no repeat and 0x7F means every day.
     */
    private int days;

    public AlarmRecord() {
    }

    public AlarmRecord(String id, long time, String label, int days) {
        this.time = time;
        this.id = id;
        this.label = label;
        this.days = days;
    }

    public long getTime() {
        return time;
    }

    public String getLabel() {
        return label;
    }

    public int getDays() {
        return days;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
