/*
 * Builds XML-DSig KeyInfo and Signature objects with the OpenSAML builder factory and signs SAML
 * objects with them. A caller picks one of three KeyInfo shapes for a certificate: the certificate
 * alone, the certificate plus subject and issuer-serial details, or a bare RSA modulus and
 * exponent. The caller passes that KeyInfo, the certificate and the private key to
 * generateSignature, sets the returned Signature on the SAML object, and then calls
 * signAndConvert. Every method draws its builders from the factory fetched once in the
 * constructor, so OpenSAML must be initialized before an instance is created.
 */
package com.lanbelor.saml.assertion.builders;

import com.lanbelor.saml.SAML2Utilities;

import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.XMLObjectBuilderFactory;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.security.credential.BasicCredential;
import org.opensaml.security.credential.CredentialSupport;
import org.opensaml.xmlsec.signature.Exponent;
import org.opensaml.xmlsec.signature.KeyInfo;
import org.opensaml.xmlsec.signature.KeyValue;
import org.opensaml.xmlsec.signature.Modulus;
import org.opensaml.xmlsec.signature.RSAKeyValue;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.X509Data;
import org.opensaml.xmlsec.signature.X509IssuerName;
import org.opensaml.xmlsec.signature.X509IssuerSerial;
import org.opensaml.xmlsec.signature.X509SerialNumber;
import org.opensaml.xmlsec.signature.X509SubjectName;
import org.opensaml.xmlsec.signature.impl.ExponentBuilder;
import org.opensaml.xmlsec.signature.impl.KeyInfoBuilder;
import org.opensaml.xmlsec.signature.impl.KeyValueBuilder;
import org.opensaml.xmlsec.signature.impl.ModulusBuilder;
import org.opensaml.xmlsec.signature.impl.RSAKeyValueBuilder;
import org.opensaml.xmlsec.signature.impl.SignatureBuilder;
import org.opensaml.xmlsec.signature.impl.X509CertificateBuilder;
import org.opensaml.xmlsec.signature.impl.X509DataBuilder;
import org.opensaml.xmlsec.signature.impl.X509IssuerNameBuilder;
import org.opensaml.xmlsec.signature.impl.X509IssuerSerialBuilder;
import org.opensaml.xmlsec.signature.impl.X509SerialNumberBuilder;
import org.opensaml.xmlsec.signature.impl.X509SubjectNameBuilder;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.opensaml.xmlsec.signature.support.Signer;
import org.w3c.dom.Element;

public class DefaultSAMLSigner {

    public Logger l = LogManager.getLogger(DefaultSAMLSigner.class);
    /**
     * The only state the methods share; it is set once in the constructor and read on every build.
     */
    public XMLObjectBuilderFactory bf;

    /**
     * Fails fast when the registry has no builder factory, which is the case until OpenSAML has
     * been initialized; without this check each later getBuilder call would throw a
     * NullPointerException instead.
     */
    public DefaultSAMLSigner() throws Exception {
        l.debug("Creating a new DefaultSAMLSigner");
        this.bf = XMLObjectProviderRegistrySupport.getBuilderFactory();
        if (bf == null) {
            throw new Exception("No buildef factory available. Is the opensaml library bootstrapped?");
        }
    }

