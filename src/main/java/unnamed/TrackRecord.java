/*
 * Plain fields describing one track, with toString joining all but label by commas.
 */
package unnamed;

public final class TrackRecord { // Just a struct
    public String title, author;
    public Integer order;
    public String path, note, type, label;

    public final String toString() {
        return "" + title + "," + author + "," + order + "," + path+ "," + note + "," + type;
    }
}
