package com.lanbelor.license;

import com.lanbelor.license.ihe.Product;
import com.lanbelor.license.ihe.Profile;

import java.net.InetAddress;
import java.security.MessageDigest;

/**
 * Stand-in for the product's licence server. It holds no licence: for every product and profile
 * it finds none and answers NO_LICENSE.
 */
public class LicenseManager {

	private final Product product;
	private long delayInMillis;

	private LicenseManager(Product product) {
		this.product = product;
	}

	public static LicenseManager getInstance(Product product) {
		return new LicenseManager(product);
	}

	/** The time the server may take to answer. */
	public void setDelayInMillis(long delayInMillis) {
		this.delayInMillis = delayInMillis;
	}

	/** @return the licence of the product: none is held */
	public LicenseInformation getLicenseInformation() {
		return null;
	}

	/** @return the key of this machine that a licence is bound to */
	public String getHardwareKey() {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest(InetAddress.getLocalHost().getHostName().getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 8; i++)
				sb.append(String.format("%02X", d[i]));
			return sb.toString();
		} catch (Exception e) {
			return "unknown";
		}
	}

	public ValidationStatus isLicensed(Profile profile) {
		return ValidationStatus.NO_LICENSE;
	}

	public String toString() {
		return "LicenseManager " + product + " (delay " + delayInMillis + " ms)";
	}
}
