/*
 * Customises the inherited defaults and returns this variant's fixed seed and app code strings.
 */
package unnamed;

public final class AlarmClockWatch extends AlarmClockScreen
{
   public AlarmClockWatch(MidletHost host)
   {
      super(host);
   }

   // Set extra default settings
   protected final void setDefaults()
   {
      super.setDefaults();
      int alarmCount = 6;
      int styleMask = 3;
      // A nonzero licenceType raises settings 10 and 11 to 10 and 7; otherwise they get 6 and 3.
      if (this.licenceType != 0) { 
         alarmCount = 10;
         styleMask = 7;
      }
      setSetting(6, 1);
      setSetting(11, styleMask);
      setSetting(10, alarmCount);
   }

   protected final String getSeed()
   {
      return("com.example.midp.watch.AlarmClock");
   }

   protected final String getAppCode()
   {
      return ("155004");
   }

}
