package unnamed;

public abstract class SettingsBase extends LicenceManager {
private LicenseKey settings = new LicenseKey("vendor.example", 1);

	public SettingsBase(MidletHost host) {
		super(host);
	}
	
	public final String getVersionName() {
		return settings.getHost();
	}
	

	/**
	 * Returns the same instance on every call, so a key set through one caller is seen by all the
	 * others.
	 */
	protected final LicenseKey createCrypto() {
		return settings;
	}


	protected final String getCopyright() {
	    return "\nCopyright (c) 2010 Sample Vendor Inc.\nAll rights reserved\n";
	}
	
	protected final String getLogoPath(boolean color) {
		return color ? "/images/islogob.png" : "/images/islogobBW.png";
	}
	
}
