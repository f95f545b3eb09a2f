package unnamed;

/**
 Objects implementing Describable can supply a title and a
 subtitle describing them.
 */
public interface Describable {

    /**
     * Tells whether getTitle and getSubtitle describe this object.
     */
    boolean hasDescription ();

    String getTitle ();

    String getSubtitle ();

}
