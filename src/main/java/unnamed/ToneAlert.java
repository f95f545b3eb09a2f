/*
 * Produces a single tone of a fixed note and length through Manager.playTone, at the volume
 * inherited from AudioSound.
 */
package unnamed;

import javax.microedition.media.Manager;

public final class ToneAlert
	extends AudioSound
{
    private int note;
    private int duration;

    public ToneAlert(String name, int note, int duration)
    {
        super(name);
        this.note = note;
        this.duration = duration;
    }

    public final void playSegment(int elapsed, int remaining)
        throws Exception
    {
        // Caps the tone at the time left, e.g. with duration 500 and remaining 200 it plays for
        // 200 ms.
        Manager.playTone(note, Math.min(duration, remaining), volume);
    }

    public final void play()
        throws Exception
    {
        Manager.playTone(note, duration, volume);
    }

    public final String toString()
    {
        // Appends the tone length, e.g. " 500ms".
        return (new StringBuffer()).append(super.toString()).append(" ").append(duration).append("ms").toString();
    }
}
