/*
 * Unit tests that build SAML 2.0 metadata with MetadataIssuer's static factory methods, sign it
 * with the issuer certificate and key from ServerXUAConfiguration, print it and check it with
 * SAML2Utils.validate. Each test assembles the tree bottom-up: leaf elements such as endpoints,
 * name ID formats, key descriptors, organization and contact, then a role descriptor, then an
 * EntityDescriptor, then an EntitiesDescriptor. That wrapper goes to a MetadataIssuer instance,
 * whose createMetadata yields the DOM Element. One test covers the service provider role, one the
 * identity provider role, and one puts both entities in a single signed document. OpenSAML must be
 * bootstrapped once before any builder is used.
 */
package com.lanbelor.saml.metadata;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.issuer.XUASignedTokenIssuer;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.saml.utils.XSPAConstants;
import com.lanbelor.xml.writer.XmlSerializer;
import com.lanbelor.xua.configuration.server.ServerXUAConfiguration;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.DefaultBootstrap;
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
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.signature.SignatureException;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * No test has an explicit assertion, so a test fails only when building, signing, serializing or
 * validation throws; the checked exceptions each test method declares are how that failure
 * surfaces to JUnit.
 */
public class MetadataTest {

    /**
     * Runs once before every test in the class; OpenSAML's builder, marshaller and unmarshaller
     * registries are empty until DefaultBootstrap.bootstrap() loads its default configuration, so
     * the builder lookups and object creation in the tests depend on this running first.
     */
    @BeforeClass
    public static void setUp() throws ConfigurationException {
        DefaultBootstrap.bootstrap();
    }

