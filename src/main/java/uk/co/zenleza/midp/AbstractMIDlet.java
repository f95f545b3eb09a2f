/*
 * Supplies a base MIDlet that keeps a 100-byte licence record in its own record store, runs a
 * state machine on a background thread, and shows blocking dialogs built from shared commands.
 * startApp loads or creates the licence bytes through prepareEngineerData, queues any licence
 * notice, builds the main screen and starts the runner thread. The runner's loop calls
 * processState whenever busyCount is zero. Most user commands only set the state field; the runner
 * thread then shows the matching dialog and waits in showBlockingDialog until commandAction or
 * handleCommand clears the dialog field. pauseApp and destroyApp scramble and save the licence
 * bytes and close every store opened through openStore.
 */
package uk.co.zenleza.midp;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import unnamed.WordSplitter;
import unnamed.InfoScreen;
import unnamed.CodeVerifier;
import unnamed.ItemForm;
import unnamed.Log;
import unnamed.HelpTexts;
import unnamed.FormActionHandler;

/**
 * Base class for MIDlets with licensing, record store and dialog support.
 */
public abstract class AbstractMIDlet extends MIDlet implements CommandListener, FormActionHandler, Runnable {

    /**
     * Starts at 2, and the static initializer below lowers it to 1 when the microedition.platform
     * property contains a particular vendor name; nothing in this class reads it.
     */
    public static int platformVariant = 2;
    
    /**
     * dispatchCommand and removeCommand match commands by label text, not identity, so any Command
     * labelled "Exit" leads to the exit state.
     */
    private static final Command exitCommand = new Command("Exit", Command.BACK, 3);
    private static final Command aboutCommand = new Command("About", Command.HELP, 9);
    private static final Command debugCommand = new Command("Debug", Command.HELP, 8);
    
    /**
     * okCommand and acceptCommand share the label "OK" but are separate objects. commandAction
     * treats okCommand as "use the list selection", while showBlockingDialog puts acceptCommand
     * first in every dialog and confirm tests for it by identity.
     */
    public static final Command okCommand = new Command("OK", Command.OK, 1);
    public static final Command acceptCommand = new Command("OK", Command.OK, 1);
    public static final Command yesCommand = new Command("Yes", Command.OK, 1);
    /**
     * This is the extra choice confirm adds; any command other than acceptCommand, including this
     * one, counts as a refusal.
     */
    public static final Command noCommand = new Command("No", Command.CANCEL, 1);
    
    public static final Command backCommand = new Command("Back", Command.BACK, 2);
    public static final Command helpCommand = new Command("Help", Command.HELP, 7);
    
    /**
     * licenceCommand is offered from the main menu while unlicensed or within 7 days of expiry,
     * and also from the uninstall screen.
     */
    private static final Command licenceCommand = new Command("Licence", Command.SCREEN, 5);
    private static final Command uninstallLicenceCommand = new Command("Uninstall Licence", Command.SCREEN, 5);
    
    public static final Command resetCommand = new Command("Reset to defaults", Command.SCREEN, 6);
    public static final Command setupCommand = new Command("Setup", Command.SCREEN, 2);
    
    /**
     * Only unlockCommand is added by this class, in showMainMenu while locked; dispatchCommand
     * returns false for both labels.
     */
    public static final Command lockCommand = new Command("Lock", Command.SCREEN, 1);
    public static final Command unlockCommand = new Command("Unlock", Command.SCREEN, 1);
    
    /**
     * Built once by createMainScreen in startApp and reused across pauses unless restart or a
     * reset sets it to null; addCommand and removeCommand fall back to it when commandList is
     * null.
     */
    public Displayable mainScreen;    
        
    //image cache
    private static Hashtable imageCache = new Hashtable();
    
    //screen history
    private Stack screenStack = new Stack();
    private Displayable currentScreen;
    /**
     * Non-null only while a blocking dialog is waiting. commandAction and handleCommand compare
     * the event source against it to tell dialog commands apart, then clear it to release the
     * waiting thread.
     */
    private ItemForm dialog;
    /**
     * Written by the UI event thread before it clears dialog, then returned by showBlockingDialog;
     * it stays null if the wait ended by interruption.
     */
    private Command selectedCommand;
    
    //RecordStore Management
    public Hashtable recordStores = new Hashtable();
    /**
     * Derived from the runtime class name via getClassName, so each subclass gets its own store
     * names; engineerStoreName is that name plus engineerSuffix.
     */
    public String recordStoreName = getClassName() + " RS";
    
    public String engineerSuffix = "ERS";
    public String engineerStoreName = getClassName() + engineerSuffix;
        
    /**
     * Holds the 100-byte licence record described above prepareEngineerData. It is null until
     * startApp runs, and saveEngineerData does nothing while it is null.
     */
    private byte[] engineerData;  //used for licence keys etc...
    
    /**
     * When set, menu commands are list entries identified by label instead of Commands on
     * mainScreen, and OK or SELECT reads the chosen entry from it.
     */
    public Choice commandList;
    public Vector pendingCommands = new Vector();
    
    /**
     * While true, destroyApp(false) refuses to exit and the main menu shows Unlock instead of
     * Exit.
     */
    private boolean locked = false;
    
    //engineerMode key handling
    private static String secretCode = "*1111#";
    /**
     * Static, so progress through the key sequence is shared by every instance; it counts how many
     * characters of secretCode have matched so far.
     */
    private static int codeIndex = 0;
    /**
     * Caches getDeviceCode; 0 means not yet computed, and showUninstallDialog resets it after
     * writing a new device id.
     */
    private int cachedCode;
    
    //command history from last screen
    public Vector currentCommands = new Vector();    
    
    public HelpTexts helpProvider;
    
    //messages shown when the MIDlet is idle
    public Vector pendingMessages;
    
    /**
     * The licence end day minus today's day number. It is recomputed in startApp and by
     * writeLicenceDays, and is negative after the end day.
     */
    private int daysLeft;

