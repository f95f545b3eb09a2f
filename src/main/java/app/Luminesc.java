package app;

import unnamed.LicenceManager;
import unnamed.LuminsecWatch;
import unnamed.MidletBase;
import unnamed.MidletHost;

/**
 * Application entry point whose controller is a LuminsecWatch.
 */
public class Luminesc extends MidletBase {
    static {
        // Runs once at class initialization, so the build fields are set before any instance
        // exists.
        AppInfo.initVersion();
    }

    /**
     * Creates the LuminsecWatch controller.
     *
     * @return The LuminsecWatch class instance
     * @see unnamed.LuminsecWatch
     */
    protected final LicenceManager createController(final MidletHost host) {
        return new LuminsecWatch(host);
    }
}
