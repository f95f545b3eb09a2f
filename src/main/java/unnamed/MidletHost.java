/*
 * The interface through which the application reaches the device: the display and its current
 * screen, device and system properties, file roots and resources, record stores, alert sounds,
 * alarm scheduling and MIDlet lifecycle requests. RecordStoreBase opens and deletes its store only
 * through openRecordStore and deleteRecordStore, and it turns their checked exceptions into
 * unchecked ones.
 */
package unnamed;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The host of the application: display, device properties, record stores, alerts and the MIDlet
 * lifecycle requests. Implemented by Platform and DefaultPlatform.
 */
public interface MidletHost {

	Display getDisplay();

	boolean isColor();

	Displayable getCurrent();

	void setCurrent(Displayable dis);

	void clearDisplay();

	void setCurrentItem(Item item);

	String titleOf(Displayable dis);

	void setDefaultCommand(List list, Command cmd);

	String getVersion();

	String getAppName();

	String getClassName();

	String getDeviceID();

	String getBluetoothAddress();

	Vector getSystemProperties();

	boolean supportsFileConnection();

	Enumeration listRoots();

	InputStream getResourceAsStream(String name);

	/**
	 * RecordStoreBase passes true for create, so a first open of a missing store makes it empty
	 * and then writes the metadata record.
	 */
	RecordStore openRecordStore(String name, boolean create) throws RecordStoreException;

	void deleteRecordStore(String name) throws RecordStoreException;

	boolean playAlert(Object alertSource, int volume, int duration);

	void playAlert(AlertType alertSource);

	/**
	 * Both checked exceptions reach the caller unchanged.
	 */
	void scheduleAlarm(String id, long date) throws ClassNotFoundException, ConnectionNotFoundException;

	boolean platformRequest(String url) throws ConnectionNotFoundException;

	void notifyDestroyed();

	void resumeRequest();
}
