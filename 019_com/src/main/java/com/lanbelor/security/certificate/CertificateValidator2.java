package com.lanbelor.security.certificate;

import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Checks one certificate for use as a TLS end-entity: each check throws when it fails and returns
 * the validator, so that checks can be chained; validateAll runs them all and the validity dates.
 */
public class CertificateValidator2 {

	private static final String SERVER_AUTH = "1.3.6.1.5.5.7.3.1";
	private X509Certificate certificate;

	public CertificateValidator2() {
	}

	public void setCertificate(X509Certificate certificate) {
		this.certificate = certificate;
	}

	/** The extended key usage, when present, allows TLS server authentication. */
	public CertificateValidator2 checkIsServerCertificate() throws CertificateException {
		List<String> eku = extendedKeyUsage();
		if (eku != null && !eku.contains(SERVER_AUTH)) {
			throw new CertificateException("Not a server certificate: " + certificate.getSubjectX500Principal());
		}
		return this;
	}

	/** The certificate is no CA certificate. */
	public CertificateValidator2 checkBasicConstraints() throws CertificateException {
		if (certificate.getBasicConstraints() != -1) {
			throw new CertificateException("A CA certificate is used as end entity: " + certificate.getSubjectX500Principal());
		}
		return this;
	}

	/** The certificate states its extended key usage. */
	public CertificateValidator2 checkForExtendedKeyUsage() throws CertificateException {
		if (extendedKeyUsage() == null) {
			throw new CertificateException("No extended key usage: " + certificate.getSubjectX500Principal());
		}
		return this;
	}

	public void validateAll() throws CertificateException {
		certificate.checkValidity();
		checkBasicConstraints().checkForExtendedKeyUsage().checkIsServerCertificate();
	}

	private List<String> extendedKeyUsage() throws CertificateParsingException {
		if (certificate == null) {
			throw new CertificateParsingException("No certificate set");
		}
		return certificate.getExtendedKeyUsage();
	}
}
