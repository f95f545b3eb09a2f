// In-memory stand-in for the device's JSR-75 PIM API (javax.microedition.pim); no registry serves it.
package javax.microedition.pim;

import java.util.Vector;

/**
 * Supports UID (117), NAME as a string array of NAME_FAMILY and NAME_GIVEN, and TEL with the
 * attributes HOME (8), MOBILE (16) and WORK (512).
 */
public class ContactList extends PIMList {

    private static final int UID = 117;

    ContactList(String name, int mode, Vector data) {
        super(name, mode, data,
                new int[] {UID, Contact.NAME, Contact.TEL},
                new int[] {PIMItem.STRING, PIMItem.STRING_ARRAY, PIMItem.STRING},
                new String[] {"UID", "Name", "Tel"},
                UID, Contact.TEL, new int[] {8, 16, 512}, new String[] {"Home", "Mobile", "Work"},
                new String[] {"Family", "Given"});
    }

    /** Uncommitted until commit() is called. */
    public Contact createContact() {
        return new Contact(this);
    }

    public void removeContact(Contact contact) throws PIMException {
        remove(contact);
    }
}
