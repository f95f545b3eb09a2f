/*
 * Contact form whose five default text fields are a name and four phone numbers. It builds a
 * choice-group summary from the fields chosen by index and leaves out empty ones. Every instance
 * made with the no-argument constructor shares the same default items.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

public final class ContactForm extends FormRecordCodec {

    private static Item[] defaultItems = new Item[5];
    private Vector fieldIndexes;

    static {
        defaultItems[0] = createTextField("Name", false);
        defaultItems[1] = createTextField("Tel", true);
        defaultItems[2] = createTextField("Home", true);
        defaultItems[3] = createTextField("Work", true);
        defaultItems[4] = createTextField("Mobile", true);
    }

    public ContactForm() {
        this(defaultItems, null);
    }

    public ContactForm(Item[] items, Vector indexes) {
        super(items);
        // Only the shared defaults get a built index list of 1 to 4, so their summary covers the
        // phone fields and leaves out Name. Any other items array uses the caller's indexes as
        // given.
        if (items == defaultItems) {
            indexes = new Vector();
            for (int i = 1; i <= 4; i++) {
                indexes.addElement(new Integer(i));
            }
        }
        this.fieldIndexes = indexes;
    }

    public static Item createTextField(String label,
            boolean isPhone) {
        int constraints = 0;
        if (isPhone) {
            constraints = TextField.PHONENUMBER;
        }
        // Fields hold at most 32 characters. Phone fields get the PHONENUMBER constraint and the
        // others get none.
        return new TextField(label, "",
                32, constraints);
    }

    /**
     * Each stored index picks an entry from items, so items must be longer than the largest index.
     * Lines read as "label: text", and the choice type comes from LicenceManager.globalMode.
     */
    public final ChoiceGroup buildSummary(Item[] items) {
        ChoiceGroup summary = new ChoiceGroup(null, LicenceManager.globalMode);
        for (int i = 0; i < fieldIndexes.size(); ++i) {
            int index = ((Integer) fieldIndexes.elementAt(i)).intValue();
            Item item = items[index];
            String str = itemText(item);
            if (str.length() > 0) {
                String label = item.getLabel();
                summary.append(label + ": " + str, null);
            }
        }
        return summary;
    }

}
