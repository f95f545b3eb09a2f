/*
 * Runs an alarm clock on top of a persistent byte-array settings store. The constructor builds the
 * sound list and help text. onSuspend and onSave move the alarms between the store's records and
 * the alarms vector. The timer method process finds due alarms and rings them with rising volume
 * and vibration, and the modal setup, alarm list, alarm edit and sound chooser dialogs are driven
 * from commands. The shared fields alarms, currentAlarm and storedBytes tie these together, and
 * state values 1 (clock), 1003 (blanked) and 1006 (ringing) select what process does on each pass.
 */
package unnamed;

import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;

import app.AlarmRecord;
import app.AppInfo;

/**
 * Show the clock main screen
 */
abstract class AlarmClockScreen  extends PersistentStore 
     implements Describable {
    /**
     * Menu commands are compared by identity in the dialogs below, so each is created once per
     * instance. Stop and Snooze replace the normal menu while an alarm is current.
     */
    private Command alarmsCommand = new Command("Alarms", Command.SCREEN, 3);
    private Command setAlarmCommand = new Command("Set Alarm", Command.SCREEN, 3);
    private Command createAlarmCommand = new Command("Create Alarm", Command.SCREEN, 3);
    private Command deleteAlarmCommand = new Command("Delete Alarm", Command.ITEM, 4);
    private Command stopCommand = new Command("Stop", Command.BACK, 2);
    private Command snoozeCommand = new Command("Snooze", Command.SCREEN, 2);
    private ClockCanvas alarmScreen;

    /**
     * Built once in the static block, and byte 44 of the store holds an index into this array. It
     * has three entries only when calendar support is reported, so a stored index of 2 depends on
     * that check.
     */
    private final static String[] alarmTypeNames;
    /**
     * Positions here match the bits of the style mask in byte 11 and the style index kept in byte
     * 6.
     */
    private final static Vector styleNames;
    /**
     * Static and rebuilt by every construction. Alarms store a position in this vector, so the
     * order in buildSounds defines what a saved sound index means.
     */
    private static Vector soundList;
    /**
     * Non-null only on the non-MIDP-1.0 path when the host supports file connections. Its slots
     * are appended after the built-in sounds.
     */
    private TrackStore customSoundLoader;
    /**
     * Filled from records in onSuspend, replaced by the calendar merge in process, and emptied by
     * clearAlarms or by a change of alarm type in setup.
     */
    private Vector alarms;
    /**
     * Makes the calendar merge in process run once per session. Setup clears it when the calendar
     * type or calendar name changes, which forces a new merge.
     */
    private boolean calendarSynced = false;
    private String calendarName;
    private EventStore calendarStore;
    /**
     * The alarm that is ringing or snoozed. While it is non-null, and alarms are enabled, the menu
     * shows only Stop and Snooze.
     */
    private Alarm currentAlarm;
    /**
     * The second within the current snooze cycle at which the next ring step fires. It advances by
     * 3 per step and is pulled back to the cycle position once it reaches 60.
     */
    private int ringStepCounter;
    /**
     * Integer.MIN_VALUE means no request is pending. Any other value is an alarm index that
     * process opens for editing, or a request to show the list.
     */
    private int pendingAlarmIndex = Integer.MIN_VALUE;
    private Sound currentSoundPlayer;
    /**
     * The tick boundary last returned by computeNextDelay. It lets that method tell a newly
     * reached boundary (delay 0) from a repeat call in the same tick.
     */
    private long nextTickTime = 0;
    private long lastTrialNoticeTime = 0;
    /**
     * When positive and smaller than the normal tick, it shortens the repaint tick. process resets
     * it to 0 after 60 s without activity.
     */
    private int refreshIntervalMillis;
    private long lastActivityTime;
    /**
     * Measured on the offset Clock, not on the system clock, and compared in state 1003.
     */
    private long screenSaverUntil;
    /**
     * Real time at initSession. close adds the elapsed whole seconds to the boot count.
     */
    private long startTime;
    private static String[] dayNames;
    /**
     * Created on the first Call command and reused afterwards. It is closed in stop.
     */
    private RecordListScreen callScreen;
    
    static {
	// "System Calendar" is only offered when calendar support is reported, so the names array has
	// two or three entries.
	Vector alarmNames = new Vector();
	alarmNames.addElement("InfoTime");
	alarmNames.addElement("While Running");
	if (LicenceManager.isCalendarSupported())
	    alarmNames.addElement("System Calendar");
	alarmTypeNames = new String[alarmNames.size()];
	alarmNames.copyInto(alarmTypeNames);
	
	styleNames = new Vector();
	styleNames.addElement("Luminesc");
	styleNames.addElement("Classic");
	styleNames.addElement("Black Magic");
	styleNames.addElement("Style 4");
	styleNames.addElement("Style 5");
	styleNames.addElement("Style 6");
	styleNames.addElement("Style 7");
	styleNames.addElement("Style 8");
	
	// Fills dayNames from Sunday: for i = 0, ind = -1 + 7 = 6, which picks characters 18 to 20,
	// "Sun"; i = 1 picks "Mon". The recur-days dialog pairs these names index by index with the
	// flags from alarm.getDays().
	dayNames = new String[7];
	String namestr = "MonTueWedThuFriSatSun";
	for (int i = 0; i < 7; ++i) {
	    int ind = i - 1;
	    if (ind < 0)
		ind += 7;
	    dayNames[i] = namestr.substring(ind * 3, ind * 3 + 3);
	}
    }
    
    /**
     * Construct application
     */
    public AlarmClockScreen(MidletHost host) {
        // Any failure while building sounds or adding help is logged, and the object is still
        // constructed.
        super(host);

        ScreenController c;
        try {
            buildSounds();

            c = ui;
            // Help is keyed by the labels of commands and form items used below, such as "Alarm
            // Type" and "Snooze Time", so a renamed label needs its help key renamed too.
            c.addHelp("Alarms", "Configure alarm times.\n" +
                    "When the preset time is reached, the clock will alert your attention before snoozing for 10 minutes. This " +
                            " will continue for one hour or until 'stop' is selected.");
            c.addHelp("Set Alarm",
                    "\n\nAlarm Time:\n" +
                            "Enter the time of the required alarm.\n\n" +
                            "Alarm Message:\n" +
                            "In the message box, you can enter the purpose of the alarm. This text will appear on the clock face in relation to the time of the alarm.\n" +
                            "If no text is entered a clock logo will appear on the clock in the correct place.\n\n" +
                            "Alarm State:\n" +
                            "Off: alarm disabled\n" +
                            "Once: alarm once only\n" +
                            "Recur: alarm will recur according to days selected.");
            c.addHelp("Recur Days", "If you select the 'recur' function, you can then choose the days on which you want the alarm to go off at the preset time.");
            c.addHelp("Setup", "Setup or change configuration, including display settings.");
            c.addHelp("Reset to defaults", "Reset all configuration to the initially installed settings.");
            c.addHelp("Lock", "Locks or unlocks keypad. Once the lock/unlock button is pressed, the '*' button must also be pressed within two seconds for the command to take affect.\nNB. It may not be possible to lock the handset override button (end key, red key etc).");
            c.addHelp("Style", "Allow choice of styles.");
            c.addHelp("View", "Choose between analogue (conventional clock with hands) and digital.");
            c.addHelp("Show Seconds", "Include seconds hand or not.");

            c.addHelp("Show Date", "Include day of month or not. May also show month and day of week. If hidden behind the clock hands, press centre of touchscreen or the centre key to reveal");
            c.addHelp("Show Lunar Phase", "Include an image of the moon as it appears for this date and location. It can also show the moon age in days since new moon");
            c.addHelp("Location", "Choose location (Northern or Southern hemisphere) for more accurate display of lunar phase.");
            c.addHelp("Hour Hand width", "Type in numbers 0-4 to change the hand size. A larger hand may be easier to see for some people.");
            c.addHelp("Minutes Adjust", "Adjust the clock time by adding or subtracting minutes. Used where the timezone is not supported or incorrect.");
            c.addHelp("Background alarms", "Alarm even when application is not running. Not supported by all devices.");
            c.addHelp("Alarm Type", "Denotes the alarm system to use. These may not all be supported on your device, may require application settings to be changed, or permissions to be granted");
            c.addHelp("System Calendar", "Use the mobile phone's own calendar app to sound the alarm");
            c.addHelp("InfoTime", "Use InfoTime's own advanced alarm features, starts InfoTime at alarm time if not already running");
            c.addHelp("While Running", "Same as 'InfoTime' but only sound alarm if application already running");
            c.addHelp("Auto Start", "Auto start on power on, if supported by device");
            c.addHelp("Auto Lock on Startup", "Set yes if keypad should be locked automatically on startup.");
            c.addHelp("Choose Sound", "Choose between available sounds. NB. Some handsets may not support all sounds.");
            c.addHelp("Load custom sound", "Loads a sound from a small audio file if supported by your handset.");
            c.addHelp("Alarm Vibrate", "Set yes if alarm sound should be accompanied by vibrate. Yes is the recommended setting.");
            c.addHelp("Auto Snooze", "Automatic snooze after 1 minute.");
            c.addHelp("Snooze Time", "Set the snooze interval time in minutes (1-99)");
            c.addHelp("Alarm Volume", "Alarm volume for first alarm sound, which may get louder. Not all phones support this.");

        } catch (Throwable ex) {
            logError("load", ex);
        }
    }

    private void buildSounds() {
	// A host class name ending in "Midp10Specific" selects the MIDP 1.0 path. That path has only
	// AlertType sounds, and getSoundNames returns six numbered names to match the six entries
	// added here.
	String pt = host.getClass().getName();
	boolean is10 = pt.endsWith("Midp10Specific");
	if (is10) {
	    soundList = new Vector();
	    soundList.addElement(AlertType.WARNING);
	    soundList.addElement(AlertType.ERROR);
	    soundList.addElement(AlertType.INFO);
	    soundList.addElement(AlertType.CONFIRMATION);
	    soundList.addElement(AlertType.ALARM);
	    soundList.addElement(AlertType.WARNING);
	} else {
	    // Each entry is a named Sound object. The array literals are passed to MidiSound as they
	    // stand.
	    soundList = new SoundList();
	    SoundList sl = (SoundList)soundList;
	    sl.addElement(new TonePlayer("tone", 69, 750));
	    sl.addElement(new MidiSound("chord", new int[][] { {0, 74825, 0, 57}, {120, 84114, 0, 53},
						{120, 102692, 0, 63}, {480, 7, 0, 0} }));
	    sl.addElement(new MidiSound("tripple", new int[][] { {0, 130559, 12, 60}, {60, 130559, 129, 0}, {60, 130559, 12, 60},
							   {60, 130559, 129, 0}, {60, 130559, 12, 60}, {960, 7, 0, 0} }));
	    sl.addElement(new MidiSound("flute", new int[][] { {0, 130559, 73, 60}, {960, 7, 0, 0} }));
	    sl.addElement(new AlertSound("warning", AlertType.WARNING, host));
	    sl.addElement(new AlertSound("alarm", AlertType.ALARM, host));
	    sl.addElement(new MidiSound("falling", new int[][] { {0, 0, 69, 63}, {60, 1, 69, 62}, {80, 2, 69, 61},
							   {120, 3, 69, 60}, {160, 4, 69, 52}, {240, 5, 69, 49},
							   {480, 7, 0, 0} }));
	    sl.addElement(new MidiSound("blast", new int[][] { {0, 0, 61, 57}, {0, 1, 61, 58}, {0, 2, 61, 59}, {0, 3, 61, 60},
							   {0, 4, 61, 61}, {0, 5, 61, 62}, {0, 6, 61, 63}, {0, 7, 61, 64},
							   {0, 8, 61, 65}, {0, 9, 61, 66}, {0, 11, 61, 67}, {0, 12, 61, 68},
							   {0, 13, 61, 69}, {0, 14, 61, 70}, {0, 15, 61, 71}, {480, 0, 0, 0} }));
	    sl.addElement(new MidiSound("whistle", new int[][] { {0, 9, 0, 71}, {480, 7, 0, 0} }));
	    sl.addElement(new MidiSound("twin", new int[][] { {0, 74825, 48, 63}, {480, 84114, 48, 65}, {480, 7, 0, 0} }));
	    sl.addElement(new MidiSound("fanfare", new int[][] { {0, 74825, 61, 61}, {120, 84114, 61, 65},
							   {120, 102692, 61, 68}, {480, 7, 0, 0} }));
	    // Custom track slots follow the built-ins, so their indices come after every fixed sound.
	    if (host.supportsFileConnection()) {
		customSoundLoader = new TrackStore(this, storeName, 20, 3);
		SoundList tl = customSoundLoader.getSlots();
		for (int i = 0; i < tl.size(); ++i)
		    sl.addElement(tl.elementAt(i));
	    }
	    // The list may change size here. onSuspend compares saved sound indices against
	    // soundList.size() and resets any out-of-range index to 0.
	    sl.removeInactive();
	}
    }

    /**
     * The returned names line up index for index with soundList, and the sound choice groups rely
     * on that.
     */
    private String[] getSoundNames() {
	String pt = host.getClass().getName();
	boolean is10 = pt.endsWith("Midp10Specific");
	if (is10)
	    return new String[] { "1", "2", "3", "4", "5", "6" };
	return ((SoundList)soundList).getNames();
    }

    /**
     * Get the title of the screen
     */
    public final String getAppTitle() {
        // Takes the host's simple class name after the last dot, splits it into words with
        // CamelWords.splitCamel, and prefixes "InfoTime ".
        String sname = host.getClassName();
        sname = sname.substring(sname.lastIndexOf('.') + 1);
        sname = CamelWords.splitCamel(sname);
        sname = "InfoTime " + sname;
        return sname;
    }

    /**
     * Open or create application storage.
     */
    public final void initSession(boolean canCreate) {
	// The settings read below come from the store opened by super.initSession, so this call must
	// come first.
	super.initSession(canCreate);

	startTime = System.currentTimeMillis();
        try {
            Clock.refreshCalendar();
            // Bytes 26 to 29 hold the minutes adjustment. For example, -30 becomes an offset of
            // -1,800,000 ms on Clock.
            long offset = (int)getLong(26, 4);
            Clock.setOffset(offset * 60L * 1000);

	    // Byte 12 is the "Auto Lock on Startup" choice index, and index 0 ("Yes") locks the
	    // keypad.
	    setLocked(getByte(12) == 0);

	    // Bytes 36 to 43 hold the time of the registered background alarm. A time already in the
	    // past is reset to 0, so scheduleNextAlarm sees a change and registers again.
	    long nextAlarm = getLong(36, 8);
	    if (nextAlarm < Clock.currentTimeMillis())
		putLong(36, 8, 0);
        } catch (Throwable ex) {
            throw ex;
        }
    }

    public final boolean isVisible() {
        // Returns true once the accumulated value from getBootCount passes 90 days in seconds,
        // that is 7,776,000. close adds each session's run seconds to that value.
        int usageSeconds = getBootCount();
        if (usageSeconds > 90 * 24 * 3600)
            return true;
        else 
            return false;
    }

    public final String getUpgradeInfo() {
        return "Congratulations. Frequent use of this application has earned you a free upgrade. Visit http://www.vendor.example/products/infotimeupg.html for details and your upgrade code.";
    }

    public final String getLicenseSuffix() {
        // Returns an empty string when licensed with type 0. Licence type 2 gives "(U2)".
        String t = "";
        if (!isLicenced())
            t = "(Unlicensed)";
        else if (licenceType > 0)
            t = "(U" + licenceType + ")";
        return t;
    }

    public final boolean stop(boolean isForced) {
        // The calendar store, the sound player and the call screen are released before the
        // superclass stops.
        if (calendarStore != null) {
            calendarStore.close();
            calendarStore = null;
        }
	stopPlayer(true);
        if (callScreen != null)
            callScreen.close();
        return super.stop(isForced);
    }

    private void saveAlarmToCalendar(Alarm alarm) throws Exception {
        // Acts only when calendar support is present, alarms are enabled and the type is "System
        // Calendar". getAlarmType may open the setup form first if no type has been chosen.
        if (hasCalendar() && hasAlarms() && getAlarmType() == "System Calendar") {
            if (calendarStore == null)
                calendarStore = EventStore.open(calendarName);
            String id = alarm.getID();
            // An alarm turned off removes its calendar event. An alarm that was never saved has no
            // id, so nothing happens.
            if (alarm.getState() == Alarm.OFF) {
                if (id != null) 
                    calendarStore.deleteAlarm(id);
            } else {
                // Only recurring alarms pass a day mask. One-shot alarms send 0.
                int days = 0;
                if (alarm.getState() == Alarm.RECUR)
                    days = alarm.getDaysMask();
                long nextAlarm = alarm.getTime().getTime();
                AlarmRecord ar = new AlarmRecord(id, nextAlarm, alarm.getMessage(), days);
                calendarStore.saveAlarm(ar);
                // The id assigned by the store is copied back, so later saves and deletes address
                // the same event.
                alarm.setId(ar.getId());
            }
        }
    }

    private void scheduleNextAlarm() {
        // Only the "InfoTime" type registers background alarms. Nothing is scheduled without
        // alarms or once getDaysRemaining() reaches 0.
        int type = getByte(44);
        if (alarmTypeNames[type] != "InfoTime"
                || alarms == null || getDaysRemaining() <= 0)
            return;
        else {
            long now = Clock.currentTimeMillis();
            // Finds the earliest nextActiveDate strictly after now across all alarms.
            // Long.MAX_VALUE marks that none was found and is then turned into 0, which means no
            // alarm.
            long nextAlarm = Long.MAX_VALUE;
            for (int i = 0; i < alarms.size(); ++i) {
                Alarm alarm = (Alarm)alarms.elementAt(i);
                if (alarm != null) {
                    Date time = alarm.nextActiveDate();
                    if (time != null) {
                        long trigger = time.getTime();
                        if (trigger > now && trigger < nextAlarm)
                            nextAlarm = trigger;
                    }
                }
            }
            if (nextAlarm == Long.MAX_VALUE)
                nextAlarm = 0;
            // Registration, and its two-second notice, happen only when the time differs from the
            // one kept in bytes 36 to 43.
            if (nextAlarm != getLong(36, 8)) {
                try {
                    if (nextAlarm != 0)
                        ui.showAndWait("Next alarm due: " + new Date(nextAlarm), 2000);
                    registerBackgroundAlarm(nextAlarm);
                    // The time is stored only after registration succeeds. A failure leaves the
                    // old value in place, so the next call tries again.
                    putLong(36, 8, nextAlarm);
                } catch (Exception e) {
                    // No error is shown when the attempt was only to clear a registration, that is
                    // when nextAlarm is 0.
                    if (ui != null && nextAlarm != 0)
                        ui.showException("Background alarms failed to register", e);
                }
            }
        }
    }

    private void registerBackgroundAlarm(long time) throws Exception {
        // A time of 0 is passed by setup to cancel the registration.
        host.scheduleAlarm(host.getClassName(), time);
    }

    /**
     * Close the application and release all resources.
     */
    protected final void close() {
	// Run time is counted from the startTime taken in initSession, in whole seconds.
	int sec = (int)((System.currentTimeMillis() - startTime) / 1000);
        setBootCount(getBootCount() + sec);
        super.close();
    }

    /**
     * Restore the default configuration
     */
    protected final void onReset() {
        // Defaults are written before alarms are cleared, because hasAlarms reads the slot count
        // from the fresh bytes.
        super.onReset();
        setDefaults();
        if (hasAlarms())
            clearAlarms();
    }

    /**
     * Init default parameters
     */
    protected void setDefaults() {
        // Layout notes for the defaults below. Bytes 0 and 1 are the marker and version checked in
        // onSuspend. Byte 8 is 4 plus the hand width gauge value, so 5 means gauge 1. Byte 10 is
        // the alarm slot count, and 0 disables alarms. Bytes 12 and 14 equal 1, which is the "No"
        // choice. Byte 44 equal to -1 means no alarm type has been chosen yet.
        storedBytes = new byte[100];
        
        storedBytes[0] = 118;
        storedBytes[1] = 3;
        // Bytes 2 to 7 hold choice indices for view, seconds, date, lunar phase, style and
        // location. 0 selects the first entry, such as Analogue, Yes and Northern Hemisphere.
        storedBytes[2] = 0;
        storedBytes[3] = 0;
        storedBytes[4] = 0;
        storedBytes[5] = 0;
        storedBytes[7] = 0;
        storedBytes[8] = 5;
        storedBytes[10] = 0;
        storedBytes[35] = 0;
        storedBytes[12] = 1;
        storedBytes[14] = 1;
        // Byte 25 is the call screen display mode, saved in onSave and restored when the call
        // screen is created.
        storedBytes[25] = 1;
        storedBytes[44] = -1;
    }

    public final void setRefreshInterval(int millis) {
	// Used by computeNextDelay only when the value is above 0 and below the normal tick gap.
	refreshIntervalMillis = millis;
    }

    private void clearAlarms() {
        // Custom sound slots also lose their source, so the list of sounds is reset along with the
        // alarms.
        alarms = new Vector();
	if (customSoundLoader != null) {
	    SoundList tl = customSoundLoader.getSlots();
	    for (int i = 0; i < tl.size(); ++i)
		((CustomTrack)tl.elementAt(i)).setSource(null);
	}
    }

    public final Vector getAlarms() {
        // Returns null until an alarm type has been chosen (byte 44 not -1), even when alarms
        // exist.
        if (getByte(44) == -1)
            return null;
        else
            return alarms;
    }

    public final Alarm getCurrentAlarm() {
        return currentAlarm;
    }

    /**
     * Read record from persistent store.
     */
    protected final void onSuspend() {
        try {
            super.onSuspend();

            // The data must start with marker 118 and have version 3 or later. Anything else
            // throws, and sneakyThrow passes that failure unchanged to the caller.
            int version = 0;
            if (getByte(0) == 118)
                version = getByte(1);
            if (version < 3)
                throw new Exception();

            storedBytes[1] = 3;

            if (hasAlarms()) {
                byte numAlarms = storedBytes[10];
                alarms = new Vector();
                // Alarm i is kept in record i + 2, so record 2 holds the first alarm. Records 25
                // and 26 hold the call subtitle and the calendar name.
                for (int i = 0; i < numAlarms; ++i) {
                    try {
                        byte[] b = readRecord(storeName, i + 2);
                        // Ids are "1", "2" and so on, one per slot number.
                        Alarm alarm = new Alarm("" + (i + 1), b);
                        if (!alarm.equalsAll(Alarm.INSTANCE)) { // ignore default alarms
                            alarms.addElement(alarm);
                            // getSoundIndex holds the index into soundList. Indexes at or beyond the
                            // list size fall back to the first sound.
                            if (alarm.getSoundIndex() >= soundList.size())
                                alarm.setSoundIndex(0);
                        }
                    } catch (RecordStoreException ex) {
                    }
                }
            }

            if (hasCalendar()) {
                try {
                    byte[] b = readRecord(storeName, 26);
                    // Uses the platform default charset, the same one onSave uses to write the
                    // name.
                    calendarName = new String(b);
                } catch (Exception ex) {
                }
            }
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    protected final void onSave() throws RecordStoreException {
        String info = "";
        if (callScreen != null) {
            // The call screen's search subtitle and display mode are saved only if the screen was
            // opened in this session.
            info = callScreen.getSubtitle();
	    setSetting(25, callScreen.getDisplayMode());
	}
        try {
            writeRecord(storeName, 25, info.getBytes());
        } catch (InvalidRecordIDException ex) {
            // continue
        }

        if (hasCalendar() && calendarName != null) {
            try {
                writeRecord(storeName, 26, calendarName.getBytes());
            } catch (InvalidRecordIDException e) {
                // ignore
            }
        }

        if (hasAlarms()) {
            // Every slot up to the slot count is written, with Alarm.INSTANCE padding the unused
            // ones. This overwrites records of deleted alarms, and onSuspend skips such defaults
            // on load.
            for (int i = 0; i < storedBytes[10]; ++i) {
                Alarm alarm;
                if (i < alarms.size())
                    alarm = (Alarm)alarms.elementAt(i);
                else
                    alarm = Alarm.INSTANCE;
                writeRecord(storeName, i + 2, alarm.toByteArray());
            }
        }
        // Alarm records are written before the superclass saves its own data.
        super.onSave();
    }

    /**
     * Create the main screen of the application.
     */
    protected final Displayable createMainForm() {
        // The canvas is created once. Its creation counts as user activity for the idle timer.
        if (alarmScreen == null) {
            alarmScreen = new ClockCanvas(this);
            lastActivityTime = System.currentTimeMillis();
        }
        return alarmScreen;
    }

    /**
     * Refresh the main screen
     */
    final public void showScreen() {
        super.showScreen();
        if (alarmScreen != null)
            repaintScreen();
    }

    private void repaintScreen() {
        if (!alarmScreen.isShown())
            return;
	alarmScreen.repaint();
    }

    protected final Vector getCommands() {
        // While an alarm is current, Stop and Snooze are the only commands, and none from the
        // superclass are added.
        if (hasAlarms() && currentAlarm != null) {
            Vector v = new Vector();
            v.addElement(stopCommand);
            v.addElement(snoozeCommand);
            return v;
        } else
            return super.getCommands();
    }

    /**
     * Add the menu commands
     */
    protected final void addCommands(Vector v) {
        if (hasAlarms() && currentAlarm != null) {
            v.addElement(stopCommand);
            v.addElement(snoozeCommand);
        } else {
            v.addElement(setupCommand);
            if (hasAlarms())
                v.addElement(alarmsCommand);
            // Added as a plain label, not a Command. handleCommand matches it by its label.
            v.addElement("Call");
            super.addCommands(v);
        }
    }

    private void stopPlayer(boolean close) {
	if (currentSoundPlayer != null) {
	    // stop is called only on a started player, and its failure is ignored. Snooze passes false
	    // and keeps the player open, while Stop and stop() also close it.
	    if (currentSoundPlayer.getState() == Player.STARTED)
		try { currentSoundPlayer.stop(); } catch (Exception ee) { }
	    if (close)
		currentSoundPlayer.close();
	    currentSoundPlayer = null;
	}
    }

    /**
     * Handle user commands
     */
    public final String handleCommand(AppInfo ce) {
        String label = ce.label;
        String errorMsg = null;
        // Every command counts as activity, which keeps refreshIntervalMillis from being reset and
        // the screen from going idle.
        lastActivityTime = System.currentTimeMillis();
        if (hasAlarms() && label == "Alarms") {
            // showAlarmList runs its own modal loop, and the clock state is set back to 1
            // afterwards.
            showAlarmList();
            setState(1);
            showScreen();
        } else if ((hasAlarms() && label == "Stop") || label == "Snooze") {
            if (currentAlarm != null)
                dismissAlarm(label == "Stop");
        } else if (label == "Call") {
            // Takes the search text from the open call screen, or else from record 25. A missing
            // record leaves it null.
            String info = null;
            if (callScreen != null)
                info = callScreen.getSubtitle();
            if (info == null) {
                try {
                    byte[] b = readRecord(storeName, 25);
                    info = new String(b);
                } catch (Exception e) {
                }
            }
            try {
                // PimListForm is used when calendar support is reported, otherwise ContactsForm.
                // The screen is built once, given the saved search, the comparator and display
                // mode byte 25, then reused.
                if (callScreen == null) {
                    ContactsForm cm = null;
                    if (LicenceManager.isCalendarSupported())
                        cm = new PimListForm(this, null);
                    if (cm == null)
                        cm = new ContactsForm(this);
                    callScreen = cm;
                    callScreen.onSearchChanged(info);
                    callScreen.setComparator(new ByteArrayRecordComparator());
		    callScreen.setDisplayMode(getByte(25));
                }
                callScreen.show(this, "(Main Menu)");
            } catch (Exception e) {
                // If showing fails, the half-built screen is closed and dropped so the next Call
                // builds a new one, and the error is rethrown.
                if (callScreen != null) {
                    callScreen.close();
                    callScreen = null;
                }
                throw e;
            }
            setState(1);
        }  else
            errorMsg = super.handleCommand(ce);
        return errorMsg;
    }

    public final boolean hasAlarms() {
        // Byte 10 is the slot count. Java bytes are signed, so a stored value above 127 reads as
        // negative and counts as no alarms.
        if (storedBytes[10] > 0)
            return true;
        else
            return false;
    }

    public final int getAlarmCount() {
	return storedBytes[10];
    }

    final void setPendingAlarm(int index) {
        // process handles the request on its next pass in state 1 and then clears it.
        pendingAlarmIndex = index;
        super.refresh();
    }

    public final void blankScreenFor(int duration) {
	// Uses the offset Clock, as process state 1003 does when it checks for the end.
	screenSaverUntil = Clock.currentTimeMillis() + duration;
	setState(1003);
    }

    public final void dismissAlarm(boolean stop) {
	// Stop closes the player. Snooze only stops it.
	stopPlayer(stop);
	if (stop) {
	    // Precondition: currentAlarm is non-null, which handleCommand checks. The calendar is only
	    // updated when dismissal turned the alarm off, so a recurring alarm's event stays.
	    currentAlarm.dismiss();

	    try {
		if (currentAlarm.getState() == Alarm.OFF)
		    saveAlarmToCalendar(currentAlarm);
	    } catch (Exception e) {
	    }

	    scheduleNextAlarm();
	    currentAlarm = null;
	} else {
	    // Snooze moves the next fire time forward but keeps currentAlarm, so the menu stays on
	    // Stop and Snooze.
	    currentAlarm.updateNextFire();
	}

        // The ring message is cleared and the clock state restored for both choices.
        alarmScreen.clearMessage();
        setState(1);
        showScreen();
    }

    /**
     * Handle the timer
     */
    protected final void process(long wakeTime) {
        try {
            long now = Clock.currentTimeMillis();

            // Due alarms are only looked for in the normal clock state, and only before the trial
            // has ended.
            if (state == 1) {
                try {
                    if (alarms != null && getDaysRemaining() > 0) {
                        Date today = new Date(Clock.currentTimeMillis());
                        for (int i = 0; i < alarms.size(); ++i) {
                            Alarm alarm = (Alarm)alarms.elementAt(i);
                            // The first due alarm is used. If it differs from the current one, the
                            // old one is dismissed and the ring counter starts again from 0.
                            if (alarm.isDue(today)) {
                                if (currentAlarm != alarm) {
                                    if (currentAlarm != null)
                                        currentAlarm.dismiss();
                                    currentAlarm = alarm;
                                    ringStepCounter = 0;
                                }
                                String alarmType = getAlarmType();
                                // For non-calendar types, a paused application asks the host to
                                // resume and leaves ringing for a later pass. Otherwise the state
                                // becomes 1006 (ringing). With calendar alarms the device calendar
                                // rings, so the alarm is dismissed at once.
                                if (alarmType != "System Calendar") {
                                    if (isClosed()) { 
                                        host.resumeRequest(); 
                                        break;
                                    }
                                    showScreen();
                                    setState(1006);
                                    break;
                                } else {
                                    currentAlarm.dismiss();
                                    currentAlarm = null;
                                }
                            }
                        }
                    }
                } catch (Throwable ex) {
                    // Any failure while scanning clears all alarms and reports it as a
                    // configuration reset.
                    clearAlarms();
                    throw new Exception("Alarm configuration reset, " + ex);
                }
            }

            // While paused, the sound player is closed and no screen work is done.
            if (isClosed()) {
                stopPlayer(true);
                super.process(wakeTime);
                return;
            }

            if (state == 1) {
                long realNow = System.currentTimeMillis();

                if (getDaysRemaining() <= 0) {
                    // After the trial ends, the notice appears at most every 30 seconds while
                    // getDaysRemaining() is above -3. The clock offset is set to a random value within
                    // ±10,800,000 ms, which is three hours.
                    if (getDaysRemaining() + 3 > 0
                            && realNow > lastTrialNoticeTime + 30000) {
                        Random r = new Random();
                        Clock.setOffset(r.nextLong() % 10800000L);
                        showMessage("Information",
                                new Object[] { "Trial period expired. Time may run fast or slow. Visit ", 
                                new Integer(3401), getShopUrl(), " for full version" });
                        lastTrialNoticeTime = realNow;
                    }
                    super.process(wakeTime);
                    return;
                }

                // Runs once per session. Local alarms that are off are kept, and calendar events
                // from the next 7 days (604,800,000 ms) are added if they recur or fall within 24
                // hours. A one-shot event 30 hours ahead is left out.
                if (!calendarSynced) {
                    calendarSynced = true;
                    if (hasCalendar() && hasAlarms()) {
                        String alarmType = getAlarmType();
                        if (alarmType == "System Calendar") {
                            if (calendarStore != null)
                                calendarStore.close();
                            calendarStore = EventStore.open(calendarName);
                            Vector events = calendarStore.listEvents(now, now + 7L * 24 * 3600 * 1000);
                            Vector allAlarms = new Vector();
                            for (int i = 0; i < alarms.size(); ++i) {
                                Alarm alarm = (Alarm)alarms.elementAt(i);
                                if (alarm.getState() == Alarm.OFF)
                                    allAlarms.addElement(alarm);
                            }
                            for (int i = 0; i < events.size(); ++i) {
                                AlarmRecord ev = (AlarmRecord)events.elementAt(i);
                                if (ev.getDays() != 0 || ev.getTime() <= now + 24L * 3600 * 1000)
                                    allAlarms.addElement(new Alarm(ev));
                            }
                            alarms = allAlarms;
                        }
                    }
                }

                // The request is cleared before it is acted on, so it is handled only once. A
                // negative index, or one at or beyond the slot count or the number of alarms,
                // shows the list instead.
                if (pendingAlarmIndex != Integer.MIN_VALUE) {
                    int index = pendingAlarmIndex;
                    pendingAlarmIndex = Integer.MIN_VALUE;
                    if (index >= 0) {
                        if (index < storedBytes[10] && index < alarms.size()) {
                            boolean remove = false;
                            Alarm alarm = (Alarm)alarms.elementAt(index);
                            remove = editAlarm(alarm);
                            if (remove)
                                removeAlarmAt(alarms, index);
                            scheduleNextAlarm();
                        } else
                            showAlarmList();
                    } else
                        showAlarmList();
                }

                // After 60 s without activity, the screen falls back to the normal tick gap.
                if (System.currentTimeMillis() - 60000 > lastActivityTime)
                    refreshIntervalMillis = 0;
                
                if (alarmScreen != null && alarmScreen.updateHold(System.currentTimeMillis()))
                    repaintScreen();
                
                // The sleep is capped at the time to the next repaint tick.
                wakeTime = limitWakeTime(wakeTime);
            }
        
            if (state == 1) {
                super.process(wakeTime);
                return;
            }

            lastActivityTime = System.currentTimeMillis();
            switch (state) {
            case 1003:
                // Blanking ends once the offset Clock reaches screenSaverUntil, which also clears
                // the on-screen message.
                if (Clock.currentTimeMillis() >= screenSaverUntil) {
                    alarmScreen.clearMessage();
                    setState(1);
                    return;
                }
                waitFor(wakeTime);
                return;
            case 1006:
                ui.runHandler(null, 1);
                if (hasAlarms()) {
                    Alarm alarm = currentAlarm;
                    if (currentAlarm != null) {
                        Date time = alarm.getTime();
                        // Both offsets are positions within the current snooze cycle. With 600,000
                        // ms snooze and 125,000 ms elapsed, minuteOffset is 2 and secondOffset is
                        // 125.
                        long elapsed = now - time.getTime();

                        long minuteOffset = elapsed % alarm.getSnoozeMillis() / 60000;
                        long secondOffset = elapsed % alarm.getSnoozeMillis() / 1000;

                        // The ring steps are planned for the first 60 seconds of a cycle. Past
                        // that, the counter jumps to the current second so ringing does not fire
                        // on every pass.
                        if (ringStepCounter >= 60)
                            ringStepCounter = (int)secondOffset;

                        // A flags value of 0 is the "Yes" auto-snooze choice. After the first
                        // minute of a cycle the alarm snoozes itself and the clock state returns.
                        if (minuteOffset > 0 && alarm.getFlags() == 0) { // auto-snooze
                            alarm.updateNextFire();
                            setState(1);
                        } else if (secondOffset >= ringStepCounter) {
                            ringStepCounter += 3;
                            Display display = ui.getDisplay();
                            boolean vibrating = false;
                            boolean tryAlarm = false;

                            // Vibrate index 0 is "Yes". Steps whose new counter is not a multiple
                            // of 6 vibrate for one second, so 3 vibrates, 6 plays sound and 9
                            // vibrates. If vibration is refused, the ALARM alert sound plays
                            // instead.
                            if (alarm.getVibrate() == 0
                                    && (ringStepCounter % 6) != 0) {
                                if (display.vibrate(1000))
                                    vibrating = true;
                                else
                                    tryAlarm = true;
                            } 

                            if (!vibrating) {
                                if (tryAlarm) {
                                    AlertType.ALARM.playSound(display);
                                } else {
                                    // The volume starts at gauge × 20 and rises in a straight line
                                    // to 100 over 60 seconds. Gauge 3 gives 60 at first, and 60 +
                                    // 30 × 40 / 60 = 80 at second 30.
                                    int init = alarm.getVolume() * 20;
                                    int volume = init + (int)secondOffset * (100 - init) / 60;
                                    playSound(alarm.getSoundIndex(), volume);
                                }
                            }

                            String message = alarm.getDisplayMessage();
                            message += "\n" + alarm.getTimeText();
                            // The alarm text and its time are overlaid on the clock for one
                            // second.
                            alarmScreen.showMessage(message, 1000);
                        } else {
                            wakeTime = limitWakeTime(wakeTime);
                        }
                    } else {
                        // Without a current alarm, ringing ends and the clock state returns.
                        setState(1);
                    }
                }
                // This state sleeps here directly instead of going through the superclass timer.
                Thread.sleep(wakeTime);
                return;
            default:
                super.process(wakeTime);
            }
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    public final void touchActivity() {
	lastActivityTime = System.currentTimeMillis();
    }

    public final boolean isIdle() {
	// Uses the same 60-second threshold that process uses to reset the refresh interval.
	return System.currentTimeMillis() - 60000 > lastActivityTime;
    }

    /**
     * The canvas paints nothing while the MIDlet is paused.
     */
    public final boolean isBlanked() {
	return isClosed();
    }

    private void playSound(int index, int volume) {
        // index must be a valid soundList position.
        Object player = soundList.elementAt(index);
        boolean playing = false;
        if (currentSoundPlayer != null) {
            int state = currentSoundPlayer.getState();
	    // A different active player is stopped and closed first. If the same player is already
	    // playing, only its volume changes, so the ringing continues without restarting.
	    if (currentSoundPlayer != player) {
                try {
                    if (state == Player.STARTED)
                        currentSoundPlayer.stop();
                    currentSoundPlayer.close();
                } catch (Exception n) { }
	    } else if (state == Player.STARTED) {
                playing = true;
		currentSoundPlayer.setVolume((byte)volume);
            }
        }
        if (!playing) {
            // Sound objects play with duration -1 and are kept as currentSoundPlayer for later
            // stop and volume calls. Other entries, such as AlertType, play for 2000 ms. If the
            // host refuses one, the ALARM alert is tried instead.
            int duration = 2000;
            if (player instanceof Sound) {
                duration = -1;
                currentSoundPlayer = (Sound)player;
            }
            if (!host.playAlert(player, volume, duration))
		host.playAlert(AlertType.ALARM, volume, duration);
	}
    }

    protected final void onSetup() {
	// Mode -1 has every bit set, so the display settings (0x80000000), the alarm type (1) and the
	// done command (2) are all included.
	showSetupForm(null, -1);
    }

    private void showSetupForm(Object item, int mode) {
	ChoiceGroup styleChoice = null, viewChoice = null;
	ChoiceGroup secondsChoice = null, dateChoice = null;
	ChoiceGroup alarmTypeChoice = null, lunarChoice = null;
	ChoiceGroup locationChoice = null;
	ChoiceGroup calendarChoice = null, autoLockChoice = null;
        ChoiceGroup screenSaverChoice = null;
	Gauge lengthGauge = null;
	TextField adjustField = null;
        Form form;
        int selected = 0;
	int calendarInsertPoint = -1;

        Vector allStyleNames = new Vector();
        // Byte 11 is a bit mask over styleNames. 0 is treated as 2, which enables only bit 1,
        // "Classic".
        byte styleMask = storedBytes[11];
        if (styleMask == 0)
            styleMask = 2;
        for (int i = 0; i < styleNames.size(); ++i) {
            if ((styleMask & (1 << i)) != 0)
                allStyleNames.addElement(styleNames.elementAt(i));
        }

        String[] styleNameList = new String[allStyleNames.size()];
        for (int i = 0; i < styleNameList.length; ++i) {
            styleNameList[i] = (String)allStyleNames.elementAt(i);
        }
        
	Vector itemsV = new Vector();
	if (item != null)
	    itemsV.addElement(item);
	// The style choice appears only if more than one style is enabled. Its selection is found by
	// matching the name at stored index byte 6.
	if ((mode & 0x80000000) != 0) {
	    int style = getByte(6);
            if (styleNameList.length > 1) {
                for (int i = 0; i < styleNameList.length; ++i) {
                    if (((String)styleNames.elementAt(style)).equals(styleNameList[i])) {
                        selected = i;
                        break;
                    }
                }
                styleChoice = new ChoiceGroup("Style", globalMode, styleNameList, null);
                styleChoice.setSelectedIndex(selected, true);
                itemsV.addElement(styleChoice);
            }
            viewChoice = new ChoiceGroup("View", globalMode, new String[] { "Analogue", "Digital"}, null);
	    viewChoice.setSelectedIndex(getByte(2), true);
	    itemsV.addElement(viewChoice);
	    secondsChoice = new ChoiceGroup("Show Seconds", globalMode, new String[] {"Yes", "No"}, null);
	    secondsChoice.setSelectedIndex(getByte(3), true);
            itemsV.addElement(secondsChoice);
            dateChoice = new ChoiceGroup("Show Date", globalMode, new String[] {"Yes", "No", "With Month"}, null);
            dateChoice.setSelectedIndex(getByte(4), true);
            itemsV.addElement(dateChoice);
            lunarChoice = new ChoiceGroup("Show Lunar Phase", globalMode, new String[] {"Yes", "No", "With Age"}, null);
	    lunarChoice.setSelectedIndex(getByte(5), true);
	    itemsV.addElement(lunarChoice);
	    locationChoice = new ChoiceGroup("Location", globalMode, new String[] {"Northern Hemisphere", "Southern Hemisphere"}, null);
	    locationChoice.setSelectedIndex(getByte(7), true);
	    itemsV.addElement(locationChoice);
            // The gauge runs from 0 to 4 and is shown as byte 8 minus 4, so the default 5 shows as
            // 1.
            lengthGauge = new Gauge("Hour Hand width", true, 4, getByte(8) - 4);
            itemsV.addElement(lengthGauge);
            String adjustDef = "" + (int)getLong(26, 4);
            adjustField = new TextField("Minutes Adjust", adjustDef, 8, TextField.NUMERIC);
            itemsV.addElement(adjustField);
	}
	if ((mode & 1) != 0 && hasAlarms()) {
	    alarmTypeChoice = new ChoiceGroup("Alarm Type", globalMode, alarmTypeNames, null);
	    int type = getByte(44);
	    if (type != -1)
		alarmTypeChoice.setSelectedIndex(type, true);
	    itemsV.addElement(alarmTypeChoice);
            // The calendar choice, when needed, is placed on the form right after the alarm type
            // choice.
            calendarInsertPoint = itemsV.size();
	}
	if ((mode & 0x80000000) != 0) {
            autoLockChoice = new ChoiceGroup("Auto Lock on Startup", globalMode, new String[] {"Yes", "No"}, null);
            autoLockChoice.setSelectedIndex(getByte(12), true);
            itemsV.addElement(autoLockChoice);
            screenSaverChoice = new ChoiceGroup("Screen Save", globalMode, new String[] {"Yes", "No"}, null);
            screenSaverChoice.setSelectedIndex(getByte(14), true);
            itemsV.addElement(screenSaverChoice);
	}
        if ((mode & 2) != 0)
            itemsV.addElement(doneCommand);
	Object[] items = new Object[itemsV.size()];
	for (int i = 0; i < items.length; ++i)
	    items[i] = itemsV.elementAt(i);
	AppInfo ce = new AppInfo("Setup", items, licenceCommand);
        ce.mode |= 0x200;
	form = (Form)ui.showScreen(ce);
        // Byte 44 is updated while the user picks a type, so the earlier value is kept for the
        // change checks after the loop.
        byte oldAlarmType = storedBytes[44];
        try {
            Command selectedCommand;
            loop: for (;;) {
                // On each pass the calendar choice is inserted or removed to match the type
                // currently in byte 44. The list of calendars is built only once.
                if (hasCalendar() && calendarInsertPoint >= 0) {
                    int type = getByte(44);
                    if (type != -1 && alarmTypeNames[type] == "System Calendar") {
                        if (calendarChoice == null) {
                            calendarChoice = new ChoiceGroup("Calendar", globalMode);
                            try {
                                if (calendarStore == null)
                                    calendarStore = EventStore.open(calendarName);
                                // If listing calendars is denied, only the current calendar name
                                // is offered, and only if one is set.
                                String[] names = EventStore.listPimLists();
                                if (names != null) {
                                    for (int i = 0; i < names.length; ++i) {
                                        String n = names[i];
                                        calendarChoice.append(n, null);
                                        if (n.equals(calendarName))
                                            calendarChoice.setSelectedIndex(i, true);
                                    }
                                }
                            } catch (SecurityException ex) {
                                if (calendarName != null) {
                                    calendarChoice.append(calendarName, null);
                                    calendarChoice.setSelectedIndex(0, true);
                                }
                            }
                        }
                        if (calendarChoice.size() > 0) {
                            if (calendarInsertPoint >= form.size())
                                form.append(calendarChoice);
                            else if (form.get(calendarInsertPoint) != calendarChoice) {
                                form.insert(calendarInsertPoint, calendarChoice);
                            }
                        }
                    } else {
                        if (calendarInsertPoint < form.size()
                            && form.get(calendarInsertPoint) == calendarChoice) {
                            form.delete(calendarInsertPoint);
                        }
                    }
                }
                selectedCommand = ui.waitForCommand(form);
                // A change of the alarm type item is written to byte 44 at once. The licence or
                // done command ends the loop.
                if (selectedCommand instanceof ItemCommand) {
                    Item itm = ((ItemCommand)selectedCommand).getItem();
                    if (hasAlarms() && itm == alarmTypeChoice) {
                        byte alarmType = (byte)alarmTypeChoice.getSelectedIndex();
                        storedBytes[44] = alarmType;
                    }
                } else if (selectedCommand == licenceCommand 
                            || selectedCommand == doneCommand)
                    break loop;
            }
            if (hasAlarms() && alarmTypeChoice != null) {
                byte alarmType = (byte)alarmTypeChoice.getSelectedIndex();
                String alarmTypeName = alarmTypeNames[alarmType];

                // Leaving the "InfoTime" type cancels any registered background alarm by
                // registering time 0, and clears bytes 36 to 43.
                if (alarmType != oldAlarmType
                        && oldAlarmType != -1
                        && alarmTypeNames[oldAlarmType] == "InfoTime"
                        && getLong(36, 8) != 0) {
                    try {
                        registerBackgroundAlarm(0);
                    } catch (Exception e) {
                    }
                    putLong(36, 8, 0);
                }

                if (LicenceManager.isCalendarSupported()) {
                    boolean calendarChanged = false;
                    if (alarmTypeName == "System Calendar") {
                        String newCalendarName = null;
                        if (calendarChoice != null) {
                            int n = calendarChoice.getSelectedIndex();
                            if (n != -1)
                                newCalendarName = calendarChoice.getString(n);
                            // Counts as changed when a different name is picked, or when nothing
                            // is picked but a name was set before.
                            calendarChanged = newCalendarName != null && !newCalendarName.equals(calendarName)
                                        || newCalendarName == null && calendarName != null;
                            calendarName = newCalendarName;
                        }
                    }
                    // Switching to the calendar type forces a new calendar merge. Switching away
                    // from it removes every alarm through removeAlarmAt, working from the end of
                    // the list.
                    if (oldAlarmType != alarmType || calendarChanged) {
                        if (alarmTypeName == "System Calendar") {
                            calendarSynced = false;
                        } else if (oldAlarmType != -1 && alarmTypeNames[oldAlarmType] == "System Calendar") {
                            for (int i = alarms.size() - 1; i >= 0; --i)
                                removeAlarmAt(alarms, i);
                        }
                    }
                }

                storedBytes[44] = alarmType;
                // Any change of type empties the alarms list.
                if (alarmType != oldAlarmType) 
                    alarms.removeAllElements();
	    }
            if (styleChoice != null) {
                String style = styleNameList[styleChoice.getSelectedIndex()];
                // The picked name is turned back into an index in the full styleNames list, not in
                // the filtered list.
                storedBytes[6] = (byte)styleNames.indexOf(style);
            }
            if (viewChoice != null)
                storedBytes[2] = (byte)viewChoice.getSelectedIndex();
            if (secondsChoice != null)
                storedBytes[3] = (byte)secondsChoice.getSelectedIndex();
            if (dateChoice != null)
                storedBytes[4] = (byte)dateChoice.getSelectedIndex();
            if (lunarChoice != null)
                storedBytes[5] = (byte)lunarChoice.getSelectedIndex();
            if (autoLockChoice != null)
                storedBytes[12] = (byte)autoLockChoice.getSelectedIndex();
            if (screenSaverChoice != null)
                storedBytes[14] = (byte)screenSaverChoice.getSelectedIndex();
            if (locationChoice != null)
                storedBytes[7] = (byte)locationChoice.getSelectedIndex();
            if (lengthGauge != null)
                storedBytes[8] = (byte)(4 + lengthGauge.getValue());
            if (adjustField != null) {
                try {
                    // A value that is not a number keeps the previous adjustment and Clock offset.
                    int min = Integer.parseInt(adjustField.getString());
                    putLong(26, 4, min);
                    Clock.setOffset(min * 60L * 1000);
                } catch (Exception e) {
                }
            }
        } finally {
            // The form is closed even if an exception ends the dialog.
            if (form != null)
                ui.closeScreen(form);
        }
    }

    private String getAlarmType() {
	int type = getByte(44);
	// If no type has been chosen, setup opens in mode 3 (alarm type plus done) with an intro text,
	// and the type is read again afterwards.
	if (type == -1) {
            showSetupForm(new StringItem(null,
                        "Choose type of alarms, see help for more information\n\n"
                        + "You can change your mind at any time later by going to the 'Setup' menu\n\n"),
                                3);
            type = getByte(44);
        }
	return alarmTypeNames[type];
    }

    private void removeAlarmAt(Vector alarms, int index) {
	Alarm alarm = (Alarm)alarms.elementAt(index);
	// The alarm is turned off first, so saveAlarmToCalendar deletes its event when calendar alarms
	// are in use. Calendar failures do not stop the removal.
	alarm.setState(Alarm.OFF);

	try {
      		saveAlarmToCalendar(alarm);
	} catch (Exception e) {
	}

	alarms.removeElementAt(index);
    }

    private void showAlarmList() {
        if (!hasAlarms())
            return;

	String alarmType = getAlarmType();
	// Runs a modal loop until licenceCommand. Create, delete and edit keep alarmList rows in the
	// same order as the alarms vector.
	List alarmList = new List("Alarms", List.IMPLICIT);
	Vector alarms = this.alarms;
	boolean[] flags = new boolean[alarms.size()];
	for (int i = 0; i < flags.length; ++i) {
	    Alarm alarm = (Alarm)alarms.elementAt(i);
            Image image = alarmScreen.alarmIcon(alarm.getState() == Alarm.OFF);
	    alarmList.append(alarm.describe(), image);
	    flags[i] = false;
	}
	alarmList.setSelectedFlags(flags);
	Command command = null;
	Command[] alarmCommands = new Command[] {
	    createAlarmCommand, deleteAlarmCommand,
            alarmList.size() > 0 ? setAlarmCommand : null, licenceCommand };
	AppInfo ce = new AppInfo(null, alarmList, alarmCommands);
        ce.backCommand = setAlarmCommand;
	Displayable screen = ui.showScreen(ce);
	while (command != licenceCommand) {
	    int index = -1;
	    boolean delete = false;
            // An empty list only offers create or exit.
            if (alarmList.size() == 0)
                command = ui.promptCommand(null, createAlarmCommand, licenceCommand);
            else
                command = ui.waitForCommand(screen);
            if (command == createAlarmCommand) {
		// New alarms are limited by the slot count in byte 10. A new alarm is one-shot and is
		// opened for editing right away.
		if (alarms.size() < storedBytes[10]) {
		    Alarm alarm = new Alarm();
		    alarm.setState(Alarm.ONESHOT);
		    alarms.addElement(alarm);
                    Image image = alarmScreen.alarmIcon(alarm.getState() == Alarm.OFF);
		    alarmList.append(alarm.toString(), image);
		    index = alarms.size() - 1;
		} else {
		    ui.showAndWait("Too many alarms", 2000);
		}
            } else if (command == deleteAlarmCommand) {
		int tot = alarms.size();
		index = alarmList.getSelectedIndex();
		// With a row selected, that row is deleted. Otherwise a multi-select dialog is shown and
		// the chosen rows are removed from the highest index down, so lower indices stay valid.
		if (index >= 0) {
		    delete = true;
		} else if (tot == 0) {
		    ui.showAndWait("No alarms to delete", 2000);
		} else {
		    ChoiceGroup alarmDeleteList = new ChoiceGroup("Select alarm(s) to delete", ChoiceGroup.MULTIPLE);
		    boolean[] alarmFlags = new boolean[tot];
		    for (int i = 0; i < tot; ++i) {
			Alarm a = (Alarm)alarms.elementAt(i);
			alarmDeleteList.append(a.describe(), null);
			alarmFlags[i] = false;
		    }
		    alarmDeleteList.setSelectedFlags(alarmFlags);
		    AppInfo adec = new AppInfo("Delete Alarms", alarmDeleteList, new Command[] { deleteAlarmCommand, licenceCommand });
		    Displayable adscreen = ui.showScreen(adec);
		    Command c2 = ui.waitForCommand(adscreen);
		    if (c2 == deleteAlarmCommand) {
			alarmDeleteList.getSelectedFlags(alarmFlags);
			for (int i = alarmFlags.length - 1; i >= 0; --i) {
			    if (alarmFlags[i]) {
				removeAlarmAt(alarms, i);
				alarmList.delete(i);
			    }
			}
		    }
		    ui.closeScreen(adscreen);
		}
	    }
            if ((command == List.SELECT_COMMAND || command == setAlarmCommand)) {
		index = alarmList.getSelectedIndex();
		// Without a licence, only the first two rows (indices 0 and 1) can be edited.
		if (index != -1 && index >= 2 && !isLicenced()) {
		    showMessage("Information", "Set Alarm " + (index + 1) + " is not allowed during trial");
		    continue;
		}
            }
	    if (index != -1) {
		Alarm alarm = (Alarm)alarms.elementAt(index);
                try {
                    // editAlarm returns true when the user deleted the alarm. A runtime failure
                    // skips to the next command, but the finally block still updates the row.
                    if (!delete)
                        delete = editAlarm(alarm);
                } catch (RuntimeException ex) {
                    continue;
                } finally {
                    if (delete) {
                        removeAlarmAt(alarms, index);
                        alarmList.delete(index);
                    } else {
                        alarmList.set(index, alarm.describe(), alarmScreen.alarmIcon(alarm.getState() == Alarm.OFF));
                    }
                }
            }
	}
        // After the list closes, the background alarm time is recomputed from the edited alarms.
        scheduleNextAlarm();
	ui.closeScreen(alarmList);
    }

    private boolean editAlarm(Alarm alarm) {
	boolean deleted = false;
	String alarmType = getAlarmType();
	// The backup lets a failed calendar save restore the alarm's earlier settings.
	Alarm backup = alarm.copy();
	boolean calendarAlarms = alarmType == "System Calendar";

        Command recurCommand = new Command("Recur days", Command.SCREEN, 3);
        Command soundCommand = new Command("Choose sound", Command.SCREEN, 4);
	Command plus10minutes = new Command("Now +10", Command.SCREEN, 5);
	Command plus30minutes = new Command("Now +30", Command.SCREEN, 6);
	Command plus1hour = new Command("Now +60", Command.SCREEN, 7);
	Command changeTimeCommand = new Command("Change Time", Command.ITEM, 1);
	Displayable screen = null;
        // Set to 1 when the time field is empty, which turns the alarm off when the dialog closes.
        int clearOnExit = 0;

	try {
	    DateField timeField = new DateField("Time", DateField.TIME, Clock.calendar.getTimeZone());
	    Gauge volumeGauge = new Gauge("Alarm Volume", true, 5, 3);
	    ChoiceGroup vibrate = new ChoiceGroup("Alarm Vibrate", globalMode, new String[] { "Yes", "No" }, null);
	    ChoiceGroup autoSnoozeGroup = new ChoiceGroup("Auto Snooze", globalMode, new String[] { "Yes", "No" }, null);
	    TextField snoozeGroup = new TextField("Snooze Time", "", 2, TextField.NUMERIC);
	    Command[] extendedCommands = new Command[] {
		deleteAlarmCommand, changeTimeCommand, recurCommand, calendarAlarms ? null : soundCommand,
		plus10minutes, plus30minutes, plus1hour, licenceCommand };
            // Nine slots fit the non-calendar layout. The calendar layout leaves room, which is
            // padded with an empty StringItem.
            Object[] items = new Object[9];
            int itemCount = 0;
	    TextField messageField = new TextField("Message", "", 40, TextField.ANY);
	    items[itemCount] = timeField;
            ++itemCount;
	    items[itemCount] = messageField;
            ++itemCount;
	    ChoiceGroup stateGroup = new ChoiceGroup("State", globalMode, Alarm.STATE_NAMES, null);
	    items[itemCount] = stateGroup;
            ++itemCount;
	    ChoiceGroup alarmSoundChoice = new ChoiceGroup("Sound", globalMode, new String[] {"", "Change"}, null);
	    if (calendarAlarms) {
		items[itemCount] = new StringItem("Other", "Alarm sound and other settings may be available in the mobile's Calendar or Settings");
		++itemCount;
	    } else {
		items[itemCount] = alarmSoundChoice;
                ++itemCount;
		items[itemCount] = volumeGauge;
                ++itemCount;
		items[itemCount] = vibrate;
                ++itemCount;
		items[itemCount] = snoozeGroup;
                ++itemCount;
		items[itemCount] = autoSnoozeGroup;
                ++itemCount;
	    }
            if (itemCount < items.length) {
                items[itemCount] = new StringItem(null, "");
                ++itemCount;
            }
	    AppInfo extendedEvent = new AppInfo("Set Alarm", items, extendedCommands);
            extendedEvent.mode |= 0x200;
	    Date startTime = null;
            Date lastTimeFieldValue = null;
	    long timeOfDayMillis = 0;
	    int lastState = -1;
	    int lastSound = -1;
            int lastVolume = -1;
	    String lastMesg = null;
            int lastVibrate = -1;
            int lastSnoozeMinutes = -1;
            int lastAutoSnooze = -1;
	    Command command = null;
	    // Each pass copies into the form only the values that changed since the last pass, tracked
	    // by the last fields, so edits typed into the form are not overwritten.
	    while (command != deleteAlarmCommand) {
		if (command == licenceCommand) {
                    // Exit: if the schedule changed, it is saved to the calendar. On failure the
                    // backup is restored and the error is thrown as a RuntimeException. Normal
                    // exit returns false.
                    if (!alarm.matchesSchedule(backup)) {
                        try {
                            saveAlarmToCalendar(alarm);
                        } catch (Exception ex) {
                            alarm.copyFrom(backup);
                            throw ex instanceof RuntimeException ? (RuntimeException) ex
                                    : new RuntimeException(ex.toString());
                        }
                    }
                    return deleted;
                }
		// An alarm without a time gets now plus one minute. timeOfDayMillis keeps the full time
		// minus its time of day, so a new time from the field can be added back onto the same
		// date.
		if (startTime == null || !startTime.equals(alarm.getTime())) {
		    startTime = alarm.getTime();
		    if (startTime == null) {
			alarm.setTime(new Date(Clock.currentTimeMillis() + 60 * 1000));
			startTime = alarm.getTime();
		    }
		    alarm.getMinuteOfDay();
		    timeOfDayMillis = startTime.getTime();
		    Date timeOfDay = Alarm.toTimeOfDay(startTime);
		    timeOfDayMillis -= timeOfDay.getTime();
                    long dto = timeOfDay.getTime();
                    ((DateField)timeField).setDate(timeOfDay); 
                    Date check = ((DateField)timeField).getDate();
                    // If the field rejects the time-of-day value, it is moved one day toward zero
                    // and set again.
                    if (check == null) {
                        // shift by a day when the field does not accept the value
                        long delta = dto < 0 ? 24 * 3600 * 1000 : -24 * 3600 * 1000;
                        dto += delta;
                        ((DateField)timeField).setDate(new Date(dto)); 
                    }
		}
		String mesg = alarm.getMessage();
		if (!mesg.equals(lastMesg)) {
		    lastMesg = mesg;
		    messageField.setString(lastMesg);
		}
                int state = alarm.getState();
		if (state != lastState) {
		    lastState = state;
		    stateGroup.setSelectedIndex(lastState, true);
		}
		int snd = alarm.getSoundIndex();
		if (snd != lastSound) {
		    lastSound = snd;
                    // Entry 0 shows the current sound's name, and entry 1 ("Change") opens the
                    // chooser. The selection is put back on entry 0 on every pass.
                    String sName = getSoundNames()[lastSound];
                    alarmSoundChoice.delete(0);
                    alarmSoundChoice.insert(0, sName, null);
		}
                if (alarmSoundChoice.getSelectedIndex() != 0)
                    alarmSoundChoice.setSelectedIndex(0, true);

                int volume = alarm.getVolume();
                if (volume != lastVolume) {
                    lastVolume = volume;
                    volumeGauge.setValue(lastVolume);
                }
                int vibOn = alarm.getVibrate();
                if (vibOn != lastVibrate) {
		    lastVibrate = vibOn;
                    vibrate.setSelectedIndex(lastVibrate, true);
                }
                int snoozeMinutes = alarm.getSnoozeMillis() / 60000;
                if (snoozeMinutes != lastSnoozeMinutes) {
                    lastSnoozeMinutes = snoozeMinutes;
                    snoozeGroup.setString("" + lastSnoozeMinutes);
                }
                int autoSnoozeFlag = alarm.getFlags();
                if (autoSnoozeFlag != lastAutoSnooze) {
                    lastAutoSnooze = autoSnoozeFlag;
                    autoSnoozeGroup.setSelectedIndex(lastAutoSnooze, true);
                }
		boolean[] days = alarm.getDays();

		if (screen == null)
		    screen = ui.showScreen(extendedEvent);
		command = ui.waitForCommand(screen);
		// A change of the state item to recurring opens the days dialog, and a change of the sound
		// item opens the chooser. Other item changes only loop again.
		if (command instanceof ItemCommand) {
		    Item itm = ((ItemCommand)command).getItem();
		    if (itm == stateGroup) {
                        int an = stateGroup.getSelectedIndex();
			if (an == Alarm.RECUR)
			    command = recurCommand;
		    } else if (itm == alarmSoundChoice) {
			command = soundCommand;
		    } else 
			continue;
		}
                int inMinutes = 0;
		if (command == plus10minutes) {
                    inMinutes = 10;
		} else if (command == plus30minutes) {
                    inMinutes = 30;
		} else if (command == plus1hour) {
                    inMinutes = 60; 
                }
		// The time field is read only when no quick "Now +" command was used. An empty field sets
		// minute 0 and marks the alarm to be turned off on exit.
		if (inMinutes <= 0) {
                    Date dt = ((DateField)timeField).getDate();
                    if (dt == null) {
                        alarm.setMinuteOfDay(0);
                        ((DateField)timeField).setDate(new Date(0)); 
                        clearOnExit = 1;
                    } else {
                        clearOnExit = 0;
                        if (lastTimeFieldValue == null || dt.getTime() != lastTimeFieldValue.getTime()) {
                            lastTimeFieldValue = new Date(dt.getTime());
                            // The date part and the new time of day are added together. The time
                            // is set only when the field value changed, so a time set by
                            // changeAlarmTime is not overwritten.
                            alarm.setTime(new Date(timeOfDayMillis + lastTimeFieldValue.getTime()));
                        }
                    }
                }
                alarm.setMessage(messageField.getString());
                lastState = stateGroup.getSelectedIndex();
                alarm.setState(lastState);
                lastVolume = volumeGauge.getValue();
            	alarm.setVolume(lastVolume);
                lastVibrate = vibrate.getSelectedIndex();
                alarm.setVibrate(lastVibrate);
                try {
                    // An empty, invalid or zero snooze value becomes 10 minutes, so the snooze
                    // time is always positive.
                    int sm = Integer.parseInt(snoozeGroup.getString());
                    lastSnoozeMinutes = sm > 0 ? sm : 10;
                } catch (Exception ex) {
                    lastSnoozeMinutes = 10;
                }
                alarm.setSnoozeMillis(lastSnoozeMinutes * 60000);
                lastAutoSnooze = autoSnoozeGroup.getSelectedIndex();
                alarm.setFlags(lastAutoSnooze);
		// Quick adds set an absolute one-shot time. For example, "Now +30" sets now + 1,800,000
		// ms, whatever state was picked.
		if (inMinutes != 0) {
		    alarm.setTime(new Date(Clock.currentTimeMillis() + inMinutes * 60000));
		    alarm.setState(Alarm.ONESHOT);
		} 
		if (command == changeTimeCommand) {
		    changeAlarmTime(alarm);
		} else if (command == soundCommand) {
		    chooseSound(alarm);
		} 
		if (alarm.getState() != lastState && alarm.getState() == Alarm.RECUR) {
		    int tot = 0;
		    // The loop stops at the first day that is set, so tot is 0 or 1. If no day was set,
		    // all seven are set.
		    for (int i = 0; i < 7; ++i) {
			if (days[i]) {
			    tot += 1;
			    break;
			}
		    }
		    if (tot == 0) {
			for (int i = 0; i < 7; ++i)
			    days[i] = true;
		    }
		    command = recurCommand;
		} 
		if (command == recurCommand) {
		    // Choosing recur on an alarm that does not recur makes it recur on every day. The
		    // dialog then writes its flags into the days array from getDays.
		    if (alarm.getState() != Alarm.RECUR) {
			alarm.setState(Alarm.RECUR);
			for (int i = 0; i < 7; ++i)
			    days[i] = true;
		    }
		    ChoiceGroup repeatGroup = new ChoiceGroup("Days", ChoiceGroup.MULTIPLE, dayNames, null);
		    repeatGroup.setSelectedFlags(days);
		    ui.promptCommand("Recur Days", repeatGroup, licenceCommand);
		    repeatGroup.getSelectedFlags(days);
		}
            }
            // Reached only through the delete command, and tells the caller to remove the alarm.
            return true;
	} finally {
            // Runs on every exit, including a throw, so an empty time field always leaves the
            // alarm off.
            if (clearOnExit != 0)
                alarm.setState(Alarm.OFF);
	    if (screen != null)
		ui.closeScreen(screen);
	}
    }

    private void chooseSound(Alarm alarm) {
        int soundIndex = alarm.getSoundIndex();
        ChoiceGroup soundChoice = new ChoiceGroup("Sound", ChoiceGroup.EXCLUSIVE, getSoundNames(), null);
	Command playCommand = new Command("Play sound", Command.SCREEN, 3);
	Command loadCommand = new Command("Load custom sound", Command.SCREEN, 4);
	Vector v = new Vector();
	v.addElement(playCommand);
	if (host.supportsFileConnection()) {
	    v.addElement(loadCommand);
	}
	v.addElement(licenceCommand);

        // The stored sound index must be in range for the choice. onSuspend resets an out-of-range
        // index to 0.
        soundChoice.setSelectedIndex(soundIndex, true);

        AppInfo ce = new AppInfo("Choose Sound", soundChoice, v);
        ce.mode |= 0x200;
        Form screen = (Form)ui.showScreen(ce);
        Command command = null;
        Object sound = null;
	while (true) {
	    command = ui.waitForCommand(screen);
	    boolean playSound = false;
	    int snd = soundChoice.getSelectedIndex();
	    sound = soundList.elementAt(snd);
            if (command instanceof ItemCommand) {
                Item itm = ((ItemCommand)command).getItem();
                // Picking an item on the "Sound" group works like the play command.
                if (itm.getLabel().equals("Sound"))
                    command = playCommand;
            }
	    if (command == playCommand) {
		// Playing an empty custom slot goes to loading it first. Loading is only possible for
		// custom slots, and the slot's row is renamed after each load attempt.
		if (sound instanceof CustomTrack && !((CustomTrack)sound).hasData())
		    command = loadCommand;
		else
		    playSound = true;
	    } 
	    if (command == loadCommand) {
		try {
		    if (sound instanceof CustomTrack) {
			FileDialogs.chooseAudio(this, (CustomTrack)sound, true);
			playSound = true;
		    }
		    else
			throw new Exception("Please select one of the custom sounds first");
		} catch (Exception t) {
		    String mesg = t.getMessage();
		    if (mesg == null)
			mesg = "Failed to load sound";
		    showMessage("Load custom sound", mesg);
		    continue;
		} finally {
		    if (sound instanceof CustomTrack)
			soundChoice.set(snd, ((CustomTrack)sound).getName(), null);
		}
	    }
            if (playSound) {
	        int volume = alarm.getVolume();
		// Played at the alarm's starting ring volume, gauge × 20.
		playSound(snd, 20 * volume);
            }

	    if (!isLicenced() && sound instanceof Sound
		    && "tone, chord, warning or alarm".indexOf(((Sound)sound).getName()) < 0) {
		showMessage("Information", "This sound is not allowed during trial, please choose one of the following: tone, chord, warning or alarm");
		continue;
	    }

            // The pick is stored on every accepted pass, not only on exit, so the last accepted
            // sound is kept.
            alarm.setSoundIndex(snd);
	    if (command == licenceCommand) {
		stopPlayer(true);
		ui.closeScreen(screen);
		break;
	    }
	}
    }

    /**
     * Change time of day.
     */
    private void changeAlarmTime(Alarm alarm) {
	TimeEditItem timeEdit = new TimeEditItem(null, ui, 0);
        timeEdit.setTime(alarm.getMinuteOfDay());

	AppInfo ce = new AppInfo("Change Time", timeEdit, new Object[] {ScreenController.okCommand});
	Displayable screen = ui.showScreen(ce);
	host.setCurrentItem(timeEdit);
	Command command = null;
	while (command != ScreenController.okCommand) {
	    command = ui.waitForCommand(screen);
	    // Each command other than OK toggles editing on the time item. OK ends the loop, and the
	    // edited minute of day is stored.
	    timeEdit.toggleEditing();
	}
        alarm.setMinuteOfDay(timeEdit.getTime());
	ui.closeScreen(screen);
    }

    private long limitWakeTime(long wakeTime) {
	// A delay of 0 means a new tick boundary was just reached. The screen is repainted, and the
	// second call returns the time left to the following boundary.
	long delay = computeNextDelay();
	if (delay == 0 && alarmScreen != null) {
	    repaintScreen();
	    delay = computeNextDelay();
	}

	if (delay < wakeTime)
	    return delay;
	else 
	    return wakeTime;
    }

    private long computeNextDelay() {
	long now = Clock.currentTimeMillis();
	// The tick is 1 s when seconds are shown (byte 3 is 0) and 60 s otherwise. A smaller refresh
	// interval can shorten it.
	long gap = getByte(3) == 0 ? 1000 : 1000 * 60;
        if (refreshIntervalMillis > 0 && refreshIntervalMillis < gap)
            gap = refreshIntervalMillis;
	// At 12,345,678 ms with a 1000 ms gap, the next tick is 12,346,000. The first call stores it
	// and returns 0, and later calls in the same second return 322.
	long nextTick = now / gap * gap + gap;

	long delay = 0;
	if (nextTick != nextTickTime)
	    nextTickTime = nextTick;
	else
	    delay = nextTickTime - now;

	return delay;
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so any throwable passes without a throws clause. The
        // RuntimeException return type lets callers write throw sneakyThrow(ex).
        throw (T) thrown;
    }

}
