/*
 * Builds and signs SAML 2.0 assertions with OpenSAML. The third constructor builds the Assertion
 * at once: a random ID, a UTC issue instant, an Issuer, Conditions and, when reference lists are
 * given, an Advice. Callers then set the subject and the statement type, pass statements to
 * createAssertionStatement, call create to attach the subject and statements, and call createDOM
 * last to build KeyInfo and a Signature, convert the assertion to DOM and sign it. The first
 * constructor wraps an assertion that is already built, so only createDOM applies to it. The
 * second keeps issuer and key material without building an assertion. Every XML object is made
 * through one OpenSAML builder factory obtained at construction.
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
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.bouncycastle.asn1.ASN1OctetString;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.opensaml.Configuration;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.Advice;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.AssertionIDRef;
import org.opensaml.saml2.core.AssertionURIRef;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.OneTimeUse;
import org.opensaml.saml2.core.ProxyRestriction;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.SubjectConfirmationData;
import org.opensaml.saml2.core.impl.AdviceBuilder;
import org.opensaml.saml2.core.impl.AssertionIDRefBuilder;
import org.opensaml.saml2.core.impl.AssertionURIRefBuilder;
import org.opensaml.saml2.core.impl.AudienceBuilder;
import org.opensaml.saml2.core.impl.AudienceRestrictionBuilder;
import org.opensaml.saml2.core.impl.ConditionsBuilder;
import org.opensaml.saml2.core.impl.IssuerBuilder;
import org.opensaml.saml2.core.impl.NameIDBuilder;
import org.opensaml.saml2.core.impl.OneTimeUseBuilder;
import org.opensaml.saml2.core.impl.ProxyRestrictionBuilder;
import org.opensaml.saml2.core.impl.SubjectBuilder;
import org.opensaml.saml2.core.impl.SubjectConfirmationBuilder;
import org.opensaml.saml2.core.impl.SubjectConfirmationDataBuilder;
import org.opensaml.samlext.saml2delrestrict.Delegate;
import org.opensaml.samlext.saml2delrestrict.DelegationRestrictionType;
import org.opensaml.samlext.saml2delrestrict.impl.DelegateBuilder;
import org.opensaml.samlext.saml2delrestrict.impl.DelegationRestrictionTypeBuilder;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.security.BasicSecurityConfiguration;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.security.credential.BasicCredential;
import org.opensaml.xml.signature.Exponent;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.KeyName;
import org.opensaml.xml.signature.KeyValue;
import org.opensaml.xml.signature.Modulus;
import org.opensaml.xml.signature.RSAKeyValue;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureException;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.signature.X509Data;
import org.opensaml.xml.signature.X509IssuerName;
import org.opensaml.xml.signature.X509IssuerSerial;
import org.opensaml.xml.signature.X509SKI;
import org.opensaml.xml.signature.X509SerialNumber;
import org.opensaml.xml.signature.X509SubjectName;
import org.opensaml.xml.signature.impl.ExponentBuilder;
import org.opensaml.xml.signature.impl.KeyInfoBuilder;
import org.opensaml.xml.signature.impl.KeyNameBuilder;
import org.opensaml.xml.signature.impl.KeyValueBuilder;
import org.opensaml.xml.signature.impl.ModulusBuilder;
import org.opensaml.xml.signature.impl.RSAKeyValueBuilder;
import org.opensaml.xml.signature.impl.SignatureBuilder;
import org.opensaml.xml.signature.impl.X509CertificateBuilder;
import org.opensaml.xml.signature.impl.X509DataBuilder;
import org.opensaml.xml.signature.impl.X509IssuerNameBuilder;
import org.opensaml.xml.signature.impl.X509IssuerSerialBuilder;
import org.opensaml.xml.signature.impl.X509SKIBuilder;
import org.opensaml.xml.signature.impl.X509SerialNumberBuilder;
import org.opensaml.xml.signature.impl.X509SubjectNameBuilder;
import org.opensaml.xml.util.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Keeps per-assertion settings in fields that the create methods read later. Most fields are final
 * and fixed by whichever constructor ran. The issuer fields, subject, statement type,
 * authentication method and statements can change after construction.
 */
public class AssertionContextImpl extends AssertionContext {

	/**
	 * Selects which statement class createAssertionStatement accepts. It must be set before that
	 * call, and only the exact values AUTHENTICATION, ATTRIBUTE and POLICY have any effect.
	 */
	private String assertionType;

	private String authMethod;
	
	/**
	 * create adds this statement's SAML form without a check, so it must be stored through
	 * createAssertionStatement before create runs.
	 */
	protected AuthenticationStatement	authStatement;

	protected AttributeStatement		attrStatement;

	private Subject				subject;

