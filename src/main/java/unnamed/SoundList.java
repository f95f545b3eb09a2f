package unnamed;

import java.util.Vector;

/**
 The SoundList holds Sounds.
 */
public final class SoundList
    extends Vector
{

    /**
     Most recent names as returned by getNames.
     */
    private String[] names;

    /**
     For each element, call isEnabled.
     If the return value is false, remove it.
     */
    public final void removeInactive () {
        // Walking backwards keeps removals from shifting entries not yet checked.
        for (int i = size () - 1; i >= 0; i--) {
            Sound sound = (Sound) elementAt (i);
            if (!sound.isEnabled ())
                removeElementAt (i);
        }
    }

    /**
     Retrieve an array of the names of the
     sounds in the vector, in vector order.
     */
    public final String[] getNames () {
        int size = size();
        // A new array each call; arrays handed out earlier are left as they were, and names keeps
        // only the latest.
        String[] names = new String[size];
        for (int i = 0; i < size; i++) {
            Sound snd = (Sound) elementAt (i);
            names[i] = snd.getName ();
        }
        this.names = names;
        return names;
    }

}
