/*
 * Subclasses AlarmClockMidlet to give the clock its own defaults and type name. resetDefaults
 * first restores the base defaults and then overwrites record bytes 6, 10 and 11. When upgraded is
 * set, bytes 10 and 11 get 10 and 7 instead of 6 and 3.
 */
package uk.co.zenleza.midp.watch;

import unnamed.AlarmClockMidlet;

public class AlarmClock
	extends AlarmClockMidlet
{
    public final void resetDefaults()
    {
        super.resetDefaults();
        int defaultNight = 6;
        int defaultTheme = 3;
        if (upgraded)
        {
            defaultNight = 10;
            defaultTheme = 7;
        }
        setRecordByte(6, 1);
        setRecordByte(11, defaultTheme);
        setRecordByte(10, defaultNight);
    }

    public final String getTypeName()
    {
        return "uk.co.zenleza.midp.watch.AlarmClock";
    }
}
