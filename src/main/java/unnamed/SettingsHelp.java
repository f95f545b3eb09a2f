/*
 * Registers settings help texts with the given controller, each keyed by a screen or command
 * label.
 */
package unnamed;

public final class SettingsHelp extends HelpMap {
	/**
	 * Static and writing only to the passed controller, so it adds nothing to a SettingsHelp
	 * instance; an instance holds just the three entries from the HelpMap constructor.
	 */
	public static void addHelpTexts(DisplayController dc) {
		//---------------------------------------------------------- Alarm
		dc.putHelp("Alarms","Configure alarm times.\nWhen the preset time is reached, the clock will alert your attention before snoozing for 10 minutes. This  will continue for one hour or until 'stop' is selected.");
		// The leading blank lines and the Alarm Time, Alarm Message and Alarm State headings are
		// all part of one string, so its layout is set entirely by the newlines inside it.
		dc.putHelp("Set Alarm","\n\nAlarm Time:\nEnter the time of the required alarm.\n\nAlarm Message:\nIn the message box, you can enter the purpose of the alarm. This text will appear on the clock face in relation to the time of the alarm.\nIf no text is entered a clock logo will appear on the clock in the correct place.\n\nAlarm State:\nOff: alarm disabled\nOnce: alarm once only\nRecur: alarm will recur according to days selected.");
		dc.putHelp("Recur Days","If you select the 'recur' function, you can then choose the days on which you want the alarm to go off at the preset time.");
		dc.putHelp("Setup","Setup or change configuration, including display settings.");
		dc.putHelp("Reset to defaults","Reset all configuration to the initially installed settings.");
		// The two seconds, ten minutes, one hour and hand widths 0-4 in these texts are plain
		// words tied to no constant, so they change only by editing the strings themselves.
		dc.putHelp("Lock","Locks or unlocks keypad. Once the lock/unlock button is pressed, the '*' button must also be pressed within two seconds for the command to take affect.\nNB. It may not be possible to lock the handset override button (end key, red key etc).");
		dc.putHelp("Style","Allow choice of styles.");
		dc.putHelp("View","Choose between analogue (conventional clock with hands) and digital.");
		dc.putHelp("Show Seconds","Include seconds hand or not.");
		dc.putHelp("Show Date","Include day of month or not.");
		dc.putHelp("Show Lunar Phase","Include an image of the moon as it appears for this date and location.");
		dc.putHelp("Location","Choose location (Northern or Southern hemisphere) for more accurate display of lunar phase.");
		dc.putHelp("Hour Hand width","Type in numbers 0-4 to change the hand size. A larger hand may be easier to see for some people.");
		dc.putHelp("Auto Lock on Startup","Set yes if keypad should be locked automatically on startup.");
		// Entries are set in this order; if putHelp stores by key, a repeated key would replace
		// the text put earlier.
		dc.putHelp("Choose Sound","Choose between available sounds. NB. Some handsets may not support all sounds.");
		dc.putHelp("Load custom sound","Loads a sound from a small audio file if supported by your handset.");
		dc.putHelp("Alarm Vibrate","Set yes if alarm sound should be accompanied by vibrate. Yes is the recommended setting.");
		dc.putHelp("Alarm Volume","Alarm volume for first alarm sound, which may get louder. Not all phones support this.");
	}
}
