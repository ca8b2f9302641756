/*
 * Builds SAML 2.0 metadata with OpenSAML. Static factory methods each build one metadata element
 * from plain values or from children built earlier, and callers nest the results: services, name
 * ID formats, key descriptors, contacts and an organization go into an IdP or SP SSO descriptor,
 * that goes into an EntityDescriptor, and a list of those goes into an EntitiesDescriptor. An
 * instance wraps that finished EntitiesDescriptor, and createMetadata signs it, converts it to a
 * DOM Element and keeps the Element in a field. Every builder is fetched by element name from one
 * static OpenSAML builder factory. Required arguments are checked up front and rejected with
 * GeneralSAMLException, while optional lists or arrays passed as null are skipped.
 */
package com.lanbelor.saml.metadata;

import com.lanbelor.saml.signer.DefaultSAMLSigner;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLType;
import com.lanbelor.xml.writer.XmlSerializer;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import org.joda.time.DateTime;
import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.impl.AttributeBuilder;
import org.opensaml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml2.metadata.AssertionIDRequestService;
import org.opensaml.saml2.metadata.AttributeConsumingService;
import org.opensaml.saml2.metadata.AttributeProfile;
import org.opensaml.saml2.metadata.Company;
import org.opensaml.saml2.metadata.ContactPerson;
import org.opensaml.saml2.metadata.ContactPersonTypeEnumeration;
import org.opensaml.saml2.metadata.EmailAddress;
import org.opensaml.saml2.metadata.EntitiesDescriptor;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.GivenName;
import org.opensaml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml2.metadata.LocalizedString;
import org.opensaml.saml2.metadata.NameIDFormat;
import org.opensaml.saml2.metadata.NameIDMappingService;
import org.opensaml.saml2.metadata.Organization;
import org.opensaml.saml2.metadata.OrganizationDisplayName;
import org.opensaml.saml2.metadata.OrganizationName;
import org.opensaml.saml2.metadata.OrganizationURL;
import org.opensaml.saml2.metadata.RequestedAttribute;
import org.opensaml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml2.metadata.SSODescriptor;
import org.opensaml.saml2.metadata.ServiceDescription;
import org.opensaml.saml2.metadata.ServiceName;
import org.opensaml.saml2.metadata.SingleSignOnService;
import org.opensaml.saml2.metadata.SurName;
import org.opensaml.saml2.metadata.TelephoneNumber;
import org.opensaml.saml2.metadata.impl.AssertionConsumerServiceBuilder;
import org.opensaml.saml2.metadata.impl.AssertionIDRequestServiceBuilder;
import org.opensaml.saml2.metadata.impl.AttributeConsumingServiceBuilder;
import org.opensaml.saml2.metadata.impl.AttributeProfileBuilder;
import org.opensaml.saml2.metadata.impl.CompanyBuilder;
import org.opensaml.saml2.metadata.impl.ContactPersonBuilder;
import org.opensaml.saml2.metadata.impl.EmailAddressBuilder;
import org.opensaml.saml2.metadata.impl.EntitiesDescriptorBuilder;
import org.opensaml.saml2.metadata.impl.EntityDescriptorBuilder;
import org.opensaml.saml2.metadata.impl.GivenNameBuilder;
import org.opensaml.saml2.metadata.impl.IDPSSODescriptorBuilder;
import org.opensaml.saml2.metadata.impl.KeyDescriptorBuilder;
import org.opensaml.saml2.metadata.impl.NameIDFormatBuilder;
import org.opensaml.saml2.metadata.impl.NameIDMappingServiceBuilder;
import org.opensaml.saml2.metadata.impl.OrganizationBuilder;
import org.opensaml.saml2.metadata.impl.OrganizationDisplayNameBuilder;
import org.opensaml.saml2.metadata.impl.OrganizationNameBuilder;
import org.opensaml.saml2.metadata.impl.OrganizationURLBuilder;
import org.opensaml.saml2.metadata.impl.RequestedAttributeBuilder;
import org.opensaml.saml2.metadata.impl.SPSSODescriptorBuilder;
import org.opensaml.saml2.metadata.impl.ServiceDescriptionBuilder;
import org.opensaml.saml2.metadata.impl.ServiceNameBuilder;
import org.opensaml.saml2.metadata.impl.SingleSignOnServiceBuilder;
import org.opensaml.saml2.metadata.impl.SurNameBuilder;
import org.opensaml.saml2.metadata.impl.TelephoneNumberBuilder;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.schema.XSAny;
import org.opensaml.xml.schema.XSBase64Binary;
import org.opensaml.xml.schema.XSInteger;
import org.opensaml.xml.schema.XSQName;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.schema.XSURI;
import org.opensaml.xml.security.credential.UsageType;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureException;
import org.w3c.dom.Element;

