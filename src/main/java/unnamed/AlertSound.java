package unnamed;

import javax.microedition.lcdui.AlertType;

/**
 Sound that plays an alert of a given type through a
 MidletHost.
 */
public final class AlertSound
    extends Sound
{

    /**
     Alert type
     */
    private AlertType alertType;

    /**
     Alert listener for this type
     */
    private MidletHost callback;

    public AlertSound
        (String name,
        AlertType alertType,
        MidletHost callback)
    {
        super (name);
        this.alertType = alertType;
        this.callback = callback;
    }

    /**
     Alert sound does not support fine control, and this method
     behaves in same way as start().
     */
    public final void playFor(int ms, int delay) {
        // Both arguments are ignored.
        start ();
    }

    /**
     Calls back to the listener to play the alert.
     */
    public final void start () {
        // Without a listener nothing plays; this start never creates an MMAPI player.
        if (callback != null)
            callback.playAlert (alertType);
    }

}
