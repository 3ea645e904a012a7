/* Stand-in for the billing helper's purchase (see IabHelper): the sku bought and its payload. */
package com.inapp.utils;

public class Purchase {
	private final String sku;
	private final String developerPayload;

	/**
	 * Takes sku and payload directly and parses no purchase JSON.
	 */
	public Purchase(String sku, String developerPayload) {
		this.sku = sku;
		this.developerPayload = developerPayload;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String toString() {
		return "Purchase: " + sku;
	}
}
