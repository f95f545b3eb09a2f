/*
 * An abstract clock MIDlet built on PersistentMidlet that keeps settings in recordData bytes,
 * alarms in records from id 2 upward, and the call screen's subtitle in record 25. The constructor
 * loads the sound tables and defaults. startApp reads usage and trial fields from the persisted
 * data array. prepareShutdown migrates the record layout and loads alarms, and finishShutdown
 * writes them back. tick runs the main loop: in state 1 it checks alarms and times repaints, in
 * 1003 it waits out a pause, and in 1006 it rings the current alarm. respond handles menu
 * commands, matching labels against string literals with ==.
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
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;

public abstract class AlarmClockMidlet extends PersistentMidlet 
{
	/**
	 * respond matches these by comparing their label text with == against the same literals.
	 */
	private Command alarmsCommand = new Command("Alarms", Command.SCREEN, 3);
	private Command setAlarmCommand = new Command("Set Alarm", Command.SCREEN, 3);
	private Command stopCommand = new Command("Stop", Command.BACK, 2);
	private Command snoozeCommand = new Command("Snooze", Command.SCREEN, 2); 
	private Command upgradeCommand = new Command("Upgrade", Command.SCREEN, 6);

	/**
	 * editAlarm uses this to drop the date part of an alarm time, keeping only the time of day.
	 */
	private static long dayMillis = 24 * 3600000L;
	public ClockCanvas canvas;
	/**
	 * An index here is both the bit tested in recordData[11] by enabledStyles and the value stored
	 * in recordData[6].
	 */
	private static final Vector styleNames = new Vector();
	/**
	 * Parallel to soundNames: an alarm's volume field is an index into both.
	 */
	private static Vector sounds;
	private static String[] soundNames;
	private CustomProfileSet customSounds;

	public Alarm[] alarms;
	public Alarm ringingAlarm;
	/**
	 * The second within the ringing minute at which the next sound plays; tick raises it by 3
	 * after each sound.
	 */
	private int snoozeTicks;
	/**
	 * The last display boundary seen by computeTickDelay; a new value makes it return 0 so a
	 * repaint happens.
	 */
	private long nextBoundary = 0;
	private long lastNagTime = 0;
	/**
	 * When positive and shorter than the display interval, this replaces it in computeTickDelay;
	 * tick clears it after 60 s without activity.
	 */
	public int pollIntervalMs;
	private long lastActivity;
	/**
	 * Set by engine command "1"; while it is set and timeScale is not 1, tick shortens each wait
	 * and advances the ClockTime offset.
	 */
	public static boolean timeScaled;
	public static long timeScale = 1;

	/**
	 * Clock time at which tick leaves state 1003.
	 */
	private long pauseUntil;
	private long sessionStart;
	private boolean upgradeOffered = false;
	public boolean upgraded = false;

	private static String[] dayNames;

	private RecordListScreen activeCall;

	/**
	 * Fills styleNames and builds dayNames so index 0 is "Sun", then "Mon" through "Sat": i=0
	 * gives j=-1, wrapped to 6, which selects "Sun".
	 */
	static
	{
		styleNames.addElement("Luminesc");
		styleNames.addElement("Classic"); 
		styleNames.addElement("Black Magic");
		styleNames.addElement("Style 4");
		styleNames.addElement("Style 5");
		styleNames.addElement("Style 6");
		styleNames.addElement("Style 7");
		styleNames.addElement("Style 8");
		
		dayNames = new String[7];
		String dayString = "MonTueWedThuFriSatSun";
		for (int i = 0; i < 7; i++) {
			int j = i - 1;
			if (j < 0) j += 7;
			dayNames[i] = dayString.substring(3 * j, 3 * j + 3);
		}
	}

	/**
	 * Failures during loading go to handleError instead of escaping the constructor.
	 */
	public AlarmClockMidlet()
	{
		try
		{
			initSounds();
			SettingsHelp.addHelpTexts(ui);
			onReset();
		}
		catch (Throwable t)
		{
			handleError("load", t);
		}
    }

	/**
	 * Profile version 1 gets plain AlertType sounds with numbered names. Other versions get an
	 * EntryList of tone, MIDI and alert entries, plus custom entries when file connections exist.
	 * removeInactive then drops entries before the names are taken. Stored alarm indices depend on
	 * this order.
	 */
	private void initSounds() 
	{
		String[] soundNames;
		if (getProfileVersion() == 1)
		{
			sounds = new Vector();
			sounds.addElement(AlertType.WARNING);
			sounds.addElement(AlertType.ERROR);
			sounds.addElement(AlertType.INFO);
			sounds.addElement(AlertType.CONFIRMATION);
			sounds.addElement(AlertType.ALARM);
			sounds.addElement(AlertType.WARNING);
			soundNames = new String[] {"1", "2", "3", "4", "5", "6"};
		}
		else
		{
            sounds = new EntryList();
	        EntryList sounds1 = (EntryList)sounds;
	        sounds1.addElement(new ToneAlert("tone", 69, 750));
	        // Each row is delay, duration, channel and note, as the header says.
	        int[][] chord = 
	        	{//    Delay  Duration Channel  Note
	                {     0,         0,      0, 57}, 
	                {   120,         1,      0, 53}, 
	                {   120,         2,      0, 63}, 
	                {   480,      7,      0, 0}, 
	            };
	        sounds1.addElement(new MidiSound("chord", chord));
	        int[][] seq1 =
	        	{
	        		{    0,        1,      12, 60}, 
	        		{   60,        1,       0,  0}, 
	        		{   60,        1,      12, 60}, 
	        		{   60,        1,       0,  0}, 
	        		{   60,        1,      12, 60}, 
	        		{  960,        7,       0,  0}, 
	        	};
	        sounds1.addElement(new MidiSound("tripple", seq1));
	        int[][] seq2 =
	        	{
	        		{  0,        1,     73, 60}, 
	        		{960,        7,     0, 0}, 
	        	};
	        sounds1.addElement(new MidiSound("flute", seq2));
	        sounds1.addElement(new SoundAlert("warning", 
	        	AlertType.WARNING, this));
	        sounds1.addElement(new SoundAlert("alarm", 
	        	AlertType.ALARM, this));
	
			sounds1.addElement(new MidiSound("falling", new int[][]{
	            {   0, 0, 69, 63}, 
	            {  60, 1, 69, 62}, 
	            {  80, 2, 69, 61}, 
	            { 120, 3, 69, 60}, 
	            { 160, 4, 69, 52}, 
	            { 240, 5, 69, 49}, 
	            { 480,         7,      0, 0}, 
	            }));
			sounds1.addElement(new MidiSound("blast", new int[][]{
	            {   0, 0, 61, 57}, 
	            {   0, 1, 61, 58}, 
	            {   0, 2, 61, 59}, 
	            {   0, 3, 61, 60}, 
	            {   0, 4, 61, 61}, 
	            {   0, 5, 61, 62}, 
	            {   0, 6, 61, 63}, 
	            {   0, 7, 61, 64}, 
	            {   0, 8, 61, 65}, 
	            {   0, 9, 61, 66}, 
	            { 480, 0,  0,  0}, 
	            }));
			sounds1.addElement(new MidiSound("whistle", new int[][]{
	            {   0, 9, 0, 71}, 
	            { 480, 7, 0,  0}, 
	            }));
			sounds1.addElement(new MidiSound("twin", new int[][]{
	            {   0, 0, 48, 63}, 
	            { 480, 1, 48, 65}, 
	            { 480, 7,      0, 0}, 
	            }));
			sounds1.addElement(new MidiSound("fanfare", new int[][]{
	            {   0, 0, 61, 61}, 
	            { 120, 1, 61, 65}, 
	            { 120, 2, 61, 68}, 
	            { 480,         7, 0,  0}, 
	            }));
			sounds1.addElement(new SoundAlert("info", 
				AlertType.INFO, this));
			if (hasFileConnection())
			{
				customSounds = new CustomProfileSet(this, rsName, 20, 3);
				EntryList customSounds1 = customSounds.entries;
				for (int i = 0; i < customSounds1.size(); i++)
				{
					sounds1.addElement(customSounds1.elementAt(i));
				}
			}
			sounds1.removeInactive();
			soundNames = sounds1.getNames();
		}
		// The local array shadows the static field until this point.
		AlarmClockMidlet.soundNames = soundNames;
	}

    public final String getClassName()
    {
    	return getAppProperty("MIDlet-Name");
    }

	/**
	 * startDepth is raised for the duration of the call and always lowered again in the finally
	 * block.
	 */
	public void startApp()
		throws MIDletStateChangeException
    {
    	startDepth += 1;
		super.startApp();
		try
		{
			long min = 7776000;
			long trialAlarmEnd = -1702967296L;
			sessionStart = System.currentTimeMillis();
			timeScaled = false;
			ClockTime.setOffset(0);
			byte[] data1 = data;
			if (data1 != null)
			{
				// Bytes 11 to 14 hold the usage seconds that saveElapsed accumulates.
				int elapsed = (int)readLong(data1, 11, 4);
				if (elapsed > min)
				{
					// A '?' at byte 15, written by engine command "u", marks the upgraded state.
					upgraded = (data[15] == '?');
					if (!upgraded)
					{
						upgradeOffered = true;
						// Bytes 20 to 27 hold a start time; the gap from now is compared with
						// trialAlarmEnd before the message is queued.
						long start = readLong(data1, 20, 8);
						long now = System.currentTimeMillis();
						long gap = now - start;
						if (gap > trialAlarmEnd)
						{
							queueMessage("Information", 
							"Congratulations. Frequent use of this application has earned " +
							"you a free upgrade. Visit http://vendor.example/products/upgrade.html " +
							"for details and your upgrade code.");
						}
					}
				}
				Object alert = null;
				if (isTrialVersion())
				{
					long trialPeriod = 2592000000L;
					// Bytes 3 to 10 hold the start time used for the trial check.
					long start = readLong(data1, 3, 8);
					long now = System.currentTimeMillis();
					long gap = now - start;
					if (gap > trialPeriod)
					{
						uninstallLicence();
					}
				}
			}
			// Record byte 12 is the Auto Lock choice, where index 0 means Yes, so a Yes starts the
			// clock locked and addMenuItems offers Unlock.
			expired = getRecordByte(12) == 0;
			showCommandScreen();
		}
		catch (Throwable t)
		{
			handleError("startApp", t);
		}
		finally
		{
			startDepth -= 1;
		}
	}

	/**
	 * Moves the clock offset by a random amount strictly inside plus or minus three hours (3 *
	 * 3600000 ms). tick calls this again every 30 s once daysRemaining reaches 0, so the offset
	 * keeps changing.
	 */
	public final void uninstallLicence() 
	{
		Random r = new Random();
		ClockTime.setOffset(r.nextLong() % (3 * 3600000L));
		queueMessage("Information", 
			"Trial period expired. Time may run fast or slow. Visit " +
			"our shop at http://" + getProductName() + " for full version.");
	}

	public void destroyApp(boolean unconditional)
		throws MIDletStateChangeException
	{
		if (activeCall != null) activeCall.stopWorker();
		super.destroyApp(unconditional);
	}

	/**
	 * Adds this session's seconds to the counter at data bytes 11 to 14 before the base class
	 * saves. The millisecond difference is cast to int before dividing by 1000.
	 */
	public final void saveElapsed() 
	{
		int elapsed = (int)(System.currentTimeMillis() - sessionStart) / 1000;
		byte[] data1 = data;
		if (data1 != null)
		{
			int used = (int)readLong(data1, 11, 4);
			writeLong(used + elapsed, data1, 11, 4);
		}
		super.saveElapsed();
	}

	public final byte[] initData(byte[] data1) 
	{
		byte[] result = super.initData(data1);
		// Only freshly created data gets its usage counter zeroed; existing data keeps its total.
		if (data1 == null)
		{
			writeLong(0, result, 11, 4);
		}
		return result;
	}

	public final int getMaxDays() 
	{
		return -10;
	}

	public final void runEngineCommand(String commandText) 
		throws Exception
	{
		// "u" sets the byte startApp reads as upgraded, "1" enables time scaling, and anything
		// else goes to the base class.
		if (commandText.equals("u"))
		{
			data[15] = '?';
		}
		else if (commandText.equals("1"))
		{
			timeScaled = true;
		}
		else
		{
			super.runEngineCommand(commandText);
		}
	}

    /**
     * Alarms are rebuilt only when the alarm count byte (recordData[10]) is positive after the
     * defaults are written.
     */
    public final void onReset() 
    {
    	super.onReset();
		resetDefaults();
		if (hasAlarms())
		{
			resetAlarms();
		}
    }

	/**
	 * Bytes 0 and 1 are the layout marker 'v' and version 1, which prepareShutdown checks.
	 * recordData[10]=0 means no alarms. The hour hand width of 5 appears as 1 on the setup gauge,
	 * which shows the byte minus 4. Bytes 12 and 14 set to 1 select "No".
	 */
	public void resetDefaults() 
    {
		recordData = new byte[getRecordSize()];
		recordData[0] = (byte)'v';
		recordData[1] = 1;
		recordData[2] = 0;
		recordData[3] = 0;
		recordData[4] = 0;
		recordData[5] = 0;
		recordData[7] = 0;
		recordData[8] = 5;
		recordData[10] = 0;
		recordData[12] = 1;
		recordData[14] = 1;
		recordData[25] = 1;
    }

	/**
	 * Creates alarms numbered from 1 with no stored data, and clears the URL of every custom
	 * sound.
	 */
	private void resetAlarms() 
	{
		alarms = new Alarm[getAlarmCount()];
		for (int i = 0; i < getAlarmCount(); i++)
		{
			Alarm alarm = new Alarm(i + 1, null);
			alarms[i] = alarm;
		}
		if (customSounds != null)
		{ 
			EntryList customSounds1 = customSounds.entries;
			for (int i = 0; i < customSounds1.size(); i++)
			{
				((CustomField)customSounds1.elementAt(i)).setUrl(null);
			}
		}
	}

	public final void prepareShutdown() 
		throws Exception
	{
		super.prepareShutdown();
		// upgrade older record layouts step by step up to version 1
		for (int version = getRecordByte(0) == 'v' ? getRecordByte(1) : 0; version < 1; version++)
		{
			switch (version)
			{
				case 0:
					System.arraycopy(recordData, 0, recordData, 2, recordData.length - 2);
					recordData[0] = (byte)118;
					recordData[1] = (byte)1;
					break;
			}
		}
		if (hasAlarms())
		{
			// Alarm i is read from record 2+i into an array that must already hold getAlarmCount()
			// slots. A missing record leaves the existing alarm in place, and an out-of-range
			// sound index falls back to 0.
			for (int i = 0; i < getAlarmCount(); i++)
			{
				try
				{
					byte[] data1 = readRecord(rsName, 2 + i);
					Alarm alarm = new Alarm(i + 1, data1);
					alarms[i] = alarm;
					if (alarm.volume >= soundNames.length)
					{
						alarm.volume = 0;
					}
				}
				catch (RecordStoreException e) { }
			}
		}
	}

	public final void finishShutdown() 
		throws Exception
	{
		// The empty subtitle is written when no call screen exists, so record 25 is cleared.
		String activeCallTitle = "";
		if (activeCall != null)
		{
			activeCallTitle = activeCall.getSubtitle();
			setRecordByte(25, activeCall.mode);
		}
		try
        {
        	// A missing record 25 is ignored rather than aborting the shutdown save.
        	writeRecord(rsName, 25, activeCallTitle.getBytes());
        }
        catch (InvalidRecordIDException e) { }
        if (hasAlarms())
		{
			for (int i = 0; i < getAlarmCount(); i++)
			{
				writeRecord(rsName, 2 + i, alarms[i].toBytes());
			}
		}
		super.finishShutdown();
	}

	public final Displayable createMainScreen()
	{
		// The canvas is created only once and reused on later calls.
		if (canvas == null)
		{
			canvas = new ClockCanvas(this);
			touchActivity();
		}
		return canvas;
	}

	public final void showCommandScreen()
	{
		super.showCommandScreen();
		canvas.repaint(); 
	}

	public final Vector getMenuItems()
	{
		// While an alarm rings, the menu holds only Stop and Snooze.
		if (hasAlarms() && ringingAlarm != null)
		{
			Vector itemList = new Vector();
			itemList.addElement(stopCommand);
			itemList.addElement(snoozeCommand);
			return itemList;
		}
		return super.getMenuItems();
	}

	public final void addMenuItems(Vector itemList)
	{
		if (hasAlarms() && ringingAlarm != null)
		{
			itemList.addElement(stopCommand);
			itemList.addElement(snoozeCommand);
		}
		else
		{
			itemList.addElement(setupCommand);
			itemList.addElement(expired ? unlockCommand : lockCommand);
			if (hasAlarms())
			{
				itemList.addElement(alarmsCommand);
			}
			if (upgradeOffered)
			{
				itemList.addElement(upgradeCommand);
			}
			// Added as a plain string rather than a Command; respond handles it under the label
			// "Call".
			itemList.addElement("Call");
			super.addMenuItems(itemList);
		}
	}

	public final String respond(CommandEvent event)
		throws Exception
	{
		String nextScene = null;
		String title = event.label;
		touchActivity();
		if (hasAlarms() && title == "Alarms")
		{
			showAlarmList();
			state = 1;
			showCommandScreen();
		}
		else if ((hasAlarms() && title == "Stop") || title == "Snooze")
		{
			if (ringingAlarm != null)
			{
				if (title == "Stop")
				{
					// Stop resets the alarm and clears ringingAlarm. Snooze only calls
					// updateOffset, so the same alarm can fire again.
					ringingAlarm.reset();
					ringingAlarm = null;
				}
				else {
					ringingAlarm.updateOffset();
				}
				canvas.reset();
				state = 1;
			}
			showCommandScreen();
		}
		else if (title == "Upgrade")
		{
			state = 3;
		}
		else if (title == "Lock" || title == "Unlock")
		{
			canvas.toggleLock();
		}
		else if (title == "Call")
		{
			String initialData = null;
			if (activeCall != null) initialData = activeCall.getSubtitle();
			// With no live call screen, the saved subtitle from record 25 is the start value; a
			// read failure leaves it null.
			if (initialData == null)
			{
				try
				{
					byte[] callData = readRecord(rsName, 25);
					initialData = new String(callData);
				}
				catch (Exception e) { }
			}
			try
			{
				if (activeCall == null)
				{
                    // The plugin is created once and then reused; its mode comes from record byte
                    // 25, which finishShutdown saves.
                    activeCall = BuildInfo.createPlugin(this, null);
                    activeCall.onEvent(initialData);
	                activeCall.comparator = new ByteArrayComparator();
					activeCall.setMode(getRecordByte(25));
				}
				ui.show(activeCall, activeCall.title);
			}
			catch (Exception e)
			{
				// On any failure the worker is stopped and the field cleared, so the next Call
				// builds a new screen; the exception still propagates.
				if (activeCall != null)
				{
					activeCall.stopWorker();
					activeCall = null;
				}
				throw e;
			}
			state = 1;
		}
		else
		{
			nextScene = super.respond(event);
		}
		return nextScene;
	}

		public final boolean hasAlarms() 
		{
			if (getAlarmCount() > 0)
			{
				return true;
			}
			return false;
		}

		/**
		 * recordData[10] is a signed byte, so values above 127 read as negative and hasAlarms
		 * reports false.
		 */
		public final int getAlarmCount()
		{
			return recordData[10];
		}

	/**
	 * tick holds state 1003 until ClockTime passes pauseUntil, then resets the canvas and returns
	 * to state 1.
	 */
	public final void snoozeFor(int duration) 
	{
		pauseUntil = ClockTime.now() + duration;
		state = 1003;
	}

	public final void tick(long maxDelay)
		throws Throwable
	{
		long time = ClockTime.now();
		if (state == 1)
		{
			long currentTime = System.currentTimeMillis();
			// Once the licence days run out, alarm checks stop and each pass at least 30 s after
			// the previous one re-applies the random clock offset.
			if (daysRemaining <= 0 &&
				currentTime > lastNagTime + 30000)
			{
				uninstallLicence();
				lastNagTime = currentTime;
				super.tick(maxDelay);
				return;
			}
			try
			{
				if (alarms != null && daysRemaining > 0) 
				{
					Date timeObject = new Date(ClockTime.now());
					// Only the first alarm that fires on this pass is taken. snoozeTicks restarts
					// only when a different alarm takes over.
					for (int i = 0; i < alarms.length; i++)
					{
						Alarm alarm = alarms[i];
						if (alarm.shouldFire(timeObject))
						{
							if (ringingAlarm != alarm) 
							{
								ringingAlarm = alarm;
								snoozeTicks = 0;
							}
							// A paused app is asked to resume; otherwise the menu is rebuilt and
							// state 1006 starts the ringing.
							if (paused)
							{
								resumeRequest();
							}
							else
							{
								showCommandScreen();
								state = 1006;
							}
							break;
						}
					}
				}
			}
			catch (Throwable t) 
			{
				// Any failure while checking alarms replaces every alarm with a fresh default
				// before the error is reported.
				resetAlarms();
				throw new Exception("Alarm configuration reset, " + t);
			}
		}
		if (paused)
		{
			super.tick(maxDelay);
			return;
		}
		if (state == 1)
		{
			if (System.currentTimeMillis() - 60000 > lastActivity)
			{
				pollIntervalMs = 0;
			}
			// The wait is cut to the next display boundary. With time scaling, maxDelay 1000 and
			// timeScale 4 give a 250 ms wait and a 750 ms offset advance, so the clock moves 1000
			// ms in 250 ms. A timeScale above 1024 advances by timeScale itself.
			maxDelay = nextWakeDelay(maxDelay);
			if (timeScaled && timeScale != 1)
			{
				long oldMaxDelay = maxDelay;
				maxDelay /= timeScale;
				long timeChange =
					timeScale > 1024 ?
					timeScale :
					oldMaxDelay - maxDelay;
				ClockTime.adjustOffset(timeChange);
			}
		}
		if (state == 1)
		{
			super.tick(maxDelay);
			return;
		}
		touchActivity();
		switch (state)
		{
	case 1003:
		if (ClockTime.now() >= pauseUntil) 
		{ 
			canvas.reset();
			state = 1;
			return;
		}
		ui.pause(null, (int)maxDelay);
		return;
	case 1006:
		ui.pause(null, 1);
		if (hasAlarms())
		{
			Alarm ringingAlarm1 = ringingAlarm;
			if (ringingAlarm != null)
			{
				Date time2 = ringingAlarm1.time;
				// Both values come from the error modulo ten minutes, so seconds counts the whole
				// window. For 75,000 ms, minutes is 1 and seconds is 75, which ends the ringing
				// and returns to state 1.
				long timeError = time - time2.getTime();
				long minutes = timeError % 600000L / 60000;
				long seconds = timeError % 600000L / 1000;
				// A threshold carried over past 60 is pulled back to the current second.
				if (snoozeTicks >= 60)
				{
					snoozeTicks = (int)seconds;
				}
				if (minutes > 0)
				{
					ringingAlarm1.updateOffset(); 
					state = 1;
				}
				else if (seconds >= snoozeTicks)
				{
					snoozeTicks += 3;
					Display display = Display.getDisplay(this);
					// With pitch 0 (the Vibrate "Yes" choice), sounds alternate. snoozeTicks 3
					// gives 3%6 != 0, so the built-in alarm plays; 6 plays the chosen sound. Any
					// other pitch always plays the chosen sound.
					boolean playTone = ringingAlarm1.pitch == 0 ?
						snoozeTicks % 6 != 0 : false;
					if (playTone)
					{
						AlertType.ALARM.playSound(display);
					}
					else
					{
						// The level starts at duration*20 and rises linearly toward 100 over the
						// minute. Duration 3 at second 30 gives 60 + 30*40/60 = 80.
						int toneDuration = ringingAlarm1.duration * 20;
						int warnOffset = (int)seconds * (100 - toneDuration) / 60;
						toneDuration += warnOffset;
						playSoundIndex(ringingAlarm1.volume, toneDuration);
					}
					String message = ringingAlarm1.getLabel() + "\n";
					message += ringingAlarm1.getTimeText();
					canvas.showMessage(message, 1000);
				}
				else
				{
					maxDelay = nextWakeDelay(maxDelay);
				}
			}
			else
			{
				state = 1;
			}
		}
		// This sleeps for maxDelay even after a sound, so the loop blocks this thread.
		Thread.currentThread().sleep(maxDelay);
		return;
		default:
		super.tick(maxDelay);
		}
	}

	public final void touchActivity()
	{
		lastActivity = System.currentTimeMillis();
	}

	/**
	 * Uses the same 60 s threshold as tick's pollIntervalMs reset.
	 */
	public final boolean isIdle() 
	{
		if (System.currentTimeMillis() - 60000 > lastActivity)
		{
			return true;
		}
		return false;
	}

	/**
	 * Tries the chosen sound with a 2000 ms allowance and falls back to the built-in alarm sound
	 * when handleEvent returns false.
	 */
	private void playSoundIndex(int soundIndex, int duration) 
	{
		Object targetSound = sounds.elementAt(soundIndex);
		int allowance = 2000;
		boolean discard1 =
			handleEvent(targetSound, duration, allowance);
		if (!discard1)
		{
			boolean result = 
				handleEvent(AlertType.ALARM, duration, allowance);
		}
	}

	/**
	 * Each control is loaded from its record byte, shown, and written back once ui.showItems
	 * returns. The style choice appears only when more than one style is enabled. It starts at the
	 * entry whose name matches the stored style.
	 */
	public final void onSetup()
	{
		Vector itemList = new Vector();
		String selectLabel;
		ChoiceGroup selectControl = null;
		ChoiceGroup updatedControl1;
		ChoiceGroup updatedControl2;
		ChoiceGroup updatedControl3;
		ChoiceGroup updatedControl4;
		Gauge growControl;
		ChoiceGroup updatedControl6;
		ChoiceGroup updatedControl7;
		int defaultIndex;
		int styleIndex;
		String[] styleNames1;
		int styleNameIndex;
		String styleName;
		styleIndex = getRecordByte(6);
		selectLabel = "Style";
		styleNames1 = enabledStyles();
		defaultIndex = 0;
		String[] choices = styleNames1;
		if (choices.length > 1)
		{
			for (int i = 0; i < choices.length; i++)
			{ 
				if (styleNames.elementAt(styleIndex).equals(choices[i]))
				{
					defaultIndex = i;
					break;
				}
			}
			selectLabel = "Style";
			selectControl = new ChoiceGroup(selectLabel, ChoiceGroup.EXCLUSIVE, 
				styleNames1, null);
			selectControl.setSelectedIndex(defaultIndex, true);
			itemList.addElement(selectControl);
		}
		updatedControl1 = new ChoiceGroup("View", ChoiceGroup.EXCLUSIVE, 
			new String[] { "Analogue", "Digital" }, null);
		updatedControl1.setSelectedIndex(getRecordByte(2), true);
		itemList.addElement(updatedControl1);
		updatedControl2 = new ChoiceGroup("Show Seconds", ChoiceGroup.EXCLUSIVE, 
			new String[] { "Yes", "No" }, null);
		updatedControl2.setSelectedIndex(getRecordByte(3), true);
		itemList.addElement(updatedControl2);
		updatedControl3 = new ChoiceGroup("Show Date", ChoiceGroup.EXCLUSIVE, 
			new String[] { "Yes", "No" }, null);
		updatedControl3.setSelectedIndex(getRecordByte(4), true);
		itemList.addElement(updatedControl3);
		updatedControl4 = new ChoiceGroup("Show Lunar Phase", ChoiceGroup.EXCLUSIVE, 
			new String[] { "Yes", "No" }, null);
		updatedControl4.setSelectedIndex(getRecordByte(5), true);
		itemList.addElement(updatedControl4);
		updatedControl7 = new ChoiceGroup("Location", ChoiceGroup.EXCLUSIVE, 
			new String[] { "Northern Hemisphere", "Southern Hemisphere" }, null);
		updatedControl7.setSelectedIndex(getRecordByte(7), true);
		itemList.addElement(updatedControl7);
		// The gauge runs 0 to 4 and is stored plus 4, so the width byte ranges from 4 to 8.
		growControl = new Gauge("Hour Hand width", true, 4,
			getRecordByte(8) - 4);
		itemList.addElement(growControl);
		updatedControl6 = new ChoiceGroup("Auto Lock on Startup", ChoiceGroup.EXCLUSIVE, 
			new String[] { "Yes", "No" }, null);
		updatedControl6.setSelectedIndex(getRecordByte(12), true);
		itemList.addElement(updatedControl6);
		ChoiceGroup screenSaveControl = new ChoiceGroup("Screen Save", ChoiceGroup.EXCLUSIVE, 
			new String[] { "Yes", "No" }, null);
		screenSaveControl.setSelectedIndex(getRecordByte(14), true);
		itemList.addElement(screenSaveControl);

		Item[] items = new Item[itemList.size()];
		for (int i = 0; i < items.length; i++)
		{
			items[i] = (Item)itemList.elementAt(i);
		}
		Command command = null;
		ui.showItems("Setup", items, null);
		styleNameIndex = 0;
		if (selectControl != null)
		{
			styleNameIndex = selectControl.getSelectedIndex();
		}
		styleName = styleNames1[styleNameIndex];
		// The stored style is an index into the full styleNames list, not into the enabled subset
		// shown.
		recordData[6] = (byte)styleNames.indexOf(styleName);
		recordData[2] = (byte)updatedControl1.getSelectedIndex();
		recordData[3] = (byte)updatedControl2.getSelectedIndex();
		recordData[4] = (byte)updatedControl3.getSelectedIndex();
		recordData[5] = (byte)updatedControl4.getSelectedIndex();
		recordData[12] = (byte)updatedControl6.getSelectedIndex();
		recordData[14] = (byte)screenSaveControl.getSelectedIndex();
		recordData[7] = (byte)updatedControl7.getSelectedIndex();
		recordData[8] = (byte)(growControl.getValue() + 4);
	}

	/**
	 * Lists every alarm and loops until Back. Both the list's select action and Set Alarm edit the
	 * highlighted entry.
	 */
	private void showAlarmList() 
	{
		if (hasAlarms())
		{
			int alarmCount = alarms.length;
			List list = new List("Alarms", List.IMPLICIT);
			for (int i = 0; i < alarmCount; i++)
			{
				Alarm alarm = alarms[i];
				list.append(alarm.toString(), null);
			}
		Command command = null;
		Displayable screen = ui.showForm(
			new CommandEvent(null, list,
				new Command[] 
					{
						setAlarmCommand,
						backCommand
					}));
		while (command != backCommand)
		{
			command = ui.awaitCommand(screen);
			if (command == List.SELECT_COMMAND || 
				command == setAlarmCommand)
			{
				editAlarm(list);
			}
		}
		ui.close();
		}
	}

	private void editAlarm(List list) 
	{
		int selection;
		selection = list.getSelectedIndex();
		if (selection == -1)
		{
			return;
		}
		// Without a licence only the first two alarms (indices 0 and 1) can be edited.
		if (selection >= 2 && !isLicensed())
		{
			showMessage("Information", "Set Alarm " +
				(selection + 1) + " is not allowed during trial");
			return;
		}
		Alarm alarm = alarms[selection];

// Bound to alarm.duration, whose value tick multiplies by 20 as a sound level; the Vibrate choice
// is bound to alarm.pitch.
Gauge gauge = new Gauge("Alarm Volume", true, 5, 3);
ChoiceGroup group = new ChoiceGroup("Alarm Vibrate", ChoiceGroup.EXCLUSIVE,
	new String[] { "Yes", "No" }, null);

		Item[] items = new Item[7];
DateField timeControl = new DateField(null, DateField.TIME);
items[0] = timeControl;
		TextField text = new TextField(null, "", 8, 
			TextField.ANY);
		items[1] = text;
		ChoiceGroup frequency = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE, 
			Alarm.REPEAT_MODES, null);
		items[2] = frequency;
		StringItem sound = new StringItem("Sound", null);
		items[3] = sound;
