package com.lanbelor.saml.assertion.builders;

import com.lanbelor.saml.assertion.builders.attributes.Attribute;

import java.net.URI;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.w3c.dom.Document;

/**
 * This is the bean exposed to the users to hold all the information about a
 * 
 * SAML object (i.e. ACS string)
 * 
 * 
 */
public class SessionContext
{

	/**
	 * Every field starts at the Java default (null, false or 0) except audienceRestrictionList.
	 * Only setAuthInstant checks its argument; all other setters store what they are given.
	 */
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
	 * Null until setAttributeList is called. The caller's list is held by reference, so later
	 * changes to it show through getAttributesList.
	 */
	private LinkedList<Attribute> attributeList;

	/**
	 * Only ever holds a UTC value, or null before setAuthInstant succeeds.
	 */
	private DateTime authInstant;

	private String issuer;

	private String issuerNameQualifier;

	private String issuerSPNameQualifier;

	private String issuerFormat;

	private PrivateKey privateKey;

	private List<X509Certificate> certificates;

	private URI authnCtxClassRef;

	/**
	 * Created with the object and never replaced, since it has no setter. Callers fill it through
	 * getAudienceRestrictionList, which thus never returns null.
	 */
	private final LinkedList<String> audienceRestrictionList = new LinkedList<String>();

	private DateTime notBefore;

	private DateTime notOnOrAfter;

	private String subjectConfirmation;

	private String issuerSpProvidedId;

	private String signatureAlgorithm;

	private String delegationConfirmationMethod;

	private DateTime delegationInstant;

	private String delegationNameIdFormat;

	private String delegationNameID;

	/**
	 * These KeyInfo flags, like the one-time-use flag, default to false until set.
	 */
	private boolean useKeyNamesInKeyInfo;

	private boolean useKeyValuesInKeyInfo;

	private boolean useDetailsInKeyInfo;

	private String inResponseTo;

	private DateTime subjectConfirmationData_NotOnOrAfter;

	private String subjectConfirmationData_recipient;

	private boolean onetimeuse;

	/**
	 * Null until setPolicies is called; held by reference like the other list fields except
	 * audienceRestrictionList.
	 */
	private LinkedList<Document> policies_list;

	private boolean proxyRestriction;

	/**
	 * Defaults to 0 and is not tied to proxyRestriction in this class; the two are set separately.
	 */
	private int proxyRestrictionCount;

	private String policyQueryDestination;

	private List<PolicyId> policyIds;

	private List<PolicySetId> policySetIds;

	private String referenceDigestAlgorithm;

	/**
	 * 
	 * @param value
	 *            true if the key in the key info should include additional info
	 */
	public void setUseDetailsInKeyInfo(boolean value)
	{
		useDetailsInKeyInfo = value;
	}

	public boolean isUseDetailsInKeyInfo()
	{
		return useDetailsInKeyInfo;
	}

	/**
	 * 
	 * @param value
	 *            true if the oneTimeUse condition should be added to the
	 *            assertion. False is the condition should not be added.
	 */
	public void setOneTimeUse(boolean value)
	{
		onetimeuse = value;
	}

	public boolean isOneTimeUse()
	{
		return onetimeuse;
	}

	/**
	 * 
	 * @param value
	 *            it specifies if the the public key included in the signature
	 *            should be the key identified/represented by the name
	 */
	public void setUseKeyNamesInKeyInfo(boolean value)
	{
		useKeyNamesInKeyInfo = value;
	}

	public boolean isUseKeyNamesInKeyInfo()
	{
		return useKeyNamesInKeyInfo;
	}

	/**
	 * 
	 * @param value
	 *            it specifies if the actual key value or just the identifier
	 *            should be included in the KeyInfo element.
	 */
	public void setUseKeyValuesInKeyInfo(boolean value)
	{
		useKeyValuesInKeyInfo = value;
	}

	public boolean isUseKeyValuesInKeyInfo()
	{
		return useKeyValuesInKeyInfo;
	}

	/**
	 * 
	 * @param notBefore
	 *            a notBefore time or null if none
	 */
	public void setNotBefore(DateTime notBefore)
	{
		// No UTC check here, unlike setAuthInstant; the DateTime is kept in whatever zone it
		// carries.
		this.notBefore = notBefore;
	}

	/**
	 * 
	 * @return a notBefore time or null if none
	 */
	public DateTime getNotBefore()
	{
		return notBefore;
	}

	/**
	 * 
	 * @return a notOnOrAfter time or null if none
	 */
	public DateTime getNotOnOrAfter()
	{
		return notOnOrAfter;
	}