/**
 * The static factories need no instance and share only the builder factory. Instance state is used
 * by createMetadata alone.
 */
public class MetadataIssuer
{
	/**
	 * Set once by the constructor. createMetadata changes this object by attaching a Signature to
	 * it, so the caller's descriptor carries the signature afterwards.
	 */
	private EntitiesDescriptor entities;
	/**
	 * Holds the Element from the last createMetadata call. It is null until a call succeeds and is
	 * replaced on every later call.
	 */
	private Element metadata;
	/**
	 * Fetched once when the class is initialised and shared by every static method. Each method
	 * looks up its builder by element name and casts it to the matching builder class.
	 */
	private static XMLObjectBuilderFactory bf = Configuration.getBuilderFactory();
	
	/**
	 * Stores the reference as given, with no copy and no null check. A null value first fails when
	 * createMetadata calls setSignature on it.
	 */
	public MetadataIssuer(EntitiesDescriptor _entities)
	{
		this.entities = _entities;
	}
	
	/**
	 * Signs the wrapped descriptors and returns them as a DOM Element. The steps run in order: a
	 * KeyInfo is built from the certificate, a Signature is built from that KeyInfo, the
	 * certificate and pvt, the Signature is attached to entities, and signAndConvert produces the
	 * Element. Only the certificate is null-checked here, and pvt is handed straight to the
	 * signer.
	 */
	public Element createMetadata(X509Certificate signing_certificate, PrivateKey pvt) throws GeneralSAMLException, SignatureException
	{
		if (signing_certificate == null)
		{
			throw new GeneralSAMLException("No certificate was passed");
		}
		
		// One log record collects the whole call. It is written in the finally block, so it is
		// emitted whether signing succeeds or throws.
		ArchiveLogMessage l = new ArchiveLogMessage(STLType.Backend.name(), STLDevice.TelriLor.name(), STLActor.IDP.name(), "SpiritIdentityProvider2", new com.melvitro.log.base.Action("Issue metadata"), "");
		try
		{
			// The signer takes the log record, so any entries it adds end up in the same record.
			DefaultSAMLSigner signer = new DefaultSAMLSigner(l);
			KeyInfo ki = signer.generateKeyInfo(signing_certificate);
			Signature signature = signer.generateSignature(ki, signing_certificate, pvt);
			// The same Signature object is attached to the descriptor and then passed to
			// signAndConvert. This keeps the descriptor and the signing step tied to one
			// signature.
			entities.setSignature(signature);
			metadata = signer.signAndConvert(entities, signature);

			// The Element is serialised into a byte buffer only so its text can go into the log.
			// The method returns the Element, not these bytes.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try 
			{
				new XmlSerializer().serialize(metadata, baos);
			} 
			catch (IOException e) 
			{
				// Wrapping the IOException means callers only ever see GeneralSAMLException or
				// SignatureException. The finally block still writes the log record.
				throw new GeneralSAMLException(e);
			}
			
			// ByteArrayOutputStream.toString() decodes with the platform default charset, so
			// non-ASCII text may look different in the log than in the Element.
			l.addFinest("Created metadata: "+baos.toString());
		}
		finally
		{
			l.log();
		}
		// The field holds this call's result here, because any failure above would already have
		// thrown.
		return metadata;
	}
	
