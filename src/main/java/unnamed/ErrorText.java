package unnamed;

import java.util.Hashtable;

/**
 * Message texts by numeric code, filled by RecordManager.populateErrors.
 */
public class ErrorText {

	public static ErrorText instance;

	private Hashtable texts = new Hashtable();

	public ErrorText() {
	}

	public void put(int code, String text) {
		texts.put(new Integer(code), text);
	}

	/**
	 * Returns the text of the code, or null if the table has none.
	 */
	public static String getText(int code) {
		return instance == null ? null : (String) instance.texts.get(new Integer(code));
	}
}
