package unnamed;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * The LicenceMidlet class implements a shareware licence scheme.
 * A "phone code" derived from a random seed identifies the installation. The user enters a licence key, which
 * <code>processCode</code> passes to <code>sendRequest</code>; the reply is run as an engineer command.
 * <p>This class also handles trial timeouts, record store access and the About, Licence and Engineer Mode screens.</p>
 * @see RecordHandler
 */

public abstract class LicenceMidlet extends MIDlet implements Runnable,RecordHandler
{
	public final static UiHelper defaultTheme=Dispatcher.uiHelper;
	
	private final static javax.microedition.lcdui.Command exitCommand;

	public static final Command okCommand;
	public static final Command noCommand;
	public static final Command backCommand;
	private static final Command licenceCommand;
	public static final Command resetCommand;
	public static final Command setupCommand;
	public static final Command lockCommand;
	public static final Command unlockCommand;

	private static java.util.Hashtable imageCache;
	/**
	 * Builds the items of the About screen.
	 * @see AppInfo 
	 */
	public AppInfo screenBuilder;	
	private long[] recentPresses=new long[4];
	public DisplayController ui;
	public boolean needsRefresh;
	public java.util.Hashtable recordStores=new java.util.Hashtable();	// Store handles by record store name
	public String rsName=getClassName()+" RS";
	public String ersSuffix="ERS";
	public String storeName=getClassName()+ersSuffix;
	
	/** Data bytes read and written by this object. The array will generally be of length 100.*/
	public byte[] data;
	
	/** 
	 * When set, a conditional destroy is refused and the menu only offers the unlock command.
	 * @see #isExpired()
	 * @see #isLicensed()
	 */
	public boolean expired=false;
	/**
	 * The key sequence that brings up the Engineer Mode screen.
	 * @see #onKeyPressed(int)
	 */
	private static String unlockSequence;
	private static int unlockIndex;
	private int cachedCode;
	/** The queue of pending informational messages to display. Each element is an Object[] [title][message].*/
	public java.util.Vector pendingMessages;
	public int daysRemaining;
	private Thread thread;
	public int state = 1;
	public int startDepth=0;
	public boolean paused;
	private TextField codeField;
	static
	{		
		String platform=System.getProperty("microedition.platform");
		if (platform!=null)
		{
			platform.toLowerCase().indexOf("sonyericsson");
		}
		exitCommand=new javax.microedition.lcdui.Command("Exit",javax.microedition.lcdui.Command.BACK,3);
		okCommand=DisplayController.okCommand;
		new Command("Yes",Command.OK,1);
		noCommand=new Command("No",Command.CANCEL,1);
		backCommand=DisplayController.backCommand;
		licenceCommand=new Command("Licence",Command.SCREEN,5);
		new Command("Uninstall Licence",Command.SCREEN,5);
		resetCommand=new Command("Reset to defaults",Command.SCREEN,6);
		setupCommand=new Command("Setup",Command.SCREEN,2);
		lockCommand=new Command("Lock",Command.SCREEN,1);
		unlockCommand=new Command("Unlock",Command.SCREEN,1);
		Calendar.getInstance();			
	}
	static
	{
		imageCache=new java.util.Hashtable();
	}
	static
	{
		unlockSequence="*1111#";		
	}
	
	public LicenceMidlet()
	{
		super();		
		ui = DisplayController.getInstance(this);
		this.screenBuilder=new AppInfo(this);
	}
	
	// ******************************************** Lifecycle section *******************************************************************
	
