/*
 * Customises the inherited defaults, setting 6 to 1 and setting 11 to 2, or to 7 when licenceType
 * is nonzero, and returns this variant's fixed seed and app code.
 */
package unnamed;

public final class ClassicWatch extends AlarmClockScreen
{

   public ClassicWatch(MidletHost host)
   {
      super(host);
   }

   // Set extra default settings
   protected final void setDefaults()
   {
      super.setDefaults();

      setSetting(6, 1);
      int styleMask = 2;
      if (super.licenceType != 0)
         styleMask = 7;

      setSetting(11, styleMask);
   }

   protected final String getSeed()
   {
      return("com.example.midp.watch.Classic");
   }

   protected final String getAppCode()
   {
      return ("155001");
   }

}
