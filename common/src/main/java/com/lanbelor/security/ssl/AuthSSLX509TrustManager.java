/*
 * Wraps an X509TrustManager. Each client or server check first runs the wrapped manager, which
 * throws on an untrusted chain, and only then looks up the peer certificate in the optional CRL.
 * The accepted issuers are those of the wrapped manager.
 */
package com.lanbelor.security.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;

/**
 * Trusts what the given trust manager trusts, and, when a CRL is given, refuses a peer whose
 * certificate the CRL lists.
 */
public class AuthSSLX509TrustManager implements X509TrustManager {

	private static final Logger LOG = Logger.getLogger(AuthSSLX509TrustManager.class);
	private final X509TrustManager defaultTrustManager;
	private final X509CRL crl;

	public AuthSSLX509TrustManager(final X509TrustManager defaultTrustManager, final X509CRL crl) {
		// A null wrapped manager is refused at once, while a null CRL just turns the revocation
		// check off.
		if (defaultTrustManager == null) {
			throw new IllegalArgumentException("Trust manager may not be null");
		}
		this.defaultTrustManager = defaultTrustManager;
		this.crl = crl;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		defaultTrustManager.checkClientTrusted(chain, authType);
		checkRevoked(chain);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		defaultTrustManager.checkServerTrusted(chain, authType);
		checkRevoked(chain);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return defaultTrustManager.getAcceptedIssuers();
	}

	private void checkRevoked(X509Certificate[] chain) throws CertificateException {
		// Only chain[0], the peer's own certificate, is looked up; a null or empty chain, or no
		// CRL, passes.
		if (crl != null && chain != null && chain.length > 0 && crl.isRevoked(chain[0])) {
			LOG.error("Peer certificate is revoked: " + chain[0].getSubjectX500Principal());
			throw new CertificateException("Certificate revoked: " + chain[0].getSubjectX500Principal());
		}
	}
}