    static {
        // Runs once per class load; a missing property leaves platformVariant at 2.
        String pType = System.getProperty("microedition.platform");
        if (pType != null) {
            pType = pType.toLowerCase();
            if (pType.indexOf("sonyericsson") > -1) {
                platformVariant = 1;
            }
        }
    }
    
    public AbstractMIDlet() {
        helpProvider = new HelpTexts();
    }

    /*
     * Set when pauseApp has been called
     */
    private boolean paused;
    /**
     * The thread currently allowed to run the state loop; starting a new thread or setting this to
     * null makes any older loop exit at its next check.
     */
    private Thread runner;
       
    /**
     * A conditional destroy is refused while locked. Otherwise the licence record is saved and all
     * stores are closed before runner is cleared, which stops the run loop.
     */
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        if (!unconditional && locked) throw new MIDletStateChangeException();
        shutdownStorage();
        runner = null;
    }
        
    public void shutdownStorage() {
        // Each step has its own catch, so a failure while saving the licence record or in
        // onShutdown still lets the stores close.
        try { saveEngineerData(); } catch (Exception ewt) { ewt.printStackTrace(); }
        try { onShutdown(); } catch (Exception ext) { ext.printStackTrace(); }
        closeAllStores();
    }
    
    /**
     * Scrambles the unused tail of the engineer data and writes it
     * to the engineer store.
     */
    private void saveEngineerData() throws Exception {
        // Bytes from 40 upward lie outside the documented layout and are overwritten with random
        // noise before each save: odd random values become their low byte, even ones become zero.
        if (engineerData != null) {
            //randomize a number of bytes from offset 40 on
            Random r = new Random();
            int t;
            // The step is the absolute random value modulo 8, so i advances by 0 to 7, and a step
            // of 0 makes the next pass overwrite the same byte. For example, t = -13 writes 0xF3,
            // then t becomes 13 and i advances by 5.
            for (int i=40;i < engineerData.length;i += t % 8) {
                t = r.nextInt();
                int tag = t;
                if (tag % 2 == 0) tag = 0; //even values are written as zero
                engineerData[i] = (byte) tag;
                if (t < 0) t = -t;
            }
            // Always written to record 1, the same record startApp reads back. writeRecord
            // silently skips the write if the engineer store is not in recordStores.
            writeRecord(engineerStoreName,1,engineerData);
            Log.logBytes("Engineer data to RS",engineerData);
        }
    }
    
    public void onInit() throws Exception {}
    public void onShutdown() throws Exception {}
    
    /**
     * Opens the named store and attaches it to the application by 
     * storing it in a cache that can be retrieved using
     * getStore()
     */
    public RecordStore openStore(String storeName,boolean force) throws RecordStoreException {
        // With force true the store is created if absent. The handle is cached by name so
        // readRecord, writeRecord and closeStore can find it.
        RecordStore rs = RecordStore.openRecordStore(storeName,force);
        recordStores.put(storeName,rs);
        return rs;
    }
    
    /**
     * Unlike writeRecord, a store missing from the cache is an error here rather than a silent
     * no-op.
     */
    public byte[] readRecord(String storeName,int index) throws RecordStoreException {
        RecordStore rs = getStore(storeName);
        if (rs == null) throw new RecordStoreNotOpenException(storeName + " not yet open");
        return rs.getRecord(index);
    }
    
    public void writeRecord(String storeName,int index,byte[] data) throws RecordStoreException {
        RecordStore rs = getStore(storeName);
        if (rs != null) {
            // Record IDs are issued in sequence, so one-byte placeholder records are appended
            // until the requested index exists. For an empty store and index 1, the next ID is 1,
            // one placeholder is added, and setRecord then overwrites record 1. A store that is
            // not cached is skipped.
            try {
                while (rs.getNextRecordID() <= index) rs.addRecord(new byte[1],0,1);  //add empty records
                rs.setRecord(index,data,0,data.length);
            } catch (RecordStoreException rse) { throw rse; }
        }
    }
    
    /**
     * Called when the user resets all settings to their defaults.
     */
    public void onReset() {}
    
    public RecordStore getStore(String name) {
        return (RecordStore) recordStores.get(name);
    }
    
    public void closeAllStores() {
        // Closes every store opened through openStore, including the engineer store.
        Enumeration storeNames = recordStores.keys();
        while (storeNames.hasMoreElements()) {
            closeStore((String) storeNames.nextElement());
        }
    }
    
    /**
     * Close errors are ignored and the name is removed from the cache either way, so a later
     * getStore returns null.
     */
    public void closeStore(String name) {
        RecordStore rs = getStore(name);
        if (rs != null) {
            try { rs.closeRecordStore(); } catch (Exception ext) {}
            recordStores.remove(name);
        }
    }
    
    public void startApp() throws MIDletStateChangeException {
        // Raising busyCount keeps a running state loop from calling processState while the licence
        // record and screen are rebuilt; it is lowered again at the end. A fresh pendingMessages
        // list is made on every start, so notices queued before a pause are dropped.
        busyCount++;
        pendingMessages = new Vector();
        
        //load the engineer data
        byte[] data = null;
        // Either failure leaves data null, which makes prepareEngineerData build a fresh record,
        // so a missing or unreadable store starts a new trial instead of stopping startup.
        try {
            //attempt to load the data
            RecordStore rs = openStore(engineerStoreName,true);
            try {
                data = rs.getRecord(1);
            } catch (RecordStoreException rse) {
                //no record yet
            }
        } catch (RecordStoreException rse) {
            //store could not be opened
        }
        
        // prepareEngineerData also assigns engineerData itself, so getEngineerData already works
        // inside it and in the checks that follow.
        engineerData = prepareEngineerData(data);
        
        //Are we still valid ?
        daysLeft = (int) readLong(engineerData,29,2) - (int) (System.currentTimeMillis() / (3600*24*1000));
        
        String extra = null;
        // daysLeft has just been computed as the stored 16-bit end day minus days since the epoch;
        // an end day of 20010 with today at 20000 gives 10. At 0 or below, the notice depends on
        // the 3-day grace in isTrialExpired. Under 7 days it counts down, and otherwise it only
        // warns when unlicensed.
        if (daysLeft <= 0) {
            if (!isTrialExpired()) {
                extra = "You must enter a licence key to continue using this application.";
            } else { 
                extra = "This application will not work until you have entered your licence key."; 
            }
        } else if (daysLeft < 7) {
            extra = "This application will stop working in " + daysLeft + " day" + (daysLeft == 1?".":"s.");
        } else if (!isLicensed()) {
            extra = getUnlicensedMessage();
        }
        
        if (extra != null) {
            // The notice is only queued here; the runner shows it once idle, with the shop and
            // phone code text appended.
            addMessage("Information",(extra + buildLicenceMessage()));
        }

        // Keeping an existing mainScreen means a plain resume after pause reuses the same screen
        // and its commands.
        if (mainScreen == null) {
            mainScreen = createMainScreen();
            mainScreen.setCommandListener(this);
        }
        

        // The new runner replaces any previous one, so the old thread's loop ends at its next
        // runner check.
        paused = false;
        runner = new Thread(this);
        runner.start();

        busyCount--;
    }
    
    /* ========
     * Business Logic implementation for licencing
     * ======== */
    
    //help to create an idle state for this MIDlet
    public int state = 1;
    /**
     * startApp holds this above zero while it works, and run calls processState only when it is
     * exactly zero.
     */
    public int busyCount = 0;
    
    public boolean isIdle() {
        return (busyCount == 0);
    }
    
    public final int getDaysLeft() { return daysLeft; }
    
    public final boolean isTrialExpired() {
        // Byte 35 is read as a signed byte, so only flag values 1 to 127 count as licensed.
        // Without the flag the app expires 93 days after the build date, whatever the stored end
        // day. In every case it is expired once daysLeft reaches -3, three days after the end day.
        boolean isLinuxRCSVersion = (getEngineerData()[35] > 0);
        
        if (!isLinuxRCSVersion) {
            if (System.currentTimeMillis() > InfoScreen.getBuildDate().getTime() + ((1000l*60*60*24)*93)) 
                return true;     
        }
        return ((daysLeft + 3) <= 0);
    }

    public final boolean isLicensed() {
        boolean licensed = (getEngineerData()[35] > 0);
        // The non-short-circuit & still calls isTrialExpired when the flag is clear; the result
        // equals that of &&.
        return (licensed & !isTrialExpired());
    }
    
    public String getUnlicensedMessage() {
        return "This application is not yet licenced. Functionality may be restricted.";
    }

    /**
     * Appended to every startup notice; it ends with the phone code, the same value the licence
     * dialog displays.
     */
    private String buildLicenceMessage() {
        return "\nPlease use the Licence command to enter your licence key.\n" +
            "Licences can be obtained from " + getShopUrl() + "." +
            "\nYou can then request your licence key by submitting your Phone Code:"
            + getPhoneCode() + ".";
    }
    
    /**
     * The URL for obtaining licences
     */
    public String getShopUrl() {
        return "http://vendor.example/shop.html";        
    }
    
    /*
     * Engineer data layout (100 bytes)
     * -----------------------------------------
     * 0      magic byte 118
     * 1-2    version
     * 3-10   creation time
     * 16-19  device id
     * 20-27  time the last message was shown
     * 29-30  licence end day
     * 31-34  uninstall code
     * 35     licensed flag
     * -----------------------------------------
     */
    
    public byte[] prepareEngineerData(byte[] data) {
        // A null input creates a version 2 record with magic byte, version, creation time, an end
        // day from getLicenceLimit and a random device id. With the default limit of
        // Integer.MAX_VALUE, writeLicenceDays stores only the low two bytes, 0xFFFF, so the end
        // day becomes day 65535.
        int base;
        
        if (data == null) {
            
            //create new
            data = new byte[100];

            writeLong(118,data,0,1);

            //current version
            writeLong(2,data,1,2);
            
            writeLong(System.currentTimeMillis(),data,3,8);
            
            writeLicenceDays(getLicenceLimit(),data);
            
            writeDeviceId(data);
            
        } else {

            //upgrade older layouts
            if (((int) readLong(data, 0, 1)) != 118) {
                // Data without the magic byte is treated as version 0, and so is a version above
                // 2. Each later version step then runs in turn, ending at version 2.
                base = 0;
            } else {
                    base = (int) readLong(data, 1, 2);
                    if (base > 2) base = 0;
            }
            for (;base < 2;base++) {
                switch (base) {
                case 0 :
                    // Version 0 data had no 3-byte header, so everything is shifted up three bytes
                    // (arraycopy handles the overlap). The magic byte is then written and the end
                    // day set to day 0, which makes daysLeft far negative.
                    System.arraycopy(data,0,data,3,data.length-3);
                    writeLong(118, data, 0, 1);
                    writeLong(0, data, 29, 2);
                    break;
                case 1 :
                    //clear out new records
                    writeLong(0,data,32,8);
                    // These two writes zero bytes 31 to 39, including the licensed flag. The flag
                    // is then set back to 1 only when the daysLeft field already exceeds
                    // getLicenceLimit(), which with the default limit never happens.
                    writeLong(0,data,31,4);  //clear the uninstall code
                    int licensedBefore = 0;
                    if (daysLeft > getLicenceLimit()) licensedBefore = 1;
                    writeLong(licensedBefore,data,35,1);
                }   
            }
            //set the version
            writeLong(2,data,1,2);
        }
        // Assigning the field here as well as returning it lets runEngineerCommand rebuild the
        // record with one call.
        this.engineerData = data;
        return data;
    }
    
    public byte[] getEngineerData() {
        return engineerData;
    }
    
    public int getLicenceLimit() { return Integer.MAX_VALUE; }
    
    private void writeLicenceDays(int end,byte[] data) {
        // Day numbers count whole days since the epoch. A positive end is an absolute day, and
        // zero or negative is relative to today: with today at 20000, end -30 stores 20030 and
        // gives daysLeft 30, while end 0 stores today. Only two bytes are stored, so values above
        // 65535 are truncated in the record, while daysLeft uses the full value.
        int today = (int) (System.currentTimeMillis() / (3600*24*1000));
        if (end <= 0) end = today + -end;
        writeLong(end, data, 29, 2);
        daysLeft = end - today;
    }
    
    public void showScreen(Displayable d) {
        // Null means go back. The current entry is popped and the one under it is shown with its
        // saved command history, and that entry stays on the stack as the new top. With fewer than
        // two entries a plain please-wait form is shown and the stack ends up empty.
        if (d == null) {

            if (!screenStack.empty()) {
                Object[] state = (Object[]) screenStack.pop();
                if (!screenStack.empty()) {
                    Object[] oldState = (Object[]) screenStack.peek();
                    d = (Displayable) oldState[0];
                    currentCommands = (Vector) oldState[1];
                }
            }
            if (d == null) {
                //nothing to go back to, show a waiting form
                d = new Form(getAppName());
                StringItem s = new StringItem(null,"Please wait ...");
                ((Form) d).append(s);
            }

        } else  {
            //keep a copy of the screen and its commands so we can go back
            Object[] state = new Object[] { d , currentCommands };
            // A non-null screen is always pushed with the current command history, so showing the
            // same screen twice needs two Backs to leave it.
            screenStack.push(state);

        }

        currentScreen = d;
        Display.getDisplay(this).setCurrent(d);
    }
    
    public abstract Displayable createMainScreen();
    
    public void pauseApp() {
        // Pausing saves and closes every store, and startApp reopens the engineer store. Until
        // paused is cleared there, the runner just sleeps in processState.
        shutdownStorage();
        paused = true;
    }

    public boolean isPaused() {
        return paused;
    }
    
    /**
     * Runs a full pause and start on the calling thread with mainScreen cleared, so
     * createMainScreen builds a fresh screen. From state 2 this runs on the runner thread, which
     * is then replaced by the new runner.
     */
    public void restart() throws MIDletStateChangeException {
        pauseApp();
        mainScreen = null;
        startApp();
    }
    
    public void showMainScreen() {
        // The history is discarded, so Back from the main screen has nothing below it and falls
        // through to the waiting form.
        screenStack = new Stack();
        showScreen(mainScreen);
        showMainMenu();
    }

    public void showMainMenu() {
        // About and Licence are removed before the history is reset and re-added afterwards, so
        // they appear once. Exit is removed and re-added so it ends up after them. While locked,
        // About and Licence stay removed.
        updateAboutCommands(false);
        setHistory("Main Help");
        if (locked) {
            addCommand(unlockCommand);
            removeCommand(exitCommand);
        } else {
            updateAboutCommands(true);
            removeCommand(exitCommand);
            addCommand(exitCommand);
        }
    }
    
    public void removeCommand(Command c) {
        // In a list menu the first entry whose text equals the label is deleted. currentCommands
        // is not updated, so help can still mention a removed command.
        if (commandList != null) {
            for (int i=0;i<commandList.size();i++) {
                if (commandList.getString(i).equals(c.getLabel())) {
                    commandList.delete(i);
                    return;
                }
            }
        } else {
            mainScreen.removeCommand(c);
        }
    }
    
    public void addCommand(Command c) {

        // Every added command is also recorded in currentCommands, which showHelp uses to build
        // context help.
        if (commandList != null) {
            commandList.append(c.getLabel(), null);
        } else {
            mainScreen.addCommand(c);
        }
        currentCommands.addElement(c);
        
    }
    
    public void updateAboutCommands(boolean on) {
        if (on) {
            addCommand(aboutCommand);
            // Licence is offered while unlicensed, and also when fewer than 7 days remain even if
            // licensed.
            if (!isLicensed() || daysLeft < 7) {
                addCommand(licenceCommand);
            }
        } else {
             removeCommand(aboutCommand);
             removeCommand(licenceCommand);
        }
    }

    //CommandListener implementation
    public void commandAction(Command c, Displayable d) {
        // Commands from an open dialog only release the waiting runner thread and are never
        // dispatched, so a dialog's OK is not mistaken for a list selection.
        if (d == dialog) {
            selectedCommand = c;
            dialog = null;
            return;
        }
        
        String action = c.getLabel();
        
        // OK and SELECT stand for the highlighted list entry, so the entry's text becomes the
        // action; this needs commandList to be set.
        if (c == okCommand || c == List.SELECT_COMMAND) {
            action = commandList.getString(commandList.getSelectedIndex());
        }
        
        //Intercept system Commands
        boolean handled = dispatchCommand(action);
        if (!handled) {
        }
        
    }
    
    public boolean dispatchCommand(String action) {
        // Maps a label to its action and returns false for unknown labels. About, Back and Help
        // act at once on the calling thread. The other actions set a state for the runner thread,
        // which does the work that needs blocking dialogs.
        boolean handled = true;
        
        if (action.equals("About")) {
            getAboutProvider().show(this);
        } else if (action.equals("Back")) {
            showScreen(null);
        } else if (action.equals("Debug")) {
            onDebug();
        } else if (action.equals("Help")) {
            showHelp();
        } else if  (action.equals("Exit")) {
            setState(4);
        } else  if (action.equals("Licence")) {
            setState(7);
        } else  if (action.equals("Uninstall Licence")) {
            setState(10);
        } else  if (action.equals("Reset to defaults")) {
            setState(8);
        } else if (action.equals("Setup")) {
            setState(9);
        } else {
            handled = false;
        }
        return handled;
    }
    
    public void setState(int newState) {
        state = newState;
    }
    
    //Runnable Implementation
    public void run() {
        // The loop ends once runner no longer names this thread, after destroyApp or a new
        // startApp. While startApp is busy it polls every 100 ms. The main screen is first shown
        // after the first state pass, so startup notices queued by startApp appear before it.
        boolean initDone = false;
        while (runner == Thread.currentThread()) {
            try {
                if (!isIdle()) {
                     //wait until idle
                     Thread.currentThread().sleep(100);
                } else {
                    processState(1000);
                    if (!initDone) {
                    //has not been initialized before
                        initDone = true;
                        showMainScreen();

                    }
                }
            } catch (Throwable t) {
                // Any error, even from a dialog or a subclass hook, is shown over the main screen,
                // and the machine falls back to idle so the loop keeps running.
                showAlertOn(AlertType.ERROR,t.toString(),Alert.FOREVER,mainScreen);
                t.printStackTrace();
                setState(1);
            }
        }
    }
    
    public void processState(long age) throws Throwable {
        //old thread, stop
        if (runner != Thread.currentThread()) return;
        
        // While paused the thread only sleeps, and the state is left as it is.
        if (isPaused()) {
            //paused, just sleep
            Thread.currentThread().sleep(age);
            return;
        }
        
        switch (state) {
            
            case 1 :  { //idle
                    if (pendingMessages.size() > 0) {
                        //oldest message first
                        while (pendingMessages.size() > 0) {
                            // Messages are shown oldest first, each in its own blocking dialog,
                            // and bytes 20 to 27 record the time the latest one was closed.
                            showContent(pendingMessages.elementAt(0));
                            pendingMessages.removeElementAt(0);
                            //record when the last message was shown
                            writeLong(System.currentTimeMillis(),getEngineerData(),20,8);
                        }
                        setState(1);
                    }
                    
                    if (isTrialVersion()) {
                           throw new Exception("trial version?");
                    }
                    // A non-zero uninstall code in bytes 31 to 34 keeps the app in the uninstall
                    // state; otherwise an expired trial forces the licence dialog. These checks
                    // repeat on every idle pass, so dismissing the licence dialog without a valid
                    // key brings it back.
                    int disabled = ((int) readLong(getEngineerData(),31,4));
                    if (disabled != 0) {
                            setState(10);
                    } else if (isTrialExpired())
                            setState(7);
                        // The sleep is not part of the else-if, so every idle pass waits age
                        // milliseconds.
                        Thread.currentThread().sleep(age);
            }
            break;
            
            case 2 : {
                // State is set to idle before restart because the new runner reads the same field
                // and must start in state 1.
                setState(1);
                restart();
            }
            break;
            
            case 3 : { //engineer mode
                // The state is not reset here; showLicenceDialog itself returns the machine to
                // idle on Back, on OK and on errors.
                showLicenceDialog("Engineer Mode","Code");
                break;
            }
                                    
            case 4 : { //exit
                // Only destroyApp(false) is tried, so a locked app refuses to exit and keeps
                // running.
                if (confirm(null,"Exit " + getAppName() + "?")) {
                    try {
                        destroyApp(false);
                        notifyDestroyed();
                    }
                    catch (MIDletStateChangeException me) {
                        ; //exit was refused
                    }
                }
                setState(1);
            }
            break;
            
            case 5 : { //help
                
                // dispatchCommand never sets state 5, since Help goes straight to showHelp. Here
                // the text comes from helpProvider for the whole currentCommands vector and is
                // shown in a blocking dialog.
                String help = helpProvider.getHelp(currentCommands);
                showDialog("Help",new Item[] { new StringItem(null,help) });
                setState(1);
                break;
            }
            
            case 7 : {
                // The machine goes to state 2 only after a key was processed, so the updated
                // record is saved by pauseApp and read back by startApp.
                if (showLicenceDialog("Licence","Licence Key")) {
                    setState(2);
                }
            }
            break;
            
            case 8 : {
                // Reset clears mainScreen before restarting so the main screen is rebuilt with the
                // new settings.
                if (confirm("Reset to defaults","Do you want to reset all settings?")) {
                    onReset();
                    mainScreen = null;
                    setState(2);
                } else {
                    setState(1);
                }
            }
            break;
            
            case 9 :
                // onSetup runs on the runner thread and may use blocking dialogs; the menu history
                // is rebuilt afterwards.
                onSetup();
                showMainScreen();
                setState(1);
            break;

            case 10 : 				
                    // Falling into default leaves the state at 10, so unless Licence is chosen the
                    // uninstall screen appears again on the next cycle. States without a case
                    // return at once.
                    showUninstallDialog();
            default :
        }
    }
    
    public void onSetup() {}
    
    private boolean showLicenceDialog(String title,String codeLabel) {       
        TextField tf;
        boolean licenceAdded = false;
        try {
            // The device code, without the leading 1 of the phone code, is captured as text and
            // later passed to handleLicenceKey. Any command other than Back and Exit, such as OK,
            // processes the entered key. An empty key just returns to the main screen and reports
            // no change.
            tf = new TextField(codeLabel,"",64,TextField.ANY);
            Vector cList = toVector(new Command[] { backCommand , exitCommand });
            String xt = "" + getDeviceCode();
            StringItem deviceCodes = new StringItem("Phone Code ",getPhoneCode() + "\n");
            StringItem appLabel = new StringItem(getAppName(),null);
            Command c = showDialogWithCommands(title,new Item[] { tf, appLabel , deviceCodes }, cList);
            if (c == backCommand)
                setState(1);
            else if (c == exitCommand) {
                try {
                    // Exit here uses destroyApp(true), so it works even when locked.
                    destroyApp(true);
                    notifyDestroyed();
                }
                catch (MIDletStateChangeException me) {
                    ; //exit was refused
                }

            }
             else {
                 String licence = tf.getString();
                 if (licence.length() > 0) {
                        // handleLicenceKey returns null on success, which is reported as the label
                        // followed by OK; a returned string, such as the phone code, is shown
                        // instead. Exceptions go to the catch below.
                        String error = handleLicenceKey(xt,licence);
                        licenceAdded = true;
                        if (error == null) error = codeLabel + " OK";
                        showMessage(title, error);                   

                }
                 showMainScreen();
                 setState(1);
             }
        }
        catch (Exception e)  {
            // Every failure, including a malformed key, is logged and reported as an invalid
            // entry, and the machine returns to idle without a restart.
            Log.logError(e);
            
            showDialog(title, new Item[] {
                 new StringItem(null, "Invalid " + codeLabel +"!\n"),
                 new StringItem(null,"WARNING Invalid entries may damage the application")});
            setState(1);
        }
        return licenceAdded;
    }
    
    /**
     * Uninstalls a valid licence after confirmation and shows the uninstall code.
     */
    private void showUninstallDialog() {
        
        // Bytes 31 to 34 hold the uninstall code, where zero means no uninstall has happened. A
        // licensed app without a code is uninstalled only after confirmation.
        int code = (int) readLong(getEngineerData(), 31, 4);
        if (code == 0 && isLicensed() ) {
            
            if (!confirm("Uninstall Licence","WARNING - This will uninstall the licence and disable " + getAppName() + ", confirm?")) {
                setState(1);
                return;
            }
            
            //Clear licence and save code in engineer data
            byte[] data = getEngineerData();
            // The cache is cleared and a new random device id written before the code is computed,
            // so both the uninstall code and the phone code shown with it come from the new id.
            cachedCode = 0;
            writeDeviceId(data);

            code = computeUninstallCode(getDeviceCode());
            writeLong(code,data,31,4);
            // writeLicenceDays(0) sets the end day to today, making daysLeft 0, and byte 35 is
            // cleared so isLicensed turns false; the record reaches the store at the next save.
            writeLicenceDays(0,data);
            getEngineerData()[35] = 0;
        }
        
        // Once a code exists this screen is shown every time, whether the uninstall just happened
        // or was done earlier; from it the user can go to the licence dialog or exit.
        if (code != 0) {
            //Licence has been removed
            String title = "Licence Removed";
            StringItem uCode = new StringItem("Uninstall Code","" + code + "\n");
            StringItem codeLabel = new StringItem("Phone Code",getPhoneCode());
            StringItem appLabel = new StringItem(getAppName(),null);
            Vector cList = toVector(new Command[] { licenceCommand , exitCommand });

            Command c = showDialogWithCommands(title, new Item[] { appLabel, codeLabel, uCode }, cList);

            if (c == licenceCommand) {
                setState(7);
            } else if (c == exitCommand) {
                try {
                    destroyApp(true);
                    notifyDestroyed();
                }
                catch (MIDletStateChangeException me) {
                    ; //exit was refused
                }

            }
        }
        
        
        
    }

    private int computeUninstallCode(int code) {
        return CodeVerifier.uninstallCode(code,getClassName());
    }
    
    public void checkSecretKey(int keyCode) {
        // keyCode is compared with the character itself, so key codes must equal the character
        // values of secretCode. A wrong key restarts matching without being tested as a new first
        // key. A full match sets state 3 for the runner.
        if (secretCode.charAt(codeIndex) == keyCode) {
            codeIndex++;
            if (codeIndex == secretCode.length()) {
                setState(3);
                codeIndex = 0;
            }
        } else {
            codeIndex = 0;
        }
    }
        
    /**
     * Handles an entered licence key. Keys starting with "gpj" whose number
     * ends in 001 show the phone code, all others are validated and run
     * as engineer commands.
     */
    public String handleLicenceKey(String code,String key) throws Exception {
        
        // The key is lower-cased so both the prefix test and the hex digits of engineer commands
        // ignore case.
        String clean = key.toLowerCase();
        
        String result = "OK";
        
        char[] buff = clean.toCharArray();
        int i=4;
        int end=0;
        int checksum = 0;
        int m = 1;
        // Indexes 1, 2 and 0 are tested in turn, so this branch needs a key starting with "gpj".
        // The rest must parse as a decimal number: for "gpj2001", 2001 % 1000 is 1 and the phone
        // code is returned. Keys too short for these index checks, or a "gpj" key with a
        // non-numeric tail, throw.
        if (buff[i-3] == 'p') {
            i -= 2;
            if (buff[i] == 'j') {
                i -= 2;
                if (buff[i] == 'g') {
                    switch (Integer.parseInt(clean.substring(3)) % 1000) {
                            case 1 : {
                                //check the code is installed correctly
                                return "Phone Code: " + getPhoneCode();
                            }
                            default :
                                break;
                        }
                    }
            }
        }
        
        // All other keys, including "gpj" keys not ending in 001, go to validateKey with the
        // device code. Its result minus the last character is run as an engineer command. With the
        // base validateKey that is "Not Supporte", which matches no command and raises "Invalid
        // code".
        String challenge = validateKey(code,clean);
        
        runEngineerCommand(challenge.substring(0,challenge.length()-1));
        
        return null;
        
    }
    
    /*
     * Engineer commands: d (delete store), s (save), v (view bytes),
     * w (write bytes), l (licence days) and ul (uninstall)
     */
    public void runEngineerCommand(String s) throws Exception {
        
        // Commands change the in-memory record only; the store is updated by s or a later pause or
        // exit. The exception is d, which deletes the store.
        if (engineerData == null) throw new Exception("Missing Engineer RS");
        
        if (s.equals("d")) {
            
            // The store is closed first because deleteRecordStore fails on an open store;
            // prepareEngineerData(null) then builds a fresh trial record in memory.
            closeStore(engineerStoreName);
            RecordStore.deleteRecordStore(engineerStoreName);
            engineerData = prepareEngineerData(null);
            
        } else if (s.equals("s")) {
            
            saveEngineerData();
            
        } else if (s.startsWith("v")) {
            
            s = s.substring("v".length());
            // Format is v, two hex digits of address, then one hex digit of length, so at most 15
            // bytes. "v1d2" shows bytes 0x1d and 0x1e, the end day.
            int addr = Integer.parseInt(s.substring(0,2),16);
            int length = Integer.parseInt(s.substring(2,3),16);
            StringBuffer output = new StringBuffer();
            for (int i=addr;i < addr+length;i++) {
                int d = (engineerData[i] & 0xff);
                output.append((d < 16? " 0" : " ") + Integer.toHexString(d));
            }
            showDialog("Engineer View",new Item[] {
                new StringItem(Integer.toHexString(addr), output.toString())
            });
            
        } else if (s.startsWith("w")) {
            
            s = s.substring("w".length());
            // Format is w, a two-digit hex address, then hex byte pairs written upward. "w2301"
            // sets byte 0x23 (35), the licensed flag, to 1, and a trailing single digit is parsed
            // on its own.
            int addr = Integer.parseInt(s.substring(0,2),16);
            for (int i=2;i < s.length();i += 2) {
                String g = s.substring(i);
                if (g.length() > 2) g = g.substring(0,2);
                int next = Integer.parseInt(g,16);
                engineerData[addr++] = (byte) next;
            }
            
        } else if (s.startsWith("l")) {
            
            int days;
            // A bare l sets the end day to day 32767. Otherwise the text after the first character
            // is parsed as a decimal day, so "l-30" means 30 days from today by the rule in
            // writeLicenceDays.
            if (s.equals("l")) {
                days = 32767;
            } else {
                days = Integer.parseInt(s.substring("w".length()));
            }
             
            // Offsets 4*7+3 and 8*4+3 are 31 and 35: the uninstall code is cleared and the
            // licensed flag set before the end day is written.
            writeLong(0,engineerData,4*7+3,4);
            //mark as licensed
            writeLong(1,engineerData,8*4+3,1);
            writeLicenceDays(days,engineerData);
        } else if (s.equals("ul")) {
            // ul runs the same uninstall flow as the Uninstall Licence command, from inside
            // licence key handling.
            showUninstallDialog();
        } else throw new Exception("Invalid code");
        
    }
    
    private void writeDeviceId(byte[] data) {
        // The id combines the object hash with a random number, so each new record or uninstall
        // gets a different device id and therefore a different phone code. It is stored in bytes
        // 16 to 19.
        writeLong(this.hashCode() + new Random().nextInt(), data, 16, 4);
    }
    
    public int getDeviceCode() {
            // The stored id is mixed and reduced modulo 999999, and the remainder keeps the sign
            // of the mixed value. Since 0 marks an empty cache, a code of 0 is recomputed on every
            // call.
            if (cachedCode == 0) {
                int deviceId= (int) readLong(getEngineerData(), 16, 4);

                int m = 1;
                //mix
                cachedCode = CodeVerifier.mix(deviceId,6);
                cachedCode %= 999999;
            }
        return cachedCode;
    }
    
    private String getPhoneCode() {
        // The phone code shown to users is the device code with a leading 1, while
        // handleLicenceKey receives the bare device code.
        return "1" + getDeviceCode();
    }
    
    public String validateKey(String code,String key) throws Exception {
        // The base implementation recognises no key. Its return value, minus the last character,
        // becomes the engineer command to run.
        return "Not Supported";
    }
    
    private void onDebug() {}

    public void setHistory(Object command) {
        // Starts a new history holding only this entry; addCommand then appends each command added
        // to the menu.
        currentCommands = new Vector();
        currentCommands.addElement(command);
    }
    
    public void showHelp() {        
        // Help texts for every history entry are joined with blank lines, and entries without text
        // are skipped. If none has text, the Main Help text is used. The result is a non-blocking
        // alert, so it can run straight from commandAction.
        StringBuffer help = new StringBuffer();
        for (int i=0;i<currentCommands.size();i++) {
            Object command = currentCommands.elementAt(i);
            String h = helpProvider.getHelp(command);
            if (h != null) help.append(h + "\n\n");
        }
        if (help.length() == 0) help.append(helpProvider.getHelp("Main Help"));  
        showAlert(AlertType.INFO,help.toString(),Alert.FOREVER);
    }

    /*===============================
     * Form Display methods
     *===============================*/

    /**
     * Shows a message in a dialog
     */
    public void showMessage(String title,String message) {
        showDialog(title,new Item[] { new StringItem(null,message) });
    }
    
    /**
     * Shows the provided form
     */
    public void showDialog(String title,Item[] data) {
        // Blocks like every dialog here, with only the OK command.
        showDialogWithCommands(title,data,null);
    }
    
    public Command showDialogWithCommands(String title, Item[] items, Object commands) {
        return showBlockingDialog(title,items,commands,true);
    }
    
    /**
     * Accepts null, a Vector or a Command[] for the extra commands. acceptCommand is always
     * inserted first, which also changes a Vector passed in. The calling thread polls every 500 ms
     * until commandAction or handleCommand clears dialog, so it must not be the thread that
     * delivers those commands.
     */
    public Command showBlockingDialog(String title, Item[] items, Object commands, boolean blocking) {
        Vector commandVector = null;
        if (commands == null) {
            commandVector = new Vector();
        } else if (commands instanceof Vector) {
            commandVector = (Vector) commands;
        } else {
            commandVector = toVector((Command[]) commands);
        }
        commandVector.insertElementAt(acceptCommand,0);
        dialog = new ItemForm(this, title, items, this, commandVector,blocking);
        //don't return until the dialog is completed...
        selectedCommand = null;
        // Only a non-blocking dialog is made current here; both kinds are waited for below.
        if (!blocking) {
            Display.getDisplay(this).setCurrent(dialog);
        }
        do {
            try {
                //block until a command is selected
                Thread.currentThread().sleep(500);
            }
            catch (InterruptedException ie) {
                // An interrupt ends the wait with no selected command, which confirm treats as No.
                dialog = null;
            }
        } while (dialog != null);

        return selectedCommand;
    }
    
    /**
     * Provide a confirmation dialog on the screen
     */
    public boolean confirm(String title,String message) {
        // Only acceptCommand counts as yes; No, an interrupt or any other command gives false.
        Command selected = showDialogWithCommands(title,new Item[] { new StringItem(null,message) },new Command[] { noCommand});
        return (selected == acceptCommand);
    }
    
    /**
     * Completes the current dialog with the given command
     */
    public boolean handleCommand(Displayable d, Item[] items, Command c) {
        // Always returns false, even when it completes the dialog. Like commandAction, it records
        // the command and clears dialog to end the wait.
        boolean handled = false;
        
        if (d == dialog) {
            selectedCommand = c;
            dialog = null;
        }
        
        return handled;
    }
    
    /**
     * Show a non-blocking popup alert message
     */
    public void showAlert(AlertType type,Object message,int time) {
        showAlertOn(type,message,time,null);
    }
   
    public void showAlertOn(AlertType type,Object message,int time,Displayable d) {
        showAlertOnDisplay(Display.getDisplay(this),type,message,time,d);
    }
    
    public static void showAlertOnDisplay(Display display,AlertType type,Object message,int time,Displayable d) {
        
        String messageText = null;
        
        // An exception uses its toString, and other messages, or an exception with empty text,
        // fall back to message.toString(). A time of 0 keeps the alert's default timeout, and when
        // a screen is given the display returns to it after the alert.
        if (message instanceof Exception) {
            messageText = ((Exception) message).toString();
            if (type == AlertType.ERROR) ;
        }
        
        if (messageText == null || messageText.length() == 0)
            messageText = message.toString();
            
        Alert a= new Alert(null,messageText,null,type);
        if (time != 0) a.setTimeout(time);
        
        if (d == null)
            display.setCurrent(a);
        else
            display.setCurrent(a,d);
    }
 
    //shows a message, an array of title and items, or a vector of these
    public void showContent(Object content) {
        
        // A Vector shows each element in turn, an Object[] is a title followed by items with
        // non-Item values wrapped as StringItems, and anything else becomes one untitled
        // StringItem. Each dialog blocks until closed, so {"Information", "text"} shows one titled
        // dialog before the next message.
        String title = null;
        Item[] items;
        if (content == null) {
            return;
        } else if (content instanceof Vector) {
            for (int i=0;i<((Vector) content).size();i++) {
                showContent(((Vector) content).elementAt(i));
            }
            return;
        } else if (content instanceof Object[]) {
            
            Object[] parts = (Object[]) content;
            title = (String) parts[0];
            items = new Item[parts.length-1];
            
            for (int i=1;i<parts.length;i++) {
                Object item = parts[i];
                if (!(item instanceof Item)) item = new StringItem(null,item.toString());
                items[i-1] = (Item) item;
            }
            
        } else {
            items = new Item[] { new StringItem(null,content.toString()) };
        }
        
        showDialog(title, items);
    }
    
    /* ===================================
     * Application identification methods
     * =================================== */
    public String getExtraInfo() {
        return null;
    }
    
    /**
     * The Application title if different from the class name
     *
     */
    public String getAppName() { return getClassName(); }
    
    public String getClassName() {
        // The simple class name is passed through WordSplitter; the result titles dialogs and
        // forms the record store names.
        return WordSplitter.splitCamelCase(getSimpleName(getClass()));
    }
    
    public static String getSimpleName(Class c) {
        // For a.b.FooApp this returns FooApp; a name with no package comes back whole because
        // lastIndexOf returns -1.
        String name = c.getName();
        return name.substring(name.lastIndexOf('.')+1);
    }
    
    public static Image getCachedImage(Object file) {
        // Only String keys are loaded, as resource paths. A load failure returns null and caches
        // nothing, so the next call tries again.
        Image image = (Image) imageCache.get(file);
        if (image == null) {
            if (file instanceof String) {
                String src = (String) file;
                try {
                    image = Image.createImage(src);
                    cacheImage(src,image);
                } catch (Exception e) {}
            }
        }
        return image;
    }
    
    public static void cacheImage(Object file, Image image) {
        imageCache.put(file, image);
    }
    
    /**
     * Provider of the application info.
     */
    abstract public InfoScreen getAboutProvider();
    
    public boolean isLocked() { return locked; }
    
    public void setLocked(boolean locked) { this.locked = locked; }
    
    /**
     * Always false, so the trial-version check in the idle state never throws.
     */
    public final boolean isTrialVersion() { return false; }
    
    public static void writeLong(long bits, byte bytes[], int off, int len) {
        // Writes the low len bytes least significant first: writeLong(0x1234, b, 29, 2) sets b[29]
        // to 0x34 and b[30] to 0x12. Higher bytes are dropped, so a value too large for len is
        // truncated.
        for (int i = 0; i < len; i++) {
            bytes[off++] = (byte) (bits & 0xFF);
            bits = bits >>> 8;
        }
    }
    
    public static long readLong(final byte bytes[], final int off, final int len) {
        // Each byte is masked to 0..255, so the result is unsigned: bytes 0x34 then 0x12 give
        // 0x1234. Callers that read 4 bytes cast to int, which restores the sign of a negative
        // value written by writeLong.
        long bits = 0;
        int i;
        for (i = 0; i < len; i++) {
            bits += ((long) (bytes[off + i] & 0xFFL)) << (8 * i);
        }
        return bits;
    }
    
    public static int getProfileVersion() {
        // Returns 1 when the profiles property contains "1.0" anywhere, otherwise 2.
        int profileV = 2;
        String profiles = System.getProperty("microedition.profiles");
        if (profiles.indexOf("1.0") > -1) {
            profileV = 1;
        }
        return profileV;
    }
    
    public void addMessage(String title,Object message) {
        // Queued as a title and message pair, which the idle state shows through showContent.
        pendingMessages.addElement(new Object[] { title , message });
    }
    
    public static Vector toVector(Object[] list) {
        // A null array gives null rather than an empty Vector.
        Vector v = null;
        if (list != null) {
            int size = list.length;
            v = new Vector(size);
            for (int i=0;i<size;i++) {
                v.addElement(list[i]);
            }
        }
        return v;
    }
}
