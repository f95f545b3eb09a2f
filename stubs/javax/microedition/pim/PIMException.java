// In-memory stand-in for the device's JSR-75 PIM API (javax.microedition.pim); no registry serves it.
package javax.microedition.pim;

/**
 * Checked, as in JSR-75: an unknown list name or an item not in its list.
 */
public class PIMException extends Exception {

    public PIMException(String message) {
        super(message);
    }
}
