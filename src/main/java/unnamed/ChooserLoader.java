/*
 * Lets the user pick a file, passes its url to an audio recipient, plays a short preview and, for
 * record slots, saves the result.
 */
package unnamed;

import uk.co.zenleza.midp.AbstractMIDlet;

public class ChooserLoader  {
    private static String lastPath = null;
    public static boolean loadFile(AbstractMIDlet midlet,
                               AudioSource recipient) throws Exception {
        FileChooser fc =
                new FileChooser(midlet, lastPath);
        fc.showAndWait();
        String u =
                fc.getSelectedUrl();
        // This is stored even when null, so the next chooser starts from this selection or from
        // null after a cancel.
        lastPath = u;
        if (u != null) {
            try {
                if (!recipient.setUrl(u))
                    throw new Exception(u + " not supported");
                recipient.play(0, 5000);
            } catch (Exception e) {
                throw e;
            } finally {
                // Runs whether playback succeeded or threw, so the recipient is closed before the
                // method returns or rethrows.
                recipient.close();
            }
        }
        return u != null;
    }



    public static void chooseAndStore(AbstractMIDlet midlet,
                               RecordSlot2 recipient) throws Exception {
                       try {
            // saveRecord runs only when a url was chosen and played without error; any failure is
            // printed and then rethrown.
            if (loadFile(midlet, recipient))
                recipient.saveRecord();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }



}
