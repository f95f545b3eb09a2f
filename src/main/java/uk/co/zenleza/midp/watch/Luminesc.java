/*
 * Subclasses AlarmClockMidlet, restoring the base defaults and then writing 0 to record byte 6 and
 * 1 to byte 11 (7 when upgraded). The type name is held reversed.
 */
package uk.co.zenleza.midp.watch;

import unnamed.AlarmClockMidlet;

public class Luminesc
    extends AlarmClockMidlet
{
    private StringBuffer reversedName;
    
    public Luminesc()
    {
        reversedName = new StringBuffer("uk.co.zenleza.midp.watch.Luminesc").reverse();
    }

    public final void resetDefaults()
    {
        super.resetDefaults();
        int defaultNight = 0;
        int defaultTheme = 1;
        if(upgraded)
            defaultTheme = 7;
        // Runs after super.resetDefaults so that these bytes replace whatever the base class wrote
        // there.
        setRecordByte(6, defaultNight);
        setRecordByte(11, defaultTheme);
    }

    public final String getTypeName()
    {
        // The in-place reverse flips the stored buffer on each call.
        return reversedName.reverse().toString();
    }
}
