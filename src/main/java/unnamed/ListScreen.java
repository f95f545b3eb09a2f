/*
 * Wraps an implicit List with a Back command that dismisses it. show and clearItems need list,
 * which dismiss sets to null before switching screens and calling the onDismiss hook, so a
 * dismissed screen needs a new List before reuse.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import uk.co.zenleza.midp.AbstractMIDlet;

public class ListScreen implements CommandListener {
	public Command backCommand = new Command("Back", Command.BACK, 1);
	public AbstractMIDlet midlet;
	public List list;

	public ListScreen(AbstractMIDlet midlet, String title) {
		this.midlet = midlet;
		this.list = new List(title, List.IMPLICIT);
	}

	public void onDismiss() {
	}

	public void show() {
		list.addCommand(backCommand);
		list.setCommandListener(this);
		midlet.showScreen(list);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == backCommand) {
			dismiss();
		}
	}

	public void dismiss() {
		list = null;
		midlet.showScreen(null);
		onDismiss();
	}

	public void clearItems() {
		// Deletes from the last index down so earlier indices stay valid.
		for (int i = list.size() - 1; i >= 0; i--) {
			list.delete(i);
		}
	}
}
