// Stand-in for Google Play billing (not rebuilt here): one owned item, with the receipt (its
// original JSON) and signature that the store checks.
package it.calsalix.manicomix.billing;

public class Purchase {
	private final String sku;
	private final String originalJson;
	private final String signature;

	public Purchase(String sku, String originalJson, String signature) {
		this.sku = sku;
		this.originalJson = originalJson;
		this.signature = signature;
	}

	public String getSku() {
		return sku;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}
}
