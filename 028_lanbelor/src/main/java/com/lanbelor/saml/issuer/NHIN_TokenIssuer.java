/*
 * Builds one SAML 2.0 assertion as a signed DOM element. It holds a holder-of-key subject, a
 * time-limited audience condition, an authentication statement, an XSPA attribute statement and a
 * PERMIT authorization decision statement. The attribute statement gets further attributes
 * depending on XUA++ flags and on inputs: home community id, resource id, a SNOMED-mapped role,
 * and a purpose of use. The decision statement carries the consent policy in an unsigned evidence
 * assertion. Both configuration singletons are read once, at construction. The optional
 * certificate and key must be set through the setters before issueNHIN to replace the configured
 * issuer credentials.
 */
package com.lanbelor.saml.issuer;

import com.lanbelor.saml.signer.DefaultSAMLSigner;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.saml.utils.PoUObject;
import com.lanbelor.saml.utils.RoleObject;
import com.lanbelor.saml.utils.SNOMED_POU_Parser;
import com.lanbelor.saml.utils.SNOMED_ROLES_Parser;
import com.lanbelor.xua.configuration.server.ServerXUAConfiguration;
import com.lanbelor.xua.configuration.server.XUAPLUSPLUSConf;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.UUID;

import javax.xml.namespace.QName;

import org.joda.time.DateTime;
import org.opensaml.saml2.core.Action;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.AuthzDecisionStatement;
import org.opensaml.saml2.core.DecisionTypeEnumeration;
import org.opensaml.saml2.core.Evidence;
import org.opensaml.saml2.core.impl.ActionBuilder;
import org.opensaml.saml2.core.impl.AssertionBuilder;
import org.opensaml.saml2.core.impl.AttributeBuilder;
import org.opensaml.saml2.core.impl.AttributeStatementBuilder;
import org.opensaml.saml2.core.impl.AuthzDecisionStatementBuilder;
import org.opensaml.saml2.core.impl.EvidenceBuilder;
import org.opensaml.xml.NamespaceManager;
import org.opensaml.xml.schema.XSAny;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.schema.XSURI;
import org.opensaml.xml.schema.impl.XSAnyBuilder;
import org.opensaml.xml.schema.impl.XSStringBuilder;
import org.opensaml.xml.schema.impl.XSURIBuilder;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureException;
import org.w3c.dom.Element;

/**
 * This is a class that is used to generate NHIN assertions
 */
public class NHIN_TokenIssuer {

	private ArchiveLogMessage l;
	/**
	 * Supplies issuer URI, lifetime, audience, home community id and default issuer credentials.
	 */
	private ServerXUAConfiguration conf;
	/**
	 * Holds the XUA++ switches deciding which optional attributes are emitted, plus the role and
	 * purpose-of-use mapping elements.
	 */
	private XUAPLUSPLUSConf conf1;
	/**
	 * Null means the configured issuer certificate goes into the KeyInfo.
	 */
	private X509Certificate certificate = null;
	/**
	 * Null means the signature uses the configured issuer certificate and signing key instead.
	 */
	private PrivateKey signingKey = null;

	public void setCertificate(X509Certificate cert) {
		this.certificate = cert;
	}

	public void setSigningKey(PrivateKey key) {
		this.signingKey = key;
	}

	public NHIN_TokenIssuer(ArchiveLogMessage l) {
		this.l = l;
		this.conf = ServerXUAConfiguration.getInstance();
		this.conf1 = XUAPLUSPLUSConf.getInstance();
	}

