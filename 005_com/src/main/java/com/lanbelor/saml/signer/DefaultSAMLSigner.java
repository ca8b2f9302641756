package com.lanbelor.saml.signer;

import com.lanbelor.saml.SAML2Utils;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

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
import org.opensaml.xml.signature.SignatureConstants;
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

/**
 * Builds KeyInfo and Signature objects and signs marshalled SAML objects. Every builder comes from
 * the OpenSAML factory captured at construction.
 */
public class DefaultSAMLSigner {

	public ArchiveLogMessage log;
	public XMLObjectBuilderFactory builderFactory;

	public DefaultSAMLSigner(ArchiveLogMessage log) throws GeneralSAMLException  {
		// The log is used unconditionally by every method, so a null log is refused up front.
		if (log == null)
			throw new IllegalArgumentException("Log was null");
		this.log = log;
		// The builder factory is null until OpenSAML has been bootstrapped, so construction fails
		// here instead of at the first build.
		builderFactory = Configuration.getBuilderFactory();
		if (this.log.shouldLogFinest())
			this.log.addFinest("Creating a new DefaultSAMLSigner");
		if (builderFactory == null)
			throw new GeneralSAMLException("No buildef factory available. Is the opensaml library bootstrapped?");
	}

	/**
	 * 
	 * This code generates a HOk in order to be signed.
	 * This function generates the KeyInfo element and adds it to a Structure provided by the OpenSaml library:
	 * 
	 *  <ds:KeyInfo>
	 *  	<ds:X509Data>
	 *   		<ds:X509Certificate>THE ENCODED CERTIFICATE</ds:X509Certificate>
	 *   		<ds:X509SubjectName>THE SUBJECT NAME</ds:X509SubjectName>
	 *   		<ds:X509IssuerSerial>
	 *   			<ds:X509IssuerName>THE ISSUER NAME</ds:X509IssuerName>
	 *       		<ds:X509SerialNumber>THE SERIAL NUMBER</ds:X509SerialNumber>
	 * 		 	</ds:X509IssuerSerial>
	 *  	</ds:X509Data>
	 *   </ds:KeyInfo>
	 * 
	 * @param keyInfoCert
	 * @return the shiny KeyInfo
	 */
	public KeyInfo generateKeyInfoHoK(X509Certificate keyInfoCert) throws GeneralSAMLException {
		if (keyInfoCert == null)
			throw new GeneralSAMLException("No certificate passed");

		if (log.shouldLogFinest())
			log.addFinest("Creating as holder of key strucutre");

		// Generate the keyInfo
		KeyInfoBuilder kib = (KeyInfoBuilder) builderFactory.getBuilder(KeyInfo.DEFAULT_ELEMENT_NAME);
		KeyInfo ki         = kib.buildObject();

		if (log.shouldLogFinest())
			log.addFinest("Building keyinfo object");

		// Generate the x509data
		X509DataBuilder x509databuilder    = (X509DataBuilder) builderFactory.getBuilder(X509Data.DEFAULT_ELEMENT_NAME);
		X509Data        x509Data           = x509databuilder.buildObject();
		
		X509CertificateBuilder x509CertificateBuilder     = (X509CertificateBuilder)
				builderFactory.getBuilder(org.opensaml.xml.signature.X509Certificate.DEFAULT_ELEMENT_NAME);
		org.opensaml.xml.signature.X509Certificate certXMLAssertion  = x509CertificateBuilder.buildObject();
		
		if (log.shouldLogFinest())
			log.addFinest("Built the structure that contains the certificate");

		// Generate the certificate's content
		try { 
			// The full DER encoding is Base64 encoded. DefaultSignatureValidator decodes this same
			// value and compares its public key against the trusted ones.
			certXMLAssertion.setValue(Base64.encodeBytes(keyInfoCert.getEncoded()));
			if (log.shouldLogFinest())
				log.addFinest("Encoded the certificate");
		}
		catch (CertificateEncodingException e) { 
			e.printStackTrace();
			throw new GeneralSAMLException("Unable to encode the certificate of the client: "+e.getMessage(), e);
		}

		// The certificate goes in as the first child of the first X509Data.
		// DefaultSignatureValidator reads only that position.
		x509Data.getX509Certificates().add(certXMLAssertion);
		ki.getX509Datas().add(x509Data);


		if (log.shouldLogFinest())
			log.addFinest("Creating the X509Data");

		// Set the SubjectName
		X509SubjectNameBuilder x509snb = (X509SubjectNameBuilder) builderFactory.getBuilder(X509SubjectName.DEFAULT_ELEMENT_NAME);
		X509SubjectName x509sn = x509snb.buildObject();
		// Subject and issuer names are written in the JDK string form of the distinguished name.
		x509sn.setValue(keyInfoCert.getSubjectDN().getName());

		x509Data.getX509SubjectNames().add(x509sn);
		
		if (log.shouldLogFinest())
			log.addFinest("Creating the subject issuer");
		// Generate the serial number
		X509IssuerSerialBuilder x509isb   = (X509IssuerSerialBuilder) builderFactory.getBuilder(X509IssuerSerial.DEFAULT_ELEMENT_NAME);
		X509IssuerSerial        x509is    = x509isb.buildObject();

		X509IssuerNameBuilder   x509inb   = (X509IssuerNameBuilder) builderFactory.getBuilder(X509IssuerName.DEFAULT_ELEMENT_NAME);
		X509IssuerName          x509in    = x509inb.buildObject();
		x509in.setValue(keyInfoCert.getIssuerDN().getName());
		if (log.shouldLogFinest())
			log.addFinest("IssuerDN is: "+keyInfoCert.getIssuerDN().getName());

		X509SerialNumberBuilder x509senb  = (X509SerialNumberBuilder) builderFactory.getBuilder(X509SerialNumber.DEFAULT_ELEMENT_NAME);
		X509SerialNumber        x509sen   = x509senb.buildObject();
		// The serial number is carried as the certificate's BigInteger value.
		x509sen.setValue(keyInfoCert.getSerialNumber());
		
		if (log.shouldLogFinest())
			log.addFinest("Setting serial number: "+keyInfoCert.getSerialNumber());

		x509is.setX509IssuerName(x509in);
		x509is.setX509SerialNumber(x509sen);

		x509Data.getX509IssuerSerials().add(x509is);
		if (log.shouldLogFinest())
			log.addFinest("End processing");

		return ki;
	}

	
	/**
	 * 
	 * This code generates a HOk in order to be signed.
	 * This function generates the KeyInfo element and adds it to a Structure provided by the OpenSaml library:
	 *  	
	 *  <ds:KeyInfo>
	 *  	<KeyValue>
	 *  		<RSAKeyValue>
	 *  			<Modulus>
	 *  				value of the modulus
	 *  			</Modulus>
	 *  			<Exponent>
	 *  				value of the public exponent
	 *  			</Exponent>
	 *  		</RSAKeyValue>
	 *  	</KeyValue>
	 *  </ds:KeyInfo>
	 * 
	 * @param keyInfoCert
	 * @return the shiny KeyInfo
	 */
	public KeyInfo generateKeyInfoHoKModulusExponent(X509Certificate keyInfoCert) throws GeneralSAMLException {
		if (keyInfoCert == null)
			throw new GeneralSAMLException("No certificate passed");

		if (log.shouldLogFinest())
			log.addFinest("Creating as holder of key strucutre");

		// Generate the keyInfo
		KeyInfoBuilder kib = (KeyInfoBuilder) builderFactory.getBuilder(KeyInfo.DEFAULT_ELEMENT_NAME);
		KeyInfo        ki  = kib.buildObject();

		if (log.shouldLogFinest())
			log.addFinest("Building keyinfo object");

		//Generate KeyValue
        KeyValueBuilder kvb = (KeyValueBuilder) builderFactory.getBuilder(KeyValue.DEFAULT_ELEMENT_NAME);
        KeyValue kv = kvb.buildObject();

        //Generate RSAKeyValue
        RSAKeyValueBuilder rsakvb = (RSAKeyValueBuilder) builderFactory.getBuilder(RSAKeyValue.DEFAULT_ELEMENT_NAME);
        RSAKeyValue rsakv = rsakvb.buildObject();
        // The certificate must hold an RSA key; any other key type fails this cast with a
        // ClassCastException.
        RSAPublicKey key = (RSAPublicKey) keyInfoCert.getPublicKey();
        
        //Generate Exponent
        ExponentBuilder eb = (ExponentBuilder) builderFactory.getBuilder(Exponent.DEFAULT_ELEMENT_NAME);
        Exponent exp = eb.buildObject();
        exp.setValueBigInt(key.getPublicExponent());

        //Generate Modulus
        ModulusBuilder mb = (ModulusBuilder) builderFactory.getBuilder(Modulus.DEFAULT_ELEMENT_NAME);
        Modulus mod = mb.buildObject();
        mod.setValueBigInt(key.getModulus());

        //Set Modulus and Exponent
        rsakv.setExponent(exp);
        rsakv.setModulus(mod);

        //Set RSAKeyValue
        kv.setRSAKeyValue(rsakv);
        // With a KeyValue and no X509Data, DefaultSignatureValidator takes its modulus and
        // exponent branch, which requires exactly one KeyValue.
        ki.getKeyValues().add(kv);

		if (log.shouldLogFinest())
			log.addFinest("End processing");

		return ki;
	}
	
