/*
 * Builds a PKCS#10 certificate request for a key pair and signs it with the pair's private key.
 * When a DNS name is given, it is requested as a subject alternative name through an extension
 * request attribute.
 */
package com.lanbelor.security.certificate;

import java.security.KeyPair;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.jce.PKCS10CertificationRequest;

/**
 * Builds PKCS#10 certification requests.
 */
public class CertificateSigningRequest {

	/**
	 * @param dn the subject
	 * @param san a DNS subject alternative name requested, or null
	 */
	public static PKCS10CertificationRequest generateRequest(KeyPair keyPair, String dn, String san) throws Exception {
		// Stays null when no name is given, so the request then carries no attributes.
		DERSet attributes = null;
		if (san != null) {
			// The subject alternative name extension is marked non-critical.
			Extensions extensions = new Extensions(new Extension(Extension.subjectAlternativeName, false,
					new GeneralNames(new GeneralName(GeneralName.dNSName, san)).getEncoded()));
			attributes = new DERSet(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, new DERSet(extensions)));
		}
		// SHA256withRSA requires an RSA key pair. The subject goes through
		// X509CertificateCreator.toX500Name before it becomes an X500Principal.
		return new PKCS10CertificationRequest("SHA256withRSA", new X500Principal(X509CertificateCreator.toX500Name(dn).toString()),
				keyPair.getPublic(), attributes, keyPair.getPrivate());
	}
}
