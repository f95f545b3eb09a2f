package app;

/**
 * Inherits createController from AlarmClock, so it also builds an AlarmClockWatch.
 */
public class HG extends AlarmClock {
    static {
        // AlarmClock's initializer runs first as the superclass; this repeats the call with
        // identical values.
        AppInfo.initVersion();
    }

}
