/*
 * Static helpers for picking an audio file: chooseAudio runs a FileChooser, loads the chosen URL
 * into a track and saves it, and the other two methods process URL text. lastUrl carries the last
 * chosen URL from one dialog to the next as the starting directory.
 */
package unnamed;

public final class FileDialogs {
    private static String lastUrl = null;

    /**
     * getURL is read right after show returns, so null means no file was chosen; lastUrl is
     * overwritten even then, so the next chooser starts at the roots. The track is closed unless
     * keepOpen is set and preparing succeeded. On failure it is also disabled with
     * setSource(null), and the exception is rethrown.
     */
    private static boolean chooseAndLoad(LicenceManager owner, AudioPlayer track, boolean keepOpen) throws Exception {
        boolean close = true;
        FileChooser filer = new FileChooser(owner, lastUrl, null);
        filer.show(owner, "File Chooser");
        String url = filer.getURL();
        lastUrl = url;
        if (url != null) {
            try {
                if (!track.setSource(url))
                    throw new Exception(unescapeUrl(url) + " not supported");
                track.prepare();
                if (keepOpen) close = false;
            } catch (Exception ex) {
                track.setSource(null);
                throw ex;
            } finally {
                // always closed on failure
                if (close) track.close();
            }
        }
        return url != null;
    }


    /**
     * Does nothing unless the owner is running; the track is saved only when a file was chosen and
     * loaded.
     */
    public static void chooseAudio(LicenceManager owner, CustomTrack track, boolean close) throws Exception {
        if (owner.isRunning()) {
            try {
                if (FileDialogs.chooseAndLoad(owner, track, !close)) {
                    track.saveToStore();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    public static String lastPathSegment(String url) {
        try {
            String path = url.substring(0, url.length() - 1);
            int i = path.lastIndexOf('/');
            return url.substring(i + 1);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Each %XX escape becomes one char, e.g. "%20" gives a space, and multi-byte sequences are not
     * combined. An escape cut short at the end throws.
     */
    public static String unescapeUrl(String txt) {
        if (txt != null && txt.indexOf('%') >= 0) {
            StringBuffer s = new StringBuffer();
            for (int i = 0; i < txt.length(); i++) {
                char ch = txt.charAt(i);
                if (ch == '%') {
                    // hex
                    ch = (char) ((Character.digit(txt.charAt(++i), 16) << 4) + Character.digit(txt.charAt(++i), 16));
                }
                s.append(ch);
            }
            txt = s.toString();
        }
        return txt;
    }
}
