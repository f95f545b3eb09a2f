/*
 * Lists contacts from a BlockRecordStore named "Application", using RecordManager with a
 * ContactForm helper, and dials a chosen number. prepareScreen builds the "Call" choice of numbers
 * from the selected items, and handleCommand later reads that same phoneChoice, so placing a call
 * needs prepareScreen to run first. The "Settings" screen offers the phone book names. Titles and
 * labels are matched with ==, so they must be the same string constants.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.List;

import app.AppInfo;

public final class ContactsMenu extends RecordListScreen {
	private ChoiceGroup phoneChoice;
	private LicenceManager app;
	private String selectedName;
	private String[] names;
	private ChoiceGroup settingsChoice;

	public ContactsMenu(LicenceManager app) {
		super(app, "Contacts");
		this.app = app;
		addCommand("View", "Call", new Object[]{"Call", ScreenController.backCommand});
		commandMap.remove("Delete ALL");
	}

	/**
	 * storeName has the form name|search, as built by getSubtitle; for example, "Application|smi"
	 * selects Application with search text "smi". Without a '|' the substring call throws, the
	 * exception is swallowed, and the name falls back to the first entry.
	 */
	public final void onSearchChanged(String storeName) {
		String name = "";
		if (storeName != null) {
			try {
				int index = storeName.indexOf('|');
				name = storeName.substring(0, index);
				setSearchText(storeName.substring(index + 1));
			} catch (Exception e) {
			}
		}
		Vector storeNames = new Vector();
		storeNames.addElement("Application");
		int count = storeNames.size();
		this.names = new String[count];
		storeNames.copyInto(this.names);
		if ((name.length() == 0) && (count > 0)) {
			name = this.names[0];
		}
		if (name.length() > 0) {
			this.ui.runRequest(new AppInfo(null, new StringBuffer().append("Opening ").append(name).toString()));
			// The store opened is always "Application", whatever name was selected.
			BlockRecordStore recordStore = new BlockRecordStore(this.app.getHost(), "Application", (byte) 1);
			setStore(new RecordManager(recordStore, new ContactForm(), Integer.MAX_VALUE));
		}
		this.selectedName = name;
	}

	public final String getSubtitle() {
		return new StringBuffer().append(this.selectedName).append('|').append(getSearchText()).toString();
	}

	protected final void addCommands(Vector commands) {
		super.addCommands(commands);
	}

	public final String handleCommand(AppInfo commandEvent) {
		String prevTitle = commandEvent.title;
		String nextTitle = null;
		if (((commandEvent.label == "Call Now") || (commandEvent.label == "Call")) && (this.phoneChoice != null) && (this.phoneChoice.getSelectedIndex() != -1)) {
			String phoneName = this.phoneChoice.getString(this.phoneChoice.getSelectedIndex());
			// Cleared so that a later call needs a fresh choice from prepareScreen.
			this.phoneChoice = null;
			// Skips the colon and the one character after it, so "Home: 123" dials "123".
			String phone = phoneName.substring(phoneName.indexOf(':') + 2);
			this.app.platformRequest(new StringBuffer().append("tel:").append(phone).toString(), true);
			if (commandEvent.label == "Call Now") {
				nextTitle = "Back";
			}
		} else if ((prevTitle == "Settings") && (commandEvent.label == "OK")) {
			nextTitle = "Back";
		} else if (commandEvent.command == List.SELECT_COMMAND) {
			nextTitle = "Call";
		} else {
			nextTitle = super.handleCommand(commandEvent);
		}
		return nextTitle;
	}

	public final void prepareScreen(AppInfo commandEvent) {
		String title = commandEvent.title;
		if (title == "Call") {
			this.phoneChoice = ((ContactForm) getHelper()).buildSummary(getSelectedItems());
			int len = this.phoneChoice.size();
			// With no numbers only a message and Back are shown. A single number is preselected
			// and no choice is shown. Several numbers show the choice with Call Now and Back.
			if (len == 0) {
				commandEvent.data = "No number";
				commandEvent.extra = ScreenController.backCommand;
			} else if (len == 1) {
				this.phoneChoice.setSelectedIndex(0, true);
			} else {
				commandEvent.data = this.phoneChoice;
				commandEvent.extra = new Object[]{"Call Now", ScreenController.backCommand};
			}
		} else if (title == "Settings") {
			Vector items = new Vector();
			String[] names = this.names;
			this.settingsChoice = new ChoiceGroup("Phone Book", LicenceManager.globalMode, names, null);
			int index = 0;
			// Preselects the entry equal to selectedName, or the first entry if none matches.
			for (int n = 0; n < names.length; n++) {
				if (names[n].equals(this.selectedName)) {
					index = n;
					break;
				}
			}
			this.settingsChoice.setSelectedIndex(index, true);
			items.addElement(this.settingsChoice);
			Object[] contents = new Object[items.size()];
			items.copyInto(contents);
			commandEvent.data = contents;
			commandEvent.extra = ScreenController.okCommand;
		} else {
			super.prepareScreen(commandEvent);
		}
	}
}
