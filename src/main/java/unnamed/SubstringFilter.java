/*
 * Filters records by a case-insensitive substring match. The pattern is lower-cased once in the
 * constructor, and each record is decoded with the default charset and lower-cased, e.g. "Bob"
 * matches "ABOBA".
 */
package unnamed;

import javax.microedition.rms.RecordFilter;

public final class SubstringFilter
 implements RecordFilter
{
    public String pattern;

    public SubstringFilter(String pattern)
    {
        this.pattern = pattern.toLowerCase();
    }

    public final boolean matches(byte data[])
    {
        String string = new String(data);
        string = string.toLowerCase();
        return string.indexOf(pattern) > -1;
    }
}
