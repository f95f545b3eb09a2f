/*
 * Adds licence-key checking by passing the code, the licence and getExtraInfo() to a
 * CodeVerifierImpl, and supplies VendorBranding as the about screen.
 */
package uk.co.zenleza.midp;

import unnamed.CodeVerifierImpl;
import unnamed.InfoScreen;
import unnamed.VendorBranding;

public abstract class IslMIDlet extends AbstractMIDlet {

	public final String validateKey (String code, String licence) throws Exception {
		return new CodeVerifierImpl().verify(getExtraInfo(), code, licence);
	}

	public InfoScreen getAboutProvider() {
		return new VendorBranding();
	}

}
