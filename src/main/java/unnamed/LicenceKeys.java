package unnamed;

import java.util.Vector;

/**
 * Provides licence key calculations.
 * 
 */
public class LicenceKeys {

    /**
     * Sixteen letters, so each letter stands for the hexadecimal digit
     * given by its position.
     */
    public static final Vector alphabet = new Vector();
    static {
        String digits = "adgjmptwbehknqux";
        for (int i = 0; i < digits.length(); i++)
            alphabet.addElement(new Character(digits.charAt(i)));
    }

    /** Returns six alphabet characters. */
    public static char[] encodeKey(String imei) throws Exception {
        // Requires exactly six characters. Each becomes the letter at (char code + 7 * index) mod
        // 16, so '0' (48) at index 0 gives 'a'.
        if (imei.length() != 6)
            throw new Exception("incorrect length");
        char[] number = imei.toCharArray();
        // Weight digits so same digit appears differently at different index
        for (int i = 0; i < 6; i++)
            number[i] = alphabetChar((number[i] + i * 7) % 16);
        
        return number;
    }

    public static char[] makeCheckChars(String sixChars) {
        // Starting at -1 and subtracting, then negating, gives 1 plus the char sum. For "aaaaaa"
        // that is 583, and 583 % 256 is 0x47, giving "wm".
        int sum = -1;
        for (int i = 0; i < sixChars.length(); i++)
            sum -= sixChars.charAt(i);
        if (sum < 0)
            sum = -sum;
        if (sum == 0)
            sum = 123; // must be positive
        // Make it more than one hex digit
        while (sum <= 0xf)
            sum = sum * 15;

                              
        sum = sum % 256;  // Limit to 2 digits

        // The low hex digit comes first.
        return new char[] { alphabetChar(sum & 0xf), alphabetChar((sum & 0xf0) >>> 4) };
    }

    public static int charSum(String word) {
        int sum = 0;
        for (int i = 0; i < word.length(); i++)
            sum += word.charAt(i);
        return sum;
    }

    public static char alphabetChar(int index) {
        return ((Character) alphabet.elementAt(index)).charValue();
    }

   
 
    /** Makes n positive and brings it to the given number of digits:
     * drops trailing digits while too long, multiplies by 9 while too short.
     * Zero becomes 987654 first.
     * @param n
     * @param digits
     * @return
     */
    public static int fitToDigits(int n, int digits) {
        // For example, 1234567 with 6 digits gives 123456, and 5 gives 295245 after six
        // multiplications by 9.
        if (n < 0)
            n = -n;
        int max = 1;
        for (int i=0; i < digits; i++) {
            max *= 10;
        }
        int min = max / 10;
        // Drop trailing digits until it fits
        while (n >= max) {
            n /= 10;
        }
        if (n == 0)
            n = 987654;
        while (n < min) {
            n *= 9;
        }
        return n;
    }

    public static int weightedHash(String s) {
        int hash = 0;
        for (int i = 0; i < s.length(); i++) {
            // Long strings overflow and can leave hash negative.
            hash = (hash + s.charAt(i)) << 1;
        }
        return hash;
    }

    public static int hashToNumber(int number, String string) {
        int hash = weightedHash(string);
        int result;
        try {
            // A negative hash can make digits zero or negative. That error, or a subscript under
            // two digits, falls back to hash + number.
            int digits = 1 + (hash % 10000);
            String subscript = java.lang.Integer.toString(number / digits);
            int base = fitToDigits(hash + (number % digits), 6);
            StringBuffer buf = new StringBuffer(java.lang.Integer.toString(base));
            buf.reverse();
            
            // Add on the subscript in a peculiar place
            buf.insert(1, subscript.charAt(0));
            buf.insert(6, subscript.charAt(1));
            result = java.lang.Integer.parseInt(buf.toString());
          } catch (Exception e) {
              System.out.println("Warning - hash failed  for " +
                      number + " "+hash + ", "+e);
              result = hash + number;
          }
          return fitToDigits(result, 8);
    } 


}