	/**
	 * 
	 * @param notOnOrAfter
	 *            a notOnOrAfter time or null if none
	 */
	public void setNotOnOrAfter(DateTime notOnOrAfter)
	{
		// Also kept in its own zone. Nothing checks that it falls after notBefore.
		this.notOnOrAfter = notOnOrAfter;
	}

	/**
	 * This method returns the audience restriction list.
	 * 
	 * The actual List instance is returned. This way we allows other classes to
	 * modify the values.
	 * 
	 * @return the audienceRestrictionList
	 */
	public LinkedList<String> getAudienceRestrictionList()
	{

		return audienceRestrictionList;
	}

	/**
	 * 
	 * @return the subject
	 */
	public String getSubject()
	{
		return subject;
	}

	/**
	 * 
	 * @return the subjectNameQualifier
	 */
	public URI getSubjectNameQualifier()
	{
		return subjectNameQualifier;
	}

	/**
	 * 
	 * @return the spSubjectNameQualifier
	 */
	public URI getSPSubjectNameQualifier()
	{
		// Counterpart of setContextSpSubjectNameQualifier; the getter and setter names differ.
		return spSubjectNameQualifier;
	}

	/**
	 * 
	 * @return the subjectFormat
	 */
	public URI getSubjectFormat()
	{
		return subjectFormat;
	}

	/**
	 * 
	 * @return the subjectSPProvidedID
	 */
	public String getSubjectSPProvidedID()
	{
		return subjectSPProvidedID;
	}

	/**
	 * 
	 * @return the authMethod
	 */
	public URI getAuthMethod()
	{
		// Returns the field set by setAuthnMethod.
		return authnMethod;
	}

	/**
	 * 
	 * @return the authnInstant
	 */
	public DateTime getAuthnInstant()
	{
		// Set through setAuthInstant, which only accepts UTC values.
		return authInstant;
	}

	/**
	 * 
	 * @return the sessionIndex
	 */
	public String getSessionIndex()
	{
		return sessionIndex;
	}

	/**
	 * 
	 * @return the sourceSite
	 */
	public String getSourceSite()
	{
		return sourceSite;
	}

	/**
	 * 
	 * @return the destinationSite
	 */
	public String getDestinationSite()
	{
		return destinationSite;
	}

	/**
	 * 
	 * @return the subjectDNS
	 */
	public String getSubjectDNS()
	{
		return subjectDNS;
	}

	/**
	 * 
	 * @return the subjectIP
	 */
	public String getSubjectIP()
	{
		return subjectIP;
	}

	/**
	 * 
	 * @return the attributeList
	 */
	public LinkedList<Attribute> getAttributesList()
	{
		// Returns the held list itself, or null if setAttributeList was never called. Pairs with
		// setAttributeList despite the plural name.
		return attributeList;
	}

	/**
	 * 
	 * @param subject
	 *            the subject to set
	 */
	public final void setSubject(String subject)
	{
		// This and the other subject and session setters are final, so subclasses cannot override
		// them. The issuer, key and signing setters are not final.
		this.subject = subject;
	}

	/**
	 * 
	 * @param subjectNameQualifier
	 *            the subjectNameQualifier to set
	 */
	public final void setSubjectNameQualifier(URI subjectNameQualifier)
	{
		this.subjectNameQualifier = subjectNameQualifier;
	}

	/**
	 * 
	 * @param spSubjectNameQualifier
	 *            the NameQualifier to set
	 */
	public final void setContextSpSubjectNameQualifier(URI spSubjectNameQualifier)
	{
		this.spSubjectNameQualifier = spSubjectNameQualifier;
	}

	/**
	 * 
	 * @param subjectFormat
	 *            the subjectFormat to set
	 */
	public final void setSubjectFormat(URI subjectFormat)
	{
		this.subjectFormat = subjectFormat;
	}

	/**
	 * 
	 * @param subjectSPProvidedID
	 *            the subjectSPProvidedID to set
	 */
	public final void setSubjectSPProvidedID(String subjectSPProvidedID)
	{
		this.subjectSPProvidedID = subjectSPProvidedID;
	}

	/**
	 * 
	 * @param authnMethod
	 *            the authnMethod to set
	 */
	public final void setAuthnMethod(URI authnMethod)
	{
		this.authnMethod = authnMethod;
	}

	/**
	 * 
	 * @param sessionIndex
	 *            the sessionIndex to set
	 */
	public final void setSessionIndex(String sessionIndex)
	{
		this.sessionIndex = sessionIndex;
	}

