package com.lanbelor.saml.assertion.builders;

import com.lanbelor.saml.assertion.builders.attributes.Attribute;
import com.lanbelor.saml.signer.GeneralSAMLException;

import java.net.URI;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.LinkedList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * This class holds the subject, session and issuer data used to build an assertion.
 * 
 */
public class SessionContext{
	private String subject;
	private URI subjectNameQualifier;
	private URI spSubjectNameQualifier;
	private URI subjectFormat;
	private String subjectSPProvidedID;
	
	private URI authnMethod;
	private String sessionIndex;
	private String sourceSite;
	private String destinationSite;
	private String subjectDNS;
	private String subjectIP;
	/**
	 * The caller's list is kept by reference, so the getter returns that same list and a change
	 * made through either side is seen by the other.
	 */
	private LinkedList<Attribute> attributeList;
	
	/**
	 * This is assigned only in setAuthInstant, so when it is not null it is always in the UTC
	 * zone.
	 */
	private DateTime authInstant;
	private String issuer;
	private String issuerNameQualifier;
	private String issuerSPNameQualifier;
	private String issuerFormat;
	//Issuer related information internal use
	private PrivateKey privateKey;
	/**
	 * The array is stored and returned as the same object, so changing its elements changes what
	 * this context holds.
	 */
	private X509Certificate[] certificates;
	private URI authnCtxClassRef;


	/**
	 * Get the subject.
	 * @return the subject
	 */
	public String getSubject() {
		return subject;
	}


	/**
	 * @return the subjectNameQualifier
	 */
	public URI getSubjectNameQualifier() {
		return subjectNameQualifier;
	}


	/**
	 * @return the spSubjectNameQualifier
	 */
	public URI getSPSubjectNameQualifier() {
		return spSubjectNameQualifier;
	}


	/**
	 * @return the subjectFormat
	 */
	public URI getSubjectFormat() {
		return subjectFormat;
	}


	/**
	 * @return the subjectSPProvidedID
	 */
	public String getSubjectSPProvidedID() {
		return subjectSPProvidedID;
	}


	/**
	 * @return the authnMethod
	 */
	public URI getAuthMethod() {
		return authnMethod;
	}


	/**
	 * @return the authInstant (in UTC)
	 */
	public DateTime getAuthnInstant() {
		// This is null until setAuthInstant has succeeded.
		return authInstant;
	}


	/**
	 * @return the sessionIndex
	 */
	public String getSessionIndex() {
		return sessionIndex;
	}


	/**
	 * @return the sourceSite
	 */
	public String getSourceSite() {
		return sourceSite;
	}


	/**
	 * @return the destinationSite
	 */
	public String getDestinationSite() {
		return destinationSite;
	}


	/**
	 * @return the subjectDNS
	 */
	public String getSubjectDNS() {
		return subjectDNS;
	}


	/**
	 * @return the subjectIP
	 */
	public String getSubjectIP() {
		return subjectIP;
	}


	/**
	 * @return the attributeList
	 */
	public LinkedList<Attribute> getAttributesList() {
		return attributeList;
	}


	/**
	 * Set the subject
	 * @param subject the subject to set
	 */
	public final void setSubject(String subject) {
		this.subject = subject;
	}


	/**
	 * Set the subjectNameQualifier
	 * @param subjectNameQualifier
	 */
	public final void setSubjectNameQualifier(URI subjectNameQualifier) {
		this.subjectNameQualifier = subjectNameQualifier;
	}


	/**
	 * Set the SPSubjectNameQualifier
	 * @param spSubjectNameQualifier the spSubjectNameQualifier to set
	 */
	public final void setSpSubjectNameQualifier(URI spSubjectNameQualifier) {
		this.spSubjectNameQualifier = spSubjectNameQualifier;
	}


	/**
	 * Set the subject format as an URI
	 * @param subjectFormat
	 */
	public final void setSubjectFormat(URI subjectFormat) {
		this.subjectFormat = subjectFormat;
	}


	/**
	 * Set the subject SP provided ID 
	 * @param subjectSPProvidedID
	 */
	public final void setSubjectSPProvidedID(String subjectSPProvidedID) {
		this.subjectSPProvidedID = subjectSPProvidedID;
	}


	/**
	 * Set the authentication method
	 * @param authnMethod the authnMethod to set
	 */
	public final void setAuthnMethod(URI authnMethod) {
		this.authnMethod = authnMethod;
	}


	/**
	 * Set the session index as an string
	 * @param sessionIndex
	 */
	public final void setSessionIndex(String sessionIndex) {
		this.sessionIndex = sessionIndex;
	}


