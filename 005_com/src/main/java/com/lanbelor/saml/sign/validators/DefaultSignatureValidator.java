package com.lanbelor.saml.sign.validators;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.security.certificate.ocsp.OCSPClient;
import com.lanbelor.xua.configuration.server.ServerXUAConfiguration;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.List;

import org.opensaml.xml.security.credential.BasicCredential;
import org.opensaml.xml.signature.Exponent;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.KeyValue;
import org.opensaml.xml.signature.Modulus;
import org.opensaml.xml.signature.RSAKeyValue;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureValidator;
import org.opensaml.xml.signature.X509Data;
import org.opensaml.xml.util.Base64;
import org.opensaml.xml.validation.ValidationException;

/**
 * Validates OpenSAML signatures against trusted certificates, checking the matching
 * certificate through OCSP before verifying the signature.
 *
 */
public class DefaultSignatureValidator {

	/** Internal class log */
	private ArchiveLogMessage log;

	/**
	 * Public constructor
	 * @param log
	 */
	public DefaultSignatureValidator(ArchiveLogMessage log) {
		this.log = log;
	}

	/**
	 * This method validates the signature OpenSAML object against a given certificate provided as
	 * method param. After checking the certificate's validity period, its public key is set
	 * into a basicCredential instance and used against an openSAML SignatureValidator.
	 * 
	 * @param signature
	 * @param certificate
	 * @throws ValidationException
	 */
	public void validate(Signature signature, X509Certificate certificate) throws ValidationException {
		// The credential carries only the public key. This check verifies the signature value;
		// trust comes from the caller's choice of certificate.
		BasicCredential bc = new BasicCredential();
		try {
			// The validity period is checked against the current time before any cryptography. An
			// expired or not-yet-valid certificate fails even if the signature would verify. Every
			// failure is rethrown as a ValidationException with the original as cause.
			certificate.checkValidity();
		} catch (CertificateExpiredException e) {
			throw new ValidationException(e);
		} catch (CertificateNotYetValidException e) {
			throw new ValidationException(e);
		} catch (Exception e) {
			throw new ValidationException(e);
		}
		
		bc.setPublicKey(certificate.getPublicKey());

		if (log.shouldLogFinest()) 
			log.addFinest("Validating the signature using: "+certificate);

		SignatureValidator validator = new SignatureValidator(bc);
		validator.validate(signature);  // Throws exception

		if (log.shouldLogFinest()) 
			log.addFinest("Signature is valid");
	}

