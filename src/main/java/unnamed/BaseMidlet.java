/*
 * Adapts the MIDlet lifecycle to a controller: the constructor gets one from the subclass hook,
 * and start, pause and destroy each pass to it while holding one lock, so these calls never
 * overlap.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class BaseMidlet extends MIDlet {
	private Object lock = new String("AMLock");
	private LicenceManager controller;

	/**
	 * Create a new baseclass with the given controller
	 */
	protected BaseMidlet() {
		super();
		controller = createController(new DefaultPlatform(this));
	}
	
	protected final void startApp() {
		synchronized(lock) {
			try {
				controller.startSession();
			} catch (Throwable t) {
				controller.logError("startApp",t);
			}
		}
	}

	protected final void pauseApp() {
		synchronized(lock) {
			controller.closeSession();
		}
	}

	protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		synchronized(lock) {
			// A false result from stop makes the MIDlet refuse destruction.
			if (!controller.stop(unconditional)) {
				throw new MIDletStateChangeException();
			}
		}
	}

	/**
	 * Runs from the base constructor, so subclass fields are not yet initialized when it is
	 * called.
	 */
	protected abstract LicenceManager createController(MidletHost host);
}
