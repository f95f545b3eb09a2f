package unnamed;

/** Code hashing helpers */
public class CodeUtil {
	/** 16 letters used as hex digits */
	public static char[] alphabet = 
			"adgjmptwbehknqux".toCharArray();
	/** returns 6 encoded chars for 6 input chars */
	public static char[] encodeKey(String text) throws Exception {
		if (text.length() != 6) {
			throw new Exception("incorrect length");
		}
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			// Only the low 4 bits of char plus 7*index are used, so different inputs may encode
			// alike.
			chars[i] = alphabetChar((c + (i * 7)) % 16);
		}
		return chars;
	}
	/** two alphabet characters derived from the characters of start */
	public static char[] checksumChars(String start) {
		// Starts at -1, so empty input gives 1, which is raised below to 15*15=225.
		int lowValue = -1;
		for (int i = 0; i < start.length(); i++) {
			lowValue -= start.charAt(i);
		}
		if (lowValue < 0) {
			lowValue = -lowValue;
		}
		if (lowValue == 0) {
			lowValue = 123;
		}
		// raise small values before taking the low byte
		while (lowValue <= 15) {
			lowValue = (lowValue * 15);
		}
		lowValue = lowValue % 256;
		char[] checksum = new char[] {
				alphabetChar(lowValue & 15), alphabetChar((lowValue & 240) >>> 4)};
		return checksum;
	}
	public static int sumChars(String s) {
		int sum = 0;
		for (int i = 0; i < s.length(); i++) {
			sum += s.charAt(i);
		}
		return sum;
	}
	public static char alphabetChar(int i) {
		return alphabet[i];
	}
	/** absolute value cut to fewer than max digits, small values raised to at least max digits */
	public static int truncateDigits(int i, int max) {
		if (i < 0) {
			i = -i;
		}
		int multiple = 1;
		for (int j = 0; j < max; j++) {
			multiple *= 10;
		}
		int margin = multiple / 10;
		while (i >= multiple) {
			i = i / 10;
		}
		if (i == 0) {
			i = 987654;
		}
		while (i < margin) {
			i = i * 9;
		}
		return i;
	}
	/** checksum of the characters, shifted left after each one */
	public static int shiftedSum(String s) {
		int checksum = 0;
		for (int i = 0; i < s.length(); i++) {
			checksum += s.charAt(i);
			// Shifting after each char lets the value overflow for long strings; the result may be
			// negative.
			checksum = (checksum << 1);
		}
		return checksum;
	}
	/** mix number with the checksum of key into an 8 digit code */
	public static int hashWithKey(int number, String key) {
		int checksum1 = shiftedSum(key);
		try {
			// checksum1 may be negative, making rangeBound zero or negative; a zero divisor is
			// caught below.
			int rangeBound = 1 + (checksum1 % 10000);
			int left = number / rangeBound,
					rightLength = 6;
			int right = number % rangeBound;
			String leftString = Integer.toString(left);
			right = checksum1 + right;
			right = truncateDigits(right, rightLength);
			String rightString = Integer.toString(right);
			StringBuffer asRange = new StringBuffer(rightString);
			asRange.reverse();
			// Needs left to have at least two digits and the reversed right part enough length;
			// otherwise the catch falls back to number plus checksum.
			asRange.insert(1, leftString.charAt(0));
			asRange.insert(6, leftString.charAt(1));
			String result = asRange.toString();
			number = Integer.parseInt(result);
		} catch (Exception e) {
			System.out.println("Warning - hash failed  for " + number + " " + checksum1 + ", " + e);
			number = number + checksum1;
		}
		number = truncateDigits(number, 8);
		return number;
	}
	public static String groupByFour(String in) {
		StringBuffer grouped = new StringBuffer();
		for (int i = 0; i < in.length(); i++) {
			// Spaces every four chars, except none before a final single char.
			if (((i % 4) == 0) && (i != 0) && (i != in.length() - 1)) {
				grouped.append(' ');
			}
			grouped.append(in.charAt(i));
		}
		return grouped.toString();
	}
	/** decode digit pairs into alphabet letters, grouped by four */
	public static String decodeString(String in) {
		in = stripSpaces(in);
		StringBuffer result = new StringBuffer();
		char newChar = 0;
		for (int i = 0; i < in.length(); i+= 2) {
			// Each digit pair maps to one letter: index 4*first + second - 4, e.g. "12" gives
			// index 2, 'g'.
			int j = 4 * (in.charAt(i) - '0'),
					k = j + in.charAt(i + 1) - '4';
			newChar = alphabetChar(k);
			result.append((char) newChar);
		}
		String grouped = CodeUtil.groupByFour(result.toString());
		return grouped;
	}
	public static String stripSpaces(String in) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < in.length(); i++) {
			char c = in.charAt(i);
			if (c != ' ') {
				sb.append((char) c);
			}
		}
		return sb.toString();			
	}
}
