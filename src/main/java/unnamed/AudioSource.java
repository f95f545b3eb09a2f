/*
 * Audio sound backed by a URL or resource path. setUrl picks candidate MIME types from the file
 * extension and checks that the Manager supports one of them for the URL's protocol. load buffers
 * the whole resource into data, and createPlayer builds a Player from that buffer, trying each
 * candidate type until one works and remembering it. The stream and connection fields are released
 * through closeStreams by both createPlayer and load.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class AudioSource extends AudioSound {

	/**
	 * Cap on buffered audio; load rejects a resource as soon as its running total reaches this, so
	 * exactly 10240 bytes already fails.
	 */
	private final int maxBytes = 10 * 1024;

	private final int limit = 100;

	private String url;

	public byte[] data;

	public String[] mimeTypes;

	public Connection connection;

	public InputStream stream;

	private String protocol;

	public String mimeType;

	private String label = "";

	/**
	 * Create a new streamed audio source.
	 */
	public AudioSource(String name, String url) {
		super(name);
		setUrl(url);
	}

	/**
	 * Set url source for audio file; returns whether it is supported.
	 */
	public boolean setUrl(String url) {
		// Clearing the cached bytes and chosen type makes the next createPlayer reload and retry
		// every type. The url field changes only when the new one is supported, but available is
		// updated either way; a null url leaves ok true.
		data = null;
		mimeTypes = null;
		mimeType = null;
		protocol = null;
		boolean ok = true;
		String defaultType = null;
		if (url != null) {
			if (url.endsWith("wav")) {
				mimeTypes = new String[] { "audio/x-wav", "audio/wav", "audio/basic" };
			}
			else if (url.endsWith("jts")) {
				defaultType = "audio/x-tone-seq";
			}
			else if (url.endsWith("mid")) {
				mimeTypes = new String[] { "audio/midi", "audio/sp-midi", "audio/basic" };
			}
			else if (url.endsWith("mp3")) {
				mimeTypes = new String[] { "audio/mpeg", "audio/basic" };
			}
			else if (url.endsWith("au")) {
				mimeTypes = new String[] { "audio/x-au", "audio/au", "audio/basic" };
			}
			else if (url.endsWith("amr")) {
				mimeTypes = new String[] { "audio/amr", "audio/basic" };
			}
			else {
				// Unknown extensions try audio/basic first, then a null type.
				mimeTypes = new String[] { "audio/basic", null };
			}
			try {
				protocol = url.substring(0, url.indexOf(':'));
			}
			catch (Exception e) {
				protocol = null;
			}
			// Only the jts branch leaves mimeTypes null here, so tone sequences get a single
			// candidate.
			if (mimeTypes == null) {
				mimeTypes = new String[] { defaultType };
			}
			ok = false;
			proto: for (int i = 0; i < mimeTypes.length; ++i) {
				String[] prots = Manager.getSupportedProtocols(mimeTypes[i]);
				if (protocol != null) {
					for (int j = 0; j < prots.length; ++j) {
						if (prots[j].toLowerCase().equals(protocol.toLowerCase())) {
							ok = true;
							break proto;
						}
					}
				}
				else if (prots.length > 0) {
					ok = true;
				}
			}
		}
		available = ok;
		if (ok) {
			this.url = url;
		}
		return ok;
	}

	/**
	 * Get url of current audio source.
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Create a new player using the current audio source.
	 */
	public Player createPlayer() throws IOException, MediaException {
		Player player = null;
		closeStreams();
		if (data == null) {
			reload();
		}
		if (data != null) {
			stream = new ByteArrayInputStream(data);
		}
		for (int i = 0; i < mimeTypes.length; ++i) {
			final String mt = mimeTypes[i];
			// After a type has worked, only that same array entry is tried again, compared by
			// reference.
			if (mimeType == null || mimeType == mt) {
				try {
					player = Manager.createPlayer(stream, mt);
					mimeType = mt;
					break;
				}
				catch (Exception e) {
				}
			}
		}
		// When no candidate worked, the Manager is left to work out the type from the content
		// itself.
		if (player == null) {
			player = Manager.createPlayer(stream, null);
		}
		if (player == null) {
			throw new IOException("Audio sound not supported");
		}
		return player;
	}

	/**
	 * Release the audio source streams.
	 */
	public void close() {
		closeStreams();
		super.closePlayer();
	}

	public void reload() throws IOException {
		load((InputStream) null);
	}

	/**
	 * Load the resource from the supplied input stream, or from the url if none is given.
	 */
	public void load(InputStream in) throws IOException {
		if (in != null) {
			stream = in;
		}
		else if (url == null) {
			throw new IOException("No url specified yet");
		}
		else if (url.startsWith("file://")) {
			stream = Connector.openInputStream(url);
		}
		else {
			stream = getClass().getResourceAsStream(url);
		}
		stream.available();
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len, total = 0;
			while ((len = stream.read(buf, 0, 1024)) != -1) {
				total += len;
				// total counts the bytes before they are written, so ten full 1024-byte reads
				// reach 10240 and throw.
				if (total >= maxBytes) {
					throw new IOException("Audio source too large");
				}
				bos.write(buf, 0, len);
			}
			data = bos.toByteArray();
		}
		finally {
			// The source stream is closed whether or not reading succeeds; data keeps the bytes,
			// and createPlayer wraps them in a new ByteArrayInputStream.
			closeStreams();
		}
	}

	/**
	 * Close failures are ignored and each field is nulled regardless, so repeated calls are
	 * harmless.
	 */
	private void closeStreams() {
		if (stream != null) {
			try {
				stream.close();
			}
			catch (Exception etcs) {
			}
			stream = null;
		}
		if (connection != null) {
			try {
				connection.close();
			}
			catch (Exception etc) {
			}
			connection = null;
		}
	}

	public String toString() {
		return super.toString() + " " + mimeType + " " + label;
	}
}
