/*
 * Holds a labelled, numbered rectangle stored as edges, with width and height derived from them,
 * and a point hit test; a static helper also packs a dotted version string into a long.
 */
package unnamed;

public class Area
{
   private String label;
   private int id;
   private int left;
   private int top;
   private int right;
   private int bottom;

   public Area()
   {
   }

   public static long parseVersion(String version)
   {
      long value = 0;
      int start = 0;
      // Packs up to four fields of 16 bits each, first field highest, with '.' or '_' ending a
      // field; e.g. "1.2_3" gives 1, 2, 3, 0, so 0x0001000200030000. A field that fails to parse
      // adds nothing and leaves start unchanged, so every later field also adds nothing.
      for (int i = 0; i < 4; ++i) {
         value <<= 16;
         if (start < version.length()) {
            try {
               int end = version.indexOf(".",start);
               if (end == -1)
                  end = version.length();
               int end2 = version.indexOf("_", start);
               if (end2 != -1 && end2 < end)
                  end = end2;
               value += Integer.parseInt(version.substring(start, end));
               start = end + 1;
            }
            catch (Exception ex) {
            }
         }
      }
      return value;
   }

   public Area(String label, int id, int x, int y, int width, int height)
   {
      this.label = label;
      this.id = id;
      this.left = x; 
      this.top = y;
      this.right = x + width;
      this.bottom = y + height;
   }

   public int getId()
   {
      return this.id;
   }

   public int getLeft()
   {
      return this.left;
   }

   public int getTop()
   {
      return this.top;
   }

   public int getWidth()
   {
      return this.right - this.left;
   }
      
   public int getHeight()
   {
      return this.bottom - this.top;
   }
      
   /**
    * Both edges are inclusive, so for x 10 and width 5 any x from 10 to 15 matches.
    */
   public boolean contains(int x, int y)
   {
      if (this.left <= x && x <= this.right && 
          this.top <= y && y <= this.bottom) {
         return true;
      }
      return (false);
   }

   public String getLabel()
   {
      return this.label;
   }
}
