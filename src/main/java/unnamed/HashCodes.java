/*
 * Deterministic hashing helpers that turn strings and numbers into short codes written in a
 * 16-character alphabet held in table, where each 4-bit value chooses one character. checkDigit
 * reduces a seed and a key string to an eight-digit number through mixDigits, and hashToChars
 * renders the low byte of that number as two table characters. The remaining static methods are
 * independent string and number utilities.
 */
package unnamed;

public class HashCodes {
    /**
     * Indexed by 4-bit values, so it must keep exactly 16 entries for the masks below.
     */
    protected static char[] table;

    static {
        String chars = "adgjmptwbehknqux";
        //create lookup table
        table = new char[chars.length()]; // 16 characters
        for (int i = 0; i < table.length; i++) {
            table[i] = chars.charAt(i);
        }
    }

    /**
     * Each of the six characters is shifted by 7 times its position and mapped modulo 16 into
     * table. E.g. for "123456" the first '1' (49) gives table[1], and the '2' (50 + 7 = 57) gives
     * table[9].
     */
    protected static char[] encodeKey(String keyDigits) throws Exception {
        if (keyDigits.length() != 6) throw new Exception("incorrect length" );
        char[] key = keyDigits.toCharArray();
        char ch;
        for (int i = 0; i < 6; i++) {
            ch = key[i];
            ch += i * 7;
            ch %= table.length;
            key[i] = table[ch];
        }
        return key;
    }

    /**
     * Only the low 8 bits of the check value are used, low nibble first.
     */
    protected final char[] hashToChars(String seed, String key) {
        char[] chars = new char[2];
        int hash = this.checkDigit(seed.hashCode(), key);
        for (int i = 0; i < chars.length; i++) {
            int index = hash & 0xf;  //select 4 bits
            chars[i] = table[index];
            hash >>>= 4; // shift right 4 bits
        }
        return chars;
    }

    //=======================
    // General hashing and math utils

    protected static char[] checksumChars(String text) {
        // Starting at -1, the empty string gives 1, which the loop below raises to 15 and then 225
        // (0xE1), producing table[1] and table[14]. For "A", -1 - 65 gives 66 (0x42) and so
        // table[2], table[4].
        int hash = -1;
        for (int i = 0; i < text.length(); i++) {
            hash -= text.charAt(i);
        }

        if (hash < 0) hash = -hash;
        if (hash == 0) hash = 123;

        while (hash <= table.length - 1) { // deterministically chaos multiply
            hash *= table.length - 1;
        }

        hash %= 256;

        return new char[]{
                table[hash & 0xf],
                table[(hash & 0xf0) >>> 4],
        };
    }

    public static int sumChars(String val) {
        int sum = 0;
        for (int i = 0; i < val.length(); i++) {
            sum += val.charAt(i);
        }
        return sum;
    }

    /**
     * Folds h into a number of exactly len digits: larger values are divided by 10, and smaller
     * ones multiplied by 9 until they reach 10^(len-1). E.g. mixDigits(12345678, 6) gives 123456,
     * and mixDigits(42, 6) goes 378, 3402, 30618, 275562. Zero becomes 987654, so for len below 6
     * that result has six digits.
     */
    public static int mixDigits(int h, int len) {
        if (h < 0) h = -h;
        int p = 1;
        for (int i = 0; i < len; i++) {
            p *= 10;
        }
        int b = p / 10;
        while (h >= p) {
            h /= 10;
        }
        if (h == 0) h = 987654;
        while (h < b) {
            h *= 9;
        }
        return h;
    }

    /**
     * The key string is folded into check by adding each char and doubling. The six-digit hash of
     * check plus the seed's remainder is reversed, and the first two characters of the quotient
     * are inserted at positions 1 and 6: "123456" with quotient "78" gives "67543281". A quotient
     * shorter than two characters, a negative quotient or a zero divisor falls back to check +
     * seed. The result is mixed to eight digits.
     */
    public final int checkDigit(int seed, String value) {
        int check = 0;
        for (int i = 0; i < value.length(); i++) {
            check += value.charAt(i);
            check <<= 1;
        }

        int hash;
        try {
            int mod = 1 + check % 10000;
            String a = Integer.toString(seed / mod);   // the higher order factor
            String b = Integer.toString(mixDigits(check + seed % mod, 6)); // a hash

            StringBuffer buff = new StringBuffer(b);
            buff.reverse();
            buff.insert(1, a.charAt(0));
            buff.insert(6, a.charAt(1));
            hash = Integer.parseInt(buff.toString());
        } catch (Exception e) {
            System.out.println("Warning - hash failed  for " + seed + " " + check + ", " + e);
            hash = check + seed;
        }

        return mixDigits(hash, 8);
    }

    //===================
    public static String toHex(long x) {
        StringBuffer s = new StringBuffer();
        while (x != 0) {
            int i = (int) (x & 0xf);
            s.append(table[i]);
            x = x >>> 4;
        }
        return s.toString();
    }

    public static String stripSpaces(String val) {
        StringBuffer wrk = new StringBuffer();
        for (int i = 0; i < val.length(); i++) {
            char next = val.charAt(i);
            if (next == ' ') continue;
            wrk.append((char) next);
        }
        return wrk.toString();
    }

    /*
    * Return int hash of imei.
    */
    public static int weightedHash(int timSalt, String imei) {
        // Long identifiers are cut to their first and last five characters. The accumulator
        // restarts at -1 whenever it reaches zero, then is multiplied by the salt and
        // integer-divided by each char, wrapping silently on overflow. An empty string returns 0.
        if (imei.length() > 10) {
            imei = imei.substring(0, 5) + imei.substring(imei.length() - 5);
        }
        imei = imei.toLowerCase();
        int a = 0;
        for (int i = 0; i < imei.length(); i++) {
            if (a == 0) {
                a = -1;
            }
            a *= timSalt;
            a /= imei.charAt(i);
        }
        return a;
    }

    /**
     * Null or empty input yields null; otherwise only ASCII digits survive, cut to 15, e.g. "
     * 35-209 " gives "35209".
     */
    public static String digitsOnly(String value) {
        String digits = null;
        if (value != null && value.length() > 0) {
            value = value.trim();
            StringBuffer buff = new StringBuffer(15);
            for (int i = 0; i < value.length(); i++) {
                char ch = value.charAt(i);
                if (ch >= '0' && ch <= '9') {
                    buff.append(ch);
                }
            }
            digits = buff.toString();
            if (digits.length() > 15) {
                digits = digits.substring(0, 15);
            }
        }
        return digits;
    }

    // combine the first two characters into an offset
    public static final int decodeOffset(String offData) {
        int off;
        off = (offData.charAt(0) << 7) + offData.charAt(1);
        off += 14610;
        return off;
    }
}
