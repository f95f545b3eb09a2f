/*
 * Splits a camel-case string into space-separated words and drops any '$' characters.
 */
package unnamed;

import java.util.Vector;

public final class CamelWords {

    private static Vector lastCamels = new Vector();
    private static Vector lastWords = new Vector();

    /**
     * A space goes before an uppercase letter only when a non-uppercase character came since the
     * last break, so "getHTTPData" gives "get HTTPData". A '$' counts as non-uppercase, so "a$B"
     * gives "a B".
     */
    public static String splitCamel(String input) {
        StringBuffer output = new StringBuffer();
        boolean isWord = false;
        for (int i = 0; i < input.length(); ++i) {
            char c = input.charAt(i);
            if (Character.isUpperCase(c)) {
                if (isWord) {
                    output.append(' ');
                    isWord = false;
                }
            } else {
                isWord = true;
            }
            if (c != '$') {
                output.append(c);
            }
        }
        return output.toString();
    }
}
