/*
 * Wraps a record store and a form codec so that form Items can be saved, read, updated and deleted
 * as records. Writes pass the Items through encodeItems to get bytes. Reads pass the stored bytes
 * to decodeItems or decodeItem. Record ids are opaque Objects returned by the store. Adding is
 * refused once the store holds maxRecords records. The no-argument constructor leaves the store
 * and the codec null, so the methods that use them need an instance built with the three-argument
 * constructor. A static helper fills an ErrorText table with user-facing messages keyed by number.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Item;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordFilter;

public class RecordManager {
	private FormRecordCodec converter;
	private int maxRecords;
	private RecordStoreBase store;
	
	/**
	 * Two codes, 34 and 39, map to empty strings. Entries such as 3253 and 3261 are sentence
	 * fragments that read as continuations of another message.
	 */
	public static void populateErrors(ErrorText texts) {
        texts.put(1, "Error");
        texts.put(1010, "Invalid email address. Your email address must be supplied so that we can issue the correct licence key or send you a trial key");
        texts.put(10, "Service unavailable, please try later");
        texts.put(32, "Registration failed to process your details, please contact vendor");
        texts.put(3207, "Network access permission was denied. We can not issue licence keys directly to your phone, without network access. You may send a request by email instead.");
        texts.put(3251, "Temporary licence key issued");
        texts.put(3201, "Licence has expired or has been installed on another device, please contact vendor");
        texts.put(3204, "Bad licence code");
        texts.put(3205, "Missing purchase reference");
        texts.put(3252, "A temporary licence has already been issued");
        texts.put(3203, "Registration for this product is not possible, please contact vendor");
        texts.put(3202, "Email address must be the same as that used for purchase");
        texts.put(3208, "Invalid Phone Code");
        texts.put(3260, "Please enter your email address");
        texts.put(3253, "and your Purchase Reference.");
        texts.put(3261, "if you would like a trial key to be sent to you");
        texts.put(3263, "Press OK to register anonymously for a free trial");
        texts.put(3262, "You can also request a key at");
        texts.put(3254, "Full licences can be purchased from");
        texts.put(3255, "This application requires a licence or registration key. Set your full or trial licence key if already known, or request a full or trial licence key now");
        texts.put(3257, "A temporary licence has been issued pending completion of purchase");
        texts.put(3206, "Purchase not completed successfully");
        texts.put(3258, "Licence key issued");
        texts.put(3259, "Licence key reissued");
        texts.put(3266, "Licence status updated");
        texts.put(3264, "The trial period has ended and we hope that you have found this usefull. We do not provide free applications, but instead charge a fee, kept to a small fraction of the cost of a mobile phone device or phone operator payment plan. This enables us to continually improve our products, provide support for new devices and develop new applications.");
        texts.put(3265, "Update to full version now?");
        texts.put(34, "");
        texts.put(39, "");
        texts.put(3901, "Please visit our shop");
        texts.put(3902, "Please contact vendor");
        texts.put(3903, "by email to");
        texts.put(3904, "Please check your email and follow the instructions given");
    }
	
	public int open() {
		// Opens the store if it is not open yet, each time it is called; the status returned is
		// always 3.
		store.ensureOpen(converter);
		return 3;
	}

	public void close() {
		store.close();
	}
	
	/**
	 * The filter and the comparator are handed to the store unchanged.
	 */
	public Enumeration enumerate(RecordFilter filter, RecordComparator comp) {
		return store.enumerateRecords(filter, comp);
	}

	public FormRecordCodec getConverter() {
		return converter;
	}

	/**
	 * Decodes with the codec passed in rather than the stored one, so a record can be read using a
	 * different form's layout.
	 */
	public Item[] readItems(Object recId, FormRecordCodec form) {
        return form.decodeItems(store.getRecord(recId));		
	}

	public Item getItem(Object recId, int i) { 
        // An index of -1 is read as item 0. Every other index goes to the codec unchanged.
        if (i == -1) {
	        i = 0;
	    }
        return converter.decodeItem(store.getRecord(recId), i);
	}

	public int getSizeAvailable() {
        return store.getSizeAvailable();
	}

	public Object addRecord(FormRecordCodec converter, Item[] items) {
        // The limit is checked before encoding. For example, with maxRecords 50 and 50 records
        // already stored, the next add throws a RuntimeException whose message states the limit.
        if (store.getNumRecords() >= maxRecords) {
            throw new RuntimeException("A maximum of " + maxRecords + " records is allowed.");
        }
        byte[] bytes = converter.encodeItems(items);
        // Returns the store's id for the new record, which is the key for later getItem,
        // readItems, updateRecord and deleteRecord calls.
        return store.addRecord(bytes);
	}

	/**
	 * The record limit is not checked here, because an existing record is replaced rather than a
	 * new one added.
	 */
	public void updateRecord(Object recId, FormRecordCodec converter, Item[] items) {
        byte[] bytes = converter.encodeItems(items);
        store.setRecord(recId, bytes);
	}

	public void deleteRecord(Object recId) {
		store.deleteRecord(recId);
	}

	public void deleteAll() {
		store.deleteAll();
	}

	public Item makeItem(String label) {
		return RecordStoreBase.makeItem(label);
	}

	public PropertyMap getSettings() {
		return store.getSettings();
	}

	public void setWriteMode(int mode) {
        store.setWriteMode(mode);
	}
	
	public RecordManager() {
	}
	
	public RecordManager(RecordStoreBase store, FormRecordCodec converter, int maxRecordCount) {
        this.store = store;
		this.converter = converter;
		this.maxRecords = maxRecordCount;
	}

}