	/**
	 * Builds and signs an NHIN assertion.
	 * @param subject subject name of the holder-of-key subject
	 * @param purpose_of_use Perhaps TREATMENT, DEMO, PAYMENT, EMERGENCY.
	 * @param HOKCERT holder-of-key certificate
	 * @return the signed assertion element
	 * @throws GeneralSAMLException
	 */
	public Element issueNHIN(String subject, String xspaSubject,
			String xspaRole, String xspaOrganization,
			String xspaOrganizationID,
			String purpose_of_use, String accessConsentPolicy, String patid, X509Certificate HOKCERT, String wsaTo, String authzAction) throws GeneralSAMLException {
		// The helper issuer supplies the OpenSAML builder factory (bf) and the factory methods
		// used for the issuer, subject, conditions and attributes.
		XUASignedTokenIssuer i = new XUASignedTokenIssuer(l);
		Assertion assertion = i.createAssertion();
		UUID uuid =UUID.randomUUID();
		// The underscore prefix keeps the ID a valid xs:ID. A UUID may begin with a digit, which
		// that type forbids.
		assertion.setID("_"+uuid.toString());
		assertion.setIssuer(i.createIssuer(conf.getIssue_uri(), null));

		assertion.setSubject(i.createSubjectModulusExponent(subject, null, HOKCERT));
		
		DateTime dtNow = new DateTime();
		assertion.setIssueInstant(dtNow);

		// With a lifetime of 5, the validity window runs from dtNow to five minutes later.
		DateTime validityDate = dtNow.plusMinutes(conf.getAssertion_lifetime());
		assertion.setConditions(i.createCondition(dtNow, validityDate, new String[] {conf.getDef_audience()}));
		assertion.getAuthnStatements().add(
				i.createAuthnStatement(dtNow));


		/**
		 * Add xspaSubject and xspaRole
		 */
		AttributeStatement as2=i.createXspa(conf1.isXspaSubject()?xspaSubject:null, conf1.isXsparole()?xspaRole:null, conf1.isXspaorganization()?xspaOrganization:null, conf1.isXspaorgid()?xspaOrganizationID:null, conf1.isXspapou()?purpose_of_use:null, true);
		// The attribute statement built just above passes each XSPA value only when its XUA++ flag
		// is on, and null otherwise. That statement collects every optional attribute added below.
		AttributeBuilder ab = (AttributeBuilder) i.bf.getBuilder(Attribute.DEFAULT_ELEMENT_NAME);
		XSURIBuilder xsub = (XSURIBuilder) i.bf.getBuilder(XSURI.TYPE_NAME);	
		XSAnyBuilder xsab = (XSAnyBuilder) i.bf.getBuilder(XSAny.TYPE_NAME);
		/**
		 * Creates the home community id
		 */
		if (conf.getHomeCommunityID()!=null) {

			// Added only when a home community id is configured, as a typed xs:anyURI value.
			XSURI hcidXS = (XSURI) xsub.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME,
					XSURI.TYPE_NAME);
			hcidXS.setValue(conf.getHomeCommunityID());
			Attribute hcidAtt = i.createAttribute(ab, "XCA Home Community ID", "urn:oasis:names:tc:SAML:2.0:attrname-format:uri",
					"urn:nhin:names:saml:homeCommunityId", new XSURI[]{hcidXS}
			);
			as2.getAttributes().add(hcidAtt);
		}