	/**
	 * Creates an SAML 2.0 <Organization> element
	 * @param name List of "name" values
	 * @param displayName List of "displayName" values
	 * @param lang Language to use
	 * @param url List of "url" values
	 * @return Organization A SAML 2.0 Organization element
	 * @throws GeneralSAMLException if name, displayName or url is missing
	 */
	public static Organization createOrganization(String[] name, String[] displayName, String lang, String[] url) throws GeneralSAMLException
	{
		// All three arrays must be non-null. An empty array is accepted and simply adds no
		// children of that kind.
		if (name == null)
		{
			throw new GeneralSAMLException("No name provided");
		}
		if (displayName == null)
		{
			throw new GeneralSAMLException("No displayName provided");
		}
		if (url == null)
		{
			throw new GeneralSAMLException("No url provided");
		}
		OrganizationBuilder ob = (OrganizationBuilder)bf.getBuilder(Organization.DEFAULT_ELEMENT_NAME);		
		Organization org1 = ob.buildObject();
		
		OrganizationDisplayNameBuilder odb = (OrganizationDisplayNameBuilder)bf.getBuilder(OrganizationDisplayName.DEFAULT_ELEMENT_NAME);
		// Every entry gets the same lang tag. For example, displayName {"Example", "Example Inc"}
		// with lang "en" adds two OrganizationDisplayName children, both tagged "en".
		for (int i = 0; i < displayName.length; i++)
		{
			OrganizationDisplayName displayNameObj = odb.buildObject();
			LocalizedString displayNameString = new LocalizedString(displayName[i], lang);
			displayNameObj.setName(displayNameString);
			org1.getDisplayNames().add(displayNameObj);
		}
		
		OrganizationNameBuilder onb = (OrganizationNameBuilder)bf.getBuilder(OrganizationName.DEFAULT_ELEMENT_NAME);
		for (int i = 0; i < name.length; i++)
		{
			OrganizationName nameObj = onb.buildObject();
			LocalizedString nameString = new LocalizedString(name[i], lang);
			nameObj.setName(nameString);
			org1.getOrganizationNames().add(nameObj);
		}
		
		OrganizationURLBuilder oub = (OrganizationURLBuilder)bf.getBuilder(OrganizationURL.DEFAULT_ELEMENT_NAME);
		for (int i = 0; i < url.length; i++)
		{
			OrganizationURL urlObj = oub.buildObject();
			// URLs are wrapped in LocalizedString as well, so each URL carries the same lang tag
			// as the names.
			LocalizedString urlString = new LocalizedString(url[i], lang);
			urlObj.setURL(urlString);
			org1.getURLs().add(urlObj);
		}
			
		return org1;
	}
	
	/**
	 * Creates a SAML 2.0 ContactPerson
	 * @param type ContactPerson type
	 * @param company Company name (ORGANIZATION Name)
	 * @param givenName Given name
	 * @param surName Family name
	 * @param emailAddress List of email addresses
	 * @param phone_number List of phone numbers
	 * @return the ContactPerson element
	 * @throws GeneralSAMLException if no type is given
	 */
	public static ContactPerson createContactPerson(ContactPersonTypeEnumeration type, String company, String givenName, String surName, String[] emailAddress, String[] phone_number) throws GeneralSAMLException
	{
		// Only the type is mandatory. For every other argument, null means that element is left
		// out of the ContactPerson.
		if (type == null)
		{
			throw new GeneralSAMLException("No contact type was provided");
		}
		
		ContactPersonBuilder cpb = (ContactPersonBuilder)bf.getBuilder(ContactPerson.DEFAULT_ELEMENT_NAME);
		ContactPerson cp = cpb.buildObject();
		cp.setType(type);
		
		if (company != null)
		{
			CompanyBuilder cb = (CompanyBuilder)bf.getBuilder(Company.DEFAULT_ELEMENT_NAME);
			Company c = cb.buildObject();
			c.setName(company);
			cp.setCompany(c);
		}
		
		if (givenName != null)
		{
			GivenNameBuilder gnb = (GivenNameBuilder)bf.getBuilder(GivenName.DEFAULT_ELEMENT_NAME);
			GivenName g = gnb.buildObject();
			g.setName(givenName);
			cp.setGivenName(g);
		}
		
		if (surName != null)
		{
			SurNameBuilder snb = (SurNameBuilder)bf.getBuilder(SurName.DEFAULT_ELEMENT_NAME);
			SurName s = snb.buildObject();
			s.setName(surName);
			cp.setSurName(s);
		}
		
		// Each array entry becomes one TelephoneNumber, in array order. A null entry is still
		// added, as a number with no value.
		if (phone_number != null)
		{
			TelephoneNumberBuilder tnb = (TelephoneNumberBuilder)bf.getBuilder(TelephoneNumber.DEFAULT_ELEMENT_NAME);
			for (int i = 0; i < phone_number.length; i++)
			{
				TelephoneNumber t = tnb.buildObject();
				t.setNumber(phone_number[i]);
				cp.getTelephoneNumbers().add(t);
			}
		}
		
		if (emailAddress != null)
		{
			// This builds EmailAddress entries the same way the phone loop builds numbers. The
			// local name tnb is reused here but holds an EmailAddressBuilder.
			EmailAddressBuilder tnb = (EmailAddressBuilder)bf.getBuilder(EmailAddress.DEFAULT_ELEMENT_NAME);
			for (int i = 0; i < emailAddress.length; i++)
			{
				EmailAddress t = tnb.buildObject();
				t.setAddress(emailAddress[i]);
				cp.getEmailAddresses().add(t);
			}
		}
		
		return cp;
	}
	