	/** 
	 * This function generates the KeyInfo element but do not sign the element. 
	 * 
	 * @param cert
	 * @return the KeyInfo containing the encoded certificate
	 */
	public KeyInfo generateKeyInfo(X509Certificate cert) throws GeneralSAMLException {

		// Unlike the holder-of-key form, this KeyInfo carries only the encoded certificate, with
		// no subject name or issuer serial.
		if (cert == null) 
			throw new GeneralSAMLException("No certificate was passed");

		if (log.shouldLogFinest()) 
			log.addFinest("Generating a KeyInfo element");

		// Generate the keyInfo
		KeyInfoBuilder keyInfoBuilder = (KeyInfoBuilder) builderFactory.getBuilder(KeyInfo.DEFAULT_ELEMENT_NAME);
		if (keyInfoBuilder == null) 
			throw new GeneralSAMLException("No KeyInfo builder. Did you run the opensaml bootstrap?");

		KeyInfo keyInfo = keyInfoBuilder.buildObject();

		if (log.shouldLogFinest()) 
			log.addFinest("Built object");

		// Generate the x509data
		X509DataBuilder x509databuilder4sign    = (X509DataBuilder) builderFactory.getBuilder(X509Data.DEFAULT_ELEMENT_NAME);
		X509Data x509Data4sign                  = x509databuilder4sign.buildObject();


		X509CertificateBuilder x509CertificateBuilder4sign = (X509CertificateBuilder)
				builderFactory.getBuilder(org.opensaml.xml.signature.X509Certificate.DEFAULT_ELEMENT_NAME);

		if (log.shouldLogFinest()) 
			log.addFinest("Created the keyinfo container");

		org.opensaml.xml.signature.X509Certificate certXMLAssertion4sign  = x509CertificateBuilder4sign.buildObject();

		// Generate the certificate's content
		try { 
			certXMLAssertion4sign.setValue(Base64.encodeBytes(cert.getEncoded()));
			if (log.shouldLogFinest()) 
				log.addFinest("Encoded the certificate");
		}
		catch (CertificateEncodingException e) { 
			e.printStackTrace();
			throw new GeneralSAMLException("Unable to encode the server's certificate: "+e.getMessage(),e);
		}

		x509Data4sign.getX509Certificates().add(certXMLAssertion4sign);
		keyInfo.getX509Datas().add(x509Data4sign);

		if (log.shouldLogFinest()) 
			log.addFinest("End processing");

		return keyInfo;
	}


