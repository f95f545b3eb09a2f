/*
 * Runs a MIDlet's licence checks and drives its screen and worker-thread lifecycle. startSession
 * loads the licence byte array from records 1 or 4 of the licence record store, or builds a fresh
 * one. It then works out the days remaining, queues notices and starts a worker thread. That
 * thread's run loop calls process, a state machine over the state field, and rebuilds the screen
 * through showScreen and buildScreen whenever buildReq is set. handleCommand reacts to menu labels
 * and screen titles: it applies typed codes through applyCode, which runs engineer commands that
 * edit the licence bytes, or it requests keys over the network through registerKey. close and
 * closeSession write the array and the text fields of record 3 back through saveAll.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import app.AppInfo;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public abstract class LicenceManager implements MenuHandler, Runnable
{
    /**
     * Error text is filled before it is published as the shared instance, so later lookups through
     * ErrorText.getText see the loaded table.
     */
    static
    {
        ErrorText errorText = new ErrorText();
        RecordManager.populateErrors(errorText);
        ErrorText.instance = errorText;
        // platformType defaults to 2 and becomes 1 on Sony Ericsson. It is used as the command
        // type of unlockScreenCommand: BACK (2) on most devices and SCREEN (1) there.
        platformType = 2;
        String s = System.getProperty("microedition.platform");
        
        if(s != null && s.toLowerCase().indexOf("sonyericsson") >= 0)
        {
            platformType = 1;
        }
        
        exitCommand = new Command("Exit", Command.BACK, 3);
        aboutCommand = new Command("About", Command.HELP, 31);
        yesCommand = ScreenController.okCommand;
        noCommand = new Command("No", Command.CANCEL, 1);
        licenceCommand = ScreenController.backCommand;
        setupCommand = new Command("Setup", Command.SCREEN, 20);
        // Type 1 is the MIDP SCREEN command type.
        licenceMenuCommand = new Command("Licence Menu", 1, 21);
        resetCommand = new Command("Reset to defaults", Command.HELP, 25);
        lockCommand = new Command("Lock", Command.SCREEN, 20);
        unlockCommand = new Command("Unlock", Command.SCREEN, 1);
        unlockScreenCommand = new Command("Unlock", LicenceManager.platformType, 1);
        
        Calendar.getInstance();
        imageCache = new Hashtable();
        checksumCalc = new HashCodes();
        // checkEngineerCode matches key presses against this sequence one character at a time.
        engineerCode = "*1111#";
        engineerCodePos = 0;
        globalMode = 1;
    }
    
    /**
     * Unreachable from outside, so subclasses must pass a MidletHost to the other constructor.
     */
    private LicenceManager()
    {
    }
    
    public final MidletHost getHost()
    {
        return host;
    }
    
    /**
     * Stores the host before anything else, because getAppTitle, ScreenController.getInstance and
     * InfoScreen all reach it.
     */
    protected LicenceManager(MidletHost host)
    {
        this.host = host;
        
        // The licence store name is the app title followed by the suffix, so an app titled "Notes"
        // uses the store "NotesERS".
        recordStoreName = new StringBuffer().append(getAppTitle()).append(ersSuffix).toString();
        ui = ScreenController.getInstance(this);
        aboutBuilder = new InfoScreen(this, host.isColor());
        ui.addHelp("Licence Menu", ErrorText.getText(3255));
        // logError always ends by throwing, so any failure in this call makes the constructor
        // fail.
        try
        {
            getAppTitle();
        }
        catch(Throwable t)
        {
            logError("load", t);
        }
        return;
    }
    
    /**
     * Adds a "Licensed until" line only when the licence kind byte at offset 35 is positive and
     * the remaining days are between 1 and 3649.
     */
    public final void appendExpiryNote(Vector extra)
    {
        if(licenceData[35] > 0 && daysRemaining < 3650 && daysRemaining > 0)
        {
            Date d = new Date();
            // The first products stay in int range for the allowed days (3649 * 60000 =
            // 218,940,000), and the 1440L factor widens the result to long. For 30 days the time
            // moves ahead 2,592,000,000 ms.
            long l1 = d.getTime() + daysRemaining * 1000 * 60 * 1440L;
            d.setTime(l1);
            extra.addElement(new StringBuffer().append("\nLicensed until ").append(d).toString());
        }
        return;
    }
    
    /**
     * A locked screen blocks the stop unless it is unconditional. Clearing thread makes the run
     * loop exit, because run compares thread with the current thread. Errors thrown while closing
     * are ignored, so the stop still reports success.
     */
    public boolean stop(boolean unconditional)
    {
        if(unconditional || !isLocked())
        {
            thread = null;
            
            try
            {
                close();
            }
            catch(Error error)
            {
                ;
            }
            
            return true;
        }
        
        return false;
    }
    
    /**
     * Does nothing when no store is registered, for example before initSession has opened the
     * licence store. The two saves are tried independently, so a failed licence save still lets
     * onSave run.
     */
    private void saveAll()
    {
        if(openStores.size() == 0)
            return;
        
        try
        {
            saveLicence();
        }
        catch(Exception exception)
        {
           ui.showWaitMessage("Save ERS failed");
           exception.printStackTrace();
        }
        
        try
        {
            onSave();
        }
        
        catch(Exception exception)
        {
            ui.showWaitMessage("Save RS failed");
            exception.printStackTrace();
        }
        
        return;
    }
    
    /**
     * Saves first, so the stores are still open when saveLicence and onSave write. It then closes
     * every registered store and detaches this handler from the screen controller.
     */
    protected void close()
    {
        saveAll();

        Enumeration enumeration = openStores.keys();
        
        while(enumeration.hasMoreElements())
        {
            closeStore((String)enumeration.nextElement());
        }
        
        ui.setMenuHandler(null);
        
        return;
    }
    
    /**
     * Overwrites the bytes from offset 40 onward with random values, leaves offsets 0 to 39
     * intact, and writes the same serialized copy to records 1 and 4.
     */
    private void saveLicence() throws RecordStoreException
    {
        if(licenceData != null)
        {
            Random random = new Random();
            int step;
            
            // fill the tail of the licence data with random bytes at random positions
            for(int i = 40; i < licenceData.length; i += step % 8)
            {
                // The step is the random value's magnitude modulo 8, so it ranges from 0 to 7. A
                // step of 0 rewrites the same index on the next pass. Even random values store 0
                // and odd ones store their low byte.
                int j = random.nextInt();
                step = j;
                int k = j;
                if(j % 2 == 0)
                {
                    k = 0;
                }
                licenceData[i] = (byte)k;
                if(step < 0)
                {
                    step = -step;
                }
            }

            // The array is wrapped with a random long before serialization, so each save produces
            // different bytes for the same licence data.
            StreamedRef streamedref = new StreamedRef(new Random().nextLong(), licenceData);
            ObjectStreamer streamer = new ObjectStreamer();
            byte abyte0[] = streamer.serialize(streamedref);
            RecordStoreException lastError = null;
            int ai[] = {1, 4};
            
            for(int i1 = 0; i1 < ai.length; i1++)
            {
                try
                {
                    writeRecord(recordStoreName, ai[i1], abyte0);
                    // lastError is cleared after each successful write, so an exception escapes
                    // only when the write to record 4 fails.
                    lastError = null;
                }
                
                catch(RecordStoreException recordstoreexception)
                {
                    lastError = recordstoreexception;
                }
            }
            if(lastError != null)
            {
                throw lastError;
            }
        }
        
        return;
    }
    
    /**
     * Hook that does nothing here.
     */
    protected void onSuspend() throws RecordStoreException
    {
        return;
    }
    
    /**
     * Called by saveAll after the licence data is saved. Subclasses write their own stores here.
     */
    protected void onSave() throws RecordStoreException
    {
        return;
    }

    /**
     * Asks the host to open the store with creation enabled, then registers it under its name so
     * getStore, writeRecord and closeStore can find it.
     */
    protected final RecordStore openRecordStore(String name, boolean create) throws RecordStoreException
    {
        RecordStore recordstore = host.openRecordStore(name, true);
        openStores.put(name, recordstore);
        
        return recordstore;
    }
    
    /**
     * Works only on stores registered through openRecordStore. Any other name throws
     * RecordStoreNotOpenException.
     */
    public final byte[] readRecord(String name, int id) throws RecordStoreException
    {
        RecordStore recordstore = getStore(name);
        
        if(recordstore == null)
        {
            throw new RecordStoreNotOpenException(new StringBuffer().append(name).append(" not yet open").toString());
        }
        else
        {
            return recordstore.getRecord(id);
        }
    }
    
    /**
     * An id of -1 appends the data as a new record. An id below the store's next id overwrites
     * that record. A higher id first adds empty records so that the ids line up: with next id 2
     * and id 4, empty records 2 and 3 are added and the data becomes record 4. Null data is
     * written as a zero-length record.
     */
    public final void writeRecord(String name, int id, byte data[]) throws RecordStoreException
    {
        RecordStore recordstore = getStore(name);
        
        if(recordstore != null)
        {
            int length = data != null ? data.length : 0;
            int nextId = recordstore.getNextRecordID();
            
            if(id == -1)
            {
                id = nextId;
            }
            
            if(nextId > id)
            {
                recordstore.setRecord(id, data, 0, length);
            }
            else
            {
                // pad with empty records up to the requested id
                for(; nextId < id; nextId++)
                {
                    recordstore.addRecord(null, 0, 0);
                }

                recordstore.addRecord(data, 0, length);
            }
            
            return;
        }
        throw new RecordStoreNotOpenException(new StringBuffer().append(name).append(" not known to midlet").toString());
    }
    
    protected void onReset()
    {
        return;
    }
    
    /**
     * Returns null for names that were never opened or have already been closed.
     */
    protected final RecordStore getStore(String name)
    {
        return (RecordStore)openStores.get(name);
    }
    
    /**
     * Errors from closing are ignored and the store is unregistered anyway, so a later writeRecord
     * for this name throws.
     */
    protected final void closeStore(String name)
    {
        RecordStore recordstore = getStore(name);
        
        if(recordstore != null)
        {
            try
            {
                recordstore.closeRecordStore();
            }
            catch(Exception exception)
            {
                ;
            }
            
            openStores.remove(name);
        }
        
        return;
    }
    
    /**
     * running stays false while initSession works, so isRunning is false and a worker thread that
     * is still alive only sleeps. The finally block sets it back even if initSession throws.
     */
    public final void startSession() 
    {
        try
        {
            running = false;
            long l = System.currentTimeMillis();
            // quick start if the last full start was less than a day ago
            boolean flag = l <= lastCheck + 0x5265c00L;
            
            // lastCheck moves only on a full start. With a full start at time T, a start at T+23h
            // is quick and one at T+25h is full again.
            initSession(flag);
            if(!flag)
            {
                lastCheck = l;
            }
        }
        finally
        {
            running = true;
        }
    }
    
    /**
     * Does the full start work only when quick is false: reopen the licence store, reload or
     * create the licence bytes, recompute the days remaining and queue notices. Every start
     * rebinds the UI and starts a new worker thread.
     */
    public void initSession(boolean flag) 
    {
        new StringBuffer().append("MA startApp q=").append(flag).toString();
        
        if(!flag)
        {
            new StringBuffer().append("MA startApp auto=").append(autoStarted).toString();
            ui.showWaitMessage(null);
        }
        
        autoStarted = false;
        // rebind returns the controller to use from now on, so the field is replaced.
        ui = ui.rebind();
        ui.setMenuHandler(this);
        String s = null;
        
        if(!flag)
        {
            // Created before any queueMessage call below or in loadOrCreateData, which both add to
            // it.
            pendingMessages = new Vector();
            byte abyte0[] = null;
            
            try
            {
                RecordStore recordstore = openRecordStore(recordStoreName, true);
                
                try
                {
                    try
                    {
                        // Record 1 is the primary copy and record 4 the fallback written by
                        // saveLicence. If both are missing, the data stays null and a new array is
                        // created.
                        abyte0 = recordstore.getRecord(1);
                    }
                    
                    catch(RecordStoreException recordstoreexception)
                    {
                        abyte0 = recordstore.getRecord(4);
                    }
                }
                
                catch(RecordStoreException recordstoreexception1)
                {
                    ui.showWaitMessage("Initializing");
                }
            }
            
            catch(RecordStoreException recordstoreexception2)
            {
                queueMessage("Information", new StringBuffer().append("Create ERS failed - ").append(recordstoreexception2).toString());
            }
            
            licenceData = loadOrCreateData(abyte0);
        }
        
        if(!flag)
        {
            upgradeRequired = false;

            // The expiry day is a two-byte day count at offset 29. Zero is replaced by day 1,
            // which makes daysRemaining equal 1 - today(), a large negative number.
            int i = (int)readLong(licenceData, 29, 2);
            if(i == 0)
            {
                i = setExpiryDay(1, licenceData);
            }

            daysRemaining = i - today();
            byte byte1 = licenceData[35];
            // Within the three-day grace (daysRemaining from -2 to 0), isExpired is false and a
            // licence notice is queued. Past the grace no notice is queued here, and process later
            // opens the licence menu.
            if(daysRemaining <= 0)
            {
                upgradeRequired = false;

                if(!isExpired())
                {
                    s = "To continue using this application, a licence is required.";
                }
                else if(upgradeRequired)
                {
                }
            }
            else
            {
                // For example, daysRemaining 1 yields "...stop working in 1 day.". Licence kind 2
                // suppresses this warning.
                if(daysRemaining < 7)
                {
                    if(byte1 != 2)
                    {
                        s = new StringBuffer().append("This application will stop working in ").append(daysRemaining).append(" day").append(daysRemaining != 1 ? "s." : ".").toString();
                    }
                }
                else if(!isLicenced())
                {
                    s = "This application is not yet licenced. Functionality may be restricted.";
                }
            }

            if(s != null)
            {
                StringBuffer stringbuffer = new StringBuffer().append(s);
                String s2 = "http://vendor.example/shop.html";
                queueMessage("Information", stringbuffer.append(new StringBuffer().append("\n\nLicences can be obtained from ").append(s2).toString()).toString());
            }
            
            licenceType = licenceData[15];
            
            // isVisible is false in this class, so the upgrade reminder appears only in subclasses
            // that override it.
            if(isVisible())
            {
                // Offset 20 holds the time the last queued message was shown. Offset 3 holds the
                // creation time and is used when nothing has been shown yet.
                long l = readLong(licenceData, 20, 8);
                if(l == 0L)
                {
                    l = readLong(licenceData, 3, 8);
                }
                
                // remind about upgrades every 90 days
                if(System.currentTimeMillis() - l > 7776000000L && pendingMessages.size() == 0)
                {
                    queueMessage("Information", getUpgradeInfo());
                }
            }
        }
        
        // Each session starts in state 1 on a new thread, and the old loop ends once it sees it is
        // no longer the current thread.
        state = 1;
        closed = false;
        thread = new Thread(this);
        thread.start();
        
        return;
    }
    
    /**
     * Record 3 holds the purchase reference in characters 0-19, the key in 20-63 and the email
     * from 64. The fields are loaded once, guarded by email being null. Any read or substring
     * failure sets all three to empty strings.
     */
    private void loadLicence()
    {
        if(email != null)
        {
            return;
        }
        
        try
        {
            byte abyte0[] = readRecord(recordStoreName, 3);
            String s = new String(abyte0);
            purchaseRef = s.substring(0, 20).trim();
            licenceKey = s.substring(20, 64).trim();
            email = s.substring(64).trim();
        }
        
        catch(Exception exception)
        {
            purchaseRef = "";
            email = "";
            licenceKey = "";
        }
        
        return;
    }
    
    /**
     * Writes only when a field has changed. Each field goes into a 128-byte buffer at the same
     * offsets loadLicence reads. An exception returns early with dirty still set, so a later call
     * tries again.
     */
    private void saveLicenceFields()
    {
        if(!dirty)
        {
            return;
        }
        
        try
        {
            byte abyte0[] = new byte[128];

            if(purchaseRef != null)
            {
                byte abyte1[] = purchaseRef.getBytes("UTF-8");
                System.arraycopy(abyte1, 0, abyte0, 0, abyte1.length);
            }

            if(licenceKey != null)
            {
                byte abyte2[] = licenceKey.getBytes("UTF-8");
                System.arraycopy(abyte2, 0, abyte0, 20, abyte2.length);
            }

            if(email != null)
            {
                byte abyte3[] = email.getBytes("UTF-8");
                System.arraycopy(abyte3, 0, abyte0, 64, abyte3.length);
            }
            
            writeRecord(recordStoreName, 3, abyte0);
            dirty = false;
        }
        
        catch(Exception exception)
        {
            return;
        }
        
        return;
    }
    
    /**
     * Subclasses return true to add the upgrade command and the periodic upgrade reminder.
     */
    public boolean isVisible()
    {
        return false;
    }
    
    public String getUpgradeInfo()
    {
        String s = host.getClassName();
        
        // The page name is the host's simple class name in lower case followed by "upg.html". For
        // example, host class a.b.MyApp gives "myappupg.html".
        return new StringBuffer().append("Please visit http://vendor.example/shop/").append(s.substring(s.lastIndexOf('.') + 1).toLowerCase()).append("upg.html for upgrade information").toString();
    }
    
    public final boolean isRunning()
    {
        // True only while a worker thread is set and startSession is not in progress.
        return thread != null && running;
    }
    
    protected final int getDaysRemaining()
    {
        return daysRemaining;
    }
    
    public final boolean isExpired()
    {
        // Gives three days of grace: daysRemaining -2 is not expired, while -3 is.
        return daysRemaining + 3 <= 0;
    }
    
    protected final boolean isLicenced()
    {
        // The licence kind byte at offset 35 must be positive. Both operands are evaluated because
        // the operator is a plain &.
        return licenceData[35] > 0 & !isExpired();
    }
    
    protected String getAppCode()
    {
        return null;
    }
    
    protected final String getShopUrl()
    {
        return "http://vendor.example/shop.html";
    }
    
    /**
     * With null input, builds a 100-byte array: marker 118 at offset 0, format 3 at offsets 1-2,
     * boot count 0 at 11, creation time at 3 and device hash at 16. Otherwise it unwraps the
     * stored value. Unreadable data without the 118 marker, or data with a format below 2, is
     * replaced by a fresh array.
     */
    private byte[] loadOrCreateData(byte abyte0[])
    {
        if(abyte0 == null)
        {
            abyte0 = new byte[100];
            writeLong(118L, abyte0, 0, 1);
            writeLong(3L, abyte0, 1, 2);
            writeLong(0L, abyte0, 11, 4);
            long l = System.currentTimeMillis();
            writeLong(l, abyte0, 3, 8);
            writeDeviceHash(abyte0);
            // Assigned before checkInitProperty because an init code may run engineer commands,
            // which work on licenceData.
            licenceData = abyte0;
            checkInitProperty("IslColdValue");
        }
        else
        {
            try
            {
                StreamedRef streamedref = (StreamedRef)(new ObjectStreamer()).deserialize(abyte0);
                abyte0 = (byte[])streamedref.getValue();
            }
            
            catch(Exception exception)
            {
                // Serialization failed, so the bytes are read as a raw array, which is accepted
                // when its first byte is the 118 marker.
                int i = (int)readLong(abyte0, 0, 1);
                if(i != 118)
                {
                    abyte0 = loadOrCreateData(null);
                }
            }
            
            int j = (int)readLong(abyte0, 1, 2);
            if(j < 2)
            {
                abyte0 = loadOrCreateData(null);
            }
            else
            {
                // Any accepted format of 2 or higher is stamped as format 3.
                writeLong(3L, abyte0, 1, 2);
            }
           
            licenceData = abyte0;
            checkInitProperty("IslWarmValue");
        }
        
        return abyte0;
    }
    
    protected final int getBootCount()
    {
        // The boot count is four bytes at offset 11. It is read and written here but never
        // incremented.
        return (int)readLong(licenceData, 11, 4);
    }
    
    protected final void setBootCount(int i)
    {
        writeLong(i, licenceData, 11, 4);
    }
    
    /**
     * An app property, when present, is applied as a code with a fixed phone code. A bad code
     * queues a notice and blocks the calling thread for 30 seconds.
     */
    private void checkInitProperty(String s)
    {
        String s1 = System.getProperty(s);
        
        if(s1 != null)
        {
            try
            {
                applyCode("2475475", s1);
            }
            
            catch(Exception exception1)
            {
                queueMessage("", "Invalid Initialization code 1");
                try
                {
                    Thread.currentThread();
                    Thread.sleep(30000L);
                }
                
                catch(InterruptedException interruptedexception1)
                {
                    ;
                }
            }
        }
    
        return;
    }
    
    private static int today()
    {
        // Whole days since the epoch in UTC, by integer division, so 1.5 days of milliseconds
        // gives 1.
        return (int)(System.currentTimeMillis() / 0x5265c00L);
    }
    
    /**
     * A positive argument is an absolute day number. Zero or a negative value means that many days
     * from today: 0 gives today and -30 gives today + 30. Only the low 16 bits are stored at
     * offset 29. The method also updates daysRemaining and returns the day.
     */
    private int setExpiryDay(int i, byte abyte0[])
    {
        int j = today();
        int k = i > 0 ? i : j - i;
        writeLong(k, abyte0, 29, 2);
        daysRemaining = k - j;
        
        return k;
    }
    
    /**
     * Default main screen is an empty form titled with the app name. Subclasses replace it.
     */
    protected Displayable createMainForm()
    {
        return new Form(getAppTitle());
    }
    
    /**
     * Saves at most once per session. startSession clears closed again through initSession.
     */
    public final void closeSession()
    {
        if(!closed)
        {
            saveAll();
            ui.rebind();
            closed = true;
        }
        
        return;
    }
    
    public final boolean isClosed()
    {
        return closed;
    }
    
    /**
     * Usually reached from the worker thread. Clearing thread first makes the current run loop
     * exit after this returns, while startSession starts a replacement thread.
     */
    private void restart() 
    {
        thread = null;
        ui.showWaitMessage("Restarting");
        closeSession();
        
        try
        {
            startSession();
        }
        catch(Throwable throwable)
        {
            logError("restart", throwable);
        }
        return;
    }
    
    /**
     * A closed session only clears the display. Otherwise the main screen is built and handed to
     * the controller with mode bit 0x10 set, and build errors are shown under the app title.
     */
    protected void showScreen() 
    {
        if(closed)
        {
            host.clearDisplay();
            return;
        } 
        
        AppInfo appinfo = new AppInfo(getAppTitle());
        
        try
        {
            buildScreen(appinfo);
            appinfo.mode |= 0x10;
            ui.runRequest(appinfo);
        }
        
        catch(Exception exception)
        {
           ui.showException(appinfo.title, exception);
        }  
        
        return;
    }
    
    protected Vector getCommands()
    {
        Vector vector = new Vector();
        
        // A locked screen offers only Unlock, which hides Exit and the licence menu.
        if(locked)
        {
            vector.addElement(unlockCommand);
        }
        else
        {
            addCommands(vector);
        }
        
        return vector;
    }
    
    /**
     * Adds the lock toggle, About, Upgrade (only when isVisible), the licence menu (when
     * unlicensed or fewer than 14 days remain), Exit and Reset.
     */
    protected void addCommands(Vector vector)
    {
        if(!locked)
        {
            vector.addElement(lockCommand);
        }
        else
        {
            vector.addElement(unlockCommand);
        }

        vector.addElement(aboutCommand);
        if(isVisible())
        {
            vector.addElement(upgradeCommand);
        }

        if(!isLicenced() || daysRemaining < 14)
        {
            vector.addElement(licenceMenuCommand);
        }

        vector.addElement(exitCommand);
        vector.addElement(resetCommand);
    }
    
    /**
     * Dispatches on the command label and the screen title using ==, which matches only identical
     * string instances such as the literals set in buildScreen. Returns a navigation label (null,
     * "Back", "Main" or a licence menu choice) and rethrows failures undeclared.
     */
    public String handleCommand(AppInfo appinfo) 
    {
        try
        {
            String s = appinfo.label;
            String s1 = appinfo.title;
            String s2 = null;
            if(s == "Lock")
            {
                // Setting buildReq makes the run loop rebuild the main screen with the reduced
                // command set.
                locked = true;
                buildReq = true;
            }
            else

            if(s == "Unlock")
            {
                // The dialog times out after 5000 ms, and only the unlock command clears the lock.
                Command command2 = ui.showDialog("\n\nUnlock screen?", unlockScreenCommand, 5000);
                
                if(command2 == unlockScreenCommand)
                {
                    locked = false;
                    buildReq = true;
                }
            }
            else
            
            if(s == "Exit")
            {
                exitApp();
                state = 1;
            }
            
            else
            
            if(appinfo.command == ScreenController.goCommand)
            {
                Item item = appinfo.item;
                
                if(item != null && (item instanceof StringItem))
                {
                    platformRequest(((StringItem)item).getText(), true);
                }
            }

            else 
            
            if(s == "Uninstall Licence")
            {
                uninstallLicence();
            }
            else
            
            if(s == "Stop Demo")
            {
                demoEnd = 0L;
            }
            
            else 
            
            if(s == "Reset to defaults")
            {
                // Confirmation sets state 2, which makes process restart the session. A refusal
                // returns to state 1.
                if(confirm("Reset to defaults", "Do you want to reset all settings?"))
                {
                    ui.showWaitMessage(null);
                    onReset();
                    state = 2;
                }
                else
                {
                    state = 1;
                }
            }
            
            else
            
            if(s == "Setup")
            {
                onSetup();
                buildReq = true;
            }
            
            else
            
            if(s1 == "Licence Menu" && (s == "OK" || appinfo.command == List.SELECT_COMMAND))
            {
                String s3 = licenceList.getString(licenceList.getSelectedIndex());
                s2 = s3;
                loadLicence();
                
                if(s3 != "Set Licence Key" && licenceKey.length() > 0)
                {
                    StringBuffer stringbuffer;
                    StringBuffer stringbuffer1 = stringbuffer = new StringBuffer();
                    StringBuffer stringbuffer2 = new StringBuffer();
                    String s4 = ErrorText.getText(3252);
                    stringbuffer1.append(stringbuffer2.append(s4).append("\n").toString());
                    StringBuffer stringbuffer3 = new StringBuffer();
                    String s5 = ErrorText.getText(3904);
                    stringbuffer.append(stringbuffer3.append(s5).append("\n\n").toString());
                    stringbuffer.append("Set Licence Key?");
                    
                    Command command = ui.promptCommand("Licence Menu", stringbuffer.toString(), new Object[] {
                           "Set Licence Key", s3
                    });
                    
                    s2 = command.getLabel();
                } 
            }
            
            else
            
            if((s1 == "Engineer Mode" || s1 == "Set Licence Key" || s1 == "Upgrade") && s == "OK")
            {
                String label = ((Item)keyField).getLabel();
                
                String s6 = keyField.getString();
                // An empty entry just navigates back without applying anything.
                if(s6.length() == 0)
                {
                    s2 = "Back";
                }
                else
                {
                    String s7;
                    if(s1 == "Set Licence Key")
                    {
                        try
                        {
                            // A purely numeric entry is compared with a 16-bit checksum of the
                            // stored key, derived from the seed. On a match the stored key itself
                            // is applied.
                            int i = Integer.parseInt(s6);
                            loadLicence();
                            
                            // a numeric checksum of the stored key stands for the key itself
                            if(licenceKey.length() > 0)
                            {
                                String s31 = licenceKey;
                                int j1 = getSeed().hashCode() % 47547 & 0xffff;
                                int k1 = HashCodes.weightedHash(j1, s31) & 0xffff;
                                if(k1 == i)
                                {
                                    s6 = licenceKey;
                                }
                            }
                        }
                        catch(Exception exception2)
                        {
                            ; 
                        }
                    }
                    
                    try
                    {
                        // A successful code resets the retry delay and clears the stored reference
                        // and key. Outside Engineer Mode, state 2 schedules a session restart.
                        // applyCode returns text only for its query code, so most successes show
                        // "<label> OK".
                        s7 = applyCode(getPhoneCode(), s6);
                        testRetryDelay = 2000;
                        purchaseRef = "";
                        licenceKey = "";
                        dirty = true;
                        saveLicenceFields();
                        if(appinfo.title != "Engineer Mode")
                        {
                            state = 2;
                            s2 = "Main";
                        }
                        else
                        {
                            s2 = "Back";
                        }
                        
                        if(s7 == null)
                        {
                            s7 = new StringBuffer().append(label).append(" OK").toString();
                        }
                    }
                    
                    catch(Exception exception3)
                    {
                        // The delay grows by half after each failure up to 60000 ms: 2000, 3000,
                        // 4500, 6750. The warning appears once the delay used exceeds 5000, which
                        // is the fourth failure in a row.
                        String s8 = new StringBuffer().append("Invalid ").append(label).append("!\n").toString();
                        int j = testRetryDelay;
                        if(j > 5000)
                        {
                            s8 = new StringBuffer().append(s8).append("WARNING Invalid entries may damage the application").toString();
                        }
                        
                        testRetryDelay = testRetryDelay * 3 / 2;
                        if(testRetryDelay > 60000)
                        {
                            testRetryDelay = 60000;
                        }
                        
                        Displayable displayable = ui.createDisplayable(new AppInfo(s, s8));
                        // The error screen stays up while this command thread sleeps for the
                        // current delay.
                        ui.pushScreen(8, displayable);
                        Thread.currentThread();
                        Thread.sleep(j);
                        s7 = null;
                        s2 = "Back";
                    }
                    
                    if(s7 != null)
                    {
                        showMessage(s1, s7);
                    }
                }
            }
            
            else if(s1 == "Update Software" && s == "OK")
            {
                exitApp();
            }
            
            else if((s1 != "Request Licence Key" && s1 != "Request Trial Key") || s != "OK")
            {
                // Any other command returns to state 1, except a timeout, which leaves the state
                // unchanged.
                if(s != "Timeout")
                {
                    state = 1;
                }
            }
            else
            {
                boolean flag = s1 == "Request Trial Key";
                String s8 = purchaseField.getString().trim();
                String s9 = emailField.getString().trim();  
                
                try
                {
                    // Changed reference or email values are saved before the request, so they are
                    // kept even if it fails.
                    if(!s8.equals(purchaseRef) || !s9.equals(email))
                    {
                        purchaseRef = s8;
                        email = s9;
                        dirty = true;
                        saveLicenceFields();
                    }
                    
                    boolean flag1 = registerKey(flag, 0, s9, "Requesting key");
                    if(flag1)
                    {
                        showMessage(s1, ErrorText.getText(3266));
                        // A code applied from the server changes the licence bytes, so the session
                        // is restarted to recompute expiry.
                        restart();
                    }
                }
                
                catch(Exception exception4)
                {
                    // The retry deadline uses the delay from before it grows. After the error is
                    // shown, only the time left until that deadline is slept.
                    long l = System.currentTimeMillis() + testRetryDelay;
                    testRetryDelay = testRetryDelay * 3 / 2;
                    if(testRetryDelay > 60000)
                    {
                        testRetryDelay = 60000;
                    }
                    
                    // A SecurityException shows a registration notice naming the server and then
                    // exits the app. Other failures are shown wrapped with code 32.
                    if(exception4 instanceof SecurityException)
                    {
                        Object aobj[] = new Object[2];

                        String s10 = ErrorText.getText(3207);
                        aobj[0] = s10;

                        StringBuffer stringbuffer4 = new StringBuffer();
                        String s11 = ErrorText.getText(593086);
                        String s12 = "licensing.example";
                        String s13 = stringbuffer4.append(s11).append("http://").append(s12).toString();
                        aobj[1] = s13;
                        showMessage("Registration", aobj);
                        exitApp();
                    }
                    
                    else
                    {
                        CodedException codedexception1 = CodedException.wrap(32, exception4);
                        ui.showException("OTA registration", codedexception1);
                    }
                    
                    int j = (int)(l - System.currentTimeMillis());
                    if(j > 0)
                    {
                        ui.showWaitMessage(null);
                        Thread.currentThread();
                        Thread.sleep(j);
                    }
                }
                
                s2 = "Back";
            }
            
            return s2;
        }
        catch(Throwable throwable)
        {
            throw rethrowChecked(throwable);
        }
    }
    
    /**
     * Builds a log entry from the phone code, the crypto version and key, the device id, the
     * email, the purchase reference ("TRIAL" for trials), the platform name and "7", then sends it
     * through requestKey. Returns true only when the server's text was applied as a code.
     */
    private boolean registerKey(boolean flag, int i, String s, String s1) 
    {
        try
        {
            boolean flag2 = false;
            String s2;
            if(flag)
            {
                s2 = "TRIAL";
            }
            else
            {
                s2 = purchaseRef;
            }
            
            String s3 = s1;
            String s4 = s2;
            String s5 = s;
        
            LicenseKey licensekey = createCrypto();
            licensekey.setKey(getAppCode());
            String s7 = getPhoneCode();
            Integer integer = new Integer(licensekey.getVersion());
            String s8 = licensekey.getKey();
            String s9 = getBluetoothId();
            
            s9 = s9 != null ? s9 : "";
            String s10 = System.getProperty("microedition.platform");
            LogEntry logentry = new LogEntry(s7, integer, s8, s9, s5, s4, s10, "7");
            
            Vector vector = requestKey(logentry, s3);
           
            // The reply vector holds, in order, a key or code string, an optional message object
            // and an integer of flags.
            String s12 = (String)vector.elementAt(0);
            Object obj = vector.elementAt(1);
            int j = ((Integer)vector.elementAt(2)).intValue();
            
            if(s12 != null)
            {
                // bit 0 set: the server sent a licence key to store, else a code to apply
                if((j & 1) != 0)
                {
                    licenceKey = s12;
                    dirty = true;
                    saveLicenceFields();
                }
                else
                {
                    try
                    {
                        applyCode(getPhoneCode(), s12);
                        flag2 = true;
                    }
                    
                    catch(Exception exception1)
                    {
                        throw new Exception("OTA registration failure 3");
                    }                
                }
            }
            
            // The message is shown when i is 0 or shares a bit with the reply flags. The one call
            // here passes 0, so any message is shown.
            if(obj != null && (i == 0 || (i & j) != 0))
            {
                AppInfo appinfo = new AppInfo("Registration", obj, ScreenController.backCommand);
                ui.runMenuLoop(appinfo);
            }
            
            return flag2;
        }
        catch(Throwable throwable)
        {
            throw rethrowChecked(throwable);
        }
    }
    
    /**
     * Sends the entry fields and host properties in a randomly tagged envelope, together with
     * protocol 7, the parsed host version and a byte 1. It waits up to about 55 s in total and
     * accepts only a reply whose envelope matches the request.
     */
    private Vector requestKey(LogEntry logentry, String s)
    {
        try
        {
            ResultHolder resultholder = new ResultHolder();
            Vector vector1 = new Vector();
            vector1.addElement(logentry.name);
            vector1.addElement(logentry.length);
            vector1.addElement(logentry.path);
            vector1.addElement(logentry.type);
            vector1.addElement(logentry.artist);
            vector1.addElement(logentry.genre);
            vector1.addElement(host.getSystemProperties());
            StreamedRef request = new StreamedRef(new Random().nextLong(), vector1);
            MidletHost midlethost = host;
            Vector vector = new Vector();
            vector.addElement(new Integer(7));
            vector.addElement(new Long(Area.parseVersion(midlethost.getVersion())));
            vector.addElement(new Byte((byte)1));
            vector.addElement(request);

            Long long2 = new Long(System.currentTimeMillis());
            
            ui.showWaitMessage(s);
            
            String string = new StringBuffer().append("http://").append("licensing.example").append("/servlet/registration?AC=D").toString();
         
            resultholder.start(long2, string, vector);    
            
            // Waits up to 5 s quietly before showing the cancel option.
            ObjectStreamer objectstreamer = resultholder.waitForResult(5000L);
            
            if(objectstreamer == null)
            {
                ScreenController.updateWait(s, null, ScreenController.createLabel("\n\nPress Cancel, to ignore for now and try again later"));
                ScreenController.addCancelCommand();
                
                // Fifty passes, each polling for the reply and then waiting up to 1000 ms for a
                // Cancel press.
                for(int i = 0; i < 50000; i += 1000)
                {
                    objectstreamer = resultholder.waitForResult(0L);
                    if(objectstreamer != null)
                    {
                        break;
                    }
                    
                    Command command = ui.awaitCommand(null, 1000);
                    if(command == ScreenController.cancelCommand)
                    {
                        break;
                    }
                }
            }
            
            if(objectstreamer == null)
            {
                throw new Exception("Connection timeout or cancelled");
            }
            
            StreamedRef streamedref2;
        
            try
            {
                streamedref2 = (StreamedRef)objectstreamer.readObject();
            }
            
            catch(ClassCastException e1)
            {
                throw new Exception("OTA registration failure 1");
            }
            
            // Rejects a reply that does not match the request sent.
            if(!streamedref2.matches(request))
            {
                throw new Exception("OTA registration failure 2");
            }
            
            return (Vector)streamedref2.getValue();
        }
        catch(Throwable throwable)
        {
            throw rethrowChecked(throwable);
        }
    }
    
    protected final void setState(int state)
    {
        this.state = state;
    }
    
    /**
     * Loops while this thread is still the current one. It idles in 50 ms steps while a session is
     * starting, otherwise runs one process step and rebuilds the screen when requested.
     */
    public void run()
    {
        buildReq = true;
        while(thread == Thread.currentThread()) 
        {
            try
            {
                if(!isRunning())
                {
                    Thread.currentThread();
                    Thread.sleep(50L);
                }
                else
                {
                    process(pollInterval);
                    pollState = 0;
                    
                    if(thread == Thread.currentThread() && buildReq)
                    {
                        buildReq = false;
                        showScreen();
                    }  
                }
            }
            
            catch(AbortError abort)
            {
                // The first AbortError resets a non-idle state to 1. An AbortError while already
                // in state 1 ends the loop.
                if(state != 1)
                {
                    state = 1;
                }
                else
                {
                    break;
                }
            }
            
            catch(Throwable throwable)
            {
                // Errors from a thread that has been replaced are dropped. Otherwise the error is
                // shown, falling back to console output, and the loop returns to state 1 with a
                // rebuild.
                if(thread == Thread.currentThread())
                {
                    String title = new StringBuffer().append("process ").append(state).toString();
                    
                    try
                    {
                        ui.showException(title, throwable);
                    }
                    
                    catch(Exception exception)
                    {
                        System.out.println(new StringBuffer().append("run exception ").append(throwable).toString());
                    }
                    
                    state = 1;
                    buildReq = true;
                }
            }
        }
        
        return;
    }
    
    /**
     * Unchecked throwables are rethrown as they are. Checked exceptions return normally, so the
     * caller decides what to do with them.
     */
    public static void rethrowIfFatal(Throwable throwable) 
    {
        if(throwable instanceof Error) 
        {
            throw (Error)throwable;
        } 
        else if(throwable instanceof RuntimeException) 
        {
            throw (RuntimeException)throwable;
        } 
       
        return;
    }
    
    /**
     * Does one step of the state machine. State 1 polls messages and licence status, 2 restarts, 3
     * opens Engineer Mode, 7 opens the licence menu and 10 uninstalls. Any other state just sleeps
     * for the interval.
     */
    protected void process(long l)
            throws InterruptedException
    {
        if(thread != Thread.currentThread())
        { 
            return;
        }
   
        pollState = 0;
        if(l < 0L)
        {
            l = 0L;
        }
        
        // pollState 1 marks this plain sleep, which refresh cannot interrupt.
        if(closed || autoStarted)
        {
            pollState = 1;
            Thread.currentThread();
            Thread.sleep(pollInterval);
            pollState = 0;
            return;
        }
        
        switch(state)
        {
            default:
                Thread.currentThread();
                Thread.sleep(l);
                return;

            case 10: 
                uninstallLicence();
                return;
                  
            case 7: 
                ui.runWithHandler(this, "Licence Menu");
                return;
                
            case 1:
                if(pendingMessages.size() > 0)
                {
                    // Each message is shown in turn, and the time is stored at offset 20 for the
                    // upgrade-reminder check in initSession.
                    while(pendingMessages.size() > 0)
                    {
                        Object aobj[] = (Object[])pendingMessages.elementAt(0);
                        pendingMessages.removeElementAt(0);
                        
                        showMessage((String)aobj[0], aobj[1]);
                        writeLong(System.currentTimeMillis(), licenceData, 20, 8);
                    }
                    
                    state = 1;
                }
                
                // A nonzero uninstall code at offset 31 takes priority and leads to the uninstall
                // screen. Otherwise an expired licence forces the licence menu without a back
                // command.
                if((int)readLong(licenceData, 31, 4) != 0)
                {
                    state = 10;
                }
                else
                {
                    boolean flag1 = isExpired();
                    if(flag1)
                    {
                        checkExpiryDays = true;
                        state = 7;
                    }
                }
                
                // Raised to at least 1 ms before the controller wait.
                if(l < 1L)
                {
                    l = 1L;
                }        
                
                waitFor(l);
                return;
                
            case 2:
                state = 1;
                restart();
                return;

            case 3:
                ui.runWithHandler(this, "Engineer Mode");
                buildReq = true;
                state = 1;
                return;
        }
    }  
           
    /**
     * pollState 2 marks that refresh may wake the controller before the wait ends.
     */
    protected final void waitFor(long millis)
    {
        pollState = 2;
        ui.runHandler(null, (int)millis);
        pollState = 0;
        return;
    }
    
    /**
     * Wakes the worker only during waitFor. It does nothing during the plain sleep in process.
     */
    public final void refresh()
    {
        if(pollState == 1)
        {
            return;
        }
  
        if(pollState == 2)
        {
            ui.wakeUp();
        }
        
        return;
    }
    
    protected void onSetup() 
    {
    }
    
    private void exitApp()
    {
        // Stops unconditionally, even when locked, before telling the host to destroy the app.
        stop(true);
        host.notifyDestroyed();
    }
    
    public final boolean platformRequest(String url, boolean flag)
    {
        try
        {
            // The host reports whether the app must exit before the request can be served, and
            // exitApp is then called here.
            boolean mustExit = host.platformRequest(url);
            
            if(mustExit)
            {
                exitApp();
            }
            
            return mustExit;
        }
        catch(ConnectionNotFoundException connectionnotfoundexception)
        {
            throw rethrowChecked(connectionnotfoundexception);
        }
    }
    
    /**
     * The first time, for a licensed app, this asks for confirmation. It then regenerates the
     * device hash, derives a check-digit code from the device code and app title, stores it at
     * offset 31, sets the expiry to today and clears the licence kind. Whenever a code is present,
     * it shows the phone and uninstall codes.
     */
    private void uninstallLicence()
    {
        int i = (int)readLong(licenceData, 31, 4);
        if(i == 0 && isLicenced())
        {
            if(!confirm("Uninstall Licence", new StringBuffer().append("WARNING - This will uninstall the licence and disable ").append(getAppTitle()).append(", confirm?").toString()))
            {
                state = 1;
                return;
            }
            byte abyte0[] = licenceData;
            // Clearing the cache makes getDeviceCode recompute from the new hash. When no device
            // id is found, that hash is random, so the phone code changes.
            cachedDeviceCode = 0;
            
            writeDeviceHash(abyte0);

            int deviceCode = getDeviceCode();
            HashCodes codec = new HashCodes();
            String appCode = getAppTitle();
            i = codec.checkDigit(deviceCode, appCode);
            
            writeLong(i, abyte0, 31, 4);
            setExpiryDay(0, abyte0);
            licenceData[35] = 0;
        }
        if(i != 0)
        {
            Command command = ui.promptCommand("Licence Removed", new Item[] {
                new StringItem(getAppTitle(), null), new StringItem("Phone Code", getPhoneCode()), new StringItem("Uninstall Code", new StringBuffer().append("").append(i).append("\n").toString())
            }, new Command[] {
                licenceMenuCommand, exitCommand, licenceCommand
            });
            
            // The menu is opened with checkExpiryDays false, so the licence list keeps its back
            // command.
            if(command == licenceMenuCommand)
            {
                checkExpiryDays = false;
                state = 7;
                return;
            }
          
            if(command == exitCommand)
            {
                exitApp();
            }
        }
                   
        return;             
    }
    
    public final void checkEngineerCode(int i)
    {
        // Each matching key advances the position. Completing the whole sequence sets state 3, and
        // then the position resets. A wrong key resets to 0 without counting that key as a new
        // start.
        if(engineerCode.charAt(engineerCodePos) == i)
        {
            engineerCodePos++;
            if(engineerCodePos != engineerCode.length())
            {
                return;
            }
            state = 3;
        } 
        engineerCodePos = 0;
        return; 
    }
   
    /**
     * Decodes a typed code and runs the commands it contains. A code whose first three characters
     * are "gpj" followed by the number 1 instead returns the phone code with a seed checksum. Any
     * failure, including input under three characters, becomes CodedException 3204. Otherwise
     * returns null.
     */
    private final String applyCode(String s, String s1)
            throws CodedException
    {
        try
        {
            String s2 = s1.toLowerCase();
           
            char[] achar = s2.toCharArray();
            String s3;
            String s4;
            String s5;
            
            if(achar[1] == 'p' && achar[2] == 'j' && achar[0] == 'g')
            {
                int i = Integer.parseInt(s2.substring(3, Math.min(s2.length(), 6)));
                switch(i)
                {
                    case 1:
                        String s6 = getSeed();
                        s3 = new StringBuffer().append(getPhoneCode()).append(" ").append(HashCodes.sumChars(s6)).toString();
                        return s3;
                }
            }
            
            s3 = null;
            
            try
            {
                s4 = s2;
                s5 = decodeCode(s, s4);
                s3 = s5;
            }
            
            catch(Exception exception2)
            { 
                try
                {
                    // The fallback treats the entry as a decimal number, converts it to hex and
                    // decodes again. If that also fails, the first decoding error is rethrown.
                    s4 = HashCodes.toHex(Long.parseLong(s2));
                    s5 = decodeCode(s, s4);
                    s3 = s5;
                }
                
                catch(Exception exception)
                {
                }
                
                if(s3 == null)
                { 
                    throw exception2;
                }
            }
            
            // characters with the high bit set start a new engineer command
            s3 = new StringBuffer().append(s3).append('\200').toString();
            // For example, the decoded characters 0xE4, 0xF3 and then the appended 0x80 run the
            // commands "d" and "s". The final 0x80 only flushes the last command.
            StringBuffer stringbuffer = new StringBuffer();
            
            for(int j = 0; j < s3.length(); j++)
            {
                char c = s3.charAt(j);
                boolean flag = (c & 0x80) == 128;
                
                if(flag)
                {
                    if(stringbuffer.length() > 0)
                    {
                        runEngineerCommand(stringbuffer.toString());
                        stringbuffer.setLength(0);
                    }
                    
                    c &= 0x7f;
                }
                
                stringbuffer.append(c);
            }
        }
        
        catch(Throwable throwable)
        {
            throw new CodedException(3204, null);
        }
        
        return null;
    }
            
    /**
     * Runs one engineer command against the licence bytes. "d" recreates the store, "s" saves,
     * "ul" uninstalls, "v" shows bytes, "w" writes bytes, and "l", "sl" and "t" set the licence
     * kind and expiry. Anything else throws "Invalid code".
     */
    private final void runEngineerCommand(String s) 
    {
        try
        {
            if(licenceData == null)
            {
                throw new Exception("Missing ERS");
            }
            
            if(s.equals("d"))
            {
                String s1 = recordStoreName;
                // The store is closed before it is deleted, and the new array is written only at
                // the next save.
                closeStore(s1);
                String s2 = recordStoreName;
                host.deleteRecordStore(s2);
                licenceData = loadOrCreateData(null);
                return;
            }
            
            if(s.equals("s"))
            {
                saveLicence();
                return;
            }
            
            if(s.equals("ul"))
            {
                uninstallLicence();
                return;
            }
            
            if(s.startsWith("v"))
            {
                String s3 = s.substring("v".length());
                // Takes two hex digits for the offset and one for the count, so "v1f4" shows four
                // bytes from offset 31, labelled "1f".
                int i = Integer.parseInt(s3.substring(0, 2), 16);
                int j = Integer.parseInt(s3.substring(2, 3), 16);
                StringBuffer stringbuffer = new StringBuffer();
                
                for(int k = i; k < i + j; k++)
                {
                    int l = licenceData[k] & 0xff;
                    String s4 = l >= 16 ? " " : " 0";
                    stringbuffer.append(new StringBuffer().append(s4).append(Integer.toHexString(l)).toString());
                }
                
                StringItem stringitem = new StringItem(Integer.toHexString(i), stringbuffer.toString());
                showMessage("Engineer View", new Item[]{stringitem});
                return;
            }
            
            if(s.startsWith("w"))
            {
                String s5 = s.substring("w".length());
                // Two hex digits give the start offset, and each following pair is one byte.
                // "w0f05" writes 0x05 at offset 15, and a trailing single digit is written as one
                // byte.
                int i1 = Integer.parseInt(s5.substring(0, 2), 16);
                
                for(int j1 = 2; j1 < s5.length(); j1 += 2)
                {
                    String s6 = s5.substring(j1);
                    
                    if(s6.length() > 2)
                    {
                        s6 = s6.substring(0, 2);
                    }
                    
                    int k1 = Integer.parseInt(s6, 16);
                    licenceData[i1++] = (byte)k1;
                }
                
                return;
            }
            
            if(s.startsWith("l") || s.startsWith("sl") || s.startsWith("t"))
            {
                String s7 = "l";
                
                if(s.startsWith("sl"))
                {
                    s7 = "sl";
                }
                else
                
                if(s.startsWith("t"))
                {
                    s7 = "t";
                }
                
                // Without a two-character suffix, the expiry is absolute day 32767, far enough
                // ahead that appendExpiryNote shows no date.
                int l1 = 0x7fff;
                
                // A bare "l" resets the licence type to 0. "sl" and "t" need a two-character
                // suffix, and only "l" accepts a one-character licence type.
                if(s.equals("l"))
                {
                    licenceType = 0;
                    licenceData[15] = licenceType;
                }
                
                else 
                {
                    String s8 = s.substring(s7.length());
                    
                    if(s8.length() == 2)
                    {
                        l1 = HashCodes.decodeOffset(s8);
                    }
                    
                    else
                    if(s7 == "l" && s8.length() == 1)
                    {
                        licenceType = (byte)s8.charAt(0);
                        licenceData[15] = licenceType;
                    }
                
                    else
                    {
                        throw new Exception("Invalid code");
                    }
                }
                
                // Every command except "t" clears the uninstall code so the app works again.
                if(s7 != "t")
                {
                    writeLong(0L, licenceData, 31, 4);
                }
                
                byte byte0;
                if(s7 == "l") 
                {
                    byte0 = 1;
                }
                
                else
                 
                if(s7 == "t")
                {
                    byte0 = 3;
                }

                else
                {
                    byte0 = 2;
                }
                
                // The licence kind is 1 for "l", 2 for "sl" and 3 for "t", and today's day number
                // is stored at offset 36.
                writeLong(byte0, licenceData, 35, 1);
                int i2 = today();
                writeLong(i2, licenceData, 36, 2);
                setExpiryDay(l1, licenceData);
            } 
            
            else
            {
                throw new Exception("Invalid code");
            }
        }
        
        catch(Throwable throwable2)
        {
            throw rethrowChecked(throwable2);
        }
        
        return;
    }
    
    /**
     * With a device id, hashes its digits from a seed-derived start value. Otherwise, or if
     * hashing throws, it uses a random value. The result goes to offset 16, from which
     * getDeviceCode derives the phone code.
     */
    private void writeDeviceHash(byte abyte0[])
    {
        String s = getBluetoothId();
        
        int j = Integer.MAX_VALUE;
        if(s != null)
        {
            String s1 = HashCodes.digitsOnly(s);
            String s2 = getSeed();
            
            try
            {
               int i = s2.hashCode() % 47547;
               j = HashCodes.weightedHash(i, s1);
            }
            
            catch(Exception exception)
            {
            }
        }
        
        if(j == Integer.MAX_VALUE)
        {
            j = hashCode() + (new Random()).nextInt();
        }
        
        writeLong(j, abyte0, 16, 4);
        
        return;
    }
    
    /**
     * Prefers the platform device id and falls back to the host's Bluetooth address.
     */
    private String getBluetoothId()
    {
        String s = getDeviceId();
           
        if(s == null)
        {
            s = host.getBluetoothAddress();
        }
        
        if(s != null)
        { 
           // A value made only of '0' characters, such as "000000000000", is discarded. Separators
           // such as colons would keep it.
           String s1 = s.replace('0', ' ');
           
           // an address of only zeros counts as missing
           boolean flag = s1.trim().length() == 0;
           if(flag)
           {
               s = null;
           }
        }
        
        return s;
    }
    
    /**
     * Computed lazily from the hash at offset 16 and reduced to the range 0 to 999998. A result of
     * 0 is recomputed on each call.
     */
    private int getDeviceCode()
    {
        if(cachedDeviceCode == 0)
        {
            int i = (int)readLong(licenceData, 16, 4);
            cachedDeviceCode = HashCodes.mixDigits(i, 6) % 999999;
        }
          
        return cachedDeviceCode;
    }
    
    private String getPhoneCode()
    {
        // No zero padding is added, so device code 123456 gives "2123456" and 42 gives "242".
        return new StringBuffer().append("2").append(getDeviceCode()).toString();
    }
    
    private String decodeCode(String s, String s1) throws Exception
    {
        // Verification depends on the seed, the phone code and the entered code together.
        CodeVerifierImpl codedecoder = new CodeVerifierImpl();
        String s2 = getSeed();
        return codedecoder.verify(s2, s, s1);
    }
    
    protected abstract String getLogoPath(boolean color);
    
    protected abstract String getCopyright();
    
    public abstract String getVersionName();
    
    /**
     * Supplies the key object whose version and key registerKey sends to the server.
     */
    protected abstract LicenseKey createCrypto();
    
    protected final void showMessage(String title, Object message)
    {
        // Waits for the user to acknowledge before returning.
        ui.promptCommand(title, message, ScreenController.okAltCommand);
        return;
    }
    
    private boolean confirm(String title, String message) 
    {
        // Only the yes command counts as agreement. Any other result, including none, returns
        // false.
        return ui.promptCommand(title, message, new Command[] 
                {
                  yesCommand, noCommand
                }) == yesCommand;
    }
            
    protected String getSeed()
    {
        // The seed feeds the device hash, code decoding and the key checksum, so overriding it
        // changes the phone code and which codes are accepted.
        return "?";
    }
     
    public String getAppTitle()
    {
        // The title also names the licence store and feeds the uninstall check digit, so changing
        // it changes both.
        return host.getAppName();
    }
            
    public static boolean isCalendarSupported()
    {
        // Calendar support is judged only by whether the PIM version property is present.
        return System.getProperty("microedition.pim.version") != null;
    }
    
    public final boolean hasCalendar()
    {
        return isCalendarSupported();
    }
    
    // returns the String keys in ascending order
    public static Vector sortKeys(Vector keys)
    {
        // Insertion sort in O(n²). Each key goes after any equal keys already placed, so
        // ["b","a","b"] becomes ["a","b","b"]. A non-String element throws ClassCastException.
        Vector sorted = new Vector();
        
        for(int i = 0; i < keys.size(); i++)
        {
            String key = (String)keys.elementAt(i);
            int pos = 0;
            while(pos < sorted.size() && ((String)sorted.elementAt(pos)).compareTo(key) <= 0)
            {
                pos++;
            }
            sorted.insertElementAt(key, pos);
        }
        
        return sorted;
    }
    
    public static String getSimpleName(Class cls)
    {
        String name = cls.getName();
        // "a.b.C" gives "C", and a name without a package is returned whole.
        return name.substring(name.lastIndexOf('.') + 1);
    }
    
    public static Image getImage(Object key)
    {
        // Only String keys are loaded as resource paths. A failed load returns null without
        // caching, so it is tried again next time.
        Image image = (Image)imageCache.get(key);
        
        if(image == null && (key instanceof String))
        {
            String path = (String)key;
                    
            try
            {
                image = Image.createImage(path);
                imageCache.put(path, image);
            }
        
            catch(Exception exception)
            {
            }
        }
        
        return image;
    }
     
    public final boolean isLocked()
    {
        return locked;
    }
    
    public final void setLocked(boolean locked)
    {
        this.locked = locked;
        
        return;
    }
    
    // stores the low j bytes of l, least significant byte first
    public static void writeLong(long l, byte abyte0[], int i, int j) 
    {
        // For example, writeLong(0x1234, b, 29, 2) sets b[29] to 0x34 and b[30] to 0x12. Bytes
        // beyond j are dropped.
        for(int i1 = 0; i1 < j; i1++)
        {
            long l1 = 255L & l;
            abyte0[i++] = (byte)(int)l1;
            l >>>= 8;
        }
        
        return;
    }
    
    public static long readLong(byte abyte0[], int i, int j) 
    {
        // The inverse of writeLong. Each byte is masked unsigned, so reading the example bytes
        // gives 0x1234. With j equal to 8, a set top bit makes the result negative.
        long l = 0L;
        
        for(int i1 = 0; i1 < j; i1++)
        {
            long l1;
            l += (l1 = (long)(255 & abyte0[i++])) << i1 * 8;
        }
        
        return l;
    }
    
    public static void reverseBytes(byte bytes[]) 
    {
        // Reverses exactly the first eight bytes in place, so the array must hold at least eight.
        for(int i = 0; i < 4; i++)
        {
            byte swap = bytes[i];
            bytes[i] = bytes[7 - i];
            bytes[7 - i] = swap;
        }
        
        return;
    }
           
    protected final void queueMessage(String title, Object message)
    {
        // Each entry is a title and message pair, shown by process in state 1 in the order queued.
        pendingMessages.addElement(new Object[]{
        title, message
        });
    
        return;
    }
    
    /**
     * Always throws: unchecked throwables pass through unchanged and checked ones are wrapped in a
     * new Error.
     */
    public final void logError(String context, Throwable throwable)
    {
        String title = new StringBuffer().append(getAppTitle()).append(" ").append(context).toString();
        ui.showException(title, throwable);
        rethrowIfFatal(throwable);
        throw new Error(throwable.toString());
    }
    
    public final void buildScreen(AppInfo appinfo) 
    {
        // Fills appinfo according to the screen title: the main screen, About, the licence menu,
        // the key-entry screens or the key-request screens. Other titles are left unchanged.
        String s = appinfo.title;
        String s1;
        boolean flag;
        StringItem stringitem;
        TextField textfield;
        String s2;
        
        if(s.equals(getAppTitle()))
        {
            appinfo.data = createMainForm();
            appinfo.extra = getCommands();
            appinfo.hint = getAppTitle();
        }
        else
        
            if(s == "About")
            {
                long l = System.currentTimeMillis();
                
                // Keeps the last four About times. Requests at 0, 10, 20 and 30 s give 30000 <
                // 60000, which adds the Engineer Mode entry.
                for(int j = 0; j < 3; j++)
                {
                    aboutTimestamps[j] = aboutTimestamps[j + 1];
                }
                
                aboutTimestamps[3] = l;
                
                // four About requests within a minute unlock Engineer Mode
                if(l - aboutTimestamps[0] < 60000L)
                {
                    appinfo.extra = new Object[] {
                        "Engineer Mode", licenceCommand
                    };
                }
                else
                {
                    appinfo.extra = licenceCommand;
                }
             
                appinfo.data = aboutBuilder.getItems();
            }
            
            else
            
                if(s == "Licence Menu")
                {
                    if(upgradeRequired)
                    {
                        appinfo.title = "Update Software";
                        Object aobj3[] = new Object[4];
        
                        aobj3[0] = ErrorText.getText(3264);
                        aobj3[1] = ErrorText.getText(593078);
                        aobj3[2] = new StringItem("", "http://vendor.example/shop.html");
                        aobj3[3] = ErrorText.getText(68801);
                        appinfo.data = aobj3;
        
                        appinfo.extra = (new Object[] {
                            "About", yesCommand, "Exit"
                        });
                    }
                    else
                    {
                        String as[] = (new String[] {
                            "Request Trial Key", "Request Licence Key", "Set Licence Key"
                        });
                        s1 = "Licence Menu";
        
                        // Type 3 is an IMPLICIT MIDP list, so selecting an item sends
                        // List.SELECT_COMMAND to handleCommand.
                        licenceList = new List("Licence Menu", 3, as, null);
            
                        appinfo.data = licenceList;
            
                        // An expired session opened from process gets no back command, so the user
                        // must pick a licence action, About or Exit.
                        if(checkExpiryDays)
                        {
                            appinfo.extra = new Object[] {
                                "About", "Exit"
                            };
                        }
                        else
                        {
                            appinfo.extra = new Object[] {
                                "About", licenceCommand, "Exit"
                            };
                        }
                   
                        appinfo.backCommand = yesCommand;
                        appinfo.note = s1;
                    }
                }
                    else
            
                       if((s == "Engineer Mode" || s == "Set Licence Key" || s == "Upgrade"))
                       {
                            flag = s != "Engineer Mode";
                            s2 = flag ? "Licence Key" : "Code";
                            stringitem = new StringItem("Phone Code ", getPhoneCode());
                            // Constraint 524288 is the MIDP NON_PREDICTIVE flag with no input
                            // restriction.
                            textfield = new InputField(s2, "", 64, 524288);
                            // While the retry delay is still below 5000 ms, the previous entry is
                            // kept for correction.
                            if(testRetryDelay < 5000 && keyField != null)
                            {
                                String s6 = keyField.getString();
                                textfield.setString(s6);
                            }
                 
                            keyField = textfield;
                            appinfo.data = (new Item[] {
                                keyField, new StringItem(null, getAppTitle()), stringitem
                            });
                            appinfo.extra = (new Object[] {
                                yesCommand, licenceCommand
                            });
                        }
                      else
                        if(s == "Request Licence Key" || s == "Request Trial Key")
                        {
                            flag = s == "Request Trial Key";
                            loadLicence();
                            // Trimmed to the 19 characters the input field accepts.
                            if(purchaseRef.length() > 19)
                            {
                                purchaseRef = purchaseRef.substring(0, 19);
                            }
                            
                            purchaseField = new InputField("Purchase Reference", purchaseRef, 19, 524288);
                            // Constraint 1 is the MIDP EMAILADDR input type.
                            emailField = new InputField("Email", email, 127, 1);
                            // Trial requests show an empty line instead of the purchase reference
                            // field.
                            Object referenceItem = flag ? (Object)"" : purchaseField;
            
                            Object aobj1[] = new Object[6];
                
                            aobj1[0] = emailField;
                            aobj1[1] = referenceItem;
                
                            StringBuffer stringbuffer = new StringBuffer().append(ErrorText.getText(527548));
                            String s11;
                            if(flag)
                            {
                                s11 = ErrorText.getText(527549);
                            }
                            else
                            {
                                s11 = ErrorText.getText(527541);
                            }
            
                            aobj1[2] = stringbuffer.append(s11).toString();
                
                            StringBuffer stringbuffer1 = new StringBuffer();
                            aobj1[3] = stringbuffer1.append(ErrorText.getText(593086)).append("http://").append("licensing.example").toString();
                
                            aobj1[4] = ErrorText.getText(593078);
                
                            aobj1[5] = new StringItem("", "http://vendor.example/shop.html");
                
                            appinfo.data = aobj1;
                            appinfo.extra = (new Object[] {
                                ScreenController.okCommand, ScreenController.backCommand
                            });
                        }
        
        return;
    }
    
    final String getDeviceId()
    {
        // A "imei" prefix in any case is stripped and the rest trimmed, so "IMEI123" gives "123".
        // An empty or null result leaves the cache null, so the host is asked again next time.
        if(deviceId == null)
        {
            String s = host.getDeviceID();
            String s1 = s;
            if(s != null)
            {
               if(s1.toLowerCase().startsWith("imei"))
               {
                   s1 = s1.substring(4);
               }
                
               s1 = s1.trim();
               if(s1.length() == 0)
               {
                  s1 = null;
               }
            }
            
            deviceId = s1;
        }
           
        return deviceId;
    }
   
    public static Date parseDate(String s) 
    {
        String text = s.trim();
        Date date;
        
        try
        {
            // Expects year, month and day as digits in characters 0-7, then optionally hour,
            // minute and second at 9-10, 12-13 and 15-16 with any single separators between them.
            // The time is read in the default time zone.
            int year = Integer.parseInt(text.substring(0, 4));
            int month = Integer.parseInt(text.substring(4, 6));
            int day = Integer.parseInt(text.substring(6, 8));
            
            int hour = 0;
            int minute = 0;
            int second = 0;
            if(text.length() > 8)
            {
                hour = Integer.parseInt(text.substring(9, 11));
                minute = Integer.parseInt(text.substring(12, 14));
                if(text.length() > 15)
                {
                    second = Integer.parseInt(text.substring(15, 17));
                }
            }
            
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month - 1);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, second);
            calendar.set(Calendar.MILLISECOND, 0);
            date = calendar.getTime();
        }
        catch(Exception exception)
        {
             // Any parsing failure, including text that is too short, becomes a RuntimeException
             // that quotes the text.
             throw new RuntimeException(new StringBuffer().append("Date format incorrect, ").append(text).toString());
        }
        return date;
    }
    
    public static String formatDate(Date date, boolean withTime)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        StringBuffer stringbuffer = new StringBuffer();
        String s = new StringBuffer().append("").append(calendar.get(Calendar.YEAR)).toString();
        
        // The year is left-padded with zeros to four digits.
        for(; s.length() < 4; s = new StringBuffer().append("0").append(s).toString());
        stringbuffer.append(s);
        
        stringbuffer.append(pad2(calendar.get(Calendar.MONTH) + 1));
        stringbuffer.append(pad2(calendar.get(Calendar.DAY_OF_MONTH)));
        if(withTime)
        {
            // The timed form "(HH:mm:ss)" puts its digits at the same positions parseDate reads,
            // so the output parses back.
            stringbuffer.append("(");
            stringbuffer.append(pad2(calendar.get(Calendar.HOUR_OF_DAY))).append(":");
            stringbuffer.append(pad2(calendar.get(Calendar.MINUTE))).append(":");
            stringbuffer.append(pad2(calendar.get(Calendar.SECOND)));
            stringbuffer.append(")");
        }
        return stringbuffer.toString();
    }
    
    private static String pad2(int i) 
    {
        String s = Integer.toString(i);
        // Single digits gain a leading zero, so 7 becomes "07".
        if(s.length() == 1)
        { 
            s = new StringBuffer().append("0").append(s).toString();
        }
        
        return s;
    }

    // rethrows any throwable without declaring checked exceptions
    private static <T extends Throwable> RuntimeException rethrowChecked(Throwable thrown) throws T
    {
        // T is inferred as RuntimeException at each call site, so no checked exception is
        // declared. The return type lets callers write "throw rethrowChecked(t)", so the compiler
        // treats that statement as ending the method.
        throw (T)thrown;
    }

    private static String[] stringTable = null;
    /**
     * Sleep length when the session is closed or auto-started, and the default process interval.
     */
    private static int pollInterval = 1000;
    private String purchaseRef;
    private String licenceKey;
    private String email = null;
    /**
     * Marks reference, key or email changes that saveLicenceFields must still write.
     */
    private boolean dirty = false;
    /**
     * True when expiry forced the licence menu, which then hides its back command.
     */
    private boolean checkExpiryDays;
    private int retryCount = 0;
    private boolean autoStarted = false;
    private static int platformType;
    private static final Command exitCommand;
    private static final Command aboutCommand;
    private static Command yesCommand;
    private static Command noCommand;
    public static final Command licenceCommand;
    protected static final Command setupCommand;
    private static final Command licenceMenuCommand;
    public static final Command doneCommand = new Command("Done", 4, 1);
    private static Command resetCommand;
    private static Command lockCommand;
    private static Command unlockCommand;
    private static final Command unlockScreenCommand;
    private Command upgradeCommand = new Command("Upgrade", 1, 21);
    private static Hashtable imageCache;
    private static final HashCodes checksumCalc;
    private InfoScreen aboutBuilder;
    /**
     * Rolling window of the last four About request times, oldest first.
     */
    private long aboutTimestamps[] = new long[4];
    protected ScreenController ui;
    /**
     * Set to ask the worker loop to rebuild the main screen after its next process step.
     */
    private boolean buildReq;
    /**
     * Maps store names to open stores. saveAll and close work only on stores registered here.
     */
    private Hashtable openStores = new Hashtable();
    protected String dsSuffix = " RS";
    private String ersSuffix = "ERS";
    private String recordStoreName;
    /**
     * Little-endian fields at fixed offsets, read and written with readLong and writeLong. See
     * loadOrCreateData, runEngineerCommand and uninstallLicence for the offsets used.
     */
    private byte licenceData[];
    private boolean locked = false;
    private static String engineerCode;
    /**
     * Static, so progress through the engineer sequence is shared by all instances.
     */
    private static int engineerCodePos;
    /**
     * Zero means the phone code must be recomputed from the stored hash.
     */
    private int cachedDeviceCode;
    private Vector pendingMessages;
    /**
     * Expiry day minus today's day. It is negative after expiry and set by initSession and
     * setExpiryDay.
     */
    private int daysRemaining;
    private boolean upgradeRequired;
    private long demoEnd;
    /**
     * Delay in ms after a bad code or failed request. It grows by half each time up to 60000 and
     * returns to 2000 after a successful code.
     */
    private int testRetryDelay = 2000;
    /**
     * The current worker. Other threads running the loop stop once this no longer refers to them.
     */
    private Thread thread;
    /**
     * State-machine value read by process: 1, 2, 3, 7 and 10 have actions, and any other value
     * just sleeps.
     */
    protected int state = 1;
    /**
     * 0 is busy, 1 is a plain sleep and 2 is a controller wait that refresh can wake.
     */
    private int pollState;
    private boolean running = false;
    /**
     * Time of the last full session start, which decides whether the next start is quick.
     */
    private long lastCheck = 0L;
    private boolean closed;
    private boolean writeOnDemand = false;
    private String deviceId;
    public static int globalMode;
    private boolean buildHelp = false;
    protected byte licenceType = 0;
    protected MidletHost host;
    private Alert alert = null;
    /**
     * Current key or code entry field, replaced each time buildScreen builds an entry screen.
     */
    private TextField keyField;
    private TextField purchaseField;
    private TextField emailField;
    private List licenceList;
}
