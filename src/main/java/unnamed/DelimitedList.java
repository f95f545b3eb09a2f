package unnamed;

import java.util.Vector;

/**
 * Splits on the given character, e.g. ';': "a;;b" gives "a", "", "b" and "a;" gives "a", "". Empty
 * text gives no elements.
 */
public final class DelimitedList extends Vector
{
   public DelimitedList(String text, char ch)
   {
      int beg = 0;
      int end = 0;
      int len;
      // Interpret an empty string as having no elements
      if ((len = text.length()) > 0) {
         while (beg < len) {
            end = beg;
            while (end < len && text.charAt(end) != ch)
               ++end;
            addElement(text.substring(beg, end));
            beg = end + 1;
         }
         // If the last character is the delimiter then 
         // treat this as an additional empty string (0 length)
         if (text.charAt(len - 1) == ch)
            addElement("");
      }
   }
}
