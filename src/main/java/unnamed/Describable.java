package unnamed;

/**
 Objects implementing Describable can supply an upgrade text and a
 licence suffix describing them.
 */
public interface Describable {

    /**
     * Tells whether getUpgradeInfo describes this object.
     */
    boolean isVisible ();

    String getUpgradeInfo ();

    String getLicenseSuffix ();

}
