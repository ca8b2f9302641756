/*
 * Reads a parsed CDA XML DOM into the data objects the document classes take. The constructor
 * checks and keeps the root element; each public getter then walks down from it by element name
 * and builds Identifier, Person, MedicalPerson, Patient, ServiceEvent, Section or plain values,
 * keeping no state beyond the root. The helpers child, children, attr, text and id accept null, so
 * a path with a missing step ends in null or an empty list instead of a NullPointerException.
 */
package com.lanbelor.cda.convert;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.MedicalPerson;
import com.lanbelor.cda.base.data.Patient;
import com.lanbelor.cda.base.data.Person;
import com.lanbelor.cda.base.data.Section;
import com.lanbelor.cda.base.data.ServiceEvent;
import com.lanbelor.cda.utilities.DateTimeUtilities;
import com.melvitro.cldtouser.IOrganization;
import com.melvitro.cldtouser.SpiritOrganisationClientDto;
import com.melvitro.cldtouser.SpiritUserClientDto;

import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the header and the sections of a CDA document into the data objects the document
 * builders take.
 */
public class CdaConverter {
	/**
	 * Set once by the constructor; every getter searches from here, so getters can be called in
	 * any order and more than once.
	 */
	private Element elemRoot;

	/**
	 * Only the local name is compared, not the namespace, so any root element named
	 * ClinicalDocument passes whatever its namespace.
	 */
	public CdaConverter(Document xmlCda) throws Exception {
		this.elemRoot = xmlCda.getDocumentElement();
		if( !"ClinicalDocument".equals(name(this.elemRoot)) )
			throw new Exception("No CDA document: root element is " + this.elemRoot.getNodeName());
	}

	public String getAuthorDevice() {
		// Stops at the first author that has an authoring device, so a second device author is
		// never read; a device without softwareName gives null.
		for( Element elemAuthor : children(this.elemRoot, "author") ) {
			Element elemDevice = child(child(elemAuthor, "assignedAuthor"), "assignedAuthoringDevice");
			if( elemDevice != null )
				return text(child(elemDevice, "softwareName"));
		}
		return null;
	}

	public ArrayList<MedicalPerson> getAuthorList() throws Exception {
		ArrayList<MedicalPerson> objList = new ArrayList<MedicalPerson>();
		for( Element elemAuthor : children(this.elemRoot, "author") ) {
			// Authors without assignedPerson, such as device authors, are skipped, so a document
			// whose only author is a device yields an empty list.
			if( child(child(elemAuthor, "assignedAuthor"), "assignedPerson") != null ) {
				MedicalPerson objAuthor = medicalPerson(elemAuthor, "assignedAuthor");
				Element elemFunction = child(elemAuthor, "functionCode");
				if( elemFunction != null )
					objAuthor.setFunctionCode(code(elemFunction));
				objList.add(objAuthor);
			}
		}
		return objList;
	}

	public String getConfidentialityCode() {
		return attr(child(this.elemRoot, "confidentialityCode"), "code");
	}

	public ArrayList<String> getCountryCodeList() {
		ArrayList<String> objList = new ArrayList<String>();
		// Adds one entry per realmCode in document order; a realmCode without a code attribute
		// adds null, and none gives an empty list.
		for( Element elemRealm : children(this.elemRoot, "realmCode") )
			objList.add(attr(elemRealm, "code"));
		return objList;
	}

	public String getLocale() {
		return attr(child(this.elemRoot, "languageCode"), "code");
	}

	public IOrganization getCustodian() {
		Element elemOrg = child(child(child(this.elemRoot, "custodian"), "assignedCustodian"), "representedCustodianOrganization");
		// Id is the root of the organization's first id and name is its full text; any missing
		// step in the custodian path returns null.
		return elemOrg == null ? null : new SpiritOrganisationClientDto(attr(child(elemOrg, "id"), "root"), text(child(elemOrg, "name")), null);
	}

	public MedicalPerson getDataEnterer() throws Exception {
		Element elemDataEnterer = child(this.elemRoot, "dataEnterer");
		return elemDataEnterer == null ? null : medicalPerson(elemDataEnterer, "assignedEntity");
	}

