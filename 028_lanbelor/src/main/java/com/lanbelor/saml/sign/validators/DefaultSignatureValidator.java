/*
 * Checks an XML signature against a set of trusted certificates. The array overload first insists
 * on exclusive canonicalization. It then reads the signer's key from the signature's KeyInfo,
 * either as the first certificate of the first X509Data or, when there is no X509Data, as a single
 * RSA KeyValue. It looks for a trusted certificate with the same public key. That certificate goes
 * through a revocation check on the shared OCSP client and is then handed to the
 * single-certificate overload, which checks its validity dates and verifies the signature with its
 * public key.
 */
package com.lanbelor.saml.sign.validators;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.security.certificate.ocsp.OCSPClient;
import com.lanbelor.xua.configuration.server.ServerXUAConfiguration;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.List;

import org.apache.log4j.Logger;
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

public class DefaultSignatureValidator {
	private static Logger logger = Logger
			.getLogger(DefaultSignatureValidator.class);
	
	/**
	 * The argument is not stored; all logging goes through the static logger.
	 */
	public DefaultSignatureValidator(Object log){}

	/**
	 * The certificate's notBefore/notAfter range is checked against the current time before the
	 * signature is touched, so an expired but otherwise matching key fails with a
	 * ValidationException wrapping the date error. The library validator then throws
	 * ValidationException if the signature does not verify under the certificate's public key.
	 */
	public void validate(Signature signature, X509Certificate cert)
			throws ValidationException {
		BasicCredential bc = new BasicCredential();
		try {
			cert.checkValidity();
		} catch (CertificateExpiredException e) {
			throw new ValidationException(e);
		} catch (CertificateNotYetValidException e) {
			throw new ValidationException(e);
		}

		bc.setPublicKey(cert.getPublicKey());
		logger.debug("Validating the signature using: " + cert);
		SignatureValidator validator = new SignatureValidator(bc);
		validator.validate(signature);
		logger.debug("Signature is valid");
	}

	public void validate(Signature signature, X509Certificate[] certs)
			throws ValidationException {
		// An empty but non-null array passes this check, then matches nothing below and fails with
		// the truststore message.
		if (signature == null || certs == null) {
			throw new ValidationException(
					"Parameter mismatch: either the assertion is not signed, or there are no trusted certificates loaded");
		}

		boolean found_certificate = false;
		X509Certificate trusted_certificate = null;

		// Only the exclusive XML canonicalization algorithm (with or without
		// comments) is accepted
		String canonAlgo = signature.getCanonicalizationAlgorithm();
		if (!(canonAlgo.equals("http://www.w3.org/2001/10/xml-exc-c14n#") || canonAlgo
				.equals("http://www.w3.org/2001/10/xml-exc-c14n#WithComments"))) {
			throw new ValidationException(
					"Algorithm signature: "
							+ canonAlgo
							+ " is not valid. See 5.4.2 of SAML-CORE. To be SAFE, inclusive signatures are not allowed");
		}
		
		KeyInfo ki = signature.getKeyInfo();
		if (ki == null) {
			throw new ValidationException("No KeyInfo found in the signature");
		}

		// Extract key
		List<X509Data> x509DataList = ki.getX509Datas();
		// X509Data takes precedence: when both forms are present the KeyValue is ignored, and only
		// the first certificate of the first X509Data is read.
		if (x509DataList != null
				&& x509DataList.size() != 0) {
			X509Data x509data = x509DataList.get(0);

			List<org.opensaml.xml.signature.X509Certificate> signature_certs = x509data
					.getX509Certificates();
			if (signature_certs == null || signature_certs.size() == 0) {
				throw new ValidationException("No certificates found");
			}

			org.opensaml.xml.signature.X509Certificate cert = signature_certs
					.get(0);
			if (cert == null) {
				throw new ValidationException(
						"Unable to retrieve the certificate");
			}

			String cert_encoded = cert.getValue();
			if (cert_encoded == null) {
				throw new ValidationException(
						"Unable to retrieve the value of the certificate");
			}

			ByteArrayInputStream bais = new ByteArrayInputStream(
					Base64.decode(cert_encoded));

			X509Certificate keyInfo_certificate = null;
			try {
				keyInfo_certificate = SAML2Utils.readX509(bais);
			} catch (Exception e) {
				throw new ValidationException(
						"Unable to build an X509Structure");
			}
			if (ServerXUAConfiguration.getInstance().getDumpCertificatesIssuer()){
				logger
				.debug("The certificate found in the KeyInfo is: "
						+ keyInfo_certificate);	
			}
			
			for (int i = 0; i < certs.length; i++) {
				X509Certificate temp = certs[i];
				if (ServerXUAConfiguration.getInstance().getDumpCertificatesIssuer()){
					logger.debug("I am searching for: " + keyInfo_certificate);
					logger.debug("And I found: " + temp);
				}
				// Matching compares public keys, not whole certificates, and the loop does not
				// stop at a hit. With matches at index 0 and 2 of a three-element array, the
				// certificate at index 2 becomes the trusted one.
				if (temp.getPublicKey().equals(keyInfo_certificate.getPublicKey())) {
					found_certificate = true;
					trusted_certificate = temp;
				}
			}
		} else {
			List<KeyValue> keyValues = ki.getKeyValues();
			// Exactly one KeyValue is accepted; an empty list also ends here.
			if (keyValues.size() != 1) {
				throw new ValidationException("Too many keyvalues!");
			}

			KeyValue keyValue = keyValues.get(0);
			org.opensaml.xml.signature.RSAKeyValue rsaKeyValue = keyValue
					.getRSAKeyValue();
			if (rsaKeyValue == null) {
				throw new ValidationException("No RSA key value found");
			}

			Modulus modulus = rsaKeyValue.getModulus();
			Exponent exp = rsaKeyValue.getExponent();

			for (int i = 0; i < certs.length; i++) {
				X509Certificate temp = certs[i];
				// Non-RSA trusted keys cannot match a modulus/exponent pair and are skipped. A
				// match needs both the modulus and the public exponent to be equal as BigIntegers.
				if (!(temp.getPublicKey() instanceof RSAPublicKey)) {
					continue;
				}
				RSAPublicKey myKeyValue = (RSAPublicKey) temp.getPublicKey();
				if (ServerXUAConfiguration.getInstance().getDumpCertificatesIssuer()){
					logger.debug("I am searching for: " + modulus.getValue());
					logger.debug("And I found: "
							+ myKeyValue.getModulus().toString());
				}
				if (myKeyValue.getModulus().equals(modulus.getValueBigInt())
						&& myKeyValue.getPublicExponent().equals(
								exp.getValueBigInt())) {

					found_certificate = true;
					trusted_certificate = temp;
				}
			}
		}

		if (!found_certificate) {
			throw new ValidationException(
					"Unable to find the certificate in the truststore");
		}

		// A revoked certificate, and any exception from the issuer lookup, surfaces as a
		// RuntimeException rather than a ValidationException, so callers catching only the latter
		// will not see it.
		OCSPClient client = OCSPClient.getInstance();
		// the singleton holds the certificates of one check at a time
		synchronized (client) {
		client.setCertificateToCheck(trusted_certificate);

		try {
			client.setIssuer(client.getIssuer(certs, trusted_certificate));
			if (!client.checkValidity()) {
				throw new RuntimeException(
						"Certificate has been revoked for the SAML assertion");
			}
		} catch (Exception e1) {
			throw new RuntimeException(e1);
		}
		}

		// Reached only after the revocation check passed; this call also applies the date check to
		// the trusted certificate.
		validate(signature, trusted_certificate);
	}
}
