/*
 * An alarm clock screen variant that layers two setting defaults over the inherited ones and
 * supplies its own seed and app code strings.
 */
package unnamed;

public final class LuminescWatch extends AlarmClockScreen
{

   public LuminescWatch(MidletHost host)
   {
      super(host);
   }

   // Set extra default settings
   protected final void setDefaults()
   {
      // Base defaults come first, so settings 6 and 11 below win.
      super.setDefaults();
      setSetting(6, 0);
      int styleMask = 1;
      // Setting 11 is 1, or 7 when licenceType is nonzero.
      if (super.licenceType != 0)
         styleMask = 7;
      setSetting(11, styleMask);
   }

   protected final String getSeed()
   {
      return("com.example.midp.watch.Luminsec");
   }

   protected final String getAppCode()
   {
      return ("155002");
   }

}
