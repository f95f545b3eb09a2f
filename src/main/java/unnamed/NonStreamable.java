package unnamed;

/**
 * Marker for objects whose content ObjectStreamer does not write; it writes a null in their place.
 */
public interface NonStreamable {
}
