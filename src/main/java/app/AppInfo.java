package app;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;

import unnamed.BuildInfo;

/**
 * Plain holder of public fields. Each constructor sets only the fields it takes, and the rest keep
 * their defaults.
 */
public class AppInfo {
    public String title;
    public String label;
    public String note;
    public Item item;
    public Command command;
    public Command backCommand;
    public int count;
    public Object data;
    public Object extra;
    public int mode;
    public String hint;

    public AppInfo () {
    }

    /**
     * Initializes package specific build data.
     *
     * Buildnumber: 1453
     * Builddate: 20100820
     *
     * @see unnamed.BuildInfo
     */
    static void initVersion(){
        // These assignments overwrite the shared BuildInfo fields, so the last class to run this
        // decides their values.
        BuildInfo.buildSuffix = "InfoTimeAlarmClock20NoJSR75";
        // parseInt throws NumberFormatException if these literals ever contain anything but
        // digits.
        BuildInfo.buildDate = Integer.parseInt("20100820");
        BuildInfo.buildNumber = Integer.parseInt("1453");
    }
    public AppInfo (String title) {
        this.title = title;
    }
    public AppInfo (String title, Object data) {
        this.title = title;
        this.data = data;
    }
    public AppInfo (String title, Object data, Object extra) {
        this.title = title;
        this.data = data;
        this.extra = extra;
    }
    public AppInfo (String title,Object data,Object extra,int kind){
        this.title =title;
        this.data =data;
        this.extra =extra;
        this.mode = 6;
    }
}
