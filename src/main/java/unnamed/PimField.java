/*
 * Names one field of a PIM list by id and attribute, reading its data type from the list when
 * created.
 */
package unnamed;

import javax.microedition.pim.PIMList;

final class PimField {

	PimField(PIMList list, int fieldId, int attribute) {
		this.fieldId = fieldId;
		this.attribute = attribute;
		this.dataType = list.getFieldDataType(this.fieldId);
	}

	int fieldId;
	int attribute;
	int dataType;
	int arrayElement;
	
	public final String toString() {
		return ""+fieldId+"("+attribute+")";
	}
}