	/**
	 * Creates a SAML 2.0 IDPSSODescriptor
	 * @param cacheDuration not used
	 * @param errorUrl error URL of the IdP
	 * @param organization the owning organization
	 * @param validUntil not used
	 * @param wantAuthnReqSigned whether authentication requests must be signed
	 * @param assertionIdRequestSvc assertion ID request services
	 * @param attributeProfiles attribute profiles
	 * @param attribute attributes
	 * @param contactPersons contact persons
	 * @param keyDescriptor key descriptors
	 * @param nameIdMappingSvc name ID mapping services
	 * @param singleSignOnSvc single sign-on services, at least one required
	 * @param supportedProtocols a list of supported protocols
	 * @param nameIdFormat the IDP name formats to use when talking with SPs
	 * @return the IDPSSODescriptor element
	 * @throws GeneralSAMLException if no single sign-on service is given
	 */
	public static IDPSSODescriptor createIdpSSODescriptor(long cacheDuration, String errorUrl, Organization organization,
			DateTime validUntil, boolean wantAuthnReqSigned, List<AssertionIDRequestService> assertionIdRequestSvc, 
			List<AttributeProfile> attributeProfiles, List<Attribute> attribute, List<ContactPerson> contactPersons,
			List<KeyDescriptor> keyDescriptor, List<NameIDMappingService> nameIdMappingSvc, List<SingleSignOnService> singleSignOnSvc, 
			List<String> supportedProtocols, List<NameIDFormat> nameIdFormat) throws GeneralSAMLException
	{	
		// At least one SSO service is required, so both null and an empty list are rejected. Every
		// other list may be null, and a null list adds nothing.
		if (singleSignOnSvc == null || singleSignOnSvc.size() == 0)
		{
			throw new GeneralSAMLException("No SSO service(s) found");
		}
		
		IDPSSODescriptorBuilder ib = (IDPSSODescriptorBuilder)bf.getBuilder(IDPSSODescriptor.DEFAULT_ELEMENT_NAME);
		IDPSSODescriptor isso = ib.buildObject();
		
		// errorUrl and organization are set even when they are null, which leaves those parts of
		// the descriptor unset.
		isso.setErrorURL(errorUrl);
		isso.setOrganization(organization);
		isso.setWantAuthnRequestsSigned(wantAuthnReqSigned);
		// The SAML 2.0 protocol namespace is always added first. supportedProtocols then adds
		// further entries after it.
		isso.addSupportedProtocol(SAMLConstants.SAML20P_NS);
		
		// size is reused by every loop below and holds the length of the list currently being
		// copied.
		int size = 0;
		
		size = singleSignOnSvc.size();
		for (int i = 0; i < size; i++)
		{
			// The passed objects themselves are added in list order, not copies, so they become
			// children of this descriptor.
			isso.getSingleSignOnServices().add(singleSignOnSvc.get(i));
		}
		
		if (assertionIdRequestSvc != null)
		{
			size = assertionIdRequestSvc.size();
			for (int i = 0; i < size; i++)
			{
				isso.getAssertionIDRequestServices().add(assertionIdRequestSvc.get(i));
			}
		}
		
		if (attributeProfiles != null)
		{
			size = attributeProfiles.size();
			for (int i = 0; i < size; i++)
			{
				isso.getAttributeProfiles().add(attributeProfiles.get(i));
			}
		}
		
		if (attribute != null)
		{
			size = attribute.size();
			for (int i = 0; i < size; i++)
			{
				isso.getAttributes().add(attribute.get(i));
			}
		}
		
		if (contactPersons != null)
		{
			size = contactPersons.size();
			for (int i = 0; i < size; i++)
			{
				isso.getContactPersons().add(contactPersons.get(i));
			}
		}
		
		if (keyDescriptor != null)
		{
			size = keyDescriptor.size();
			for (int i = 0; i < size; i++)
			{
				isso.getKeyDescriptors().add(keyDescriptor.get(i));
			}
		}
		
		if (nameIdMappingSvc != null)
		{
			size = nameIdMappingSvc.size();
			for (int i = 0; i < size; i++)
			{
				isso.getNameIDMappingServices().add(nameIdMappingSvc.get(i));
			}
		}
		
		if (nameIdFormat != null)
		{
			size = nameIdFormat.size();
			for (int i = 0; i < size; i++)
			{
				isso.getNameIDFormats().add(nameIdFormat.get(i));
			}
		}
		
		// Each string is added through addSupportedProtocol, after the namespace added above.
		if (supportedProtocols != null)
		{
			size = supportedProtocols.size();
			for (int i = 0; i < size; i++)
			{
				isso.addSupportedProtocol(supportedProtocols.get(i));
			}
		}
		
		return isso;
	}
	
