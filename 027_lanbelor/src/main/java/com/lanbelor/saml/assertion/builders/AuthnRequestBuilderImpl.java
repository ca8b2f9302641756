/*
 * Builds a SAML 2.0 AuthnRequest from a protocol session context and signs it. The constructor
 * fills the request field with its ID, issue instant, destination, issuer, subject, name ID
 * policy, conditions, scoping, requested context, flags and extensions, reading each optional part
 * from the context. createDOM then runs a fixed order of steps: it builds KeyInfo from the stored
 * certificate, attaches a Signature, sets the reference digest, and converts and signs the
 * request. The static helpers keep no state; setReferenceDigestAlgorithm is also used by
 * PolicyQueryBuilder. The request stays reachable and mutable through getAuthnRequest until
 * createDOM signs it.
 */
package com.lanbelor.saml.assertion.builders;

import com.lanbelor.saml.SAML2Utilities;

import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;

import javax.xml.namespace.QName;

import org.bouncycastle.asn1.ASN1OctetString;
import org.joda.time.DateTime;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.XMLObjectBuilderFactory;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.saml.common.SAMLObjectContentReference;
import org.opensaml.saml.common.SAMLVersion;
import org.opensaml.saml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml.saml2.core.AuthnContextComparisonTypeEnumeration;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.Extensions;
import org.opensaml.saml.saml2.core.IDPEntry;
import org.opensaml.saml.saml2.core.IDPList;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.NameIDPolicy;
import org.opensaml.saml.saml2.core.RequestedAuthnContext;
import org.opensaml.saml.saml2.core.Scoping;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.opensaml.security.credential.BasicCredential;
import org.opensaml.xmlsec.config.DefaultSecurityConfigurationBootstrap;
import org.opensaml.xmlsec.impl.BasicSignatureSigningConfiguration;
import org.opensaml.xmlsec.signature.Exponent;
import org.opensaml.xmlsec.signature.KeyInfo;
import org.opensaml.xmlsec.signature.KeyName;
import org.opensaml.xmlsec.signature.KeyValue;
import org.opensaml.xmlsec.signature.Modulus;
import org.opensaml.xmlsec.signature.RSAKeyValue;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.X509Data;
import org.opensaml.xmlsec.signature.X509IssuerName;
import org.opensaml.xmlsec.signature.X509IssuerSerial;
import org.opensaml.xmlsec.signature.X509SKI;
import org.opensaml.xmlsec.signature.X509SerialNumber;
import org.opensaml.xmlsec.signature.X509SubjectName;
import org.opensaml.xmlsec.signature.support.ContentReference;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.opensaml.xmlsec.signature.support.Signer;
import org.w3c.dom.Element;

public class AuthnRequestBuilderImpl {
	
	private final X509Certificate certificate;
	private final PrivateKey key;
	/**
	 * Choose the KeyInfo form in generateKeyInfo: key names win over key values, and key values
	 * win over X509 data. useDetailsInKeyInfo only matters when both of the other flags are false.
	 */
	private boolean useKeyNamesInKeyInfo;
	private boolean useKeyValuesInKeyInfo;
	private boolean useDetailsInKeyInfo;
	/**
	 * The request being built. The constructor fills it, and createDOM gives it its Signature and
	 * signs it.
	 */
	private AuthnRequest ar;
	/**
	 * XML Signature algorithm URIs. A null digest leaves the reference's digest unchanged, while a
	 * null signature algorithm makes createDOM fail with GeneralSAMLException.
	 */
	private String referenceDigestAlgorithm;
	private String signatureAlgorithm;
	
