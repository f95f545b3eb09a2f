/*
 * Marker error that ScreenController throws to unwind threads waiting on a controller that was
 * rebound or interrupted.
 */
package unnamed;

/**
 * Extends Error, so handlers that catch Exception let it pass.
 */
public final class AbortError extends Error {}
