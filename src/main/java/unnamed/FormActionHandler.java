/*
 * Callback for a form command, given the screen, its items and the command pressed.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;

public interface FormActionHandler  {
    public boolean handleCommand(Displayable d, Item[] items, Command c);
}
