/*
 * Decodes the encoded part two characters per output character, subtracting a running sum and the
 * six check characters in turn.
 */
package unnamed;

/**
 * Default decoding of the encoded part of a code.
 */

public class CodeVerifierImpl extends CodeVerifier {
	public CodeVerifierImpl() {
	}

	public String compute(String seed, char[] encodedArray,
	    String encodedPhoneCode, char[] encodedPhoneCodeAsArray) {
		StringBuffer decodedArray = new StringBuffer(encodedArray.length / 2);
		int decodeCount = 0;
		int equout = charSum(encodedPhoneCode) + 475;

		if (seed != null)
			equout += charSum(seed);
		// encodedArray must have even length. Example: indices 3 and 2 give c = 3 + 32 = 35; with
		// equout 1000 and check char 'A' (65), 35 - 1000 - 65 = -1030, raised by 256 five times to
		// 250. equout then grows by 35.
		for (int i = 0; i < encodedArray.length; i += 2) {
			int a = alphabetIndex(encodedArray[i]);
			int b = (alphabetIndex(encodedArray[i + 1])) << 4;
			int c = a + b;

			int byteCode = c - equout - encodedPhoneCodeAsArray[decodeCount];
			while (byteCode < 0)
				byteCode += 256;
			equout += c;
			decodedArray.append((char)byteCode);
			decodeCount++;
			if (decodeCount >= 6)
				decodeCount = 0;
		}
		return decodedArray.toString();
	}
}
