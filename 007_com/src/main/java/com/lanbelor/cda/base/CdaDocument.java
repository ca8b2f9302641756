/*
 * Collects the header participants and body content of a clinical document and turns them into a
 * DOM tree. Subclasses pass their values to the protected constructor or set the protected fields.
 * getCda then checks the required parts, builds the tree once and caches it. The build appends
 * header elements in a fixed sequence through small static helpers that create namespaced
 * children, skip null attributes and format times. A non-null byteFile switches the body from
 * sections to base64 content.
 */
package com.lanbelor.cda.base;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.MedicalPerson;
import com.lanbelor.cda.base.data.Patient;
import com.lanbelor.cda.base.data.Person;
import com.lanbelor.cda.base.data.Section;
import com.lanbelor.cda.base.data.ServiceEvent;
import com.lanbelor.cda.level2.CdaL2Creator;
import com.lanbelor.cda.utilities.CdaUtilities;
import com.lanbelor.cda.utilities.DateTimeUtilities;
import com.lanbelor.xml.creation.XmlCreator;
import com.melvitro.cldtouser.IOrganization;
import com.melvitro.cldtouser.SpiritOrganisationClientDto;
import com.melvitro.cldtouser.SpiritUserClientDto;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds a HL7 CDA R2 document: the header of the fields the document type sets, and a
 * structured body of sections (those given, then those of the level 2 configuration that are
 * missing) or, for a level 1 document, a non XML body with the base64 encoded file.
 */
public abstract class CdaDocument {
	/**
	 * Every element is created in this namespace by add, with no prefix.
	 */
	public static final String NS = "urn:hl7-org:v3";
	/**
	 * Written as the codeSystem of the document type code.
	 */
	public static final String LOINC = "2.16.840.1.113883.6.1";
	/**
	 * Written as the codeSystem of the confidentialityCode element.
	 */
	public static final String CONFIDENTIALITY = "2.16.840.1.113883.5.25";
	/**
	 * Written as the codeSystem of the patient's administrativeGenderCode.
	 */
	public static final String GENDER = "2.16.840.1.113883.5.1";

	protected String strCountryCode;
	protected Identifier objId;
	protected String strTypeCode;
	protected String strTitle;
	/**
	 * Defaults to the construction time. It also serves as the device author time, the encounter
	 * start and the time of authors added by setUser.
	 */
	protected Date datEffectiveTime = new Date();
	protected String strConfidentialityCode;
	protected String strLocale;
	protected Patient objPatient;
	protected ArrayList<Person> objGuardianList;
	protected String strAuthorDevice;
	/**
	 * Starts empty so setUser can append to it. When the constructor receives a list, that same
	 * list is kept and appended to.
	 */
	protected ArrayList<MedicalPerson> objAuthorList = new ArrayList<MedicalPerson>();
	protected MedicalPerson objDataEnterer;
	protected IOrganization objCustodian;
	protected ArrayList<Person> objInformationRecipientList;
	protected MedicalPerson objLegalAuthenticator;
	/**
	 * Neither constructor sets this, so authenticator elements appear only when a subclass fills
	 * it.
	 */
	protected ArrayList<MedicalPerson> objAuthenticatorList;
	protected ArrayList<Person> objParticipantList;
	protected ArrayList<Identifier> objInFulfillmentOfList;
	protected ArrayList<ServiceEvent> objDocumentationOf;
	protected ArrayList<Identifier> objRelatedDocumentList;
	protected Identifier objEncounter;
	protected String strLevel2Config;
	protected ArrayList<Section> objSectionList = new ArrayList<Section>();
	/**
	 * Template ids, file and media type are left to subclasses. A non-null byteFile selects the
	 * file body, and strMediaType becomes its mediaType attribute.
	 */
	protected ArrayList<String> objTemplateIdList;
	protected byte[] byteFile;
	protected String strMediaType;

	/**
	 * Cache of the built tree; once it is set, later field changes do not reach the returned
	 * document.
	 */
	private Document xmlCda;

	protected CdaDocument() {
	}

