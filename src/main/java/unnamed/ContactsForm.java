package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

public class ContactsForm extends CallScreen {

	private String[] names;
	private ChoiceGroup callChoice;
	private ChoiceGroup settingsChoice;
	private String currentName;
	private AppScreen controller;

	/**
	 * initialize contacts form.
	 */
	public ContactsForm(AppScreen controller) {
		super(controller, "Contacts");
		this.controller = controller;
		// The Settings menu has OK and Cancel; View opens on Call.
		addMenu("Settings", null, new Command[]{Commands.okCommand, Commands.cancelCommand});
		addMenu("View", "Call", new Object[]{"Call", Commands.backCommand});
		menu.remove("Delete ALL");
	}

	/**
	 * param has the form "name|selection", as written by serialize. A malformed value is ignored
	 * and the first phone book opens.
	 */
	public final void load(String param) {
		String last = "";
		try {
			if (param != null) {
				int space = param.indexOf('|');
				String url = param.substring(0,space);
				last = url;
				param = param.substring(space+1);
				restoreState(param);
			}
		} catch (Exception ex) {}
		Vector opts = new Vector();
		addNames(opts);
		names = new String[opts.size()];
		opts.copyInto(names);
		if (last.length() == 0 && names.length > 0) {
			last = names[0];
		}
		openName(last);
	}

	/**
	 * Add candidate contacts form names to list.  Subclass
	 * can override to add more choices.
	 * @param vec	vector to add choices
	 */
	protected void addNames(Vector vec) {
		vec.addElement("Application");		
	}
	
	private void openName(String opt) {
		PimSource page = null;
		// An empty name shows no page but still becomes currentName.
		if (opt.length() > 0) {
			Logger.log(new CommandEvent(null, "Opening "+opt));
			page = createPage(opt);
			show(page);
		}
		currentName = opt;
	}
	
	protected PimSource createPage(String opt) {
		PimSource page;
		PackedRecordStore writer = new PackedRecordStore(controller.getStorage(), "Application", (byte) 1);
		page = new ContactPage(writer, new ContactForm(), Integer.MAX_VALUE);
		return page;
	}

	public final String serialize() {
		return currentName+'|'+getSelection();
	}

	protected final void addMenuItems(Vector top) {
		super.addMenuItems(top);
		// Settings is offered only when there is more than one phone book to choose.
		if (names.length > 1) {
			addOption(top, "Settings");
		}
	}

	public final String handleCommand(CommandEvent c) {
		String name = c.name;
		String result = null;
		// Labels are compared by reference, so they must be the same string literals.
		if (((c.label == "Call Now") || 
				c.label == "Call") && 
				callChoice != null && 
				callChoice.getSelectedIndex() != -1) {
			String calling = callChoice.getString(callChoice.getSelectedIndex());
			// Cleared so a repeated command does not dial again.
			callChoice = null;
			// The number follows ": " in the entry: "Home: 123" gives "123".
			String number = calling.substring(calling.indexOf(':')+2);
			controller.dial("tel:"+number, true);
			if (c.label == "Call Now") {
				result = "Back";
			}
		} else if (name == "Settings" && c.label == "OK") {
			// get selection, reset if it was different
			if (settingsChoice != null) {
				String opt = settingsChoice.getString(settingsChoice.getSelectedIndex());
				// Reopens only when a different phone book is chosen.
				if (!opt.equals(currentName)) {
					settingsChoice = null; // force reopen
					openName(opt);
					reload();
				}
			}
			result = "Back";
		} else if (c.commandType == List.SELECT_COMMAND) {
			result = "Call";
		} else {
			result = super.handleCommand(c);
		}
		return result;
	}

	public final void prepareCommand(CommandEvent c) {
		String name = c.name;
		if (name == "Call") {
			callChoice = ((ContactForm)getForm()).buildSummary(getItems());
			int count = callChoice.size();
			if (count == 0) {
				c.content="No number";
				c.options=Commands.backCommand;
			} else if (count == 1) {
				// A single number is preselected so the Call command finds a selection without a
				// prompt.
				callChoice.setSelectedIndex(0, true);							
			} else {
				c.content=callChoice;
				c.options=new Object[]{"Call Now",Commands.backCommand};
			}
		} else if (name == "Settings") {
			// show the available phone books, selecting the current one
			Vector options = new Vector();
			String[] opts = this.names;
			settingsChoice = new ChoiceGroup("Phone Book", AppScreen.choiceType, opts, null);
			int sel = 0;
			for (int i=0; i<opts.length; i++) {
				if (opts[i].equals(currentName)) {
					sel = i;
					break;
				}
			}
			// Falls back to the first entry when currentName is not listed.
			settingsChoice.setSelectedIndex(sel, true);
			options.addElement(settingsChoice);
			Object[] objs = new Object[options.size()];
			options.copyInto(objs);
			c.content = objs;
			c.options = Commands.okCommand;
		} else {
			super.prepareCommand(c);
		}
	}
}
