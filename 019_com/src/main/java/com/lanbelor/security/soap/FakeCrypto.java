package com.lanbelor.security.soap;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.regex.Pattern;

import javax.security.auth.callback.CallbackHandler;

import org.apache.wss4j.common.crypto.CryptoBase;
import org.apache.wss4j.common.crypto.CryptoType;
import org.apache.wss4j.common.ext.WSSecurityException;

/**
 * A Crypto over certificates and a private key held in memory instead of a key store. The
 * certificates are the trusted ones: a chain is trusted when its first certificate is one of
 * them or is signed by one of them.
 */
public class FakeCrypto extends CryptoBase {

	private X509Certificate[] certificates = new X509Certificate[0];
	private PrivateKey privateKey = null;

	public FakeCrypto() {
	}

	public void setX509Certificate(X509Certificate certificate) {
		this.certificates = certificate == null ? new X509Certificate[0] : new X509Certificate[] { certificate };
	}

	public void setX509Certificates(X509Certificate[] certificates) {
		this.certificates = certificates == null ? new X509Certificate[0] : certificates;
	}

	public void setPrivakeKey(PrivateKey privateKey) {
		this.privateKey = privateKey;
	}

	/**
	 * The certificates matching an issuer and serial, or all of them for any other lookup.
	 */
	@Override
	public X509Certificate[] getX509Certificates(CryptoType cryptoType) throws WSSecurityException {
		if (certificates.length == 0) {
			return null;
		}
		if (cryptoType != null && cryptoType.getType() == CryptoType.TYPE.ISSUER_SERIAL) {
			for (X509Certificate c : certificates) {
				if (c.getSerialNumber().equals(cryptoType.getSerial())) {
					return new X509Certificate[] { c };
				}
			}
			return null;
		}
		return certificates;
	}

	@Override
	public String getX509Identifier(X509Certificate cert) throws WSSecurityException {
		return cert.getSubjectX500Principal().getName();
	}

	@Override
	public PrivateKey getPrivateKey(X509Certificate certificate, CallbackHandler callbackHandler) throws WSSecurityException {
		return key();
	}

	@Override
	public PrivateKey getPrivateKey(String identifier, String password) throws WSSecurityException {
		return key();
	}

	private PrivateKey key() throws WSSecurityException {
		if (privateKey == null) {
			throw new WSSecurityException(WSSecurityException.ErrorCode.FAILURE, "noPrivateKey");
		}
		return privateKey;
	}

	@Override
	public void verifyTrust(X509Certificate[] chain, boolean enableRevocation, Collection<Pattern> subjectCertConstraints) throws WSSecurityException {
		if (chain != null && chain.length > 0) {
			for (X509Certificate trusted : certificates) {
				if (trusted.equals(chain[0])) {
					return;
				}
				if (trusted.getSubjectX500Principal().equals(chain[0].getIssuerX500Principal())) {
					try {
						chain[0].verify(trusted.getPublicKey());
						chain[0].checkValidity();
						return;
					} catch (Exception e) {
						// not signed by this one; try the next
					}
				}
			}
		}
		throw new WSSecurityException(WSSecurityException.ErrorCode.FAILED_AUTHENTICATION);
	}

	@Override
	public void verifyTrust(PublicKey publicKey) throws WSSecurityException {
		for (X509Certificate trusted : certificates) {
			if (Arrays.equals(trusted.getPublicKey().getEncoded(), publicKey.getEncoded())) {
				return;
			}
		}
		throw new WSSecurityException(WSSecurityException.ErrorCode.FAILED_AUTHENTICATION);
	}
}
