package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public class VendorBranding extends InfoScreen {

	public final void addBody(Form f) {
		// The colour and black-and-white logo paths are followed by the vendor name as text.
		appendImage(f, "/images/islogob.png", "/images/islogobBW.png", "Example Vendor");
	}

	public final void addFooter(Form f) {
		f.append(new StringItem(null, "\nCopyright (c) 2006 Example Vendor. All rights reserved.\n"));
	}

	public final String getHost() {
		return "vendor.example";
	}

}