    /**
     * Builds a metadata document with one service provider entity and one attribute consuming
     * service requesting ten XSPA/epSOS subject attributes, then signs, prints and validates it.
     */
    @Test
    public void createSPSSSODescriptor() throws GeneralSAMLException, SignatureException, IOException, SAXException {

        // Supplies both the certificate placed in the KeyDescriptor and the certificate and
        // signing key passed to createMetadata, so the tests need a readable issuer configuration
        // to run.
        ServerXUAConfiguration conf = ServerXUAConfiguration.getInstance();
        // Single assertion consumer endpoint using the standard SAML 2.0 HTTP-POST binding URN;
        // the leading true, the null and the 0 are passed through to MetadataIssuer unchanged.
        AssertionConsumerService acs
                = MetadataIssuer.createAssertionConsumerService(true, "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST",
                "http://ncp-a.example:8081/SpiritEhrPortal", null, 0);

        LinkedList<AssertionConsumerService> liacs = new LinkedList<AssertionConsumerService>();
        liacs.add(acs);

        // Uses the standard SAML 2.0 entity name ID format URN; it is wrapped in a one-element
        // list because the SP descriptor factory takes a list of formats.
        NameIDFormat nif = MetadataIssuer.createNameIdFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:entity");
        List<NameIDFormat> linid = new LinkedList<NameIDFormat>();
        linid.add(nif);

        // Built from the same certificate that later signs the document, so the published key and
        // the signing certificate come from one configuration value.
        KeyDescriptor kd = MetadataIssuer.createKeyDescriptor(conf.getIssuer_certificate(), null);

        // Names, display names and URLs are parallel arrays that share the single language code
        // "EN"; here each array has one entry.
        Organization org1 = MetadataIssuer.createOrganization(new String[]{"Example Health Org"}, new String[]{"Example Health Org"}, "EN", new String[]{"http://www.org.example"});
        // A single TECHNICAL contact, given as company, given name, surname, and arrays of e-mail
        // addresses and telephone numbers.
        ContactPerson cop = MetadataIssuer.createContactPerson(ContactPersonTypeEnumeration.TECHNICAL, "Example Health Org", "Jane", "Doe", new String[]{"jane.doe@org.example"}, new String[]{"+15550100000"});
        List<ContactPerson> lic = new LinkedList<ContactPerson>();
        lic.add(cop);
        List<KeyDescriptor> lik = new LinkedList<KeyDescriptor>();
        lik.add(kd);

        // Service name and description each carry the "EN" language tag and are wrapped in lists
        // for createAttributeConsumingService.
        ServiceName sn = MetadataIssuer.createServiceName("SpiritEhrPortal", "EN");
        List<ServiceName> lisn = new LinkedList<ServiceName>();
        lisn.add(sn);
        ServiceDescription sd = MetadataIssuer.createServiceDescription("Spirit EHR Portal Country B", "EN");
        List<ServiceDescription> lisd = new LinkedList<ServiceDescription>();
        lisd.add(sd);

        // Every requested attribute uses the URI attribute name format; the first argument is the
        // friendly name, the third the attribute name URN, and the trailing null is passed through
        // as the last argument.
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

        // The list holds the attributes in reverse of the order they were created, locality first
        // and subject last, and this list order is what is handed to the consuming service.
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

        // Index 0 and true are passed with the name, description and ten requested attributes to
        // build the one attribute consuming service of this SP.
        AttributeConsumingService attcs = MetadataIssuer.createAttributeConsumingService(0, true, lisn, lisd, liattribute);
        List<AttributeConsumingService> liatt = new LinkedList<AttributeConsumingService>();
        liatt.add(attcs);

        // Combines endpoints, consuming services, name ID formats, contacts, key descriptors and
        // organization into the SP role; this test passes 0L as the final long, whereas
        // createFullMetadata passes 10000000L for the same parameter.
        SPSSODescriptor spsso = MetadataIssuer.createSpSSODescriptor(true, true, liacs, liatt, linid, lic, lik, org1, 0L);

        // The role descriptor is wrapped in its own EntityDescriptor, with the label string
        // "ServiceProvider" as the second argument.
        EntityDescriptor ed = MetadataIssuer.createEntity(spsso, "ServiceProvider");

        List<EntityDescriptor> entityDescriptors = new LinkedList<EntityDescriptor>();
        entityDescriptors.add(ed);
        // Even a single entity is wrapped in an EntitiesDescriptor, because the MetadataIssuer
        // constructor takes only that wrapper type.
        EntitiesDescriptor ede = MetadataIssuer.createEntities(entityDescriptors);
        MetadataIssuer mdIssuer = new MetadataIssuer(ede);

        // Produces the DOM Element for the whole EntitiesDescriptor using the configured
        // certificate and signing key; any SignatureException from this step fails the test.
        Element el = mdIssuer.createMetadata(conf.getIssuer_certificate(), conf.getIssuer_signing_key());

        XmlSerializer xs = new XmlSerializer();
        // Printing before validation means the generated XML still reaches standard output when
        // validation throws, which helps diagnose a failing run.
        xs.serialize(el, System.out);

        // The last step; it throws if the signed element is rejected, and that exception is what
        // fails the test.
        SAML2Utils.validate(el);
    }

