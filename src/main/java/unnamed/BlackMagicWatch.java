/*
 * Customises the inherited defaults, setting 6 to 2 and setting 11 to 4, or to 7 when licenceType
 * is nonzero, and returns this variant's fixed seed and app code.
 */
package unnamed;

public final class BlackMagicWatch extends AlarmClockScreen
{

   public BlackMagicWatch(MidletHost host)
   {
      super(host);
   }

   // Set extra default settings
   protected final void setDefaults()
   {
      super.setDefaults();
      setSetting(6, 2);
      int styleMask = 4;
      if (super.licenceType != 0)
         styleMask = 7;
      setSetting(11, styleMask);
   }

   protected final String getSeed()
   {
      return("com.example.midp.watch.BlackMagic");
   }

   protected final String getAppCode()
   {
      return ("155003");
   }

}