		// The XACML resource-id attribute appears only when a patient id is passed.
		if (patid!=null) {
			XSStringBuilder xsb = (XSStringBuilder) i.bf.getBuilder(XSString.TYPE_NAME);
			XSString xs = (XSString) xsb.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME,
					XSString.TYPE_NAME);
			xs.setValue(patid);
			Attribute resourceid = i.createAttribute(ab, "XSPA Resource ID",
					"urn:oasis:names:tc:SAML:2.0:attrname-format:uri","urn:oasis:names:tc:xacml:1.0:resource:resource-id", new XSString[]{xs});
			as2.getAttributes().add(resourceid);
		}

		// The role is looked up by the xspaRole string in the SNOMED role mapping. An unknown role
		// throws before anything is signed, so no assertion is issued.
		if (conf1.isSubjectrole()) {
			SNOMED_ROLES_Parser p = new SNOMED_ROLES_Parser(conf1.getRoleElement());
			RoleObject roleObject = p.getObjectForRole(xspaRole);

			if (roleObject!=null) {
				// Builds an hl7:Role element typed hl7:CE, with code, codeSystem, codeSystemName
				// and displayName copied from the mapping entry.
				XSAny role = (XSAny)xsab.buildObject( "urn:hl7-org:v3", "Role", "hl7");
				
				String back = NamespaceManager.generateAttributeID(new QName("http://www.w3.org/2001/XMLSchema-instance","type", "xsi"));
				System.out.println(back);
				
				role.getUnknownAttributes().put(new QName("http://www.w3.org/2001/XMLSchema-instance","type", "xsi"), "hl7:CE");
				role.getUnknownAttributes().put(new QName("code"), roleObject.code);
				role.getUnknownAttributes().put(new QName("codeSystem"), roleObject.codeSystem);
				role.getUnknownAttributes().put(new QName("codeSystemName"), roleObject.codeSystemName);
				role.getUnknownAttributes().put(new QName("displayName"), roleObject.displayName);

				XSAny roleAttributeValue = (XSAny)xsab.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME);
				roleAttributeValue.getUnknownXMLObjects().add(role);
				// Unlike attributes made through createAttribute, this one gets a Name only, with
				// no NameFormat or FriendlyName.
				Attribute subjRole = (Attribute) i.bf.getBuilder(Attribute.DEFAULT_ELEMENT_NAME).buildObject(Attribute.DEFAULT_ELEMENT_NAME);
				subjRole.setName("urn:oasis:names:tc:xacml:2.0:subject:role");
				subjRole.getAttributeValues().add(roleAttributeValue);
				as2.getAttributes().add(subjRole);
			} else {
				throw new GeneralSAMLException("XUA++: Unable to find role named: " + xspaRole + " in role mapping file");
			}

		}
		// The lookup uses the configured purpose-of-use string, not the purpose_of_use argument. A
		// missing mapping throws, just as the role lookup does.
		if (	conf1.isXuapou()) {
			SNOMED_POU_Parser p = new SNOMED_POU_Parser (conf1.getPurposeOfUseElement());
			PoUObject pouObject = p.getObjectForPoU(conf1.getPurposeOfUseString());
			if (pouObject == null) {
				throw new GeneralSAMLException("XUA++: Unable to find purpose of use named: " + conf1.getPurposeOfUseString() + " in purpose of use mapping file");
			}
			XSAny role = null;
			// The configuration flag picks the element name: PurposeForUse in the older NHIN 2011
			// form, PurposeOfUse otherwise. The coded attributes are the same either way.
			if (conf1.getOldPurposeOfUseNHIN2011()) {
				role = (XSAny)xsab.buildObject( "urn:hl7-org:v3", "PurposeForUse", "hl7");
			}else {
				role = (XSAny)xsab.buildObject( "urn:hl7-org:v3", "PurposeOfUse", "hl7");
			}
			role.getUnknownAttributes().put(new QName("http://www.w3.org/2001/XMLSchema-instance","type", "xsi"), "hl7:CE");
			role.getUnknownAttributes().put(new QName("code"), pouObject.code);
			role.getUnknownAttributes().put(new QName("codeSystem"), pouObject.codeSystem);
			role.getUnknownAttributes().put(new QName("codeSystemName"), pouObject.codeSystemName);
			role.getUnknownAttributes().put(new QName("displayName"), pouObject.displayName);

			XSAny roleAttributeValue = (XSAny)xsab.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME);
			roleAttributeValue.getUnknownXMLObjects().add(role);
			
			Attribute subjRole = (Attribute) i.bf.getBuilder(Attribute.DEFAULT_ELEMENT_NAME).buildObject(Attribute.DEFAULT_ELEMENT_NAME);
			subjRole.setName("urn:oasis:names:tc:xspa:1.0:subject:purposeofuse");
			subjRole.getAttributeValues().add(roleAttributeValue);
			as2.getAttributes().add(subjRole);
		}

		/**
		 * End xspaSubject and xspaRole section
		 */
		assertion.getAttributeStatements().add(
				as2);
		// The wsaTo argument becomes the resource of the decision statement.
		assertion.getAuthzDecisionStatements().add(
				createAuthzDecisionStmt(i, accessConsentPolicy, wsaTo, authzAction));
		Element assertionElement = null;
		
		
		DefaultSAMLSigner signer = new DefaultSAMLSigner(l);
		KeyInfo ki = null;
		// KeyInfo and signature credentials are chosen by separate null checks. Set both the
		// certificate and the key to sign with credentials other than the configured ones.
		if (certificate==null) {
			ki = signer.generateKeyInfo(conf.getIssuer_certificate());
		} else {
			ki = signer.generateKeyInfo(certificate);
		}
		Signature signature = null;
		if (signingKey==null) {
			signature = signer.generateSignature(ki,conf.getIssuer_certificate(), conf.getIssuer_signing_key());
		} else {
			signature = signer.generateSignature(ki,certificate, signingKey);
		}
		// The signature is attached before signAndConvert, which marshals the assertion and
		// computes the signature over it.
		assertion.setSignature(signature);

		try {
			assertionElement = signer.signAndConvert(
					assertion,signature);
		} catch (SignatureException e) {
			// Signing failures reach callers only as GeneralSAMLException.
			throw new GeneralSAMLException(e);
		}
		return assertionElement;
	}
	
	
	/**
	 * Builds the authorization decision statement with the AccessConsentPolicy as evidence.
	 * @param i
	 * @param accessConsentPolicy
	 * @return
	 * @throws GeneralSAMLException
	 */
	private AuthzDecisionStatement createAuthzDecisionStmt(
			XUASignedTokenIssuer i, String accessConsentPolicy, String authzDecisionResource, String authzAction) throws GeneralSAMLException {


		// Builds the decision statement: PERMIT on the given resource, for one action, with
		// evidence made of one nested assertion.
		AuthzDecisionStatementBuilder adsb = (AuthzDecisionStatementBuilder) i.bf.getBuilder(AuthzDecisionStatement.DEFAULT_ELEMENT_NAME);


		AuthzDecisionStatement a = adsb.buildObject();
		a.setDecision(DecisionTypeEnumeration.PERMIT);
		// Receives the wsaTo value passed in by issueNHIN.
		a.setResource(authzDecisionResource);


		/**
		 * Now Add action
		 */
		ActionBuilder ab = (ActionBuilder) i.bf.getBuilder(Action.DEFAULT_ELEMENT_NAME);
		Action action = ab.buildObject();
		action.setAction(authzAction);
		// The action string is used as passed, in the SAML 1.0 rwedc action namespace.
		action.setNamespace("urn:oasis:names:tc:SAML:1.0:action:rwedc");
		a.getActions().add(action);


		EvidenceBuilder eb = (EvidenceBuilder) i.bf
				.getBuilder(Evidence.DEFAULT_ELEMENT_NAME);
		Evidence evidence = eb.buildObject();
		AssertionBuilder asb = (AssertionBuilder) i.bf.getBuilder(Assertion.DEFAULT_ELEMENT_NAME);
		// The nested evidence assertion is never signed. It gets its own random "_"-prefixed ID
		// and the same issuer as the outer assertion.
		Assertion ass = (Assertion) asb.buildObject();
		UUID uuid =UUID.randomUUID();
		ass.setID("_"+uuid.toString());
		ass.setIssueInstant(new DateTime());
		ass.setIssuer(i.createIssuer(conf.getIssue_uri(), null));

		// A separate clock read, so the condition window can differ by a few milliseconds from the
		// issue instant set above.
		DateTime dtNow = new DateTime();
		DateTime validity = dtNow.plusMinutes(conf.getAssertion_lifetime());
		
		
		// A null audience list means these conditions name no audience.
		ass.setConditions(i.createCondition(dtNow, validity, null));
		/**
		 * Create Attribute statement For the AccessConsentPolicy
		 */
		AttributeStatementBuilder atsb = (AttributeStatementBuilder) i.bf.getBuilder(AttributeStatement.DEFAULT_ELEMENT_NAME);
		AttributeStatement atb = atsb.buildObject();

		AttributeBuilder abb = (AttributeBuilder) i.bf.getBuilder(Attribute.DEFAULT_ELEMENT_NAME);

		XSURIBuilder xsub = (XSURIBuilder) i.bf.getBuilder(XSURI.TYPE_NAME);
		XSURI bppcIdURI = (XSURI)xsub.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSURI.TYPE_NAME);
		// The consent policy is stored as xs:anyURI, so callers pass a URI such as a urn:oid
		// value.
		bppcIdURI.setValue(accessConsentPolicy);
		Attribute att = abb.buildObject();
		att.setName("AccessConsentPolicy");
		att.setNameFormat("http://www.hhs.gov/healthit/nhin");
		att.getAttributeValues().add(bppcIdURI );
		atb.getAttributes().add(att);

		ass.getAttributeStatements().add(atb);

		evidence.getAssertions().add(ass);
		// The evidence holds only this single assertion carrying the consent policy attribute.
		a.setEvidence(evidence);
		return a;
	}
}
