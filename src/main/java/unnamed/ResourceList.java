/*
 * Vector of AudioSound entries; removeInvalid walks backwards so removals never shift indices not
 * yet visited, and getNames builds the name array on its first call and returns that same array
 * afterwards.
 */
package unnamed;

import java.util.Vector;

public class ResourceList extends Vector {

	private String[] names;

	public void removeInvalid() {
		for (int i = size() - 1; i >= 0; --i) {
			if (!((AudioSound) elementAt(i)).isEnabled()) {
				removeElementAt(i);
			}
		}
	}

	public String[] getNames() {
		if (names == null) {
			int sz = size();
			String[] sounds = new String[sz];
			for (int i = 0; i < sz; ++i) {
				sounds[i] = ((AudioSound) elementAt(i)).getName();
			}
			names = sounds;
		}
		return names;
	}

}
