/*
 * Builds a SAML 2.0 Assertion with OpenSAML and signs it into a DOM Element. The full constructor
 * creates the Assertion at once, with a random ID, a UTC issue instant, an Issuer, Conditions and,
 * when any advice list is given, Advice. Statements and the subject are attached later through
 * createAssertionStatement, setSubject and create(). createDOM then builds KeyInfo from the
 * certificate list and a Signature from the first certificate and the private key, marshals the
 * assertion and signs it. Every OpenSAML object comes from the factory held in builderFactory, and
 * create() must run before createDOM() so that statements are inside the marshalled and signed
 * tree.
 */
package com.lanbelor.saml.assertion.builders;

import com.lanbelor.saml.SAML2Utilities;
import com.lanbelor.saml.assertion.builders.nameid.Subject;
import com.lanbelor.saml.assertion.builders.statements.AttributeStatement;
import com.lanbelor.saml.assertion.builders.statements.AuthenticationStatement;
import com.lanbelor.saml.assertion.builders.statements.PolicyStatement;
import com.lanbelor.saml.assertion.builders.statements.SAMLStatement;

import java.net.URI;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.bouncycastle.asn1.ASN1OctetString;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.XMLObjectBuilderFactory;
import org.opensaml.saml.common.SAMLObjectContentReference;
import org.opensaml.saml.common.SAMLVersion;
import org.opensaml.saml.ext.saml2delrestrict.Delegate;
import org.opensaml.saml.ext.saml2delrestrict.DelegationRestrictionType;
import org.opensaml.saml.ext.saml2delrestrict.impl.DelegateBuilder;
import org.opensaml.saml.ext.saml2delrestrict.impl.DelegationRestrictionTypeBuilder;
import org.opensaml.saml.saml2.core.Advice;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.AssertionIDRef;
import org.opensaml.saml.saml2.core.AssertionURIRef;
import org.opensaml.saml.saml2.core.Audience;
import org.opensaml.saml.saml2.core.AudienceRestriction;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.OneTimeUse;
import org.opensaml.saml.saml2.core.ProxyRestriction;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.opensaml.saml.saml2.core.SubjectConfirmationData;
import org.opensaml.saml.saml2.core.impl.AdviceBuilder;
import org.opensaml.saml.saml2.core.impl.AssertionIDRefBuilder;
import org.opensaml.saml.saml2.core.impl.AssertionURIRefBuilder;
import org.opensaml.saml.saml2.core.impl.AudienceBuilder;
import org.opensaml.saml.saml2.core.impl.AudienceRestrictionBuilder;
import org.opensaml.saml.saml2.core.impl.ConditionsBuilder;
import org.opensaml.saml.saml2.core.impl.IssuerBuilder;
import org.opensaml.saml.saml2.core.impl.NameIDBuilder;
import org.opensaml.saml.saml2.core.impl.OneTimeUseBuilder;
import org.opensaml.saml.saml2.core.impl.ProxyRestrictionBuilder;
import org.opensaml.saml.saml2.core.impl.SubjectBuilder;
import org.opensaml.saml.saml2.core.impl.SubjectConfirmationBuilder;
import org.opensaml.saml.saml2.core.impl.SubjectConfirmationDataBuilder;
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
import org.opensaml.xmlsec.signature.impl.ExponentBuilder;
import org.opensaml.xmlsec.signature.impl.KeyInfoBuilder;
import org.opensaml.xmlsec.signature.impl.KeyNameBuilder;
import org.opensaml.xmlsec.signature.impl.KeyValueBuilder;
import org.opensaml.xmlsec.signature.impl.ModulusBuilder;
import org.opensaml.xmlsec.signature.impl.RSAKeyValueBuilder;
import org.opensaml.xmlsec.signature.impl.SignatureBuilder;
import org.opensaml.xmlsec.signature.impl.X509CertificateBuilder;
import org.opensaml.xmlsec.signature.impl.X509DataBuilder;
import org.opensaml.xmlsec.signature.impl.X509IssuerNameBuilder;
import org.opensaml.xmlsec.signature.impl.X509IssuerSerialBuilder;
import org.opensaml.xmlsec.signature.impl.X509SKIBuilder;
import org.opensaml.xmlsec.signature.impl.X509SerialNumberBuilder;
import org.opensaml.xmlsec.signature.impl.X509SubjectNameBuilder;
import org.opensaml.xmlsec.signature.support.ContentReference;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.opensaml.xmlsec.signature.support.Signer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AssertionContextImpl extends AssertionContext {

    /**
     * Selects which statement type createAssertionStatement accepts; only the exact strings
     * AUTHENTICATION, ATTRIBUTE and POLICY are matched, and it must be set before that call
     * because equals is invoked on it.
     */
    private String assertionType;

    private String authMethod;

    protected AuthenticationStatement authStatement;

    protected AttributeStatement attrStatement;

    private Subject subject;

    private final Assertion assertion;

	private String issuerFormat;

	private String issuerNameQualifier;

	private String issuerSPNameQualifier;

	private String issuerSPProvidedID;

	private String issuerValue;

	private final DateTime notBefore;

	private final DateTime notOnOrAfter;

	private final LinkedList<String> audienceRestrictions;

	private final LinkedList<URI> assertionIdReferences;

	private final LinkedList<Assertion> assertionList;

	private final LinkedList<URI> assertionURIRef;

	/**
	 * Private key that signs the assertion; generateSignature pairs it with the public key of the
	 * first certificate in the list.
	 */
	private final PrivateKey key;

	/**
	 * Certificate chain: every entry is described in KeyInfo, but only entry 0 supplies the public
	 * key for the signing credential, so the signing certificate must come first.
	 */
	private final List<X509Certificate> certificate;

	/**
	 * Method written into the single SubjectConfirmation that createSubject adds; it is null in
	 * the two shorter constructors.
	 */
	private final String subjectConfirmationMethod;

	private final String signatureAlgorithm;

	/**
	 * Digest URI applied to each SAMLObjectContentReference in createDOM; when null, the library
	 * default digest is kept.
	 */
	private final String referenceDigestAlgorithm;
	
	/**
	 * The four delegation fields are read only when delegationInstant is non-null, which makes
	 * createConditions emit a DelegationRestriction with one Delegate.
	 */
	private final String delegationConfirmationMethod;

	private final DateTime delegationInstant;

	private final String delegationNameIDFormat;

	private final String delegationNameID;

	/**
	 * The three KeyInfo flags are checked in order: key names win over key values, and X509Data is
	 * used only when both are false; useDetailsInKeyInfo matters only in that last case.
	 */
	private final boolean useKeyNamesInKeyInfo;

	private final boolean useKeyValuesInKeyInfo;

	private final boolean useDetailsInKeyInfo;

	/**
	 * Optional source for SubjectConfirmationData; when null, the SubjectConfirmation is emitted
	 * without data.
	 */
	private final SubjectConfirmationDataAdapter scda;

	private final boolean oneTimeUse;

	private PolicyStatement policyStatement;

	private final boolean proxyRestriction;

	/**
	 * Written as ProxyCount only when proxyRestriction is true; otherwise the value is ignored.
	 */
	private final int proxyRestrictionCount;

	/**
	 * Factory from which every builder is looked up by element name; createConditions also
	 * registers the delegation extension builders on it.
	 */
	private final XMLObjectBuilderFactory builderFactory;

    /**
     * Wraps an already built Assertion instead of creating one: no Issuer, Conditions or Advice is
     * added, and every restriction and delegation field is left null or false, so only signing
     * settings and later statements apply.
     */
    public AssertionContextImpl(PrivateKey key, List<X509Certificate> certificate, boolean useKeyNamesInKeyInfo,
								boolean useKeyValuesInKeyInfo, boolean useDetailsInKeyInfo, String signatureAlgorithm,
								String referenceDigestAlgorithm, Assertion existingAssertion) throws GeneralSAMLException{
    	super();

    	this.key = key;

    	this.useKeyNamesInKeyInfo = useKeyNamesInKeyInfo;
    	this.useKeyValuesInKeyInfo = useKeyValuesInKeyInfo;
    	this.useDetailsInKeyInfo = useDetailsInKeyInfo;
    	this.signatureAlgorithm = signatureAlgorithm;
    	this.referenceDigestAlgorithm = referenceDigestAlgorithm;

    	this.notBefore = null;
    	this.notOnOrAfter = null;
    	this.certificate = certificate;

    	// Kept by reference, so create() and createDOM() change the caller's Assertion object
    	// itself.
    	this.assertion = existingAssertion;

    	this.delegationInstant = null;

    	this.subjectConfirmationMethod = null;

    	this.delegationNameIDFormat = null;

    	this.delegationNameID = null;

    	this.delegationConfirmationMethod = null;

    	this.scda = null;

    	this.proxyRestrictionCount = 0;

    	this.proxyRestriction = false;

    	this.oneTimeUse = false;

    	this.audienceRestrictions = null;

    	this.assertionURIRef = null;

    	this.assertionList = null;

    	this.assertionIdReferences = null;

    	this.builderFactory = this.getOpenSAMLBuilderFactory();
    }

	/**
	 * Stores issuer, signing and validity settings but builds no Assertion, so assertion stays
	 * null in this form; the issuer arguments come in the order value, SP provided ID, name
	 * qualifier, SP name qualifier, format.
	 */
	public AssertionContextImpl(String issuerValue, String issuerspProvidedId, String issuernameQualifier,
								String issuerspNameQualifier, String issuerFormat, PrivateKey key,
								List<X509Certificate> certificate, boolean useKeyNamesInKeyInfo,
								boolean useKeyValuesInKeyInfo, boolean useDetailsInKeyInfo, String signatureAlgorithm,
								String referenceDigestAlgorithm, DateTime notOnOrAfter, DateTime notBefore) throws GeneralSAMLException {
    	super();

    	this.issuerValue = issuerValue;
    	this.issuerSPProvidedID = issuerspProvidedId;
    	this.issuerNameQualifier = issuernameQualifier;
    	this.issuerSPNameQualifier = issuerspNameQualifier;
    	this.issuerFormat = issuerFormat;
    	this.key = key;

    	this.useKeyNamesInKeyInfo = useKeyNamesInKeyInfo;
    	this.useKeyValuesInKeyInfo = useKeyValuesInKeyInfo;
    	this.useDetailsInKeyInfo = useDetailsInKeyInfo;
    	this.signatureAlgorithm = signatureAlgorithm;
    	this.referenceDigestAlgorithm = referenceDigestAlgorithm;

    	this.notOnOrAfter = notOnOrAfter;
    	this.notBefore = notBefore;

    	this.certificate = certificate;

    	this.delegationInstant = null;

    	this.subjectConfirmationMethod = null;

    	this.delegationNameIDFormat = null;

    	this.delegationNameID = null;

    	this.delegationConfirmationMethod = null;

    	this.scda = null;

    	this.proxyRestrictionCount = 0;

    	this.proxyRestriction = false;

    	this.oneTimeUse = false;

    	this.audienceRestrictions = null;

    	this.assertionURIRef = null;

    	this.assertionList = null;

    	this.assertionIdReferences = null;

    	this.assertion = null;

    	this.builderFactory = this.getOpenSAMLBuilderFactory();
    }

    /**
     * Full form, which builds and fills the Assertion. Note its issuer arguments come in a
     * different order from the shorter constructor: name qualifier, SP name qualifier, SP provided
     * ID, value, format.
     */
    public AssertionContextImpl(String issuernameQualifier, String issuerspNameQualifier, String issuerspProvidedId,
                                String issuerValue, String issuerFormat, LinkedList<URI> assertionIdReferences,
                                LinkedList<Assertion> assertionList, LinkedList<URI> assertionURIReference,
                                LinkedList<String> audienceRestrictionList, DateTime notBefore, DateTime notOnOrAfter,
                                String subjectConfirmationMethod, String signatureAlgorithm,
                                String referenceDigestAlgorithm, PrivateKey key, List<X509Certificate> certs,
                                String delegationConfirmationMethod, DateTime delegationInstant, String delegationNameID,
                                String delegationNameIDFormat, boolean useKeyNamesInKeyInfo, boolean useKeyValuesInKeyInfo,
                                boolean useDetailsInKeyInfo, boolean oneTimeUse, boolean proxyRestriction,
                                int proxyRestrictionCount, SubjectConfirmationDataAdapter scdAdapter) throws GeneralSAMLException{
    	super();

    	// The factory is fetched first because the Assertion builder lookup below needs it.
    	this.builderFactory = this.getOpenSAMLBuilderFactory();

    	org.opensaml.saml.saml2.core.impl.AssertionBuilder assertionBuilder = (org.opensaml.saml.saml2.core.impl.AssertionBuilder) this.builderFactory.getBuilder(Assertion.DEFAULT_ELEMENT_NAME);

    	// A null builder means OpenSAML has no Assertion builder registered, so nothing further
    	// can be built.
    	if(assertionBuilder == null){
    		throw new GeneralSAMLException("No builder found for assertion");
    	}

    	this.issuerValue = issuerValue;

    	this.issuerSPProvidedID = issuerspProvidedId;

    	this.issuerNameQualifier = issuernameQualifier;

    	this.issuerSPNameQualifier = issuerspNameQualifier;

    	this.issuerFormat = issuerFormat;
    	this.key = key;

    	this.subjectConfirmationMethod = subjectConfirmationMethod;

    	this.referenceDigestAlgorithm = referenceDigestAlgorithm;


    	this.notBefore = notBefore;
    	this.notOnOrAfter = notOnOrAfter;

    	this.audienceRestrictions = audienceRestrictionList;
    	this.certificate = certs;
    	this.signatureAlgorithm = signatureAlgorithm;

    	this.delegationConfirmationMethod = delegationConfirmationMethod;
    	this.delegationInstant = delegationInstant;
    	this.delegationNameID = delegationNameID;
    	this.delegationNameIDFormat = delegationNameIDFormat;

    	this.assertionIdReferences = assertionIdReferences;

    	this.assertionList = assertionList;

    	this.assertionURIRef = assertionURIReference;

    	this.useKeyNamesInKeyInfo = useKeyNamesInKeyInfo;

    	this.useKeyValuesInKeyInfo = useKeyValuesInKeyInfo;

    	this.useDetailsInKeyInfo = useDetailsInKeyInfo;

    	this.oneTimeUse = oneTimeUse;
    	this.proxyRestriction = proxyRestriction;
    	this.proxyRestrictionCount = proxyRestrictionCount;

    	this.scda = scdAdapter;

    	// The Assertion is built only after every field is assigned, because createIssuer and
    	// createConditions read those fields.
    	assertion = assertionBuilder.buildObject();

    	// Issue instant is the current time converted to UTC, so the serialized value carries a Z
    	// zone rather than the server's local offset.
    	assertion.setIssueInstant(new DateTime().toDateTime(DateTimeZone.UTC));

    	assertion.setVersion(SAMLVersion.VERSION_20);

    	//TODO should we sign the whole document or each assertion object separately?

    	UUID uuid = UUID.randomUUID();

    	// XML ID values must be NCNames, which may not begin with a digit; a random UUID can start
    	// with one, so the underscore prefix keeps the ID valid, e.g. _ followed by the 36 UUID
    	// characters.
    	assertion.setID("_"+uuid.toString());

    	Issuer issuer = createIssuer();

    	if(issuer == null){
    		throw new GeneralSAMLException("Unable to create the Issuer element");
    	}

    	assertion.setIssuer(issuer);

    	Conditions cs = createConditions();

    	if(cs == null){
    		throw new GeneralSAMLException("Unable to creat the Conditions element");
    	}

    	assertion.setConditions(cs);

    	// Advice is added when at least one of the three lists is non-null, which matches the
    	// condition under which createAdvice returns a non-null value.
    	if(this.assertionIdReferences != null || this.assertionList != null || this.assertionURIRef != null){
    		Advice advice = createAdvice();

    		assertion.setAdvice(advice);
    	}
    }

	public Assertion getAssertion(){
    	return this.assertion;
    }

    /**
     * Collects ID references, embedded assertions and URI references into one Advice element, in
     * that order. A list that is non-null but empty still counts as found, so the result is an
     * empty Advice rather than null; null comes back only when all three lists are null. Example:
     * one ID reference and two URIs give an Advice with one AssertionIDRef and two AssertionURIRef
     * children.
     */
    public Advice createAdvice(){
    	AdviceBuilder ab = (AdviceBuilder) this.builderFactory.getBuilder(Advice.DEFAULT_ELEMENT_NAME);

    	Advice advice = ab.buildObject();

    	boolean found = false;

    	if(this.assertionIdReferences != null){
    		AssertionIDRefBuilder aidrb;
    		AssertionIDRef aidref;
    		for(int i=0;i<this.assertionIdReferences.size();i++){
    			aidrb = (AssertionIDRefBuilder) this.builderFactory.getBuilder(AssertionIDRef.DEFAULT_ELEMENT_NAME);

    			aidref = aidrb.buildObject();

    			// The URI is written in its ASCII form, so non-ASCII characters are
    			// percent-encoded before it becomes the reference value.
    			aidref.setAssertionID(this.assertionIdReferences.get(i).toASCIIString());

    			advice.getAssertionIDReferences().add(aidref);
    		}

    		found = true;
    	}

    	if(this.assertionList != null){
    		for(int i=0;i<this.assertionList.size();i++){
    			// Embedded assertions are added as the same objects; OpenSAML sets their parent to
    			// this Advice.
    			advice.getAssertions().add(this.assertionList.get(i));
    		}

    		found = true;
    	}

    	if(this.assertionURIRef != null){
    		AssertionURIRefBuilder aurb;
    		AssertionURIRef aur;

    		for(int i=0;i<this.assertionURIRef.size();i++){
    			aurb = (AssertionURIRefBuilder)this.builderFactory.getBuilder(AssertionURIRef.DEFAULT_ELEMENT_NAME);

    			aur = aurb.buildObject();

    			aur.setAssertionURI(this.assertionURIRef.get(i).toASCIIString());

    			advice.getAssertionURIReferences().add(aur);
    		}

    		found = true;
    	}

    	if(found){
    		return advice;
    	}

    	return null;
    }

    /**
     * Builds Conditions from the stored validity window, plus optional OneTimeUse,
     * ProxyRestriction, one AudienceRestriction and a DelegationRestriction. A null notBefore or
     * notOnOrAfter simply leaves that attribute unset.
     */
    public Conditions createConditions() throws GeneralSAMLException {
    	ConditionsBuilder csb = (ConditionsBuilder) this.builderFactory.getBuilder(Conditions.DEFAULT_ELEMENT_NAME);

    	if(csb == null){
    		throw new GeneralSAMLException("No builder can be found for Conditions");
    	}

        Conditions cs = csb.buildObject();

        if(cs == null){
        	throw new GeneralSAMLException("Unable to build Conditions");
        }

        cs.setNotBefore(this.notBefore);
        cs.setNotOnOrAfter(this.notOnOrAfter);

        // OneTimeUse carries no content; its presence alone marks the assertion for single use.
        if(this.oneTimeUse){
        	OneTimeUseBuilder otub = (OneTimeUseBuilder) this.builderFactory.getBuilder(OneTimeUse.DEFAULT_ELEMENT_NAME);

        	OneTimeUse otu = otub.buildObject();

        	cs.getConditions().add(otu);
        }

        if(this.proxyRestriction){
        	ProxyRestrictionBuilder prb = (ProxyRestrictionBuilder) this.builderFactory.getBuilder(ProxyRestriction.DEFAULT_ELEMENT_NAME);

        	ProxyRestriction pr = prb.buildObject();

        	pr.setProxyCount(this.proxyRestrictionCount);

        	cs.getConditions().add(pr);
        }

        // The audience list must be non-null here because size() is called on it; an empty list
        // adds no AudienceRestriction. All audiences go into one AudienceRestriction, e.g. two
        // URIs give one restriction holding two Audience elements.
        if(this.audienceRestrictions.size() > 0){

        	AudienceRestrictionBuilder arb = (AudienceRestrictionBuilder) this.builderFactory.getBuilder(AudienceRestriction.DEFAULT_ELEMENT_NAME);

        	AudienceRestriction ar = arb.buildObject();

        	for(int i=0;i<this.audienceRestrictions.size();i++){
        		AudienceBuilder ab = (AudienceBuilder) this.builderFactory.getBuilder(Audience.DEFAULT_ELEMENT_NAME);

        		Audience audience = ab.buildObject();

        		audience.setAudienceURI(this.audienceRestrictions.get(i));

        		ar.getAudiences().add(audience);
        	}

        	cs.getAudienceRestrictions().add(ar);
        }

        // A non-null delegation instant is the switch for the whole delegation block; format, name
        // and confirmation method may still be null and are then left unset.
        if(this.delegationInstant != null){
        	// Delegate belongs to the delegation-restriction extension, so its builder is
        	// registered before the lookup below to make sure getBuilder does not return null;
        	// registering again on a later call replaces the entry with an equivalent builder.
        	this.builderFactory.registerBuilder(Delegate.DEFAULT_ELEMENT_NAME, new DelegateBuilder());

        	DelegateBuilder del_builder = (DelegateBuilder) this.builderFactory.getBuilder(Delegate.DEFAULT_ELEMENT_NAME);

        	Delegate delegate = del_builder.buildObject();

        	delegate.setDelegationInstant(this.delegationInstant);

        	NameIDBuilder nid_builder2 = (NameIDBuilder) this.builderFactory.getBuilder(NameID.DEFAULT_ELEMENT_NAME);

        	NameID delegate_nid = nid_builder2.buildObject();

        	delegate_nid.setFormat(this.delegationNameIDFormat);

        	delegate_nid.setValue(this.delegationNameID);

        	delegate.setNameID(delegate_nid);

        	delegate.setConfirmationMethod(this.delegationConfirmationMethod);

        	// Same registration step for the DelegationRestrictionType container that wraps the
        	// Delegate.
        	this.builderFactory.registerBuilder(DelegationRestrictionType.DEFAULT_ELEMENT_NAME, new DelegationRestrictionTypeBuilder());

        	DelegationRestrictionTypeBuilder drtb = (DelegationRestrictionTypeBuilder) this.builderFactory.getBuilder(DelegationRestrictionType.DEFAULT_ELEMENT_NAME);

        	DelegationRestrictionType drt = drtb.buildObject();

        	drt.getDelegates().add(delegate);

        	// The delegation restriction goes into the generic condition list, since Conditions
        	// has no dedicated slot for extension conditions.
        	cs.getConditions().add(drt);
        }

        return cs;
    }

    /**
     * Builds the Issuer from the five issuer fields. Format and the qualifiers may be null and are
     * then omitted, but a null value throws, because an Issuer needs text content. The constructor
     * calls this once, so issuer setters used afterwards do not change the Issuer already on the
     * assertion.
     */
    public Issuer createIssuer() throws GeneralSAMLException{
    	IssuerBuilder ib = (IssuerBuilder) this.builderFactory.getBuilder(Issuer.DEFAULT_ELEMENT_NAME);

    	if(ib == null){
    		throw new GeneralSAMLException("No builder found for Issuer");
    	}

    	Issuer i = ib.buildObject();

    	if(i == null){
    		throw new GeneralSAMLException("Unable to build the issuer object");
    	}

    	i.setFormat(this.issuerFormat);

    	i.setNameQualifier(this.issuerNameQualifier);

    	i.setSPNameQualifier(this.issuerSPNameQualifier);

    	i.setSPProvidedID(this.issuerSPProvidedID);

    	if(this.issuerValue == null){
    		throw new GeneralSAMLException("Issuer value is null");
    	}

    	i.setValue(this.issuerValue);

    	return i;
    }


	/**
	 * Rejects null so that toASCIIString can be called; the URI is stored in its percent-encoded
	 * ASCII form.
	 */
	public void setAuthenticationMethod(URI authMethod) throws GeneralSAMLException{
		if(authMethod == null){
			throw new GeneralSAMLException("No authenticatio method passed. ");
		}

		this.authMethod = authMethod.toASCIIString();
	}

	public void setAssertionType(String assertionType){
		this.assertionType = assertionType;
	}

	public void createSSOToken(){
		throw new IllegalStateException("TO be implemented");
	}

	public boolean isValidStatement(){
		return false;
	}

	/**
	 * Unlike the URI overload, this stores the string as given, null included.
	 */
	public void setAuthenticationMethod(String authMethod){
		this.authMethod = authMethod;
	}

	public String getAuthenticationMethod(){
		return this.authMethod;
	}

	/**
	 * Checks that the statement matches assertionType, stores it and calls its create(). A
	 * mismatch throws ClassCastException naming the actual class; a type string other than the
	 * three known ones stores nothing. The stored statement is attached to the assertion only by a
	 * later create().
	 */
	public void createAssertionStatement(SAMLStatement assertObject)
			throws GeneralSAMLException {
		if(this.assertionType.equals("AUTHENTICATION")){
			// Checking with instanceof first turns a wrong statement into an exception that names
			// the offending class, before the cast below.
			if(assertObject instanceof AuthenticationStatement == false){
				throw new ClassCastException("assertObject is of an unknown type "+assertObject.getClass().getName());
			}

			this.authStatement = (AuthenticationStatement) assertObject;

			this.authStatement.create();
		}
		else if(this.assertionType.equals("ATTRIBUTE")){
			if(assertObject instanceof AttributeStatement == false){
				throw new ClassCastException("assertObject is of an unknown type "+assertObject.getClass().getName());
			}

			this.attrStatement = (AttributeStatement) assertObject;

			this.attrStatement.create();

		}else if(this.assertionType.equals("POLICY")){
			if(assertObject instanceof PolicyStatement == false){
				throw new ClassCastException("assertObject is of an unknown type "+assertObject.getClass().getName());
			}

			this.policyStatement = (PolicyStatement) assertObject;

			this.policyStatement.create();
		}
	}

	public Document getAssertionStatement(){
		return null;
	}

	public void removeAssertionStatement(){

	}

	public Document createAssertionReply(Object assertionRequest){
		return null;
	}

	public Document getAssertionReply(){
		return null;
	}

	public void removeAssertionReply(){

	}

	public void setProtocolBinding(){

	}

	public String getProtocolBinding(){
		return null;
	}

	public void setSubject(Subject subject){
		this.subject = subject;
	}

	/**
	 * Each statement is added only when it was set through createAssertionStatement. Statements
	 * are appended in the order authentication, attribute, policy, and
	 * the policy statement goes into the generic statement list.
	 */
	public void create() throws GeneralSAMLException {
		/*
		 * The subject element is optional; it is only added when a subject was set.
		 */
		org.opensaml.saml.saml2.core.Subject samlSubject = this.createSubject();

		// A null result means setSubject was never called; the assertion is then left without a
		// Subject.
		if(samlSubject != null){
			this.assertion.setSubject(samlSubject);
		}

		if(this.authStatement != null){
			// The statement object must already have run its own create(), done in
			// createAssertionStatement, before its SAML form is fetched here.
			this.assertion.getAuthnStatements().add(this.authStatement.getSAMLAuthenticationStatement());
		}

		if(this.attrStatement != null){
			this.assertion.getAttributeStatements().add(this.attrStatement.getSAMLAttributeStatement());
		}

		if(this.policyStatement != null){
			this.assertion.getStatements().add(this.policyStatement.getSAMLPolicyStatement());
		}
	}

	/**
	 * Builds a Subject holding a NameID and exactly one SubjectConfirmation.
	 * SubjectConfirmationData is attached only when an adapter was supplied, and within it only
	 * the non-null adapter values are copied.
	 */
	private org.opensaml.saml.saml2.core.Subject createSubject() throws GeneralSAMLException{
		if(this.subject == null){
			return null;
		}
		SubjectConfirmation sc;

		SubjectBuilder sb = (SubjectBuilder) this.builderFactory.getBuilder(org.opensaml.saml.saml2.core.Subject.DEFAULT_ELEMENT_NAME);

		if(sb == null){
			throw new GeneralSAMLException("No builder found for Subject");
		}

		org.opensaml.saml.saml2.core.Subject s = sb.buildObject();

		if(s == null){
			throw new GeneralSAMLException("Unable to build the object Subject");
		}

		s.setNameID(this.createNameID());

		SubjectConfirmationBuilder scb = (SubjectConfirmationBuilder) this.builderFactory.getBuilder(SubjectConfirmation.DEFAULT_ELEMENT_NAME);

		sc = scb.buildObject();

		sc.setMethod(this.subjectConfirmationMethod);

		if(this.scda != null){
			SubjectConfirmationDataBuilder scdb = (SubjectConfirmationDataBuilder) this.builderFactory.getBuilder(SubjectConfirmationData.DEFAULT_ELEMENT_NAME);

			SubjectConfirmationData scd = scdb.buildObject();

			// The data object is attached before it is filled; because it is the same object, the
			// setters below still show up in the confirmation.
			sc.setSubjectConfirmationData(scd);

			if(this.scda.getInResponseTo() != null){
				scd.setInResponseTo(this.scda.getInResponseTo());
			}

			if(this.scda.getNotOnOrAfter() != null){
				scd.setNotOnOrAfter(this.scda.getNotOnOrAfter());
			}

			if(this.scda.getRecipient() != null){
				scd.setRecipient(this.scda.getRecipient());
			}
		}

		s.getSubjectConfirmations().add(sc);

		return s;
	}



	/**
	 * Builds the NameID from the stored Subject, and only when setUseRemoteResolver() returns
	 * false. Format, SP name qualifier and SP provided ID are optional, but a null subject name
	 * throws. The subject field must be set before this is called, since it is dereferenced
	 * without a null check.
	 */
	public NameID createNameID() throws GeneralSAMLException{
		NameID n = null;

		if(subject.setUseRemoteResolver() == false){
			NameIDBuilder nb = (NameIDBuilder) this.builderFactory.getBuilder(NameID.DEFAULT_ELEMENT_NAME);

			if(nb == null){
				throw new GeneralSAMLException("No builder can be found for NameID");
			}

			n = nb.buildObject();

			if(n == null){
				throw new GeneralSAMLException("No nameid builder found");
			}

			if(subject.getFormat() != null){
				// The format URI is written in ASCII form, e.g. a URN stays unchanged while
				// non-ASCII characters would be percent-encoded.
				n.setFormat(subject.getFormat().toASCIIString());
			}

			if(subject.getSPSubjectNameQualifier() != null){
				n.setSPNameQualifier(subject.getSPSubjectNameQualifier().toASCIIString());
			}

			if(subject.getSPProvidedID() != null){
				n.setSPProvidedID(subject.getSPProvidedID());
			}

			if(subject.getSubjectName() == null){
				throw new GeneralSAMLException("No subject has been passed");
			}

			n.setValue(subject.getSubjectName());

			return n;
		}
		else{
			throw new GeneralSAMLException("Remote lookup of NameIDs has not been implemented yet!");
		}
	}

	public final String getIssuerFormat() {
		return this.issuerFormat;
	}

	/**
	 * Changes only what a later createIssuer call sees; an Issuer already attached to the
	 * assertion keeps its old format. The other issuer setters below work the same way.
	 */
	public final void setIssuerFormat(String issuerFormat) {
		this.issuerFormat = issuerFormat;
	}

	public final String getIssuerNameQualifier() {
		return this.issuerNameQualifier;
	}

	public final void setIssuerNameQualifier(
			String issuerNameQualifier) {
		this.issuerNameQualifier = issuerNameQualifier;
	}

	public final String getIssuerSPNameQualifier() {
		return this.issuerSPNameQualifier;
	}

	public final void setIssuerSPNameQualifier(
			String issuerSPNameQualifier) {
		this.issuerSPNameQualifier = issuerSPNameQualifier;
	}

	public final String getAssertionIssuerSPProvidedID() {
		return this.issuerSPProvidedID;
	}

	public final void setAssertionIssuerSPProvidedID(String issuerSPProvidedID) {
		this.issuerSPProvidedID = issuerSPProvidedID;
	}

	public final String getIssuerValue() {
		return this.issuerValue;
	}

	public final void setIssuerValue(String issuerValue) {
		this.issuerValue = issuerValue;
	}

	/**
	 * Signs the assertion and returns its DOM: KeyInfo from all certificates, a Signature from the
	 * first one and the key, attached to the assertion, then marshalled and signed. The assertion
	 * must be complete before this call, because later changes are not in the signed Element. An
	 * empty or null certificate list fails inside generateKeyInfo before the get(0) below.
	 */
	public Element createDOM() throws GeneralSAMLException{

		KeyInfo ki = this.generateKeyInfo(this.certificate);

		Signature signature = this.generateSignature(ki, this.certificate.get(0), this.key);

		// setSignature on a signable SAML object registers a SAMLObjectContentReference for it,
		// which is why the digest loop below has to run after this line.
		this.assertion.setSignature(signature);

		if(this.referenceDigestAlgorithm != null){
			// Only SAMLObjectContentReference entries can take a digest algorithm, so any other
			// reference type keeps its own setting.
			for(ContentReference cr : signature.getContentReferences()){
				if(cr instanceof SAMLObjectContentReference){
					((SAMLObjectContentReference) cr).setDigestAlgorithm(this.referenceDigestAlgorithm);
				}
			}
		}

		try {
			// this.assertion is typed as Assertion, so the Assertion overload of signAndConvert is
			// chosen; the SignatureException from signing is wrapped so callers handle a single
			// exception type.
			return this.signAndConvert(this.assertion, signature);
		}
		catch(SignatureException se) {
			throw new GeneralSAMLException(se);
		}
	}

	/**
	 * Describes the certificates in one of three forms chosen by the flags: one KeyName per
	 * certificate, one RSA KeyValue per certificate, or a single X509Data holding every
	 * certificate and, optionally, issuer serial, subject key identifier and subject name. Input
	 * order is kept in each form.
	 */
	public KeyInfo generateKeyInfo(List<X509Certificate> cert) throws GeneralSAMLException{
		if(cert == null || cert.size() == 0){
			throw new NoCertificatePassedException("No certificate was passed");
		}

		KeyInfoBuilder keyInfoBuilder = (KeyInfoBuilder) this.builderFactory.getBuilder(KeyInfo.DEFAULT_ELEMENT_NAME);
		if(keyInfoBuilder == null) {
			throw new GeneralSAMLException("No KeyInfo builder. Did you run the opensaml bootstrap?");
		}

		KeyInfo keyInfo = keyInfoBuilder.buildObject();

		X509Certificate tempCert;

		//No need to check if the certificateList is null
		int certListSize = cert.size();

		if(this.useKeyNamesInKeyInfo){
			KeyName kn;

			KeyNameBuilder knb = (KeyNameBuilder) this.builderFactory.getBuilder(KeyName.DEFAULT_ELEMENT_NAME);

			for(int i=0;i<certListSize;i++){
				// The subject DN string in the certificate's own formatting is used as the key
				// name, e.g. CN=host,O=org.
				String name = cert.get(i).getSubjectDN().getName();

				kn = knb.buildObject();

				kn.setValue(name);

				keyInfo.getKeyNames().add(kn);
			}
		}
		else{
			if(this.useKeyValuesInKeyInfo){
				KeyValue keyValue;
				KeyValueBuilder knb = (KeyValueBuilder) this.builderFactory.getBuilder(KeyValue.DEFAULT_ELEMENT_NAME);

				RSAKeyValue rsakv;
				RSAKeyValueBuilder rsakvb = (RSAKeyValueBuilder) this.builderFactory.getBuilder(RSAKeyValue.DEFAULT_ELEMENT_NAME);

				Modulus m;
				ModulusBuilder mb = (ModulusBuilder) this.builderFactory.getBuilder(Modulus.DEFAULT_ELEMENT_NAME);
				Exponent e;
				ExponentBuilder eb = (ExponentBuilder) this.builderFactory.getBuilder(Exponent.DEFAULT_ELEMENT_NAME);
				RSAPublicKey publicKey;

				for(int i=0;i<certListSize;i++){
					// Only RSA keys can go into RSAKeyValue; a certificate with another key type
					// makes this cast throw ClassCastException.
					publicKey = (RSAPublicKey) cert.get(i).getPublicKey();

					keyValue = knb.buildObject();

					rsakv = rsakvb.buildObject();

					m = mb.buildObject();

					e = eb.buildObject();

					// Modulus and exponent are set from BigInteger values, which OpenSAML encodes
					// as base64 of the big-endian bytes.
					m.setValueBigInt(publicKey.getModulus());

					e.setValueBigInt(publicKey.getPublicExponent());

					rsakv.setModulus(m);

					rsakv.setExponent(e);

					keyValue.setRSAKeyValue(rsakv);

					keyInfo.getKeyValues().add(keyValue);
				}
			}
			else{

				// A single X509Data is shared by every certificate, so all their elements collect
				// in one container, grouped by kind rather than by certificate.
				X509DataBuilder x509databuilder4sign = (X509DataBuilder) this.builderFactory.getBuilder(X509Data.DEFAULT_ELEMENT_NAME);

				X509Data x509Data4sign = x509databuilder4sign.buildObject();

				final X509CertificateBuilder x509CertificateBuilder4sign = (X509CertificateBuilder) this.builderFactory.getBuilder(org.opensaml.xmlsec.signature.X509Certificate.DEFAULT_ELEMENT_NAME);

				final X509IssuerSerialBuilder x509IssuerSerialBuilder    = (X509IssuerSerialBuilder)    this.builderFactory.getBuilder(X509IssuerSerial.DEFAULT_ELEMENT_NAME);

				final X509IssuerNameBuilder x509IssuerNameBuilder        = (X509IssuerNameBuilder)      this.builderFactory.getBuilder(X509IssuerName.DEFAULT_ELEMENT_NAME);

				final X509SerialNumberBuilder x509SerialNumberBuilder    = (X509SerialNumberBuilder)    this.builderFactory.getBuilder(X509SerialNumber.DEFAULT_ELEMENT_NAME);

				final X509SKIBuilder x509skiBuilder                = (X509SKIBuilder)         this.builderFactory.getBuilder(X509SKI.DEFAULT_ELEMENT_NAME);

				final X509SubjectNameBuilder x509SubjectNameBuilder      = (X509SubjectNameBuilder)     this.builderFactory.getBuilder(X509SubjectName.DEFAULT_ELEMENT_NAME);

				for(int i=0;i<certListSize;i++){
					tempCert = cert.get(i);

					if(this.useDetailsInKeyInfo){
						final X509IssuerSerial issuerSerial = x509IssuerSerialBuilder.buildObject();

						final X509IssuerName issuerName = x509IssuerNameBuilder.buildObject();

						issuerName.setValue(tempCert.getIssuerDN().getName());

						final X509SerialNumber serialNumber = x509SerialNumberBuilder.buildObject();

						serialNumber.setValue(tempCert.getSerialNumber());

						issuerSerial.setX509IssuerName(issuerName);

						issuerSerial.setX509SerialNumber(serialNumber);

						x509Data4sign.getX509IssuerSerials().add(issuerSerial);

						// 2.5.29.14 is the Subject Key Identifier extension
						byte[] skiExt = tempCert.getExtensionValue("2.5.29.14");

						// Certificates without this extension simply get no X509SKI entry; the
						// other detail elements are still added.
						if(skiExt != null){
							byte[] skiEn = ASN1OctetString.getInstance(ASN1OctetString.getInstance(skiExt).getOctets()).getOctets();

							final X509SKI x509ski = x509skiBuilder.buildObject();

							x509ski.setValue(Base64.getEncoder().encodeToString(skiEn));

							x509Data4sign.getX509SKIs().add(x509ski);
						}

						final X509SubjectName x509SubjectName = x509SubjectNameBuilder.buildObject();

						x509SubjectName.setValue(tempCert.getSubjectDN().getName());

						x509Data4sign.getX509SubjectNames().add(x509SubjectName);
					}

					final org.opensaml.xmlsec.signature.X509Certificate certXMLAssertion4sign = x509CertificateBuilder4sign.buildObject();

					try {
						// The full DER encoding is base64-encoded as the element text, so a
						// relying party can rebuild the certificate from it.
						certXMLAssertion4sign.setValue(Base64.getEncoder().encodeToString(tempCert.getEncoded()));
					}
					catch(CertificateEncodingException encodingException) {
						encodingException.printStackTrace();
						throw new GeneralSAMLException("Unable to encode the server's certificate: "+encodingException.getMessage(), encodingException);
					}

					x509Data4sign.getX509Certificates().add(certXMLAssertion4sign);
				}

				keyInfo.getX509Datas().add(x509Data4sign);
			}
		}

		return keyInfo;
	}

	/**
	 * Creates an unsigned Signature bound to the KeyInfo, a credential pairing the certificate's
	 * public key with the private key, exclusive canonicalization and the stored signature
	 * algorithm. Any null argument throws IllegalArgumentException, and a missing algorithm throws
	 * only after the other settings are applied. The actual signing happens later in
	 * signAndConvert.
	 */
	public Signature generateSignature(KeyInfo keyInfo, X509Certificate cert, PrivateKey pvt)
			throws GeneralSAMLException {
		if(keyInfo == null || cert == null || pvt == null ){
			throw new IllegalArgumentException("Not valid keyInfo passed");
		}

		SignatureBuilder signatureBuilder = (SignatureBuilder) this.builderFactory.getBuilder(Signature.DEFAULT_ELEMENT_NAME);

		Signature assertionSignature = signatureBuilder.buildObject();

		assertionSignature.setKeyInfo(keyInfo);

		if(this.referenceDigestAlgorithm != null){
			BasicSignatureSigningConfiguration config = DefaultSecurityConfigurationBootstrap.buildDefaultSignatureSigningConfiguration();

			/*
			 * Ex: http://www.w3.org/2001/04/xmlenc#sha256
			 */
			LinkedList<String> signatureReferenceDigestMethod = new LinkedList<String>();

			signatureReferenceDigestMethod.add(this.referenceDigestAlgorithm);

			config.setSignatureReferenceDigestMethods(signatureReferenceDigestMethod);
		}

		// The public key is taken from the certificate, so it must match pvt or the resulting
		// signature will not verify against that certificate.
		BasicCredential credential = new BasicCredential(cert.getPublicKey(), pvt);

		assertionSignature.setSigningCredential(credential);

		// Exclusive canonicalization lets the signed assertion be moved into another document
		// without breaking its signature over inherited namespaces.
		assertionSignature.setCanonicalizationAlgorithm("http://www.w3.org/2001/10/xml-exc-c14n#");

		if(this.signatureAlgorithm == null){
			throw new GeneralSAMLException("No Signature Algorithm was passed");
		}

		assertionSignature.setSignatureAlgorithm(this.signatureAlgorithm);

		return assertionSignature;
	}

	/**
	 * Marshals the object to a DOM first, then signs, because Signer.signObject computes the
	 * signature over the already marshalled DOM of the signature's parent object; signing before
	 * conversion would fail. The returned Element therefore already contains the signature value.
	 */
	public Element signAndConvert(XMLObject xmlObject, Signature signature)
			throws GeneralSAMLException, SignatureException {
		Element el = SAML2Utilities.toElement(xmlObject);

	    Signer.signObject(signature);

		return el;
	}

	/**
	 * Same marshal-then-sign order as the XMLObject overload; this overload is the one createDOM
	 * selects, because it passes an Assertion.
	 */
	public Element signAndConvert(Assertion assertionObject, Signature signature)
			throws GeneralSAMLException, SignatureException {
		Element assertion_el = SAML2Utilities.toElement(assertionObject);

		Signer.signObject(signature);

		return assertion_el;
	}
}
