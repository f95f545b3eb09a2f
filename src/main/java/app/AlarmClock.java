/*
 * Stamps the shared build info with this program's suffix, date and number when the class loads,
 * then supplies an AlarmClockWatch as the controller for the host.
 */
package app;

import unnamed.AlarmClockWatch;
import unnamed.BuildInfo;
import unnamed.LicenceManager;
import unnamed.MidletBase;
import unnamed.MidletHost;

public class AlarmClock extends MidletBase {

    static {
        BuildInfo.buildSuffix = "InfoTimeAlarmClock20";
        BuildInfo.buildDate = Integer.parseInt("20140325");
        BuildInfo.buildNumber = Integer.parseInt("1450");
    }

    protected final LicenceManager createController(MidletHost host) {
        return new AlarmClockWatch(host);
    }

}