	public ArrayList<ServiceEvent> getDocumentationOf() throws Exception {
		ArrayList<ServiceEvent> objList = new ArrayList<ServiceEvent>();
		for( Element elemDocumentationOf : children(this.elemRoot, "documentationOf") ) {
			// Each documentationOf adds exactly one event even when serviceEvent or its parts are
			// missing; the code is then null and both times come from a null value handed to
			// DateTimeUtilities.getDate.
			Element elemEvent = child(elemDocumentationOf, "serviceEvent");
			Element elemTime = child(elemEvent, "effectiveTime");
			Element elemCode = child(elemEvent, "code");
			objList.add(new ServiceEvent(elemCode != null ? code(elemCode) : null, time(child(elemTime, "low")), time(child(elemTime, "high"))));
		}
		return objList;
	}

	public Date getEffectiveTime() throws Exception {
		return time(child(this.elemRoot, "effectiveTime"));
	}

	public Identifier getEncounter() {
		return id(child(child(child(this.elemRoot, "componentOf"), "encompassingEncounter"), "id"));
	}

	public ArrayList<Person> getGuardianList() {
		ArrayList<Person> objList = new ArrayList<Person>();
		Element elemPatient = child(child(child(this.elemRoot, "recordTarget"), "patientRole"), "patient");
		for( Element elemGuardian : children(elemPatient, "guardian") )
			objList.add(person(elemGuardian, "guardianPerson"));
		return objList;
	}

	public Identifier getId() {
		return id(child(this.elemRoot, "id"));
	}

	public Identifier getSetId() {
		return id(child(this.elemRoot, "setId"));
	}

	public Integer getVersionNumber() {
		String strVersion = attr(child(this.elemRoot, "versionNumber"), "value");
		// Integer.valueOf throws NumberFormatException for non-integer text, e.g. "2" gives 2 but
		// "2.0" fails; a missing element or attribute gives null.
		return strVersion == null ? null : Integer.valueOf(strVersion);
	}

	public ArrayList<Person> getInformationRecipientList() {
		ArrayList<Person> objList = new ArrayList<Person>();
		for( Element elemRecipient : children(this.elemRoot, "informationRecipient") )
			objList.add(person(child(elemRecipient, "intendedRecipient"), "informationRecipient"));
		return objList;
	}

	public ArrayList<Identifier> getInFulfillmentOfList() {
		ArrayList<Identifier> objList = new ArrayList<Identifier>();
		for( Element elemInFulfillmentOf : children(this.elemRoot, "inFulfillmentOf") )
			objList.add(id(child(child(elemInFulfillmentOf, "order"), "id")));
		return objList;
	}

	public MedicalPerson getLegalAuthenticator() throws Exception {
		Element elemLegal = child(this.elemRoot, "legalAuthenticator");
		return elemLegal == null ? null : medicalPerson(elemLegal, "assignedEntity");
	}

	public ArrayList<MedicalPerson> getAuthenticatorList() throws Exception {
		ArrayList<MedicalPerson> objList = new ArrayList<MedicalPerson>();
		for( Element elemAuthenticator : children(this.elemRoot, "authenticator") )
			objList.add(medicalPerson(elemAuthenticator, "assignedEntity"));
		return objList;
	}

	public ArrayList<Person> getParticipantList() {
		ArrayList<Person> objList = new ArrayList<Person>();
		for( Element elemParticipant : children(this.elemRoot, "participant") )
			objList.add(person(child(elemParticipant, "associatedEntity"), "associatedPerson"));
		return objList;
	}

	public Patient getPatient() throws Exception {
		Element elemRole = child(child(this.elemRoot, "recordTarget"), "patientRole");
		if( elemRole == null )
			return null;
		ArrayList<Identifier> objIdList = new ArrayList<Identifier>();
		// All ids are kept in document order; the Patient constructor makes the first one the
		// Person id, and an empty list leaves it null.
		for( Element elemId : children(elemRole, "id") )
			objIdList.add(id(elemId));
		Element elemPatient = child(elemRole, "patient");
		Element elemName = child(elemPatient, "name");
		// Only the first given and first family element are read; a missing name element leaves
		// both null.
		return new Patient(objIdList, text(child(elemName, "given")), text(child(elemName, "family")),
			attr(child(elemPatient, "administrativeGenderCode"), "code"), time(child(elemPatient, "birthTime")));
	}

	public ArrayList<Identifier> getRelatedDocumentList() {
		ArrayList<Identifier> objList = new ArrayList<Identifier>();
		for( Element elemRelated : children(this.elemRoot, "relatedDocument") )
			objList.add(id(child(child(elemRelated, "parentDocument"), "id")));
		return objList;
	}