    /**
     * Produces a KeyInfo with one X509Data holding the Base64 DER of the certificate, its subject
     * DN, and an X509IssuerSerial pair of issuer DN and serial number. The X509Data is added to
     * the KeyInfo before its subject and issuer-serial children are filled in; this works because
     * the same object is referenced, so the later additions still appear in the result.
     */
    public KeyInfo generateKeyInfoHoK(X509Certificate keyInfoCert) throws Exception {
        if (keyInfoCert == null) {
            throw new Exception("No certificate passed");
        }
        l.debug("Creating as holder of key strucutre");
        KeyInfoBuilder kib = (KeyInfoBuilder) bf.getBuilder(KeyInfo.DEFAULT_ELEMENT_NAME);
        KeyInfo ki = kib.buildObject();
        l.debug("Building keyinfo object");
        // we now create the x509data type

        X509DataBuilder x509databuilder = (X509DataBuilder) bf.getBuilder(X509Data.DEFAULT_ELEMENT_NAME);

        X509Data x509Data = x509databuilder.buildObject();

        X509CertificateBuilder x509CertificateBuilder = (X509CertificateBuilder) bf
                .getBuilder(org.opensaml.xmlsec.signature.X509Certificate.DEFAULT_ELEMENT_NAME);

        org.opensaml.xmlsec.signature.X509Certificate certXMLAssertion = x509CertificateBuilder.buildObject();
        l.debug("Built the structure that contains the certificate");
        try {
            // getEncoded gives the DER bytes, and the basic Base64 encoder writes them as one
            // unbroken line with no line separators.
            certXMLAssertion.setValue(Base64.getEncoder().encodeToString(keyInfoCert.getEncoded()));
            l.debug("Encoded the certificate");
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
            // Rethrown as a plain Exception that keeps the cause, so callers deal with one checked
            // type whichever step fails.
            throw new Exception("Unable to encode the certificate of the client: " + e.getMessage(), e);
        }
        x509Data.getX509Certificates().add(certXMLAssertion);
        ki.getX509Datas().add(x509Data);
        l.debug("Creating the X509Data");
        // subject name
        X509SubjectNameBuilder x509snb = (X509SubjectNameBuilder) bf.getBuilder(X509SubjectName.DEFAULT_ELEMENT_NAME);

        X509SubjectName x509sn = x509snb.buildObject();
        // getSubjectDN().getName() returns the provider's string form of the DN, so its exact
        // ordering and spacing depend on the certificate implementation.
        x509sn.setValue(keyInfoCert.getSubjectDN().getName());
        x509Data.getX509SubjectNames().add(x509sn);
        l.debug("Creating the subject issuer");
        // issuer name and serial number of the certificate
        X509IssuerSerialBuilder x509isb = (X509IssuerSerialBuilder) bf.getBuilder(X509IssuerSerial.DEFAULT_ELEMENT_NAME);
        X509IssuerSerial x509is = x509isb.buildObject();
        X509IssuerNameBuilder x509inb = (X509IssuerNameBuilder) bf.getBuilder(X509IssuerName.DEFAULT_ELEMENT_NAME);
        X509IssuerName x509in = x509inb.buildObject();
        x509in.setValue(keyInfoCert.getIssuerDN().getName());
        l.debug("IssuerDN is: " + keyInfoCert.getIssuerDN().getName());
        X509SerialNumberBuilder x509senb = (X509SerialNumberBuilder) bf.getBuilder(X509SerialNumber.DEFAULT_ELEMENT_NAME);
        X509SerialNumber x509sen = x509senb.buildObject();
        // The serial is stored as a BigInteger, so serial numbers wider than a long are kept
        // intact.
        x509sen.setValue(keyInfoCert.getSerialNumber());
        l.debug("Setting serial number: " + keyInfoCert.getSerialNumber());

        x509is.setX509IssuerName(x509in);
        x509is.setX509SerialNumber(x509sen);
        x509Data.getX509IssuerSerials().add(x509is);
        l.debug("End processing");
        return ki;
    }

