/*
 * Checks a code against a validation code and hands the remaining characters to a subclass for
 * decoding. verify takes eight scattered check characters from the start of the code. Six must
 * equal encodeKey of the validation code, and two must equal makeCheckChars of the encoded part
 * followed by those six. Only then is compute called. Any mismatch raises an Exception with the
 * message "Code Incorrect".
 */
package unnamed;

/**
 * Checks the check characters of a code and decodes the rest of it.
 * Subclasses supply the decoding.
 */
public abstract class CodeVerifier extends LicenceKeys {
	/**
	 * Checks the check characters held in code and returns the decoded rest of
	 * the code.
	 * 
	 * @throws Exception
	 *           if code verification fails.
	 */
	public String verify(String phoneCode, String validationCode, String code)
	    throws Exception {
		// The code needs at least eight characters once spaces are removed; everything after the
		// eighth forms the encoded part.
		String seed = phoneCode;
		code = stripSpaces(code).replace(' ', 'h');
		char[] codeArray = code.toCharArray();
		char[] checkArray = new char[6];
		char[] checkArray2 = new char[2];
		char[] encodedArray = new char[codeArray.length - checkArray.length - 2];

		// the first 8 characters of the code are scattered check characters
		checkArray[3] = codeArray[0];
		checkArray2[1] = codeArray[1];
		checkArray[5] = codeArray[2];
		checkArray[1] = codeArray[3];
		checkArray[4] = codeArray[4];
		checkArray2[0] = codeArray[5];
		checkArray[2] = codeArray[6];
		checkArray[0] = codeArray[7];
		for (int i = 0; i < encodedArray.length; i++) {
			encodedArray[i] = codeArray[8 + i];
		}
		// The six-character check runs first; the two-character check covers the encoded part plus
		// the six check characters in their unscrambled order.
		char[] encodedPhoneCodeAsArray = encodeKey(validationCode);
		checkEqual(encodedPhoneCodeAsArray, checkArray);
		char[] validationCode2 = makeCheckChars(new StringBuffer().append(
		    new String(encodedArray)).append(new String(checkArray)).toString());
		checkEqual(validationCode2, checkArray2);
		return compute(seed, encodedArray, validationCode, checkArray);
	}

	/**
	 * Used during code verification process. This can be overridden to implement
	 * your own decoding.
	 * 
	 * @param seed
	 *          phoneCode passed into verify.
	 * @param encodedArray
	 *          encoded part of the code (without check characters)
	 * @param encodedPhoneCode
	 *          validationCode passed into verify
	 * @param encodedPhoneCodeAsArray
	 *          the six check characters taken from the code
	 * @return decoded text
	 */
	public abstract String compute(String seed, char[] encodedArray,
	    String encodedPhoneCode, char[] encodedPhoneCodeAsArray);

	/**
	 * @throws Exception
	 *           if each element of arrays not equal
	 */
	private static void checkEqual(char[] array1, char[] array2) throws Exception {
		// Compares only the first array1.length positions and throws at the first difference.
		for (int i = 0; i < array1.length; i++) {
			if (array1[i] != array2[i])
				throw new Exception("Code Incorrect");
		}
	}

	/**
	 * Returns the index of c in the alphabet
	 */
	public static int alphabetIndex(char c) {
		return alphabet.indexOf(new Character(c));
	}

	private static String stripSpaces(final String s) {
		// Removes every space and keeps all other characters in order.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != ' ')
				sb.append(c);
		}
		return sb.toString();
	}
}
