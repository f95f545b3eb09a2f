/*
 * Logging entry points whose bodies are empty, so any messages, errors and byte dumps passed to
 * them are discarded; the static block only stores System.out in console.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

public class Log {

	public static int timeoutMillis = 60000;
	private static ByteArrayOutputStream sb = null;
	private static PrintStream console = null;
	public static OutputStream sink = null;
	public static boolean enabled = false;
	static {
		console = System.out;
	}

	private static StringBuffer history = null;

	public static void log(String msg) {
	}

	public static void logError(Throwable t) {
	}

	public static void logBytes(String msg, byte[] bytes) {
	}
}
