package com.lanbelor.saml.issuer;

import com.lanbelor.saml.signer.DefaultSAMLSigner;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.saml.utils.XSPAConstants;
import com.lanbelor.xua.configuration.server.XUAPLUSPLUSConf;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.AuthnContext;
import org.opensaml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.SubjectConfirmationData;
import org.opensaml.saml2.core.impl.AssertionBuilder;
import org.opensaml.saml2.core.impl.AttributeBuilder;
import org.opensaml.saml2.core.impl.AttributeStatementBuilder;
import org.opensaml.saml2.core.impl.AudienceBuilder;
import org.opensaml.saml2.core.impl.AudienceRestrictionBuilder;
import org.opensaml.saml2.core.impl.AuthnContextBuilder;
import org.opensaml.saml2.core.impl.AuthnContextClassRefBuilder;
import org.opensaml.saml2.core.impl.AuthnStatementBuilder;
import org.opensaml.saml2.core.impl.ConditionsBuilder;
import org.opensaml.saml2.core.impl.IssuerBuilder;
import org.opensaml.saml2.core.impl.NameIDBuilder;
import org.opensaml.saml2.core.impl.SubjectBuilder;
import org.opensaml.saml2.core.impl.SubjectConfirmationBuilder;
import org.opensaml.saml2.core.impl.SubjectConfirmationDataBuilder;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.schema.XSAny;
import org.opensaml.xml.schema.XSBase64Binary;
import org.opensaml.xml.schema.XSDateTime;
import org.opensaml.xml.schema.XSInteger;
import org.opensaml.xml.schema.XSQName;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.schema.XSURI;
import org.opensaml.xml.schema.impl.XSStringBuilder;
import org.opensaml.xml.schema.impl.XSURIBuilder;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureException;
import org.w3c.dom.Element;

/**
 * Builds and signs SAML 2.0 assertions for XUA with OpenSAML, plus the XSPA attribute statements.
 * The OpenSAML builder factory must already be bootstrapped before an instance is made.
 */
public class XUASignedTokenIssuer {
	private Logger logger = Logger.getLogger(XUASignedTokenIssuer.class);

	public XMLObjectBuilderFactory builderFactory;

	/** The same builder factory, under the name the other issuers read */
	public XMLObjectBuilderFactory bf;

	/**
	 * Constructor. Checks that the builder factory is available
	 * 
	 * @param logger
	 *            logger (not used)
	 * @throws GeneralSAMLException
	 *             GeneralSAMLException
	 */
	public XUASignedTokenIssuer(Object logger) throws GeneralSAMLException {
		// The factory is read once here, so OpenSAML must be bootstrapped before construction.
		// Configuration.getBuilderFactory returns null when it has not been, and that case is
		// turned into an exception here instead of a failure on first use.
		builderFactory = Configuration.getBuilderFactory();
		if (builderFactory == null) {
			throw new GeneralSAMLException("No builder factory available. Did opensaml bootstrap?");
		}
		bf = builderFactory;
	}

	/**
	 * Creates and signs and returns the token
	 * 
	 * @param stringIssuer
	 *            stringIssuer
	 * @param stringSubject
	 *            stringSubject
	 * @param spProvidedId
	 *            spProvidedId
	 * @param issuerAuthority
	 *            issuerAuthority
	 * @param validity
	 *            validity
	 * @param cert
	 *            cert
	 * @param key
	 *            key
	 * @param audience_restrictions
	 *            audience_restrictions
	 * @return - XUA SAML Token
	 * @throws GeneralSAMLException
	 *             GeneralSAMLException
	 */