	/**
	 * binding and location are required. responseLocation is optional and is set as given, even
	 * when null.
	 */
	public static AssertionIDRequestService createAssertionIdRequestService(String binding, String location, String responseLocation) throws GeneralSAMLException
	{
		if (binding == null)
		{
			throw new GeneralSAMLException("No binding was provided");
		}
		
		if (location == null)
		{
			throw new GeneralSAMLException("No location was provided");
		}
		AssertionIDRequestServiceBuilder airsb = (AssertionIDRequestServiceBuilder)bf.getBuilder(AssertionIDRequestService.DEFAULT_ELEMENT_NAME);
		AssertionIDRequestService ars = airsb.buildObject();
		ars.setBinding(binding);
		ars.setLocation(location);
		ars.setResponseLocation(responseLocation);
		
		return ars;
	}
	
	/**
	 * Wraps one profile URI in an AttributeProfile element. A null uri is rejected.
	 */
	public static AttributeProfile createAttributeProfile(String uri) throws GeneralSAMLException
	{
		if (uri == null)
		{
			throw new GeneralSAMLException("No uri passed");
		}
		
		AttributeProfileBuilder apb = (AttributeProfileBuilder)bf.getBuilder(AttributeProfile.DEFAULT_ELEMENT_NAME);
		AttributeProfile ap = apb.buildObject();
		ap.setProfileURI(uri);
		
		return ap;
	}
	
	/**
	 * Builds a KeyDescriptor holding the certificate's KeyInfo. With type null no use attribute is
	 * set, so by the SAML metadata rules the key applies to both signing and encryption.
	 */
	public static KeyDescriptor createKeyDescriptor(X509Certificate certificate, UsageType type) throws GeneralSAMLException
	{
		KeyDescriptorBuilder kdb = (KeyDescriptorBuilder)bf.getBuilder(KeyDescriptor.DEFAULT_ELEMENT_NAME);
		KeyDescriptor kd = kdb.buildObject();
		if (type != null)
		{
			kd.setUse(type);
		}
		// A signer with its own log record is created here only to produce the KeyInfo. This
		// method never writes that log record.
		DefaultSAMLSigner signer = new DefaultSAMLSigner(new ArchiveLogMessage(new com.melvitro.log.base.Action("Key Descriptor Generator"), "Key Descriptor Generator"));
		KeyInfo ki = signer.generateKeyInfo(certificate);
		kd.setKeyInfo(ki);
		
		return kd;
	}
	
