/*
 * Holds a host name, a numeric code, a version and a key string that is set after construction.
 * The constructor chooses the code from the host, and the getters return all four values.
 */
package unnamed;

import java.util.Random;

public final class LicenseKey {
private String host;
private int code;
private int version;
private String key;

	public LicenseKey(String host, int version) {
		this.host = host;
		// The version argument is not stored. The field is always 1, so getVersion returns 1 for
		// every instance.
		this.version = 1;
		if (this.host.equals("vendor.example") && this.version == 1) {
				code = 475;
		} else
		if (host.equals("partner.example") && this.version == 2) {
			code = 233;		
		} else {
			// Random.nextInt may return any int, including negative values, so callers cannot rely
			// on the range of the code for hosts outside the fixed cases.
			code = new Random().nextInt();
		}		
	}
	
	public final void setKey(String key) {
		this.key = key;
	}
	
	public final int getVersion() {
		return version;
	}
	
	public final String getHost() {
		return host;
	}
	
	public final String getKey() {
		return key;
	}
	
	public final int getCode() {
		return code;
	}
}
