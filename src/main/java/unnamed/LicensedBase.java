package unnamed;

public abstract class LicensedBase extends LicenceManager {
    private LicenseInfo licence = new LicenseInfo("vendor.example", 1);

    public LicensedBase(MidletHost host) {
        super(host);
    }

    // These describe licensing
    public final String getLicenseHost() {
        return licence.getHost();
    }

    protected final LicenseInfo getLicense() {
        return licence;
    }

    protected final String getCopyright() {
        return "\nCopyright (c) 2013\nExample Vendor Co\nAll rights reserved\n";
    }

    /**
     * The black-and-white image is used when normalColor is false.
     */
    public final String getLogoPath(boolean normalColor) {
        return normalColor ? "/images/islogob.png" : "/images/islogobBW.png";
    }
}