	public Element createXUAToken(String stringIssuer, String stringSubject, String spProvidedId, String issuerAuthority,
			int validity, X509Certificate cert, PrivateKey key, String audience_restrictions[])
			throws GeneralSAMLException {

		UUID uuid = UUID.randomUUID();

		Assertion assertion = createAssertion();

		// assertion properties
		DateTime dtNow = new DateTime();
		// Validity is in minutes from the issue instant. For example, validity 5 issued at 10:00
		// gives Conditions NotOnOrAfter 10:05 and a session end of 10:05. Zero or a negative value
		// gives an end at or before NotBefore.
		DateTime validityDate = dtNow.plusMinutes(validity);

		// set attributes
		assertion.setIssueInstant(dtNow);
		// The ID gets a leading underscore because an XML ID must not start with a digit, and a
		// random UUID string often does; the underscore makes every generated ID a valid XML ID.
		assertion.setID("_" + uuid.toString());

		// create and set the subject object
		Subject subject = createSubject(stringSubject, spProvidedId);
		assertion.setSubject(subject);

		// create and set the issuer object
		Issuer issuer = createIssuer(stringIssuer, issuerAuthority);
		assertion.setIssuer(issuer);

		// create and set the conditions object
		org.opensaml.saml2.core.Conditions conditions = createCondition(dtNow, validityDate, audience_restrictions);
		assertion.setConditions(conditions);

		// create and set the statement object
		AuthnStatement authnStatement = createAuthnStatement(dtNow);
		// The session ends at the same instant as the Conditions window, so the session never
		// outlives the assertion.
		authnStatement.setSessionNotOnOrAfter(validityDate);
		assertion.getAuthnStatements().add(authnStatement);

		// sign the token
		DefaultSAMLSigner signer = new DefaultSAMLSigner(logger);
		KeyInfo ki = signer.generateKeyInfo(cert);

		Signature signature = signer.generateSignature(ki, cert, key);
		// Subject, issuer, conditions and the authentication statement are all attached before the
		// signature is set and signed, so the signature covers them. Anything added to the
		// returned element afterwards is outside what was signed.
		assertion.setSignature(signature);
		try {
			return signer.signAndConvert(assertion, signature);

		} catch (SignatureException e) {
			// The library's SignatureException is wrapped so callers only deal with
			// GeneralSAMLException.
			throw new GeneralSAMLException(e);
		}

	}

	/**
	 * createAuthnStatement.
	 * 
	 * @param dtNow
	 *            dtNow
	 * @return a {@link org.opensaml.saml2.core.AuthnStatement} object.
	 * @throws GeneralSAMLException
	 *             GeneralSAMLException
	 */
	public AuthnStatement createAuthnStatement(DateTime dtNow) throws GeneralSAMLException {
		// With no context given, the statement claims password authentication.
		return createAuthnStatement(dtNow, "urn:oasis:names:tc:SAML:2.0:ac:classes:Password");
	}

