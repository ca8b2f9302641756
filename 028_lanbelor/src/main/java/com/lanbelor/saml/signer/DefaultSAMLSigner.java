/*
 * Builds the XML Signature pieces used to sign SAML objects with OpenSAML: KeyInfo elements
 * describing a certificate, an unsigned Signature carrying credential and algorithms, and the step
 * that marshals an object and computes the signature. Every builder comes from the factory
 * captured in the constructor, so OpenSAML must be bootstrapped before a signer is created. A
 * caller builds a KeyInfo, passes it to generateSignature, attaches the returned Signature to the
 * object, then calls signAndConvert with that same Signature. The KeyInfo forms are a bare
 * certificate, a certificate plus subject and issuer/serial, or a raw RSA modulus and exponent.
 */
package com.lanbelor.saml.signer;

import com.lanbelor.saml.SAML2Utils;

import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import org.apache.log4j.Logger;
import org.opensaml.Configuration;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.security.credential.BasicCredential;
import org.opensaml.xml.signature.Exponent;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.KeyValue;
import org.opensaml.xml.signature.Modulus;
import org.opensaml.xml.signature.RSAKeyValue;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureException;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.signature.X509Data;
import org.opensaml.xml.signature.X509IssuerName;
import org.opensaml.xml.signature.X509IssuerSerial;
import org.opensaml.xml.signature.X509SerialNumber;
import org.opensaml.xml.signature.X509SubjectName;
import org.opensaml.xml.signature.impl.ExponentBuilder;
import org.opensaml.xml.signature.impl.KeyInfoBuilder;
import org.opensaml.xml.signature.impl.KeyValueBuilder;
import org.opensaml.xml.signature.impl.ModulusBuilder;
import org.opensaml.xml.signature.impl.RSAKeyValueBuilder;
import org.opensaml.xml.signature.impl.SignatureBuilder;
import org.opensaml.xml.signature.impl.X509CertificateBuilder;
import org.opensaml.xml.signature.impl.X509DataBuilder;
import org.opensaml.xml.signature.impl.X509IssuerNameBuilder;
import org.opensaml.xml.signature.impl.X509IssuerSerialBuilder;
import org.opensaml.xml.signature.impl.X509SerialNumberBuilder;
import org.opensaml.xml.signature.impl.X509SubjectNameBuilder;
import org.opensaml.xml.util.Base64;
import org.w3c.dom.Element;

public class DefaultSAMLSigner {
	/**
	 * Public and non-final, so other code may replace the logger or the factory after
	 * construction.
	 */
	public Logger l = Logger.getLogger(DefaultSAMLSigner.class);
	public XMLObjectBuilderFactory bf;

	/**
	 * The argument is only checked for null and is not kept. A null factory means OpenSAML is not
	 * bootstrapped, and every builder lookup below depends on it.
	 */
	public DefaultSAMLSigner(Object log) throws GeneralSAMLException {
		if (log == null) {
			throw new IllegalArgumentException("Log was null");
		}
		this.bf = Configuration.getBuilderFactory();
		l.debug("Creating a new DefaultSAMLSigner");
		if (this.bf == null) {
			throw new GeneralSAMLException(
					"No buildef factory available. Is the opensaml library bootstrapped?");
		}
	}

