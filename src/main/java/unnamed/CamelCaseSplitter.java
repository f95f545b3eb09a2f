/*
 * Inserts a space before each uppercase letter that follows a non-uppercase character, so "MyApp"
 * becomes "My App", while a run of capitals such as "ABC" stays joined.
 */
package unnamed;

public final class CamelCaseSplitter {

	public static String splitCamelCase(String s) {
		StringBuffer label = new StringBuffer();
		boolean withinWord = false;
		for (int n = 0; n < s.length(); n++) {
			char c;
			if (Character.isUpperCase(c = s.charAt(n))) {
				if (withinWord) {
					label.append(' ');
					withinWord = false;
				}
			} else {
				withinWord = true;
			}
			label.append(c);
		}
		return label.toString();
	}
}
