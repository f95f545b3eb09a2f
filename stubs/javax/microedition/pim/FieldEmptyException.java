// In-memory stand-in for the device's JSR-75 PIM API (javax.microedition.pim); no registry serves it.
package javax.microedition.pim;

/** Unchecked, as in JSR-75: a read of a field that holds no value. */
public class FieldEmptyException extends RuntimeException {

    public FieldEmptyException(String message) {
        super(message);
    }
}
