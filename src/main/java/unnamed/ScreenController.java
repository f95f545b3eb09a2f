package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import app.AppInfo;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

/**
 *
 * An object that manages the menu navigation for a Host
 */
public final class ScreenController implements Runnable, CommandListener, ItemCommandListener, ItemStateListener {

	
    // =========================================================================
    // command definition
    // =========================================================================
    public final static Command okCommand = new Command("OK", Command.OK, 1);
    public final static Command backCommand = new Command("Back", Command.BACK, 2);
    /**
     * This is labelled OK but typed BACK, so it maps to the device's back key.
     */
    public final static Command okAltCommand = new Command("OK", Command.BACK, 1);
    public final static Command cancelCommand = new Command("Cancel", Command.BACK, 2);
    /**
     * Priority 30 puts Help after the other commands.
     */
    private static Command helpCommand = new Command("Help", Command.HELP, 30);
    public final static Command goCommand = new Command("Go", Command.ITEM, 1);
    private final static Command timeoutCommand = new Command("Timeout", Command.OK, 9);

	
	private final static Font headingFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_MEDIUM);
	/**
	 * This is a marker compared by identity, returned by toItem for the value 3401.
	 */
	private final static Item emptyItem = new StringItem(null, "");


	/**
	 * Holds one controller per host, keyed by the host.
	 */
	private static Hashtable instances = new Hashtable();
	
    // =========================================================================
    // field definition
    // =========================================================================
    private LicenceManager host;
    private MidletHost midletHost;
    private Display display;
    private MenuHandler menuHandler;
    /**
     * Once set, screen changes are ignored and every wait ends with AbortError.
     */
    private boolean handedOver;
    private Hashtable commandCache = new Hashtable();
    private HelpTable helpTable;
    
    private Displayable currentScreen;
    private Item currentItem;
    private Item stateItem;
    private Command pendingCommand;
    
    private Stack screenStack = new Stack();
	private static Form waitForm;
	private static Item waitGauge;
    private DisplayableExtras screenExtras = new DisplayableExtras();
	private Thread worker;
	
		public final static ScreenController getInstance(LicenceManager host) {
			ScreenController controller;
			if ((controller = (ScreenController)instances.get(host)) == null) 
				instances.put(host, controller = new ScreenController(host));
			return controller;
		}
    // =========================================================================
    /**
     * Initializes a new instance of the ScreenController class.
     * @param host the host this controller is bound to
     */
    // =========================================================================
    private ScreenController(LicenceManager host) {
    	this.handedOver = false;
        this.host = host;
        helpTable = new HelpTable();
        midletHost = host.getHost();
		display = midletHost.getDisplay();
		ColorTheme.initColors(display);
    }


	public final Display getDisplay() {
		return display;
	}

    // =========================================================================
    /**
     * Hands the help table and command cache over to a fresh controller for
     * the same host and wakes up the threads waiting on this one
     */
	// =========================================================================
    public final ScreenController rebind() {
    	// The old entry is removed first so getInstance builds a new controller instead of
    	// returning this one. The help table and command cache are shared with it, not copied.
    	instances.remove(host);
    	ScreenController newController = getInstance(host);
    	newController.helpTable = helpTable;
    	newController.commandCache = commandCache;
    	// This must be set before the notifying thread starts: woken waiters check it and throw
    	// AbortError, and setCurrent ignores this controller from now on.
    	handedOver = true;
    	// Notifying from a separate thread leaves the caller unblocked while another thread holds
    	// this monitor outside a wait.
    	worker = new Thread(this);
    	worker.start();
    	return newController;
    }

    // =========================================================================
    /**
     * wakes up the threads still waiting on this controller after a rebind 
     */
	// =========================================================================
    public final void run() {
    	// This is notified only after a handover, to release waiters on the old controller.
    	if (handedOver)
    		synchronized(this) {
					this.notifyAll();
    		}
		worker = null;
	}

	public final void setMenuHandler(MenuHandler handler) {
		menuHandler = handler;
	}
	
    // =========================================================================
    /**
     *     Instantiate a Displayable given a set of parameters
     *     The commands of the Displayable are cached under its hashCode
     *     If necessary, the Displayable gets an ItemStateListener
     * @param item a AppInfo bundling options
     * @return the instantiated Displayable */
    // =========================================================================
	public final Displayable createDisplayable(AppInfo item) {
        String title = item.title;
       	Object data = item.data;
        Displayable screen;
		boolean nextIsLink = false;
        
        synchronized(this) {
            
            // use the data object directly if it is a precompiled Displayable
            if (data instanceof Displayable)
               	screen = (Displayable) data;
            
            // compile an object vector into a list of items
            else {
                Item[] items;
                // a command alone is shown as a form holding its button
                if (data instanceof Command)
                	data = new Object[] {data};
                if (data instanceof Item[])
                   	items = (Item[]) data;
                   
                else if (data instanceof Object[]) {
                    Object[] itemsArray = (Object[]) data;
                    Vector entries = new Vector();
                    for (int e = 0; e < itemsArray.length; e++) {
                        Object elem = itemsArray[e];
                        Item entry;
                        // null elements are left out
                        if (elem == null)
                        	continue;
                        // a string following the empty marker becomes a link
                        if (nextIsLink && elem instanceof String) {
                        	(entry = new StringItem(null, (String) elem, Item.HYPERLINK)).
	            					setItemCommandListener(this);
	            			entry.setDefaultCommand(goCommand);
	            			nextIsLink = false;
                        } else if (elem instanceof Command) {
                        	// a command becomes a button that reports that command when pressed
                        	(entry = new StringItem(null, ((Command) elem).getLabel(), Item.BUTTON)).
	            					setItemCommandListener(this);
	            			entry.setDefaultCommand((Command) elem);
                        } else if ((entry = toItem(elem)) == emptyItem) {
                            nextIsLink = true;
                            // The shared marker item is not placed in the form; each form gets its
                            // own empty item in its place.
                            entry = new StringItem(null, "");
                        }
                        entries.addElement(entry);
                    }
                    items = new Item[entries.size()];
                    entries.copyInto(items);

                // treat anything else than an array of items
                // as an object to display alone
                } else {
                	items = new Item[] {toItem(data)};
                }
                 
                // compile the form from the items
                screen = new Form(title, items);
                
                // mark the form as generated so that its cached commands are released after use
                item.mode |= 0x400;
            }

			// some forms require notification for changes in item states
			if ((item.mode & 0x200) > 0 && screen instanceof Form)
            	((Form)screen).setItemStateListener(this);
            
            // add the commands to the screen
            setScreenCommands(screen, item.extra, item.backCommand, item.hint, item.note);
            
            // store the Displayable in the request
            item.data = screen;
        }
        
	    return screen;
	}

	public final void setScreenCommands(Displayable screen, Object commandList, Command backCommand, String hint, String note) {
        synchronized(commandCache) {
   		// defer all commands that have been added by the program
        Integer hashCode = new Integer(screen.hashCode());
       	// A null commandList gives a one-element array holding null, so no commands are added.
       	Object[] commandArray = commandList instanceof Vector ? 
                	copyIntoArray((Vector)commandList) :
                	commandList instanceof Object[] ? 	(Object[])commandList :
                	new Object[] {commandList};
        Command[] commands = new Command[commandArray.length];
        Vector commandsAdded = new Vector();
        for (int e = 0; e < commandArray.length; e++) {
            if (commandArray[e] != null)
                commandsAdded.addElement(commands[e] = toCommand(commandArray[e], e));
        }

        // remove all the commands that are no longer needed
        // and which are contained in both collections
        boolean commandsChanged = true;
        Command[] previousCommands = (Command[])commandCache.get(hashCode);
        // The arrays are compared by identity and position. String entries are turned into new
        // Command objects on every call, so they always count as changed.
        if (previousCommands != null && previousCommands.length == commands.length) {
        	commandsChanged = false;
        	for (int e = 0; e < commands.length; e++) {
        		if (commands[e] != previousCommands[e]) {
        			commandsChanged = true;
        			break;
        		}
        	}
        }
        if (commandsChanged) {
            if (previousCommands != null) {
            	for (int e = 0; e < previousCommands.length; e++) {
                    Command cmd = previousCommands[e];
                    // A command that is both cached and requested stays on the screen and is
                    // dropped from the list to add, so it is never added twice.
                    int cmdIdx = commandsAdded.indexOf(cmd);
                    if (cmdIdx == -1)
                        screen.removeCommand(cmd);
                    else
                        commandsAdded.removeElementAt(cmdIdx);
                }
				// Help is removed and then added back only if the rebuilt help list is not empty.
				screen.removeCommand(helpCommand);
            }
            
			// add all the new commands and compile the help text
            for (Enumeration iter = commandsAdded.elements(); iter.hasMoreElements(); )
            	screen.addCommand((Command)iter.nextElement());
				
            boolean defaultHelp = true;
            Vector list = screenExtras.getList(screen);
			if (list != null)
				list.setSize(0); 
           	// A note replaces all default help keys: hint, item labels, choice strings and command
           	// labels.
           	if (note != null) {
           			addToHelp(screen, note);
           			defaultHelp = false;
            }
           	if (defaultHelp) {
           		if (hint != null)
           			addToHelp(screen, hint);
           		if (screen instanceof Form) {
           			Form form = (Form)screen;
           			for (int e = 0; e < form.size(); e++) {
           				Item part = form.get(e);
           				addToHelp(screen, part.getLabel());
           				if (part instanceof ChoiceGroup) {
           					ChoiceGroup group = ((ChoiceGroup)part);
           					for (int o = 0; o < group.size(); o++)
           						addToHelp(screen, group.getString(o));
           				}
           			}
           		}
          		for (int e = 0; e < commands.length; e++) {
            		Command cmd = commands[e];
            		if (cmd != null) addToHelp(screen, cmd.getLabel());
          		}
            }
          		
			// show the help button only if necessary
			if ((list = screenExtras.getList(screen)) != null && list.size() > 0)
				screen.addCommand(helpCommand);
          	
			// determine the default command
            if (backCommand != null && screen instanceof List)
            	this.midletHost.setDefaultCommand((List)screen, backCommand);
            
            // This is stored only when the commands changed. An unchanged set also skips the help
            // rebuild and the default command.
            commandCache.put(hashCode, commands);
   		}
        }
	}
    // =========================================================================
    /**
     * Show the screen described by a request and return the
     * command activating the end of the form
     * @param item the AppInfo bundling the mode flags, data and commands
     * @return the command selected on the screen
     */
    // =========================================================================
    public final Command runRequest(AppInfo item) {
        
        Command command = null;
        int mode = item.mode;
        Object data = item.data;

    	// Object allows to have an array of data items for forms
		if (data instanceof Vector) {
			Vector items = (Vector)data;
			for (int e = 0; e < items.size(); e++) {
				item.data = items.elementAt(e);
				if ((command = runRequest(item)) != null && command != okCommand)
					break;
			}
			return command;
		}
		
		// create and display the form
		Displayable screen;
        if ((screen = createDisplayable(item)) == null)
        	return null;
		
        try {
		synchronized (this) {
			pushScreen(mode, screen);
		
	        // wait for a command if required or return instantly
			if ((mode & 4) > 0)
				if (item.count == 0)
					command = waitForCommand(screen);
				else
					command = awaitCommand(screen, item.count);
		}
        }
        finally {
  	        // The screen stays on the stack; callers such as promptCommand pop it themselves.
  	        clearForm(mode, screen);
  	        if ((item.mode & 0x400) > 0)
  	        	commandCache.remove(new Integer(screen.hashCode()));
	    }

		return command;
    }


	private static void clearForm(int mode, Displayable screen) {
        // if auto-deletion of form items is requested, remove them
  		if ((mode & 0x80) > 0 && screen instanceof Form) {
        	Form form = (Form)screen;
        	// Size is re-read on each pass, deleting from the end until the form is empty.
        	for (int len; (len = form.size()) > 0; ) 
        		form.delete(len - 1);
        }
            
	}
    // =========================================================================
    /**
     * Show a wait screen with an activity indicator
     * @param message the label of the default gauge, "Please wait" if null
     */
    // =========================================================================
	public final void showWaitMessage(String message) {
		showWait(message, null, null);
	}
	
	public final void showWait(String message, Item gauge, Item label) {
		if (waitForm == null) {
			waitForm = new Form(null);
			Image image;
			Item header;
			if ((image = LicenceManager.getImage(host.getLogoPath(true))) != null)
				header = new ImageItem(null, image, Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_2, null);
			else {
				header = new StringItem(null, "\n");
				header.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_EXPAND);
			}
			waitForm.append(header);
			waitForm.append(new StringItem(null, "\n"));
			if (waitGauge == null) {
				waitGauge = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
				waitGauge.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_EXPAND);
			}
			waitForm.append(waitGauge);
			waitForm.append("");
		}
		
		updateWait(message, gauge, label);
	    
		Displayable current = midletHost.getCurrent();
		// The wait form is shown with mode 1, so it is never put on the stack.
		if (current != waitForm)
			pushScreen(1, waitForm);
		// This gives the UI thread a chance to show the wait form.
		Thread.yield();
	}

	public final static Item createLabel(String s) {
		Item label = new StringItem(null, s);
		label.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_EXPAND);
		return label;
	}

	public final static void updateWait(String message, Item gauge, Item label) {
		// The Cancel command is dropped on every update; addCancelCommand has to be called again
		// to show it.
		waitForm.removeCommand(cancelCommand);
		if (message == null) message = "Please wait";
		Item newItem;
		if (gauge == null) {
			((Gauge)waitGauge).setLabel(message);
			newItem = waitGauge;
		} else 
			newItem = gauge;
		// have the gauge updated only if something has actually changed
		if (waitForm.get(2) != newItem)
			waitForm.set(2, newItem);
		waitForm.set(3, label == null ? new StringItem(null, "") : label);
	}

	public final static void addCancelCommand() {
		waitForm.addCommand(cancelCommand);
	}

    // =========================================================================
    /**
     * Show a request on a form without waiting for a response
     * @param item the AppInfo describing the screen
     * @return the displayed screen
     */
    // =========================================================================
    public final Displayable showScreen(AppInfo item) {
    	Displayable screen = createDisplayable(item);
    	pushScreen(2, screen);
    	return screen;
    }
        
     // =========================================================================
     /**
      * Show a Wizard-type dialog (request)
      * and returns the command activating it
      * @param title the title of the dialog
      * @param data the content of the dialog
      * @param extra a set of additional commands to display
      * @return the command selected on the screen
      */
     // =========================================================================
    public final Command promptCommand(String title, Object data, Object extra) {
    
    	AppInfo item = new AppInfo(title, data, extra);
		// if no commands are defined, set OK as default option
 		if (item.extra == null)
	        item.extra = okCommand;   
	    
        item.mode = 6;
		Command com = runRequest(item);
		// runRequest leaves its screen on the stack, so it is popped here.
		popScreen();
		return com;
    }
    
    public final void showAndWait(Object items, int timeout) {
    	Displayable screen = createDisplayable(new AppInfo(null, items, okCommand));
    	synchronized (this) {
    		pushScreen(2, screen);
    		awaitCommand(screen, timeout);
    		popScreen();
    	}
    }
    
    
     // =========================================================================
     /**
      * Show an information on the screen and wait for a predetermined time
      * and returns the command activating it
      * @param text the text to display
      * @param commands a set of commands to display
      * @param timeout the time to wait before returning control to the calling thread
      * @return the command selected on the screen
      */
     // =========================================================================
    public final Command showDialog(String text, Object commands, int timeout) {
        StringItem message = new StringItem(null, text);
        message.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_VCENTER | Item.LAYOUT_NEWLINE_BEFORE);
        AppInfo item = new AppInfo(null, message, commands);
        item.mode = 6;
        item.count = timeout;
		Command com = runRequest(item);
		popScreen();
		return com;
     }
    
    public final void runWithHandler(MenuHandler handler, String title) {
		// The previous handler is restored in the finally block, even when the menu unwinds with
		// AbortError.
		MenuHandler currentHandler = this.menuHandler;
		try {
			this.menuHandler = handler;
			AppInfo item;
			if ((item = buildRequest(title)) != null)
				runMenuLoop(item);
		} finally {
			this.menuHandler = currentHandler;
		}
    }
	// =========================================================================
    /**
     * Prepare the data for a menu selection by asking the menu handler
	 * @param key the menu item
     * @return an AppInfo object, or null if the handler provided no data
     */
	// =========================================================================
    private AppInfo buildRequest(String key) {
 	   	AppInfo item = new AppInfo(key);
		item.item = currentItem;
  		menuHandler.buildScreen(item);
  		// A null data field means the handler offers no request for this key.
  		return item.data != null ? item : null;
    }

    
    // =========================================================================
    /**
     * Interpret menu selections by passing them to the MenuHandler
     * @param item - the AppInfo object bundling all the parameters
     * @return a boolean flag, true if  MAIN has been requested, false otherwise
     */
    // =========================================================================
    public final boolean runMenuLoop(AppInfo item) { 
		synchronized(this) {
		if (menuHandler == null || item.title == null)
			return false;
    
		// This is set when a nested loop asks for Main. It is returned so enclosing loops unwind
		// as well.
		boolean mainRequested = false;
		boolean rebuildScreen = true;
		Displayable screen = null;
        String command = null;
        Command com = null;
        
        try {
			while (menuHandler != null) {
	        	// if a prefill is required, let the handler update the data
	        	if ((item.mode & 0x100) > 0 && screen != null) {
	        		Object currentData = item.data;
	        		menuHandler.buildScreen(item);
					// if data has changed, recreate the input form
	        		if (item.data != currentData) {
	        			item.mode |= 8;
						rebuildScreen = true;
					}
				}
				
				// create a screen from the request data
				if (rebuildScreen) {
					screen = createDisplayable(item);
                	pushScreen(2 | item.mode, screen);
					rebuildScreen = false;
				}
				
				// Bit 8 is cleared once used, so later pushes for this request stack normally.
				if ((item.mode & 8) > 0) 
					item.mode &= ~8;

				// wait for a user command
				com = awaitCommand(screen, item.count);
		
				while (com != null) {

					command = com.getLabel();
				
					// leave the loop if BACK or MAIN is selected
					if (command.equals(backCommand.getLabel()) || 
						command.equals("Main"))
						break;
					
					// treat it either as a loop to the menu or
					// an action of the handler
					item.command = com;
					item.label = command;
					item.item = currentItem;
	
					AppInfo newItem;
					com = null;
					if (command != null && (newItem = buildRequest(command)) != null) {
						// if the REFRESH flag has been set, the item changes over to the new item
						if ((newItem.mode & 8) > 0) {
							item = newItem;
							// refresh the loop with the new data
							rebuildScreen = true;
							continue;
						}
						else
	                        mainRequested = runMenuLoop(newItem);
					} else {
						String choice;
	                    // When the handler builds no request, it may name a follow-up command,
	                    // which is handled as if the user had selected it.
	                    if ((choice = menuHandler.handleCommand(item)) != null)
	                        command = (com = toCommand(choice, 0)).getLabel();
					}

				}
				
				// leave if we had a back or main selection or if a nested menu requested main
				if (command.equals(backCommand.getLabel()) || 
					command.equals("Main") || mainRequested) 
					break;
			}
        } catch (AbortError ex) {
        	// rethrow an abort
        	throw ex;
        } catch (Throwable ex) {
        	showException("menu: " + item.title + 
		   	(item.label == null || item.label == "OK" ? "\n" :
		   		"\ncommand: " + item.label + "\n"), ex);
		} finally {
			// The screen is cleared and popped even when an exception was thrown.
			if (screen != null) {
				clearForm(item.mode, screen);
				popScreen();
			}
		}
			
		if (command == "Main")
			mainRequested = true;
		return mainRequested;

		}
    }
	
	private boolean popScreen() {
   		Displayable screen;
    	// With an empty stack, the wait screen is shown rather than leaving the last screen up.
    	if ((screen = popAndPeek()) == null) {
	    	showWaitMessage(null);
	    	return false;
	    } else {
    		setCurrent(screen);
    		return true;
    	}
	}
	
	public final boolean closeScreen(Displayable screen) {
		boolean result = popScreen();
		DisplayableExtras.release(screen);
		commandCache.remove(new Integer(screen.hashCode()));
		return result;
	}
	
	public final void pushScreen(int mode, Displayable screen) {
	
		boolean preventPush = false;
		synchronized(this) {
			// Mode bits: 0x10 empties the stack first, and 0x08 replaces the top screen unless it
			// is already this screen.
			if ((mode & 0x10) > 0)
				screenStack.setSize(0);
			if ((mode & 8) > 0 && !screenStack.empty()) {
				if (screen == (Displayable)screenStack.peek())
					preventPush = true;
				else
					popAndPeek();
			}
			if (!preventPush) {
				// 0x1a covers 0x02, 0x08 and 0x10. A mode with none of them, such as 1 for the
				// wait form, shows the screen without stacking it, so popping never returns to it.
				if ((mode & 0x1a) > 0)
					synchronized (this) {
						screenStack.push(screen);
					}
				screen.setCommandListener(this);
			}
			setCurrent(screen);
		}
	}
	
	private void setCurrent(Displayable screen) {
		if (!handedOver)
    		midletHost.setCurrent(screen);
	}

    private Displayable popAndPeek() {
  		synchronized (this) {
            if (!screenStack.empty()) {
            	Displayable screen;
            	// The popped screen's extras are released, and the new top is returned, or null if
            	// the stack is now empty.
            	if ((screen = (Displayable)screenStack.pop()) != null) 
					DisplayableExtras.release(screen);
            	return !screenStack.empty() ? (Displayable)screenStack.peek() : null;
    		}
    	}
    	return null;
    }


       // =========================================================================
    /**
     * Show an exception on the display 
     * @param title a description of the action during which the exception occurred
     * @param ex the exception to show
     */
    // =========================================================================
    public final void showException(String title, Throwable ex) {
        Command details = new Command("Details", Command.HELP, 1);
        String type;

        type = CamelCaseSplitter.splitCamelCase(LicenceManager.getSimpleName(ex.getClass()));
        if (!(ex instanceof NullPointerException) && type.length() < 4)
        	type = "Exception " + type;

        StringBuffer msg = new StringBuffer(ex.toString());

        if (title != null && title.length() > 0)
			msg.append("\nduring " + title);
        String message;
        Command[] commands;
        // Without a message, the full text is shown with Back only; otherwise Details opens the
        // full text together with the action context.
        if ((message = ex.getMessage()) == null || message.length() == 0) {
            message = msg.toString();
            commands = new Command[] {backCommand};
        }
        else
            commands = new Command[] {details, backCommand};
        
        // show the top-level string on the screen
       	if (promptCommand("Exception", message, commands) == details)
            promptCommand(details.getLabel(), msg.toString(), backCommand);
    }


	
    // =========================================================================
    /**
     * The main routine that handles the commands that haven't been resolved by the handler
	 * and that runs the nested loop 
     * @param screen the screen the command is expected from
	 * @param timeout the time to wait for a command
     */
	// =========================================================================
    public final void runHandler(Displayable screen, int timeout) {
    	synchronized(this) {
   		// A null screen accepts a command from any screen. A timeout ends the handler without
   		// acting.
   		Command command = awaitCommand(null, timeout);
		if (command == timeoutCommand)
			return;
        String key = command.getLabel();
        while (key != null) {
            AppInfo item;
            // A key the handler builds a request for runs as a menu. Otherwise choose may return a
            // follow-up key, and the loop stops on null or Back.
            if ((item = buildRequest(key)) != null) {
                runMenuLoop(item);
                break;
            }
            // The title of the screen that sent the command is used when one is known, otherwise
            // the key itself.
            AppInfo info = new AppInfo(currentScreen != null ? midletHost.titleOf(currentScreen) : key);
            info.command = command;
			info.label = key;
			info.item = currentItem;
            if ((key = menuHandler.handleCommand(info)) == null)
                break;
	    	command = toCommand(key, 0);
	    	key = command.getLabel();
	    	if (key.equals(backCommand.getLabel()))
	    		break;
       	}
    	}
    }
    
    
   // =========================================================================
    /**
     * Wait for a command to be worked on, if the current displayable 
     * is in a foreground position, if not, wait for some time for a form
     * to be displayed, then assume the wait state
     * @return The Command that initiated the action or the timeout command
     */
    // =========================================================================
    public final Command waitForCommand(Displayable screen) {
		long firstCall = System.currentTimeMillis();
		long milliSecondsToWait = 5 * 1000;
		// Polls every 100 ms. If the screen is still not shown after 5 seconds, timeoutCommand is
		// returned without waiting further.
		while (!screen.isShown()) {
			if (System.currentTimeMillis() >= firstCall + milliSecondsToWait)
				return timeoutCommand;
			try {
				Thread.sleep(100L);
			} catch (Exception ie) {}
		}
		return awaitCommand(screen, 0);
    }

    
   // =========================================================================
    /**
     * Wait for a command to be worked on
     * @param timeout the time in milliseconds to be waited; 0 makes it wait
     * indefinitely
     * @return The Command that initiated the action or the timeout command
     */
    // =========================================================================
    public final Command awaitCommand(Displayable screen, int timeout) {
        
        Command command = null;
        boolean isInterrupted = false;
        
        try {
        		for (boolean checkScreenCommands = true; ; ) {
				
				// Checked on every pass, so a thread woken by rebind unwinds with AbortError
				// instead of waiting again on a controller that no longer drives the display.
				if (handedOver)
					throw new AbortError();
					
				synchronized (this) {
					if (checkScreenCommands) {
						checkScreenCommands = false;

						// remove unresolved commands from the previous form
						if (screen != null && currentScreen != screen) {
							pendingCommand = null;
							currentScreen = null;
							currentItem = null;
							stateItem = null;
						}
					}
					// A pending command is accepted when any screen will do (screen is null), when
					// it came from this screen, or when it came from an item, whatever screen that
					// item sits on.
					if(pendingCommand != null && (screen == null || screen == currentScreen || currentItem != null)) {
					
						// if help has been requested, lookup and display some text
						if (helpTable != null && pendingCommand == helpCommand) {
			               	Vector list = screenExtras.getList(currentScreen);
							Vector itemsToShow = new Vector();
							if (list != null) {
								for (int e = 0; e < list.size(); e++) {
									Object key = list.elementAt(e);
									String[] text;
									if ((text = helpTable.lookup(key)) != null) {
										StringItem helpItem = new StringItem(null, text[0] + "\n");
										helpItem.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
										helpItem.setFont(headingFont);
										itemsToShow.addElement(helpItem);
										helpItem = new StringItem(null, text[1] + "\n\n");
										helpItem.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
										helpItem.setFont(Font.getDefaultFont());
										itemsToShow.addElement(helpItem);
									}
								}
							}
							boolean showHelp = true;
							if (itemsToShow.size() == 0) {
   								String[] text;
   								if ((text = helpTable.lookup("Main Help")) != null)
	   								itemsToShow.addElement(new StringItem(text[0], "\n" + text[1]));
   								else
									showHelp = false;
							}
							
							if (showHelp) {
								Item[] items = new Item[itemsToShow.size()];
								itemsToShow.copyInto(items);
								AppInfo info = new AppInfo("Help", items, backCommand, 6);
								// A non-null note stops the help screen from collecting help keys
								// of its own.
								info.note = "";
								// This runs a nested request on the same monitor; the monitor is
								// reentrant, so the nested wait releases it like the outer one.
								runRequest(info);
								popScreen();
							}
							currentScreen = null;
							pendingCommand = null;
						}	
						else
							break;
					}
					// A timeout of 0 waits until notified; the wait releases the monitor so the
					// command callbacks can record their command.
					this.wait(timeout);
					// A rebind wakes its waiters only to unwind them.
					if (handedOver)
						throw new AbortError();
					// An item state change takes precedence over a pending command and is returned
					// wrapped as an ItemCommand.
					if (stateItem != null) {
						Command itemCommand = new ItemCommand(stateItem);
						stateItem = null;
						return itemCommand;
					}
					// Waking with nothing pending, through timeout or wakeUp(), is reported as
					// timeoutCommand and never as null.
					if (pendingCommand == null)
						return timeoutCommand;
				}
			}
			command = pendingCommand;
        	pendingCommand = null;
        } catch (InterruptedException ie) {
            // An interrupt is turned into AbortError after the try, so callers see the same signal
            // as for a rebind.
            isInterrupted = true;
        }
        if (isInterrupted)
        	throw new AbortError();

        return command;
    }
	
	public final void wakeUp() {
		synchronized(this) {
			this.notifyAll();
		}
	}
    
    // =========================================================================
    /**
     * Manages the Commands that have been entered from whereever 
     * @param c the Command that has been entered
     * @param d the Displayable on which the command has been entered
     */
    // =========================================================================
    public final void commandAction(Command c, Displayable d) {
    	// While locked, the command is dropped and only the alert is shown.
    	if (isLocked(c))
			showLockAlert();
		else
    	synchronized (this) {
    		pendingCommand = c;
    		currentScreen = d;
			this.notifyAll();
		}
    }

	
    public final void commandAction(Command c, Item item) {
    	if (isLocked(c))
			showLockAlert();
		else
    	synchronized (this) {
			pendingCommand = c;
			// currentScreen is left unchanged, so an item command is matched through currentItem.
			currentItem = item;
			this.notifyAll();
		}
	}
	
	public final void itemStateChanged(Item item) {
		if (isLocked(null))
			showLockAlert();
		else
    	if (stateItem == null)
    		synchronized(this) {
				stateItem = item;
    			this.notifyAll();
    		}
    		
    }
    
    private final boolean isLocked(Command c) {
		// While the host is locked, item changes and every command except those labelled Unlock or
		// No are refused.
		return 	host.isLocked() && 
				(c == null || 
				(c.getLabel() != "Unlock" && 
				c.getLabel() != "No"));
	}
	
	private void showLockAlert() {
		Alert alert = new Alert("", "Screen locked.\nPress Unlock", null, AlertType.INFO);
		alert.setTimeout(2000);
		// The alert is set directly on the display, bypassing the screen stack, and times out
		// after 2 seconds.
		display.setCurrent(alert);
	}
	
    // =========================================================================
    /**
     * mapping to make sure that only displayables are added to a form
     * @param o the object to be mapped to an item
     * @return a StringItem label
     */
    // =========================================================================
    private final static Item toItem(Object o) {
        if (!(o instanceof Item)) {
            if (o instanceof Integer) {
                int value = ((Integer)o).intValue();
	   			 // The integer 3401 yields the shared marker that createDisplayable treats as
	   			 // "next string is a link".
	   			 if (value == 3401)
	   			 	return emptyItem;
                if ((o = ErrorText.getText(value)) == null) {
                	// Unknown codes fall back to their group, the value divided by 100; for
                	// example, 3405 is looked up as 34.
                	String group = ErrorText.getText(value / 100);
                	o = "(" + value + ")" + (group == null ? "" : " " + group);
				}
            }
            // Any other non-Item is shown through toString(); a null argument throws
            // NullPointerException here.
            o = new StringItem(null, o.toString());
        }
			return (Item)o;
        	
    }
        
    // =========================================================================
    /**
     * mapping to make sure that only command is added to a form
     * @param o the object to be mapped to a command
     * @return a listener command
     */
    // =========================================================================
    private final static Command toCommand(Object o, int index) {
        if (o instanceof String)
        	o = new Command((String)o, Command.SCREEN, index + 3);
        return (Command)o;
    }
    
    
   // =========================================================================
    /**
     * converting a Vector to an array of Objects 
     * @param vec the vector to convert
     * @return the object array
     */
	// =========================================================================
    private final static Object[] copyIntoArray(Vector vec) {
		Object[] array = new Object[vec.size()];
		vec.copyInto(array);
		return array;
     }
	 
	 
	// =========================================================================
     /**
      * Put a help text into the local help table for immediate use 
      * @param key the item name as String or an object
      * @param value the help text
      */
 	 // =========================================================================
	public final void addHelp(Object key, Object value) {
		helpTable.put(key, value);		  	
	}
	
	// =========================================================================
    /**
     * Add a key to the list of trigger items for the help command
     * through the screen extras 
     * @param screen the form to which this extra is added
     * @param key the key, added only if the help table contains it
     */
	// =========================================================================
    private void addToHelp(Displayable screen, Object key) {
			if (key != null && helpTable != null) {
				if (helpTable.containsKey(key)) {
					Vector list;
					if ((list = screenExtras.getList(screen)) == null)
						list = screenExtras.ensureList(screen);
		    		if (!list.contains(key))
		    			list.addElement(key);
				}
			}
    }

	// =========================================================================
    /**
     * Split a text into items: the plain text pieces as Strings, and each
     * http:// address as its own String preceded by the link marker 3401
     * @param text the text to split
     * @return the pieces
     */
	// =========================================================================
    public final static Object[] parseItems(String text) {
		Vector pieces = new Vector();
		int start = 0;
		int link;
		while ((link = text.indexOf("http://", start)) >= 0) {
			if (link > start)
				pieces.addElement(text.substring(start, link));
			// the address runs up to the next white space
			int end = link;
			while (end < text.length() && text.charAt(end) > ' ')
				end++;
			pieces.addElement(new Integer(3401));
			pieces.addElement(text.substring(link, end));
			start = end;
		}
		if (start < text.length())
			pieces.addElement(text.substring(start));
		return copyIntoArray(pieces);
    }
}