	public ArrayList<Section> getSectionList() {
		ArrayList<Section> objList = new ArrayList<Section>();
		// Only a structuredBody is read, so a nonXMLBody or no body gives an empty list. Text uses
		// getTextContent, which flattens narrative markup, e.g.
		// <paragraph>A</paragraph><paragraph>B</paragraph> reads as AB.
		Element elemBody = child(child(this.elemRoot, "component"), "structuredBody");
		for( Element elemComponent : children(elemBody, "component") ) {
			Element elemSection = child(elemComponent, "section");
			Element elemCode = child(elemSection, "code");
			objList.add(new Section(elemCode != null ? code(elemCode) : null, text(child(elemSection, "title")), text(child(elemSection, "text"))));
		}
		return objList;
	}

	public String getTitle() {
		return text(child(this.elemRoot, "title"));
	}

	public String getTypeCode() {
		return attr(child(this.elemRoot, "code"), "code");
	}

	/**
	 * Builds a MedicalPerson from a participation element and the name of its role child: the role
	 * id's extension and the family name go into the SpiritUserClientDto, and the time comes from
	 * the participation's own time child.
	 */
	private MedicalPerson medicalPerson(Element elemParent, String strRole) throws Exception {
		Element elemRole = child(elemParent, strRole);
		Element elemName = child(child(elemRole, "assignedPerson"), "name");
		SpiritUserClientDto objUser = new SpiritUserClientDto(attr(child(elemRole, "id"), "extension"), null,
			text(child(elemName, "family")), null);
		ArrayList<String> objGiven = new ArrayList<String>();
		// Every given element is kept in order, so two given elements become a two-element array
		// and no name gives an empty array.
		for( Element elemGiven : children(elemName, "given") )
			objGiven.add(text(elemGiven));
		objUser.setGivenName(objGiven.toArray(new String[0]));
		if( child(elemName, "prefix") != null )
			objUser.setTitle(new String[] { text(child(elemName, "prefix")) });
		Element elemOrg = child(elemRole, "representedOrganization");
		// Without representedOrganization the organization id falls back to the role id's root,
		// e.g. <id root="R" extension="E"/> puts E into the user and R into the organization,
		// whose name stays null.
		String strOrgId = elemOrg != null ? attr(child(elemOrg, "id"), "root") : attr(child(elemRole, "id"), "root");
		objUser.setLoginOrganisation(new SpiritOrganisationClientDto(strOrgId, elemOrg != null ? text(child(elemOrg, "name")) : null, null));
		return new MedicalPerson(time(child(elemParent, "time")), objUser);
	}

	private static Person person(Element elemParent, String strPersonName) {
		// Id is read from the parent itself and the name from the named person child; only the
		// first given and family elements are taken.
		Element elemName = child(child(elemParent, strPersonName), "name");
		return new Person(id(child(elemParent, "id")), text(child(elemName, "given")), text(child(elemName, "family")));
	}

	private static ConceptDescriptor code(Element elemCode) {
		return new ConceptDescriptor(attr(elemCode, "code"), attr(elemCode, "displayName"), attr(elemCode, "codeSystem"),
			attr(elemCode, "codeSystemName"));
	}

	private static Identifier id(Element elemId) {
		return elemId == null ? null : new Identifier(attr(elemId, "root"), attr(elemId, "extension"));
	}

	private static Date time(Element elemTime) throws Exception {
		// A missing element or value attribute passes null to DateTimeUtilities.getDate; its
		// exceptions propagate, which is why the getters that read dates declare Exception.
		return DateTimeUtilities.getDate(attr(elemTime, "value"));
	}

	private static String attr(Element elem, String strName) {
		return elem != null && elem.hasAttribute(strName) ? elem.getAttribute(strName) : null;
	}

	private static String text(Element elem) {
		// getTextContent joins the text of all descendants, not only direct text children.
		return elem == null ? null : elem.getTextContent();
	}

	private static String name(Node node) {
		// A namespace-aware DOM gives the local name; otherwise getLocalName is null and the node
		// name, prefix included, is compared, so cda:author would not match author.
		return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
	}

	private static Element child(Element elemParent, String strName) {
		ArrayList<Element> objList = children(elemParent, strName);
		return objList.isEmpty() ? null : objList.get(0);
	}

	private static ArrayList<Element> children(Element elemParent, String strName) {
		ArrayList<Element> objList = new ArrayList<Element>();
		// Walks direct children only, in document order, so deeper elements of the same name are
		// not found; a null parent yields an empty list.
		for( Node node = elemParent != null ? elemParent.getFirstChild() : null; node != null; node = node.getNextSibling() ) {
			if( node.getNodeType() == Node.ELEMENT_NODE && strName.equals(name(node)) )
				objList.add((Element)node);
		}
		return objList;
	}
}