	/**
	 * 
	 * @param sourceSite
	 *            the sourceSite to set
	 */
	public final void setSourceSite(String sourceSite)
	{
		this.sourceSite = sourceSite;
	}

	/**
	 * 
	 * @param destinationSite
	 *            the destinationSite to set
	 */
	public final void setDestinationSite(String destinationSite)
	{
		this.destinationSite = destinationSite;
	}

	/**
	 * 
	 * @param subjectDNS
	 *            the subjectDNS to set
	 */
	public final void setSubjectDNS(String subjectDNS)
	{
		this.subjectDNS = subjectDNS;
	}

	/**
	 * 
	 * @param subjectIP
	 *            the subjectIP to set
	 */
	public final void setSubjectIP(String subjectIP)
	{
		this.subjectIP = subjectIP;
	}

	/**
	 * 
	 * @param attributeList
	 *            the attributeList to set
	 */
	public final void setAttributeList(LinkedList<Attribute> attributeList)
	{
		this.attributeList = attributeList;
	}

	/**
	 * 
	 * @param authInstant
	 *            the authnInstant to set
	 * @throws GeneralSAMLException
	 *             if the instant is not in UTC
	 */
	public final void setAuthInstant(DateTime authInstant) throws GeneralSAMLException
	{
		// A null instant fails here with NullPointerException before the zone check, leaving the
		// old value.
		DateTimeZone timeZone = authInstant.getZone();
		// The zone must equal DateTimeZone.UTC exactly. The same moment written at +01:00, e.g.
		// 11:00+01:00 for 10:00Z, is rejected rather than converted, and the previous value stays.
		if (timeZone.equals(DateTimeZone.UTC))
		{
			this.authInstant = authInstant;
		}
		else
		{
			throw new GeneralSAMLException("The authentication instant is not in UTC");
		}
	}

	/**
	 * @return the SAML issuer
	 */
	public String getIssuerValue()
	{
		return issuer;
	}

	/**
	 * @param issuer
	 *            the SAML issuer to set
	 */
	public void setIssuerValue(String issuer)
	{
		this.issuer = issuer;
	}

	/**
	 * @return the issuerNameQualifier
	 */
	public String getIssuerNameQualifier()
	{
		return issuerNameQualifier;
	}

	/**
	 * 
	 * @param nameQualifier
	 *            the Issuer NameQualifier to set
	 */
	public void setIssuerNameQualifier(String nameQualifier)
	{
		this.issuerNameQualifier = nameQualifier;
	}

	/**
	 * 
	 * @return the issuerSPNameQualifier
	 */
	public String getIssuerSPNameQualifier()
	{
		return issuerSPNameQualifier;
	}

	/**
	 * 
	 * @param issuerSPNameQualifier
	 *            the issuerSPNameQualifier to set
	 */
	public void setIssuerSPNameQualifier(String issuerSPNameQualifier)
	{
		this.issuerSPNameQualifier = issuerSPNameQualifier;
	}

	/**
	 * 
	 * @return the issuerFormat
	 */
	public String getIssuerFormat()
	{
		return issuerFormat;
	}

	/**
	 * 
	 * @param issuerFormat
	 *            the issuerFormat to set
	 */
	public void setIssuerFormat(String issuerFormat)
	{
		this.issuerFormat = issuerFormat;
	}

	/**
	 * 
	 * @return the key to sign the SAML object
	 */
	public PrivateKey getPrivateKey()
	{
		return privateKey;
	}

	/**
	 * 
	 * @param key
	 *            the private key
	 */
	public void setPrivateKey(PrivateKey key)
	{
		// Held as given; null is accepted and clears any earlier key.
		this.privateKey = key;
	}

	/**
	 * 
	 * @return the certificate to sign the SAML object
	 */
	public List<X509Certificate> getCertificates()
	{
		// Returns the held list itself, or null if neither setCertificates nor setCertificate was
		// called.
		return this.certificates;
	}

	/**
	 * 
	 * @param certificates
	 *            the certificates to set
	 */
	public void setCertificates(List<X509Certificate> certificates)
	{
		// Stored by reference. A null or empty list is accepted here without complaint.
		this.certificates = certificates;
	}

	/**
	 * 
	 * @param certificate
	 *            the certificate to set
	 */
	public void setCertificate(X509Certificate certificate)
	{
		// Always builds a new list, so any earlier certificate list is replaced rather than
		// appended to.
		LinkedList<X509Certificate> li = new LinkedList<X509Certificate>();
		// A null certificate gives a one-element list holding null, not an empty list.
		li.add(certificate);
		setCertificates(li);
	}

