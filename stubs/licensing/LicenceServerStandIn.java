/**
 * STAND-IN for the licence server http://licensing.example/servlet/registration, which is not
 * reachable from here. It listens on 127.0.0.1 only and REFUSES EVERY request: it never returns a
 * key or a code. Its answer is what the program reads back (RequestWorker.readResponse, then
 * ObjectStreamer.readObject in LicenceManager.requestKey): one ObjectStreamer exception record
 * (tag 0x83, code, detail) with code 3203, which ErrorText knows as the refusal of registration.
 *
 * The program reaches it through the JVM's HTTP proxy setting (http.proxyHost/http.proxyPort),
 * which MicroEmulator's http Connector follows (it uses java.net.URLConnection). main starts the
 * stand-in on a daemon thread, sets that proxy, and runs the emulator (org.microemu.app.Main) with
 * the given arguments; the stand-in stops with the JVM.
 */
package licensing;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class LicenceServerStandIn {

	/** The refusal code sent back (ErrorText 3203). */
	public static final int REFUSAL_CODE = 3203;

	/** Starts the stand-in on a free port of 127.0.0.1 and returns the port. */
	public static int start() throws Exception {
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				InputStream in = exchange.getRequestBody();
				byte[] skip = new byte[512];
				while (in.read(skip) != -1) {
					// the request is read and ignored: every request is refused
				}
				byte[] answer = refusal();
				exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
				exchange.sendResponseHeaders(200, answer.length);
				OutputStream out = exchange.getResponseBody();
				out.write(answer);
				out.close();
			}
		});
		// The server's dispatcher thread takes the daemon flag of the thread that starts it.
		Thread starter = new Thread() {
			public void run() {
				server.start();
			}
		};
		starter.setDaemon(true);
		starter.start();
		starter.join();
		return server.getAddress().getPort();
	}

	/** Starts the stand-in and points the JVM's HTTP proxy, so licensing.example, at it. */
	public static int startAsProxy() throws Exception {
		int port = start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		return port;
	}

	/** An ObjectStreamer exception record: 0x83, the code as a 2-byte tagged number, a null detail (0x80). */
	static byte[] refusal() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		int value = REFUSAL_CODE + 0x1000;
		out.writeByte(0x83);
		out.writeByte((value >> 8) + 0x40);
		out.writeByte(value & 0xff);
		out.writeByte(0x80);
		out.flush();
		return bytes.toByteArray();
	}

	public static void main(String[] args) throws Exception {
		int port = startAsProxy();
		System.out.println("Licence server stand-in (refuses every request) on 127.0.0.1:" + port);
		org.microemu.app.Main.main(args);
	}
}
