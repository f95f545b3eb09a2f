/*
 * Lists contact records from a selectable phone book. onSearchChanged builds the list of book
 * names, picks the remembered one or the first, and opens it as the record store; getSubtitle
 * writes the "name|search" string that onSearchChanged reads back. Choosing a contact builds a
 * Call screen from its numbers, and handleCommand dials the chosen number through a tel: request.
 * The Settings screen switches books, reopening the store and reloading the list.
 */
package unnamed;

import java.util.Vector;

import app.AppInfo;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

public class ContactsForm extends RecordListScreen {

	private String[] names;
	private ChoiceGroup callChoice;
	private ChoiceGroup settingsChoice;
	private String currentName;
	private LicenceManager controller;

	/**
	 * initialize contacts form.
	 */
	public ContactsForm(LicenceManager controller) {
		super(controller, "Contacts");
		this.controller = controller;
		addCommand("Settings", null, new Command[]{ScreenController.okCommand, ScreenController.cancelCommand});
		addCommand("View", "Call", new Object[]{"Call", ScreenController.backCommand});
		commandMap.remove("Delete ALL");
	}

	/**
	 * param has the form "name|selection", as written by getSubtitle. A malformed value is ignored
	 * and the first phone book opens.
	 */
	public final void onSearchChanged(String param) {
		String last = "";
		try {
			if (param != null) {
				// Example: "Work|bob" opens "Work" and sets the search to "bob"; with no bar,
				// indexOf gives -1 and substring throws, so the catch leaves last empty and the
				// search unchanged.
				int bar = param.indexOf('|');
				last = param.substring(0,bar);
				param = param.substring(bar+1);
				setSearchText(param);
			}
		} catch (Exception ex) {}
		Vector opts = new Vector();
		addNames(opts);
		names = new String[opts.size()];
		opts.copyInto(names);
		// An empty saved name falls back to the first book; with no books openName gets "" and
		// leaves the store as it is.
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
		RecordManager page = null;
		if (opt.length() > 0) {
			ui.runRequest(new AppInfo(null, "Opening "+opt));
			page = createPage(opt);
			setStore(page);
		}
		currentName = opt;
	}
	
	protected RecordManager createPage(String opt) {
		RecordManager page;
		BlockRecordStore writer = new BlockRecordStore(controller.getHost(), "Application", (byte) 1);
		page = new RecordManager(writer, new ContactForm(), Integer.MAX_VALUE);
		return page;
	}

	public final String getSubtitle() {
		return currentName+'|'+getSearchText();
	}

	protected final void addCommands(Vector top) {
		super.addCommands(top);
		// Switching books is offered only when there is more than one name.
		if (names.length > 1) {
			addCommandIfExists(top, "Settings");
		}
	}

	public final String handleCommand(AppInfo c) {
		String name = c.title;
		String result = null;
		// Labels and titles are compared by reference against literals, so only the identical
		// constant strings match.
		if (((c.label == "Call Now") || 
				c.label == "Call") && 
				callChoice != null && 
				callChoice.getSelectedIndex() != -1) {
			String calling = callChoice.getString(callChoice.getSelectedIndex());
			// Cleared so that a later Call command needs a new summary from prepareScreen.
			callChoice = null;
			// Skips the colon and the character after it, so "Mobile: 555" gives "555".
			String number = calling.substring(calling.indexOf(':')+2);
			controller.platformRequest("tel:"+number, true);
			if (c.label == "Call Now") {
				result = "Back";
			}
		} else if (name == "Settings" && c.label == "OK") {
			// get selection, reset if it was different
			if (settingsChoice != null) {
				String opt = settingsChoice.getString(settingsChoice.getSelectedIndex());
				if (!opt.equals(currentName)) {
					settingsChoice = null; // force reopen
					openName(opt);
					// Queues a reload of the list from the newly set store.
					scheduleLoad();
				}
			}
			result = "Back";
		} else if (c.command == List.SELECT_COMMAND) {
			result = "Call";
		} else {
			result = super.handleCommand(c);
		}
		return result;
	}

	public final void prepareScreen(AppInfo c) {
		String name = c.title;
		if (name == "Call") {
			callChoice = ((ContactForm)getHelper()).buildSummary(getSelectedItems());
			int count = callChoice.size();
			// With no number only a message and Back are shown; one number is preselected so Call
			// dials it with no choice; several numbers need the Call Now choice.
			if (count == 0) {
				c.data="No number";
				c.extra=ScreenController.backCommand;
			} else if (count == 1) {
				callChoice.setSelectedIndex(0, true);							
			} else {
				c.data=callChoice;
				c.extra=new Object[]{"Call Now",ScreenController.backCommand};
			}
		} else if (name == "Settings") {
			// show the available phone books, selecting the current one
			Vector options = new Vector();
			String[] opts = this.names;
			settingsChoice = new ChoiceGroup("Phone Book", LicenceManager.globalMode, opts, null);
			int sel = 0;
			// Defaults to the first book when currentName is not among the names.
			for (int i=0; i<opts.length; i++) {
				if (opts[i].equals(currentName)) {
					sel = i;
					break;
				}
			}
			settingsChoice.setSelectedIndex(sel, true);
			options.addElement(settingsChoice);
			Object[] objs = new Object[options.size()];
			options.copyInto(objs);
			c.data = objs;
			c.extra = ScreenController.okCommand;
		} else {
			super.prepareScreen(c);
		}
	}
}
