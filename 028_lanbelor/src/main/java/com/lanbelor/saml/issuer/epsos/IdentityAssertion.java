/*
 * Builds and signs SAML 2.0 identity assertions, either from explicit user and XSPA values or by
 * re-issuing an assertion received from a member state. The main issue overload validates its
 * inputs and fills in the subject, conditions and authentication statement through
 * XUASignedTokenIssuer. It then either copies caller-supplied attribute statements or builds the
 * XSPA attributes from the role mapping document, and finally signs with DefaultSAMLSigner. The
 * second overload checks an incoming assertion's signature against the configured trusted
 * certificates, pulls out its user, lifetime, audiences, authentication context and first
 * attribute statement, and feeds them back into the first overload. Each issue call stores the
 * signed DOM element, which getSignedAssertionElement returns afterwards, so the order of calls
 * matters.
 */
package com.lanbelor.saml.issuer.epsos;

import com.lanbelor.configuration.exception.ConfigurationException;
import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.issuer.XUASignedTokenIssuer;
import com.lanbelor.saml.issuer.epsos.rolemapping.PermissionType;
import com.lanbelor.saml.issuer.epsos.rolemapping.RoleMappingParser;
import com.lanbelor.saml.issuer.epsos.rolemapping.RoleType;
import com.lanbelor.saml.sign.validators.DefaultSignatureValidator;
import com.lanbelor.saml.signer.DefaultSAMLSigner;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.saml.utils.XSPAConstants;
import com.lanbelor.xua.configuration.client.ClientXUAConfiguration;
import com.lanbelor.xua.configuration.server.ServerXUAConfiguration;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.impl.AttributeBuilder;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.schema.XSURI;
import org.opensaml.xml.schema.impl.XSStringBuilder;
import org.opensaml.xml.schema.impl.XSURIBuilder;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class IdentityAssertion {
	private Logger logger = Logger.getLogger(IdentityAssertion.class);
	/**
	 * Needed only when no attribute statement is passed in: the XSPA branch of issue rejects the
	 * call if this is still null.
	 */
	private Document role_mapping;
	/**
	 * Replaced with a new signer on every issue call; it is never read elsewhere.
	 */
	private DefaultSAMLSigner signer;
	/**
	 * Set only after signing succeeds in issue. Until then getSignedAssertionElement throws, and
	 * each later call overwrites it.
	 */
	private Element assertionElement;
	
	/**
	 * The argument is not read and nothing is initialised here; the role mapping has to be
	 * supplied through setXmlRoleMappingFile before issuing from XSPA values.
	 */
	public IdentityAssertion(Object arg) throws IdentityAssertionException {}
	
	/**
	 * Sets the XMLDocument with the role mapping file (modified with EPSOS
	 * roles)
	 */
	public void setXmlRoleMappingFile(Document xmlDoc) {
		// The same reference is handed to the role mapping parser and parsed again on each XSPA
		// issue call.
		role_mapping = xmlDoc;
	}
	
	/**
	 * Builds, signs and returns an assertion valid from now for minutes_validity minutes. The XSPA
	 * parameters and role mapping are checked only when additionalAttributes holds no
	 * AttributeStatement; otherwise they may all be null. The signed DOM form is kept for
	 * getSignedAssertionElement.
	 */
	public Assertion issue(String user,
			String format,
			String issuer,
			int minutes_validity,
			String[] audienceRestrictions,
			String authnCtxClassReference,
			String xspaSubject,
			String xspaRole,
			String xspaSpeciality,
			String xspaOrganization,
			String xspaOrganizationId,
			String xspaType,
			String xspaLocality,
			String purpose_of_use,
			X509Certificate cert,
			PrivateKey key,
			Element[] additionalAttributes) throws GeneralSAMLException {
		String epsosRole = null;

		if (user == null)
			throw new GeneralSAMLException("No username passed");
		// A null NameID format falls back to the SAML 1.1 unspecified format instead of failing.
		if (format == null)
			format = "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified";
		if (issuer == null)
			throw new GeneralSAMLException("No issuer was passed");
		// Only an upper bound of 240 minutes (four hours) is enforced; 240 itself passes.
		if (minutes_validity > 4 * 60)
			throw new GeneralSAMLException("Value too long for validity");
		if (audienceRestrictions == null || audienceRestrictions.length == 0)
			throw new GeneralSAMLException("No audience restriction list passed");
		if (authnCtxClassReference == null)
			throw new GeneralSAMLException("No authentication context class reference passed");
		

		XUASignedTokenIssuer xuaIssuer = new XUASignedTokenIssuer(logger);
		Assertion assertion = xuaIssuer.createAssertion();
		
		assertion.setVersion(SAMLVersion.VERSION_20);
		
		DateTime issueInstant = new DateTime();
		assertion.setIssueInstant(issueInstant);
		
		UUID uuid = UUID.randomUUID();
		// Prefixing an underscore keeps the ID a valid XML NCName, because a random UUID string
		// may start with a digit.
		String sUuid = "_" + uuid.toString();
		assertion.setID(sUuid);
		
		Issuer issuerObject = xuaIssuer.createIssuer(issuer, "urn:epsos:wp34:assertions");
		assertion.setIssuer(issuerObject);
		
		NameID nameIdObject = xuaIssuer.createNameID(user, null);
		nameIdObject.setFormat(format);
		
		Subject subject = xuaIssuer.createSubjectObject();
		subject.setNameID(nameIdObject);
		
		//add subject confirmation with sender vouches
		SubjectConfirmation subjectConfirmation = xuaIssuer.createSubjectConfirmationObject();
		subjectConfirmation.setMethod("urn:oasis:names:tc:SAML:2.0:cm:sender-vouches");
		subject.getSubjectConfirmations().add(subjectConfirmation);
		
		assertion.setSubject(subject);
		
		// Both the validity window and the session end are issueInstant plus minutes_validity; for
		// 60, an assertion issued at 10:00 is valid until 11:00.
		Conditions conditions = xuaIssuer.createCondition(issueInstant, issueInstant.plusMinutes(minutes_validity), audienceRestrictions);
		assertion.setConditions(conditions);

		AuthnStatement authnStmt = xuaIssuer.createAuthnStatement(issueInstant, authnCtxClassReference);
		authnStmt.setSessionNotOnOrAfter(issueInstant.plusMinutes(minutes_validity));
		assertion.getAuthnStatements().add(authnStmt);
		
		// Checking the attributes to see if I have attribute statement
		// elements
		boolean found_attribute_stmt = false;
		// Elements that parse to anything other than an AttributeStatement are accepted but not
		// added to the assertion.
		if (additionalAttributes != null) {
			for (int i = 0; i < additionalAttributes.length; i++) {
				try {
					XMLObject object = SAML2Utils.fromElement(additionalAttributes[i]);
					if (object instanceof AttributeStatement) {
						assertion.getAttributeStatements().add((AttributeStatement)object);
						found_attribute_stmt = true;
					}
				}
				catch(Throwable e) {
					// Any parse failure aborts the whole issue call, reporting the zero-based
					// index of the offending element.
					throw new GeneralSAMLException("Unable to undersand the " + i + " attribute passed.", e);
				}
			}
		}
		
		// Only when none of the supplied elements was an attribute statement are the XSPA values
		// required and turned into a freshly built statement.
		if (!found_attribute_stmt)
		{
			if (xspaSubject == null)
				throw new GeneralSAMLException("Subject is mandatory");
			if (xspaRole == null)
				throw new GeneralSAMLException("Structural role is mandatory");
			if (xspaType == null)
				throw new GeneralSAMLException("Type of HCPO is mandatory");
			if (xspaLocality == null)
				throw new GeneralSAMLException("Locality is mandatory");
			if (purpose_of_use == null)
				throw new GeneralSAMLException("Purpose of use is mandatory");
			if (role_mapping == null)
				throw new GeneralSAMLException("No role mapping document was passed");
			// The comparison is exact and case-sensitive, so "treatment" is rejected.
			if (!purpose_of_use.equals("TREATMENT") && !purpose_of_use.equals("EMERGENCY"))
				throw new GeneralSAMLException("Invalid purpose of use");
			
			
			AttributeStatement as = xuaIssuer.createAttributeStatementObject();
			assertion.getAttributeStatements().add(as);
			
			// The builders come from the issuer's builder factory; each attribute value below is
			// built as an AttributeValue element typed xs:string, or xs:anyURI for the
			// organisation ID.
			XSStringBuilder xsb = (XSStringBuilder) xuaIssuer.bf.getBuilder(XSString.TYPE_NAME);
			XSURIBuilder xsub = (XSURIBuilder) xuaIssuer.bf.getBuilder(XSURI.TYPE_NAME);
			AttributeBuilder ab = (AttributeBuilder) xuaIssuer.bf.getBuilder(Attribute.DEFAULT_ELEMENT_NAME);
			
			//The xspa subject
			XSString xspaSubjectXS = (XSString) xsb.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
			xspaSubjectXS.setValue(xspaSubject);
			Attribute xspaSubjectObject = xuaIssuer.createAttribute(ab,
					"XSPA Subject",
					"urn:oasis:names:tc:SAML:2.0:attrname-format:uri",
					XSPAConstants.SUBJECT,
					new XSString[] { xspaSubjectXS });
			as.getAttributes().add(xspaSubjectObject);
			
			//The xspa role, looked up in the role mapping
			RoleMappingParser roleParser = RoleMappingParser.getInstance("EPSOSv1");

			roleParser.setDocument(role_mapping);
			roleParser.setLogger(logger);
			roleParser.parse();
			
			RoleType role = roleParser.searchAndCreate(xspaRole);
			
			// searchAndCreate is expected to return a role object even for an unknown input. An
			// unmatched role shows up as a null epSOS role name, which aborts issuance.
			if (role.getEpsosRole().getRoleName() == null)
				throw new GeneralSAMLException("The role passed can't be found in the schema");
			
			epsosRole = role.getEpsosRole().getRoleName().value();
			  
			// The mapped role may name a second role it acts on behalf of; that name is resolved
			// through the same mapping, and its epSOS role name replaces it below.
			String onBehalfOf = role.getOnBehalfOf();
			
			RoleType onBehalfOfRole = null;
			
			if (onBehalfOf != null) {
				onBehalfOfRole = roleParser.searchAndCreate(onBehalfOf);
				if (onBehalfOfRole.getEpsosRole().getRoleName() == null)
					throw new GeneralSAMLException("The on behalf of role can't be found in the schema");
				onBehalfOf = onBehalfOfRole.getEpsosRole().getRoleName().value();
			}				
			
			XSString xspaRoleXS = (XSString) xsb.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
			xspaRoleXS.setValue(epsosRole);
			Attribute xspaRoleObject = xuaIssuer.createAttribute(ab,
					"XSPA Role",
					"urn:oasis:names:tc:SAML:2.0:attrname-format:uri",
					"urn:oasis:names:tc:xacml:2.0:subject:role",
					new XSString[] { xspaRoleXS });
			as.getAttributes().add(xspaRoleObject);
			
			// Each permission ID from the mapped role becomes one value under the HL7 permission
			// URN prefix. A role without permissions still produces the attribute, with zero
			// values.
			List<PermissionType> perm_list = role.getPermission();
			int perm_list_size = perm_list.size();
			XSString[] perm_values = new XSString[perm_list_size];
			for (int i=0;i<perm_list_size;i++) {
				XSString value = (XSString) xsb.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
				value.setValue("urn:oasis:names:tc:xspa:1.0:subject:hl7:permission:" + perm_list.get(i).getId().value());
				perm_values[i] = value;
			}
			Attribute permissions = xuaIssuer.createAttribute(ab,
					"Hl7 Permissions",
					"urn:oasis:names:tc:SAML:2.0:attrname-format:uri",
					"urn:oasis:names:tc:xspa:1.0:subject:hl7:permission",
					perm_values);
			as.getAttributes().add(permissions);
			
			// Speciality, on-behalf-of, organisation and organisation ID are added only when
			// non-null; facility type, purpose of use and locality always follow, since they were
			// checked above.
			if (xspaSpeciality != null) {
				XSString xspaSpecialityXS = (XSString) xsb.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
				xspaSpecialityXS.setValue(xspaSpeciality);
				Attribute xspaSpecialityObject = xuaIssuer.createAttribute(ab,
						"HITSP Clinical Speciality",
						"urn:oasis:names:tc:SAML:2.0:attrname-format:uri",
						"urn:epsos:names:wp3.4:subject:clinical-speciality",
						new XSString[] { xspaSpecialityXS });
				as.getAttributes().add(xspaSpecialityObject);
			}
			
			if (onBehalfOf != null) {
				XSString xspaOnBehalfOfXS = (XSString) xsb.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
				xspaOnBehalfOfXS.setValue(onBehalfOf);
				Attribute xspaOnBehalfOfObject = xuaIssuer.createAttribute(ab,
						"OnBehalfOf",
						"urn:oasis:names:tc:SAML:2.0:attrname-format:uri",
						"urn:epsos:names:wp3.4:subject:on-behalf-of",
						new XSString[] { xspaOnBehalfOfXS });
				as.getAttributes().add(xspaOnBehalfOfObject);
			}
			
			if (xspaOrganization != null) {
				XSString xspaOrganizationXS = (XSString) xsb.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
				xspaOrganizationXS.setValue(xspaOrganization);
				Attribute xspaOrganizationObject = xuaIssuer.createAttribute(ab,
						"XSPA Organization",
						"urn:oasis:names:tc:SAML:2.0:attrname-format:uri",
						"urn:oasis:names:tc:xspa:1.0:subject:organization",
						new XSString[] { xspaOrganizationXS });
				as.getAttributes().add(xspaOrganizationObject);
			}
			
			if (xspaOrganizationId != null) {
				// The organisation ID is typed as a URI, unlike the other attributes, which are
				// plain strings.
				XSURI xspaOrgIdXS = (XSURI) xsub.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSURI.TYPE_NAME);
				xspaOrgIdXS.setValue(xspaOrganizationId);
				Attribute xspaOrgIdObject = xuaIssuer.createAttribute(ab,
						"XSPA Organization ID",
						"urn:oasis:names:tc:SAML:2.0:attrname-format:uri",
						"urn:oasis:names:tc:xspa:1.0:subject:organization-id",
						new XSURI[] { xspaOrgIdXS });
				as.getAttributes().add(xspaOrgIdObject);
			}
			
			XSString xspaTypeXS = (XSString) xsb.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
			xspaTypeXS.setValue(xspaType);
			Attribute xspaTypeObject = xuaIssuer.createAttribute(ab,
					"epSOS Healthcare Facility Type",
					"urn:oasis:names:tc:SAML:2.0:attrname-format:uri",
					"urn:epsos:names:wp3.4:subject:healthcare-facility-type",
					new XSString[] { xspaTypeXS });
			as.getAttributes().add(xspaTypeObject);
			
			XSString xspaPouXS = (XSString) xsb.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
			xspaPouXS.setValue(purpose_of_use);
			Attribute xspaPoUObject = xuaIssuer.createAttribute(ab,
					"XSPA Purpose of Use",
					"urn:oasis:names:tc:SAML:2.0:attrname-format:uri",
					"urn:oasis:names:tc:xspa:1.0:subject:purposeofuse",
					new XSString[] { xspaPouXS });
			as.getAttributes().add(xspaPoUObject);
			
			XSString xspaLocalityXS = (XSString) xsb.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
			xspaLocalityXS.setValue(xspaLocality);
			Attribute xspaLocalityObject = xuaIssuer.createAttribute(ab,
					"XSPA Locality",
					"urn:oasis:names:tc:SAML:2.0:attrname-format:uri",
					"urn:oasis:names:tc:xspa:1.0:environment:locality",
					new XSString[] { xspaLocalityXS });
			as.getAttributes().add(xspaLocalityObject);
		}
		
		// Sign the assertion with the given key and certificate
		signer = new DefaultSAMLSigner(logger);
		// The key info is derived from the certificate and attached to the signature before the
		// signature is set on the assertion, so that signAndConvert can marshal and sign it.
		KeyInfo ki = signer.generateKeyInfo(cert);
		Signature signature = signer.generateSignature(ki, cert, key);
		assertion.setSignature(signature);
		
		try {
			// The marshalled, signed DOM element is kept in assertionElement; a SignatureException
			// leaves the previous value in place.
			assertionElement = signer.signAndConvert(assertion, signature);
		}
		catch(SignatureException e) {
			throw new GeneralSAMLException(e);
		}
		
		// The portal URI itself is not used here. If the configuration cannot be read, issue fails
		// after signing, even though assertionElement has already been updated.
		try {
			ClientXUAConfiguration.getInstance().getConfigurationFor(
					"SPIRIT_IDP").getPortalUri();
		} catch (ConfigurationException e) {
			throw new GeneralSAMLException(e);
		}
		
		// The returned object carries the signature; callers needing the DOM form use
		// getSignedAssertionElement.
		return assertion;		
	}
	
	/**
	 * Returns the element from the most recent successful signing step, and throws before any
	 * issue call has reached it.
	 */
	public Element getSignedAssertionElement() {
		if (assertionElement == null) {
			throw new IllegalStateException("The issue() method must be called before");
		}
		return assertionElement;
	}
	
	/**
	 * Re-issues a member state's assertion under this issuer and key. Its lifetime, audiences,
	 * authentication context and first attribute statement are carried over, and it passes through
	 * the attribute-statement branch of the main issue overload.
	 */
	public Assertion issue(Element member_state_assertion,
			String issuer,
			X509Certificate certificate,
			PrivateKey key) throws GeneralSAMLException {
			
		// De-serializes the assertion passed by the member state
		// and checks its signature
		Assertion ass = (Assertion)SAML2Utils.fromElement(member_state_assertion);
		
		logger.debug("Computed assertion: from the member state");
		
		// Checking the signature against the trusted certificates
		try {
			DefaultSignatureValidator validator = 
				new DefaultSignatureValidator(null);
			// The validator receives null, and the signature is checked against the trusted
			// certificates from the server configuration; any failure becomes the single generic
			// exception below.
			validator.validate(ass.getSignature(), ServerXUAConfiguration.getInstance().getTrusted_certs());
		}
		catch(Throwable e) {
			throw new GeneralSAMLException("Unable to valiate the signature of the given assertion. Causes can be: 1) unable to find a signature 2) unable to find x509data (the first is taken) 3) unable to find the certificate (the first is taken) 4) unable to decode the certificate 5) the certificate is not trusted");
		}
		logger.debug("Validated signature against the trusted certificates");		
		
		// Checking user 		
		String user = null;
		try {
			user = ass.getSubject().getNameID().getValue();
		}
		catch(Throwable e) {
			throw new GeneralSAMLException("Invalid assertion format: subject", e);			
		}
		logger.debug("Got user: " + user);
		
		// Computing the validity in minutes
		int validity;
		try {
			DateTime notBefore = ass.getConditions().getNotBefore();
			DateTime notOnOrAfter = ass.getConditions().getNotOnOrAfter();
			// An expired assertion is rejected, but this exception is caught by the handler below,
			// so it reaches the caller as the cause of the validity error.
			if (!notOnOrAfter.isAfterNow())
				throw new GeneralSAMLException("The given assertion is expired");
			long val = notOnOrAfter.toDate().getTime() - notBefore.toDate().getTime();
			
			// The full span is used, not the remaining time, and integer division drops seconds:
			// notBefore 10:00:00 to notOnOrAfter 12:30:45 gives 9,045,000 ms, which is 150
			// minutes. A span over 240 minutes makes the nested issue call fail.
			validity = (int)(val/(1000*60));
		}
		catch(Throwable e) {
			throw new GeneralSAMLException("Invalid assertion format: validity", e);
		}
		logger.debug("Computed validity: " + validity);
		
		// Finding audience restriction from the conditions
		String[] audienceRestrictions = null;
		// Audience URIs from every AudienceRestriction are flattened into one array in document
		// order. An assertion without any yields an empty array, which the nested issue call
		// rejects.
		try {
			LinkedList<String> audienceURIs = new LinkedList<String>();
			List<AudienceRestriction> li = ass.getConditions().getAudienceRestrictions();
			int size = li.size();
			for(int i=0;i<size;i++) {
				AudienceRestriction ar = li.get(i);
				List<Audience> li1 = ar.getAudiences();
				int size1 = li1.size();
				for (int j=0;j<size1;j++) {
					Audience aud = li1.get(j);
					audienceURIs.add(aud.getAudienceURI());
				}
			}
			int newsize = audienceURIs.size();
			audienceRestrictions = new String[newsize];
			for (int i=0;i<newsize;i++) {
				audienceRestrictions[i] = audienceURIs.get(i);
			}
		}
		catch(Throwable e) {
			throw new GeneralSAMLException("Invalid assertion format: audience restrictions", e);
		}
		for (int i=0;i<audienceRestrictions.length;i++) {
			logger.debug("Computed audience restriction: " + audienceRestrictions[i]);	
		}
		
		// Computing the authentication context class reference
		String authnCtxClassRef = null;
		try {
			// Only the first authentication statement is read; a missing statement, context or
			// class reference ends up in this catch.
			authnCtxClassRef = ((AuthnStatement)ass.getAuthnStatements().get(0)).getAuthnContext().getAuthnContextClassRef().getAuthnContextClassRef();
		}
		catch(Throwable e) {
			throw new GeneralSAMLException("Invalid assertion format: authentication context class reference");
		}
		logger.debug("Computed authnCtxClassRef: " + authnCtxClassRef);
		
		// Read the attribute statement for the additional attributes
		Element additionalAttributes = null;
		try {
			// Only the first attribute statement is carried over. Being an AttributeStatement, it
			// makes the nested issue skip the XSPA fields and the role mapping, so all the nulls
			// passed below are accepted.
			AttributeStatement atttributeStatement = (AttributeStatement)ass.getAttributeStatements().get(0);
			additionalAttributes = SAML2Utils.toElement(atttributeStatement);
		}
		catch(Throwable e) {
			throw new GeneralSAMLException("Invalid assertion format: attribute statement");
		}
		logger.debug("Computed additional attributes");
		
		// A null format makes the nested call use the unspecified NameID format, not the format of
		// the original assertion.
		return issue(user, 
				null,
				issuer, 
				validity, 
				audienceRestrictions, 
				authnCtxClassRef,
				null,
				null,
				null,
				null,
				null, 
				null,
				null,
				null,
				certificate,
				key,
				// The attribute statement as Element
				new Element[] { additionalAttributes });
	}

}
