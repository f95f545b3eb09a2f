/*
 * Plays an audio source given by URL. setSource picks candidate MIME types from the file extension
 * and protocols from the URL scheme, and enables the sound only if the media Manager reports
 * support for some pairing. createPlayer then loads the source, preferring a full in-memory copy
 * capped at half the free heap, and streams straight from the connection when that copy fails. The
 * MIME type that first yields a player is remembered and is the only one tried on later calls
 * until the source changes. The stream field is shared by bufferSource, createPlayer and close.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class AudioPlayer extends Sound {
    private InputStream stream;
    protected String[] mimeTypes;
    private String mimeType;
    private String[] protocols;
    private String url;
    private boolean copyFailed;
    protected byte[] audioData;
    private String tag = "";

    public AudioPlayer(String name, String url) {
        super(name);
        setSource(url);
    }

    /**
     * Returns half of the currently free heap, clamped to the int range; e.g. 3,000,000 free bytes
     * give a budget of 1,500,000, the cap bufferSource applies to an in-memory copy.
     */
    protected int memoryBudget() {
        long runtimeMem = Runtime.getRuntime().freeMemory();

        runtimeMem /= 2; 
        if (runtimeMem > Integer.MAX_VALUE) runtimeMem = Integer.MAX_VALUE;
        return (int) runtimeMem;
    }

    public boolean setSource(String urlIn) {
        // Asking again for the current URL keeps the open player and buffered bytes and only
        // reports whether the sound is enabled.
        if (urlIn != null && url != null && urlIn.equals(url)) return isEnabled();
        // Any other URL, including null, discards the player, the buffered copy and the remembered
        // MIME type before probing afresh.
        close();
        audioData = null;
        copyFailed = false;
        // This local only carries the single tone-sequence type until it is wrapped into mimeTypes
        // below; the field of the same name is set later by createPlayer.
        String mimeType = null;
        mimeTypes = null;
        this.mimeType = null;
        protocols = null;
        boolean enable = true;
        if (urlIn != null) {
            String lower = urlIn.toLowerCase();
            // The extension checks run in this order and the first match wins; a name containing
            // ".m4", such as .m4a, is caught before the mp4 check, while ".mp4" itself does not
            // contain ".m4".
            if (lower.endsWith("wav")) {
                mimeTypes = new String[]{
                        "audio/x-wav",
                        "audio/wav", "audio/basic",};
            } else if (lower.endsWith("jts")) {
                mimeType = "audio/x-tone-seq";
            } else if (lower.endsWith("mid")) {
                mimeTypes = new String[]{
                        "audio/midi", "audio/sp-midi",
                        "audio/basic",};
            } else if (lower.endsWith("mp3")) {
                mimeTypes = new String[]{
                        "audio/mpeg", "audio/basic",};
            } else if (lower.endsWith("au")) {
                mimeTypes = new String[]{
                        "audio/x-au",
                        "audio/au", "audio/basic",};
            } else if (lower.endsWith("amr")) {
                mimeTypes = new String[]{
                        "audio/amr", "audio/basic",};
            } else if (lower.endsWith("aac")) {
                mimeTypes = new String[]{
                        "audio/mp4", "audio/mp3",
                        "audio/basic",};
            } else if (lower.indexOf(".m4") >= 0) {
                mimeTypes = new String[]{
                        "audio/aac",
                        "audio/basic",};
            } else if (lower.endsWith("mp4")) {
                mimeTypes = new String[]{
                        "audio/mp4", "audio/aac",
                        "audio/basic",};
            } else if (lower.endsWith("wma")) {
                mimeTypes = new String[]{
                        "audio/x-ms-wma",
                        "audio/basic",};
            } else {
                // unknown extension, so try it generic
                mimeTypes = new String[]{
                        "audio/basic", null,
                };
            }
            try {
                String protocol = urlIn.substring(0, urlIn.indexOf(':'));
                // A file URL also gets a null entry, so it is accepted when its type is playable
                // over any protocol, not only over file.
                if (protocol.toLowerCase().equals("file")) {
                    protocols = new String[]{"file", null};
                } else {
                    protocols = new String[]{protocol};
                }
            } catch (Exception ignore) {
                protocols = new String[]{null};
            }


            // Only the tone-sequence branch leaves mimeTypes unset, so it becomes a one-element
            // list here.
            if (mimeTypes == null) mimeTypes = new String[]{mimeType};
            enable = false;
            // Every protocol and MIME type pair is probed, and enable is never reset once true, so
            // the result is true if any pair matched. A null MIME type makes Manager return all
            // supported protocols, and a null protocol accepts any non-empty answer.
            for (int i = 0; i < protocols.length; i++) {
                String protocol = protocols[i];
                for (int j = 0; j < mimeTypes.length; j++) {
                    mimeType = mimeTypes[j];
                    String[] protocolsFound = Manager.getSupportedProtocols(mimeType);
                    if (protocol != null) {
                        for (int p = 0; p < protocolsFound.length; p++) {
                            if (protocolsFound[p].toLowerCase().equals(protocol.toLowerCase())) {
                                enable = true;
                                break;
                            }
                        }
                        // This break leaves only the MIME loop; the outer protocol loop keeps
                        // running, which leaves the result unchanged since enable stays true.
                        if (enable) break;
                    } else {
                        if (protocolsFound.length > 0) {
                            enable = true;
                        }
                    }
                }
            }
        }
        // The URL is recorded only when the source is playable, so a rejected URL leaves the
        // previous value in place for getURL and for the same-URL check above.
        setEnabled(enable);
        if (enable) {
            url = urlIn;
        }
        return enable;
    }

    public final String getURL() {
        return url;
    }

    /**
     * Builds a fresh Player on each call. A buffered copy is re-wrapped, so the source can be
     * replayed without reopening it; otherwise bufferSource has left a live stream to play from.
     */
    protected final Player createPlayer() throws IOException {
        Player player = null;
        closeStream();
        if (audioData == null)
            bufferSource(null);
        if (audioData != null) {
            stream = new ByteArrayInputStream(audioData);
        }
        for (int j = 0; j < mimeTypes.length; j++) {
            String mimeType = mimeTypes[j];
            // Once a type has worked, only that type is tried. Reference comparison is enough here
            // because this.mimeType is only ever null or an element of mimeTypes.
            if (this.mimeType != null && this.mimeType != mimeType) {
                continue;
            }
            try {
                player = Manager.createPlayer(stream, mimeType);
                this.mimeType = mimeType;
                break;
            } catch (Exception e) {
            }
        }
        // As a last attempt, a null type lets Manager work out the content type itself.
        if (player == null) {
            try {
                player = Manager.createPlayer(stream, null);
            } catch (Exception e) {
            }
        }
        if(player == null){
            throw new IOException("Audio sound not supported"+ (url == null ? "" : " for "+url));
        }
        return player;
    }

    public final void close() {
        closeStream();
        super.close();
    }

    /**
     * Supplies stream either from the caller or by opening url, first as a connector URL and then
     * as an application resource. If the reported length fits the memory budget, it copies
     * everything into audioData and closes the stream. A copy that fails or reaches the budget
     * sets copyFailed and reopens the source from url; that second pass skips copying because
     * copyFailed is now true, so the stream stays open for direct playback.
     */
    protected void bufferSource(InputStream streamIn) throws IOException {
        if (streamIn != null) {
            stream = streamIn;
        } else {
            if (url == null) {
                throw new IOException("No url specified yet");
            }
            try {
                stream = Connector.openInputStream(url);
            } catch (Exception e) {
                stream = AppHolder.app.getResourceAsStream(url);
            }
            if (stream == null) {
                throw new IOException("Unable to open " + url);
            }
        }
        if (!copyFailed) {
            // available() is only an estimate, so the running count below enforces the budget on
            // what is actually read. A source whose estimate exceeds the budget is left uncopied
            // and open, with copyFailed still false.
            int len = stream.available();
            int budget = memoryBudget();
            if (len <= budget) {
                try {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] block = new byte[1024];
                    int read, count = 0;
                    while ((read = stream.read(block, 0, block.length)) != -1) {
                        count += read;
                        // E.g. with a budget of 1,500,000, a 2 MB file aborts once about 1.5 MB
                        // has been read, and the partial copy is discarded.
                        if (count >= budget) {
                            throw new Exception("Audio source too large for memory copy");
                        }
                        buffer.write(block, 0, read);
                    }
                    audioData = buffer.toByteArray();
                } catch (Exception e) {
                    copyFailed = true;
                } finally {
                    closeStream();
                }
            }
            // The retry always reopens from url, even when a stream was passed in, so it throws if
            // url is unset.
            if (copyFailed)
                bufferSource(null);
        }
    }

    /**
     * Close errors are ignored and the field is cleared either way, so later calls start without a
     * stream.
     */
    private void closeStream() {
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception ignore) {
            }
            stream = null;
        }
    }

    public String toString() {
        // Shows the MIME type that actually produced a player, or null before createPlayer has
        // succeeded.
        return super.toString() + " " +  mimeType + " " + tag;
    }
}
