/*
 * Subclasses AlarmClockMidlet, restoring the base defaults and then writing 2 to record byte 6 and
 * 4 to byte 11 (7 when upgraded). The type name is kept in a reversed StringBuffer.
 */
package uk.co.zenleza.midp.watch;

import unnamed.AlarmClockMidlet;

public class BlackMagic
	extends AlarmClockMidlet
{
    private StringBuffer reversedName;
    
    public BlackMagic()
    {
        reversedName = new StringBuffer("uk.co.zenleza.midp.watch.BlackMagic").reverse();
    }

    public final void resetDefaults()
    {
        super.resetDefaults();
        setRecordByte(6, 2);
        int defaultTheme = 4;
        if (upgraded)
            defaultTheme = 7;
        setRecordByte(11, defaultTheme);
    }

    public final String getTypeName()
    {
        // StringBuffer.reverse works in place on the shared field, so the buffer's stored order
        // flips with every call before its text is returned.
        return reversedName.reverse().toString();
    }
}
