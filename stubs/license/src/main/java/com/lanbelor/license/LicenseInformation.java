package com.lanbelor.license;

/**
 * Stand-in for the licence server's description of a licence: the product it is for.
 */
public class LicenseInformation {

	private final String product;

	public LicenseInformation(String product) {
		this.product = product;
	}

	public String toString() {
		return "License for " + product;
	}
}
