/*
 * Wraps the MIDlet and its Display for device services: display control, app properties, URL
 * requests, record stores, file roots and device identity. The constructor stores the instance in
 * AppHolder.app, so each new Platform replaces the previous one there. platformRequest hands the
 * stored MIDlet to the subclass's launchUrl.
 */
package unnamed;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.LocalDevice;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Platform interface abstracts underlying system calls, 
 * in many cases behavior very specific to J2ME devices.
 */
public abstract class Platform implements MidletHost {

	protected MIDlet midlet;
	private Display display;
	
	public abstract boolean launchUrl(MIDlet midlet, String url) throws ConnectionNotFoundException;

	public Platform(MIDlet midlet) {
		this.midlet = midlet;
		display = Display.getDisplay(this.midlet);
		AppHolder.app = this;
	}
	
	public boolean playAlert(Object alertSource, int volume, int duration) {
		boolean played = false;
		// The base class plays only AlertType sources; anything else returns false.
		if (alertSource instanceof AlertType) {
			((AlertType)alertSource).playSound(Display.getDisplay(midlet));
			played = true;
		}
		return played;
	}

	public void playAlert(AlertType alertSource) {
		alertSource.playSound(display);	
	}

	public String getVersion() {
		return getAppProperty("MIDlet-Version");
	}

	public String getAppProperty(String name) {
		return midlet.getAppProperty(name);
	}

	public String getAppName() {
		// The simple class name is split at camel-case boundaries to form a readable name.
		String name = LicenceManager.getSimpleName(midlet.getClass());
		return CamelWords.splitCamel(name);
	}

	public Display getDisplay() {
		return display;
	}

	public void clearDisplay() {
		display.setCurrent(null);
	}

	public boolean isColor() {
		return display.isColor();
	}

	public void setCurrent(Displayable dis) {
		display.setCurrent(dis);
	}

	public Displayable getCurrent() {
		return display.getCurrent();
	}
	
	public void notifyDestroyed() {
		midlet.notifyDestroyed();
	}

	public void resumeRequest() {
		midlet.resumeRequest();
	}

	public String getClassName() {
		return midlet.getClass().getName();
	}

	public boolean platformRequest(String url) throws ConnectionNotFoundException {
		return launchUrl(midlet, url);
	}

	public Enumeration listRoots() {
		return FileSystemRegistry.listRoots();
	}
	
	public String getBluetoothAddress() {
		String addr = null;
		try {
			// Checking for the class first means that a device without the Bluetooth API ends in
			// the catch with a null address.
			Class.forName("javax.bluetooth.LocalDevice");
			addr = LocalDevice.getLocalDevice().getBluetoothAddress();
		} catch (Exception e) {
			// ignore
		}
		
        // A blank address is reported as null, the same as a missing one.
        return addr != null && addr.trim().length() == 0 ? null : addr;
	}
	
	public String getDeviceID() {
		// Try all the known platforms
		String imei = null;
		String[] prefixes = { "com.sonyericsson.", "com.nokia.mid.", "com.nokia.", "phone.", "com.siemens.", "",
				"com.motorola.", "com.samsung.", "com.siemens.", "com.lge." };
		String[] suffixes = { "imei", "IMEI" };
		// Every prefix is tried with the lowercase suffix before any with the uppercase one; the
		// first property found wins, and null means none was set.
		for (int k = 0; k < suffixes.length; k++) {
			String ending = suffixes[k];
			for (int i = 0; i < prefixes.length; i++) {
				String prefix = prefixes[i];
				String key = prefix + ending;
				imei = System.getProperty(key);
				if (imei == null) {
					continue;
				}
				break;
			}
			if (imei != null)
				break;
		}
		return imei;
	}

	public boolean supportsFileConnection() {
		boolean supported = false;
		// Support is judged by whether the FileConnection version property is present, not by
		// opening a connection.
		if (System.getProperty("microedition.io.file.FileConnection.version") != null) {
			supported = true;
		}
		return supported;
	}

	public RecordStore openRecordStore(String name, boolean create) throws RecordStoreException {
		return RecordStore.openRecordStore(name, create);
	}

	public void deleteRecordStore(String name) throws RecordStoreException {
		RecordStore.deleteRecordStore(name);
	}

	public Vector getSystemProperties() {
		// Only properties that are set are added, each as "name=value" without the "microedition."
		// prefix.
		Vector results = new Vector();
		addProperty(results, "platform");
		addProperty(results, "profiles");
		addProperty(results, "configuration");
		addProperty(results, "locale");
		addProperty(results, "encoding");
		addProperty(results, "hostname");
		return results;
	}
	
	private static void addProperty(Vector results, String name) {
		String full = "microedition."+name;
		String val = System.getProperty(full);
		if (val != null) {
			results.addElement(name+"="+val);
		}
	}

	public TrackRecord newHelper() {
		return new TrackRecord();
	}

	public InputStream getResourceAsStream(String name) {
		// Resources are resolved relative to the runtime class's package unless the name starts
		// with "/".
		return getClass().getResourceAsStream(name);
	}
}
