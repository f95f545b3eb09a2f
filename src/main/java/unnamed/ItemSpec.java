/*
 * Plain holder for one screen item's definition; each constructor fills more fields and leaves the
 * rest null or zero.
 */
package unnamed;

import javax.microedition.lcdui.Command;

/** GUI screen element definition */
public final class ItemSpec {
	public String label;
	public Object value;
	/** item specific extra data */
	public Object extra;
	public int timeout;
	public int mode;
	public Command command;
	public String text;
	public String hint;
	//----------------------------------------------------------
	public ItemSpec(String label) {
		this.label = label;
	}
	public ItemSpec(String label, Object value) {
		this.label = label;
		this.value = value;
	}
	public ItemSpec(String label, Object value, Object extra) {
		this.label = label;
		this.value = value;
		this.extra = extra;
	}
}
