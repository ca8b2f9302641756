/*
 * Holds what was read from one verified signature: the signer, its certificate and the raw
 * signature value, as plain properties.
 */
package com.lanbelor.security.soap;

import java.security.Principal;
import java.security.cert.X509Certificate;

/**
 * A verified signature of a security header: the signer, its certificate and the signature value.
 */
public class SignatureResult {

	private Principal principal;
	private X509Certificate x509Certificate;
	private byte[] signatureValue;

	public Principal getPrincipal() {
		return principal;
	}

	public void setPrincipal(Principal principal) {
		this.principal = principal;
	}

	public X509Certificate getX509Certificate() {
		return x509Certificate;
	}

	public void setX509Certificate(X509Certificate x509Certificate) {
		this.x509Certificate = x509Certificate;
	}

	public byte[] getSignatureValue() {
		return signatureValue;
	}

	/**
	 * The array is stored as given, so later changes by the caller show through.
	 */
	public void setSignatureValue(byte[] signatureValue) {
		this.signatureValue = signatureValue;
	}
}
