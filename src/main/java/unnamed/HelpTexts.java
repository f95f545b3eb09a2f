/*
 * Maps screen titles and command labels to help strings, which the static block fills once.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;

public class HelpTexts {
    public static Hashtable helpTexts = new Hashtable();
    static {
        helpTexts.put("Main Help", "Main application menu.");
        helpTexts.put("About", "About this application.");
        helpTexts.put("Licence", "License the application.");
        helpTexts.put("Uninstall Licence", "Remove the software licence from this " +
                "phone, to re-use on another.");
    }

    public String getHelp(Object titleOrCommand) {
        // A Command is looked up by its label and anything else by itself; an unknown key returns
        // null, so "About" gives "About: About this application."
        Object label = titleOrCommand instanceof Command?
               ((Command)titleOrCommand).getLabel() : titleOrCommand;
         String val = (String)helpTexts.get(label);
        if (val != null)
            val = label+": "+val;
        return val;
    }
}
