package app;

import unnamed.ClassicWatch;
import unnamed.LicenceManager;
import unnamed.MidletBase;
import unnamed.MidletHost;

/**
 * Application entry point whose controller is a ClassicWatch.
 */
public class Classic extends MidletBase {
    static {
        // Runs at class initialization, so the build fields are set before any instance.
        AppInfo.initVersion();
    }

    /**
     * Creates the ClassicWatch controller.
     *
     * @return The ClassicWatch class instance
     * @see unnamed.ClassicWatch
     */
    protected final LicenceManager createController(final MidletHost host) {
        return new ClassicWatch(host);
    }

}
