/*
 * Builds the content of an about screen for a LicenceMidlet. getInfoItems returns, in order, a
 * splash image if one is cached under the display title, then a StringItem with name, version,
 * class name and build stamp built by addAppInfo, then a footer string made from the app id and
 * product name. getBuildDate separately turns BuildInfo.buildDate into a Date, computes it once
 * and keeps it in a static field shared by all instances.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

public final class AppInfo
{
    /**
     * Null until the first getBuildDate call; after that, the same Date object is always returned.
     */
    private static Date cachedDate;
    private LicenceMidlet midlet;

    public AppInfo(LicenceMidlet midlet)
    {
        this.midlet = midlet;
    }

    public final Object[] getInfoItems()
    {
        Display display = Display.getDisplay(midlet);
        Vector elements = new Vector();
        String title = midlet.getTitle(display);
        Image splash;
        // The image item is added only when the cache holds an image for this title, so the
        // returned array may start with the text item.
        if((splash = LicenceMidlet.getCachedImage(title)) != null)
        {
            ImageItem image = new ImageItem("", splash, 771, null);
            elements.addElement(image);
        }
        addAppInfo(elements);
        String footer = new StringBuffer().append(midlet.getAppId()).append("\nhttp://").append(midlet.getProductName()).toString();
        elements.addElement(footer);
        // Copies the Vector into an array of exactly its size, so the result has two or three
        // elements.
        Object items[] = new Object[elements.size()];
        elements.copyInto(items);
        return items;
    }

    private void addAppInfo(Vector elements)
    {
        String customTitle = midlet.getAppProperty("MIDlet-Name");
        String versionNumber = midlet.getAppProperty("MIDlet-Version");
        String typeClassName = LicenceMidlet.simpleName(midlet.getClass());
        String formattedBuildNum = Integer.toString(BuildInfo.buildNumber);
        // Left-pads with zeros to at least four digits, e.g. 15 becomes "0015"; longer numbers are
        // left unchanged.
        for(; formattedBuildNum.length() < 4; formattedBuildNum = new StringBuffer().append("0").append(formattedBuildNum).toString());
        String buildDateTime = (new StringBuffer()).append(BuildInfo.buildDate).append(" ").append(formattedBuildNum).toString();
        StringBuffer displayTime = new StringBuffer(buildDateTime);
        // Assumes an eight-digit buildDate. From "yyyymmdd nnnn", inserting '-' at 4, then at 7
        // (an index already shifted by the first insert), then ':' at 13 gives "yyyy-mm-dd nn:nn".
        displayTime.insert(4, '-');
        displayTime.insert(7, '-');
        displayTime.insert(13, ':');
        customTitle = customTitle != null ? customTitle : "";
        versionNumber = versionNumber != null ? (new StringBuffer()).append("v").append(versionNumber).toString() : "";
        String headline = new StringBuffer().append("\n").toString();
        // The class name is added in brackets only when it differs from MIDlet-Name ignoring case;
        // a missing MIDlet-Name was turned into "" above.
        String subtitle = (typeClassName.toUpperCase().equals(customTitle.toUpperCase()) ? "" : (new StringBuffer()).append("(").append(typeClassName).append(")").toString());
        StringItem text = new StringItem((new StringBuffer()).append(customTitle).append(" ").append(versionNumber).append(headline).append(subtitle).toString(), displayTime.toString());
        elements.addElement(text);
    }

    public static Date getBuildDate()
    {
        if(cachedDate == null)
        {
            int yyyymmdd = BuildInfo.buildDate;
            // Splits the number arithmetically: y is the digits above the last four, m the next
            // two, and d the last two.
            int y = yyyymmdd / 10000;
            int m = (yyyymmdd - y * 10000) / 100;
            int d = (yyyymmdd - y * 10000 - m * 100) / 1;
            Calendar calendar = Calendar.getInstance();
            // Sets year, zero-based month (hence m - 1) and day, then zeroes hour, minute, second
            // and millisecond, giving midnight of that day in the default time zone.
            calendar.set(Calendar.YEAR, y);
            calendar.set(Calendar.MONTH, m - 1);
            calendar.set(Calendar.DAY_OF_MONTH, d);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            cachedDate = calendar.getTime();
        }
        return cachedDate;
    }

}
