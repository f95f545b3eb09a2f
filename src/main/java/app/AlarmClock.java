package app;

import unnamed.AlarmPage;
import unnamed.AlertListener;
import unnamed.AppScreen;
import unnamed.BaseMidlet;
import unnamed.BuildInfo;

public class AlarmClock extends BaseMidlet {

    static {
        // Build metadata is set when the class loads, so the info page can read it before any
        // screen exists.
        BuildInfo.appName = "InfoTimeAlarmClock20";
        BuildInfo.buildDate = Integer.parseInt("20140325");
        BuildInfo.buildTime = Integer.parseInt("1450");
    }

    protected final AppScreen createController(AlertListener parent) {
        return new AlarmPage(parent);
    }

}