    /**
     * Describes the key rather than the certificate. Only the RSA public exponent and modulus go
     * into a KeyValue/RSAKeyValue, with no X509Data.
     */
    public KeyInfo generateKeyInfoHoKModulusExponent(X509Certificate keyInfoCert) throws Exception {
        if (keyInfoCert == null) {
            throw new Exception("No certificate passed");
        }
        l.debug("Creating as holder of key strucutre");
        KeyInfoBuilder kib = (KeyInfoBuilder) bf.getBuilder(KeyInfo.DEFAULT_ELEMENT_NAME);
        KeyInfo ki = kib.buildObject();
        l.debug("Building keyinfo object");

        KeyValueBuilder kvb = (KeyValueBuilder) bf.getBuilder(KeyValue.DEFAULT_ELEMENT_NAME);
        KeyValue kv = kvb.buildObject();
        RSAKeyValueBuilder rsakvb = (RSAKeyValueBuilder) bf.getBuilder(RSAKeyValue.DEFAULT_ELEMENT_NAME);
        RSAKeyValue rsakv = rsakvb.buildObject();
        // The certificate must carry an RSA public key; any other key type makes this cast throw
        // ClassCastException.
        RSAPublicKey key = (RSAPublicKey) keyInfoCert.getPublicKey();
        ExponentBuilder eb = (ExponentBuilder) bf.getBuilder(Exponent.DEFAULT_ELEMENT_NAME);
        Exponent exp = eb.buildObject();
        // setValueBigInt stores the number as big-endian bytes in Base64; for the common exponent
        // 65537 the bytes are 01 00 01, written as AQAB.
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
     * Simplest KeyInfo: one X509Data holding only the Base64-encoded certificate, with no subject
     * name or issuer-serial. Unlike the two methods above, it also checks that a KeyInfo builder
     * exists.
     */
    public KeyInfo generateKeyInfo(X509Certificate cert) throws Exception {
        if (cert == null) {
            throw new Exception("No certificate was passed");
        }
        l.debug("Generating a KeyInfo element");
        KeyInfoBuilder keyInfoBuilder = (KeyInfoBuilder) bf.getBuilder(KeyInfo.DEFAULT_ELEMENT_NAME);
        if (keyInfoBuilder == null) {
            throw new Exception("No KeyInfo builder. Did you run the opensaml bootstrap?");
        }
        KeyInfo keyInfo = keyInfoBuilder.buildObject();
        l.debug("Built object");

        // Create the X509Data object embedding the signer's certificate
        X509DataBuilder x509databuilder4sign = (X509DataBuilder) bf.getBuilder(X509Data.DEFAULT_ELEMENT_NAME);
        X509Data x509Data4sign = x509databuilder4sign.buildObject();
        X509CertificateBuilder x509CertificateBuilder4sign = (X509CertificateBuilder) bf
                .getBuilder(org.opensaml.xmlsec.signature.X509Certificate.DEFAULT_ELEMENT_NAME);
        l.debug("Created the keyinfo container");
        org.opensaml.xmlsec.signature.X509Certificate certXMLAssertion4sign = x509CertificateBuilder4sign.buildObject();

        try {
            certXMLAssertion4sign.setValue(Base64.getEncoder().encodeToString(cert.getEncoded()));

            l.debug("Encoded the certificate");

        } catch (CertificateEncodingException e) {

            e.printStackTrace();

            throw new Exception("Unable to encode the server's certificate: " + e.getMessage(), e);

        }

        x509Data4sign.getX509Certificates().add(certXMLAssertion4sign);

        keyInfo.getX509Datas().add(x509Data4sign);
        l.debug("End processing");
        return keyInfo;
    }

    public Signature generateSignature(KeyInfo keyInfo, X509Certificate cert, PrivateKey pvt) {
        // The default algorithm is RSA with SHA-256; use the four-argument overload to choose
        // another algorithm URI.
        return generateSignature(keyInfo, cert, pvt, "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
    }

    /**
     * Only configures the Signature with keyInfo, a signing credential, exclusive canonicalization
     * and algo. No signature value is computed here; that happens in signAndConvert once the
     * Signature has been set on a SAML object and marshalled. The same error message is used
     * whichever of the three arguments is null.
     */
    public Signature generateSignature(KeyInfo keyInfo, X509Certificate cert, PrivateKey pvt, String algo) {
        if ((keyInfo == null) || (cert == null) || (pvt == null)) {
            throw new IllegalArgumentException("Not valid keyInfo passed");
        }
        l.debug("Start signing");

        // Instantiate a Signature object using signatureBuilder.
        SignatureBuilder signatureBuilder = (SignatureBuilder) bf.getBuilder(Signature.DEFAULT_ELEMENT_NAME);
        Signature assertionSignature = signatureBuilder.buildObject();

        assertionSignature.setKeyInfo(keyInfo);

        // We reload the credential for signing.
        BasicCredential credential = CredentialSupport.getSimpleCredential(cert.getPublicKey(), pvt);

        l.debug("Set the credentials");
        assertionSignature.setSigningCredential(credential);

        // exclusive canonicalization without comments
        assertionSignature.setCanonicalizationAlgorithm("http://www.w3.org/2001/10/xml-exc-c14n#");
        assertionSignature.setSignatureAlgorithm(algo);
        l.debug("End processing");

        return assertionSignature;
    }

    /**
     * Marshals the object to DOM first and only then signs, because Signer.signObject works on the
     * marshalled DOM of the signature's parent. The signature must already be set on xmlObject so
     * that its element is part of that DOM. The returned Element is that same tree, now carrying
     * the computed SignatureValue.
     */
    public Element signAndConvert(XMLObject xmlObject, Signature signature) throws Exception, SignatureException {
        Element el = null;

        el = SAML2Utilities.toElement(xmlObject);

        Signer.signObject(signature);

        return el;
    }

    /**
     * Java picks this overload at compile time when the argument's static type is Assertion. It
     * performs the same marshal-then-sign steps as the XMLObject version.
     */
    public Element signAndConvert(Assertion assertion, Signature signature) throws Exception, SignatureException {
        Element assertion_el = null;

        assertion_el = SAML2Utilities.toElement(assertion);

        // signing is done in place... so now we have a signature value on the
        // signed object...

        Signer.signObject(signature);

        return assertion_el;
    }

}
