package unnamed;

/**
 * Marker for objects that ObjectStreamer writes as nothing.
 */
public interface NonStreamable {
}
