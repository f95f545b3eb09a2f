package unnamed;

import app.AppInfo;

/**
 * Base of the dialog screens that run their own menu loop on the ScreenController.
 */
public abstract class ScreenBase implements MenuHandler {

	protected ScreenController ui;
	private String title;

	public ScreenBase(LicenceManager owner, String title) {
		this.title = title;
		ui = ScreenController.getInstance(owner);
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Default: the data is left null, so no screen is shown.
	 */
	public void prepareScreen(AppInfo info) {
	}

	public void buildScreen(AppInfo info) {
		prepareScreen(info);
	}

	public String handleCommand(AppInfo info) {
		return null;
	}

	protected void destroy() {
	}

	/**
	 * Runs this screen's menu loop; returns when the user goes back. The controller is read again,
	 * because each session start binds a new one.
	 */
	public void show(LicenceManager owner, String title) {
		ui = ScreenController.getInstance(owner);
		ui.runWithHandler(this, title);
	}
}
