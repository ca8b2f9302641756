/*
 * Builds SAML 2.0 assertions of six kinds from caller-supplied identity data, keeping one
 * SessionContext that the constructor seeds with an issuer format plus RSA-SHA256 signature and
 * SHA-256 digest algorithm URIs. Each public create method overwrites that context's issuer, key,
 * certificate, validity window, audience list, authentication data, subject and
 * subject-confirmation data. It then fills a fresh ordered list of FixedAttribute objects and
 * hands the context to AssertionBuilder. The builder's DOM owner document and OpenSAML Assertion
 * are stored in two fields and read back through getAsDocument and getAsAssertion, so a create
 * call must come first and each later call replaces the earlier result. Because the context lives
 * as long as the instance, any context setting a create method leaves untouched carries over from
 * earlier calls.
 */
package com.lanbelor.saml.assertion.builders;

import com.lanbelor.saml.assertion.builders.attributes.Attribute;
import com.lanbelor.saml.assertion.builders.attributes.FixedAttribute;
import com.lanbelor.saml.assertion.builders.attributes.FriendlyName;
import com.lanbelor.saml.assertion.builders.attributes.Name;
import com.lanbelor.saml.assertion.builders.attributes.NameFormat;
import com.lanbelor.saml.assertion.builders.attributes.SAMLGenerationException;
import com.lanbelor.saml.assertion.builders.attributes.StringAttribute;
import com.lanbelor.saml.assertion.builders.attributes.URIAttribute;
import com.lanbelor.saml.assertion.builders.statements.AnyAttribute;
import com.lanbelor.saml.assertion.builders.statements.QNameString;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.LinkedList;

import javax.xml.namespace.QName;

import org.apache.xml.security.utils.Base64;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.opensaml.saml.saml2.core.Assertion;
import org.w3c.dom.Document;

/**
 * One instance can be reused for many assertions; it holds only the result of the most recent
 * successful create call, next to the shared session settings.
 */
public class BeSAssertions
{	
	/**
	 * DOM document that owns the most recently built assertion element; null until a create method
	 * finishes.
	 */
	private Document document;
	/**
	 * OpenSAML object for the same build as document; both are assigned together at the end of
	 * each create method.
	 */
	private Assertion assertion;
	/**
	 * Settings handed to every AssertionBuilder; assigned only through setSessionContext and then
	 * changed in place by each create method.
	 */
	private SessionContext sessCtx;
	
