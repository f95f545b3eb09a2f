package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 The PropertyMap represents strings of name/value pairs of the form:
 <p>
 {@code <name>=<value>;<name>=<value>;...}
 <p>
 For example,
 <p>
 {@code printer=remote;colorDepth=24;}
 */
public final class PropertyMap {

    private Hashtable table;
    private String cachedString;

    public PropertyMap(String encoded) {
        table = new Hashtable();
        DelimitedList d = new DelimitedList(encoded, ';');
        for (int i = 0; i < d.size(); i++) {
            String prop = (String) d.elementAt(i);
            if (prop.length() > 0) {
                try {
                    // A segment without '=' gives index -1, so substring throws and the catch
                    // drops that segment; a repeated name keeps its last value.
                    int ix = prop.indexOf('=');
                    String name = prop.substring(0, ix);
                    String value = prop.substring(ix + 1);
                    table.put(name, value);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     Encode the property map as a String. The name/value pairs are
     written in the key order given by LicenceManager.sortKeys, so the
     string can be used as a key. Note that it is case-sensitive.
     The result is cached until a value is set.
     */
    public final String toString() {
        if (cachedString == null) {
            StringBuffer sb = new StringBuffer();
            Enumeration e = table.keys();
            Vector v = new Vector();
            while (e.hasMoreElements()) {
                v.addElement(e.nextElement());
            }
            // Hashtable order is unspecified; sorting makes maps with equal contents encode to
            // equal strings.
            v = LicenceManager.sortKeys(v);
            e = v.elements();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                String value = (String) table.get(key);
                // Every pair ends in ';', so {a=1, b=2} encodes as "a=1;b=2;".
                sb.append(key + "=" + value + ';');
            }
            cachedString = sb.toString();
        }
        return cachedString;
    }

    /**
     Set a property. Maps can only support one value per name, so assigning
     a new one will overwrite the old one.
     */
    public final String setValue(String name, String value) {
        // Invalidate first; Hashtable rejects a null name or value with NullPointerException.
        cachedString = null;
        return (String) table.put(name, value);
    }

    public final String getValue(String name) {
        return (String) table.get(name);
    }

}
