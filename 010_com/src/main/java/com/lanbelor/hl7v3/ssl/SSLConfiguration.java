package com.lanbelor.hl7v3.ssl;

/**
 * The TLS settings of an HL7 v3 client: its keystore, the keystore of the certificates it trusts
 * (JKS or PKCS#12, with their passwords) and the cipher suites it offers.
 */
public class SSLConfiguration {

	private String[] ciphersuites;
	private byte[] privateCertificate;
	private String privateCertificatePassword;
	private byte[] trustedCertificate;
	private String trustedCertificatePassword;

	public String[] getCiphersuites() {
		return ciphersuites;
	}

	public void setCiphersuites(String[] ciphersuites) {
		this.ciphersuites = ciphersuites;
	}

	public byte[] getPrivateCertificate() {
		return privateCertificate;
	}

	public void setPrivateCertificate(byte[] privateCertificate) {
		this.privateCertificate = privateCertificate;
	}

	public String getPrivateCertificatePassword() {
		return privateCertificatePassword;
	}

	public void setPrivateCertificatePassword(String privateCertificatePassword) {
		this.privateCertificatePassword = privateCertificatePassword;
	}

	public byte[] getTrustedCertificate() {
		return trustedCertificate;
	}

	public void setTrustedCertificate(byte[] trustedCertificate) {
		this.trustedCertificate = trustedCertificate;
	}

	public String getTrustedCertificatePassword() {
		return trustedCertificatePassword;
	}

	public void setTrustedCertificatePassword(String trustedCertificatePassword) {
		this.trustedCertificatePassword = trustedCertificatePassword;
	}
}