	/**
	 * This method takes in input a signature OpenSAML object and an array of certificates, in a one-to-any relationship.
	 * Starting from the KeyInfo tag, it retrieves the certificate associated with the digital signature and look
	 * for it inside the array; if the certificate (or public key) is found, the signatur validation proceeds.
	 * 
	 * WARNING: only signatures using the exclusive canonicalization algorithm are permitted.
	 * Refer to 5.4.2 of SAML CORE.
	 * 
	 * @param signature
	 * @param trusted_certificates
	 * @throws ValidationException
	 */
	public void validate(Signature signature, X509Certificate[] trusted_certificates) throws ValidationException {

		// An empty trusted array passes this check and fails later at the lookup.
		if (signature == null || trusted_certificates == null)
			throw new ValidationException("Parameter mismatch: either the assertion is not signed, or there are no trusted certificates loaded");

		boolean found_certificate = false;
		X509Certificate trusted_certificate = null;

		// Only exclusive canonicalization, with or without comments, is accepted
		String canonAlgo = signature.getCanonicalizationAlgorithm();
		// This accepted set includes the algorithm set by DefaultSAMLSigner.generateSignature, so
		// signatures built there pass this check.
		if (canonAlgo.equals(org.opensaml.xml.signature.SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS) ||
				canonAlgo.equals(org.opensaml.xml.signature.SignatureConstants.ALGO_ID_C14N_EXCL_WITH_COMMENTS))
		{
			// Don't do anything
		} else {
			throw new ValidationException("Algorithm signature: "+canonAlgo+
					" is not valid. See 5.4.2 of SAML-CORE. To be SAFE, inclusive signatures are not allowed");
		}
		KeyInfo ki = signature.getKeyInfo();
		if (ki == null)
			throw new ValidationException("No KeyInfo found in the signature");

		List<X509Data> li = ki.getX509Datas();

		// When X509Data is present it is used; a KeyValue in the same KeyInfo is then ignored.
		if (li != null && li.size() != 0) {

			// Only the first X509Data and its first certificate are considered. Further
			// certificates in the KeyInfo play no part in the lookup.
			X509Data x509data = li.get(0);

			List<org.opensaml.xml.signature.X509Certificate> signature_certs = x509data.getX509Certificates();
			if (signature_certs == null || signature_certs.size() == 0)
				throw new ValidationException("No certificates found");

			org.opensaml.xml.signature.X509Certificate  cert = signature_certs.get(0);

			if (cert == null)
				throw new ValidationException("Unable to retrieve the certificate");

			String cert_encoded = cert.getValue();
			if (cert_encoded == null)
				throw new ValidationException("Unable to retrieve the value of the certificate");

			ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(cert_encoded));
			X509Certificate keyInfo_certificate = null;
			try {
				keyInfo_certificate = SAML2Utils.readX509(bais);
			} catch (Exception e) {
				throw new ValidationException("Unable to build an X509Structure");
			}

			if (ServerXUAConfiguration.getInstance().getDumpCertificatesIssuer())
				log.addFinest("The certificate found in the KeyInfo is: "+keyInfo_certificate);
	
			for (int i = 0; i < trusted_certificates.length; i++) {
				X509Certificate temp = trusted_certificates[i];

				if (ServerXUAConfiguration.getInstance().getDumpCertificatesIssuer()) {
					log.addFinest("I am searching for: "+keyInfo_certificate);
					log.addFinest("And I found: "+temp);
				}

				// Trust is decided by public key equality alone, so a trusted certificate with the
				// same key but a different subject or validity period still matches. The loop does
				// not stop at a match, so if several entries share the key, the last one in the
				// array is kept.
				if (temp.getPublicKey().equals(keyInfo_certificate.getPublicKey())) {
					found_certificate = true;
					trusted_certificate = temp;
				}
			}
		}
		else {
			// The signature can be computed using the modulus and public exponent so no CERT is passed
			List<KeyValue> keyValues = ki.getKeyValues();
			// Exactly one KeyValue is required, so an empty list is also rejected here.
			if (keyValues.size() != 1) {
				throw new ValidationException("Too many keyvalues!");
			}
			RSAKeyValue rsaKeyValue = keyValues.get(0).getRSAKeyValue();
			if (rsaKeyValue == null) {
				throw new ValidationException("No RSA key value found");
			}
			Modulus modulus = rsaKeyValue.getModulus();
			Exponent exp = rsaKeyValue.getExponent();

			for (int i = 0; i < trusted_certificates.length; i++) {
				X509Certificate temp = trusted_certificates[i];
				if (!(temp.getPublicKey() instanceof RSAPublicKey)) {
					continue;
				}

				RSAPublicKey myKeyValue = (RSAPublicKey) temp.getPublicKey();
				
				if (ServerXUAConfiguration.getInstance().getDumpCertificatesIssuer()) {
					log.addFinest("I am searching for: "+modulus.getValue());
					log.addFinest("And I found: "+myKeyValue.getModulus().toString());
				}

				// Both the modulus and the public exponent must match for the key to count as
				// trusted.
				if (myKeyValue.getModulus().equals(modulus.getValueBigInt()) &&
						myKeyValue.getPublicExponent().equals(exp.getValueBigInt())) {
					found_certificate = true;
					trusted_certificate = temp;
				}
			}
		}

		if (found_certificate == false) {
			throw new ValidationException("Unable to find the certificate in the truststore");
		}

		// Now check the OCSP for this certificate
		OCSPClient client = OCSPClient.getInstance();
		// The certificate and issuer are set on the client before checkValidity, which checks this
		// certificate. The singleton holds them for one check at a time.
		synchronized (client) {
		client.setCertificateToCheck(trusted_certificate);

		try {
			// The issuer is looked up in the same trusted array that was searched for the signing
			// certificate.
			client.setIssuer(client.getIssuer(trusted_certificates, trusted_certificate));
			boolean isvalid = client.checkValidity();

			if (isvalid == false) {
				throw new RuntimeException("Certificate has been revoked for the SAML assertion");
			}
		} catch (Exception e) {
			// Any OCSP failure, revocation included, leaves this method as an unchecked
			// RuntimeException rather than a ValidationException. Callers that catch only
			// ValidationException will not see it.
			throw new RuntimeException(e);
		}
		}
		
		// Now check the certificate itself
		validate(signature, trusted_certificate);

	}
}
