// In-memory stand-in for the device's JSR-75 PIM API (javax.microedition.pim); no registry serves it.
package javax.microedition.pim;

/**
 * Unchecked here, since no caller catches it: an unknown list name, an item not in its list or an
 * empty repeat rule field.
 */
public class PIMException extends RuntimeException {

    public PIMException(String message) {
        super(message);
    }
}