	/** The header and body every document type of the library takes. */
	protected CdaDocument(String strCountryCode, Identifier objId, String strTypeCode, String strTitle, Date datEffectiveTime,
			String strConfidentialityCode, String strLocale, Patient objPatient, ArrayList<Person> objGuardianList,
			String strAuthorDevice, ArrayList<MedicalPerson> objAuthorList, MedicalPerson objDataEnterer, IOrganization objCustodian,
			ArrayList<Person> objInformationRecipientList, MedicalPerson objLegalAuthenticator, ArrayList<Person> objParticipantList,
			ArrayList<Identifier> objInFulfillmentOfList, ArrayList<ServiceEvent> objDocumentationOf,
			ArrayList<Identifier> objRelatedDocumentList, Identifier objEncounter, String strLevel2Config, ArrayList<Section> objSectionList) {
		this.strCountryCode = strCountryCode;
		this.objId = objId;
		this.strTypeCode = strTypeCode;
		this.strTitle = strTitle;
		// Null leaves the construction time in place, and null author or section lists keep the
		// empty defaults, so the build never iterates a null list there.
		if( datEffectiveTime != null )
			this.datEffectiveTime = datEffectiveTime;
		this.strConfidentialityCode = strConfidentialityCode;
		this.strLocale = strLocale;
		this.objPatient = objPatient;
		this.objGuardianList = objGuardianList;
		this.strAuthorDevice = strAuthorDevice;
		if( objAuthorList != null )
			this.objAuthorList = objAuthorList;
		this.objDataEnterer = objDataEnterer;
		this.objCustodian = objCustodian;
		this.objInformationRecipientList = objInformationRecipientList;
		this.objLegalAuthenticator = objLegalAuthenticator;
		this.objParticipantList = objParticipantList;
		this.objInFulfillmentOfList = objInFulfillmentOfList;
		this.objDocumentationOf = objDocumentationOf;
		this.objRelatedDocumentList = objRelatedDocumentList;
		this.objEncounter = objEncounter;
		this.strLevel2Config = strLevel2Config;
		if( objSectionList != null )
			this.objSectionList = objSectionList;
	}

	/** The user is author, the user's organisation custodian. */
	protected void setUser(SpiritUserClientDto objUser) {
		// The author time is the document effective time as it stands at this call, so any change
		// to that time must come first.
		this.objAuthorList.add(new MedicalPerson(this.datEffectiveTime, objUser));
		// Replaces any custodian given before.
		this.objCustodian = objUser.getLoginOrganisation();
	}

	/**
	 * @return the CDA document, built on the first call
	 * @throws Exception when a value the document needs is missing
	 */
	public Document getCda() throws Exception {
		// A failed build leaves the cache null, so the next call tries again.
		if( this.xmlCda == null )
			this.xmlCda = build();
		return this.xmlCda;
	}