	/**
	 * Set the source site
	 * @param sourceSite
	 */
	public final void setSourceSite(String sourceSite) {
		this.sourceSite = sourceSite;
	}


	/**
	 * Set the destination site
	 * @param destinationSite
	 */
	public final void setDestinationSite(String destinationSite) {
		this.destinationSite = destinationSite;
	}


	/**
	 * Set the subjectDNS
	 * @param subjectDNS
	 */
	public final void setSubjectDNS(String subjectDNS) {
		this.subjectDNS = subjectDNS;
	}


	/**
	 * Set the subjectIP
	 * @param subjectIP
	 */
	public final void setSubjectIP(String subjectIP) {
		this.subjectIP = subjectIP;
	}


	/**
	 * Set the attributeList 
	 * @param attributeList the attributeList to set
	 */
	public final void setAttributeList(LinkedList<Attribute> attributeList) {
		// No copy is made. Later changes to the caller's list appear in what getAttributesList
		// returns.
		this.attributeList = attributeList;
	}


	/**
	 * Set an authentication instant in UTC format. 
	 * If the instant passed in not in UTC the parameter is not set and an GeneralSAMLException
	 * is thrown
	 * @param authInstant the authInstant to set
	 * @throws GeneralSAMLException 
	 */
	public final void setAuthInstant(DateTime authInstant) throws GeneralSAMLException {
		// A null instant fails here with a NullPointerException, not with a GeneralSAMLException.
		DateTimeZone timeZone = authInstant.getZone();
		// This compares the zone itself, not its offset. A zone such as Europe/London is rejected
		// even when its current offset is zero, so convert with withZone(DateTimeZone.UTC) before
		// calling.
		if (timeZone.equals(DateTimeZone.UTC)) {
			this.authInstant = authInstant;
		} else {
			// When this is thrown, any instant set earlier is left unchanged.
			throw new GeneralSAMLException("The authentication instant is not in UTC");
		}
	}

	/**
	 * Issuer Value
	 * @return
	 */
	public String getIssuerValue() {
		return issuer;
	}
	
	/**
	 * Set Issuer string
	 * @param issuer
	 */
	public void setIssuerValue(String issuer) {
		this.issuer = issuer; 
	}
	/**
	 * If the value is not set it returns null
	 */
	public String getIssuerNameQualifier() {
		return issuerNameQualifier;
	}

	/**
	 * Issuer Name qualifier as an string.
	 * @param nameQualifier
	 */
	public void setIssuerNameQualifier(String nameQualifier) {
		issuerNameQualifier = nameQualifier;
	}
	
	/**
	 * Get the Issuer SP Name Qualifier
	 * @return String If the value is not set it returns null
	 */
	public String getIssuerSPNameQualifier() {
		return issuerSPNameQualifier;
	}
	/**
	 * Issuer SP name qualifier in the form of a String.
	 * @param issuerSPNameQualifier
	 */
	public void setIssuerSPNameQualifier(String issuerSPNameQualifier) {
		this.issuerSPNameQualifier = issuerSPNameQualifier;
	}
	
	/**
	 * If not set it returns null
	 */
	public String getIssuerFormat() {
		return issuerFormat;
	}
	/**
	 * Issuer format as an string;
	 * @param issuerFormat
	 */
	public void setIssuerFormat(String issuerFormat) {
		this.issuerFormat = issuerFormat;
	}
	/**
	 * Private key
	 * @return the privateKey
	 */
	public PrivateKey getPrivateKey() {
		return privateKey;
	}


	/**
	 * Set the private key
	 * @param key the privateKey to set
	 */
	public void setPrivateKey(PrivateKey key) {
		this.privateKey = key;
	}


	/**
	 * Get the certificates
	 * @return the certificates
	 */
	public X509Certificate[] getCertificates() {
		return certificates;
	}


	/**
	 * Certificate chain to be used for this entity. 
	 * @param certificates the certificates to set
	 */
	public void setCertificates(X509Certificate[] certificates) {
		this.certificates = certificates;
	}

	/**
	 * Set the authentication context class reference for this session context (the reference URI).
	 * @param authnCtxClassRef the authentication context class reference to set
	 */
	public void setAuthenticationContextClassRef(URI authnCtxClassRef) {
		this.authnCtxClassRef = authnCtxClassRef;
	}

	/**
	 * Get the authentication context class reference for this session context (the reference URI).
	 * @return the authentication context class reference
	 */
	public URI getAuthenticationContextClassRef() {
		return authnCtxClassRef;
	}
	
}