items[4] = gauge;
items[5] = group;

		if (6 < items.length)
		{
			items[6] = new StringItem(null, "");
		}
		Command days = new Command("Recur days", Command.SCREEN, 2);
		Command choose = new Command("Choose sound", Command.SCREEN, 3);
		Command[] commands = {days, choose, backCommand};
		Displayable screen = ui.showForm(
			new CommandEvent("Set Alarm", items, commands));
		Command command = null;
		// Each pass reloads the controls from the alarm, waits for one command, then copies the
		// controls back. Every command, including Back, therefore saves the edits.
		while (command != backCommand)
		{
Date timeDate2 = alarm.time;
if (timeDate2 != null){
// only the time of day is shown
long time7 = timeDate2.getTime();
// A time two days and 7:30 past the epoch becomes 7:30 on the epoch day.
time7 %= dayMillis;
timeDate2 = new Date(time7);
}
timeControl.setDate(timeDate2);
			text.setString(alarm.label);
			int oldFrequency = alarm.repeatMode;
			frequency.setSelectedIndex(oldFrequency, true);
			int soundIndex = alarm.volume;
			sound.setText(soundNames[soundIndex]);
gauge.setValue(alarm.duration);
group.setSelectedIndex(alarm.pitch, true);
			boolean[] oldSelection = alarm.repeatDays;
			command = ui.awaitCommand(screen);
alarm.setTime(timeControl.getDate());

alarm.label = text.getString();
alarm.repeatMode = frequency.getSelectedIndex();
alarm.duration = gauge.getValue();
alarm.pitch = group.getSelectedIndex();
			if (command == choose)
			{
				pickSound(alarm);
			}
			// Switching the repeat mode to 2 selects all seven days.
			if (alarm.repeatMode != oldFrequency &&
				alarm.repeatMode == 2)
			{
				for (int i = 0; i < 7; i++)
				{
					alarm.repeatDays[i] = true;
				}
			}
			// The day form writes its flags into oldSelection, which is the alarm's own repeatDays
			// array, so the choice applies in place.
			if (command == days)
			{ 
				if (alarm.repeatMode != 2)
				{
					alarm.repeatMode = 2;
					for (int i = 0; i < 7; i++)
				{
					alarm.repeatDays[i] = true;
				}
				}
				ChoiceGroup dayList = new ChoiceGroup(
					"Days", ChoiceGroup.MULTIPLE, dayNames, null);
				dayList.setSelectedFlags(oldSelection);
				ui.showItems("Recur Days", dayList, backCommand);
				dayList.getSelectedFlags(oldSelection);
			}
		}
		ui.close();
		list.set(selection, alarm.toString(), null);
	}

	/**
	 * Play previews the highlighted sound at level duration*20. Loading a custom file needs a
	 * custom entry to be selected. Each command stores the selection in alarm.volume unless the
	 * trial rule rejects it, and Back returns only after a selection has been stored.
	 */
	private void pickSound(Alarm alarm) 
	{
		int soundIndex = alarm.volume;
		ChoiceGroup toneList = new ChoiceGroup("Sound", 
				ChoiceGroup.EXCLUSIVE, soundNames, null);
		Command play = new Command("Play sound", Command.SCREEN, 3);
		Command custom = new Command("Load custom sound",
			Command.SCREEN, 4);
		Vector commandVector = new Vector();
		commandVector.addElement(play);
		if (hasFileConnection())
		{
			commandVector.addElement(custom);
		}
		commandVector.addElement(backCommand);
		toneList.setSelectedIndex(soundIndex, true);
		Displayable screen = ui.showForm(new CommandEvent(
			"Choose Sound", toneList, commandVector));
		Command command = null;
		do
		{
			command = ui.awaitCommand(screen);
			int toneIndex = toneList.getSelectedIndex();
			Object appliedSound = sounds.elementAt(toneIndex);
			if (command == custom)
			{
				try
				{
					if (!(appliedSound instanceof CustomField))
						throw new Exception("Must select one " +
							"of the custom sounds first");
					FileChooser2.showFileChooser(this,
						(CustomField)appliedSound);
				}
				catch (Exception e)
				{
					showMessage("Information", e.getMessage());
				}
			}
			else if (command == play)
			{
				playSoundIndex(toneIndex, alarm.duration * 20);
			}
			// The check is a substring search in that text, so any sound name found in it passes.
			// A rejected choice skips both storing and leaving.
			if (!isLicensed() && 
				(appliedSound instanceof AudioSound &&
				"tone, chord, warning or alarm".indexOf(
				((AudioSound)appliedSound).name) < 0))
			{
				showMessage("Information", "This sound is not " +
					"allowed during trial, please choose one of " +
					"the following: tone, chord, warning or alarm");
				continue;
			}
			alarm.volume = toneIndex;
			if (command == backCommand)
			{
				ui.close();
				return;
			}
		}
		while (true);
	}

	/**
	 * A result of 0 from computeTickDelay means a new boundary was reached. The canvas is
	 * repainted, and the second call returns the remaining time, capped at maxDelay.
	 */
	private long nextWakeDelay(long maxDelay) 
	{
		long tickDelay = computeTickDelay();
		if (tickDelay == 0) 
		{ 
			canvas.repaint();
			tickDelay = computeTickDelay();
		}
		if (tickDelay < maxDelay)
		{
			maxDelay = tickDelay;
		}
		return maxDelay;
	}

	/**
	 * The interval is 1000 ms when seconds are shown (byte 3 at index 0) and 60000 ms otherwise. A
	 * shorter pollIntervalMs replaces it.
	 */
	private long computeTickDelay() 
	{
		long boundary, now = ClockTime.now();
		boolean showSecondsOption;
		long interval, remaining;
		showSecondsOption = getRecordByte(3) == 0;
		interval = showSecondsOption ? 1000 : 60000;
		if (pollIntervalMs > 0 && pollIntervalMs < interval)
		{
			interval = pollIntervalMs;
		}
		// The next multiple of the interval strictly after now. With now 12,345 and interval 1000
		// it is 13,000: the first call returns 0 and stores that boundary, and the next returns
		// 655.
		boundary = now - now % interval + interval;
		if (boundary != nextBoundary)
		{
			nextBoundary = boundary;
			remaining = 0;
		}
		else
		{
			remaining = boundary - now;
		}
		return remaining;
	}

		/**
		 * Builds the names whose bits are set in recordData[11], in styleNames order. Flags 5 give
		 * Luminesc and Black Magic. Flags 0 are treated as 2, which enables only Classic.
		 */
		public final String[] enabledStyles() 
		{
			Vector enabled = new Vector();
			int flags = recordData[11];
			if (flags == 0)
			{ 
				flags = 2;
			}
			for (int i = 0; i < styleNames.size(); i++)
			{
				if ((flags & (1 << i)) != 0)
				{
					enabled.addElement((String)styleNames.elementAt(i));
				}
			}
			String[] choices = new String[enabled.size()];
			for (int i = 0; i < choices.length; i++)
			{
				choices[i] = (String)enabled.elementAt(i);
			}
			return choices;
		}
}
