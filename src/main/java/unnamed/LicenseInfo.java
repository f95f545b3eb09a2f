/*
 * Holds the host, edition, token and seed of a licence; the seed is fixed for a known host and
 * edition and random otherwise.
 */
package unnamed;

import java.util.Random;

public final class LicenseInfo {
    private String host;
    private String token;
    private int edition;
    private int seed;

    /**
     * Any host other than the first one compared gets a fresh seed from java.util.Random, so its
     * seed differs between runs.
     */
    public LicenseInfo(String host, int edition) {
        this.host = host;
        this.edition = 1;
        if (this.host.equals("vendor.example") && this.edition == 1) {
            seed = 475;
        } else if (this.host.equals("partner.example") && this.edition == 2) {
            seed = 233;
        } else {
            Random rnd = new Random();
            this.seed = rnd.nextInt();
        }
    }

    public final void setToken(String text) {
        token = text;
    }

    public final int getEdition() {
        return edition;
    }

    public final String getHost() {
        return host;
    }

    public final String getToken() {
        return token;
    }

    public final int getSeed() {
        return seed;
    }

}
