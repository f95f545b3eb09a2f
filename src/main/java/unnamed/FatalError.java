/*
 * Defines an unchecked Error type with no fields of its own.
 */
package unnamed;

public final class FatalError extends Error {}