	/**
	 * Uses the same checks as the assertion ID request service. binding and location are required,
	 * and responseLocation may be null.
	 */
	public static NameIDMappingService createNameIdMappingService(String binding, String location, String responseLocation) throws GeneralSAMLException
	{
		if (binding == null)
		{
			throw new GeneralSAMLException("No binding was provided");
		}
		
		if (location == null)
		{
			throw new GeneralSAMLException("No location was provided");
		}
		NameIDMappingServiceBuilder nimsb = (NameIDMappingServiceBuilder)bf.getBuilder(NameIDMappingService.DEFAULT_ELEMENT_NAME);
		NameIDMappingService nims = nimsb.buildObject();
		nims.setBinding(binding);
		nims.setLocation(location);
		nims.setResponseLocation(responseLocation);
		
		return nims;
	}
	
	/**
	 * Uses the same checks and fields as the other endpoint factories. Single sign-on services
	 * built here are what createIdpSSODescriptor requires at least one of.
	 */
	public static SingleSignOnService createSingleSignOnService(String binding, String location, String responseLocation) throws GeneralSAMLException
	{
		if (binding == null)
		{
			throw new GeneralSAMLException("No binding was provided");
		}
		
		if (location == null)
		{
			throw new GeneralSAMLException("No location was provided");
		}
		SingleSignOnServiceBuilder nimsb = (SingleSignOnServiceBuilder)bf.getBuilder(SingleSignOnService.DEFAULT_ELEMENT_NAME);
		SingleSignOnService nims = nimsb.buildObject();
		nims.setBinding(binding);
		nims.setLocation(location);
		nims.setResponseLocation(responseLocation);
		
		return nims;
	}
	
	/**
	 * type is stored as the NameID format value of the element. A null type is rejected.
	 */
	public static NameIDFormat createNameIdFormat(String type) throws GeneralSAMLException
	{
		if (type == null)
		{
			throw new GeneralSAMLException("No type passed");
		}
		
		NameIDFormatBuilder nifb = (NameIDFormatBuilder)bf.getBuilder(NameIDFormat.DEFAULT_ELEMENT_NAME);
		NameIDFormat nif = nifb.buildObject();
		nif.setFormat(type);
		
		return nif;
	}
	
	/**
	 * li must be non-null, because size() is called on it without a check. An empty list gives an
	 * EntitiesDescriptor with no entities, and entries keep their list order.
	 */
	public static EntitiesDescriptor createEntities(List<EntityDescriptor> li)
	{
		EntitiesDescriptorBuilder edb = (EntitiesDescriptorBuilder)bf.getBuilder(EntitiesDescriptor.DEFAULT_ELEMENT_NAME);
		EntitiesDescriptor e = edb.buildObject();
		
		int size = li.size();
		for (int i = 0; i < size; i++)
		{
			e.getEntityDescriptors().add(li.get(i));
		}
		
		return e;
	}
	
	/**
	 * Builds one EntityDescriptor with the given entity ID and sso as its only role descriptor.
	 * Neither argument is checked.
	 */
	public static EntityDescriptor createEntity(SSODescriptor sso, String id)
	{
		EntityDescriptorBuilder edb = (EntityDescriptorBuilder)bf.getBuilder(EntityDescriptor.DEFAULT_ELEMENT_NAME);
		EntityDescriptor e = edb.buildObject();
		
		e.getIDPSSODescriptor(SAMLConstants.SAML20P_NS);
		e.setEntityID(id);
		// sso is added through the generic role descriptor list, which is why either an IdP or an
		// SP descriptor can be passed.
		e.getRoleDescriptors().add(sso);
		
		return e;
	}
	
