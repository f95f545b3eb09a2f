/*
 * A TextField whose constructor passes label, text, size and constraints straight to TextField.
 */
package unnamed;

import javax.microedition.lcdui.TextField;

public final class InputField
    extends TextField
{
    public InputField
        (String label, String text, int maxSize, int constraints)
    {
        super (label, text, maxSize, constraints);
    }
}
