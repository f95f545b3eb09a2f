/*
 * Exposes an item's visibility flag, its label text and its hint text.
 */
package unnamed;

public interface Labelled {
	boolean isVisible();
    String getLabel();
    String getHint();
}
