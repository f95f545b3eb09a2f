/*
 * Holds one MidletHost in a public static field that any code can reach.
 */
package unnamed;

public final class AppHolder {

	public static MidletHost app;
}
