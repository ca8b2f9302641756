/*
 * Builds a signed SAML 2.0 metadata document describing two entities: a service provider for a
 * portal and an identity provider with a single sign-on endpoint. createMetadata assembles each
 * descriptor from pieces made by MetadataIssuer's static factories. It wraps both entities in one
 * EntitiesDescriptor, signs it with the certificate and key from the ServerXUAConfiguration
 * singleton, then validates the result. Both descriptors carry the same organization, technical
 * contact, key, NameID format and ten XSPA/epSOS attributes. Each descriptor gets its own
 * separately built instances of these.
 */
package com.lanbelor.saml.metadata;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.issuer.XUASignedTokenIssuer;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.saml.utils.XSPAConstants;
import com.lanbelor.xua.configuration.server.ServerXUAConfiguration;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.impl.AttributeBuilder;
import org.opensaml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml2.metadata.AttributeConsumingService;
import org.opensaml.saml2.metadata.ContactPerson;
import org.opensaml.saml2.metadata.ContactPersonTypeEnumeration;
import org.opensaml.saml2.metadata.EntitiesDescriptor;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml2.metadata.NameIDFormat;
import org.opensaml.saml2.metadata.Organization;
import org.opensaml.saml2.metadata.RequestedAttribute;
import org.opensaml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml2.metadata.ServiceDescription;
import org.opensaml.saml2.metadata.ServiceName;
import org.opensaml.saml2.metadata.SingleSignOnService;
import org.opensaml.xml.signature.SignatureException;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class MetadataWrapper {
	
	/**
	 * Returns the signed EntitiesDescriptor element. Each contact and organization field is
	 * wrapped into a one-element array, so exactly one name, display name, URL, email and phone
	 * number are published.
	 */
	public Element createMetadata(String portalUri, String portalDescription, String organizationName, String organizationDisplayName, String language, String organizationURL, String givenName, String surName, String email, String phoneNumber, String portalId, String idpSSOUri, String idpSSOId) throws GeneralSAMLException, SAXException, IOException, SignatureException {

		// The singleton supplies both the certificate advertised in the key descriptors and the
		// key used to sign at the end, so published and signing credentials always come from the
		// same configuration.
		ServerXUAConfiguration conf = ServerXUAConfiguration.getInstance();

		// portalUri is the HTTP-POST assertion consumer endpoint and is reused below as the
		// service name.
		AssertionConsumerService acs = MetadataIssuer.createAssertionConsumerService(true, "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST", portalUri, null, 0);
		LinkedList<AssertionConsumerService> liacs = new LinkedList<AssertionConsumerService>();
		liacs.add(acs);

		NameIDFormat nif = MetadataIssuer.createNameIdFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:entity");
		List<NameIDFormat> linid = new LinkedList<NameIDFormat>();
		linid.add(nif);

		// Publishes the same issuer certificate that later signs the metadata, so relying parties
		// can verify the signature from the metadata's own key.
		KeyDescriptor kd = MetadataIssuer.createKeyDescriptor(conf.getIssuer_certificate(), null);

		Organization org1 = MetadataIssuer.createOrganization(new String[]{organizationName}, new String[]{organizationDisplayName}, language, new String[]{organizationURL});

		ContactPerson cop = MetadataIssuer.createContactPerson(ContactPersonTypeEnumeration.TECHNICAL, organizationName, givenName, surName, new String[]{email}, new String[]{phoneNumber});
		List<ContactPerson> lic = new LinkedList<ContactPerson>();
		lic.add(cop);

		List<KeyDescriptor> lik = new LinkedList<KeyDescriptor>();
		lik.add(kd);

		ServiceName sn = MetadataIssuer.createServiceName(portalUri, language);
		List<ServiceName> lisn = new LinkedList<ServiceName>();
		lisn.add(sn);

		ServiceDescription sd = MetadataIssuer.createServiceDescription(portalDescription, language);
		List<ServiceDescription> lisd = new LinkedList<ServiceDescription>();
		lisd.add(sd);

		// Requested attributes pair a readable friendly name with a URI-format attribute name.
		// These ten names are repeated verbatim as plain Attributes for the IdP descriptor below,
		// and the two sets must be kept in step when editing.
		RequestedAttribute xspaSubjectObject = MetadataIssuer.createRequestedAttribute("XSPA Subject", "urn:oasis:names:tc:SAML:2.0:attrname-format:uri", XSPAConstants.SUBJECT, null);
		RequestedAttribute xspaRoleObject = MetadataIssuer.createRequestedAttribute("XSPA Role", "urn:oasis:names:tc:SAML:2.0:attrname-format:uri", "urn:oasis:names:tc:xacml:2.0:subject:role", null);
		RequestedAttribute permissions = MetadataIssuer.createRequestedAttribute("Hl7 Permissions", "urn:oasis:names:tc:SAML:2.0:attrname-format:uri", "urn:oasis:names:tc:xspa:1.0:subject:hl7:permission", null);
		RequestedAttribute xspaSpecialityObject = MetadataIssuer.createRequestedAttribute("HITSP Clinical Speciality", "urn:oasis:names:tc:SAML:2.0:attrname-format:uri", "urn:epsos:names:wp3.4:subject:clinical-speciality", null);
		RequestedAttribute xspaOnBehalfOfObject = MetadataIssuer.createRequestedAttribute("OnBehalfOf", "urn:oasis:names:tc:SAML:2.0:attrname-format:uri", "urn:epsos:names:wp3.4:subject:on-behalf-of", null);
		RequestedAttribute xspaOrganizationObject = MetadataIssuer.createRequestedAttribute("XSPA Organization", "urn:oasis:names:tc:SAML:2.0:attrname-format:uri", "urn:oasis:names:tc:xspa:1.0:subject:organization", null);
		RequestedAttribute xspaOrgIdObject = MetadataIssuer.createRequestedAttribute("XSPA Organization ID", "urn:oasis:names:tc:SAML:2.0:attrname-format:uri", "urn:oasis:names:tc:xspa:1.0:subject:organization-id", null);
		RequestedAttribute xspaTypeObject = MetadataIssuer.createRequestedAttribute("epSOS Healthcare Facility Type", "urn:oasis:names:tc:SAML:2.0:attrname-format:uri", "urn:epsos:names:wp3.4:subject:healthcare-facility-type", null);
		RequestedAttribute xspaPoUObject = MetadataIssuer.createRequestedAttribute("XSPA Purpose of Use", "urn:oasis:names:tc:SAML:2.0:attrname-format:uri", "urn:oasis:names:tc:xspa:1.0:subject:purposeofuse", null);
		RequestedAttribute xspaLocalityObject = MetadataIssuer.createRequestedAttribute("XSPA Locality", "urn:oasis:names:tc:SAML:2.0:attrname-format:uri", "urn:oasis:names:tc:xspa:1.0:environment:locality", null);

		// Added in reverse order of creation, locality first and subject last; the IdP list below
		// uses the same order.
		List<RequestedAttribute> liattribute = new LinkedList<RequestedAttribute>();
		liattribute.add(xspaLocalityObject);
		liattribute.add(xspaPoUObject);
		liattribute.add(xspaTypeObject);
		liattribute.add(xspaOrgIdObject);
		liattribute.add(xspaOrganizationObject);
		liattribute.add(xspaOnBehalfOfObject);
		liattribute.add(xspaSpecialityObject);
		liattribute.add(permissions);
		liattribute.add(xspaRoleObject);
		liattribute.add(xspaSubjectObject);

		AttributeConsumingService attcs = MetadataIssuer.createAttributeConsumingService(0, true, lisn, lisd, liattribute);
		List<AttributeConsumingService> liatt = new LinkedList<AttributeConsumingService>();
		liatt.add(attcs);

		SPSSODescriptor spsso = MetadataIssuer.createSpSSODescriptor(true, true, liacs, liatt, linid, lic, lik, org1, 0L);
		// portalId identifies the service provider entity, and idpSSOId identifies the identity
		// provider entity further down.
		EntityDescriptor ed = MetadataIssuer.createEntity(spsso, portalId);

		// The IdP's single sign-on endpoint is idpSSOUri with HTTP-POST binding, the same binding
		// as the SP's consumer service.
		SingleSignOnService ssoSvc = MetadataIssuer.createSingleSignOnService("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST", idpSSOUri, null);

		// One log message is shared with the token issuer and written only at the end, after
		// signing succeeded.
		ArchiveLogMessage l = new ArchiveLogMessage(new Action("MD"), "MD");
		XUASignedTokenIssuer xuaIssuer = new XUASignedTokenIssuer(l);
		
		// New key descriptor, organization, contact and NameID objects are built for the IdP
		// instead of reusing the SP ones. An OpenSAML XML object has a single parent, so one
		// instance cannot sit in both descriptors.
		KeyDescriptor kd1 = MetadataIssuer.createKeyDescriptor(conf.getIssuer_certificate(), null);

		// The builder is taken from the issuer's builder factory bf. The cast relies on that
		// factory registering an AttributeBuilder for the Attribute element name.
		AttributeBuilder ab = (AttributeBuilder) xuaIssuer.bf.getBuilder(Attribute.DEFAULT_ELEMENT_NAME);
		Attribute xspaSubjectObject1 = MetadataIssuer.createAttribute(ab, "XSPA Subject", "urn:oasis:names:tc:SAML:2.0:attrname-format:uri", XSPAConstants.SUBJECT, null);
		Attribute xspaRoleObject1 = MetadataIssuer.createAttribute(ab, "XSPA Role", "urn:oasis:names:tc:SAML:2.0:attrname-format:uri", "urn:oasis:names:tc:xacml:2.0:subject:role", null);
		Attribute permissions1 = MetadataIssuer.createAttribute(ab, "Hl7 Permissions", "urn:oasis:names:tc:SAML:2.0:attrname-format:uri", "urn:oasis:names:tc:xspa:1.0:subject:hl7:permission", null);
		Attribute xspaSpecialityObject1 = MetadataIssuer.createAttribute(ab, "HITSP Clinical Speciality", "urn:oasis:names:tc:SAML:2.0:attrname-format:uri", "urn:epsos:names:wp3.4:subject:clinical-speciality", null);
		Attribute xspaOnBehalfOfObject1 = MetadataIssuer.createAttribute(ab, "OnBehalfOf", "urn:oasis:names:tc:SAML:2.0:attrname-format:uri", "urn:epsos:names:wp3.4:subject:on-behalf-of", null);
		Attribute xspaOrganizationObject1 = MetadataIssuer.createAttribute(ab, "XSPA Organization", "urn:oasis:names:tc:SAML:2.0:attrname-format:uri", "urn:oasis:names:tc:xspa:1.0:subject:organization", null);
		Attribute xspaOrgIdObject1 = MetadataIssuer.createAttribute(ab, "XSPA Organization ID", "urn:oasis:names:tc:SAML:2.0:attrname-format:uri", "urn:oasis:names:tc:xspa:1.0:subject:organization-id", null);
		Attribute xspaTypeObject1 = MetadataIssuer.createAttribute(ab, "epSOS Healthcare Facility Type", "urn:oasis:names:tc:SAML:2.0:attrname-format:uri", "urn:epsos:names:wp3.4:subject:healthcare-facility-type", null);
		Attribute xspaPoUObject1 = MetadataIssuer.createAttribute(ab, "XSPA Purpose of Use", "urn:oasis:names:tc:SAML:2.0:attrname-format:uri", "urn:oasis:names:tc:xspa:1.0:subject:purposeofuse", null);
		Attribute xspaLocalityObject1 = MetadataIssuer.createAttribute(ab, "XSPA Locality", "urn:oasis:names:tc:SAML:2.0:attrname-format:uri", "urn:oasis:names:tc:xspa:1.0:environment:locality", null);

		// Same order as the SP's requested attributes: locality first, subject last.
		List<Attribute> liattribute1 = new LinkedList<Attribute>();
		liattribute1.add(xspaLocalityObject1);
		liattribute1.add(xspaPoUObject1);
		liattribute1.add(xspaTypeObject1);
		liattribute1.add(xspaOrgIdObject1);
		liattribute1.add(xspaOrganizationObject1);
		liattribute1.add(xspaOnBehalfOfObject1);
		liattribute1.add(xspaSpecialityObject1);
		liattribute1.add(permissions1);
		liattribute1.add(xspaRoleObject1);
		liattribute1.add(xspaSubjectObject1);

		Organization org11 = MetadataIssuer.createOrganization(new String[]{organizationName}, new String[]{organizationDisplayName}, language, new String[]{organizationURL});

		ContactPerson cop1 = MetadataIssuer.createContactPerson(ContactPersonTypeEnumeration.TECHNICAL, organizationName, givenName, surName, new String[]{email}, new String[]{phoneNumber});
		List<ContactPerson> lic1 = new LinkedList<ContactPerson>();
		lic1.add(cop1);

		List<KeyDescriptor> lik1 = new LinkedList<KeyDescriptor>();
		lik1.add(kd1);

		List<SingleSignOnService> lis1 = new LinkedList<SingleSignOnService>();
		lis1.add(ssoSvc);

		NameIDFormat nif1 = MetadataIssuer.createNameIdFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:entity");
		List<NameIDFormat> lif1 = new LinkedList<NameIDFormat>();
		lif1.add(nif1);

		// Only the organization and the attribute, contact, key, SSO-service and NameID-format
		// lists built above are supplied. The remaining arguments are null or fixed values.
		IDPSSODescriptor sso = MetadataIssuer.createIdpSSODescriptor(0L, null, org11, null, true, null, null, liattribute1, lic1, lik1, null, lis1, null, lif1);

		EntityDescriptor ed1 = MetadataIssuer.createEntity(sso, idpSSOId);

		// The SP entity is listed first and the IdP second; this is the order they appear in the
		// signed output.
		List<EntityDescriptor> entityDescriptors = new LinkedList<EntityDescriptor>();
		entityDescriptors.add(ed);
		entityDescriptors.add(ed1);

		EntitiesDescriptor ede = MetadataIssuer.createEntities(entityDescriptors);

		// The signature covers the whole EntitiesDescriptor, so both entities must be complete
		// before this point; any later change would invalidate it.
		MetadataIssuer mdIssuer = new MetadataIssuer(ede);
		Element el = mdIssuer.createMetadata(conf.getIssuer_certificate(), conf.getIssuer_signing_key());
		
		// Reached only when signing did not throw, so a failed run leaves no log entry.
		l.log();
		
		// Validation runs on the signed element. Any exception propagates and no element is
		// returned.
		SAML2Utils.validate(el);

		return el;
	}
}
