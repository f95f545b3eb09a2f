package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;

/** Help texts keyed by item name or command label.
getHelp(object) returns null or a message prefixed with "{key}: "
*/
public class HelpMap extends Hashtable {
	public HelpMap() {
		put("Main Help", "Main application menu.");
		put("Licence", "License the application.");
		put("Uninstall Licence", "Remove the software licence from this phone, to re-use on another.");
	}
	/** object : item name or Command or null */
	public final String getHelp(Object object) {
		// Commands are looked up by their label, so a command and an item with the same name share
		// one text.
		if (object instanceof Command) {
			object = ((Command) object).getLabel();
		}
		String help = (String) get(object);
		if (help != null) {
			// Prefix uses the looked-up key, e.g. "Licence: License the application.".
			help = object + ": " + help;
		}
		return help;
	}
}
