/*
 * Drives a MIDlet's screens: ItemSpec requests become Forms, or ready Displayables, with commands,
 * and are shown on a stack of screens. The calling thread then blocks until commandAction stores a
 * command and wakes it. dispatch runs a menu loop: it asks the RecordHandler for a sub-request
 * named by each chosen command's label, falls back to respond, and stops at Back, after which
 * refresh pops to the previous screen. Each stack entry pairs a screen with the help keys gathered
 * while it was built, so Help shows paragraphs for that screen's labels. One controller exists per
 * MIDlet.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public final class DisplayController
implements CommandListener {
	public static final Command okCommand = new Command("OK",
		Command.OK, 1);
	public static final Command backCommand = new Command("Back",
		Command.BACK, 2);
	public static final Command cancelCommand = new Command("Cancel",
		Command.CANCEL, 2);
	private static final Command helpCommand = new Command("Help",
		Command.HELP, 7);
	/**
	 * Never added to a screen; awaitCommand returns it as a marker when a wait ends with no
	 * command.
	 */
	private static final Command timeoutCommand = new Command("Timeout",
		Command.OK, 9);
	/**
	 * Maps each MIDlet to its single controller, filled lazily by getInstance.
	 */
	private static Hashtable instances = new Hashtable();

	private MIDlet midlet;
	/**
	 * Entries are two-element arrays of a screen and the help-key Vector captured with it; the top
	 * entry is the screen on display.
	 */
	private Stack screenStack;
	public RecordHandler handler;

	/**
	 * Written by commandAction on the event thread and consumed by awaitCommand, which sets it
	 * back to null; currentScreen records which screen issued it.
	 */
	private Command pendingCommand;
	private Displayable currentScreen;
	/**
	 * Remembers the command array last installed on each screen so setCommands can remove exactly
	 * those before adding new ones.
	 */
	private Hashtable commandsByScreen = new Hashtable();

	private HelpMap helpText;
	/**
	 * Help keys for the screen being built or restored; null when none of its labels has help
	 * text, which also keeps the Help command off that screen.
	 */
	private Vector helpKeys;

	public static DisplayController getInstance(MIDlet owner) {
		DisplayController instance = (DisplayController) instances.
			get(owner);
		if (instance == null) {
			instances.put(owner, instance = new DisplayController(owner));
		}
		return instance;
	}

	private DisplayController(MIDlet midlet) {
		this.screenStack = new Stack();
		this.midlet = midlet;
		helpText = new HelpMap();
	}

	private Displayable createScreen(ItemSpec spec) {
		String title = spec.label;
		Object value = spec.value;
		Item[] itemArray;
		// Starts a fresh key list; the hint, item labels and command labels then add to it, in
		// that order.
		helpKeys = null;
		addHelpKey(spec.hint);

		Displayable result;
		// A ready Displayable is used as is; otherwise values become Items, e.g. a String array of
		// two entries gives a Form with two StringItems.
		if (value instanceof Displayable) {
			result = (Displayable) value;
		} else {
			if (value instanceof Item[]) {
				itemArray = (Item[]) value;
			} else if (value instanceof Object[]) {
				itemArray = new Item[((Object[]) value).length];
				Object[] values = (Object[]) value;
				for (int i = 0; i < values.length; i++) {
					itemArray[i] = toItem(values[i]);
				}
			} else {
				itemArray = new Item[] { toItem(value) };
			}
			result = new Form(title, itemArray);
			
			// Add any relevant help text to the current screen.
			for (int i = 0; i < itemArray.length; i++)
				addHelpKey(itemArray[i].getLabel());
		}

		setCommands(result, spec.extra);

		return result;
	}

	public final void setCommands(Displayable screen, Object commands) {
		// An Object[] passed in is the very array stored below, and its String entries are
		// replaced in place by Commands.
		Object[] commandArray = toArray(commands);

		// Remove any old commands.
		Object[] oldCommands = (Object[]) commandsByScreen.get(screen);
		if (oldCommands != null) {
			for (int i = 0; i < oldCommands.length; i++) {
				Command c = (Command) oldCommands[i];
				if (c != null) screen.removeCommand(c);
			}
			// Help is removed and re-added last so it appears only when the current helpKeys is
			// non-null.
			screen.removeCommand(helpCommand);
		}

		for (int i = 0; i < commandArray.length; i++) {
			if (commandArray[i] != null) {
				Command c = toCommand(commandArray[i]);
				commandArray[i] = c;
				screen.addCommand(c);
				addHelpKey(c.getLabel());
			}
		}

		if (helpKeys != null) screen.addCommand(helpCommand);

		commandsByScreen.put(screen, commandArray);
	}

	public final Command processRequest(ItemSpec spec) {
		int mode = spec.mode;
		Object work = spec.value;
		Command command = null;

		// A Vector runs each request in turn with the same spec, stopping at the first command
		// other than OK, so a chain of OK dialogs goes on until one is answered otherwise;
		// spec.value is left holding the last element run.
		if (work instanceof Vector) {
			Vector requests = (Vector) work;

			for (int i = 0; i < requests.size(); i++) {
				spec.value = requests.elementAt(i);
				command = processRequest(spec);
				if (command != null && command != okCommand) break;
			}
		} else {
			Displayable screen = createScreen(spec);
			if (screen == null) return null;

			synchronized (this) {
				show(mode, screen);
				
				// If a result is anticipated, wait for it here.
				if ((mode & 4) > 0) {
					command = waitForCommand(screen);
				}
			}

			// Remove the form's items after use.
			if ((mode & 0x80) > 0 && screen instanceof Form) {
				Form form = (Form) screen;
				int size;
				while ((size = form.size()) > 0) {
					form.delete(size - 1);
				}
			}
		}

		return command;
	}

	public final Displayable showScreen(ItemSpec spec) {
		Displayable screen = createScreen(spec);
		show(2, screen);
		return screen;
	}

	public final Command showChoice(String label, Object value, Object commands) {
		ItemSpec spec = new ItemSpec(label, value, commands);
		if (spec.extra == null) spec.extra = okCommand;
		// Mode 6 is bit 2 (push onto the stack) plus bit 4 (wait); refresh then pops the choice
		// and redisplays the screen beneath.
		spec.mode = 6;
		Command result = processRequest(spec);
		refresh();
		return result;
	}

	public final void showAlert(Object value, int timeout) {
		Displayable screen = createScreen(new ItemSpec(null, value, okCommand));

		synchronized (this) {
			show(2, screen);
			// Returns after timeout milliseconds or on a command; a timeout of 0 waits
			// indefinitely, as with Object.wait.
			awaitCommand(screen, timeout);
			refresh();
		}
	}

	public final void run(RecordHandler handler, String command)
	throws Exception {
		// The previous handler is restored even if the request throws, so nested runs with
		// different handlers unwind correctly.
		RecordHandler oldHandler = this.handler;
		try {
			this.handler = handler;
			ItemSpec spec = fetchRequest(command);
			if (spec != null) dispatch(spec);
		} finally {
			this.handler = oldHandler;
		}
	}

	private ItemSpec fetchRequest(String command)
	throws Exception {
		// Request the current menu definition as a dataset.
		ItemSpec spec = new ItemSpec(command);
		handler.handle(spec);
		// A null value means the handler has no request under this name; callers then treat the
		// label as a plain command.
		return spec.value == null ? null : spec;
	}

	private synchronized boolean dispatch(ItemSpec spec)
	throws Exception {
		if (handler == null || spec.label == null) return false;
		boolean setup = true;
		Displayable screen = null;
		Command command = null;
		String commandLabel = null;

		try {
			do {
				if (handler == null) break;

				// Check if the dataset has been updated by external factors.
				if ((spec.mode & 0x100) > 0
					&& screen != null) {
					Object before = spec.value;
					handler.handle(spec);
					if (spec.value != before) spec.mode |= 8;
				}

				// If the dataset must be rebuilt, do it here.
				if ((spec.mode & 8) > 0) setup = true;
				if (setup) {
					screen = createScreen(spec);
					// Passing the spec's mode lets bit 8 replace the current top screen and 0x10
					// clear the stack instead of pushing on top.
					show(2 | spec.mode, screen);
					setup = false;
				}

				command = awaitCommand(screen, spec.timeout);
				// A reply from respond re-enters this loop as a new command, e.g. returning "Save"
				// acts as if a command labelled Save had been chosen; a null reply ends the inner
				// loop and the screen waits again.
				while (command != null
					&& !(commandLabel = command.getLabel()).equals("Back")) {
					boolean dispatched = false;
					spec.command = command;
					spec.text = commandLabel;
					ItemSpec subSpec = null;

					// If the command begins a new request, dispatch it now.
					if (commandLabel != null
						&& (subSpec = fetchRequest(commandLabel)) != null) {
						command = null;
						dispatched = true;

						// If we have just switched screens, don't revert yet.
						if ((subSpec.mode & 8) > 0) {
							spec = subSpec;
						} else {
							dispatch(subSpec);
						}
					}

					// If the command has any internal meaning to the screen,
					// let the owner handle it.
					String reply;
					if (!dispatched && (reply =
						handler.respond(spec)) != null) {
						command = toCommand(reply);
						commandLabel = command.getLabel();
						continue;
					}

					command = null;
				}
			} while (!commandLabel.equals("Back"));
		} catch (Throwable ex) {
			// Any failure, including one from the handler, is reported to the user rather than
			// thrown, naming the menu and command that were active.
			showError("menu: " + spec.label
				+ (spec.text == null ? "" : "\ncommand: " + spec.text) + "\n",
				ex);
		} finally {
			// If the menu has been dismissed, pop to the previous screen.
			if (screen != null) refresh();
		}

		return true;
	}

	public final void refresh() {
		Displayable screen = popScreen();
		if (screen == null) {
			// With the stack empty there is nothing to return to, so a placeholder form is shown.
			processRequest(new ItemSpec(null, "Please wait"));
		} else {
			setDisplay(screen);
		}
	}

	private void show(int mode, Displayable screen) {
		// Mode bits: 0x10 clears the stack, 8 pops the top entry first, and any of 2, 8 or 0x10
		// pushes the new screen.
		if ((mode & 0x10) > 0) screenStack.setSize(0);
		if ((mode & 8) > 0) {
			// popScreen overwrites helpKeys with the entry below, so the keys just gathered for
			// the new screen are saved and put back before the push.
			Vector savedHelp = helpKeys;
			popScreen();
			helpKeys = savedHelp;
		}
		if ((mode & 0x1a) > 0)
			pushState(screen);
		screen.setCommandListener(this);
		setDisplay(screen);
	}

	private void setDisplay(Displayable screen) {
		Display.getDisplay(midlet).setCurrent(screen);
	}

	private synchronized void pushState(Displayable state) {
		Object[] stateArray = new Object[] { state, helpKeys };
		screenStack.push(stateArray);
	}

	/**
	 * Discards the top entry and returns the screen now on top, restoring its help keys; returns
	 * null when the stack is or becomes empty.
	 */
	private synchronized Displayable popScreen() {
		Displayable newState = null;
		helpKeys = null;
		if (!screenStack.empty()) {
			screenStack.pop();
			Object[] stateArray = null;
			if (!screenStack.empty()) {
				stateArray = (Object[]) screenStack.peek();
				newState = (Displayable) stateArray[0];
				helpKeys = (Vector) stateArray[1];
			}
		}
		return newState;
	}

	public final void showError(String context, Throwable ex) {
		Command details = new Command("Details", Command.HELP, 1);
		Command[] answers = new Command[] { DisplayController.backCommand,
			details };
		String message = ex.getMessage();
		// NullPointerException gets the plain title Exception; other classes get their simple name
		// split into words. Choosing Details then shows the exception's toString.
		Command response = showChoice(
			(ex instanceof NullPointerException)
				? "Exception"
				: WordSplitter.splitWords(
					LicenceMidlet.simpleName(ex.getClass())),
			new StringItem(null, context + " "
				+ (message == null ? "" : message)),
			answers);
		if (response == details)
			showChoice(details.getLabel(), ex.toString(), okCommand);
	}

	public final synchronized Command waitForCommand(Displayable screen) {
		return awaitCommand(screen, 0);
	}

	public final synchronized void runMenu(Displayable menu, int timeout)
	throws Exception {
		Command command = awaitCommand(menu, timeout);
		String commandLabel;

		// Go back to menu request after handling result of command.
		if (command != timeoutCommand) {
			// Each pass either dispatches a request named by the label, or asks respond about the
			// current screen under the menu name the registry gives for it; a returned label is
			// tried again until null or Back.
			while ((commandLabel = command.getLabel()) != null) {
				ItemSpec spec;
				if ((spec = fetchRequest(commandLabel)) != null) {
					dispatch(spec);
					return;
				}

				String menuName = BuildInfo.registry.requestFor(currentScreen);
				spec = new ItemSpec(menuName);
				spec.value = currentScreen;
				spec.command = command;
				spec.text = commandLabel;
				commandLabel = handler.respond(spec);
				if (commandLabel == null) return;
				command = toCommand(commandLabel);
				if (command.getLabel().equals("Back")) break;
			}
		}
	}
	
	private Command awaitCommand(Displayable screen, int timeout) {
		// A command that arrived for another screen is dropped so it is not taken as the answer
		// for this one.
		if (screen != null && currentScreen != screen) {
			pendingCommand = null;
			currentScreen = null;
		}
		
		// Wait until command listener is notified of a new event.
		Command result = null;
		try {
			while (pendingCommand == null) {
				// wait(0) has no time limit; waking with no command stored counts as a timeout.
				synchronized (this) { wait(timeout); }
				if (pendingCommand == null) return timeoutCommand;
				// Help opens a nested help screen, whose own wait consumes its command, so this
				// loop then keeps waiting for a command on the original screen.
				if (helpText != null && pendingCommand == helpCommand) {
					showHelp();
					currentScreen = null;
				}
			}
			result = pendingCommand;
			pendingCommand = null;
		} catch (InterruptedException ex) {}

		return result;
	}

	// Listener for the menu's commands.
	public final void commandAction(Command command, Displayable screen) {
		// Stored before notifying so the woken thread finds it; a second command arriving before
		// the waiter reads it replaces the first.
		pendingCommand = command;
		currentScreen = screen;
		synchronized (this) { notify(); }
	}

	// Utility methods.
	private static Item toItem(Object object) {
		if (object instanceof Item) return (Item) object;
		// Any non-Item becomes an unlabelled StringItem of its toString text.
		return new StringItem(null, object.toString());
	}
	
	private static Command toCommand(Object object) {
		if (object instanceof String) {
			// Strings become SCREEN commands of priority 3; other values must already be Commands.
			object = new Command((String) object, Command.SCREEN, 3);
		}
		return (Command) object;
	}

	private static Object[] toArray(Object object) {
		Object[] result;
		if (object instanceof Vector) {
			Vector data = (Vector) object;
			result = new Object[data.size()];
			// A Vector is copied, but an Object[] is returned as the same array, and anything
			// else, null included, is wrapped in a one-element array.
			data.copyInto(result);
		} else if (object instanceof Object[]) {
			result = (Object[]) object;
		} else {
			result = new Object[] { object };
		}
		return result;
	}
	
	// Let application set the "help" text for any item matching "key".
	public final void putHelp(Object key, Object value) {
		helpText.put(key, value);
	}

	private void addHelpKey(Object key) {
		// Only keys that have help text are kept, each once, so helpKeys stays null for a screen
		// with no help.
		if (key != null && helpText != null && helpText.containsKey(key)) {
			if (helpKeys == null) helpKeys = new Vector();
			if (!helpKeys.contains(key)) helpKeys.addElement(key);
		}
	}

	private void showHelp() {
		StringBuffer text = new StringBuffer();
		if (helpKeys != null) {
			for (int i = 0; i < helpKeys.size(); i ++) {
				Object key = helpKeys.elementAt(i);
				String para = helpText.getHelp(key);
				if (para != null) text.append(para + "\n\n");
			}
		}

		// Falls back to the Main Help entry when no key on the screen yields a paragraph.
		if (text.length() == 0) text.append(helpText.getHelp("Main Help"));

		showChoice("Help", text.toString(), backCommand);
	}
}
