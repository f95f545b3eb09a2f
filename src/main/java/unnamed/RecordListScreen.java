/*
 * Shows the records of a RecordManager as a List and drives the view, new, edit, copy, paste,
 * delete and search screens for them. The List rows and the records Vector are filled in step, so
 * row i always stands for the record id at index i. prepareScreen builds each screen and fills
 * items, which handleCommand then saves when OK arrives. Loading runs on a worker thread started
 * by scheduleLoad; replacing or clearing worker tells a running load to stop. When the codec has a
 * sort field, repositionRecord renumbers the stored positions, and the list is reloaded
 * afterwards.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import app.AppInfo;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordFilter;

public class RecordListScreen extends ScreenBase implements Runnable {

    /**
     * Command-to-label map
     */
    protected Hashtable commandMap = new Hashtable();

    /**
     * Label-to-command-key map
     */
    private Hashtable labelToKey = new Hashtable();

    /**
     * Record ids in list row order; kept in step with list by every insert, append and removal.
     */
    private Vector records;
    private List list;
    /**
     * Enumeration that run drains; set to null once it runs out, which ends the load loop.
     */
    private Enumeration recordEnum;
    private boolean loading;
    /**
     * While true, addCommands offers Refresh; run clears it because a full reload makes the list
     * current.
     */
    private boolean needsRefresh = false;
    /**
     * Newest load thread. Setting it to null, as Cancel and close do, makes a running load stop at
     * its next check.
     */
    private Thread worker;
    /**
     * Record id the view, edit and delete screens act on; run also reselects its row after a
     * reload.
     */
    private Object selectedRecord;
    /**
     * Record id saved by Copy; Paste reads its items from the store, so the paste reflects the
     * record as stored at that moment.
     */
    private Object clipboard;
    private RecordManager store;
    private FormRecordCodec helper;
    private RecordComparator comparator;
    private RecordFilter filter;
    private PropertyMap settings;
    private boolean flagUnused = false;
    private String searchText = "";
    private int displayMode;
    /**
     * Value returned by store.open(); 0 means the store is not open, and the bit of value 2
     * enables the write commands in addCommands.
     */
    private int storeFlags = 0;
    /**
     * Items of the record being shown or edited, shared between prepareScreen, which fills them,
     * and handleCommand, which saves them.
     */
    private Item[] items;

    // Search screen
    private TextField searchField;

    /**
     * Every command is registered with a null name, so its label is the key itself. Copy, Paste
     * and Filter are not registered here, so addCommandIfExists leaves them out unless they are
     * added with addCommand.
     */
    public RecordListScreen(LicenceManager manager, String title) {
        super(manager, title);

        records = new Vector();

        // Define this screen's keys and associated action labels.
        addCommand("Search", null, new Object[]{"Search", ScreenController.backCommand});
        addCommand("View", null, new Object[]{ScreenController.backCommand});
        addCommand("New", null, new Object[]{ScreenController.okCommand, ScreenController.cancelCommand});
        addCommand("Edit", null, new Object[]{ScreenController.okCommand, ScreenController.cancelCommand});
        addCommand("Delete", null, new Object[]{"Delete Now", ScreenController.cancelCommand});
        addCommand("Delete ALL", null, new Object[]{"Delete ALL Now", ScreenController.cancelCommand});
        addCommand("Refresh", null, null);
    }

    public void onSearchChanged(String s) {
        // Empty
    }

    public String getSubtitle() {
        return null;
    }

    /**
     * Clearing worker stops a running load; resetting storeFlags to 0 makes the next prepareScreen
     * reopen the store.
     */
    public final void close() {
        worker = null;

        if (store != null) {
            store.close();
            storeFlags = 0;
        }
    }

    /**
     * The previous store is closed before it is replaced; open then reads the codec and settings
     * of the new one.
     */
    public final void setStore(RecordManager _store) {
        if (store != null) {
            store.close();
            storeFlags = 0;
        }

        store = _store;
        open();
    }

    private void open() {
        if (store != null) {
            storeFlags = store.open();
            helper = store.getConverter();
            settings = store.getSettings();
        }
    }

    public final void setSearchText(String s) {
        // Trimmed text is also saved under "filter" in the settings so the Filter screen can offer
        // it again. Blank text removes the filter, so every record is loaded.
        s = s.trim();
        searchText = s;

        if (searchText != null && settings != null) {
            settings.setValue("filter", s);
        }

        if (searchText.length() == 0) {
            filter = null;
        } else {
            filter = new SubstringFilter(searchText);
        }
    }

    public final String getSearchText() {
        return searchText;
    }

    public final void setComparator(RecordComparator _comparator) {
        comparator = _comparator;
    }

    /**
     * Builds the command set from the current state. Back is always first; the write commands need
     * the store's write bit, and most of them also need at least one record.
     */
    protected void addCommands(Vector v) {
        // The back key is always available.
        v.addElement(ScreenController.backCommand);
        // Search any time there are records to search
        if (records.size() > 0 || filter != null) {
            addCommandIfExists(v, "Search");
        }
        // View any time there are records
        if (records.size() > 0) {
            addCommandIfExists(v, "View");
        }

        // If in write mode, allow editing and new entries
        if ((storeFlags & 2) > 0) {
            addCommandIfExists(v, "New");
            // Edit if there are records to edit
            if (records.size() > 0) {
                addCommandIfExists(v, "Edit");
                addCommandIfExists(v, "Copy");
                if (clipboard != null) {
                    addCommandIfExists(v, "Paste");
                }
                // Delete if there are records to delete
                addCommandIfExists(v, "Delete");
                addCommandIfExists(v, "Delete ALL");
            }
        }

        if (needsRefresh) {
            addCommandIfExists(v, "Refresh");
        }
    }

    protected void addCommandIfExists(Vector v, String key) {
        if (commandMap.containsKey(key)) {
            v.addElement(getCommandItem(key));
        }
    }

    /**
     * Returns the registered name, or the key itself when the name is null or the key is unknown.
     */
    private Object getCommandItem(String key) {
        Object result = key;
        NamedValues ce;

        if ((ce = (NamedValues) commandMap.get(key)) != null) {
            if ((result = ce.name) == null) {
                result = key;
            }
        }

        return result;
    }

    /**
     * Command objects give their label; any other value gives its string form.
     */
    private String getCommandLabel(String key) {
        Object cmd;

        if ((cmd = getCommandItem(key)) == null) {
            return null;
        }

        if (cmd instanceof Command) {
            return ((Command) cmd).getLabel();
        }

        return cmd.toString();
    }

    /**
     * Appends the search text, e.g. title "Notes" with search "ann" gives "Notes '..ann..'".
     */
    private String buildTitle() {
        StringBuffer t = new StringBuffer(super.getTitle());

        if (searchText.length() > 0) {
            t.append(" '..").append(searchText).append("..'");
        }

        return t.toString();
    }

    private static List createList(String title) {
        return new List(title, List.IMPLICIT);
    }

    public String handleCommand(AppInfo info) {
        // Labels and titles are compared with ==, so matching depends on the same String instances
        // (literals or the keys given to addCommand) arriving in info. n is the selected row, or
        // -1 without a list.
        String result = null;
        String screenTitle = info.title;
        String cmd = info.label;
        int n = -1;

        if (list != null) {
            n = list.getSelectedIndex();
        }

        if (info.command == List.SELECT_COMMAND) {
            return null;
        }

        if (cmd == "Cancel") {
            // User pressed Cancel: if not loading, return to previous screen; else stop loading
            if (worker == null) {
                return "Back";
            } else {
                worker = null;
                return null;
            }
        }


        if (info.command == List.SELECT_COMMAND) {
            result = "View";
        } else if (cmd == getCommandLabel("Copy")) {
            // Copy displayed record item to clipboard.
            clipboard = getRecord(n);
            refreshList();
        } else if ((screenTitle == getCommandLabel("New") && cmd == "OK")
                || (clipboard != null && cmd == getCommandLabel("Paste"))) {
            // New item.
            boolean previouslyCopied = (cmd == getCommandLabel("Paste"));
            int sortCol = helper.getSortField();

            // Positions are 1-based and rows 0-based, so n + 2 puts the pasted record just below
            // the selected row; e.g. with row 3 selected it gets position 5.
            if (previouslyCopied) {
                // Pasted record item from clipboard
                items = store.readItems(clipboard, helper);

                // If sorting by one of its columns, set the pasted record's sort position.
                if (sortCol != -1) {
                    RecordItem ri = (RecordItem) items[sortCol];
                    ri.setPosition(n + 2);
                }
            }

            // Add new item to the store.
            Object newRecord = store.addRecord(helper, items);

            // Sort the new item into the sort order if an appropriate column is set.
            boolean retrieve = false;
            // When repositioning rewrote records, the whole list is reloaded; otherwise the new
            // row is placed locally.
            if (sortCol != -1) {
                // Sort by a column.
                retrieve = repositionRecord(newRecord, sortCol);
            }
            if (retrieve) {
                scheduleLoad();
            } else {
                // The new record goes right after the selected row. With 5 rows and row 4
                // selected, n becomes 5, so the record is appended and n is set to -1, which makes
                // updateListRow append the row.
                n++;
                if (n >= list.size()) {
                    records.addElement(newRecord);
                    n = -1;
                } else {
                    records.insertElementAt(newRecord, n);
                    // An empty row is inserted at n and updateListRow then sets its title, keeping
                    // the rows aligned with records.
                    list.insert(n, "", null);
                }
                int row = updateListRow(n, list, store, helper, newRecord);

                list.setSelectedIndex(row, true);
                needsRefresh = true;
                refreshList();
            }
            // Remembered so that a reload selects the new record.
            selectedRecord = newRecord;

            // A paste stays on the list; New returns from its form.
            if (!previouslyCopied) {
                result = "Back";
            }
        } else if (screenTitle == getCommandLabel("Edit") && cmd == "OK") {
            // Save items back to store.
            int sortCol = 0;
            boolean refresh = false;
            // The stored position is read before updateRecord overwrites it, so the comparison
            // detects whether the user changed the order.
            if ((sortCol = helper.getSortField()) != -1) {
                RecordItem oldSort = (RecordItem) store.getItem(selectedRecord, sortCol);
                RecordItem newSort = (RecordItem) items[sortCol];
                refresh = oldSort.getPosition() != newSort.getPosition();
            }
            // Update record
            store.updateRecord(selectedRecord, helper, items);
            // Change the position of this record if user changed its order.
            if (refresh) {
                repositionRecord(selectedRecord, sortCol);
            }

            if (refresh) {
                scheduleLoad();
            } else {
                // Row & title modified: update row label.
                updateListRow(list.getSelectedIndex(), list, store, helper, selectedRecord);
                // Flag list update required.
                needsRefresh = true;
                refreshList();
            }

            // Return from edit screen.
            result = "Back";
        } else if (screenTitle == getCommandLabel("Delete")) {
            if (cmd == getCommandLabel("Delete Now")) {
                // Repositioning with no target renumbers the remaining records to close the gap,
                // and the list is reloaded; without a sort field the row and its record id are
                // removed at the same index.
                store.deleteRecord(selectedRecord);

                int sortCol = 0;
                if ((sortCol = helper.getSortField()) != -1) {
                    repositionRecord(null, sortCol);
                    scheduleLoad();
                } else {
                    list.delete(n);
                    records.removeElementAt(n);
                    refreshList();
                }
            }
            result = "Back";
        } else if (screenTitle == getCommandLabel("Delete ALL")) {
            if (cmd == "Delete ALL Now") {
                store.deleteAll();
                scheduleLoad();
            }
            result = "Back";
        } else if (cmd == "Search") {
            if (screenTitle != "Filter") {
                result = "Filter";
            } else {
                setSearchText(searchField.getString().toLowerCase());
                list.setTitle(buildTitle());
                scheduleLoad();
                result = "Back";
                searchField = null;
            }
        } else if (cmd == "Refresh") {
            scheduleLoad();
        } else {
            result = super.handleCommand(info);
        }

        return result;
    }

    public void prepareScreen(AppInfo info) {
        String screenTitle = info.title;
        int n = -1;

        // storeFlags is 0 after close, so returning to this screen reopens the store.
        if (storeFlags == 0) {
            showStatus("Opening " + getTitle());
            open();
        }
        if (list != null) {
            n = list.getSelectedIndex();
        }


        // The search field starts with the last text saved in the settings.
        if (screenTitle == getCommandLabel("Filter")) {
            String txt = settings.getValue("filter");
            if (txt == null) {
                txt = "";
            }
            searchField = new TextField("Search", txt, 20, TextField.ANY);
            info.data = new Object[]{
                        searchField,
                        "Enter search text" + ", or set blank for all records.",
                        " Only records containing this text will be shown."
                    };

            info.extra = getCommandData("Search");
        } else if (screenTitle == getCommandLabel("Search") && list == null) {
            // Apply filter and create the list.
            setSearchText(searchField.getString().toLowerCase());
            list = createList(buildTitle());
            info.data = list;
            // 8 matches the value run passes to ui.pushScreen for the list.
            info.mode = 8;

            Vector cmds = new Vector();
            addCommands(cmds);
            info.extra = cmds;
            info.backCommand = null;
            scheduleLoad();
            searchField = null;
        } else if (screenTitle == "(Main Menu)") {
            // Create the list if not previously created
            if (list == null) {
                list = createList(buildTitle());
                info.data = list;
                Vector cmds = new Vector();
                addCommands(cmds);
                info.extra = cmds;
                info.backCommand = null;
                scheduleLoad();
            } else {
                info.data = list;
                list.deleteAll();
                info.extra = ScreenController.cancelCommand;
                scheduleLoad();
            }
        } else if (screenTitle == getCommandLabel("New")) {
            // Default items for a new record.
            items = helper.decodeItems(null);
            int sortCol;
            if ((sortCol = helper.getSortField()) != -1) {
                RecordItem ri = (RecordItem) items[sortCol];
                ri.setPosition(n + 2);
            }
            Form form = createForm(screenTitle, items);

            // Free space is shown only when the store reports a positive size.
            int size = store.getSizeAvailable();
            if (size > 0) {
                form.append(new StringItem("Available size", " " + size));
            }

            info.data = form;
            info.mode |= 0x400;
            info.extra = getCommandData(screenTitle);
        } else if (screenTitle == getCommandLabel("View")) {
            // The view shows string copies of the items, so the screen cannot change the stored
            // values.
            selectedRecord = getRecord(n);
            loadItems();

            if (items != null) {
                info.data = FormRecordCodec.copyAsStringItems(items);
                info.extra = getCommandData(screenTitle);
            }
        } else if (screenTitle == getCommandLabel("Edit")) {
            selectedRecord = getRecord(n);

            if (selectedRecord != null) {
                items = store.readItems(selectedRecord, helper);
                Form form = createForm(screenTitle, items);

                int size = store.getSizeAvailable();
                if (size > 0) {
                    form.append(new StringItem("Available size", "" + size));
                }

                info.data = form;
                info.mode |= 0x400;
                info.extra = getCommandData(screenTitle);
            }
        } else if (screenTitle == getCommandLabel("Delete")) {
            // The record is shown before deletion; selectedRecord is what handleCommand deletes on
            // "Delete Now".
            selectedRecord = getRecord(n);

            if (selectedRecord != null) {
                loadItems();
                info.data = FormRecordCodec.copyAsStringItems(items);
                selectedRecord = getRecord(n);
                info.extra = getCommandData(screenTitle);
                info.note = "";
            }
        } else if (screenTitle == getCommandLabel("Delete ALL")) {
            info.data = new Item[]{
                        new StringItem(null, "This will delete ALL")
                    };

            info.extra = getCommandData(screenTitle);
        } else {
            super.prepareScreen(info);
        }
    }

    /**
     * Maps a screen title back to its command key through labelToKey and returns that command's
     * screen commands, e.g. "Delete" gives {"Delete Now", cancel}.
     */
    private Object getCommandData(String screenTitle) {
        Object result = null;
        String cmd = (String) labelToKey.get(screenTitle);
        NamedValues ce;

        if ((ce = (NamedValues) commandMap.get(cmd)) != null) {
            result = ce.values;
        }

        return result;
    }

    protected final FormRecordCodec getHelper() {
        return helper;
    }

    private Form createForm(String title, Item[] items) {
        return new Form(title, items);
    }

    /**
     * Any index outside records, including -1 for no selection, gives null instead of an
     * exception.
     */
    private Object getRecord(int index) {
        try {
            return records.elementAt(index);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Besides returning the items, sets selectedRecord and items for the selected row.
     */
    protected final Item[] getSelectedItems() {
        if (list == null) {
            return null;
        }
        int n = list.getSelectedIndex();
        if (n == -1) {
            return null;
        }
        selectedRecord = getRecord(n);

        loadItems();

        return items;
    }

    private void loadItems() {
        items = store.readItems(selectedRecord, helper);
    }

    /**
     * The label is stored in labelToKey so getCommandData can resolve a screen title back to its
     * key.
     */
    protected final String addCommand(String cmd, Object command, Object[] screenCommands) {
        commandMap.put(cmd, new NamedValues((String) command, screenCommands));
        String label = getCommandLabel(cmd);
        labelToKey.put(label, cmd);
        return label;
    }

    public final void setDisplayMode(int val) {
        // Mode 0 picks the small font size, 2 the large one, and any other value the medium one.
        displayMode = val;
        int fontSize = Font.SIZE_MEDIUM;
        int fontType = Font.FACE_SYSTEM;

        if (displayMode == 0) {
            fontSize = Font.SIZE_SMALL;
        }

        if (displayMode == 2) {
            fontSize = Font.SIZE_LARGE;
        }

        Font.getFont(fontType, Font.STYLE_PLAIN, fontSize);
    }

    public final int getDisplayMode() {
        return displayMode;
    }

    /**
     * Renumbers the positions held in the given sort field of all records, keeping the given
     * record at its requested position where possible. Returns true if any record was rewritten.
     */
    private boolean repositionRecord(Object recordID, int sortField) {
        boolean rewritten = false;
        Object newPos = null;
        String recordToSelect = null;
        int oldPos = -1;

        try {
            RecordItem item;

            // Keeps the target's current position and its string form, which is used to find it
            // during the enumeration.
            if (recordID != null) {
                item = (RecordItem) store.getItem(recordID, sortField);
                oldPos = item.getPosition();
                recordToSelect = recordID.toString();
            }

            // Enumerates all records, unfiltered, ordered by the sort field, so newOrder counts
            // positions 1, 2, 3 in that order.
            FieldRecordComparator fieldComparison = new FieldRecordComparator(helper);
            fieldComparison.setFieldIndex(sortField);
            Vector deferredRecords = new Vector();
            int newOrder = 1;
            store.setWriteMode(2);
            Enumeration e = store.enumerate(null, fieldComparison);

            while (e.hasMoreElements()) {
                Object otherID = e.nextElement();
                boolean updateRequired = false;
                item = (RecordItem) store.getItem(otherID, sortField);
                int rowOrder = item.getPosition();

                // The target keeps its position when it lies in 1 to list.size(); otherwise it
                // takes the running number.
                if (recordID != null && otherID.toString().equals(recordToSelect)) {
                    // The record being added or updated: only renumber it if its position is
                    // out of the list's range.
                    if (rowOrder <= list.size()) {
                        if (rowOrder <= 0) {
                            updateRequired = true;
                        }
                    } else {
                        updateRequired = true;
                    }
                } else {
                    // Records whose position is -1 are set aside and numbered after all others.
                    if (rowOrder == -1) {
                        // Records without a position are appended below.
                        deferredRecords.addElement(otherID);
                        continue;
                    }
                    // Leave room for the record at its old position.
                    if (rowOrder == oldPos && newOrder == oldPos) {
                        newOrder++;
                    }

                    if (rowOrder == oldPos || rowOrder != newOrder) {
                        updateRequired = true;
                    }
                }

                if (updateRequired) {
                    // Update the record order.
                    Item[] items = store.readItems(otherID, helper);
                    item = (RecordItem) items[sortField];
                    item.setPosition(newOrder);
                    store.updateRecord(otherID, helper, items);
                    rewritten = true;
                }
                // The list row for next record will be 1 higher.
                newOrder++;
            }

            // Append all records with undetermined sort order to END of record set.
            for (int i = 0; i < deferredRecords.size(); i++) {
                Object otherID = deferredRecords.elementAt(i);
                Item[] items = store.readItems(otherID, helper);
                item = (RecordItem) items[sortField];
                item.setPosition(newOrder);
                store.updateRecord(otherID, helper, items);
                rewritten = true;
                newOrder++;
            }
            // On an exception the error is shown and the count of rewrites done so far decides the
            // return value.
            store.setWriteMode(1);
        } catch (Exception ex) {
            ui.showException("reorder " + getTitle(), ex);
        }

        return rewritten;
    }

    /**
     * Shares the lock with run's opening block; a newer thread replaces worker, so an older one
     * either returns at once or stops at its next check.
     */
    protected final synchronized void scheduleLoad() {
        loading = true;
        worker = new Thread(this);
        worker.start();
    }

    /**
     * The loading flag is consumed once, by the newest worker, under the lock scheduleLoad holds.
     * A thread replaced before it began leaves the flag to the newer one. Without a list there is
     * nothing to fill.
     */
    public void run() {
        synchronized (this) {
            if (!loading || list == null || Thread.currentThread() != worker) {
                // Nothing to load, or a newer load has taken over
                if (Thread.currentThread() == worker) {
                    worker = null;
                }
                return;
            }
            loading = false;
        }
        boolean listShown = false;

        try {
            // A full reload makes the list current, so Refresh is withdrawn.
            needsRefresh = false;
            String statusMessage = "Loading " + getTitle();

            if (searchText.trim().length() > 0) {
                statusMessage = "Searching for " + searchText;
            }

            // With a store, the status item comes from the store and a Cancel command is added.
            if (store != null) {
                showStatus(statusMessage);
            } else {
                ui.showWaitMessage(statusMessage);
            }

            // Both the rows and the ids are cleared together to keep them aligned.
            records.setSize(0);
            list.deleteAll();

            if (store != null) {
                recordEnum = store.enumerate(filter, comparator);
            }

            // Ends when the enumeration runs out (recordEnum set to null) or when worker is
            // cleared by Cancel or close.
            while (recordEnum != null && worker != null) {
                if (Thread.currentThread() != worker) // Process has been halted.
                {
                    // Returns without clearing worker, which now belongs to the newer thread; the
                    // finally block still runs.
                    return;
                }

                if (recordEnum.hasMoreElements()) {
                    try {
                        Object recordID = recordEnum.nextElement();

                        int rowIndex = updateListRow(-1, list, store, helper, recordID);

                        // Without a comparator the list is shown after its first row so rows
                        // appear while loading; a sorted list is shown only in the finally block.
                        if (records.size() == 0 && comparator == null) {
                            listShown = true;
                            refreshList();
                            ui.pushScreen(8, list);
                        }

                        records.addElement(recordID);

                        // Row 0 is selected first; a later row holding selectedRecord then takes
                        // over, so a reload returns to the previous selection.
                        if (rowIndex == 0 || (selectedRecord != null && selectedRecord.equals(recordID))) {
                            list.setSelectedIndex(rowIndex, true);
                        }
                    } catch (Exception e) {
                        // A record that fails is skipped and loading goes on.
                        e.printStackTrace();
                    }
                } else {
                    recordEnum = null;
                }
            }

            // Only a filtered load with no matches shows the dialog, for 2000 ms.
            if (records.size() == 0 && filter != null) {
                ui.showDialog("0 records found", null, 2000);
            }
        } catch (Throwable t) {
            ui.showException("load " + getTitle(), t);
        } finally {
            list.setTitle(buildTitle());
            refreshList();

            // Pushes the list here unless it was already pushed during loading.
            if (!listShown) {
                ui.pushScreen(8, list);
            }
        }

        worker = null;
    }

    private void showStatus(String message) {
        Item it = null;

        String text = null;
        // Uses the store's item when it gives one; otherwise plain text.
        if (store != null) {
            it = store.makeItem(message);
        }

        if (it == null) {
            text = message;
        }
        ui.showWait(text, it, null);
        ScreenController.addCancelCommand();
    }

    private void refreshList() {
        Vector v = new Vector();
        addCommands(v);
        ui.setScreenCommands(list, v, null, null, null);
    }

    /**
     * Labels a row with the text of the record's column -1 item, or "Unknown" when it is empty.
     * Row -1 appends a row; the return value is the row used.
     */
    private static int updateListRow(int row, List list, RecordManager store,
            FormRecordCodec helper, Object recordID) {
        Item column0 = store.getItem(recordID, -1);
        String title = FormRecordCodec.itemText(column0);

        if (title.length() == 0) {
            title = "Unknown";
        }

        if (row == -1) {
            row = list.append(title, null);
        } else {
            list.set(row, title, null);
        }

        return row;
    }
}
