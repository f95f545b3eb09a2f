/*
 * Lets the user pick a file, plays it as a short audio preview, and saves the field only if a path
 * was chosen. lastPath is static, so each chooser opens at the previous pick.
 */
package unnamed;

public final class FileChooser2 {
	private static String lastPath = null;
	private static boolean chooseAndPlay(LicenceMidlet midlet, AudioClip clip) throws Exception {
		FileChooser fileChooser = new FileChooser(midlet, lastPath, null);
		DisplayController.getInstance(midlet).setCommands(fileChooser, "File Chooser");
		// A null URL means nothing was chosen and also clears the starting path for the next
		// chooser.
		lastPath = fileChooser.getURL();
		if (lastPath != null) {
			try {
				if (!clip.setUrl(lastPath)) {
					throw new Exception(lastPath + " not supported");
				}
				clip.playSegment(0, 5000);
			} catch (Exception e) {
				throw e;
			} finally {
				// Runs on success and failure, so the preview player never stays open.
				clip.closePlayer();
			}
		}
		return lastPath != null;
	}
	public static void showFileChooser(LicenceMidlet midlet, CustomField field) throws Exception {
		try {
			if (chooseAndPlay(midlet, field)) {
				field.saveRecord();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
}