	private Document build() throws Exception {
		// Validation runs before any element is made. It checks, in order, the patient, an author
		// (a person or a device name), the custodian and a non-empty type code; each message names
		// the concrete class.
		if( this.objPatient == null )
			throw new Exception(getClass().getSimpleName() + ": the patient (recordTarget) is missing.");
		if( this.objAuthorList.isEmpty() && this.strAuthorDevice == null )
			throw new Exception(getClass().getSimpleName() + ": the author is missing.");
		if( this.objCustodian == null )
			throw new Exception(getClass().getSimpleName() + ": the custodian is missing.");
		if( this.strTypeCode == null || this.strTypeCode.equals("") )
			throw new Exception(getClass().getSimpleName() + ": the type code is missing.");

		// The placeholder root is swapped for ClinicalDocument in the HL7 namespace, so the
		// document element carries the right name.
		Document xmlDoc = XmlCreator.createDocument("dummy");
		Element elemRoot = xmlDoc.createElementNS(NS, "ClinicalDocument");
		xmlDoc.replaceChild(elemRoot, xmlDoc.getDocumentElement());
		if( this.strCountryCode != null && !this.strCountryCode.equals("") )
			attr(add(elemRoot, "realmCode"), "code", this.strCountryCode);
		// The CDA R2 schema fixes the order of header elements, and each add appends at the end,
		// so these steps must keep this sequence.
		attr(add(elemRoot, "typeId"), "root", "2.16.840.1.113883.1.3", "extension", "POCD_HD000040");
		if( this.objTemplateIdList != null ) {
			for( String strTemplateId : this.objTemplateIdList )
				attr(add(elemRoot, "templateId"), "root", strTemplateId);
		}
		// Without an id that has a root, a fresh OID is generated. The same identifier is then
		// used for both id and setId.
		Identifier objDocId = this.objId != null && this.objId.hasValue() ? this.objId : new Identifier(CdaUtilities.generateOID(), null);
		id(elemRoot, "id", objDocId);
		// attr drops a null title, so the code element then has no displayName.
		attr(add(elemRoot, "code"), "code", this.strTypeCode, "codeSystem", LOINC, "displayName", this.strTitle);
		if( this.strTitle != null )
			add(elemRoot, "title").setTextContent(this.strTitle);
		time(elemRoot, "effectiveTime", this.datEffectiveTime);
		// Always written; with no confidentiality code only the codeSystem attribute remains.
		attr(add(elemRoot, "confidentialityCode"), "code", this.strConfidentialityCode, "codeSystem", CONFIDENTIALITY);
		if( this.strLocale != null && !this.strLocale.equals("") )
			attr(add(elemRoot, "languageCode"), "code", this.strLocale.replace('_', '-'));
		id(elemRoot, "setId", objDocId);
		// Every build states version 1.
		attr(add(elemRoot, "versionNumber"), "value", "1");

		Element elemPatientRole = add(add(elemRoot, "recordTarget"), "patientRole");
		for( Identifier objPid : this.objPatient.getIdList() )
			id(elemPatientRole, "id", objPid);
		Element elemPatient = add(elemPatientRole, "patient");
		// The name element is written even when both parts are null.
		name(elemPatient, this.objPatient.getGivenName(), this.objPatient.getFamilyName());
		if( this.objPatient.getGenderCode() != null )
			attr(add(elemPatient, "administrativeGenderCode"), "code", this.objPatient.getGenderCode(), "codeSystem", GENDER);
		if( this.objPatient.getBirthTime() != null )
			attr(add(elemPatient, "birthTime"), "value", DateTimeUtilities.getDate(this.objPatient.getBirthTime(), "yyyyMMdd"));
		if( this.objGuardianList != null ) {
			for( Person objGuardian : this.objGuardianList )
				person(add(elemPatient, "guardian"), "guardianPerson", objGuardian);
		}

		// One author element per person; a missing author time falls back to the current time in
		// time().
		for( MedicalPerson objAuthor : this.objAuthorList ) {
			Element elemAuthor = add(elemRoot, "author");
			if( objAuthor.getFunctionCode() != null )
				code(elemAuthor, "functionCode", objAuthor.getFunctionCode());
			time(elemAuthor, "time", objAuthor.getTime());
			medicalPerson(elemAuthor, "assignedAuthor", "assignedPerson", objAuthor);
		}
		// A device author is added after any person authors, with an id marked not applicable and
		// the document effective time.
		if( this.strAuthorDevice != null ) {
			Element elemDeviceAuthor = add(elemRoot, "author");
			time(elemDeviceAuthor, "time", this.datEffectiveTime);
			Element elemAssigned = add(elemDeviceAuthor, "assignedAuthor");
			attr(add(elemAssigned, "id"), "nullFlavor", "NA");
			add(add(elemAssigned, "assignedAuthoringDevice"), "softwareName").setTextContent(this.strAuthorDevice);
		}
		if( this.objDataEnterer != null ) {
			Element elemDataEnterer = add(elemRoot, "dataEnterer");
			time(elemDataEnterer, "time", this.objDataEnterer.getTime());
			medicalPerson(elemDataEnterer, "assignedEntity", "assignedPerson", this.objDataEnterer);
		}
		// The validation above guarantees a custodian, so its id and name are always written.
		Element elemCustodianOrg = add(add(add(elemRoot, "custodian"), "assignedCustodian"), "representedCustodianOrganization");
		attr(add(elemCustodianOrg, "id"), "root", this.objCustodian.getOid());
		add(elemCustodianOrg, "name").setTextContent(this.objCustodian.getOrganisationName());
		if( this.objInformationRecipientList != null ) {
			for( Person objRecipient : this.objInformationRecipientList )
				person(add(add(elemRoot, "informationRecipient"), "intendedRecipient"), "informationRecipient", objRecipient);
		}
		if( this.objLegalAuthenticator != null )
			signer(add(elemRoot, "legalAuthenticator"), this.objLegalAuthenticator);
		if( this.objAuthenticatorList != null ) {
			for( MedicalPerson objAuthenticator : this.objAuthenticatorList )
				signer(add(elemRoot, "authenticator"), objAuthenticator);
		}
		if( this.objParticipantList != null ) {
			for( Person objParticipant : this.objParticipantList ) {
				Element elemParticipant = add(elemRoot, "participant");
				attr(elemParticipant, "typeCode", "IND");
				person(add(elemParticipant, "associatedEntity"), "associatedPerson", objParticipant);
				// The participant was just created and typeCode is an attribute, so its first
				// child is the associatedEntity that person added.
				attr((Element)elemParticipant.getFirstChild(), "classCode", "PRS");
			}
		}
		if( this.objInFulfillmentOfList != null ) {
			for( Identifier objOrder : this.objInFulfillmentOfList )
				id(add(add(elemRoot, "inFulfillmentOf"), "order"), "id", objOrder);
		}
		if( this.objDocumentationOf != null ) {
			for( ServiceEvent objEvent : this.objDocumentationOf ) {
				Element elemEvent = add(add(elemRoot, "documentationOf"), "serviceEvent");
				if( objEvent.getCode() != null )
					code(elemEvent, "code", objEvent.getCode());
				// effectiveTime is written even when both ends are null, leaving an empty element.
				Element elemTime = add(elemEvent, "effectiveTime");
				if( objEvent.getStart() != null )
					time(elemTime, "low", objEvent.getStart());
				if( objEvent.getStop() != null )
					time(elemTime, "high", objEvent.getStop());
			}
		}
		if( this.objRelatedDocumentList != null ) {
			for( Identifier objParent : this.objRelatedDocumentList ) {
				Element elemRelated = add(elemRoot, "relatedDocument");
				// Each related document is marked as replaced (RPLC) by this one.
				attr(elemRelated, "typeCode", "RPLC");
				id(add(elemRelated, "parentDocument"), "id", objParent);
			}
		}
		if( this.objEncounter != null ) {
			Element elemEncounter = add(add(elemRoot, "componentOf"), "encompassingEncounter");
			id(elemEncounter, "id", this.objEncounter);
			// The encounter start is the document effective time, not a separate value.
			time(add(elemEncounter, "effectiveTime"), "low", this.datEffectiveTime);
		}

		Element elemComponent = add(elemRoot, "component");
		// A file replaces the whole structured body, so the sections and the level 2 configuration
		// are not used.
		if( this.byteFile != null ) {
			Element elemText = add(add(elemComponent, "nonXMLBody"), "text");
			attr(elemText, "mediaType", this.strMediaType, "representation", "B64");
			elemText.setTextContent(Base64.getEncoder().encodeToString(this.byteFile));
		}
		else {
			Element elemBody = add(elemComponent, "structuredBody");
			// Given sections come first, in their order. A configured section is appended only
			// when no given section has the same code. Example: given codes A and B with
			// configured A and C gives A, B, C, keeping the given A.
			ArrayList<Section> objAllSections = new ArrayList<Section>(this.objSectionList);
			for( Section objConfigured : CdaL2Creator.getSections(this.strLevel2Config) ) {
				boolean bolGiven = false;
				// A given section without a code never matches, so every configured section is
				// still compared and added if unmatched.
				for( Section objSection : this.objSectionList )
					bolGiven |= objSection.getCode() != null && objSection.getCode().getCode().equals(objConfigured.getCode().getCode());
				if( !bolGiven )
					objAllSections.add(objConfigured);
			}
			for( Section objSection : objAllSections ) {
				Element elemSection = add(add(elemBody, "component"), "section");
				if( objSection.getCode() != null )
					code(elemSection, "code", objSection.getCode());
				if( objSection.getTitle() != null )
					add(elemSection, "title").setTextContent(objSection.getTitle());
				// text is always present, and empty when the section has none.
				add(elemSection, "text").setTextContent(objSection.getText() != null ? objSection.getText() : "");
			}
		}
		return xmlDoc;
	}

