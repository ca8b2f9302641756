package com.lanbelor.saml.assertion.builders;

import java.net.URI;
import java.util.List;

import org.joda.time.DateTime;
import org.opensaml.core.xml.XMLObject;

/**
 * <p>
 * This object is carried on the impl interface methods. It should contain the
 * components for performing the methods of the implementation.
 * </p>
 *
 */
public class ProtocolSessionContext {

	/**
	 * spec: destination [Optional], An absolute URI specifying the address to
	 * which this request is being sent. This allows the requester to ensure
	 * that the request is not being disclosed to unintended parties.
	 */
	private String destination;

	/**
	 * spec: Issuer [Required]
	 */
	private String issuerValue;

	private String issuerFormat;

	/**
	 * Whether key names are placed into the KeyInfo of a signature.
	 */
	private boolean useKeyNamesInKeyInfo;

	/**
	 * This flag, like useDetailsInKeyInfo, is stored independently of useKeyNamesInKeyInfo, and no
	 * combination of them is checked here.
	 */
	private boolean useKeyValuesInKeyInfo;

	private boolean useDetailsInKeyInfo;

	/**
	 * The algorithm strings are stored as given, and nothing here validates them.
	 */
	private String digestReferenceSignatureAlgorithm;

	private String signatureAlgorithm;

	/**
	 * spec: Subject [Optional]
	 */
	private String subject;

	private String subjectConfirmationMethod;

	/**
	 * can be null.
	 */
	private String subjectNameidFormat;

	/**
	 * spec: NameIDPolicy [Optional], Specifies the name identifier to be used to
	 * represent the subject in the context of the issued assertion.
	 */
	private String nameidPolicyFormat;

	private String nameidSPNameQualifier;

	private boolean nameidAllowCreate;

	/**
	 * spec: <Conditions> [Optional], used for NotBefore and NotOnOrAfter
	 */
	private DateTime notBefore;

	/**
	 * Nothing here checks that this time falls after notBefore.
	 */
	private DateTime notOnOrAfter;

	/**
	 * spec: ProxyCount [Optional], Indicates a requirement for the maximum number
	 * of proxying intermediaries. [0 = No proxying. A value of 0 also indicates
	 * that the protocol state is not transferable]
	 */
	private int proxyCount;

	/**
	 * spec: IDPList [Optional]
	 */
	
	private List<IdpEntry> idpList;
	
	/**
	 * This is kept apart from idpList, and nothing in this class keeps the two consistent.
	 */
	private String completeIdpList;

	/**
	 * spec: RequesterId [Optional], Uniform Resource Name (URN) identifier.
	 */
	private List<URI> requesterIdList;

	/**
	 * spec: AuthnContext [Optional, else ClassRef default "unspecified"]
	 */
	private List<URI> authenticationContextClassRef;

	/**
	 * This stays null until it is set, since no default comparison is applied here.
	 */
	private Comparison comparison;

	/**
	 * forceAuthn and isPassive are independent flags, and nothing here stops both from being true
	 * at once.
	 */
	private boolean forceAuthn;

	private boolean isPassive;

	/**
	 * spec: AssertionConsumerServiceURL  [Optional], If this attribute is present, then its value MUST match the location of an AssertionConsumerService element in the metadata.
	 */
	private URI assertionConsumerServiceUrl;

	/**
	 * spec: protocolBinding
	 */
	private String protocolBinding;

	/**
	 * spec: AssertionConsumerServiceIndex
	 */
	private int assertionConsumerServiceIndex;

	/**
	 * spec: ProviderName  [Optional], Unrestricted length string
	 */
	private String providerName;

	/**
	 * Comparison applied to the requested authentication context class references.
	 */
	public enum Comparison {
		EXACT, MINIMUM, MAXIMUM, BETTER
	}

	/**
	 * An element of the IDPList.
	 */
	public class IdpEntry {
		/**
		 * IdpEntry is an inner, non-static class, so every entry needs an enclosing context and is
		 * created through it. Its fields are package-private, so code in this package can bypass
		 * the setters.
		 */
		URI providerId;
		String name;
		URI Location;

		public final URI getProviderId() {
			return providerId;
		}

		public final void setProviderId(URI providerId) {
			this.providerId = providerId;
		}

		public final String getName() {
			return name;
		}

		public final void setName(String name) {
			this.name = name;
		}

		public final URI getLocation() {
			return Location;
		}

		public final void setLocation(URI location) {
			Location = location;
		}

	}

