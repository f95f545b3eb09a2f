/*
 * Registers help texts into helpTexts, inherited from HelpTexts, each under a screen or setting
 * name such as "Alarms" or "Show Date". A static initializer adds the entries, so they exist only
 * once this class has been initialized. Several texts contain "\n" line breaks.
 */
package unnamed;

/**
 * Help texts for the clock's screens and settings.
 */
public class HelpText extends HelpTexts {
	static {
		// Alarm entries: the alarm list first, then the fields for editing one alarm.
		helpTexts.put("Alarms",
		    "Configure alarm times.\n"
		        + "When the preset time is reached, "
		        + "the clock will alert your attention before snoozing for 10 minutes. This  "
		        + "will continue for one hour or until 'stop' is selected.");

		helpTexts.put("Alarm Time", "Enter the time of the required alarm.");
		helpTexts.put("Alarm Message",
		    "In the message box, you can enter the purpose of the alarm. "
		        + "This text will appear on the clock face in relation to the time of the alarm.\n"
		        + "If no text is entered a clock logo will appear on the clock in the correct place.");
		helpTexts.put("Alarm State", "Off: alarm disabled\nOnce: alarm once only\n"
		    + "Recur: alarm will recur according to days selected.");
		helpTexts.put("Recur Days", "If you select the 'recur' function, "
		    + "you can then choose the days on which you want the "
		    + "alarm to go off at the preset time.");

		// Setup entries for configuration, reset to defaults and keypad lock.
		helpTexts.put("Setup", "Setup or change configuration, "
		    + "including display settings.");
		helpTexts.put("Reset to defaults",
		    "Reset all configuration to the initially installed settings.");
		helpTexts.put("Lock",
		    "Locks or unlocks keypad. Once the lock/unlock button is pressed, "
		        + "the '*' button must also be pressed within two seconds for the command to take affect.\n"
		        + "NB. It may not be possible to lock the handset override button (end key, red key etc).");
		// Entries for display style options of the clock face.
		helpTexts.put("Style", "Allow choice of styles.");
		helpTexts.put("View",
		    "Choose between analogue (conventional clock with hands)"
		        + " and digital.");
		helpTexts.put("Show Seconds", "Include seconds hand or not.");
		helpTexts.put("Show Date", "Include day of month or not.");
		helpTexts.put("Show Lunar Phase",
		    "Include an image of the moon as it appears for this date and location.");
		helpTexts.put("Location",
		    "Choose location (Northern or Southern hemisphere) for "
		        + "more accurate display of lunar phase.");
		helpTexts.put("Hour Hand width",
		    "Type in numbers 0-4 to change the hand size. A larger "
		        + "hand may be easier to see for some people.");
		helpTexts.put("Auto Lock on Startup",
		    "Set yes if keypad should be locked automatically on startup.");
		// Sound entries, including vibrate and volume for the alarm.
		helpTexts.put("Choose Sound",
		    "Choose between available sounds. NB. Some handsets may "
		        + "not support all sounds.");
		helpTexts.put("Load custom sound",
		    "Loads a sound from a small audio file if supported by your handset.");
		helpTexts.put("Alarm Vibrate",
		    "Set yes if alarm sound should be accompanied by vibrate. Yes is the recommended setting.");
		helpTexts.put("Alarm Volume", "Alarm volume for first alarm sound, which may get louder. Not all phones support this.");

	}
}
