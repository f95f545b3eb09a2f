/*
 * Subclasses AlarmClockMidlet, restoring the base defaults and then writing 1 to record byte 6 and
 * 2 to byte 11 (7 when upgraded). The type name is kept in a reversed StringBuffer.
 */
package uk.co.zenleza.midp.watch;

import unnamed.AlarmClockMidlet;

public class Classic
	extends AlarmClockMidlet
{
    private StringBuffer reversedName;
    
    public Classic()
    {
        reversedName = new StringBuffer("uk.co.zenleza.midp.watch.Classic").reverse();
    }

    public final void resetDefaults()
    {
        super.resetDefaults();
        setRecordByte(6, 1);
        int defaultTheme = 2;
        if (upgraded)
            defaultTheme = 7;
        setRecordByte(11, defaultTheme);
    }

    public final String getTypeName()
    {
        // reverse changes the field itself, so the buffer's stored order flips on every call
        // before its text is returned.
        return reversedName.reverse().toString();
    }
}