	/**
	 * This sets the authentication context class reference.
	 * 
	 * @param authnCtxClassRef
	 *            as a URI indicating the authentication method.
	 */
	public void setAuthenticationContextClassRef(URI authnCtxClassRef)
	{
		this.authnCtxClassRef = authnCtxClassRef;
	}

	/**
	 * This gets the authentication context class reference.
	 * 
	 * @return the authnCtxClassRef
	 */
	public URI getAuthenticationContextClassRef()
	{
		return authnCtxClassRef;
	}

	/**
	 * This method sets the subject confirmation method
	 * 
	 * @param method
	 *            as a String URI indicating the subjectConfirmation method.
	 */
	public void setSubjectConfirmationMethod(String method)
	{
		this.subjectConfirmation = method;
	}

	/**
	 * This method gets the subject confirmation method
	 * 
	 * @return the subjectConfirmation method as a String
	 */
	public String getSubjectConfirmationMethod()
	{
		// Pairs with setSubjectConfirmationMethod; the field is subjectConfirmation.
		return subjectConfirmation;
	}

	/**
	 * 
	 * @return the issuerSpProvidedId
	 */
	public String getIssuerSPProvidedId()
	{
		return issuerSpProvidedId;
	}

	/**
	 * 
	 * @param issuerProvidedId
	 *            the issuerSpProvidedId to set
	 */
	public void setIssuerSPProvidedId(String issuerProvidedId)
	{
		this.issuerSpProvidedId = issuerProvidedId;
	}

	/**
	 * This method sets the digest reference signature algorithm
	 * 
	 * @param alg
	 *            the digest reference signature algorithm algorithm
	 */
	public void setDigestReferenceAlgorithm(String alg)
	{
		this.referenceDigestAlgorithm = alg;
	}

	/**
	 * This method gets the digest reference signature algorithm
	 * 
	 * @return the digest reference signature algorithm
	 */
	public String getDigestReferenceSignatureAlgorithm()
	{
		// Returns the value of setDigestReferenceAlgorithm; the getter name adds "Signature".
		return referenceDigestAlgorithm;
	}

	/**
	 * This method sets the signatures algorithm
	 * 
	 * @param signatureAlgorithm
	 *            the signature algorithm
	 */
	public void setSignatureAlgorithm(String signatureAlgorithm)
	{
		this.signatureAlgorithm = signatureAlgorithm;
	}

	/**
	 * This method gets the signatures algorithm
	 * 
	 * @return the signatures algorithm as a String
	 */
	public String getSignatureAlgorithm()
	{
		return signatureAlgorithm;
	}

	/**
	 * This method sets the delegation subjectConfirmation method
	 * 
	 * @param method
	 *            as a String URI indicating the delegation subjectConfirmation
	 *            method.
	 */
	public void setDelegationConfirmationMethod(String method)
	{
		this.delegationConfirmationMethod = method;
	}

	/**
	 * This method gets the delegation subject confirmation method
	 * 
	 * @return the delegation subjectConfirmation method as a String
	 */
	public String getDelegationConfirmationMethod()
	{
		return delegationConfirmationMethod;
	}

	/**
	 * This methods sets the delegation instant
	 * 
	 * @param delegationInstant
	 *            the delegation instant
	 */
	public void setDelegationInstant(DateTime delegationInstant)
	{
		// Kept in its own zone. No UTC check is made here, unlike setAuthInstant.
		this.delegationInstant = delegationInstant;
	}

	/**
	 * This method gets the delegation instant
	 * 
	 * @return the delegation instant as a DateTime object
	 */
	public DateTime getDelegationInstant()
	{
		return delegationInstant;
	}

	/**
	 * This methods sets the delegation name identifier format
	 * 
	 * @param delegationNameIdFormat
	 *            the delegation name ID format
	 */
	public void setDelegationNameIDFormat(String delegationNameIdFormat)
	{
		this.delegationNameIdFormat = delegationNameIdFormat;
	}

	/**
	 * This method returns the delegation name identifier format
	 * 
	 * @return the delegation name ID format
	 */
	public String getDelegationNameIDFormat()
	{
		return delegationNameIdFormat;
	}

	/**
	 * This methods sets the delegation name Id
	 * 
	 * @param delegationNameID
	 *            the delegation name ID
	 */
	public void setDelegationNameID(String delegationNameID)
	{
		this.delegationNameID = delegationNameID;
	}