	/**
	 * Creates a child element in the HL7 namespace and appends it after the existing children, so
	 * the order of calls is the order in the output.
	 */
	protected static Element add(Element elemParent, String strName) {
		Element elemChild = elemParent.getOwnerDocument().createElementNS(NS, strName);
		elemParent.appendChild(elemChild);
		return elemChild;
	}

	/** Sets the attributes of the name/value pairs that have a value. */
	protected static Element attr(Element elem, String... strNameValues) {
		// Walks the arguments as name/value pairs and ignores a trailing name with no value.
		// Example: attr(e, "code", "X", "displayName", null) sets only code.
		for( int i = 0; i + 1 < strNameValues.length; i += 2 ) {
			if( strNameValues[i + 1] != null )
				elem.setAttribute(strNameValues[i], strNameValues[i + 1]);
		}
		return elem;
	}

	private static void id(Element elemParent, String strName, Identifier objId) {
		// A null identifier writes nothing; a null extension leaves only root.
		if( objId != null )
			attr(add(elemParent, strName), "root", objId.getRoot(), "extension", objId.getExtension());
	}

	private static void code(Element elemParent, String strName, ConceptDescriptor objCode) {
		// Callers check objCode for null first, and each of the four parts is dropped when null.
		attr(add(elemParent, strName), "code", objCode.getCode(), "displayName", objCode.getDisplayName(),
			"codeSystem", objCode.getCodeSystem(), "codeSystemName", objCode.getCodeSystemName());
	}

