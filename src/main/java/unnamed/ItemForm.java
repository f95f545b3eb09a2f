/*
 * Shows a set of items on one form and forwards every non-help command, together with the form and
 * its items, to a FormActionHandler. The constructor appends the items, adds the commands and
 * registers itself as listener before showing the form, so the form is complete when it appears.
 * With autoShow set, each handled command clears the items, and a false result from the handler
 * also calls showScreen(null).
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;

import uk.co.zenleza.midp.AbstractMIDlet;

/**
 * A form which contains one or more items. The items are passed to the
 * handler when a command is activated. If autoShow is set, the form is shown
 * on creation and cleared and dismissed after a command.
 */

public class ItemForm extends Form implements CommandListener {
	private static Command clearCommand = new Command("Clear", Command.CANCEL, 1);
	private AbstractMIDlet midlet;
	private Item[] items;
	private FormActionHandler handler;
	public boolean autoShow; // if autoShow is false, this form will not be shown automatically

	public ItemForm(AbstractMIDlet midlet, String title, Item[] items,
	    FormActionHandler handler, Object /* Command, Command[] or Vector */commands,
	    boolean autoShow) {
		super(title);
		this.midlet = midlet;
		this.handler = handler;
		this.items = items;
		this.autoShow = autoShow;
		for (int i = 0; i < items.length; i++) {
			append(items[i]);
		}
		addCommands(commands);
		setCommandListener(this);
		if (this.autoShow) {
			this.midlet.showScreen(this);
		}
	}

	/**
	 * Adds a single command, or each command of a Command[] or Vector.
	 */

	private void addCommands(Object commands) {
		// null adds nothing; a Command[] is first turned into a Vector, and any other non-null
		// object is cast to Vector.
		if (commands != null) {
			if (commands instanceof Command)
				addCommand((Command)commands);
			else {
				if (commands instanceof Command[])
					commands = AbstractMIDlet.toVector((Command[])commands);
				for (int i = 0; i < ((Vector)commands).size(); i++) {
					addCommand((Command)((Vector)commands).elementAt(i));
				}
			}
		}
	}

	/**
	 * Clears all items attached to the form.
	 */

	public void clearItems() {
		int size;
		// Deletes from the last index so the remaining indices stay valid.
		while ((size = size()) > 0) {
			delete(size - 1);
		}
	}

	/**
	 * CommandListener method to handle commands activated.
	 */
	public void commandAction(Command command, Displayable d) {
		// The help command goes to showHelp and never reaches the handler.
		if (command == AbstractMIDlet.helpCommand) {
			midlet.showHelp();
		} else {
			boolean handled = handler.handleCommand(this, items, command);
			if (autoShow) {
				if (!handled)
					midlet.showScreen(null);
				clearItems();
			}
		}
	}
}
