package com.lanbelor.configuration.xds.dataobjects.base;

import javax.naming.directory.Attributes;

/**
 * An XDS device that calls others: its private key store and trusted store for TLS, with their
 * passwords.
 */
public abstract class XdsClientDevice extends XdsDevice {
	private static final long serialVersionUID = -2214873302377625118L;

	protected XdsClientDevice(String name, String type) {
		super(name, type);
	}

	protected XdsClientDevice(String dn, Attributes attributes) {
		super(dn, attributes);
	}

	/**
	 * @return true when both key stores for TLS are set
	 */
	public boolean isSecurePossible() {
		return getXdsPrivateKeystoreBinary().length != 0 && getXdsTrustedKeystoreBinary().length != 0;
	}

	/**
	 * @return the stored binary, an empty array when there is none
	 */
	public byte[] getXdsPrivateKeystoreBinary() {
		return getBase64("xdsPrivateKeystore");
	}

	public void setXdsPrivateKeystore(byte[] data) {
		setBase64("xdsPrivateKeystore", data);
	}

	/**
	 * @return the name the binary is shown under, null when none was set
	 */
	public String getXdsPrivateKeystore() {
		return getBase64Name("xdsPrivateKeystore");
	}

	/**
	 * Names the binary for display (e.g. the file it was written to); the stored binary stays.
	 */
	public void setXdsPrivateKeystore(String name) {
		setBase64Name("xdsPrivateKeystore", name);
	}

	public void clearXdsPrivateKeystore() {
		clearBase64("xdsPrivateKeystore");
	}

	public String getXdsPrivateKeystorePassword() {
		return getValue("xdsPrivateKeystorePassword");
	}

	public void setXdsPrivateKeystorePassword(String value) {
		getLdapAttributes().put("xdsPrivateKeystorePassword", value);
	}

	public void clearXdsPrivateKeystorePassword() {
		clear("xdsPrivateKeystorePassword");
	}

	/**
	 * @return the stored binary, an empty array when there is none
	 */
	public byte[] getXdsTrustedKeystoreBinary() {
		return getBase64("xdsTrustedKeystore");
	}

	public void setXdsTrustedKeystore(byte[] data) {
		setBase64("xdsTrustedKeystore", data);
	}

	/**
	 * @return the name the binary is shown under, null when none was set
	 */
	public String getXdsTrustedKeystore() {
		return getBase64Name("xdsTrustedKeystore");
	}

	/**
	 * Names the binary for display (e.g. the file it was written to); the stored binary stays.
	 */
	public void setXdsTrustedKeystore(String name) {
		setBase64Name("xdsTrustedKeystore", name);
	}

	public void clearXdsTrustedKeystore() {
		clearBase64("xdsTrustedKeystore");
	}

	public String getXdsTrustedKeystorePassword() {
		return getValue("xdsTrustedKeystorePassword");
	}

	public void setXdsTrustedKeystorePassword(String value) {
		getLdapAttributes().put("xdsTrustedKeystorePassword", value);
	}

	public void clearXdsTrustedKeystorePassword() {
		clear("xdsTrustedKeystorePassword");
	}
}
