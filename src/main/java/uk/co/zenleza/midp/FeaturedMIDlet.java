/*
 * Keeps a per-application config byte array in a record store: startApp opens the store and loads
 * record 1 through onInit, onShutdown writes it back, and the accessors read or write single bytes
 * or multi-byte longs at given offsets. Alerts go to the platform AlertType sound or, failing
 * that, to a shared static sound handler.
 */
package uk.co.zenleza.midp;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.Log;
import unnamed.SoundPlayer;

public abstract class FeaturedMIDlet extends IslMIDlet {

	public static SoundPlayer alertHandler;

	public byte[] config;

	/**
	 * Minimum config length in bytes; startApp resets the config when the loaded record is shorter
	 * than this.
	 */
	public int getPhoneCode() {
		return 100;
	}

	public void startApp() throws MIDletStateChangeException {
		// busyCount is raised for the whole start sequence and lowered once the config is settled.
		++busyCount;
		super.startApp();

		// a store that fails to load is deleted, recreated and reset
		boolean ok = false;
		try {
			openStore(recordStoreName, true);
			try {
				onInit();
				ok = true;
			}
			catch (RecordStoreException rse) {
				closeStore(recordStoreName);
				try {
					RecordStore.deleteRecordStore(recordStoreName);
				}
				catch (Exception ex) {
				}
				openStore(recordStoreName, true);
			}
		}
		catch (Exception e) {
		}
		// onReset runs when loading failed, including after the store was deleted and reopened, or
		// when record 1 is too short, e.g. 80 bytes against the 100 required here.
		if (!ok || config.length < getPhoneCode()) {
			this.onReset();
		}
		Log.logBytes("Config", config);
		--busyCount;
	}

	/**
	 * Initialise, load the config record.
	 */
	public void onInit() throws Exception {
		super.onInit();
		config = readRecord(recordStoreName, 1);
	}

	/**
	 * Shut down, saving the config record.
	 */
	public void onShutdown() throws Exception {
		super.onShutdown();
		writeRecord(recordStoreName, 1, config);
		Log.logBytes("Write Config", config);
	}

	public void setConfigByte(int index, int value) {
		config[index] = (byte) value;
	}

	public int getConfigByte(int index) {
		return config[index];
	}

	public void setConfigLong(int index, int length, long value) {
		writeLong(value, config, index, length);
	}

	public long getConfigLong(int index, int length) {
		return readLong(config, index, length);
	}

	/**
	 * Play an alert sound; returns whether it was handled.
	 */
	public boolean playAlert(Object res, int volume, int times) {
		// An AlertType plays on this MIDlet's Display and counts as handled; anything else goes to
		// alertHandler, and with no handler the result is false. Only the handler receives volume
		// and times.
		boolean rv = false;
		if (res instanceof AlertType) {
			((AlertType) res).playSound(Display.getDisplay(this));
			rv = true;
		}
		else if (alertHandler != null) {
			rv = alertHandler.play(res, volume, times);
		}
		return rv;
	}

}
