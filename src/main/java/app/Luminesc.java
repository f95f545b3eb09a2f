package app;

import unnamed.LicenceManager;
import unnamed.LuminescWatch;
import unnamed.MidletBase;
import unnamed.MidletHost;

/**
 * Application entry point whose controller is a LuminescWatch.
 */
public class Luminesc extends MidletBase {
    static {
        // Runs once at class initialization, so the build fields are set before any instance
        // exists.
        AppInfo.initVersion();
    }

    /**
     * Creates the LuminescWatch controller.
     *
     * @return The LuminescWatch class instance
     * @see unnamed.LuminescWatch
     */
    protected final LicenceManager createController(final MidletHost host) {
        return new LuminescWatch(host);
    }
}
