/*
 * Static build constants: a suffix, build date, build number and library version string.
 */
package unnamed;

public final class BuildInfo {
	public static String buildSuffix = "";
	public static int buildDate = Integer.parseInt("20100820");
	public static int buildNumber = Integer.parseInt("1452");
	public static String libVersion = "1.5.75";
}