	/**
	 * The caller supplies the AttributeBuilder instead of taking it from bf, and it is the only
	 * argument checked. friendlyName, name and nameFormat may be null and are set as given.
	 */
	public static Attribute createAttribute(AttributeBuilder ab, String friendlyName, String nameFormat, String name, Object[] value) throws GeneralSAMLException
	{
		if (ab == null)
		{
			throw new GeneralSAMLException("No attribute builder passed");
		}
		
		Attribute a = ab.buildObject();
		a.setFriendlyName(friendlyName);
		a.setName(name);
		a.setNameFormat(nameFormat);
		
		if (value != null)
		{
			// only XML schema typed values are added, anything else is skipped
			for (int i = 0; i < value.length; i++)
			{
				// The type checks are separate ifs, not else-if. An object that matches more than
				// one listed type is added once per match, and a null entry matches none.
				if (value[i] instanceof XSString)
				{
					a.getAttributeValues().add((XSString)value[i]);
				}
				if (value[i] instanceof XSAny)
				{
					a.getAttributeValues().add((XSAny)value[i]);
				}
				if (value[i] instanceof XSBase64Binary)
				{
					a.getAttributeValues().add((XSBase64Binary)value[i]);
				}
				if (value[i] instanceof XSInteger)
				{
					a.getAttributeValues().add((XSInteger)value[i]);
				}
				if (value[i] instanceof XSQName)
				{
					a.getAttributeValues().add((XSQName)value[i]);
				}
				if (value[i] instanceof XSURI)
				{
					a.getAttributeValues().add((XSURI)value[i]);
				}
			}
		}
		
		return a;
	}
	
	/**
	 * Only the assertion consumer service list is required, and it may be empty. The other lists
	 * are optional, and org1 is set even when null.
	 */
	public static SPSSODescriptor createSpSSODescriptor(boolean authnRequestsSigned, boolean wantAssertionsSigned, List<AssertionConsumerService> assertionConsumerService, List<AttributeConsumingService> attributeConsumingService, List<NameIDFormat> nameIdFormat, List<ContactPerson> contactPersons, List<KeyDescriptor> keyDescriptor, Organization org1, long cacheDuration) throws GeneralSAMLException
	{
		if (assertionConsumerService == null)
		{
			throw new GeneralSAMLException("No assertion consumer service passed");
		}
		SPSSODescriptorBuilder spssob = (SPSSODescriptorBuilder)bf.getBuilder(SPSSODescriptor.DEFAULT_ELEMENT_NAME);
		SPSSODescriptor spsso = spssob.buildObject();
		
		spsso.setAuthnRequestsSigned(authnRequestsSigned);
		spsso.setWantAssertionsSigned(wantAssertionsSigned);
		// As in the IdP descriptor, the SAML 2.0 protocol namespace is added every time. No other
		// protocols can be passed here.
		spsso.addSupportedProtocol(SAMLConstants.SAML20P_NS);
		spsso.setOrganization(org1);
		int size = 0;
		
		if (assertionConsumerService != null)
		{
			size = assertionConsumerService.size();
			for (int i = 0; i < size; i++)
			{
				// Consumer services are added by reference in list order, so their index and
				// isDefault values stay exactly as the caller built them.
				spsso.getAssertionConsumerServices().add(assertionConsumerService.get(i));
			}
		}
		
		if (attributeConsumingService != null)
		{
			size = attributeConsumingService.size();
			for (int i = 0; i < size; i++)
			{
				spsso.getAttributeConsumingServices().add(attributeConsumingService.get(i));
			}
		}
		
		if (nameIdFormat != null)
		{
			size = nameIdFormat.size();
			for (int i = 0; i < size; i++)
			{
				spsso.getNameIDFormats().add(nameIdFormat.get(i));
			}
		}
		
		if (contactPersons != null)
		{
			size = contactPersons.size();
			for (int i = 0; i < size; i++)
			{
				spsso.getContactPersons().add(contactPersons.get(i));
			}
		}
		
		if (keyDescriptor != null)
		{
			size = keyDescriptor.size();
			for (int i = 0; i < size; i++)
			{
				spsso.getKeyDescriptors().add(keyDescriptor.get(i));
			}
		}
		
		return spsso;
	}
	
	/**
	 * No argument is checked. Binding, location and responseLocation are set as given even when
	 * null, and index is stored unchanged.
	 */
	public static AssertionConsumerService createAssertionConsumerService(boolean isDefault, String binding, String location, String responseLocation, int index)
	{	
		AssertionConsumerServiceBuilder acsb = (AssertionConsumerServiceBuilder)bf.getBuilder(AssertionConsumerService.DEFAULT_ELEMENT_NAME);
		AssertionConsumerService acs = acsb.buildObject();
		
		acs.setIsDefault(isDefault);
		acs.setBinding(binding);
		acs.setLocation(location);	
		acs.setResponseLocation(responseLocation);
		acs.setIndex(index);
		
		return acs;
	}
	
