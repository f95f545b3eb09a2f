package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 Vector of screen regions that finds the region nearest to a point.
 <p>
 The vector and the index by id are changed together under the
 object's lock, so they stay consistent.
 */
public final class HitTestList
    extends Vector
{
    /**
     Region entries indexed by their id.
     */
    private Hashtable indexById =
        new Hashtable();

    /**
     Resizes the vector; clearing it also clears the index.
     */
    public final void setSize (int newSize) {
        synchronized (this) {
            super.setSize (newSize);
            if (newSize == 0)
                indexById.clear ();
        }
    }

    /**
     Add a region record and index it by its id.
     */
    public final void addRegion
        (Area rec)
    {
        synchronized (this) {
            addElement (rec);
            // A repeated id leaves both regions in the vector but only the last one in the index.
            indexById.put (new Integer (rec.getId ()), rec);
        }
    }

    /**
     Find the id of a region containing (x, y) whose center is closest
     to the point. If no region contains the point, return null.
     */
    public final Integer findNearest
        (int x,
         int y)
    {
        Integer nearestId = null;
        int nearestDist = Integer.MAX_VALUE;
        synchronized (this) {
            for (int i = 0; i < size (); i++) {
                Area rec = (Area) elementAt (i);
                // Regions not containing the point are ignored, however close their centres are.
                if (rec.contains (x, y)) {
                    int mx, my, xd, yd, d;
                    // Integer centre, e.g. x 10 and width 5 give 12.
                    mx = rec.getLeft () + (rec.getWidth () / 2);
                    my = rec.getTop () + (rec.getHeight () / 2);
                    xd = x - mx;
                    yd = y - my;
                    // Squared distance keeps the ordering without a square root; on a tie the
                    // earlier region wins.
                    d = xd * xd + yd * yd;
                    if (d < nearestDist) {
                        nearestDist = d;
                        nearestId = new Integer (rec.getId ());
                    }
                }
            }
        }
        return nearestId;
    }

}