	/**
	 * Builds a Signature using the RSA-SHA1 signature algorithm.
	 * 
	 * @param keyInfo
	 * @param cert
	 * @param pvt
	 */
	public Signature generateSignature(KeyInfo keyInfo, X509Certificate cert, PrivateKey pvt)
	{
		// ALGO_ID_SIGNATURE_RSA names RSA with SHA-1.
		return this.generateSignature(keyInfo, cert, pvt, SignatureConstants.ALGO_ID_SIGNATURE_RSA); 
	}

	/**
	 * This function builds a Signature carrying the given KeyInfo and the signing credential.
	 * 
	 * @param keyInfo
	 * @param cert
	 * @param pvt
	 * @param signAlgorithm
	 */
	public Signature generateSignature(KeyInfo keyInfo, X509Certificate cert, PrivateKey pvt, String signAlgorithm) {
		// signAlgorithm is not checked and is stored as given.
		if (keyInfo == null || cert == null || pvt == null)
			throw new IllegalArgumentException("Not valid keyInfo passed");
		if (log.shouldLogFinest())
			log.addFinest("Start signing");

		SignatureBuilder signatureBuilder = (SignatureBuilder) builderFactory.getBuilder(Signature.DEFAULT_ELEMENT_NAME);
		Signature assertionSignature = signatureBuilder.buildObject();
		// The signature is not attached to any object here. The caller must set it on the object
		// to be signed before calling signAndConvert.
		assertionSignature.setKeyInfo(keyInfo);

		// The public key comes from cert and the private key from pvt. They must form a pair, or
		// the signature will not verify against the certificate placed in the KeyInfo.
		BasicCredential credential = SecurityHelper.getSimpleCredential(cert.getPublicKey(), pvt);

		if (log.shouldLogFinest())
			log.addFinest("Set the credentials");
		assertionSignature.setSigningCredential(credential);

		// Exclusive canonicalization without comments is one of the two forms
		// DefaultSignatureValidator accepts. An inclusive algorithm here would be rejected there.
		assertionSignature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
		assertionSignature.setSignatureAlgorithm(signAlgorithm);

		if (log.shouldLogFinest())
			log.addFinest("End processing");

		return assertionSignature;
	}
	
	/**
	 * This functions takes in input a Signature element and sign the entire XMLObject and returns it as an org.w3c.dom.Element
	 * @param xmlObject
	 * @param signature
	 * @return Element
	 * @throws GeneralSAMLException 
	 * @throws SignatureException 
	 */
	public Element signAndConvert(XMLObject xmlObject, Signature signature) throws GeneralSAMLException, SignatureException {
		// Marshalling must come first, because signObject computes the value over the DOM built
		// here. The signature must therefore already be attached to xmlObject. The returned
		// element is that same DOM, completed by signObject.
		Element el = SAML2Utils.toElement(xmlObject);
		org.opensaml.xml.signature.Signer.signObject(signature);
		return el;
	}
	
	/**
     * 
     * @param assertion
     * @param signature
     * @return Element
     * @throws GeneralSAMLException 
     * @throws SignatureException 
     */
   public Element signAndConvert(Assertion assertion, Signature signature) throws GeneralSAMLException, SignatureException {
       // Same order as the XMLObject overload; this overload is chosen when the static type is
       // Assertion.
       Element assertion_el = SAML2Utils.toElement(assertion);
       org.opensaml.xml.signature.Signer.signObject(signature);
       return assertion_el;
   }
}
