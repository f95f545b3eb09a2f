package unnamed;

import app.AppInfo;

/**
 * Supplies the screens of a menu to ScreenController and handles the commands chosen on them.
 */
public interface MenuHandler {

	/**
	 * Fills in the request data for the menu key in info.title; data left null means no screen.
	 */
	void buildScreen(AppInfo info);

	/**
	 * Handles a command with no screen of its own; returns the label of a follow-up command, or null.
	 */
	String handleCommand(AppInfo info);
}