	/**
	 * Source of every builder used here. The null checks on looked-up builders turn a missing
	 * builder, for example when OpenSAML has not been bootstrapped, into GeneralSAMLException.
	 */
	private final XMLObjectBuilderFactory builderFactory;

	/**
	 * The assertion being built or signed. It stays null after the issuer-only constructor, so
	 * create and createDOM need one of the other two constructors.
	 */
	private final Assertion assertion;

	private String issuerFormat;

	private String issuerNameQualifier;

	private String issuerSPNameQualifier;

	private String issuerSPProvidedID;

	private String issuerValue;

	/**
	 * The validity window is copied into Conditions as given, null included.
	 */
	private final DateTime notBefore;

	private final DateTime notOnOrAfter;

	/**
	 * A null list leaves out the element built from it. For the three Advice lists, a non-null but
	 * empty list still makes createAdvice produce an empty Advice.
	 */
	private final LinkedList<String> audienceRestrictions;

	private final LinkedList<URI>	assertionIdReferences;

	private final LinkedList<Assertion> assertionList;

	private final LinkedList<URI>	assertionURIRef;

	/**
	 * Signing key. It is paired with the public key of the first certificate in the list, while
	 * the whole list goes into KeyInfo.
	 */
	private final PrivateKey key;

	private final List<X509Certificate> certificate;

	private final String subjectConfirmationMethod;
	
	private final String signatureAlgorithm;
	
	private final String referenceDigestAlgorithm;
	
	private final String delegationConfirmationMethod;

	private final DateTime delegationInstant;

	private final String delegationNameIDFormat;

	private final String delegationNameID;

	/**
	 * These flags choose the KeyInfo form. Key names take precedence over key values, and the
	 * X509Data form is used when both are false. useDetailsInKeyInfo only matters in that last
	 * case.
	 */
	private final boolean useKeyNamesInKeyInfo;

	private final boolean useKeyValuesInKeyInfo;

	private final boolean useDetailsInKeyInfo;

	/**
	 * Optional source of SubjectConfirmationData; only its non-null values are copied.
	 */
	private final SubjectConfirmationDataAdapter scda;

	private final boolean oneTimeUse;

	private PolicyStatement policyStatement;

	private final boolean proxyRestriction;
	
	/**
	 * Written as the proxy count only when proxyRestriction is true.
	 */
	private final int proxyRestrictionCount;

	/**
	 * For signing an existing assertion
	 */
	public AssertionContextImpl(	PrivateKey key, 
									List<X509Certificate> certificate,
									boolean useKeyNamesInKeyInfo,
									boolean useKeyValuesInKeyInfo,
									boolean useDetailsInKeyInfo,
									String signatureAlgorithm, 
									String referenceDigestAlgorithm,
									Assertion as ) throws GeneralSAMLException	{
		// Only the signing settings and the given assertion are kept. Every Conditions, Advice and
		// delegation field is nulled or set false, since nothing in this path rebuilds the
		// assertion's content.
		this.key = key;
		this.useKeyNamesInKeyInfo = useKeyNamesInKeyInfo;
		this.useKeyValuesInKeyInfo = useKeyValuesInKeyInfo;
		this.useDetailsInKeyInfo = useDetailsInKeyInfo;
		this.signatureAlgorithm = signatureAlgorithm;
		this.referenceDigestAlgorithm = referenceDigestAlgorithm;
		this.notBefore = null;
		this.notOnOrAfter = null;
		this.certificate = certificate;
		this.assertion = as;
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
		this.builderFactory = getOpenSAMLBuilderFactory();
	}

	/**
	 * Holds issuer details and signing material without building an assertion
	 */
	public AssertionContextImpl(String issuerValue, 
		   String issuerspProvidedId, String issuernameQualifier,
		   String issuerspNameQualifier, String issuerFormat,
		   PrivateKey key, List<X509Certificate> certificate,
		   boolean useKeyNamesInKeyInfo,
		   boolean useKeyValuesInKeyInfo,
		   boolean useDetailsInKeyInfo,
		   String signatureAlgorithm,
		   String referenceDigestAlgorithm,
		   DateTime notOnOrAfter,
		   DateTime notBefore
		) throws GeneralSAMLException {
		// Issuer details and signing material are stored but no assertion is built, so assertion
		// stays null. createIssuer and generateKeyInfo can still use these values.
		this.issuerValue = issuerValue;
		this.issuerSPProvidedID = issuerspProvidedId;
		this.issuerNameQualifier = issuernameQualifier;
		this.issuerSPNameQualifier = issuerspNameQualifier;
		this.issuerFormat = issuerFormat;
		this.key 	 = key;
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
		this.builderFactory = getOpenSAMLBuilderFactory();
	}

