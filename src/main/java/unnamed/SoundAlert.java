/*
 * Plays an alert by asking the system AlertType to sound on the MIDlet's display; the name goes
 * only to AudioSound. Both playback methods produce that same system sound.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class SoundAlert
	extends AudioSound
{
    private AlertType alertType;
    private MIDlet midlet;

    public SoundAlert(String name, AlertType alertType, MIDlet midlet)
    {
        super(name);
        this.alertType = alertType;
        this.midlet = midlet;
    }

    /**
     * Ignores the timing arguments and plays the whole system sound.
     */
    public final void playSegment(int duration, int remaining)
        throws Exception
    {
        play();
    }

    public final void play()
        throws Exception
    {
        // With a null midlet nothing is played.
        if(midlet != null)
            alertType.playSound(Display.getDisplay(midlet));
    }
}