	public BeSAssertions()
	{
		// This local shadows the field of the same name, so the three settings below go onto the
		// new object only and the field stays null until setSessionContext stores it; without that
		// call the first create method would throw NullPointerException at sessCtx.
		SessionContext sessCtx = new SessionContext();	
		// Issuer format, signature algorithm and digest algorithm are set only here, so they hold
		// for every assertion this instance builds; no create method changes them.
		sessCtx.setIssuerFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
		sessCtx.setSignatureAlgorithm("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
		sessCtx.setDigestReferenceAlgorithm("http://www.w3.org/2001/04/xmlenc#sha256");
		
		setSessionContext(sessCtx);
	}
	
	/**
	 * Synchronized setter that stores the context reference; the create methods then modify this
	 * same object rather than a copy of it.
	 */
	private synchronized void setSessionContext(SessionContext sessCtx2)
	{
		sessCtx = sessCtx2;
	}
	
	/**
	 * Builds an assertion whose attributes are subject id, organization, organization id, a
	 * structured role, an issuing-authority value, a home community id, a patient id and a
	 * structured purpose of use, in that order. The context is updated step by step, so an
	 * exception part-way, for instance from a null list or time, leaves the earlier setters
	 * applied while document and assertion keep their previous values.
	 */
	public void createXUAPP_Like_IdentityAssertion(
			String issuer_name,
			DateTime authenticationInstant,		
			PrivateKey private_key,
			X509Certificate certificate, 
			String subject, 
			DateTime notBefore,
			DateTime notOnOrAfter, 
			LinkedList<String> audienceRestrictions,			
			String pouDisplayName, 
			String pouCodeSystemName, 
			String pouCodeSystem, 
			String pouCode,			
			String home_community_id,			
			String roleDisplayName, 
			String roleCodeSystemName, 
			String roleCodeSystem, 
			String roleCode,			
			String organization_id,
			String organization,
			String subject_id,	
			String elga_issuing_authority,
			URI authenticationContextClassRef,
			String patientID
			) throws GeneralSAMLException, URISyntaxException, SAMLGenerationException
	{
		sessCtx.setIssuerValue(issuer_name);		
		sessCtx.setPrivateKey(private_key);
		sessCtx.setCertificate(certificate);
		sessCtx.setNotBefore(notBefore);
		sessCtx.setNotOnOrAfter(notOnOrAfter);
		// All three subject-confirmation data values are nulled so that InResponseTo, NotOnOrAfter
		// or Recipient left by an earlier citizen-card call on this instance cannot reach this
		// assertion.
		sessCtx.setSubjectConfirmationData_InResponseTo(null);
		sessCtx.setSubjectConfirmationData_NotOnOrAfter(null);
		sessCtx.setSubjectConfirmationData_Recipient(null);
		// Clearing before the copy stops entries from piling up across calls: building with [a]
		// and then with [b] would otherwise give [a, b]. A null audienceRestrictions throws
		// NullPointerException at size() after the setters above have already run; an empty list
		// leaves no audience entries.
		sessCtx.getAudienceRestrictionList().clear();
		for(int i = 0; i < audienceRestrictions.size();i++)
			sessCtx.getAudienceRestrictionList().add(audienceRestrictions.get(i));
		
		// The same class reference URI feeds both the authentication context class ref and the
		// authentication method.
		sessCtx.setAuthenticationContextClassRef(authenticationContextClassRef);
		
		// toDateTime keeps the instant but moves it to the UTC zone, so 10:00 at +02:00 is stored
		// as 08:00Z; a null authenticationInstant throws NullPointerException here.
		sessCtx.setAuthInstant(authenticationInstant.toDateTime(DateTimeZone.UTC));		
		sessCtx.setAuthnMethod(authenticationContextClassRef);
		
		sessCtx.setSubject(subject);
		// The subject format is a fixed, well-formed literal, and the bearer confirmation method
		// is fixed too; only the subject string varies between calls.
		sessCtx.setSubjectFormat(new URI("urn:oasis:names:tc:SAML:2.0:unspecified"));
		sessCtx.setSubjectConfirmationMethod("urn:oasis:names:tc:SAML:2.0:cm:bearer");

		// LinkedList keeps insertion order, so the attributes reach the context in exactly the
		// order they are added below.
		LinkedList<Attribute> attributeList = new LinkedList<Attribute>();
		// Each attribute in this method pairs a URN name with a readable friendly name and uses
		// the SAML URI name format.
		FixedAttribute xspaSubjectID = new FixedAttribute(
				new Name("urn:oasis:names:tc:xacml:1.0:subject:subject-id"),
				new FriendlyName("XSPA Subject"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),
				new StringAttribute(subject_id)				
		);
		attributeList.add(xspaSubjectID);
		
		FixedAttribute xspaOrganization = new FixedAttribute(
				new Name("urn:oasis:names:tc:xspa:1.0:subject:organization"),
				new FriendlyName("XSPA Organization"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),
				new StringAttribute(organization)				
		);
		attributeList.add(xspaOrganization);
		
		// organization_id is wrapped in URIAttribute here, while createBRZ_IdentityAssertion wraps
		// its organization_id in StringAttribute; home_community_id below is also a URIAttribute.
		FixedAttribute xspaOrganizationID = new FixedAttribute(
				new Name("urn:oasis:names:tc:xspa:1.0:subject:organization-id"),
				new FriendlyName("XSPA Organization ID"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),
				new URIAttribute(organization_id)				
		);
		attributeList.add(xspaOrganizationID);
		
		// Role codes travel as four name/value pairs whose QNames have only a local part and no
		// namespace, in the fixed order code, codeSystem, codeSystemName, displayName.
		LinkedList<QNameString> role_information = new LinkedList<QNameString>();		
		QNameString code = new QNameString(new QName("code"),roleCode);
		role_information.add(code);
		QNameString codeSystem = new QNameString(new QName("codeSystem"),roleCodeSystem);
		role_information.add(codeSystem);
		QNameString codeSystemName = new QNameString(new QName("codeSystemName"),roleCodeSystemName);
		role_information.add(codeSystemName);
		QNameString displayName = new QNameString(new QName("displayName"),roleDisplayName);
		role_information.add(displayName);
		
		// AnyAttribute receives the role pairs together with the urn:hl7-org:v3 namespace and the
		// local name Role; the null second argument is passed as it stands.
		FixedAttribute xuaPPRole = new FixedAttribute(
				new Name("urn:oasis:names:tc:xacml:2.0:subject:role"),
				new FriendlyName("XUA++ Role"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),				
				new AnyAttribute(
						role_information, 
						null, 
						"urn:hl7-org:v3", 
						"Role")
		);
		attributeList.add(xuaPPRole);
		
		FixedAttribute elgaOIDAssigningAuthority = new FixedAttribute(
				new Name("urn:elga:bes:2013:OIDIssuingAuthority"),
				new FriendlyName("ELGA OID Issuing Authority"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),
				new StringAttribute(elga_issuing_authority)				
		);
		attributeList.add(elgaOIDAssigningAuthority);
		
		FixedAttribute xcaHomeCommunityID = new FixedAttribute(
				new Name("urn:ihe:iti:xca:2010:homeCommunityId"),
				new FriendlyName("XCA Home Community ID"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),
				new URIAttribute(home_community_id)				
		);
		attributeList.add(xcaHomeCommunityID);
		
		// patientID is null when the shorter overload is used; this attribute is still added, so
		// how a null value is written depends on StringAttribute.
		FixedAttribute xspaPatientID = new FixedAttribute(
				new Name("urn:oasis:names:tc:xacml:1.0:resource:resource-id"),
				new FriendlyName("XSPA Patient ID"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),
				new StringAttribute(patientID)				
		);
		attributeList.add(xspaPatientID);
		
		// Purpose-of-use codes reuse the role layout, with the same four pair names in the same
		// order, under the local name PurposeOfUse.
		LinkedList<QNameString> pou_information = new LinkedList<QNameString>();		
		QNameString codepou = new QNameString(new QName("code"),pouCode);
		pou_information.add(codepou);
		QNameString codeSystempou = new QNameString(new QName("codeSystem"),pouCodeSystem);
		pou_information.add(codeSystempou);
		QNameString codeSystemNamepou = new QNameString(new QName("codeSystemName"),pouCodeSystemName);
		pou_information.add(codeSystemNamepou);
		QNameString displayNamepou = new QNameString(new QName("displayName"),pouDisplayName);
		pou_information.add(displayNamepou);
		
		FixedAttribute xuaPPpou = new FixedAttribute(
				new Name("urn:oasis:names:tc:xspa:1.0:subject:purposeofuse"),
				new FriendlyName("XUA++ Purpose of Use"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),				
				new AnyAttribute(
						pou_information, 
						null, 
						"urn:hl7-org:v3", 
						"PurposeOfUse")				
		);
		attributeList.add(xuaPPpou);		
		
		// The new list replaces whatever list an earlier call stored in the shared context.
		sessCtx.setAttributeList(attributeList);		
		
		// Every context setter for this call has run by this point, so the builder is given the
		// finished settings.
		AssertionBuilder assertionBuilder = new AssertionBuilder(sessCtx);
		// getOwnerDocument lifts the builder's DOM node to its whole document, which getAsDocument
		// later returns.
		Document doc = assertionBuilder.getDOM().getOwnerDocument();
		// Document and assertion are stored only after building returns, so an exception anywhere
		// above leaves the previous pair readable.
		setDocument(doc);
		setAssertion(assertionBuilder.getAssertion());	
	}
	
	/**
	 * Same as the longer overload but without a patient id: every argument is forwarded unchanged
	 * and null is passed for patientID, so the resource-id attribute is still added.
	 */
	public void createXUAPP_Like_IdentityAssertion(
			String issuer_name,
			DateTime authenticationInstant,				
			PrivateKey private_key,
			X509Certificate certificate, 
			String subject, 
			DateTime notBefore,
			DateTime notOnOrAfter, 
			LinkedList<String> audienceRestrictions,			
			String pouDisplayName, 
			String pouCodeSystemName, 
			String pouCodeSystem, 
			String pouCode,			
			String home_community_id,			
			String roleDisplayName, 
			String roleCodeSystemName, 
			String roleCodeSystem, 
			String roleCode,			
			String organization_id,
			String organization,
			String subject_id,
			String elga_issuing_authority,
			URI authenticationContextClassRef
			) throws GeneralSAMLException, URISyntaxException, SAMLGenerationException
	{
		createXUAPP_Like_IdentityAssertion(issuer_name,
				authenticationInstant,				
				private_key,
				certificate, 
				subject, 
				notBefore,
				notOnOrAfter, 
				audienceRestrictions,
				pouDisplayName, 
				pouCodeSystemName, 
				pouCodeSystem, 
				pouCode,			
				home_community_id,			
				roleDisplayName, 
				roleCodeSystemName, 
				roleCodeSystem, 
				roleCode,			
				organization_id,
				organization,
				subject_id,
				elga_issuing_authority,
				authenticationContextClassRef,
				null
		);
	}
	
	/**
	 * Builds an assertion for the citizen-card flow: subject confirmation carries the caller's
	 * InResponseTo, NotOnOrAfter and Recipient, followed by ten attributes named by OID URNs, from
	 * the version value through the card URL and signer certificate to the issuing nation and
	 * sector.
	 */
	public void createBurgerCardAssertion(			
			String issuer_name,
			DateTime authenticationInstant,				
			PrivateKey private_key,
			X509Certificate certificate, 
			String subject, 
			String inResponseTo,
			DateTime subjectConfirmation_NotOnOrAfter,
			String recipient, 
			DateTime notBefore,
			DateTime notOnOrAfter, 
			LinkedList<String> audienceRestrictions,
			URI authenticationContextClassReference,
			String p_pvp_version, 
			String p_principal_name, 
			String p_given_name, 
			String p_birthdate, 
			String p_bpk, 
			String p_qaalevel,
			String p_issuingNation,
			String p_sector_for_idenfier,
			URL p_eid_ccs_url, 
			X509Certificate p_eid_signer_certificate
			) throws GeneralSAMLException, URISyntaxException, SAMLGenerationException, CertificateEncodingException
	{
		// Here the audience list is emptied before any other setter, so a null
		// audienceRestrictions fails at the loop with audiences from an earlier call already
		// removed.
		sessCtx.getAudienceRestrictionList().clear();
		sessCtx.setIssuerValue(issuer_name);		
		sessCtx.setPrivateKey(private_key);
		sessCtx.setCertificate(certificate);
		sessCtx.setNotBefore(notBefore);
		sessCtx.setNotOnOrAfter(notOnOrAfter);
		for(int i = 0; i < audienceRestrictions.size();i++)
			sessCtx.getAudienceRestrictionList().add(audienceRestrictions.get(i));
		
		sessCtx.setAuthenticationContextClassRef(authenticationContextClassReference);
		
		// Same UTC move as in the other create methods; a null authenticationInstant throws
		// NullPointerException at this point.
		sessCtx.setAuthInstant(authenticationInstant.toDateTime(DateTimeZone.UTC));
		sessCtx.setAuthnMethod(authenticationContextClassReference);
		
		sessCtx.setSubject(subject);
		sessCtx.setSubjectFormat(new URI("urn:oasis:names:tc:SAML:2.0:unspecified"));
		sessCtx.setSubjectConfirmationMethod("urn:oasis:names:tc:SAML:2.0:cm:bearer");
		// InResponseTo and Recipient get values only from the two citizen-card methods. The other
		// methods clear them and give a value at most to the confirmation NotOnOrAfter.
		sessCtx.setSubjectConfirmationData_InResponseTo(inResponseTo);
		sessCtx.setSubjectConfirmationData_NotOnOrAfter(subjectConfirmation_NotOnOrAfter);
		sessCtx.setSubjectConfirmationData_Recipient(recipient);
		
		LinkedList<Attribute> attributeList = new LinkedList<Attribute>();
		// Attribute names are OID URNs with the SAML URI name format; the friendly names carry the
		// readable labels.
		FixedAttribute pvp_version = new FixedAttribute(
				new Name("urn:oid:1.2.40.0.10.2.1.1.261.10"),
				new FriendlyName("PVP-VERSION"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),
				new StringAttribute(p_pvp_version)				
		);
		attributeList.add(pvp_version);
		
		FixedAttribute principal_name = new FixedAttribute(
				new Name("urn:oid:1.2.40.0.10.2.1.1.261.20"),
				new FriendlyName("PRINCIPAL-NAME"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),
				new StringAttribute(p_principal_name)				
		);
		attributeList.add(principal_name);
		
		FixedAttribute given_name = new FixedAttribute(
				new Name("urn:oid:2.5.4.42"),
				new FriendlyName("GIVEN-NAME"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),
				new StringAttribute(p_given_name)				
		);
		attributeList.add(given_name);
		
		FixedAttribute birthdate = new FixedAttribute(
				new Name("urn:oid:1.2.40.0.10.2.1.1.55"),
				new FriendlyName("BIRTHDATE"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),
				new StringAttribute(p_birthdate)				
		);
		attributeList.add(birthdate);
		
		// The URL goes through toURI, which throws URISyntaxException when it is not a valid URI,
		// and then toASCIIString, which percent-encodes non-ASCII characters, so a path segment ä
		// becomes %C3%A4; a null p_eid_ccs_url throws NullPointerException.
		FixedAttribute eid_ccs_url = new FixedAttribute(
				new Name("urn:oid:1.2.40.0.10.2.1.1.261.64"),
				new FriendlyName("EID-CCS-URL"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),
				new StringAttribute(p_eid_ccs_url.toURI().toASCIIString())				
		);
		attributeList.add(eid_ccs_url);
		
		// getEncoded yields the certificate's DER bytes, which are Base64-encoded into a text
		// value; getEncoded is the source of the declared CertificateEncodingException.
		FixedAttribute eid_signer_certificate = new FixedAttribute(
				new Name("urn:oid:1.2.40.0.10.2.1.1.261.66"),
				new FriendlyName("EID-SIGNER-CERTIFICATE"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),
				new StringAttribute(Base64.encode(p_eid_signer_certificate.getEncoded()))
		);
		attributeList.add(eid_signer_certificate);
		
		FixedAttribute bpk = new FixedAttribute(
				new Name("urn:oid:1.2.40.0.10.2.1.1.149"),
				new FriendlyName("BPK"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),
				new StringAttribute(p_bpk)				
		);
		attributeList.add(bpk);
		
		FixedAttribute qaalevel = new FixedAttribute(
				new Name("urn:oid:1.2.40.0.10.2.1.1.261.94"),
				new FriendlyName("EID-CITIZEN-QAA-LEVEL"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),
				new StringAttribute(p_qaalevel)				
		);
		attributeList.add(qaalevel);
		
		FixedAttribute issuingNation = new FixedAttribute(
				new Name("urn:oid:1.2.40.0.10.2.1.1.261.32"),
				new FriendlyName("EID-ISSUING-NATION"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),
				new StringAttribute(p_issuingNation)				
		);
		attributeList.add(issuingNation);
		
		FixedAttribute sector_for_idenfier = new FixedAttribute(
				new Name("urn:oid:1.2.40.0.10.2.1.1.261.34"),
				new FriendlyName("EID-SECTOR-FOR-IDENTIFIER"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),
				new StringAttribute(p_sector_for_idenfier)				
		);
		attributeList.add(sector_for_idenfier);
		
		// Replaces the attribute list left by any earlier call.
		sessCtx.setAttributeList(attributeList);
		
		AssertionBuilder assertionBuilder = new AssertionBuilder(sessCtx);
		Document doc = assertionBuilder.getDOM().getOwnerDocument();
		
		// Reaching this point means building succeeded; a failure from the URL, certificate or
		// builder steps above leaves the getters returning the previous result.
		setDocument(doc);
		setAssertion(assertionBuilder.getAssertion());	 
	}
	
	/**
	 * Builds an assertion with five attributes named by plain names, each with an http namespace
	 * URI as name format and no friendly name. The caller supplies the confirmation NotOnOrAfter,
	 * while InResponseTo and Recipient are nulled.
	 */
	public void createeGovernment_IDA(			
			String issuer_name,
			DateTime authenticationInstant,				
			PrivateKey private_key,
			X509Certificate certificate, 
			String subject, 
			DateTime subjectConfirmation_NotOnOrAfter,
			DateTime notBefore,
			DateTime notOnOrAfter, 
			LinkedList<String> audienceRestrictions,
			URI authenticationContextClassReference,
			String vertragspartnernummer,
			String vorname,
			String zuname,
			String taetigkeitsbereichcode
			) throws GeneralSAMLException, URISyntaxException, SAMLGenerationException
	{
		sessCtx.getAudienceRestrictionList().clear();
		// Nulling these two keeps values from an earlier citizen-card call out of this assertion,
		// since the context object is reused across calls.
		sessCtx.setSubjectConfirmationData_InResponseTo(null);
		sessCtx.setSubjectConfirmationData_Recipient(null);
		sessCtx.setIssuerValue(issuer_name);		
		sessCtx.setPrivateKey(private_key);
		sessCtx.setCertificate(certificate);
		sessCtx.setNotBefore(notBefore);
		sessCtx.setNotOnOrAfter(notOnOrAfter);
		for(int i = 0; i < audienceRestrictions.size();i++)
			sessCtx.getAudienceRestrictionList().add(audienceRestrictions.get(i));
		
		sessCtx.setAuthenticationContextClassRef(authenticationContextClassReference);
		
		sessCtx.setAuthInstant(authenticationInstant.toDateTime(DateTimeZone.UTC));
		sessCtx.setAuthnMethod(authenticationContextClassReference);
		
		sessCtx.setSubject(subject);
		sessCtx.setSubjectFormat(new URI("urn:oasis:names:tc:SAML:2.0:unspecified"));
		sessCtx.setSubjectConfirmationMethod("urn:oasis:names:tc:SAML:2.0:cm:bearer");
		// Set after the subject fields; the value comes straight from the caller with no check
		// against notOnOrAfter.
		sessCtx.setSubjectConfirmationData_NotOnOrAfter(subjectConfirmation_NotOnOrAfter);
		
		LinkedList<Attribute> attributeList = new LinkedList<Attribute>();
		
		// A null friendly name is passed for every attribute in this method, and the name format
		// is a per-attribute http namespace URI rather than the SAML URI format.
		FixedAttribute a_vertragspartnernummer = new FixedAttribute(
				new Name("VP_Vertragspartnernummer"),
				null,
				new NameFormat("http://ns.svc.co.at/sts/2008/1/base/VP/Vertragspartnernummer"),
				new StringAttribute(vertragspartnernummer)				
		);
		attributeList.add(a_vertragspartnernummer);
		
		FixedAttribute a_vorname = new FixedAttribute(
				new Name("VP_Vorname"),
				null,
				new NameFormat("http://ns.svc.co.at/sts/2008/1/base/VP/Vorname"),
				new StringAttribute(vorname)				
		);
		attributeList.add(a_vorname);
		
		FixedAttribute a_zuname = new FixedAttribute(
				new Name("VP_Zuname"),
				null,
				new NameFormat("http://ns.svc.co.at/sts/2008/1/base/VP/Zuname"),
				new StringAttribute(zuname)				
		);
		attributeList.add(a_zuname);
		
		// This value is derived rather than passed in: zuname, a space-hyphen-space separator,
		// then vorname, so zuname Muster and vorname Max give Muster - Max; Java string
		// concatenation turns a null part into the text null.
		FixedAttribute gdaMitarbeiter = new FixedAttribute(
				new Name("VP_GDA_Mitarbeiter"),
				null,
				new NameFormat("http://ns.svc.co.at/sts/2008/1/base/VP/GDA_Mitarbeiter"),
				new StringAttribute(zuname+" - "+vorname)				
		);
		attributeList.add(gdaMitarbeiter);
		
		FixedAttribute a_taetigkeitsbereichcode = new FixedAttribute(
				new Name("VP_Taetigkeitsbereichcode"),
				null,
				new NameFormat("http://ns.svc.co.at/sts/2008/1/base/VP/Taetigkeitsbereichcode"),
				new StringAttribute(taetigkeitsbereichcode)				
		);
		attributeList.add(a_taetigkeitsbereichcode);
		
		// The five attributes replace any list from an earlier call.
		sessCtx.setAttributeList(attributeList);
		
		AssertionBuilder assertionBuilder = new AssertionBuilder(sessCtx);
		Document doc = assertionBuilder.getDOM().getOwnerDocument();
		
		// Stored only once building has returned, so a failed build keeps the previous document
		// and assertion.
		setDocument(doc);
		setAssertion(assertionBuilder.getAssertion());	 
	}
	
	/**
	 * Builds the citizen-card assertion extended with mandate data, with the same
	 * subject-confirmation handling as createBurgerCardAssertion. Its seventeen attributes are the
	 * eight base values, then mandate type, full mandate, mandator birthdate and bpk, then the
	 * card URL and signer certificate, then mandator family name, given name and mandate reference
	 * value.
	 */
	public void createBurgerCardMandateAssertion(			
			String issuer_name,
			DateTime authenticationInstant,				
			PrivateKey private_key,
			X509Certificate certificate, 
			String subject, 
			String inResponseTo,
			DateTime subjectConfirmation_NotOnOrAfter,
			String recipient, 
			DateTime notBefore,
			DateTime notOnOrAfter, 
			LinkedList<String> audienceRestrictions,
			URI authenticationContextClassReference,
			String p_pvp_version, 
			String p_principal_name, 
			String p_given_name, 
			String p_birthdate, 
			String p_bpk, 
			String p_qaalevel,
			String p_issuingNation,
			String p_sector_for_idenfier,
			String mandate_type,
			String mandate_full_mandate,
			String mandator_natural_person_birthdate,
			String mandator_natural_person_bpk,
			String mandator_natural_person_family_name,
			String mandator_natural_person_given_name,
			String mandate_reference_value,
			URL p_eid_ccs_url, 
			X509Certificate p_eid_signer_certificate
			) throws GeneralSAMLException, URISyntaxException, SAMLGenerationException, CertificateEncodingException
	{
		// The audience list is emptied first so audiences from an earlier call do not carry into
		// this assertion.
		sessCtx.getAudienceRestrictionList().clear();
		sessCtx.setIssuerValue(issuer_name);		
		sessCtx.setPrivateKey(private_key);
		sessCtx.setCertificate(certificate);
		sessCtx.setNotBefore(notBefore);
		sessCtx.setNotOnOrAfter(notOnOrAfter);
		for(int i = 0; i < audienceRestrictions.size();i++)
			sessCtx.getAudienceRestrictionList().add(audienceRestrictions.get(i));
		
		sessCtx.setAuthenticationContextClassRef(authenticationContextClassReference);
		
		sessCtx.setAuthInstant(authenticationInstant.toDateTime(DateTimeZone.UTC));
		sessCtx.setAuthnMethod(authenticationContextClassReference);
		
		sessCtx.setSubject(subject);
		sessCtx.setSubjectFormat(new URI("urn:oasis:names:tc:SAML:2.0:unspecified"));
		sessCtx.setSubjectConfirmationMethod("urn:oasis:names:tc:SAML:2.0:cm:bearer");
		// All three confirmation values are written from the arguments, replacing whatever an
		// earlier call left in the context.
		sessCtx.setSubjectConfirmationData_InResponseTo(inResponseTo);
		sessCtx.setSubjectConfirmationData_NotOnOrAfter(subjectConfirmation_NotOnOrAfter);
		sessCtx.setSubjectConfirmationData_Recipient(recipient);
		
		// The eight base attributes keep the relative order used in createBurgerCardAssertion, but
		// here the card URL and signer certificate come later, after the mandator bpk.
		LinkedList<Attribute> attributeList = new LinkedList<Attribute>();
		FixedAttribute pvp_version = new FixedAttribute(
				new Name("urn:oid:1.2.40.0.10.2.1.1.261.10"),
				new FriendlyName("PVP-VERSION"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),
				new StringAttribute(p_pvp_version)				
		);
		attributeList.add(pvp_version);
		
		FixedAttribute principal_name = new FixedAttribute(
				new Name("urn:oid:1.2.40.0.10.2.1.1.261.20"),
				new FriendlyName("PRINCIPAL-NAME"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),
				new StringAttribute(p_principal_name)				
		);
		attributeList.add(principal_name);
		
		FixedAttribute given_name = new FixedAttribute(
				new Name("urn:oid:2.5.4.42"),
				new FriendlyName("GIVEN-NAME"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),
				new StringAttribute(p_given_name)				
		);
		attributeList.add(given_name);
		
		FixedAttribute birthdate = new FixedAttribute(
				new Name("urn:oid:1.2.40.0.10.2.1.1.55"),
				new FriendlyName("BIRTHDATE"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),
				new StringAttribute(p_birthdate)				
		);
		attributeList.add(birthdate);
		
		FixedAttribute bpk = new FixedAttribute(
				new Name("urn:oid:1.2.40.0.10.2.1.1.149"),
				new FriendlyName("BPK"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),
				new StringAttribute(p_bpk)				
		);
		attributeList.add(bpk);
		
		FixedAttribute qaalevel = new FixedAttribute(
				new Name("urn:oid:1.2.40.0.10.2.1.1.261.94"),
				new FriendlyName("EID-CITIZEN-QAA-LEVEL"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),
				new StringAttribute(p_qaalevel)				
		);
		attributeList.add(qaalevel);
		
		FixedAttribute issuingNation = new FixedAttribute(
				new Name("urn:oid:1.2.40.0.10.2.1.1.261.32"),
				new FriendlyName("EID-ISSUING-NATION"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),
				new StringAttribute(p_issuingNation)				
		);
		attributeList.add(issuingNation);
		
		FixedAttribute sector_for_idenfier = new FixedAttribute(
				new Name("urn:oid:1.2.40.0.10.2.1.1.261.34"),
				new FriendlyName("EID-SECTOR-FOR-IDENTIFIER"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),
				new StringAttribute(p_sector_for_idenfier)				
		);
		attributeList.add(sector_for_idenfier);
		
		// Mandate and mandator attributes follow the same pattern: OID URN name, readable friendly
		// name, SAML URI name format and a plain string value.
		FixedAttribute a_mandate_type = new FixedAttribute(
				new Name("urn:oid:1.2.40.0.10.2.1.1.261.68"),
				new FriendlyName("MANDATE_TYPE"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),
				new StringAttribute(mandate_type)				
		);
		attributeList.add(a_mandate_type);
		
		FixedAttribute a_mandate_full_mandate = new FixedAttribute(
				new Name("urn:oid:1.2.40.0.10.2.1.1.261.92"),
				new FriendlyName("MANDATE-FULL-MANDATE"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),
				new StringAttribute(mandate_full_mandate)				
		);
		attributeList.add(a_mandate_full_mandate);
		
		FixedAttribute a_mandator_natural_person_birthdate = new FixedAttribute(
				new Name("urn:oid:1.2.40.0.10.2.1.1.261.82"),
				new FriendlyName("MANDATOR-NATURAL-PERSON-BIRTHDATE"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),
				new StringAttribute(mandator_natural_person_birthdate)				
		);
		attributeList.add(a_mandator_natural_person_birthdate);
		
		FixedAttribute a_mandator_natural_person_bpk = new FixedAttribute(
				new Name("urn:oid:1.2.40.0.10.2.1.1.261.98"),
				new FriendlyName("MANDATOR-NATURAL-PERSON-BPK"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),
				new StringAttribute(mandator_natural_person_bpk)				
		);
		attributeList.add(a_mandator_natural_person_bpk);
		
		// Same URL handling as in createBurgerCardAssertion: toURI may throw URISyntaxException
		// and toASCIIString percent-encodes non-ASCII characters.
		FixedAttribute eid_ccs_url = new FixedAttribute(
				new Name("urn:oid:1.2.40.0.10.2.1.1.261.64"),
				new FriendlyName("EID-CCS-URL"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),
				new StringAttribute(p_eid_ccs_url.toURI().toASCIIString())				
		);
		attributeList.add(eid_ccs_url);
		
		// DER bytes Base64-encoded as text; a null p_eid_signer_certificate throws
		// NullPointerException before this attribute is built.
		FixedAttribute eid_signer_certificate = new FixedAttribute(
				new Name("urn:oid:1.2.40.0.10.2.1.1.261.66"),
				new FriendlyName("EID-SIGNER-CERTIFICATE"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),
				new StringAttribute(Base64.encode(p_eid_signer_certificate.getEncoded()))
		);
		attributeList.add(eid_signer_certificate);
		
		FixedAttribute a_mandator_natural_person_family_name = new FixedAttribute(
				new Name("urn:oid:1.2.40.0.10.2.1.1.261.80"),
				new FriendlyName("MANDATOR-NATURAL-PERSON-FAMILY-NAME"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),
				new StringAttribute(mandator_natural_person_family_name)				
		);
		attributeList.add(a_mandator_natural_person_family_name);
		
		FixedAttribute a_mandator_natural_person_given_name = new FixedAttribute(
				new Name("urn:oid:1.2.40.0.10.2.1.1.261.78"),
				new FriendlyName("MANDATOR-NATURAL-PERSON-GIVEN-NAME"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),
				new StringAttribute(mandator_natural_person_given_name)				
		);
		attributeList.add(a_mandator_natural_person_given_name);
		
		FixedAttribute a_mandate_reference_value = new FixedAttribute(
				new Name("urn:oid:1.2.40.0.10.2.1.1.261.90"),
				new FriendlyName("MANDATE-REFERENCE-VALUE"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),
				new StringAttribute(mandate_reference_value)				
		);
		attributeList.add(a_mandate_reference_value);
		
		// Replaces the previous attribute list; the mandator family name, given name and reference
		// value added after the certificate are its last entries.
		sessCtx.setAttributeList(attributeList);	
		
		AssertionBuilder assertionBuilder = new AssertionBuilder(sessCtx);
		Document doc = assertionBuilder.getDOM().getOwnerDocument();
		
		// The result pair changes only here, after the builder has produced both the DOM and the
		// assertion.
		setDocument(doc);
		setAssertion(assertionBuilder.getAssertion());	 
	}
	
	/**
	 * Builds a smaller identity assertion with subject id, organization, organization id and the
	 * structured role, with all three subject-confirmation data values nulled and no patient,
	 * purpose-of-use or community attributes.
	 */
	public void createBRZ_IdentityAssertion(
			String issuer_name,
			DateTime authenticationInstant,			
			PrivateKey private_key,
			X509Certificate certificate, 
			String subject, 
			DateTime notBefore,
			DateTime notOnOrAfter, 
			LinkedList<String> audienceRestrictions,			
			String roleDisplayName, 
			String roleCodeSystemName, 
			String roleCodeSystem, 
			String roleCode,			
			String organization,
			String organization_id,
			String subject_id,
			URI authenticationContextClassRef
			) throws GeneralSAMLException, URISyntaxException, SAMLGenerationException
	{
		// Each per-call field is reset before use so nothing from an earlier create call on this
		// instance survives; the audience list in particular would otherwise keep growing.
		sessCtx.getAudienceRestrictionList().clear();
		sessCtx.setSubjectConfirmationData_InResponseTo(null);
		sessCtx.setSubjectConfirmationData_NotOnOrAfter(null);
		sessCtx.setSubjectConfirmationData_Recipient(null);
		sessCtx.setIssuerValue(issuer_name);		
		sessCtx.setPrivateKey(private_key);
		sessCtx.setCertificate(certificate);
		sessCtx.setNotBefore(notBefore);
		sessCtx.setNotOnOrAfter(notOnOrAfter);
		for(int i = 0; i < audienceRestrictions.size();i++)
			sessCtx.getAudienceRestrictionList().add(audienceRestrictions.get(i));
		
		sessCtx.setAuthenticationContextClassRef(authenticationContextClassRef);
		
		sessCtx.setAuthInstant(authenticationInstant.toDateTime(DateTimeZone.UTC));		
		sessCtx.setAuthnMethod(authenticationContextClassRef);
		
		sessCtx.setSubject(subject);
		sessCtx.setSubjectFormat(new URI("urn:oasis:names:tc:SAML:2.0:unspecified"));
		sessCtx.setSubjectConfirmationMethod("urn:oasis:names:tc:SAML:2.0:cm:bearer");

		LinkedList<Attribute> attributeList = new LinkedList<Attribute>();
		FixedAttribute xspaSubjectID = new FixedAttribute(
				new Name("urn:oasis:names:tc:xacml:1.0:subject:subject-id"),
				new FriendlyName("XSPA Subject"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),
				new StringAttribute(subject_id)
		);
		attributeList.add(xspaSubjectID);
		
		FixedAttribute xspaOrganization = new FixedAttribute(
				new Name("urn:oasis:names:tc:xspa:1.0:subject:organization"),
				new FriendlyName("XSPA Organization"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),				
				new StringAttribute(organization)				
		);
		attributeList.add(xspaOrganization);
		
		// organization_id is a StringAttribute here, unlike createXUAPP_Like_IdentityAssertion,
		// and the friendly name is spelled Organization-ID with a hyphen.
		FixedAttribute xspaOrganization_id = new FixedAttribute(
				new Name("urn:oasis:names:tc:xspa:1.0:subject:organization-id"),
				new FriendlyName("XSPA Organization-ID"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),				
				new StringAttribute(organization_id)				
		);
		attributeList.add(xspaOrganization_id);
		
		// Role pairs are built exactly as in createXUAPP_Like_IdentityAssertion, with the same
		// names and order; keeping the two role layouts in step means editing both places.
		LinkedList<QNameString> role_information = new LinkedList<QNameString>();		
		QNameString code = new QNameString(new QName("code"),roleCode);
		role_information.add(code);
		QNameString codeSystem = new QNameString(new QName("codeSystem"),roleCodeSystem);
		role_information.add(codeSystem);
		QNameString codeSystemName = new QNameString(new QName("codeSystemName"),roleCodeSystemName);
		role_information.add(codeSystemName);
		QNameString displayName = new QNameString(new QName("displayName"),roleDisplayName);
		role_information.add(displayName);
		
		FixedAttribute xuaPPRole = new FixedAttribute(
				new Name("urn:oasis:names:tc:xacml:2.0:subject:role"),
				new FriendlyName("XUA++ Role"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),				
				new AnyAttribute(
						role_information, 
						null, 
						"urn:hl7-org:v3", 
						"Role")
		);
		attributeList.add(xuaPPRole);
		
		// Four attributes replace whatever list the previous call stored.
		sessCtx.setAttributeList(attributeList);
		
		AssertionBuilder assertionBuilder = new AssertionBuilder(sessCtx);
		Document doc = assertionBuilder.getDOM().getOwnerDocument();
		setDocument(doc);
		setAssertion(assertionBuilder.getAssertion());	 
	}
	
	/**
	 * Builds a ticket assertion that combines patient data with contract-partner data, all using
	 * plain names, http namespace name formats and no friendly names; unlike
	 * createeGovernment_IDA, no derived GDA_Mitarbeiter value is added.
	 */
	public void createKontaktbestaetigungs_Ticket(			
				String issuer_name,
				DateTime authenticationInstant,				
				PrivateKey private_key,
				X509Certificate certificate, 
				String subject, 
				DateTime subjectConfirmation_NotOnOrAfter,
				DateTime notBefore,
				DateTime notOnOrAfter, 
				LinkedList<String> audienceRestrictions,
				URI authenticationContextClassReference,	
				String patienten_versicherungsnummer,
				String patienten_vorname,
				String patienten_zuname,
				String patienten_geburtsdatum,
				String patienten_geschlecht,
				String patienten_kontaktbestaetigung_Datum,
				String patienten_kontaktbestaetigung_Qualitaet,
				String vp_vertragspartnernummer,
				String vorname,
				String zuname,
				String vp_taetigkeitsbereichcode
				) throws GeneralSAMLException, URISyntaxException, SAMLGenerationException
		{
			// The reset mirrors createeGovernment_IDA: audience cleared, InResponseTo and
			// Recipient nulled, confirmation NotOnOrAfter taken from the caller below.
			sessCtx.getAudienceRestrictionList().clear();
			sessCtx.setSubjectConfirmationData_InResponseTo(null);
			sessCtx.setSubjectConfirmationData_Recipient(null);
			sessCtx.setIssuerValue(issuer_name);		
			sessCtx.setPrivateKey(private_key);
			sessCtx.setCertificate(certificate);
			sessCtx.setNotBefore(notBefore);
			sessCtx.setNotOnOrAfter(notOnOrAfter);
			for(int i = 0; i < audienceRestrictions.size();i++)
				sessCtx.getAudienceRestrictionList().add(audienceRestrictions.get(i));
			
			sessCtx.setAuthenticationContextClassRef(authenticationContextClassReference);
			
			sessCtx.setAuthInstant(authenticationInstant.toDateTime(DateTimeZone.UTC));
			sessCtx.setAuthnMethod(authenticationContextClassReference);
			
			sessCtx.setSubject(subject);
			sessCtx.setSubjectFormat(new URI("urn:oasis:names:tc:SAML:2.0:unspecified"));
			sessCtx.setSubjectConfirmationMethod("urn:oasis:names:tc:SAML:2.0:cm:bearer");
			sessCtx.setSubjectConfirmationData_NotOnOrAfter(subjectConfirmation_NotOnOrAfter);
			
			// Eleven attributes in insertion order; VP_Vertragspartnernummer sits between the
			// contact-confirmation date and quality instead of next to the other VP entries.
			LinkedList<Attribute> attributeList = new LinkedList<Attribute>();
			
			FixedAttribute pat_patientenversicherungsnummer = new FixedAttribute(
					new Name("PAT_Patientenversicherungsnummer"),
					null,
					new NameFormat("http://ns.svc.co.at/sts/2008/1/base/PAT/Patientenversicherungsnummer"),
					new StringAttribute(patienten_versicherungsnummer)				
			);
			attributeList.add(pat_patientenversicherungsnummer);
			
			FixedAttribute pat_vorname = new FixedAttribute(
					new Name("PAT_Vorname"),
					null,
					new NameFormat("http://ns.svc.co.at/sts/2008/1/base/PAT/Vorname"),
					new StringAttribute(patienten_vorname)				
			);
			attributeList.add(pat_vorname);
			
			FixedAttribute pat_zuname = new FixedAttribute(
					new Name("PAT_Zuname"),
					null,
					new NameFormat("http://ns.svc.co.at/sts/2008/1/base/PAT/Zuname"),
					new StringAttribute(patienten_zuname)				
			);
			attributeList.add(pat_zuname);
			
			FixedAttribute pat_geburstdatum = new FixedAttribute(
					new Name("PAT_Geburtsdatum"),
					null,
					new NameFormat("http://ns.svc.co.at/sts/2008/1/base/PAT/Geburtsdatum"),
					new StringAttribute(patienten_geburtsdatum)				
			);
			attributeList.add(pat_geburstdatum);
			
			FixedAttribute pat_geschlecht = new FixedAttribute(
					new Name("PAT_Geschlecht"),
					null,
					new NameFormat("http://ns.svc.co.at/sts/2008/1/base/PAT/Geschlecht"),
					new StringAttribute(patienten_geschlecht)				
			);
			attributeList.add(pat_geschlecht);
			
			// The contact-confirmation date and quality are plain strings; nothing here parses or
			// checks their format, unlike authenticationInstant, which arrives as a DateTime.
			FixedAttribute kbs_datum = new FixedAttribute(
					new Name("PAT_Kontaktbestaetigung_Datum"),
					null,
					new NameFormat("http://ns.svc.co.at/sts/2008/1/base/PAT/Kontaktbestaetigung/Datum"),
					new StringAttribute(patienten_kontaktbestaetigung_Datum)				
			);
			attributeList.add(kbs_datum);
			
			FixedAttribute a_vertragspartnernummer = new FixedAttribute(
					new Name("VP_Vertragspartnernummer"),
					null,
					new NameFormat("http://ns.svc.co.at/sts/2008/1/base/VP/Vertragspartnernummer"),
					new StringAttribute(vp_vertragspartnernummer)				
			);
			attributeList.add(a_vertragspartnernummer);
			
			FixedAttribute kbs_quality = new FixedAttribute(
					new Name("PAT_Kontaktbestaetigung_Qualitaet"),
					null,
					new NameFormat("http://ns.svc.co.at/sts/2008/1/base/PAT/Kontaktbestaetigung/Qualitaet"),
					new StringAttribute(patienten_kontaktbestaetigung_Qualitaet)				
			);
			attributeList.add(kbs_quality);
			
			FixedAttribute a_vorname = new FixedAttribute(
					new Name("VP_Vorname"),
					null,
					new NameFormat("http://ns.svc.co.at/sts/2008/1/base/VP/Vorname"),
					new StringAttribute(vorname)				
			);
			attributeList.add(a_vorname);
			
			FixedAttribute a_zuname = new FixedAttribute(
					new Name("VP_Zuname"),
					null,
					new NameFormat("http://ns.svc.co.at/sts/2008/1/base/VP/Zuname"),
					new StringAttribute(zuname)				
			);
			attributeList.add(a_zuname);
			
			FixedAttribute a_taetigkeitsbereichcode = new FixedAttribute(
					new Name("VP_Taetigkeitsbereichcode"),
					null,
					new NameFormat("http://ns.svc.co.at/sts/2008/1/base/VP/Taetigkeitsbereichcode"),
					new StringAttribute(vp_taetigkeitsbereichcode)				
			);
			attributeList.add(a_taetigkeitsbereichcode);
			
			// Replaces the attribute list of any earlier call.
			sessCtx.setAttributeList(attributeList);	
			
			AssertionBuilder assertionBuilder = new AssertionBuilder(sessCtx);
			Document doc = assertionBuilder.getDOM().getOwnerDocument();
			
			// Stored only after the builder has returned, so a failed build leaves the previous
			// result in place.
			setDocument(doc);
			setAssertion(assertionBuilder.getAssertion());	 
	}
	
	/**
	 * Private so the stored document changes only at the end of a successful create call.
	 */
	private void setDocument(Document doc){
		document = doc;
	}
	
	/**
	 * Private for the same reason; always called right after setDocument so both fields describe
	 * one build.
	 */
	private void setAssertion(Assertion a){
		assertion = a;
	}
	
	/**
	 * Returns the document of the latest successful build, or null if no create method has
	 * completed yet; the same object is returned until the next build.
	 */
	public Document getAsDocument(){
		return document;
	}
	
	/**
	 * OpenSAML view of the latest assertion, null before the first successful create call; it
	 * belongs to the same build as getAsDocument.
	 */
	public Assertion getAsAssertion(){
		return assertion;
	}
	
}
