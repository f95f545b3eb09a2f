/*
 * Declares the record operations the forms rely on: counting, enumerating with RMS filters and
 * comparators, converting records to and from Form Items through a FormRecordCodec, writing fields
 * under an id, and deleting one or all records.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Item;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordFilter;

public interface PimRecords {
	int getCount() throws Exception;
	void reset();
	Enumeration enumerate(RecordFilter filter, RecordComparator comparator)
		throws Exception;
	FormRecordCodec getCurrent() throws Exception;
	Item[] toItems(Object record, FormRecordCodec codec)
		throws Exception;
	Item getItem(Object record, int index) throws Exception;
	int size() throws Exception;

	Object fromItems(FormRecordCodec codec, Item[] itemArray)
		throws Exception;
	void writeFields(Object id, FormRecordCodec codec, Item[] itemArray)
		throws Exception;
	void delete(Object id) throws Exception;
	void deleteAll() throws Exception;
}