	/**
	 * createAuthnStatement.
	 * 
	 * @param dtNow
	 *            dtNow
	 * @param authnCtx
	 *            authnCtx
	 * @return a {@link org.opensaml.saml2.core.AuthnStatement} object.
	 * @throws GeneralSAMLException
	 *             GeneralSAMLException
	 */
	public AuthnStatement createAuthnStatement(DateTime dtNow, String authnCtx) throws GeneralSAMLException {
		// Both arguments are required. A null context is rejected here rather than producing an
		// AuthnContextClassRef with no value.
		if (dtNow == null || authnCtx == null) {
			throw new GeneralSAMLException("No date is passed or no authentication context");
		}
		AuthnStatementBuilder asb = (AuthnStatementBuilder) builderFactory
				.getBuilder(AuthnStatement.DEFAULT_ELEMENT_NAME);
		AuthnStatement as = asb.buildObject();

		as.setAuthnInstant(dtNow);
		// Every statement built here carries this same fixed session index.
		as.setSessionIndex("123456");

		AuthnContextClassRefBuilder accrb = (AuthnContextClassRefBuilder) builderFactory
				.getBuilder(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
		AuthnContextClassRef accr = accrb.buildObject();
		accr.setAuthnContextClassRef(authnCtx);

		AuthnContextBuilder acb = (AuthnContextBuilder) builderFactory.getBuilder(AuthnContext.DEFAULT_ELEMENT_NAME);
		AuthnContext ac = acb.buildObject();
		ac.setAuthnContextClassRef(accr);

		as.setAuthnContext(ac);

		return as;
	}

	/**
	 * createCondition.
	 * 
	 * @param dtNow
	 *            dtNow
	 * @param validityDate
	 *            validityDate
	 * @param audienceRestrictions
	 *            audienceRestrictions
	 * @return a {@link org.opensaml.saml2.core.Conditions} object.
	 * @throws GeneralSAMLException
	 *             GeneralSAMLException
	 */
	public Conditions createCondition(DateTime dtNow, DateTime validityDate, String audienceRestrictions[])
			throws GeneralSAMLException {
		if (dtNow == null || validityDate == null) {
			throw new GeneralSAMLException("No valid parameter passed");
		}
		// Builder and object are null-checked so a missing OpenSAML registration is reported by
		// name.
		ConditionsBuilder csb = (ConditionsBuilder) builderFactory.getBuilder(Conditions.DEFAULT_ELEMENT_NAME);
		if (csb == null) {
			throw new GeneralSAMLException("No builder can be found for Conditions");
		}
		Conditions cs = csb.buildObject();
		if (cs == null) {
			throw new GeneralSAMLException("Unable to build Conditions");
		}
		cs.setNotBefore(dtNow);
		cs.setNotOnOrAfter(validityDate);

		// A null array adds no AudienceRestriction at all. An empty array still adds an
		// AudienceRestriction element, but with no Audience children.
		if (audienceRestrictions != null) {
			// Audience Restriction

			AudienceRestrictionBuilder arb = (AudienceRestrictionBuilder) builderFactory
					.getBuilder(AudienceRestriction.DEFAULT_ELEMENT_NAME);
			AudienceRestriction ar = arb.buildObject();

			for (int i = 0; i < audienceRestrictions.length; i++) {

				AudienceBuilder ab = (AudienceBuilder) builderFactory.getBuilder(Audience.DEFAULT_ELEMENT_NAME);
				Audience a = ab.buildObject();
				// Each array entry becomes its own Audience, in array order, inside the single
				// restriction.
				a.setAudienceURI(audienceRestrictions[i]);
				ar.getAudiences().add(a);

			}

			cs.getAudienceRestrictions().add(ar);
		}
		return cs;
	}

	/**
	 * createIssuer.
	 * 
	 * @param name
	 *            name
	 * @param authority
	 *            authority
	 * @return a {@link org.opensaml.saml2.core.Issuer} object.
	 * @throws GeneralSAMLException
	 *             GeneralSAMLException
	 */
	public Issuer createIssuer(String name, String authority) throws GeneralSAMLException {
		if (name == null) {
			throw new GeneralSAMLException("No issuer name was passed");
		}
		IssuerBuilder ib = (IssuerBuilder) builderFactory.getBuilder(Issuer.DEFAULT_ELEMENT_NAME);
		if (ib == null) {
			throw new GeneralSAMLException("No builder found for Issuer");
		}
		Issuer i = ib.buildObject();
		if (i == null) {
			throw new GeneralSAMLException("Unable to build the issuer object");
		}
		// The issuer format is the SAML 1.1 unspecified format, even though the assertion is SAML
		// 2.0.
		i.setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
		i.setValue(name);

		// NameQualifier is set only when an authority is given; otherwise the attribute is absent.
		if (authority != null) {
			i.setNameQualifier(authority);
		}
		return i;
	}

	/**
	 * createSubjectObject.
	 * 
	 * @return a {@link org.opensaml.saml2.core.Subject} object.
	 * @throws GeneralSAMLException
	 *             GeneralSAMLException
	 */
	public Subject createSubjectObject() throws GeneralSAMLException {
		SubjectBuilder sb = (SubjectBuilder) builderFactory.getBuilder(Subject.DEFAULT_ELEMENT_NAME);
		if (sb == null) {
			throw new GeneralSAMLException("No builder found for Subject");
		}
		return sb.buildObject();

	}

	/**
	 * createSubjectConfirmationObject.
	 * 
	 * @return a {@link org.opensaml.saml2.core.SubjectConfirmation} object.
	 * @throws GeneralSAMLException
	 *             GeneralSAMLException
	 */
	public SubjectConfirmation createSubjectConfirmationObject() throws GeneralSAMLException {
		SubjectConfirmationBuilder scb = (SubjectConfirmationBuilder) builderFactory
				.getBuilder(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
		if (scb == null) {
			throw new GeneralSAMLException("No builder found for SubjectConfirmation");
		}
		return scb.buildObject();

	}

	/**
	 * createSubject.
	 * 
	 * @param subject
	 *            subject
	 * @param spProvidedId
	 *            spProvidedId
	 * @return a {@link org.opensaml.saml2.core.Subject} object.
	 * @throws GeneralSAMLException
	 *             GeneralSAMLException
	 */
	public Subject createSubject(String subject, String spProvidedId) throws GeneralSAMLException {
		if (subject == null) {
			throw new GeneralSAMLException("No subject was passed");
		}
		SubjectBuilder sb = (SubjectBuilder) builderFactory.getBuilder(Subject.DEFAULT_ELEMENT_NAME);
		if (sb == null) {
			throw new GeneralSAMLException("No builder found for Subject");
		}
		Subject s = sb.buildObject();
		if (s == null) {
			throw new GeneralSAMLException("Unable to build the object Subject");
		}
		s.setNameID(createNameID(subject, spProvidedId));

		SubjectConfirmationBuilder scb = (SubjectConfirmationBuilder) builderFactory
				.getBuilder(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
		SubjectConfirmation sc = scb.buildObject();
		// The bearer confirmation carries no SubjectConfirmationData, so nothing ties the
		// assertion to a key.
		sc.setMethod("urn:oasis:names:tc:SAML:2.0:cm:bearer");
		s.getSubjectConfirmations().add(sc);

		return s;

	}

	/**
	 * createSubject - Holder of Key.
	 * 
	 * @param subject
	 *            subject
	 * @param spProvidedId
	 *            spProvidedId
	 * @return a {@link org.opensaml.saml2.core.Subject} object.
	 * @throws GeneralSAMLException
	 *             GeneralSAMLException
	 */
	public Subject createSubject(String subject, String spProvidedId, X509Certificate hok_cert)
			throws GeneralSAMLException {
		if (subject == null) {
			throw new GeneralSAMLException("No subject was passed");
		}

		DefaultSAMLSigner signer = new DefaultSAMLSigner(this.logger);
		SubjectBuilder sb = (SubjectBuilder) builderFactory.getBuilder(Subject.DEFAULT_ELEMENT_NAME);
		if (sb == null) {
			throw new GeneralSAMLException("No builder found for Subject");
		}
		Subject s = sb.buildObject();
		if (s == null) {
			throw new GeneralSAMLException("Unable to build the object Subject");
		}
		s.setNameID(createNameID(subject, spProvidedId));

		SubjectConfirmationBuilder scb = (SubjectConfirmationBuilder) builderFactory
				.getBuilder(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
		SubjectConfirmation sc = scb.buildObject();
		// Holder-of-key method: a relying party checks the presenter against the KeyInfo placed in
		// the confirmation data below.
		sc.setMethod("urn:oasis:names:tc:SAML:2.0:cm:holder-of-key");
		s.getSubjectConfirmations().add(sc);

		SubjectConfirmationDataBuilder subjectConfirmationDataBuilder = (SubjectConfirmationDataBuilder) builderFactory
				.getBuilder(SubjectConfirmationData.DEFAULT_ELEMENT_NAME);
		SubjectConfirmationData scd = subjectConfirmationDataBuilder.buildObject();

		// The holder-of-key certificate travels as KeyInfo inside SubjectConfirmationData. This is
		// what binds the assertion to whoever holds the matching private key.
		scd.getUnknownXMLObjects().add(signer.generateKeyInfoHoK(hok_cert));
		sc.setSubjectConfirmationData(scd);

		s.getSubjectConfirmations().add(sc);

		return s;

	}

	/**
	 * createSubject - Holder of Key with Modulus and Exponential values
	 * 
	 * @param subject
	 *            subject
	 * @param spProvidedId
	 *            spProvidedId
	 * @return a {@link org.opensaml.saml2.core.Subject} object.
	 * @throws GeneralSAMLException
	 *             GeneralSAMLException
	 */
	public Subject createSubjectModulusExponent(String subject, String spProvidedId, X509Certificate hok_cert)
			throws GeneralSAMLException {
		if (subject == null) {
			throw new GeneralSAMLException("No subject was passed");
		}

		// Unlike createSubject, the NameID built here never carries an SPProvidedID, whatever
		// spProvidedId is passed.
		DefaultSAMLSigner signer = new DefaultSAMLSigner(this.logger);
		SubjectBuilder sb = (SubjectBuilder) builderFactory.getBuilder(Subject.DEFAULT_ELEMENT_NAME);
		if (sb == null) {
			throw new GeneralSAMLException("No builder found for Subject");
		}
		Subject s = sb.buildObject();
		if (s == null) {
			throw new GeneralSAMLException("Unable to build the object Subject");
		}
		// Not sending back the SPProvidedId
		s.setNameID(createNameID(subject, null));

		SubjectConfirmationBuilder scb = (SubjectConfirmationBuilder) builderFactory
				.getBuilder(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
		SubjectConfirmation sc = scb.buildObject();
		sc.setMethod("urn:oasis:names:tc:SAML:2.0:cm:holder-of-key");
		s.getSubjectConfirmations().add(sc);

		SubjectConfirmationDataBuilder subjectConfirmationDataBuilder = (SubjectConfirmationDataBuilder) builderFactory
				.getBuilder(SubjectConfirmationData.DEFAULT_ELEMENT_NAME);
		SubjectConfirmationData scd = subjectConfirmationDataBuilder.buildObject();

		// Same layout as the holder-of-key subject, but the KeyInfo comes from
		// generateKeyInfoHoKModulusExponent.
		scd.getUnknownXMLObjects().add(signer.generateKeyInfoHoKModulusExponent(hok_cert));
		sc.setSubjectConfirmationData(scd);

		s.getSubjectConfirmations().add(sc);

		return s;

	}

	/**
	 * createNameID.
	 * 
	 * @param subject
	 *            subject
	 * @param spProvidedId
	 *            spProvidedId
	 * @return a {@link org.opensaml.saml2.core.NameID} object.
	 * @throws GeneralSAMLException
	 *             GeneralSAMLException
	 */
	public NameID createNameID(String subject, String spProvidedId) throws GeneralSAMLException {
		if (subject == null) {
			throw new GeneralSAMLException("No subject was passed");
		}
		NameIDBuilder nb = (NameIDBuilder) builderFactory.getBuilder(NameID.DEFAULT_ELEMENT_NAME);
		if (nb == null) {
			throw new GeneralSAMLException("No builder can be found for NameID");
		}
		NameID n = nb.buildObject();
		if (n == null) {
			throw new GeneralSAMLException("No nameid builder found");
		}
		// Every NameID from this method is declared as an email address. The subject value is
		// stored as given, without checking that it is one.
		n.setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress");
		n.setValue(subject);
		// When spProvidedId is null, the SPProvidedID attribute is left off rather than set empty.
		if (spProvidedId != null) {
			n.setSPProvidedID(spProvidedId);
		}
		return n;
	}

	/**
	 * Build a NameID object for SAML assertion.
	 * 
	 * @return NameID holding the subject name of the X509 certificate
	 * @throws GeneralSAMLException
	 *             general SAMLException
	 */
	public NameID createNameIDShit(String subject, String spProvidedId, X509Certificate cert)
			throws GeneralSAMLException {
		if (subject == null) {
			throw new GeneralSAMLException("No subject was passed");
		}
		NameIDBuilder nb = (NameIDBuilder) builderFactory.getBuilder(NameID.DEFAULT_ELEMENT_NAME);
		if (nb == null) {
			throw new GeneralSAMLException("No builder can be found for NameID");
		}
		NameID n = nb.buildObject();
		if (n == null) {
			throw new GeneralSAMLException("No nameid builder found");
		}
		// X509SubjectName format matches the DN value set below, unlike the emailAddress format
		// used in createNameID.
		n.setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName");
		// The NameID value comes from the certificate's subject DN. The subject argument is only
		// checked for null and is not used otherwise, so cert must be non-null.
		n.setValue(cert.getSubjectDN().toString());

		if (spProvidedId != null) {
			n.setSPProvidedID(spProvidedId);
		}
		return n;
	}

	/**
	 * createAssertion.
	 * 
	 * @return a {@link org.opensaml.saml2.core.Assertion} object.
	 * @throws GeneralSAMLException
	 *             GeneralSAMLException
	 */
	public Assertion createAssertion() throws GeneralSAMLException {
		AssertionBuilder ab = (AssertionBuilder) builderFactory.getBuilder(Assertion.DEFAULT_ELEMENT_NAME);
		if (ab == null) {
			throw new GeneralSAMLException("No builder for object found: Assertion");
		}
		return ab.buildObject();
	}

	/**
	 * createAttributeStatementObject.
	 * 
	 * @return a {@link org.opensaml.saml2.core.AttributeStatement} object.
	 * @throws GeneralSAMLException
	 *             GeneralSAMLException
	 */
	public AttributeStatement createAttributeStatementObject() throws GeneralSAMLException {
		AttributeStatementBuilder asb = (AttributeStatementBuilder) builderFactory
				.getBuilder(AttributeStatement.DEFAULT_ELEMENT_NAME);
		if (asb == null) {
			throw new GeneralSAMLException("No builder for object found: AttributeStatement");
		}
		return asb.buildObject();
	}

	/**
	 * createAttribute.
	 * 
	 * @param ab
	 *            ab
	 * @param friendlyName
	 *            friendlyName
	 * @param nameFormat
	 *            nameFormat
	 * @param name
	 *            name
	 * @param value
	 *            value
	 * @return a {@link org.opensaml.saml2.core.Attribute} object.
	 * @throws GeneralSAMLException
	 *             GeneralSAMLException
	 */
	public Attribute createAttribute(AttributeBuilder ab, String friendlyName, String nameFormat, String name,
			Object[] value) throws GeneralSAMLException {

		// Name, friendly name and name format may be null; only the builder and the value array
		// are required.
		if (ab == null) {
			throw new GeneralSAMLException("No attribute builder passed");
		}
		if (value == null) {
			throw new GeneralSAMLException("No value passed");
		}

		Attribute a = ab.buildObject();
		a.setFriendlyName(friendlyName);
		a.setName(name);
		a.setNameFormat(nameFormat);

		// The type checks are separate ifs, not else-ifs, so a value that implements several of
		// these types is added once per type it matches. A String becomes an xs:string value.
		// Null entries and objects of any other type are skipped without error, and an empty
		// array yields an attribute with no values.
		for (int i = 0; i < value.length; i++) {
			if (value[i] instanceof String) {
				XSString xs = (XSString) builderFactory.getBuilder(XSString.TYPE_NAME)
						.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
				xs.setValue((String) value[i]);
				a.getAttributeValues().add(xs);
			}
			if (value[i] instanceof XSString) {
				a.getAttributeValues().add((XSString) value[i]);
			}
			if (value[i] instanceof XSAny) {
				a.getAttributeValues().add((XSAny) value[i]);
			}
			if (value[i] instanceof XSBase64Binary) {
				a.getAttributeValues().add((XSBase64Binary) value[i]);
			}
			if (value[i] instanceof XSInteger) {
				a.getAttributeValues().add((XSInteger) value[i]);
			}
			if (value[i] instanceof XSQName) {
				a.getAttributeValues().add((XSQName) value[i]);
			}
			if (value[i] instanceof XSURI) {
				a.getAttributeValues().add((XSURI) value[i]);
			}
			if (value[i] instanceof XSDateTime) {
				a.getAttributeValues().add((XSDateTime) value[i]);
			}

		}
		return a;
	}

	/**
	 * createXspa.
	 * 
	 * @param xspaSubject
	 *            xspaSubject
	 * @param xspaRole
	 *            xspaRole
	 * @param xspaOrganization
	 *            xspaOrganization
	 * @param xspaOrganizationID
	 *            xspaOrganizationID
	 * @param purpose_of_use
	 *            purpose_of_use
	 * @return a {@link org.opensaml.saml2.core.AttributeStatement} object.
	 * @throws GeneralSAMLException
	 *             GeneralSAMLException
	 */
	public AttributeStatement createXspa(String xspaSubject, String xspaRole, String xspaOrganization,
			String xspaOrganizationID, String purpose_of_use) throws GeneralSAMLException {
		return createXspa(xspaSubject, xspaRole, xspaOrganization, xspaOrganizationID, purpose_of_use, false);
	}

	/**
	 * createXspa - an XUA token can be generated for NHIN Requests or for EHR Vendors, indicated through the passing
	 * of the boolean isForNHIN. Role and Purpose of Use are only added when enabled in the configuration.
	 * 
	 * @param xspaSubject
	 *            xspaSubject
	 * @param xspaRole
	 *            xspaRole
	 * @param xspaOrganization
	 *            xspaOrganization
	 * @param xspaOrganizationID
	 *            xspaOrganizationID
	 * @param purpose_of_use
	 *            purpose_of_use
	 * @param isForNHIN
	 *            isForNHIN
	 * @return a {@link org.opensaml.saml2.core.AttributeStatement} object.
	 * @throws GeneralSAMLException
	 *             GeneralSAMLException
	 */
	public AttributeStatement createXspa(String xspaSubject, String xspaRole, String xspaOrganization,
			String xspaOrganizationID, String purpose_of_use, boolean isForNHIN) throws GeneralSAMLException {

		// build the AttributeStatement
		AttributeStatement as = createAttributeStatementObject();

		// building the builders
		XSStringBuilder xsb = (XSStringBuilder) builderFactory.getBuilder(XSString.TYPE_NAME);
		XSURIBuilder xsub = (XSURIBuilder) builderFactory.getBuilder(XSURI.TYPE_NAME);
		AttributeBuilder ab = (AttributeBuilder) builderFactory.getBuilder(Attribute.DEFAULT_ELEMENT_NAME);

		// Attributes are appended in a fixed order: subject, role, organization, organization ID,
		// purpose of use. Each is left out when its argument is null.
		if (xspaSubject != null) {
			// builds the XSString objects (attribute values)
			XSString xspaSubjectXS = (XSString) xsb.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
			xspaSubjectXS.setValue(xspaSubject);
			Attribute xspaSubjectObject = null;
			// Both branches build the same attribute, so isForNHIN does not change what this
			// method returns.
			if (isForNHIN) {
				xspaSubjectObject = createAttribute(ab, "XSPA Subject", "urn:oasis:names:tc:SAML:2.0:attrname-format:uri",
						XSPAConstants.SUBJECT, new XSString[] { xspaSubjectXS });
			} else {
				xspaSubjectObject = createAttribute(ab, "XSPA Subject", "urn:oasis:names:tc:SAML:2.0:attrname-format:uri",
						XSPAConstants.SUBJECT, new XSString[] { xspaSubjectXS });
			}
			as.getAttributes().add(xspaSubjectObject);
		}

		/*
		 * XSPA Role is optional (configuration)
		 */
		if (XUAPLUSPLUSConf.getInstance().isXsparole() && xspaRole != null) {
			XSString xspaRoleXS = (XSString) xsb.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
			xspaRoleXS.setValue(xspaRole);
			Attribute xspaRoleObject = createAttribute(ab, "XSPA Role", "urn:oasis:names:tc:SAML:2.0:attrname-format:uri",
					"urn:oasis:names:tc:xacml:2.0:subject:role", new XSString[] { xspaRoleXS });
			as.getAttributes().add(xspaRoleObject);
		}

		if (xspaOrganization != null) {
			XSString xspaOrganizationXS = (XSString) xsb.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
			xspaOrganizationXS.setValue(xspaOrganization);
			Attribute xspaOrganizationObject = createAttribute(ab, "XSPA Organization",
					"urn:oasis:names:tc:SAML:2.0:attrname-format:uri", "urn:oasis:names:tc:xspa:1.0:subject:organization",
					new XSString[] { xspaOrganizationXS });
			as.getAttributes().add(xspaOrganizationObject);
		}

		if (xspaOrganizationID != null) {
			// builds the XSURI objects (attribute values)
			XSURI xspaOrgIdXS = (XSURI) xsub.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSURI.TYPE_NAME);
			xspaOrgIdXS.setValue(xspaOrganizationID);
			Attribute xspaOrgIdObject = createAttribute(ab, "XSPA Organization ID",
					"urn:oasis:names:tc:SAML:2.0:attrname-format:uri", "urn:oasis:names:tc:xspa:1.0:subject:organization-id",
					new XSURI[] { xspaOrgIdXS });
			as.getAttributes().add(xspaOrgIdObject);
		}

		/*
		 * XSPA Purpose of Use is optional (configuration)
		 */
		if (XUAPLUSPLUSConf.getInstance().isXspapou() && purpose_of_use != null) {
			XSString xspaPouXS = (XSString) xsb.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
			xspaPouXS.setValue(purpose_of_use);
			Attribute xspaPoUObject = createAttribute(ab, "XSPA Purpose of Use", "urn:oasis:names:tc:SAML:2.0:attrname-format:uri",
					"urn:oasis:names:tc:xspa:1.0:subject:purposeofuse", new XSString[] { xspaPouXS });
			as.getAttributes().add(xspaPoUObject);
		}

		return as;
	}
}