	/**
	 * Produces one X509Data holding the Base64 DER certificate, its subject DN string, and an
	 * IssuerSerial pair of issuer DN string and serial number. A receiver can therefore identify
	 * the key by the certificate bytes or by issuer and serial.
	 */
	public KeyInfo generateKeyInfoHoK(X509Certificate keyInfoCert)
			throws GeneralSAMLException {
		if (keyInfoCert == null) {
			throw new GeneralSAMLException("No certificate passed");
		}
		l.debug("Creating as holder of key strucutre");
		KeyInfoBuilder kib = (KeyInfoBuilder) bf.getBuilder(KeyInfo.DEFAULT_ELEMENT_NAME);
		KeyInfo ki = kib.buildObject();

		l.debug("Building keyinfo object");
		X509DataBuilder x509databuilder = (X509DataBuilder) bf
				.getBuilder(X509Data.DEFAULT_ELEMENT_NAME);
		X509Data x509Data = x509databuilder.buildObject();

		X509CertificateBuilder x509CertificateBuilder = (X509CertificateBuilder) bf
				.getBuilder(org.opensaml.xml.signature.X509Certificate.DEFAULT_ELEMENT_NAME);
		org.opensaml.xml.signature.X509Certificate certXMLAssertion = x509CertificateBuilder
				.buildObject();
		l.debug("Built the structure that contains the certificate");
		try {

			certXMLAssertion
					.setValue(Base64.encodeBytes(keyInfoCert.getEncoded()));
			l.debug("Encoded the certificate");
		} catch (CertificateEncodingException e) {
			// The encoding error is wrapped with its cause, so callers still receive the original
			// exception.
			e.printStackTrace();
			throw new GeneralSAMLException(
					"Unable to encode the certificate of the client: "
							+ e.getMessage(), e);
		}

		// x509Data joins ki while still incomplete; the subject name and issuer serial appended
		// below go into the same object and so still appear in the returned KeyInfo.
		x509Data.getX509Certificates().add(certXMLAssertion);
		ki.getX509Datas().add(x509Data);

		l.debug("Creating the X509Data");

		// Insert also the subject name
		X509SubjectNameBuilder x509snb = (X509SubjectNameBuilder) bf
				.getBuilder(X509SubjectName.DEFAULT_ELEMENT_NAME);
		X509SubjectName x509sn = x509snb.buildObject();
		x509sn.setValue(keyInfoCert.getSubjectDN().getName());

		x509Data.getX509SubjectNames().add(x509sn);
		l.debug("Creating the subject issuer");

		// Insert also the Issuer
		X509IssuerSerialBuilder x509isb = (X509IssuerSerialBuilder) bf
				.getBuilder(X509IssuerSerial.DEFAULT_ELEMENT_NAME);
		X509IssuerSerial x509is = x509isb.buildObject();

		X509IssuerNameBuilder x509inb = (X509IssuerNameBuilder) bf
				.getBuilder(X509IssuerName.DEFAULT_ELEMENT_NAME);
		X509IssuerName x509in = x509inb.buildObject();
		x509in.setValue(keyInfoCert.getIssuerDN().getName());
		l.debug("IssuerDN is: " + keyInfoCert.getIssuerDN().getName());
		X509SerialNumberBuilder x509senb = (X509SerialNumberBuilder) bf
				.getBuilder(X509SerialNumber.DEFAULT_ELEMENT_NAME);
		X509SerialNumber x509sen = x509senb.buildObject();
		x509sen.setValue(keyInfoCert.getSerialNumber());
		l.debug("Setting serial number: " + keyInfoCert.getSerialNumber());
		
		x509is.setX509IssuerName(x509in);
		x509is.setX509SerialNumber(x509sen);

		x509Data.getX509IssuerSerials().add(x509is);
		l.debug("End processing");
		return ki;
	}

	/**
	 * Describes the key without any certificate: one KeyValue whose RSAKeyValue holds the key's
	 * public exponent and modulus. The cast throws ClassCastException for a non-RSA key. These are
	 * exactly the two numbers the validator's KeyValue branch compares.
	 */
	public KeyInfo generateKeyInfoHoKModulusExponent(X509Certificate keyInfoCert)
	throws GeneralSAMLException {
	if (keyInfoCert == null) {
		throw new GeneralSAMLException("No certificate passed");
	}
	l.debug("Creating as holder of key strucutre");
	KeyInfoBuilder kib = (KeyInfoBuilder) bf.getBuilder(KeyInfo.DEFAULT_ELEMENT_NAME);
	KeyInfo ki = kib.buildObject();

	l.debug("Building keyinfo object");
	KeyValueBuilder kvb = (KeyValueBuilder) bf.getBuilder(KeyValue.DEFAULT_ELEMENT_NAME);
	KeyValue kv = kvb.buildObject();
	
	RSAKeyValueBuilder rsakvb = (RSAKeyValueBuilder) bf.getBuilder(RSAKeyValue.DEFAULT_ELEMENT_NAME);
	RSAKeyValue rsakv = rsakvb.buildObject();
	
	RSAPublicKey key = (RSAPublicKey) keyInfoCert.getPublicKey();
	
	ExponentBuilder eb = (ExponentBuilder) bf.getBuilder(Exponent.DEFAULT_ELEMENT_NAME);
	Exponent exp = eb.buildObject();
	exp.setValueBigInt(key.getPublicExponent());
	
	
	ModulusBuilder mb = (ModulusBuilder) bf.getBuilder(Modulus.DEFAULT_ELEMENT_NAME);
	Modulus mod = mb.buildObject();
	mod.setValueBigInt(key.getModulus());
	
	rsakv.setExponent(exp);
	rsakv.setModulus(mod);
	kv.setRSAKeyValue(rsakv);
	ki.getKeyValues().add(kv);
	l.debug("End processing");
	return ki;
}

