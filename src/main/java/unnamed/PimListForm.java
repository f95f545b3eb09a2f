/*
 * Extends the book choices with the device's contact lists, placed before "Application", and opens
 * each device list through ContactForm2.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.pim.PIM;

/**
 * Specialize the contacts form to include all the PIMLists.
 */
public final class PimListForm extends ContactsForm {

	public PimListForm(LicenceManager controller, String file) {
		super(controller);
	}
	
	protected final void addNames(Vector names) {
		try {
			PIM p = PIM.getInstance();
			String[] lists = p.listPIMLists(PIM.CONTACT_LIST);
			for (int i=0; i<lists.length; i++) {
				names.addElement(lists[i]);
			}
		} catch (SecurityException se) {
			// ignore
		}
		// If listing is refused with a SecurityException, only "Application" is offered.
		super.addNames(names);
	}

	protected final RecordManager createPage(String opt) {
		RecordManager p;
		if (opt.equals("Application")) {
			p = super.createPage(opt);
		} else {
			p = new ContactForm2(opt);
		}
		return p;
	}
}