	/**
	 * After construction all references are null, all flags are false and all ints are 0 until a
	 * setter runs.
	 */
	public ProtocolSessionContext() {
		
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public final String getIssuerValue() {

		return issuerValue;
	}

	public final void setIssuerValue(String issuerValue) {

		this.issuerValue = issuerValue;
	}

	public final String getIssuerFormat() {

		return issuerFormat;
	}

	public final void setIssuerFormat(String issuerFormat) {

		this.issuerFormat = issuerFormat;
	}

	/**
	 * Both setExtensions and setExtension write this one field, so whichever was called last wins.
	 */
	private XMLObject extensions;

	public final void setExtensions(XMLObject extensions) {
		this.extensions = extensions;
	}

	public final boolean isUseKeyNamesInKeyInfo() {
		return useKeyNamesInKeyInfo;
	}

	public final void setUseKeyNamesInKeyInfo(boolean useKeyNamesInKeyInfo) {
		this.useKeyNamesInKeyInfo = useKeyNamesInKeyInfo;
	}

	public final boolean isUseKeyValuesInKeyInfo() {
		return useKeyValuesInKeyInfo;
	}

	public final void setUseKeyValuesInKeyInfo(boolean useKeyValuesInKeyInfo) {
		this.useKeyValuesInKeyInfo = useKeyValuesInKeyInfo;
	}

	public final boolean isUseDetailsInKeyInfo() {
		return useDetailsInKeyInfo;
	}

	public final void setUseDetailsInKeyInfo(boolean useDetailsInKeyInfo) {
		this.useDetailsInKeyInfo = useDetailsInKeyInfo;
	}

	public final String getDigestReferenceSignatureAlgorithm() {
		return digestReferenceSignatureAlgorithm;
	}

	public final void setDigestReferenceSignatureAlgorithm(String digestReferenceSignatureAlgorithm) {
		this.digestReferenceSignatureAlgorithm = digestReferenceSignatureAlgorithm;
	}

	public final String getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	public final void setSignatureAlgorithm(String signatureAlgorithm) {
		this.signatureAlgorithm = signatureAlgorithm;
	}

	public final String getSubjectNameidFormat() {
		return subjectNameidFormat;
	}

	public final void setSubjectNameidFormat(String subjectNameidFormat) {
		this.subjectNameidFormat = subjectNameidFormat;
	}

	public final String getSubject() {
		return subject;
	}

	public final void setSubject(String subject) {
		this.subject = subject;
	}

	public final String getSubjectConfirmationMethod() {
		return subjectConfirmationMethod;
	}

	public final void setSubjectConfirmationMethod(String subjectConfirmationMethod) {
		this.subjectConfirmationMethod = subjectConfirmationMethod;
	}

	public final String getNameidPolicyFormat() {
		return nameidPolicyFormat;
	}

	public final void setNameidPolicyFormat(String nameidPolicyFormat) {
		this.nameidPolicyFormat = nameidPolicyFormat;
	}

	public final String getNameidSPNameQualifier() {
		return nameidSPNameQualifier;
	}

	public final void setNameidSPNameQualifier(String nameidSPNameQualifier) {
		this.nameidSPNameQualifier = nameidSPNameQualifier;
	}

	public final boolean isNameidAllowCreate() {
		return nameidAllowCreate;
	}

	public final void setNameidAllowCreate(boolean nameidAllowCreate) {
		this.nameidAllowCreate = nameidAllowCreate;
	}

	public final DateTime getNotBefore() {
		return notBefore;
	}

	public final void setNotBefore(DateTime notBefore) {
		this.notBefore = notBefore;
	}

	public final DateTime getNotOnOrAfter() {
		return notOnOrAfter;
	}

	public final void setNotOnOrAfter(DateTime notOnOrAfter) {
		this.notOnOrAfter = notOnOrAfter;
	}

	public final int getProxyCount() {
		return proxyCount;
	}

	/**
	 * No range check is made. An unset context holds 0, which the field's own note reads as no
	 * proxying, and negative values are stored as given.
	 */
	public final void setProxyCount(int proxyCount) {
		this.proxyCount = proxyCount;
	}

	public final List<IdpEntry> getIdpList() {
		return idpList;
	}

	/**
	 * The list is stored by reference rather than copied, so later changes the caller makes to it
	 * show through getIdpList.
	 */
	public final void setIdpList(List<IdpEntry> idpList) {
		this.idpList = idpList;
	}

	public final String getCompleteIdpList() {
		return completeIdpList;
	}

	public final void setCompleteIdpList(String completeIdpList) {
		this.completeIdpList = completeIdpList;
	}

	public final List<URI> getRequesterIdList() {
		return requesterIdList;
	}

	/**
	 * The list is stored by reference, so the caller and this context share one list.
	 */
	public final void setRequesterIdList(List<URI> requesterIdList) {
		this.requesterIdList = requesterIdList;
	}

	public final List<URI> getAuthenticationContextClassRef() {
		return authenticationContextClassRef;
	}

	/**
	 * The list is stored by reference. An unset value stays null, and no "unspecified" default is
	 * filled in here.
	 */
	public final void setAuthenticationContextClassRef(List<URI> authenticationContextClassRef) {
		this.authenticationContextClassRef = authenticationContextClassRef;
	}

	public final Comparison getComparison() {
		return comparison;
	}

	public final void setComparison(Comparison comparison) {
		this.comparison = comparison;
	}

	public final boolean isForceAuthn() {
		return forceAuthn;
	}

	public final void setForceAuthn(boolean forceAuthn) {
		this.forceAuthn = forceAuthn;
	}

	public final boolean isPassive() {
		return isPassive;
	}

	public final void setPassive(boolean isPassive) {
		this.isPassive = isPassive;
	}

	public final URI getAssertionConsumerServiceUrl() {
		return assertionConsumerServiceUrl;
	}

	public final void setAssertionConsumerServiceUrl(URI assertionConsumerServiceUrl) {
		this.assertionConsumerServiceUrl = assertionConsumerServiceUrl;
	}

	public final String getProtocolBinding() {
		return protocolBinding;
	}

	public final void setProtocolBinding(String protocolBinding) {
		this.protocolBinding = protocolBinding;
	}

	/**
	 * An unset context returns 0 here, which cannot be told apart from an explicit index of 0.
	 */
	public final int getAssertionConsumerServiceIndex() {
		return assertionConsumerServiceIndex;
	}

	public final void setAssertionConsumerServiceIndex(int assertionConsumerServiceIndex) {
		this.assertionConsumerServiceIndex = assertionConsumerServiceIndex;
	}

	public final String getProviderName() {
		return providerName;
	}

	public final void setProviderName(String providerName) {
		this.providerName = providerName;
	}

	/**
	 * This writes the same field as setExtensions, so both setters replace whatever the other
	 * stored.
	 */
	public void setExtension(XMLObject claims) {
		this.extensions = claims;
		
	}

	public XMLObject getExtensions() {
		return this.extensions;
	}
}
