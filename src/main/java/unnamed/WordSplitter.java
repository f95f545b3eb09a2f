/*
 * Holds two shared static vectors and a helper that inserts spaces into camel-case text.
 */
package unnamed;

import java.util.Vector;

public class WordSplitter {

	public static Vector items = new Vector();

	public static Vector backlog = new Vector();

	/**
	 * Inserts a space before each capital letter that follows a non-capital.
	 */
	public static String splitCamelCase(String s) {
		StringBuffer buf = new StringBuffer();
		// lc records whether the previous character was not upper case, so "getURLName" becomes
		// "get URLName": runs of capitals stay together and a leading capital gets no space.
		boolean lc = false;
		for (int i = 0; i < s.length(); ++i) {
			char ch = s.charAt(i);
			if (Character.isUpperCase(ch)) {
				if (lc) {
					lc = false;
					buf.append(' ');
				}
			}
			else {
				lc = true;
			}
			buf.append(ch);
		}
		return buf.toString();
	}

}