	/**
	 * This method returns the delegation name Id value
	 * 
	 * @return the delegation name ID
	 */
	public String getDelegationNameID()
	{
		return delegationNameID;
	}

	/**
	 * This method sets the inResponseTo value of the SubjectConfirmation.
	 * 
	 * @param inResponseTo
	 *            the inResponseTo value
	 */
	public void setSubjectConfirmationData_InResponseTo(String inResponseTo)
	{
		this.inResponseTo = inResponseTo;
	}

	/**
	 * This method return the SubjectConfirmation InResponseTo value.
	 * 
	 * @return the SubjectConfirmation InResponseTo value
	 */
	public String getSubjectConfirmationData_InResponseTo()
	{
		return inResponseTo;
	}

	/**
	 * This method sets the SubjectConfirmation NotOnOrAfter value
	 * 
	 * @param subjectConfirmation_NotOnOrAfter
	 *            the NotOnOrAfter value
	 */
	public void setSubjectConfirmationData_NotOnOrAfter(DateTime subjectConfirmation_NotOnOrAfter)
	{
		// No zone check and no ordering check against notOnOrAfter; the value is stored as given.
		this.subjectConfirmationData_NotOnOrAfter = subjectConfirmation_NotOnOrAfter;
	}

	/**
	 * This method return the SubjectConfirmation NotOnOrAfter value
	 * 
	 * @return the SubjectConfirmation NotOnOrAfter value
	 */
	public DateTime getSubjectConfirmationData_NotOnOrAfter()
	{
		return subjectConfirmationData_NotOnOrAfter;
	}

	/**
	 * This method sets the SubjectConfirmation Recipient value
	 * 
	 * @param recipient
	 *            the SubjectConfirmation Recipient
	 */
	public void setSubjectConfirmationData_Recipient(String recipient)
	{
		this.subjectConfirmationData_recipient = recipient;
	}

	/**
	 * This method return the SubjectConfirmation Recipient value
	 * 
	 * @return the SubjectConfirmation Recipient
	 */
	public String getSubjectConfirmationData_Recipient()
	{
		return subjectConfirmationData_recipient;
	}

	/**
	 * This method set a list of parsed policies.
	 * 
	 * @param polList
	 *            the parsed policies (Documents)
	 */
	public void setPolicies(LinkedList<Document> polList)
	{
		// Held by reference; changes to polList afterwards show through getPolicyList.
		this.policies_list = polList;
	}

	/**
	 * 
	 * @return a List holding the policies (Documents)
	 */
	public LinkedList<Document> getPolicyList()
	{
		return policies_list;
	}

	/**
	 * 
	 * @param b
	 *            true if the AuthZDecisionStatement should have a proxy
	 *            restriction including also a count of 0. False otherwise
	 */
	public void setProxyRestriction(boolean b)
	{
		// Defaults to false. Setting it does not change proxyRestrictionCount.
		this.proxyRestriction = b;
	}

	/**
	 * 
	 * @return true if the AuthZDecisionStatement should have a proxy
	 *         restriction with a count of 0.
	 */
	public boolean getProxyRestriction()
	{
		return proxyRestriction;
	}

	/**
	 * 
	 * @return the proxy restriction count
	 */
	public int getProxyRestrictionCount()
	{
		return this.proxyRestrictionCount;
	}

	/**
	 * @param proxyRestrictionCount
	 *            the proxy restriction count
	 */
	public void setProxyRestrictionCount(int proxyRestrictionCount)
	{
		// No range check: negative values are stored as given.
		this.proxyRestrictionCount = proxyRestrictionCount;
	}

	/**
	 * @param destination
	 *            the policy query destination
	 */
	public void setPolicyQueryDestination(String destination)
	{
		this.policyQueryDestination = destination;
	}

	/**
	 * @return the policyQueryDestination
	 */
	public String getPolicyQueryDestination()
	{
		return policyQueryDestination;
	}

	/**
	 * 
	 * @param policyIds
	 *            the referenced policies
	 * @param policySetIds
	 *            the referenced policy sets
	 */
	public void setPolicyReferences(List<PolicyId> policyIds, List<PolicySetId> policySetIds)
	{
		// Both lists are replaced together. Passing null for one clears it, even if only the other
		// is meant to change.
		this.policyIds = policyIds;
		this.policySetIds = policySetIds;
	}

	/**
	 * @return the policyIds
	 */
	public List<PolicyId> getPolicyReferences()
	{
		return policyIds;
	}

	/**
	 * @return the policySetIds
	 */
	public List<PolicySetId> getPolicySetReferences()
	{
		return policySetIds;
	}
}
