package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

/**
 * Extra objects (the help keys) kept per screen, in one table shared by all instances.
 */
public class DisplayableExtras {

	private static Hashtable lists = new Hashtable();

	/**
	 * Returns the list of the screen, or null if it has none.
	 */
	public Vector getList(Displayable screen) {
		return screen == null ? null : (Vector) lists.get(screen);
	}

	public Vector ensureList(Displayable screen) {
		Vector list = (Vector) lists.get(screen);
		if (list == null) {
			list = new Vector();
			lists.put(screen, list);
		}
		return list;
	}

	/**
	 * Drops the list of a screen that is no longer shown.
	 */
	public static void release(Displayable screen) {
		lists.remove(screen);
	}
}