	/**
	 * Minimal form with only the Base64 DER certificate. Unlike the other two builders, this one
	 * checks that the KeyInfo builder exists.
	 */
	public KeyInfo generateKeyInfo(X509Certificate cert)
			throws GeneralSAMLException {
		if (cert == null) {
			throw new GeneralSAMLException("No certificate was passed");
		}
		l.debug("Generating a KeyInfo element");
		KeyInfoBuilder keyInfoBuilder = (KeyInfoBuilder) bf.getBuilder(KeyInfo.DEFAULT_ELEMENT_NAME);
		if (keyInfoBuilder == null) {
			throw new GeneralSAMLException(
					"No KeyInfo builder. Did you run the opensaml bootstrap?");
		}
		KeyInfo keyInfo = keyInfoBuilder.buildObject();
		l.debug("Built object");
		X509DataBuilder x509databuilder4sign = (X509DataBuilder) bf
				.getBuilder(X509Data.DEFAULT_ELEMENT_NAME);
		X509Data x509Data4sign = x509databuilder4sign.buildObject();

		X509CertificateBuilder x509CertificateBuilder4sign = (X509CertificateBuilder) bf
				.getBuilder(org.opensaml.xml.signature.X509Certificate.DEFAULT_ELEMENT_NAME);

		l.debug("Created the keyinfo container");
		org.opensaml.xml.signature.X509Certificate certXMLAssertion4sign = x509CertificateBuilder4sign
				.buildObject();

		try {
			certXMLAssertion4sign
					.setValue(Base64.encodeBytes(cert.getEncoded()));
			l.debug("Encoded the certificate");
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
			throw new GeneralSAMLException(
					"Unable to encode the server's certificate: "
							+ e.getMessage(), e);
		}

		x509Data4sign.getX509Certificates().add(certXMLAssertion4sign);
		keyInfo.getX509Datas().add(x509Data4sign);

		l.debug("End processing");
		return keyInfo;
	}

	/**
	 * Defaults the signature algorithm to RSA with SHA-1.
	 */
	public Signature generateSignature(KeyInfo keyInfo, X509Certificate cert,
			PrivateKey pvt) {
		return generateSignature(keyInfo, cert, pvt,
				"http://www.w3.org/2000/09/xmldsig#rsa-sha1");
	}

	/**
	 * Only prepares the Signature: no signature value is computed here. The credential pairs the
	 * certificate's public key with the private key, without checking that they belong together.
	 * Exclusive canonicalization is one of the two forms the validator accepts.
	 */
	public Signature generateSignature(KeyInfo keyInfo, X509Certificate cert,
			PrivateKey pvt, String signAlgorithm) {
		if (keyInfo == null || cert == null || pvt == null) {
			throw new IllegalArgumentException("Not valid keyInfo passed");
		}
		l.debug("Start signing");
		SignatureBuilder signatureBuilder = (SignatureBuilder) bf
				.getBuilder(Signature.DEFAULT_ELEMENT_NAME);
		Signature assertionSignature = signatureBuilder.buildObject();
		assertionSignature.setKeyInfo(keyInfo);

		BasicCredential credential = SecurityHelper.getSimpleCredential(cert
				.getPublicKey(), pvt);
		l.debug("Set the credentials");
		assertionSignature.setSigningCredential(credential);
		assertionSignature
				.setCanonicalizationAlgorithm("http://www.w3.org/2001/10/xml-exc-c14n#");
		assertionSignature.setSignatureAlgorithm(signAlgorithm);

		l.debug("End processing");
		return assertionSignature;
	}

	public Element signAndConvert(XMLObject xmlObject, Signature signature)
			throws GeneralSAMLException, SignatureException {
		// Marshalling comes first because OpenSAML signs the marshalled DOM. The Signature must
		// already be attached to xmlObject so that marshalling creates its element. signObject
		// fills that element in place, so the returned Element carries the signature value.
		Element el = SAML2Utils.toElement(xmlObject);
		Signer.signObject(signature);

		return el;
	}

	/**
	 * Same steps as the XMLObject overload, selected at compile time when the argument is declared
	 * as an Assertion.
	 */
	public Element signAndConvert(Assertion assertion, Signature signature)
			throws GeneralSAMLException, SignatureException {
		Element assertion_el = SAML2Utils.toElement(assertion);
		Signer.signObject(signature);

		return assertion_el;
	}
}