    /**
     * Builds a metadata document with one identity provider entity that advertises the same ten
     * XSPA/epSOS attributes as full SAML Attribute objects, then signs, prints and validates it.
     */
    @Test
    public void createIDPSSODescriptor() throws GeneralSAMLException, SignatureException, IOException, SAXException {

        ServerXUAConfiguration conf = ServerXUAConfiguration.getInstance();

        // Single sign-on endpoint using the HTTP-POST binding URN, pointing at the login location;
        // the final argument is passed as null.
        SingleSignOnService ssoSvc = MetadataIssuer.createSingleSignOnService("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST", "http://ncp-a.example:8081/SpiritIdentityProviderLogin/login", null);
        KeyDescriptor kd = MetadataIssuer.createKeyDescriptor(conf.getIssuer_certificate(), null);
        NameIDFormat nif = MetadataIssuer.createNameIdFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:entity");

        // An XUASignedTokenIssuer is created only to reach its builder factory field bf; its
        // constructor requires a log message, here built with the action "TEST".
        ArchiveLogMessage l = new ArchiveLogMessage(new Action("TEST"), "TEST");
        XUASignedTokenIssuer xuaIssuer = new XUASignedTokenIssuer(l);

        // Looks up the builder registered for the SAML Attribute element name and casts it to
        // AttributeBuilder; the lookup relies on the bootstrap in setUp, and the cast throws
        // ClassCastException if another builder type is registered for that name.
        AttributeBuilder ab = (AttributeBuilder) xuaIssuer.bf.getBuilder(Attribute.DEFAULT_ELEMENT_NAME);
        // Unlike the SP test, which uses createRequestedAttribute, the IdP side needs plain
        // Attribute objects, so each call receives the builder explicitly; names, formats and URNs
        // match the SP list entry for entry.
        Attribute xspaSubjectObject = MetadataIssuer.createAttribute(ab, "XSPA Subject", "urn:oasis:names:tc:SAML:2.0:attrname-format:uri", XSPAConstants.SUBJECT, null);
        Attribute xspaRoleObject = MetadataIssuer.createAttribute(ab, "XSPA Role", "urn:oasis:names:tc:SAML:2.0:attrname-format:uri", "urn:oasis:names:tc:xacml:2.0:subject:role", null);
        Attribute permissions = MetadataIssuer.createAttribute(ab, "Hl7 Permissions", "urn:oasis:names:tc:SAML:2.0:attrname-format:uri", "urn:oasis:names:tc:xspa:1.0:subject:hl7:permission", null);
        Attribute xspaSpecialityObject = MetadataIssuer.createAttribute(ab, "HITSP Clinical Speciality", "urn:oasis:names:tc:SAML:2.0:attrname-format:uri", "urn:epsos:names:wp3.4:subject:clinical-speciality", null);
        Attribute xspaOnBehalfOfObject = MetadataIssuer.createAttribute(ab, "OnBehalfOf", "urn:oasis:names:tc:SAML:2.0:attrname-format:uri", "urn:epsos:names:wp3.4:subject:on-behalf-of", null);
        Attribute xspaOrganizationObject = MetadataIssuer.createAttribute(ab, "XSPA Organization", "urn:oasis:names:tc:SAML:2.0:attrname-format:uri", "urn:oasis:names:tc:xspa:1.0:subject:organization", null);
        Attribute xspaOrgIdObject = MetadataIssuer.createAttribute(ab, "XSPA Organization ID", "urn:oasis:names:tc:SAML:2.0:attrname-format:uri", "urn:oasis:names:tc:xspa:1.0:subject:organization-id", null);
        Attribute xspaTypeObject = MetadataIssuer.createAttribute(ab, "epSOS Healthcare Facility Type", "urn:oasis:names:tc:SAML:2.0:attrname-format:uri", "urn:epsos:names:wp3.4:subject:healthcare-facility-type", null);
        Attribute xspaPoUObject = MetadataIssuer.createAttribute(ab, "XSPA Purpose of Use", "urn:oasis:names:tc:SAML:2.0:attrname-format:uri", "urn:oasis:names:tc:xspa:1.0:subject:purposeofuse", null);
        Attribute xspaLocalityObject = MetadataIssuer.createAttribute(ab, "XSPA Locality", "urn:oasis:names:tc:SAML:2.0:attrname-format:uri", "urn:oasis:names:tc:xspa:1.0:environment:locality", null);

        // The same reversed order as the SP list applies here: locality first, subject last.
        List<Attribute> liattribute = new LinkedList<Attribute>();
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

        Organization org1 = MetadataIssuer.createOrganization(new String[]{"Example Health Org"}, new String[]{"Example Health Org"}, "EN", new String[]{"http://www.org.example"});
        ContactPerson cop = MetadataIssuer.createContactPerson(ContactPersonTypeEnumeration.TECHNICAL, "Example Health Org", "Jane", "Doe", new String[]{"jane.doe@org.example"}, new String[]{"+15550100000"});
        List<ContactPerson> lic = new LinkedList<ContactPerson>();
        lic.add(cop);
        List<KeyDescriptor> lik = new LinkedList<KeyDescriptor>();
        lik.add(kd);
        List<SingleSignOnService> lis = new LinkedList<SingleSignOnService>();
        lis.add(ssoSvc);
        List<NameIDFormat> lif = new LinkedList<NameIDFormat>();
        lif.add(nif);

        // Fills the organization, the true flag, the attributes, contacts, key descriptors, SSO
        // endpoints and name ID formats, and passes null for the remaining parameters; the first
        // argument is 0L, where createFullMetadata passes 1000000L.
        IDPSSODescriptor sso = MetadataIssuer.createIdpSSODescriptor(0L, null, org1, null, true, null, null, liattribute, lic, lik, null, lis, null, lif);

        // The IdP role is wrapped the same way as the SP role, with "IdentityProvider" as the
        // label string.
        EntityDescriptor ed = MetadataIssuer.createEntity(sso, "IdentityProvider");
        List<EntityDescriptor> entityDescriptors = new LinkedList<EntityDescriptor>();
        entityDescriptors.add(ed);
        EntitiesDescriptor ede = MetadataIssuer.createEntities(entityDescriptors);
        MetadataIssuer mdIssuer = new MetadataIssuer(ede);

        // The same signing inputs as the SP test, so both documents are signed with one
        // certificate and key pair from configuration.
        Element el = mdIssuer.createMetadata(conf.getIssuer_certificate(), conf.getIssuer_signing_key());

        XmlSerializer xs = new XmlSerializer();
        xs.serialize(el, System.out);

        // Validation runs after printing here too, so the serialized output stays visible when it
        // fails.
        SAML2Utils.validate(el);

    }

