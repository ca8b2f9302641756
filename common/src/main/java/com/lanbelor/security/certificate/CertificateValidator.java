package com.lanbelor.security.certificate;

import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

/**
 * Validates a certificate chain (end entity first, its root last) with PKIX, the root being the
 * trust anchor; checks a certificate against a CRL.
 */
public class CertificateValidator
{
	private X509Certificate[] certificates;

	public CertificateValidator()
	{
	}

	public void setCertificates(X509Certificate[] certificates)
	{
		this.certificates = certificates;
	}

	/**
	 * @param checkRevocation also ask each certificate's OCSP responder or CRL distribution point
	 * @throws CertificateException when the chain is not valid now
	 */
	public void validate(boolean checkRevocation) throws CertificateException
	{
		if (certificates == null || certificates.length == 0) throw new CertificateException("No certificate to validate");
		try {
			X509Certificate root = certificates[certificates.length - 1];
			for (X509Certificate c : certificates) c.checkValidity();
			if (certificates.length == 1) {
				root.verify(root.getPublicKey());
				return;
			}
			PKIXParameters params = new PKIXParameters(Collections.singleton(new TrustAnchor(root, null)));
			params.setRevocationEnabled(checkRevocation);
			CertPathValidator validator = CertPathValidator.getInstance("PKIX");
			if (checkRevocation) params.addCertPathChecker((PKIXRevocationChecker) validator.getRevocationChecker());
			validator.validate(CertificateFactory.getInstance("X.509").generateCertPath(
					Arrays.asList(certificates).subList(0, certificates.length - 1)), params);
		} catch (CertificateException e) {
			throw e;
		} catch (Exception e) {
			throw new CertificateException(e.getMessage(), e);
		}
	}

	/**
	 * @return whether the CRL lists the certificate
	 */
	public boolean isRevoked(X509Certificate certificate, X509CRL crl)
	{
		return crl.isRevoked(certificate);
	}
}