	/**
	 * Saves state and stops the worker thread. A conditional destroy is refused while expired.
	 */
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException 
	{
		if(!unconditional && expired)
		{
			throw new MIDletStateChangeException();
		}
		shutdown();
		thread=null;
	}
	/**
	 * Override this to provide extra processing on shutdown.
	 */
	public void shutdown()
	{
		try
		{
			persistData();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		try
		{
			finishShutdown();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		closeAllStores();
		this.ui.handler=null;		
	}
	private void persistData() throws Exception
	{
		if(data!=null)
		{			
			java.util.Random randomiser=new java.util.Random();
			// Fill the tail of the data with random noise before saving
			for(int i=40;i<data.length;)
			{				
				int r=randomiser.nextInt();
				data[i]=(byte)((r%2==0)?0:r);
				i+=Math.abs(r)%8;
			}
			writeRecord(storeName,1,data);
		}
	}
	/**
	 * Hook for subclasses. Does nothing by default.
	 * @throws Exception
	 */
	public void prepareShutdown() throws Exception
	{
	}
	public void finishShutdown() throws Exception
	{
	}
	public final RecordStore openStore(String storeNameOrId, boolean createIfNecessary) throws RecordStoreException
	{
		RecordStore rs=RecordStore.openRecordStore(storeNameOrId,createIfNecessary);
		recordStores.put(storeNameOrId,rs);
		return rs;
	}
	public final byte[] readRecord(String storeNameOrId, int recordNumber) throws RecordStoreException
	{
		byte[] data;
		RecordStore rs=getStore(storeNameOrId);
		if(rs==null)
		{
			throw new RecordStoreNotOpenException(storeNameOrId+" not yet open");
		}
		data=rs.getRecord(recordNumber);
		return data;
	}
	/** The <code>writeRecord</code> method handles size gaps between the next expected record id and the requested one. */
	public final void writeRecord(String storeNameOrId, int recordNumber, byte[] data) throws RecordStoreException
	{		
		RecordStore rs=getStore(storeNameOrId);
		if(rs!=null)
		{
			try
			{
				writeRecordAt(rs,recordNumber,data);
			}
			catch(RecordStoreException e)
			{
				throw e;
			}
		}
	}
	/**
	 * Write or update a record in a RecordStore. The methods strives to emulate an array of records, so if the
	 * requested recordNo is the next expected record, -1 may be passed as the recordNo.
	 * <br>Missing records up to the requested one are added empty.
	 * @throws RecordStoreException
	 */
	public static void writeRecordAt(RecordStore rs, int recordNo, byte[] data) throws RecordStoreException
	{
		int len=data!=null?data.length:0;
		int next=rs.getNextRecordID();
		if(recordNo==-1)
		{
			recordNo=next;
		}
		if(next>recordNo)
		{
			rs.setRecord(recordNo,data,0,len);
		}
		else
		{
			while(next<recordNo)
			{
				rs.addRecord(null,0,0);
				next++;
			}
			rs.addRecord(data,0,len);
		}
	}
	
	/**
	 * Override this method to handle a reset event. This should erase and set up default configuration files.
	 */
	public void onReset()
	{		
	}	
	public final RecordStore getStore(String storeNameOrId)
	{
		return (RecordStore)recordStores.get(storeNameOrId);
	}
	public final void closeAllStores()
	{
		for(java.util.Enumeration e=recordStores.keys();e.hasMoreElements();)
		{
			closeStore((String)e.nextElement());
		}
	}
	public final void closeStore(String storeNameOrId)
	{
		RecordStore rs=getStore(storeNameOrId);
		if(rs!=null)
		{
			try
			{
				rs.closeRecordStore();
			}
			catch(Exception e)
			{
			}
			recordStores.remove(storeNameOrId);
		}
	}
	public void startApp() throws MIDletStateChangeException
	{
		startDepth++;
		ui.handler=this;
		try
		{
			pendingMessages=new java.util.Vector();
			byte[] encoded=null;
			try
			{
				RecordStore rs=openStore(storeName,true);
				try
				{
					encoded=rs.getRecord(1);
				}
				catch(RecordStoreException ex)
				{		
				}
			}
			catch(RecordStoreException ex)
			{
			}
			data=initData(encoded);
			int expiryDay=(int)readLong(data,29,2);			
			if(expiryDay==0)
			{
				expiryDay=setExpiryDay(getMaxDays(),data);
			}
			daysRemaining=expiryDay-(int)(System.currentTimeMillis()/(24*60*60*1000L));
			String message=null;
			String link;
			if(daysRemaining<=0)
			{
				if(isExpired())
				{					
					link="This application will not work until you have entered your licence key.";
				}
				else
				{
					link="You must enter a licence key to continue using this application.";
				}
				message=link;				
			}
			else if(daysRemaining<7)
			{
				link="This application will stop working in "+daysRemaining+" day"+(daysRemaining==1?".":"s.");
				message=link;
			}
			else if(!isLicensed())
			{
				link=getUnlicensedMessage();
				message=link;
			}			
			if(message!=null)
			{
				message+=buildLicenceInfo();
				queueMessage("Information",message);
			}
			paused=false;
			thread=new Thread(this);
			thread.start();
		}
		catch(Throwable e)
		{
			handleError("startApp",e);
		}
		finally
		{
			startDepth--;
		}
	}
	public final boolean isRunning()
	{
		return (thread!=null&&startDepth==0);
	}
	public final boolean isExpired()
	{
		boolean exp=false;
		boolean licensed=data[35]>0;
		if((!licensed)&&System.currentTimeMillis()>AppInfo.getBuildDate().getTime()+8035200000L)
		{
			// Unlicensed copies expire 93 days after the build date
			exp=true;			
		}
		else
		{
			exp=daysRemaining+3<=0;
		}
		return exp;
	}
	public final boolean isLicensed()
	{
		boolean licensed=data[35]>0;
		licensed&=!isExpired();
		return licensed;
	}
	
	public static String getUnlicensedMessage()
	{
		return "This application is not yet licenced. Functionality may be restricted.";
	}
	private String buildLicenceInfo()
	{
		return "\n\nLicences can be obtained from "+getLicenceUrl()+". You can then request your licence key by submitting your Phone Code:"+getPhoneCode()+".";	
	}
	public static String getLicenceUrl()
	{
		return "http://licences.example/shop.html";
	}
	
	public byte[] initData(byte[] data)
	{		
		int version;
		if(data==null)
		{
			data=new byte[100];			
			writeLong(118,data,0,1);
			writeLong(2,data,1,2);
			writeLong(System.currentTimeMillis(),data,3,8);
			writeRandomSeed(data);
		}
		else
		{			
			version=(int)readLong(data,1,2);			
			if(version<2)				
			{		
				data=initData(null);
			}
			else
			{
				writeLong(2,data,1,2);
			}
		}
		this.data=data;
		return data;
	}
	public int getMaxDays()
	{
		return Integer.MAX_VALUE;
		
	}
	private int setExpiryDay(int days,byte[] data)
	{
		int now=(int)(System.currentTimeMillis()/(24*60*60*1000L));
		if(days<=0)
		{
			days=now+-days;
		}
		int expiryDay=days;
		writeLong(expiryDay,data,29,2);
		daysRemaining=expiryDay-now;
		return expiryDay;
	}
	public Displayable createMainScreen()
	{
		return new Form(getClassName());
	}
	public void pauseApp()
	{
		shutdown();
		paused=true;
	}
	// ******************************************** Command handling section *******************************************************************
	/**
	 * Restarts the application: stops the worker thread, then pauses and starts again.
	 */
	public final void restart() throws MIDletStateChangeException
	{
		thread=null;
		ui.processRequest(new ItemSpec(getClassName(),"Restarting"));
		pauseApp();
		startApp();
	}

	public void showCommandScreen()
	{
		ItemSpec item=new ItemSpec(getClassName());
		try
		{		
			handle(item);
			item.mode=16;
			ui.processRequest(item);
		}
		catch (Exception e)
		{
			ui.showError(item.label, e);
		}
	}	
	public Vector getMenuItems()
	{
		Vector vec=new Vector();
		if(expired)
		{			
			vec.addElement(unlockCommand);
		}
		else
		{
			addMenuItems(vec);
		}
		return vec;
	}
	public void addMenuItems(Vector items)
	{		
		items.addElement("About");
		if(!isLicensed()||daysRemaining<7)
		{
			items.addElement("Licence");
		}
		items.addElement(exitCommand);
		items.addElement(resetCommand);		
	}	
    public String respond(ItemSpec item) throws Exception 
	{		
		String next=null;
		String lab=item.text;
		if(lab=="Exit")
		{
			if(confirm(null,"Exit "+getClassName()+"?"))
			{
				exitApp();
			}
			state=1;
		}
		else if(lab=="Uninstall Licence")
		{			
			uninstallLicence();
		}
		else if(lab=="Reset to defaults")
		{
			if(confirm("Reset to defaults","Do you want to reset all settings?"))
			{
				onReset();
				state=2;
			}
			else
			{
				state=1;
			}
		}
		else if(lab=="Setup")
		{			
			onSetup();
			needsRefresh=true;
			state=1;
		}
		else if(lab=="Set code")
		{			
			String result=null;
			String itemLabel=codeField.getLabel();
			String fieldValue=codeField.getString();
			try
			{					
				if(fieldValue.length()>0)
				{
					result=processCode(""+getPhoneCodeNumber(),fieldValue);
					if(item.label=="Licence")
					{						
						state=2;
					}
					if(result==null)
					{
						result=itemLabel+" OK";
					}
				}
			}
			catch(Exception e)
			{
				result="Invalid "+itemLabel+"!\n"+"WARNING Invalid entries may damage the application";
			}
			if(result!=null)
			{
				showMessage("Set code",result);
			}
			next="Back";
		}
		else if(lab=="Timeout")
		{
		}
		else
		{
			state=1;
		}
		return next;
	}
	public void run()
	{		
		needsRefresh=true;
		while(thread==Thread.currentThread())
		{
			try
			{
				if(isRunning())
				{
					tick(1000);
				}
				else
				{
					Thread.currentThread().sleep(50);
					continue;
				}
				if(thread!=Thread.currentThread())
				{
					continue;
				}
				if(needsRefresh)
				{
					needsRefresh=false;
					showCommandScreen();
				}
			}
			catch(Throwable e)
			{
				ui.showError("process "+state,e);
				state=1;
				needsRefresh=true;
			}
		}
	}
    public void tick(long sleepSlice) throws Throwable 
	{
		if(thread!=Thread.currentThread())
		{
			return;
		}
		if(paused)
		{
			Thread.currentThread().sleep(sleepSlice);
			return;
		}
		// States: 1 awaiting input, 2 restart, 3 engineer mode, 7 licence entry
		switch (state) 
		{	
			case 2: 	
				state=1;
				restart();
				break;
			case 1:
				if(pendingMessages.size()>0)
				{
					while(pendingMessages.size()>0)
					{
						Object[] obs=(Object[])pendingMessages.elementAt(0);						
						showMessage((String)obs[0],obs[1]);
						pendingMessages.removeElementAt(0);
						writeLong(System.currentTimeMillis(),data,20,8);					
					}
					state=1;
				}
				if(isTrialVersion())
				{
					throw new Exception("trial version?");
				}				
				int uninstallCode=(int)readLong(data,31,4);					
				if(uninstallCode!=0)
				{
					state=10;
				}
				else if(isExpired())
				{
					state=7;
				}
				
				// Wait for events 
				if(sleepSlice<1)
				{
					sleepSlice=1;
				}
				ui.runMenu(null,(int)sleepSlice);	
				
				break;

			case 7:
				ui.putHelp(this,"Licence");
				break;
			case 3:
				ui.putHelp(this,"Engineer Mode");
				needsRefresh=true;
				state=1;
				break;		
			default:
				Thread.currentThread().sleep(sleepSlice);
				break;
		}
	}
	
	public void onSetup()
	{		
	}
	
	public final void exitApp()
	{
		try
		{			
			destroyApp(true);
			notifyDestroyed();
		}
		catch(MIDletStateChangeException ex)
		{
		}
	}
	
	/**
	 * Open a Connection with the default uiHandler. It will not exit the application if exit=true 
	 * and the URL cannot be opened. 
	 * @throws ConnectionNotFoundException
	 */
	public final boolean launchUrl(String link,boolean exit) throws ConnectionNotFoundException
	{
		boolean launched=false;
		launched=defaultTheme.openUrl(this,link);
		if(launched&&exit)
		{
			exitApp();
		}
		return launched;
	}
	
	private void uninstallLicence()
	{
		int uninstallCode=(int)readLong(this.data,31,4);
		if(uninstallCode==0&&isLicensed())
		{			
			if(!confirm("Uninstall Licence","WARNING - This will uninstall the licence and disable "+getClassName()+", confirm?"))
			{
				state=1;
				return;
			}
			byte[] data=this.data;
			cachedCode=0;
			writeRandomSeed(data);
			uninstallCode=computeUninstallCode(getPhoneCodeNumber());
			writeLong(uninstallCode,data,31,4);
			setExpiryDay(0,data);
			this.data[35]=0;
		}
		Command command;
		if(uninstallCode!=0)
		{
			command=ui.showChoice("Licence Removed", 
				new Item[] { 
					new StringItem(getClassName(), null) ,
					new StringItem("Phone Code",getPhoneCode()),	
					new StringItem("Uninstall Code","" + uninstallCode + "\n")}, new Command[] {
				licenceCommand, exitCommand, backCommand });
			if (command == licenceCommand)
			{
				state=7;
			} 
			else if (command == exitCommand)
			{
				exitApp();
			}
		}
	}
	private int computeUninstallCode(int phoneCode)
	{
		return CodeHasher.hash(phoneCode,getClassName());
	}
	public final void onKeyPressed(int keyCode)
	{	
		if(unlockSequence.charAt(unlockIndex)==keyCode)
		{
			unlockIndex++;
			if(unlockIndex!=unlockSequence.length())
			{
				return;
			}
			// Console mode event
			state=3;			
		}
		unlockIndex=0;
	}
	
	final public String processCode(String requestParam,String requestString) throws Exception
	{
		String code=requestString.toLowerCase();
		char[] chars=code.toCharArray();
		if(chars[1]=='p'&&chars[2]=='j'&&chars[0]=='g')
		{
			int value=Integer.parseInt(code.substring(3));
			int command=value%1000;
			switch(command)
			{
				case 1:
					return getPhoneCode()+" "+CodeUtil.sumChars(getExtraInfo());				
				
			}
		}
		String reply=null;
		try
		{
			reply=sendRequest(requestParam,code);
		}
		catch(Exception e)
		{
			// Unencoded failed. Try decoding
			String decoded=CodeUtil.decodeString(code);
			reply=sendRequest(requestParam,decoded);
		}
		runEngineCommand(reply.substring(0,reply.length()-1));
		return null;
	}
	
	/**
	 * Run commands invoked as a result of a remotely generated command code.
	 * <br>Commands: 
	 * <br>s Save data ers
	 * <br>l Set licence with expiry day 32767
	 * <br>lnnnn Set licence with expiry day nnnn
	 * <br>ul Uninstall licence
	 * <br>d Delete data ers
	 * <br>wooxxyy Write the hex byte pairs xx, yy... into the data from hex offset oo
	 * <br>vool Show l (one hex digit) bytes of the data from hex offset oo
	 * @param command - Execute a command.
	 * @throws Exception if the data is missing or the command is invalid
	 */
	public void runEngineCommand(String command) throws Exception
	{
		
		if(data==null)
		{
			throw new Exception("Missing Engineer RS");
		}
		if(command.equals("d"))
		{
			closeStore(storeName);
			RecordStore.deleteRecordStore(storeName);
			data=initData(null);
			return;
		}
		if(command.equals("s"))
		{
			persistData();
			return;
		}
		if(command.startsWith("v"))
		{
			String decodeMsg=command.substring("v".length());
			int offset=Integer.parseInt(decodeMsg.substring(0,2),16);
			int len=Integer.parseInt(decodeMsg.substring(2,3),16);
			StringBuffer sb=new StringBuffer();
			for(int i=offset;i<offset+len;i++)
			{
				int c=data[i]&0xff;
				sb.append((c<0x10?" 0":" ")+Integer.toHexString(c));
			}
			showMessage("Engineer View",new Item[] {new StringItem(Integer.toHexString(offset),sb.toString())});
			return;
		}
		if(command.startsWith("w"))
		{
			String vals=command.substring("w".length());
			int offset=Integer.parseInt(vals.substring(0,2),16);			
			for(int i=2;i<vals.length();i+=2)
			{
				String pair=vals.substring(i);
				if(pair.length()>2)
				{
					pair=pair.substring(0,2);
				}
				int iv=Integer.parseInt(pair,16);
				data[offset++]=(byte)iv;
			}
			return;
		}
		if(command.startsWith("l"))
		{
			int dayWindow;
			String decodeMsg;
			if(command.equals("l"))
			{
				dayWindow=0x7FFF;
			}
			else
			{
				decodeMsg=command.substring("w".length());
				dayWindow=Integer.parseInt(decodeMsg);
			}
			writeLong(0,data,31,4);
			writeLong(1,data,35,1);			
			setExpiryDay(dayWindow,data);
			return;
		}
		if(command.equals("ul"))
		{			
			// Uninstall the licence			
			uninstallLicence();
			return;
		}		
		throw new Exception("Invalid code");
	}
	
	
	private void writeRandomSeed(byte[] data)
	{				
		java.util.Random rand=new java.util.Random();
		int seed=rand.nextInt();
		seed+=hashCode();
		writeLong(seed,data,16,4);
	}
	
	// Six digit code derived from the random seed stored in the data
	public final int getPhoneCodeNumber()
	{
		if(cachedCode==0)
		{
			int phoneCode=(int)readLong(data,16,4);
			phoneCode=CodeHasher.reduce(phoneCode,6);
			cachedCode=phoneCode%999999;
		}

		return cachedCode;		
	}	
	
	private String getPhoneCode()
	{
		return "1"+getPhoneCodeNumber();
	}
	
	public String sendRequest(String requestParam,String requestString) throws Exception
	{		
		return "Not Supported";
	}
	
	abstract public String getTitle(Display d);
	
	abstract public String getAppId();
	abstract public String getProductName();
	
	public final void showMessage(String label,Object item)
	{
		ui.showChoice(label, item, okCommand);
	}

	public final boolean confirm(String title,String message)
	{		
		Command result = ui.showChoice(title, message, new Command[]{okCommand, noCommand});
		return result==okCommand;
	}
	
	/**
	 * Override this method to add a String shown with the phone code, e.g. to identify the device to support.
	 * The default implementation returns null.
	 * @return Extra information to show to the user.
	 */
	public String getExtraInfo()
	{
		return null;
	}
	
	public String getClassName()
	{		
		return WordSplitter.splitWords(simpleName(getClass()));
	}
	public static String simpleName(Class cls)
	{
		String name=cls.getName();
		return name.substring(name.lastIndexOf('.')+1);
	}
	public static Image getCachedImage(Object key)
	{		
		Image image=(Image)imageCache.get(key);
		if(image==null&&key instanceof String)
		{		
			String name=(String)key;
			try
			{				
				image=Image.createImage(name);
				cacheImage(name,image);
			}
			catch(Exception e)
			{
			}
		}		
		return image;
	}
	public static void cacheImage(Object key,Image image)
	{
		imageCache.put(key,image);
	}
	public static boolean isTrialVersion()
	{
		return false;
	}	
	public static void writeLong(long data, byte[] b, int offset, int nBytes)
	{
		for( int i = 0; i < nBytes; ++i )
		{
			b[ offset++ ] = ( byte )( data & 0xff );
			data >>>= 8;
		}
	}
	public static long readLong(byte[] b, int offset, int nBytes)
	{
		long data = 0;
		for( int i = 0; i < nBytes; ++i )
		{
			data += (long)( b[ offset++ ] & 0xff ) << ( 8 * i );
		}	
		return data;
	}	
	public static int getProfileVersion()
	{
		int profile=2;
	   	String profiles = System.getProperty("microedition.profiles");
        if (profiles.indexOf("2.0") > -1)
        {
            profile=2;            
        }
        else if (profiles.indexOf("1.0") > -1)
        {
            profile=1;            
        }		
        return profile;
	}
	public static boolean hasPimSupport()
	{
		return System.getProperty("microedition.pim.version")!=null;
	}	
	public static boolean hasFileConnection()
	{		
		return System.getProperty("microedition.io.file.FileConnection.version")!=null;
	}

	final public void queueMessage(String title,Object item)
	{
		pendingMessages.addElement(new Object[] { title,item });
	}
	
	public final void handleError(String msg,Throwable x)
	{
		msg=(getClassName()+" "+msg);
		Throwable cause=x;
		ui.showError(msg,x);
		if(cause instanceof Error)
		{
			throw (Error)cause;
		}
		else if(cause instanceof RuntimeException)
		{
			throw (RuntimeException)cause;			
		}
		else
		{
			throw new Error(cause.toString());
		}		
	}	
	final public void handle(ItemSpec request) throws Exception
	{		
		String name=request.label;
		if(name.equals(getClassName()))
		{
			request.value=createMainScreen();
			request.extra=getMenuItems();
		}
		else if(name=="About")
		{
			long timeNow=System.currentTimeMillis();
			for(int i=0;i<recentPresses.length-1;i++)
			{
				recentPresses[i]=recentPresses[i+1];
			}
			recentPresses[recentPresses.length-1]=timeNow;
			if(timeNow-recentPresses[0]<(1*60*1000))
			{
				request.extra=new Object[] { "Engineer Mode",backCommand };
			}
			else
			{
				request.extra=backCommand;
			}
			
			request.value=this.screenBuilder.getInfoItems();
		}
		else if(name=="Engineer Mode"||name=="Licence")
		{			
			codeField=new TextField(name=="Engineer Mode"?"Code":"Licence Key","",64,TextField.ANY);
			
			request.value=new Item[] { codeField,new StringItem(getClassName(), null) ,
					new StringItem("Phone Code ",getPhoneCode()+"\n")	};
			request.extra=new Object[] { "Set code",name=="Licence"?exitCommand:backCommand };
		}		
	}
}
