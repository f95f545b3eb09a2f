/*
 * Checks a code against a key string and only then returns computeCode's result. With spaces
 * stripped, the code's first eight characters are scattered into a six-character part and a
 * two-character check part, and the rest forms a tail. The six-character part must match encodeKey
 * of the key. The check part must match checksumChars of the tail followed by the six-character
 * part.
 */
package unnamed;

public abstract class CodeHasher
  extends CodeUtil
{
  public final String checkCode(String paramString1, String paramString2, String paramString3)
    throws Exception
  {
    String str = stripSpaces(paramString3);
    char[] arrayOfChar1 = (paramString3 = str.replace(' ', 'h')).toCharArray();
    char[] arrayOfChar2 = new char[6];
    char[] arrayOfChar3 = new char[2];
    // Codes shorter than eight characters make this length negative and throw
    // NegativeArraySizeException.
    char[] arrayOfChar4 = new char[paramString3.length() - 6 - 2];
    // For example, code "ABCDEFGH…" yields six-character part "HDGAEC" and check part "FB".
    arrayOfChar2[3] = arrayOfChar1[0];
    arrayOfChar3[1] = arrayOfChar1[1];
    arrayOfChar2[5] = arrayOfChar1[2];
    arrayOfChar2[1] = arrayOfChar1[3];
    arrayOfChar2[4] = arrayOfChar1[4];
    arrayOfChar3[0] = arrayOfChar1[5];
    arrayOfChar2[2] = arrayOfChar1[6];
    arrayOfChar2[0] = arrayOfChar1[7];
    for (int i = 0; i < arrayOfChar4.length; i++) {
      arrayOfChar4[i] = arrayOfChar1[8 + i];
    }
    char[] arrayOfChar5;
    requireMatch(arrayOfChar5 = encodeKey(paramString2), arrayOfChar2);
    String str1;
    char[] arrayOfChar6;
    requireMatch(arrayOfChar6 = checksumChars(str1 = new StringBuffer().append(new String(arrayOfChar4)).append(new String(arrayOfChar2)).toString()), arrayOfChar3);
    return computeCode(paramString1, arrayOfChar4, paramString2, arrayOfChar2);
  }
  
  public abstract String computeCode(String paramString1, char[] paramArrayOfChar, String paramString2, char[] paramArrayOfChar1);
  
  /**
   * Compares only over the first array's length, so extra elements of the second array are
   * ignored.
   */
  private static void requireMatch(char[] paramArrayOfChar1, char[] paramArrayOfChar2)
    throws Exception
  {
    for (int i = 0; i < paramArrayOfChar1.length; i++) {
      if (paramArrayOfChar1[i] != paramArrayOfChar2[i]) {
        throw new Exception("Code Incorrect");
      }
    }
  }
  
  /**
   * Returns the first matching index in the inherited alphabet, or -1 when the symbol is absent.
   */
  public static int indexOfSymbol(char paramChar)
  {
    for (int i = 0; i < alphabet.length; i++) {
      if (alphabet[i] == paramChar) {
        return i;
      }
    }
    return -1;
  }
}
