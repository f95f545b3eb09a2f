package unnamed;

import javax.microedition.lcdui.Command;

/**
 * The help table of ScreenController: help texts by item name or command label.
 */
public class HelpTable extends HelpMap {

	/**
	 * Returns {label, text} for the key, or null if there is no text. A Command is looked up by its
	 * label.
	 */
	public String[] lookup(Object key) {
		if (key instanceof Command) {
			key = ((Command) key).getLabel();
		}
		Object text = get(key);
		if (text == null) {
			return null;
		}
		return new String[] { key.toString(), text.toString() };
	}
}