	private static void time(Element elemParent, String strName, Date datTime) {
		// Null falls back to the current time rather than leaving the value out.
		if( datTime == null )
			datTime = new Date();
		attr(add(elemParent, strName), "value", DateTimeUtilities.getDate(datTime, "yyyyMMddHHmmssZ"));
	}

	private static void name(Element elemParent, String strGiven, String strFamily) {
		Element elemName = add(elemParent, "name");
		if( strGiven != null )
			add(elemName, "given").setTextContent(strGiven);
		if( strFamily != null )
			add(elemName, "family").setTextContent(strFamily);
	}

	/**
	 * id is skipped when the person has none; the name goes inside a child element with the given
	 * tag.
	 */
	private static void person(Element elemParent, String strPersonName, Person objPerson) {
		id(elemParent, "id", objPerson.getId());
		name(add(elemParent, strPersonName), objPerson.getGivenName(), objPerson.getFamilyName());
	}

	private static void medicalPerson(Element elemParent, String strRole, String strPersonName, MedicalPerson objPerson) {
		Element elemRole = add(elemParent, strRole);
		SpiritUserClientDto objUser = objPerson.getUser();
		SpiritOrganisationClientDto objOrg = objUser.getLoginOrganisation();
		// Only the first uid, title and surname are used, while every given name becomes its own
		// given element.
		String strUid = objUser.getUid() != null && objUser.getUid().length > 0 ? objUser.getUid()[0] : null;
		// The id is rooted in the user's login organisation and extended by the uid; with no
		// organisation only the extension is written.
		attr(add(elemRole, "id"), "root", objOrg != null ? objOrg.getOid() : null, "extension", strUid);
		Element elemPerson = add(elemRole, strPersonName);
		Element elemName = add(elemPerson, "name");
		if( objUser.getTitle() != null && objUser.getTitle().length > 0 )
			add(elemName, "prefix").setTextContent(objUser.getTitle()[0]);
		for( int i = 0; objUser.getGivenName() != null && i < objUser.getGivenName().length; i++ )
			add(elemName, "given").setTextContent(objUser.getGivenName()[i]);
		if( objUser.getSurname() != null && objUser.getSurname().length > 0 )
			add(elemName, "family").setTextContent(objUser.getSurname()[0]);
		// Only an author role carries the represented organisation; data enterers and signers do
		// not.
		if( objOrg != null && strRole.equals("assignedAuthor") ) {
			Element elemOrg = add(elemRole, "representedOrganization");
			attr(add(elemOrg, "id"), "root", objOrg.getOid());
			add(elemOrg, "name").setTextContent(objOrg.getOrganisationName());
		}
	}

	private static void signer(Element elemParent, MedicalPerson objPerson) {
		// Signers get their time and the signature code S before their assigned entity.
		time(elemParent, "time", objPerson.getTime());
		attr(add(elemParent, "signatureCode"), "code", "S");
		medicalPerson(elemParent, "assignedEntity", "assignedPerson", objPerson);
	}
}
