/*
 * Signals that records should be listed by id.
 */
package unnamed;

import javax.microedition.rms.RecordComparator;

// marker comparator: RecordStoreAccess lists records by id when given one; comparing is not supported

public final class ThrowingComparator
 implements RecordComparator
{
	/**
	 * Always throws IllegalStateException, so it must never reach a real sort.
	 */
	public final int compare(byte[] data1, byte[] data2)
	{
		throw new IllegalStateException();
	}
}
