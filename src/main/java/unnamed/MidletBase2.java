/*
 * Adapts a MIDlet to the MidletHost calls: display handling, application properties, lifecycle
 * requests, record store access and device queries. The Display is fetched once in the constructor
 * and reused. platformRequest goes through the abstract openPlatformRequest, so a subclass decides
 * how the URL is opened.
 */
package unnamed;

import java.util.Vector;

import javax.bluetooth.LocalDevice;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class MidletBase2 implements MidletHost {
	private Display display;
	protected MIDlet midlet;

	public abstract boolean openPlatformRequest(MIDlet midlet, String url) throws ConnectionNotFoundException;

	MidletBase2(MIDlet midlet) {
		this.midlet = midlet;
		this.display = Display.getDisplay(this.midlet);
	}

	/**
	 * Only AlertType sounds are played here; any other type returns false.
	 */
	public boolean tryPlayAlert(Object sound, int volume, int duration) {
		boolean played = false;
		if (sound instanceof AlertType) {
			((AlertType) sound).playSound(Display.getDisplay(this.midlet));
			played = true;
		}
		return played;
	}

	public void playAlert(AlertType alert) {
		alert.playSound(this.display);
	}

	public String getVersion() {
		return getAppProperty("MIDlet-Version");
	}

	public String getAppProperty(String key) {
		return this.midlet.getAppProperty(key);
	}

	/**
	 * Spaces the MIDlet's class name at its capitals, so a class named "PhoneBook" gives "Phone
	 * Book".
	 */
	public String getSplitClassName() {
		return CamelCaseSplitter.splitCamelCase(LicenceManager.getSimpleName(this.midlet.getClass()));
	}

	public Display getDisplay() {
		return this.display;
	}

	public void clearDisplay() {
		this.display.setCurrent(null);
	}

	public boolean isColor() {
		return this.display.isColor();
	}

	public void setCurrent(Displayable displayable) {
		this.display.setCurrent(displayable);
	}

	public Displayable getCurrent() {
		return this.display.getCurrent();
	}

	public void notifyDestroyed() {
		this.midlet.notifyDestroyed();
	}

	public void resumeRequest() {
		this.midlet.resumeRequest();
	}

	public String getClassName() {
		return this.midlet.getClass().getName();
	}

	public boolean platformRequest(String url) throws ConnectionNotFoundException {
		return openPlatformRequest(this.midlet, url);
	}

	public String getBluetoothAddress() {
		String address = null;
		try {
			// Loading the class first means a missing Bluetooth API fails into the catch and
			// leaves null; a blank address also becomes null.
			Class.forName("javax.bluetooth.LocalDevice");
			address = LocalDevice.getLocalDevice().getBluetoothAddress();
		} catch (Exception e) {
		}
		if ((address != null) && (address.trim().length() == 0)) {
			address = null;
		}
		return address;
	}

	public String getDeviceID() {
		String imei = null;
		// Tries "imei", then "IMEI", each with every prefix in order and ending with the bare
		// name. The first property found is returned, and null if none is set.
		String[] prefixes = {"com.sonyericsson.", "com.nokia.mid.", "com.nokia.", "phone.", "com.siemens.", ""};
		String[] names = {"imei", "IMEI"};
		for (int n = 0; n < names.length; n++) {
			String name = names[n];
			for (int p = 0; p < prefixes.length; p++) {
				String key = prefixes[p] + name;
				imei = System.getProperty(key);
				if (imei != null) {
					break;
				}
			}
			if (imei != null) {
				break;
			}
		}
		return imei;
	}

	public RecordStore openRecordStore(String name, boolean createIfNecessary) throws RecordStoreException {
		return RecordStore.openRecordStore(name, createIfNecessary);
	}

	public void deleteRecordStore(String name) throws RecordStoreException {
		RecordStore.deleteRecordStore(name);
	}

	public Vector getSystemProperties() {
		Vector properties = new Vector();
		addSystemProperty(properties, "platform");
		addSystemProperty(properties, "profiles");
		addSystemProperty(properties, "configuration");
		addSystemProperty(properties, "locale");
		addSystemProperty(properties, "encoding");
		addSystemProperty(properties, "hostname");
		return properties;
	}

	private static void addSystemProperty(Vector properties, String name) {
		// Each microedition property that is set is added as name=value, for example
		// "locale=en-US"; missing ones are skipped.
		String value = System.getProperty("microedition." + name);
		if (value != null) {
			properties.addElement(name + "=" + value);
		}
	}
}