	/**
	 * Service names and requested attributes are required lists, though either may be empty.
	 * Descriptions are optional and are skipped when null.
	 */
	public static AttributeConsumingService createAttributeConsumingService(int index, boolean isDefault, List<ServiceName> serviceNames, List<ServiceDescription> serviceDescription, List<RequestedAttribute> requestedAttributes) throws GeneralSAMLException
	{
		if (serviceNames == null)
		{
			throw new GeneralSAMLException("No ServiceName passed");
		}
		if (requestedAttributes == null)
		{
			throw new GeneralSAMLException("No requested attributes passed");
		}
		AttributeConsumingServiceBuilder acsb = (AttributeConsumingServiceBuilder)bf.getBuilder(AttributeConsumingService.DEFAULT_ELEMENT_NAME);
		AttributeConsumingService acs = acsb.buildObject();
		
		acs.setIndex(index);
		acs.setIsDefault(isDefault);
		int size = 0;
		
		if (serviceDescription != null)
		{
			size = serviceDescription.size();
			for (int i = 0; i < size; i++)
			{
				acs.getDescriptions().add(serviceDescription.get(i));
			}
		}
		
		// Names are added after descriptions, each in its own list order. serviceNames was checked
		// above, so no null check is needed here.
		size = serviceNames.size();
		for (int i = 0; i < size; i++)
		{
			acs.getNames().add(serviceNames.get(i));
		}
		
		size = requestedAttributes.size();
		for (int i = 0; i < size; i++)
		{
			acs.getRequestAttributes().add(requestedAttributes.get(i));
		}
		
		return acs;
	}
	
	/**
	 * The name and language are wrapped together as one LocalizedString. Neither is checked for
	 * null.
	 */
	public static ServiceName createServiceName(String value, String language)
	{	
		ServiceNameBuilder snb = (ServiceNameBuilder)bf.getBuilder(ServiceName.DEFAULT_ELEMENT_NAME);
		ServiceName sn = snb.buildObject();
		sn.setName(new LocalizedString(value, language));
		
		return sn;
	}
	
	/**
	 * Works like createServiceName but fills the description. The text and lang are set as given.
	 */
	public static ServiceDescription createServiceDescription(String value, String lang)
	{	
		ServiceDescriptionBuilder sdb = (ServiceDescriptionBuilder)bf.getBuilder(ServiceDescription.DEFAULT_ELEMENT_NAME);
		ServiceDescription sd = sdb.buildObject();
		sd.setDescription(new LocalizedString(value, lang));
		
		return sd;
	}
	
	/**
	 * Filters values like createAttribute, but the builder comes from bf and no argument is
	 * validated. An empty or null value array gives a RequestedAttribute with no values.
	 */
	public static RequestedAttribute createRequestedAttribute(String friendlyName, String nameFormat, String name, Object[] value)
	{	
		RequestedAttributeBuilder rab = (RequestedAttributeBuilder)bf.getBuilder(RequestedAttribute.DEFAULT_ELEMENT_NAME);
		RequestedAttribute a = rab.buildObject();
		
		a.setFriendlyName(friendlyName);
		a.setName(name);
		a.setNameFormat(nameFormat);
		
		if (value != null)
		{
			for (int i = 0; i < value.length; i++)
			{
				// As in createAttribute, the checks are not exclusive. An object matching several
				// listed types is added once per match, and null or other entries are dropped.
				if (value[i] instanceof XSString)
				{
					a.getAttributeValues().add((XSString)value[i]);
				}
				if (value[i] instanceof XSAny)
				{
					a.getAttributeValues().add((XSAny)value[i]);
				}
				if (value[i] instanceof XSBase64Binary)
				{
					a.getAttributeValues().add((XSBase64Binary)value[i]);
				}
				if (value[i] instanceof XSInteger)
				{
					a.getAttributeValues().add((XSInteger)value[i]);
				}
				if (value[i] instanceof XSQName)
				{
					a.getAttributeValues().add((XSQName)value[i]);
				}
				if (value[i] instanceof XSURI)
				{
					a.getAttributeValues().add((XSURI)value[i]);
				}
			}
		}
		
		return a;
	}
}
