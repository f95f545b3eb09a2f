package app;

import unnamed.BlackMagicWatch;
import unnamed.LicenceManager;
import unnamed.MidletBase;
import unnamed.MidletHost;

/**
 * Application entry point whose controller is a BlackMagicWatch.
 */
public class BlackMagic extends MidletBase {
    static {
        // Runs once at class initialization, before any instance, so the build fields are already
        // set.
        AppInfo.initVersion();
    }
    /**
     * Creates the BlackMagicWatch controller.
     *
     * @return The BlackMagicWatch class instance
     * @see unnamed.BlackMagicWatch
     */
    protected final LicenceManager createController(final MidletHost host) {
        return new BlackMagicWatch(host);
    }

}