	/**
	 * All request content is fixed here and signing is deferred to createDOM. The reflection
	 * exceptions come from buildSAMLObject when an element class has no usable name field.
	 */
	public AuthnRequestBuilderImpl(ProtocolSessionContext sessCtx, X509Certificate cert, PrivateKey key, 
			boolean useKeyNamesInKeyInfo, boolean useKeyValuesInKeyInfo, boolean useDetailsInKeyInfo, String referenceDigestAlgorithm, String signatureAlgorithm)
			throws IllegalAccessException, NoSuchFieldException {
			certificate = cert;
			this.key = key;
			this.useKeyNamesInKeyInfo = useKeyNamesInKeyInfo;
			this.useKeyValuesInKeyInfo = useKeyValuesInKeyInfo;
			this.useDetailsInKeyInfo = useDetailsInKeyInfo;
			this.signatureAlgorithm = signatureAlgorithm;
			this.referenceDigestAlgorithm = referenceDigestAlgorithm;
			ar = buildSAMLObject(AuthnRequest.class);
			UUID uuid = UUID.randomUUID();
			// The underscore prefix keeps the ID a valid XML NCName, because a random UUID may
			// start with a digit and an xs:ID may not.
			ar.setID("_" + uuid.toString());
			ar.setVersion(SAMLVersion.VERSION_20);
			ar.setIssueInstant(new DateTime());
			ar.setDestination(sessCtx.getDestination());
			
			// Issuer is optional: a null value means no Issuer element at all, and Format is added
			// only when it is set.
			if(sessCtx.getIssuerValue() != null) {
				Issuer iss = buildSAMLObject(Issuer.class);
				iss.setValue(sessCtx.getIssuerValue());
				if(sessCtx.getIssuerFormat() != null)
					iss.setFormat(sessCtx.getIssuerFormat());
				ar.setIssuer(iss);
			}
			// A Subject always gets exactly one SubjectConfirmation. Its NameID format and
			// confirmation method are copied even when they are null.
			if(sessCtx.getSubject() != null) {
				Subject subject = buildSAMLObject(Subject.class);
				NameID nameid = buildSAMLObject(NameID.class);
				nameid.setValue(sessCtx.getSubject());
				nameid.setFormat(sessCtx.getSubjectNameidFormat());
				subject.setNameID(nameid);
				SubjectConfirmation sc = buildSAMLObject(SubjectConfirmation.class);
				sc.setMethod(sessCtx.getSubjectConfirmationMethod());
				subject.getSubjectConfirmations().add(sc);
				ar.setSubject(subject);
			}
			
			// NameIDPolicy is always attached and always carries AllowCreate, even when no format
			// or SP name qualifier is given.
			NameIDPolicy nidp = buildSAMLObject(NameIDPolicy.class);
			nidp.setAllowCreate(sessCtx.isNameidAllowCreate());
			if(sessCtx.getNameidPolicyFormat() != null)
				nidp.setFormat(sessCtx.getNameidPolicyFormat());
			if(sessCtx.getNameidSPNameQualifier() != null)
				nidp.setSPNameQualifier(sessCtx.getNameidSPNameQualifier());
			ar.setNameIDPolicy(nidp);
			
			// Conditions appears only if at least one bound is given. For example, with only
			// notOnOrAfter set, Conditions holds just that attribute.
			if(sessCtx.getNotBefore() != null || sessCtx.getNotOnOrAfter()!= null) {
				Conditions c = buildSAMLObject(Conditions.class);
				if(sessCtx.getNotBefore() != null)
					c.setNotBefore(sessCtx.getNotBefore());
				if(sessCtx.getNotOnOrAfter() != null)
					c.setNotOnOrAfter(sessCtx.getNotOnOrAfter());
				ar.setConditions(c);
			}
			
			// Scoping is always attached with the context's proxy count. Its IDPList is attached
			// only when the context lists at least one IdP; otherwise the empty IDPList built here
			// is discarded.
			IDPList ilist = buildSAMLObject(IDPList.class);
			Scoping scope = buildSAMLObject(Scoping.class);
			if(sessCtx.getIdpList() != null && !sessCtx.getIdpList().isEmpty()) {
				// Each context entry becomes one IDPEntry. Its Location and providerId URIs must
				// be non-null, or toASCIIString throws NullPointerException.
				sessCtx.getIdpList().stream().forEach(x-> {
					IDPEntry entry;
					try {
						entry = buildSAMLObject(IDPEntry.class);
					} catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException e) {
						// Checked reflection exceptions cannot leave a forEach lambda, so they are
						// rethrown unchecked.
						throw new RuntimeException(e);
					}
					entry.setLoc(x.Location.toASCIIString());
					entry.setName(x.name);
					entry.setProviderID(x.providerId.toASCIIString());
					ilist.getIDPEntrys().add(entry);
				});
				scope.setIDPList(ilist);
			}
			scope.setProxyCount(sessCtx.getProxyCount());
			ar.setScoping(scope);
			
