package unnamed;

import javax.microedition.pim.PIMList;

final class PimField {

	PimField(PIMList fl, int fieldId, int index) {
		this.fieldId = fieldId;
		this.index = index;
		// The data type is read once from the list when the field is built.
		int dataType = fl.getFieldDataType(this.fieldId);
		this.dataType = dataType;
	}

	int fieldId;
	int index;
	int dataType;
	int reserved;
	
	public final String toString() {
		return ""+fieldId+"("+index+")";
	}
}