	public AssertionContextImpl(String issuernameQualifier,
			String issuerspNameQualifier,
			String issuerspProvidedId, 
			String issuerValue,
			String issuerFormat,
			LinkedList<URI> assertionIdReferences,
			LinkedList<Assertion> assertionList,
			LinkedList<URI> assertionURIReference,
			LinkedList<String> audienceRestrictionList,
			DateTime notBefore,
			DateTime notOnOrAfter,
			String subjectConfirmationMethod,
			String signatureAlgorithm,
			String referenceDigestAlgorithm,
			PrivateKey key,
			List<X509Certificate> certs,
			String delegationConfirmationMethod,
			DateTime delegationInstant,
			String delegationNameID,
			String delegationNameIDFormat,
			boolean useKeyNamesInKeyInfo,
			boolean useKeyValuesInKeyInfo,
			boolean useDetailsInKeyInfo,
			boolean oneTimeUse,
			boolean proxyRestriction,
			int proxyRestrictionCount,
			SubjectConfirmationDataAdapter scd_adapter
			) throws GeneralSAMLException {
		
		// The factory must be in place before any builder lookup, including the Assertion builder
		// checked just below; without that builder no assertion can be made.
		this.builderFactory = getOpenSAMLBuilderFactory();

		org.opensaml.saml2.core.impl.AssertionBuilder assertionBuilder = (org.opensaml.saml2.core.impl.AssertionBuilder)builderFactory.getBuilder(Assertion.DEFAULT_ELEMENT_NAME);
		if( assertionBuilder == null ) {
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
		this.scda = scd_adapter;
		assertion = assertionBuilder.buildObject();

		// The issue instant is the current time converted to UTC.
		assertion.setIssueInstant( new DateTime().toDateTime( DateTimeZone.UTC ) );
		assertion.setVersion( SAMLVersion.VERSION_20 );
		// XML IDs must not start with a digit, so the underscore prefix keeps a UUID that begins
		// with, say, 4 valid as _4 followed by the rest.
		UUID uuid = UUID.randomUUID();
		assertion.setID( "_"+uuid.toString() );

		// Issuer and Conditions read the fields assigned above, so those assignments must come
		// first. createIssuer throws when issuerValue is null.
		Issuer issuer = createIssuer();
		if ( issuer == null ){
			throw new GeneralSAMLException ("Unable to create the Issuer element");
		}
		assertion.setIssuer( issuer );
		Conditions cs = createConditions();
		if (cs == null ) {
			throw new GeneralSAMLException ("Unable to creat the Conditions element");
		}
		assertion.setConditions(cs);
		// Advice is attached only when at least one of the three reference lists was supplied,
		// which also keeps createAdvice from returning null here.
		if( this.assertionIdReferences != null || 
			this.assertionList != null || 
			this.assertionURIRef != null ){
			Advice a = createAdvice();
			assertion.setAdvice(a);
		}
	}
	
	public Assertion getAssertion(){
		return assertion;
	}

	/**
	 * Gathers ID references, embedded assertions and URI references into one Advice. For example,
	 * two ID-reference URIs with the other lists null give an Advice with two AssertionIDRef
	 * children. Returns null when all three lists are null.
	 */
	public Advice createAdvice(){

		AdviceBuilder ab = (AdviceBuilder)builderFactory.getBuilder( Advice.DEFAULT_ELEMENT_NAME );

		Advice a = ab.buildObject();
		boolean found = false;

		if( assertionIdReferences != null ){
			for ( int i = 0; i < assertionIdReferences.size(); i++ ){
				AssertionIDRefBuilder aidrb = (AssertionIDRefBuilder)builderFactory.getBuilder(AssertionIDRef.DEFAULT_ELEMENT_NAME);
				AssertionIDRef aidref = aidrb.buildObject();
				// toASCIIString percent-encodes any non-ASCII characters of the URI before it
				// becomes the referenced ID.
				aidref.setAssertionID( assertionIdReferences.get(i).toASCIIString() );
				a.getAssertionIDReferences().add( aidref );
			}
			found = true;
		}
		if( assertionList != null ){
			for ( int i = 0; i < assertionList.size(); i++ ){
				a.getAssertions().add( assertionList.get(i) );
			}
			found = true;
		}
		if( assertionURIRef != null ){
			for ( int i = 0; i < assertionURIRef.size(); i++ ){
				AssertionURIRefBuilder aurb = (AssertionURIRefBuilder)builderFactory.getBuilder(AssertionURIRef.DEFAULT_ELEMENT_NAME);
				AssertionURIRef aur = aurb.buildObject();
				aur.setAssertionURI( assertionURIRef.get(i).toASCIIString() );
				a.getAssertionURIReferences().add( aur );
			}
			found = true;
		}
		// found is true for any list that is present, even an empty one, so an empty list still
		// yields an empty Advice element.
		if( found ) return a;
		else return null;
	}

	/**
	 * Builds Conditions from the validity window, then adds OneTimeUse, ProxyRestriction, a single
	 * AudienceRestriction and a delegation restriction in that order, each only when its setting
	 * asks for it.
	 */
	public Conditions	createConditions() throws GeneralSAMLException {

		ConditionsBuilder csb = (ConditionsBuilder)builderFactory.getBuilder( Conditions.DEFAULT_ELEMENT_NAME );

		if( csb == null ) throw new GeneralSAMLException ("No builder can be found for Conditions");

		Conditions cs = csb.buildObject();

		if( cs == null ) throw new GeneralSAMLException ("Unable to build Conditions");

		cs.setNotBefore( notBefore );

		cs.setNotOnOrAfter( notOnOrAfter );

		if( oneTimeUse ){
			OneTimeUseBuilder otub = (OneTimeUseBuilder)builderFactory.getBuilder(OneTimeUse.DEFAULT_ELEMENT_NAME);
			OneTimeUse otu = otub.buildObject();
			cs.getConditions().add( otu );
		}
		
		if( proxyRestriction ){
			ProxyRestrictionBuilder prb = (ProxyRestrictionBuilder)builderFactory.getBuilder( ProxyRestriction.DEFAULT_ELEMENT_NAME );
			ProxyRestriction pr = prb.buildObject();
			pr.setProxyCount( proxyRestrictionCount );
			cs.getConditions().add( pr );
		}

		// All audiences share one AudienceRestriction: for the list urn:a, urn:b the result is one
		// AudienceRestriction holding two Audience elements. A null or empty list adds nothing.
		if( audienceRestrictions != null && audienceRestrictions.size() > 0 ){
			AudienceRestrictionBuilder arb = (AudienceRestrictionBuilder)builderFactory.getBuilder( AudienceRestriction.DEFAULT_ELEMENT_NAME );
			AudienceRestriction ar = arb.buildObject();
			for( int i = 0; i < audienceRestrictions.size(); i++ ){
				AudienceBuilder ab = (AudienceBuilder)builderFactory.getBuilder( Audience.DEFAULT_ELEMENT_NAME );
				Audience a = ab.buildObject();
				a.setAudienceURI( audienceRestrictions.get(i) );
				ar.getAudiences().add( a );
			}
			cs.getAudienceRestrictions().add( ar );
		}

		// Delegation is triggered by the instant alone. The name ID, its format and the
		// confirmation method are copied even when they are null.
		if( delegationInstant != null ){
			// The delegation-restriction builders are registered into the shared factory on every
			// call, before the lookups below that depend on them.
			builderFactory.registerBuilder(Delegate.DEFAULT_ELEMENT_NAME, new DelegateBuilder() );
			DelegateBuilder del_builder = (DelegateBuilder) builderFactory.getBuilder(Delegate.DEFAULT_ELEMENT_NAME);
			Delegate delegate = del_builder.buildObject();
			delegate.setDelegationInstant( delegationInstant );
			NameIDBuilder nid_builder2 = (NameIDBuilder)builderFactory.getBuilder(NameID.DEFAULT_ELEMENT_NAME);
			NameID delegate_nid = nid_builder2.buildObject();
			delegate_nid.setFormat( delegationNameIDFormat );
			delegate_nid.setValue( delegationNameID );
			delegate.setNameID( delegate_nid );
			delegate.setConfirmationMethod( delegationConfirmationMethod );
			
			builderFactory.registerBuilder( DelegationRestrictionType.DEFAULT_ELEMENT_NAME, new DelegationRestrictionTypeBuilder() ); 
			DelegationRestrictionTypeBuilder drtb = (DelegationRestrictionTypeBuilder)builderFactory.getBuilder( DelegationRestrictionType.DEFAULT_ELEMENT_NAME );
			DelegationRestrictionType drt = drtb.buildObject();
			drt.getDelegates().add( delegate );
			// The delegation restriction goes into the generic condition list, after any
			// OneTimeUse or ProxyRestriction added above.
			cs.getConditions().add( drt );
		}
		
		return cs;
	}

	/**
	 * The optional attributes are copied even when null. The value is required, but it is checked
	 * only after the object has been built.
	 */
	public Issuer createIssuer() throws GeneralSAMLException {

		IssuerBuilder ib = (IssuerBuilder)builderFactory.getBuilder( Issuer.DEFAULT_ELEMENT_NAME );

		if (ib == null) throw new GeneralSAMLException("No builder found for Issuer");

		Issuer i = ib.buildObject();

		if(i == null) throw new GeneralSAMLException("Unable to build the issuer object");

		i.setFormat( issuerFormat );
		i.setNameQualifier( issuerNameQualifier );
		i.setSPNameQualifier( issuerSPNameQualifier );
		i.setSPProvidedID( issuerSPProvidedID );

		if ( issuerValue == null ) throw new GeneralSAMLException("Issuer value is null" );
		else i.setValue( issuerValue );
		
		return i;
	}

	/**
	 * The URI overload rejects null and stores the ASCII form of the URI. The String overload
	 * below stores its argument without any check.
	 */
	public void setAuthenticationMethod( URI authMethod ) throws GeneralSAMLException {
		if ( authMethod == null ) throw new GeneralSAMLException("No authenticatio method passed. ");
		this.authMethod = authMethod.toASCIIString();
	}

	public void setAssertionType(String assertionType){
		this.assertionType = assertionType;
	}

	public void createSSOToken(){
		throw new IllegalStateException("TO be implemented");
	}

	public boolean isValidStatement() {
		return false;
	}

	public void setAuthenticationMethod(String authMethod) {
		this.authMethod = authMethod;
	}

	public String getAuthenticationMethod() {
		return this.authMethod;
	}

	/**
	 * Stores the statement that matches assertionType and calls its create method. A statement of
	 * the wrong class throws ClassCastException before anything is stored. An unrecognised type
	 * stores nothing, and a null assertionType throws NullPointerException from equals.
	 */
	public void createAssertionStatement(SAMLStatement assertObject)
			throws GeneralSAMLException {
		if (assertionType.equals("AUTHENTICATION")) {
			if(!(assertObject instanceof AuthenticationStatement)) {
				throw new ClassCastException("assertObject is of an unknown type " + assertObject.getClass().getName());
			}
			this.authStatement = (AuthenticationStatement)assertObject;
			this.authStatement.create();
		} else if (assertionType.equals("ATTRIBUTE")){
			if(!(assertObject instanceof AttributeStatement)) {
				throw new ClassCastException("assertObject is of an unknown type " + assertObject.getClass().getName());
			}
			this.attrStatement = (AttributeStatement) assertObject;
			this.attrStatement.create();
		} else if( assertionType.equals("POLICY")){
			if(!(assertObject instanceof PolicyStatement)) {
				throw new ClassCastException("assertObject is of an unknown type " + assertObject.getClass().getName());
			}
			this.policyStatement = (PolicyStatement)assertObject;
			this.policyStatement.create();
		}
	}

	public Document getAssertionStatement() {
		return null;
	}

	public void removeAssertionStatement() {

	}

	public Document createAssertionReply(Object assertionRequest) {
		return null;
	}

	public Document getAssertionReply() {
		return null;
	}

	public void removeAssertionReply() {

	}

	public void setProtocolBinding() {

	}

	public String getProtocolBinding() {
		return null;
	}

	public void setSubject(Subject subject){
		this.subject = subject;
	}

	/**
	 * Attaches the subject and statements to the assertion. It must run after an authentication
	 * statement has been stored, and before createDOM, because content added after conversion is
	 * not in the signed DOM.
	 */
	public void create() throws GeneralSAMLException {

		org.opensaml.saml2.core.Subject samlSubject = createSubject();

		if( samlSubject != null )
			assertion.setSubject(samlSubject);

		
		// authStatement must be non-null here. The attribute and policy statements below are
		// optional.
		assertion.getAuthnStatements().add(authStatement.getSAMLAuthenticationStatement());

		if (attrStatement != null ) {
			assertion.getAttributeStatements().add(attrStatement.getSAMLAttributeStatement());
		}
		
		if(policyStatement != null) {
			// The policy statement goes into the generic statement list rather than a typed one.
			assertion.getStatements().add(policyStatement.getSAMLPolicyStatement());
		}
	}

	/**
	 * Returns null when no subject was set, and create then leaves the assertion without a
	 * Subject. Otherwise it builds one NameID and exactly one SubjectConfirmation. That
	 * confirmation's method is null when the assertion came from a constructor that does not set
	 * it.
	 */
	private org.opensaml.saml2.core.Subject createSubject() throws GeneralSAMLException {

		if (subject == null) return null;

		SubjectBuilder sb = (SubjectBuilder)builderFactory.getBuilder( org.opensaml.saml2.core.Subject.DEFAULT_ELEMENT_NAME );

		if (sb == null) throw new GeneralSAMLException("No builder found for Subject");

		org.opensaml.saml2.core.Subject s = sb.buildObject();

		if (s == null) throw new GeneralSAMLException("Unable to build the object Subject");

		s.setNameID( createNameID() );
		SubjectConfirmationBuilder scb = (SubjectConfirmationBuilder)builderFactory.getBuilder( SubjectConfirmation.DEFAULT_ELEMENT_NAME );
		SubjectConfirmation sc = scb.buildObject();
		sc.setMethod( subjectConfirmationMethod );
		if( scda != null ){
			SubjectConfirmationDataBuilder scdb = (SubjectConfirmationDataBuilder)builderFactory.getBuilder( SubjectConfirmationData.DEFAULT_ELEMENT_NAME );
			SubjectConfirmationData scd = scdb.buildObject();
			// The data element is attached first and filled afterwards. Only non-null adapter
			// values are copied, so unset ones stay absent.
			sc.setSubjectConfirmationData( scd );
			
			if( scda.getInResponseTo() != null )
				scd.setInResponseTo( scda.getInResponseTo() );
			if( scda.getNotOnOrAfter() != null )
				scd.setNotOnOrAfter( scda.getNotOnOrAfter() );
			if( scda.getRecipient() != null )
				scd.setRecipient( scda.getRecipient() );
		}

		s.getSubjectConfirmations().add( sc );

		return s;
	}

	/**
	 * Builds the NameID from the stored subject, which must be non-null; createSubject checks this
	 * before calling. If the subject asks for the remote resolver, this throws instead.
	 */
	public NameID createNameID() throws GeneralSAMLException {

		NameID n = null;

		if ( subject.setUseRemoteResolver() ) {
			throw new GeneralSAMLException("Remote lookup of NameIDs has not been implemented yet!");
		} else {

			NameIDBuilder nb = (NameIDBuilder)builderFactory.getBuilder(NameID.DEFAULT_ELEMENT_NAME);

			if ( nb == null ) throw new GeneralSAMLException("No builder can be found for NameID");

			n = nb.buildObject();

			if( n == null ) throw new GeneralSAMLException("No nameid builder found");

			// Format and SP name qualifier are URIs on the subject and are stored as ASCII
			// strings.
			if ( subject.getFormat() != null ) n.setFormat( subject.getFormat().toASCIIString() );

			if ( subject.getSPSubjectNameQualifier() != null )
				n.setSPNameQualifier( subject.getSPSubjectNameQualifier().toASCIIString() );

			if ( subject.getSPProvidedID() != null ) n.setSPProvidedID( subject.getSPProvidedID() );

			// The optional attributes are set before the subject name is checked, so a missing
			// name throws after the NameID is partly filled; that object is discarded.
			if( subject.getSubjectName() == null ) throw new GeneralSAMLException("No subject has been passed");

			n.setValue( subject.getSubjectName() );
		}

		return n;
	}


	/**
	 * @return the issuerFormat
	 */
	public final String getIssuerFormat() {
		return issuerFormat;
	}

	/**
	 * @param issuerFormat the issuerFormat to set
	 */
	public final void setIssuerFormat(String issuerFormat) {
		this.issuerFormat = issuerFormat;
	}

	/**
	 * @return the issuerNameQualifier
	 */
	public final String getIssuerNameQualifier() {
		return issuerNameQualifier;
	}

	/**
	 * @param issuerNameQualifier the issuerNameQualifier to set
	 */
	public final void setIssuerNameQualifier(String issuerNameQualifier) {
		this.issuerNameQualifier = issuerNameQualifier;
	}

	/**
	 * @return the issuerSPNameQualifier
	 */
	public final String getIssuerSPNameQualifier() {
		return issuerSPNameQualifier;
	}

	/**
	 * @param issuerSPNameQualifier the issuerSPNameQualifier to set
	 */
	public final void setIssuerSPNameQualifier(String issuerSPNameQualifier) {
		this.issuerSPNameQualifier = issuerSPNameQualifier;
	}

	/**
	 * @return the issuerSPProvidedID
	 */
	public final String getAssertionIssuerSPProvidedID() {
		return issuerSPProvidedID;
	}

	/**
	 * @param issuerSPProvidedID the issuerSPProvidedID to set
	 */
	public final void setAssertionIssuerSPProvidedID(String issuerSPProvidedID) {
		this.issuerSPProvidedID = issuerSPProvidedID;
	}

	/**
	 * @return the issuerValue
	 */
	public final String getIssuerValue() {
		return issuerValue;
	}

	/**
	 * @param issuerValue the issuerValue to set
	 */
	public final void setIssuerValue(String issuerValue) {
		// Issuer setters after the building constructor do not change the Issuer already on the
		// assertion. Only later createIssuer calls read the new values.
		this.issuerValue = issuerValue;
	}

	/**
	 * Builds KeyInfo from all certificates and a Signature from the first certificate and the key.
	 * It attaches the signature to the assertion so the signature is converted with it, then
	 * converts and signs. A null or empty certificate list fails in generateKeyInfo before
	 * certificate.get(0) is reached.
	 */
	public Element createDOM() throws GeneralSAMLException {
		KeyInfo ki = generateKeyInfo( certificate );
		Signature signature = generateSignature( ki, certificate.get(0), key ); 

		assertion.setSignature(signature);

		Element el = null;

		try {
			el = signAndConvert( assertion, signature );
		} catch (SignatureException e) {
			// The signing failure is wrapped so that callers deal with a single exception type.
			throw new GeneralSAMLException(e);
		}

		return el;
	}
	
	/**
	 * Builds the KeyInfo element describing the given certificates.
	 */
	public KeyInfo generateKeyInfo ( List<X509Certificate> cert ) throws GeneralSAMLException {

		if ( cert == null || cert.size() == 0 )
			throw new NoCertificatePassedException("No certificate was passed");

		KeyInfoBuilder keyInfoBuilder = (KeyInfoBuilder)builderFactory.getBuilder(KeyInfo.DEFAULT_ELEMENT_NAME);

		if ( keyInfoBuilder == null ) throw new GeneralSAMLException("No KeyInfo builder. Did you run the opensaml bootstrap?");

		KeyInfo keyInfo = keyInfoBuilder.buildObject();
		int certListSize = cert.size();

		// Exactly one of three KeyInfo forms is produced. For example, with both
		// useKeyNamesInKeyInfo and useKeyValuesInKeyInfo true, two certificates give two KeyName
		// elements and no KeyValue.
		if( useKeyNamesInKeyInfo ){

			KeyNameBuilder knb = (KeyNameBuilder)builderFactory.getBuilder( KeyName.DEFAULT_ELEMENT_NAME );

			for (int i = 0; i < certListSize; i++) {
				// Each key name is the certificate's subject distinguished name.
				String name = cert.get(i).getSubjectDN().getName();
				KeyName kn = knb.buildObject();
				kn.setValue( name );
				keyInfo.getKeyNames().add( kn );
			}
		}else if( useKeyValuesInKeyInfo ){

			KeyValueBuilder knb = (KeyValueBuilder)builderFactory.getBuilder( KeyValue.DEFAULT_ELEMENT_NAME );
			RSAKeyValueBuilder rsakvb = (RSAKeyValueBuilder)builderFactory.getBuilder( RSAKeyValue.DEFAULT_ELEMENT_NAME );
			ModulusBuilder mb = (ModulusBuilder)builderFactory.getBuilder( Modulus.DEFAULT_ELEMENT_NAME );
			ExponentBuilder eb = (ExponentBuilder)builderFactory.getBuilder( Exponent.DEFAULT_ELEMENT_NAME );

			for (int i = 0; i < certListSize; i++) {
				// Every certificate must hold an RSA public key in this mode; otherwise the cast
				// throws ClassCastException.
				RSAPublicKey name = (RSAPublicKey)cert.get(i).getPublicKey();
				KeyValue kn = knb.buildObject();
				RSAKeyValue rsakv = rsakvb.buildObject();
				Modulus m = mb.buildObject();
				Exponent e = eb.buildObject();
				m.setValueBigInt( name.getModulus() );
				e.setValueBigInt( name.getPublicExponent() );
				rsakv.setModulus( m );
				rsakv.setExponent( e );
				kn.setRSAKeyValue( rsakv  );
				keyInfo.getKeyValues().add( kn );
			}
		}else{

			// All certificates share one X509Data, and its child lists are grouped by element
			// type. Two certificates with details therefore give two issuer-serials, up to two
			// SKIs, two subject names and two certificates, not two per-certificate groups.
			X509DataBuilder x509databuilder4sign = (X509DataBuilder)builderFactory.getBuilder(X509Data.DEFAULT_ELEMENT_NAME);
			X509Data x509Data4sign = x509databuilder4sign.buildObject();
			X509CertificateBuilder x509CertificateBuilder4sign = (X509CertificateBuilder)builderFactory.getBuilder(org.opensaml.xml.signature.X509Certificate.DEFAULT_ELEMENT_NAME);
			X509IssuerSerialBuilder x509IssuerSerialBuilder = (X509IssuerSerialBuilder)builderFactory.getBuilder(X509IssuerSerial.DEFAULT_ELEMENT_NAME);
			X509IssuerNameBuilder x509IssuerNameBuilder = (X509IssuerNameBuilder)builderFactory.getBuilder(X509IssuerName.DEFAULT_ELEMENT_NAME);
			X509SerialNumberBuilder x509SerialNumberBuilder = (X509SerialNumberBuilder)builderFactory.getBuilder(X509SerialNumber.DEFAULT_ELEMENT_NAME);
			X509SKIBuilder x509skiBuilder = (X509SKIBuilder)builderFactory.getBuilder(X509SKI.DEFAULT_ELEMENT_NAME);
			X509SubjectNameBuilder x509SubjectNameBuilder = (X509SubjectNameBuilder)builderFactory.getBuilder(X509SubjectName.DEFAULT_ELEMENT_NAME);

			for (int i = 0; i < certListSize; i++) {
				X509Certificate tempCert = cert.get(i);
				if( useDetailsInKeyInfo ){
					X509IssuerSerial issuerSerial = x509IssuerSerialBuilder.buildObject();
					X509IssuerName issuerName = x509IssuerNameBuilder.buildObject();
					issuerName.setValue( tempCert.getIssuerDN().getName() );
					X509SerialNumber serialNumber = x509SerialNumberBuilder.buildObject();
					serialNumber.setValue( tempCert.getSerialNumber() );
					issuerSerial.setX509IssuerName( issuerName );
					issuerSerial.setX509SerialNumber( serialNumber );
					x509Data4sign.getX509IssuerSerials().add(issuerSerial);

					/* Cert Subject Key Identifier */
					byte[] skiExt = tempCert.getExtensionValue("2.5.29.14");
					// A certificate without the subject key identifier extension simply gets no
					// X509SKI.
					if( skiExt != null ){
						// getExtensionValue returns the extension value wrapped in a DER OCTET
						// STRING, and the key identifier inside is itself an OCTET STRING.
						// Unwrapping twice yields the raw identifier bytes, which are then Base64
						// encoded.
						byte[] skiEn= ASN1OctetString.getInstance(ASN1OctetString.getInstance(skiExt).getOctets()).getOctets();
						X509SKI x509ski = x509skiBuilder.buildObject();
						x509ski.setValue( Base64.encodeBytes(skiEn) );
						x509Data4sign.getX509SKIs().add(x509ski);
					}
					X509SubjectName x509SubjectName = x509SubjectNameBuilder.buildObject();
					x509SubjectName.setValue(tempCert.getSubjectDN().getName());
					x509Data4sign.getX509SubjectNames().add(x509SubjectName);
				}

				org.opensaml.xml.signature.X509Certificate certXMLAssertion4sign = x509CertificateBuilder4sign.buildObject();
				try {
					// The full DER encoding of the certificate is Base64 encoded into the element.
					certXMLAssertion4sign.setValue( Base64.encodeBytes( tempCert.getEncoded() ) );
				} catch (CertificateEncodingException e) {
					e.printStackTrace();
					throw new GeneralSAMLException("Unable to encode the server's certificate: " + e.getMessage(), e );
				}

				x509Data4sign.getX509Certificates().add(certXMLAssertion4sign);
			}
			keyInfo.getX509Datas().add( x509Data4sign );
		}

		return keyInfo;
	}
	

	/**
	 * Builds an unsigned Signature element using the given key material.
	 */
	public Signature generateSignature( KeyInfo keyInfo, X509Certificate cert, PrivateKey pvt ) throws GeneralSAMLException{

		// All three inputs are required. The signature is only configured here; its value is
		// computed later by Signer.signObject.
		if( keyInfo == null || cert == null || pvt == null ) throw new IllegalArgumentException("Not valid keyInfo passed");

		SignatureBuilder signatureBuilder = (SignatureBuilder)builderFactory.getBuilder(Signature.DEFAULT_ELEMENT_NAME);
		Signature assertionSignature = signatureBuilder.buildObject();

		assertionSignature.setKeyInfo( keyInfo );
		// The digest method is written into OpenSAML's global security configuration, so it stays
		// in effect for every later signature in the process. The change is made even if the
		// algorithm check below then throws.
		if ( referenceDigestAlgorithm != null ) { 
			BasicSecurityConfiguration config = (BasicSecurityConfiguration) Configuration.getGlobalSecurityConfiguration();
			config.setSignatureReferenceDigestMethod(referenceDigestAlgorithm);
		}
		// The credential pairs the certificate's public key with the given private key, so
		// verifiers check against the first certificate passed in by createDOM.
		final BasicCredential credential = SecurityHelper.getSimpleCredential( cert.getPublicKey(), pvt );
		assertionSignature.setSigningCredential( credential );
		// Exclusive XML canonicalization is applied before signing.
		assertionSignature.setCanonicalizationAlgorithm( "http://www.w3.org/2001/10/xml-exc-c14n#" );

		if ( signatureAlgorithm == null ) throw new GeneralSAMLException("No Signature Algorithm was passed");
		
		assertionSignature.setSignatureAlgorithm( signatureAlgorithm );
		return assertionSignature;
	}
	
	/**
	 * Converts the object with SAML2Utilities.toElement before calling Signer.signObject. OpenSAML
	 * signing needs the signature already present in DOM form, so reversing these two steps would
	 * fail.
	 */
	public Element signAndConvert( XMLObject a, Signature signature ) throws GeneralSAMLException, SignatureException{
		Element el = null;
		el = SAML2Utilities.toElement( a );
		Signer.signObject( signature );
		return el;
	}
	
	/**
	 * Same steps as the XMLObject overload. Java picks this overload at compile time when the
	 * argument is typed as Assertion, as it is in createDOM.
	 */
	public Element signAndConvert( Assertion a, Signature signature ) throws GeneralSAMLException, SignatureException{
		Element assertion_el = null;
		assertion_el = SAML2Utilities.toElement( a );
		Signer.signObject( signature );
		return assertion_el;
	}

}