    /**
     * Puts the SP entity and the IdP entity into one EntitiesDescriptor so that signing and
     * validation cover a document with two entities.
     */
    @Test
    public void createFullMetadata() throws GeneralSAMLException, SignatureException, SAXException, IOException {

        ServerXUAConfiguration conf = ServerXUAConfiguration.getInstance();
        AssertionConsumerService acs
                = MetadataIssuer.createAssertionConsumerService(true, "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST",
                "http://ncp-a.example:8081/SpiritEhrPortal", null, 0);

        LinkedList<AssertionConsumerService> liacs = new LinkedList<AssertionConsumerService>();
        liacs.add(acs);

        NameIDFormat nif = MetadataIssuer.createNameIdFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:entity");
        List<NameIDFormat> linid = new LinkedList<NameIDFormat>();
        linid.add(nif);

        KeyDescriptor kd = MetadataIssuer.createKeyDescriptor(conf.getIssuer_certificate(), null);

        Organization org1 = MetadataIssuer.createOrganization(new String[]{"Example Health Org"}, new String[]{"Example Health Org"}, "EN", new String[]{"http://www.org.example"});
        ContactPerson cop = MetadataIssuer.createContactPerson(ContactPersonTypeEnumeration.TECHNICAL, "Example Health Org", "Jane", "Doe", new String[]{"jane.doe@org.example"}, new String[]{"+15550100000"});
        List<ContactPerson> lic = new LinkedList<ContactPerson>();
        lic.add(cop);
        List<KeyDescriptor> lik = new LinkedList<KeyDescriptor>();
        lik.add(kd);

        ServiceName sn = MetadataIssuer.createServiceName("SpiritEhrPortal", "EN");
        List<ServiceName> lisn = new LinkedList<ServiceName>();
        lisn.add(sn);
        ServiceDescription sd = MetadataIssuer.createServiceDescription("Spirit EHR Portal Country B", "EN");
        List<ServiceDescription> lisd = new LinkedList<ServiceDescription>();
        lisd.add(sd);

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

        // Identical to the SP descriptor in createSPSSSODescriptor except for the final long,
        // which is 10000000L here instead of 0L.
        SPSSODescriptor spsso = MetadataIssuer.createSpSSODescriptor(true, true, liacs, liatt, linid, lic, lik, org1, 10000000L);

        EntityDescriptor ed = MetadataIssuer.createEntity(spsso, "ServiceProvider");

        // Construction of the IdP side starts here; it reuses the SP side's configuration object
        // but otherwise repeats createIDPSSODescriptor's steps.
        SingleSignOnService ssoSvc = MetadataIssuer.createSingleSignOnService("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST", "http://ncp-a.example:8081/SpiritIdentityProviderLogin/login", null);
        ArchiveLogMessage l = new ArchiveLogMessage(new Action("TEST"), "TEST");
        XUASignedTokenIssuer xuaIssuer = new XUASignedTokenIssuer(l);
        // A second KeyDescriptor from the same certificate, rather than reusing kd, which was
        // already handed to the SP descriptor.
        KeyDescriptor kd1 = MetadataIssuer.createKeyDescriptor(conf.getIssuer_certificate(), null);

        // Same builder lookup and cast as in createIDPSSODescriptor, through a second issuer
        // instance created for this test.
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

        // Organization, contact and name ID format are rebuilt for the IdP rather than reused from
        // the SP side; if the descriptor factories attach these objects as children, OpenSAML lets
        // an object have only one parent, so sharing one instance across both descriptors would be
        // rejected.
        Organization org11 = MetadataIssuer.createOrganization(new String[]{"Example Health Org"}, new String[]{"Example Health Org"}, "EN", new String[]{"http://www.org.example"});
        ContactPerson cop1 = MetadataIssuer.createContactPerson(ContactPersonTypeEnumeration.TECHNICAL, "Example Health Org", "Jane", "Doe", new String[]{"jane.doe@org.example"}, new String[]{"+15550100000"});
        List<ContactPerson> lic1 = new LinkedList<ContactPerson>();
        lic1.add(cop1);
        List<KeyDescriptor> lik1 = new LinkedList<KeyDescriptor>();
        lik1.add(kd1);
        List<SingleSignOnService> lis1 = new LinkedList<SingleSignOnService>();
        lis1.add(ssoSvc);
        NameIDFormat nif1 = MetadataIssuer.createNameIdFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:entity");
        List<NameIDFormat> lif1 = new LinkedList<NameIDFormat>();
        lif1.add(nif1);

        // The leading long is 1000000L here, different from both the 0L of the IdP test and the
        // 10000000L passed to the SP descriptor above.
        IDPSSODescriptor sso = MetadataIssuer.createIdpSSODescriptor(1000000L, null, org11, null, true, null, null, liattribute1, lic1, lik1, null, lis1, null, lif1);

        EntityDescriptor ed1 = MetadataIssuer.createEntity(sso, "IdentityProvider");
        // The SP entity is added before the IdP entity, and the EntitiesDescriptor is built from
        // this list.
        List<EntityDescriptor> entityDescriptors = new LinkedList<EntityDescriptor>();
        entityDescriptors.add(ed);
        entityDescriptors.add(ed1);
        EntitiesDescriptor ede = MetadataIssuer.createEntities(entityDescriptors);
        MetadataIssuer mdIssuer = new MetadataIssuer(ede);

        // One signing call covers both entities, because the signature is produced for the single
        // EntitiesDescriptor root rather than for each entity.
        Element el = mdIssuer.createMetadata(conf.getIssuer_certificate(), conf.getIssuer_signing_key());

        XmlSerializer xs = new XmlSerializer();
        xs.serialize(el, System.out);
        // Validates the two-entity document after printing it; an exception here fails the test.
        SAML2Utils.validate(el);
    }

}
