package unnamed;

/**
 * An item that holds a record's position in a list sorted by that field; -1 means unset.
 */
public interface RecordItem {
	int getPosition();

	void setPosition(int position);
}
