/*
 * Mutable holder filled in one step by setSSLSettings from a configuration entry; until then every
 * string is null and useRevoked is false. DcmSrvSocketFac.initTLSConf loads the key and trust
 * store with their passwords. DcmSrvCfg fetches an instance by connection name only when that
 * connection names cipher suites.
 */
package com.melvitro.archive.config.network;

import com.lanbelor.configuration.dataobjects.ConfigEntry;

/**
 * TLS settings of a DICOM connection (node NetworkSettings/SSLConfig): key and trust store and
 * the certificate revocation list checked when UseRevoked is set.
 */
public class DcmSSLSettings {

	private String sslConfigName;
	private String keyStore;
	private String keyStorePassword;
	private String trustStore;
	private String trustStorePassword;
	private boolean useRevoked;
	private String revocationListPath;

	/**
	 * Reads all seven keys on each call, so a reload replaces the fields together.
	 * DcmSrvCfg.equalsTls compares instances by identity, not by these values.
	 */
	public void setSSLSettings(ConfigEntry entry) {
		sslConfigName = entry.getStringValue("SSLConfigName");
		keyStore = entry.getStringValue("KeyStore");
		keyStorePassword = entry.getStringValue("KeyStorePassword");
		trustStore = entry.getStringValue("TrustStore");
		trustStorePassword = entry.getStringValue("TrustStorePassword");
		useRevoked = entry.getBooleanValue("UseRevoked");
		revocationListPath = entry.getStringValue("RevocationListPath");
	}

	public String getSSLConfigName() { return sslConfigName; }
	public String getKeyStore() { return keyStore; }
	public String getKeyStorePassword() { return keyStorePassword; }
	public String getTrustStore() { return trustStore; }
	public String getTrustStorePassword() { return trustStorePassword; }
	public boolean isUseRevoked() { return useRevoked; }
	public String getRevocationListPath() { return revocationListPath; }
}