			// RequestedAuthnContext is attached only when at least one class reference is given,
			// so a comparison set without any class reference is dropped.
			RequestedAuthnContext rac = buildSAMLObject(RequestedAuthnContext.class);
			if(sessCtx.getAuthenticationContextClassRef() != null && !sessCtx.getAuthenticationContextClassRef().isEmpty()) {
				sessCtx.getAuthenticationContextClassRef().stream().forEach(x->{
					AuthnContextClassRef ref;
					try {
						ref = buildSAMLObject(AuthnContextClassRef.class);
					} catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException e) {
						throw new RuntimeException(e);
					}
					ref.setAuthnContextClassRef(x.toASCIIString());
					rac.getAuthnContextClassRefs().add(ref);
					// The comparison is set again on every iteration, each time to the same value.
					// A context value outside the four cases sets it to null.
					if(sessCtx.getComparison() != null) {
						AuthnContextComparisonTypeEnumeration val = null;
						switch (sessCtx.getComparison()) {
						case BETTER:
							val = AuthnContextComparisonTypeEnumeration.BETTER;
							break;
						case MINIMUM:
							val = AuthnContextComparisonTypeEnumeration.MINIMUM;
							break;
						case EXACT:
							val = AuthnContextComparisonTypeEnumeration.EXACT;
							break;
						case MAXIMUM:
							val = AuthnContextComparisonTypeEnumeration.MAXIMUM;
							break;

						default:
							break;
						}
						rac.setComparison(val);
					}

				});
				ar.setRequestedAuthnContext(rac);
			}
			// ForceAuthn and IsPassive are always written from the context's booleans. The other
			// request attributes below are written only when non-null.
			ar.setForceAuthn(sessCtx.isForceAuthn());
			ar.setIsPassive(sessCtx.isPassive());
			if(sessCtx.getAssertionConsumerServiceUrl() != null)
				ar.setAssertionConsumerServiceURL(sessCtx.getAssertionConsumerServiceUrl().toASCIIString());
			if(sessCtx.getProtocolBinding() != null)
				ar.setProtocolBinding(sessCtx.getProtocolBinding());
			if(sessCtx.getProviderName() != null)
				ar.setProviderName(sessCtx.getProviderName());
			// The context supplies one ready-made XMLObject, which becomes the only child of
			// Extensions.
			if(sessCtx.getExtensions() != null) {
				Extensions ext = buildSAMLObject(Extensions.class);
				ext.getUnknownXMLObjects().add(sessCtx.getExtensions());
				ar.setExtensions(ext);
			}
	}
	
	/**
	 * Creates any OpenSAML object by reflection. It reads the static DEFAULT_ELEMENT_NAME of the
	 * class, falls back to TYPE_NAME when that field is missing, and asks the global builder
	 * factory for a builder for that name. If both fields are missing, NoSuchFieldException
	 * propagates. The OpenSAML builder registry must be initialised before the first call.
	 */
	public static <T> T buildSAMLObject(final Class<T> clazz)throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException, SecurityException {
	    T object = null;
	    XMLObjectBuilderFactory builderFactory = XMLObjectProviderRegistrySupport.getBuilderFactory();
	    QName defaultElementName = null;
	    try {
	        defaultElementName = (QName) clazz.getField("DEFAULT_ELEMENT_NAME").get(null);
	    } catch(final NoSuchFieldException e) {
	        defaultElementName = (QName) clazz.getField("TYPE_NAME").get(null);
	    }
	    // Reached when the field exists but holds null.
	    if(defaultElementName == null) {
	    	throw new NoSuchElementException("Invalid element passed to buildSamlOBject: "+clazz.getName());
	    }
	    // Unchecked cast: the built object is assumed to implement clazz.
	    object = (T) builderFactory.getBuilder(defaultElementName).buildObject(defaultElementName);
	    return object;
	}
	
	/**
	 * The single configured certificate is wrapped in a list so that the KeyInfo and the signing
	 * credential both come from it. The Signature is attached before the digest is set because the
	 * content reference only exists after setSignature. A SignatureException is rethrown as
	 * GeneralSAMLException.
	 */
	public Element createDOM() throws GeneralSAMLException, IllegalArgumentException, IllegalAccessException, NoSuchFieldException, SecurityException {
		LinkedList<X509Certificate> cert = new LinkedList<>();
		cert.add(certificate);
		KeyInfo ki = generateKeyInfo(cert, useKeyNamesInKeyInfo, useKeyValuesInKeyInfo, useDetailsInKeyInfo);
		Signature signature = generateSignature(ki, cert.get(0), key, referenceDigestAlgorithm, signatureAlgorithm);
		ar.setSignature(signature);
		setReferenceDigestAlgorithm(signature, referenceDigestAlgorithm);
		try {
			return signAndConvert(ar, signature);
		} catch (SignatureException e) {
			throw new GeneralSAMLException(e);
		}
	}
	
	/**
     * This method receives the key information, certificate and private key and it generates a signature element needed to digitally sign the request
     * 
     * @param keyInfo
     * @param cert
     * @param pvt
     * @return Signature
     */
    public static Signature generateSignature(KeyInfo keyInfo, X509Certificate cert, PrivateKey pvt, String referenceDigestAlgorithm,
    		String signatureAlgorithm) throws GeneralSAMLException, IllegalArgumentException, 
            IllegalAccessException, NoSuchFieldException, SecurityException {
        
        //Verify that all information to build a Signature object was provided
        if(keyInfo != null && cert != null && pvt != null) {
            // Only KeyInfo, credential, canonicalization and algorithm are set here. The content
            // reference appears later, when the caller attaches this signature to an object.
            Signature assertionSignature = buildSAMLObject(Signature.class);
            assertionSignature.setKeyInfo(keyInfo);
            if(referenceDigestAlgorithm != null) {
            	BasicSignatureSigningConfiguration config = DefaultSecurityConfigurationBootstrap.buildDefaultSignatureSigningConfiguration();
            	LinkedList<String> signatureReferenceDigestMethod = new LinkedList<>();
            	signatureReferenceDigestMethod.add(referenceDigestAlgorithm);
            	config.setSignatureReferenceDigestMethods(signatureReferenceDigestMethod);
            }
            // The credential pairs the certificate's public key with the given private key.
            // Signing uses the private key, so it has to match the certificate for a verifier
            // holding that certificate.
            BasicCredential credential = new BasicCredential(cert.getPublicKey(), pvt);
            assertionSignature.setSigningCredential(credential);
            // Exclusive XML canonicalization URI.
            assertionSignature.setCanonicalizationAlgorithm("http://www.w3.org/2001/10/xml-exc-c14n#");
            // Checked after the Signature object is built, but before anything is signed.
            if(signatureAlgorithm == null)
            	throw new GeneralSAMLException("No Signature Algorithm was passed");
            assertionSignature.setSignatureAlgorithm(signatureAlgorithm);
            return assertionSignature;
        } else {
            throw new IllegalArgumentException("Not valid keyInfo passed");
        }
    }
    
    /**
     * Sets the reference digest algorithm, when one is given, on the content reference that
     * setSignature added to the signature.
     */
    public static void setReferenceDigestAlgorithm(Signature signature, String referenceDigestAlgorithm) {
        // A null digest keeps whatever digest the references already have. Only
        // SAMLObjectContentReference entries are changed; other ContentReference types are left as
        // they are.
        if(referenceDigestAlgorithm != null) {
            for(ContentReference ref : signature.getContentReferences()) {
                if(ref instanceof SAMLObjectContentReference)
                    ((SAMLObjectContentReference) ref).setDigestAlgorithm(referenceDigestAlgorithm);
            }
        }
    }
    
    /**
     * Convert an XML object into an Element and sign it with the given signature
     * 
     * @param xmlObject
     * @param signature
     * @return The signed object as an element
     * @throws GeneralSAMLException
     * @throws SignatureException
     */
    public Element signAndConvert(XMLObject xmlObject, Signature signature) throws GeneralSAMLException, SignatureException {
    	// The object must be converted to DOM before Signer.signObject, which computes the
    	// signature over that DOM. The returned element belongs to the same tree, so it holds the
    	// finished signature once the call returns.
    	Element el = SAML2Utilities.toElement(xmlObject);
        Signer.signObject(signature);
        return el;
    }
    
    /**
     * This method coverts an x509 certificate into the signature's key information
     * 
     * @param cert
     * @return KeyInFo
     */
    public static KeyInfo generateKeyInfo( List<X509Certificate> cert, boolean useKeyNamesInKeyInfo, boolean useKeyValuesInKeyInfo, boolean useDetailsInKeyInfo) throws GeneralSAMLException, IllegalArgumentException, IllegalAccessException, NoSuchFieldException, SecurityException {
		
		//make sure that cert is neither null nor empty
		if(cert == null || cert.size() == 0) {
			// A null list and an empty list both stop here, before any object is built.
			throw new NoCertificatePassedException("No certificate was passed");
		}
		
		//creating the key info object to return
		KeyInfo keyInfo = buildSAMLObject(KeyInfo.class);
		
		//setting the size of the list to a variable in order to reduce the number of calls to cert.size()
		int certListSize = cert.size();

		// Exactly one form is produced. The first is one KeyName per certificate subject DN;
		// otherwise one RSA KeyValue per certificate; otherwise X509Data.
		if(useKeyNamesInKeyInfo) {
			//creating a key name from each subject name
			for(int i = 0; i < certListSize; i++) {
				String name = cert.get(i).getSubjectDN().getName();
				KeyName kn = buildSAMLObject(KeyName.class);
				kn.setValue(name);
				keyInfo.getKeyNames().add(kn);
			}
		} else if(useKeyValuesInKeyInfo) {
			for(int i = 0; i < certListSize; i++) {
				// Assumes RSA keys: a certificate with another key type throws ClassCastException
				// here.
				RSAPublicKey publicKey = (RSAPublicKey) cert.get(i).getPublicKey();
				KeyValue keyValue = buildSAMLObject(KeyValue.class);
				RSAKeyValue rsakv = buildSAMLObject(RSAKeyValue.class);
				Modulus m = buildSAMLObject(Modulus.class);
				Exponent e = buildSAMLObject(Exponent.class);
				m.setValueBigInt(publicKey.getModulus());
				e.setValueBigInt(publicKey.getPublicExponent());
				rsakv.setModulus(m);
				rsakv.setExponent(e);
				keyValue.setRSAKeyValue(rsakv);
				keyInfo.getKeyValues().add(keyValue);
			}
		} else {
		
			//creating the x509data object to append all the x509 data in there in order to append it to the key information later on
			X509Data x509Data4sign = buildSAMLObject(X509Data.class);
			
			//iterate through the certificate list
			for(int i = 0; i < certListSize; i++) {
				
				//creating a temporary X509Certificate object to reduce calls to cert.get(i)
				X509Certificate tempCert = cert.get(i);
				
				// For each certificate, details add the issuer DN with the serial number, the
				// subject key identifier when the extension is present, and the subject DN.
				if(useDetailsInKeyInfo) {

					X509IssuerSerial issuerSerial = buildSAMLObject(X509IssuerSerial.class);
					X509IssuerName issuerName  = buildSAMLObject(X509IssuerName.class);
					issuerName.setValue(tempCert.getIssuerDN().getName());
					X509SerialNumber serialNumber = buildSAMLObject(X509SerialNumber.class);
					serialNumber.setValue(tempCert.getSerialNumber());
					issuerSerial.setX509IssuerName(issuerName);
					issuerSerial.setX509SerialNumber(serialNumber);
					x509Data4sign.getX509IssuerSerials().add(issuerSerial);
					
					//subject key identifier extension (OID 2.5.29.14)
					byte[] skiExt = tempCert.getExtensionValue("2.5.29.14");
    			
    				// The SKI bytes come from unwrapping the DER OCTET STRING that
    				// getExtensionValue returns. A certificate without the extension gets no SKI.
    				if(skiExt != null) {
    					// getExtensionValue wraps the extension value in an outer OCTET STRING,
    					// and the key identifier inside it is itself an OCTET STRING. Both layers
    					// are unwrapped before the raw bytes are base64-encoded.
    					byte[] skiEn = ASN1OctetString.getInstance(ASN1OctetString.getInstance(skiExt).getOctets()).getOctets();
    					X509SKI x509ski = buildSAMLObject(X509SKI.class);
    					x509ski.setValue(Base64.getEncoder().encodeToString(skiEn));
    					x509Data4sign.getX509SKIs().add(x509ski);
    				}
    			
    				X509SubjectName x509SubjectName = buildSAMLObject(X509SubjectName.class);
    				x509SubjectName.setValue(tempCert.getSubjectDN().getName());
    				x509Data4sign.getX509SubjectNames().add(x509SubjectName);
    			
    			}
			
				//adding the current certificate to the x509 data element
				org.opensaml.xmlsec.signature.X509Certificate certXMLAssertion4sign = buildSAMLObject(org.opensaml.xmlsec.signature.X509Certificate.class);
	    		try {
	    			// The certificate's DER encoding is embedded as base64 for every certificate,
	    			// whether or not details are requested.
	    			certXMLAssertion4sign.setValue(Base64.getEncoder().encodeToString(tempCert.getEncoded()));
	    		} catch (CertificateEncodingException cee) {
	    			cee.printStackTrace();
	    			throw new GeneralSAMLException("Unable to encode the server's certificate: " + cee.getMessage(), cee);
	    		}
	    		x509Data4sign.getX509Certificates().add(certXMLAssertion4sign);

			//adding the x509 data to the key information
	    	keyInfo.getX509Datas().add(x509Data4sign);
	    	
		}
		}
		
		return keyInfo;
	}

	/**
	 * @return the ar
	 */
	public AuthnRequest getAuthnRequest() {
		// Returns the live request object, so changes made to it before createDOM are part of what
		// gets signed.
		return ar;
	}
	
	
}
