// In-memory stand-in for the device's JSR-75 PIM API (javax.microedition.pim); no registry serves it.
package javax.microedition.pim;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One contact list "Contacts" and one event list "Calendar", kept in memory for the life of the VM.
 * Every open of a name returns a new handle on the same items.
 */
public abstract class PIM {

    public static final int CONTACT_LIST = 1;
    public static final int EVENT_LIST = 2;
    public static final int READ_ONLY = 1;
    public static final int READ_WRITE = 3;

    private static PIM instance;

    public static PIM getInstance() {
        if (instance == null) {
            instance = new Memory();
        }
        return instance;
    }

    protected PIM() {
    }

    public abstract PIMList openPIMList(int type, int mode) throws PIMException;

    public abstract PIMList openPIMList(int type, int mode, String name)
            throws PIMException;

    public abstract String[] listPIMLists(int type);

    private static final class Memory extends PIM {

        /** Indexed by list type; the first name of each is the default list. */
        private final String[][] names = {{}, {"Contacts"}, {"Calendar"}};
        /** List name to the Vector of its committed items. */
        private final Hashtable data = new Hashtable();

        public PIMList openPIMList(int type, int mode) throws PIMException {
            return openPIMList(type, mode, listPIMLists(type)[0]);
        }

        public PIMList openPIMList(int type, int mode, String name) throws PIMException {
            String[] known = listPIMLists(type);
            for (int i = 0; i < known.length; i++) {
                if (known[i].equals(name)) {
                    Vector items = (Vector) data.get(name);
                    if (items == null) {
                        items = new Vector();
                        data.put(name, items);
                    }
                    if (type == CONTACT_LIST) {
                        return new ContactList(name, mode, items);
                    }
                    return new EventList(name, mode, items);
                }
            }
            throw new PIMException("No list " + name);
        }

        public String[] listPIMLists(int type) {
            if (type != CONTACT_LIST && type != EVENT_LIST) {
                throw new IllegalArgumentException("List type " + type);
            }
            return names[type];
        }
    }
}
