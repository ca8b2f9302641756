/*
 * Builds the 2.1 request in one pass of create(). After validate(), it makes a fresh DOM and
 * stores it and its LeafRegistryObjectList in doc and list; every private helper appends to these,
 * so the helpers work only inside create(). Entry UUIDs are settled first and written back to the
 * metadata, then the folder, each document entry, the submission set and their associations are
 * appended in that order. Only ObjectRefs are inserted at the front of the list. Subclasses change
 * the result by overriding validate() or setting document_object_type.
 */
package com.lanbelor.xds.source.metadata;

import com.lanbelor.configuration.xds.metadata.IHEClassification;
import com.lanbelor.xds.metadata.AuthorMetadata;
import com.lanbelor.xds.metadata.DocumentMetadata;
import com.lanbelor.xds.metadata.FolderMetadata;
import com.lanbelor.xds.metadata.Identifier;
import com.lanbelor.xds.metadata.IntendedRecipient;
import com.lanbelor.xds.metadata.SourceDocumentItem;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;
import com.lanbelor.xds.source.metadata.validation.DocumentValidation;
import com.lanbelor.xds.source.metadata.validation.FolderValidation;
import com.lanbelor.xds.source.metadata.validation.SubmissionSetValidation;
import com.lanbelor.xds.source.metadata.validation.exception.DependingValuesException;
import com.lanbelor.xds.source.metadata.validation.exception.EmptyFieldException;
import com.lanbelor.xds.source.metadata.validation.exception.MetadataCreationException;
import com.lanbelor.xds.source.metadata.validation.exception.WrongFormatException;

import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Creates the ebRIM 2.1 SubmitObjectsRequest of a submission: the submission set, its document
 * entries and an optional folder, with their HasMember and parent document associations.
 * 
 * Objects are written with their entryUUIDs (created and set on the metadata where missing). A
 * document entry without patient ID whose parent document ID has no (or an empty) relationship, or whose
 * unique ID is an urn:uuid, is an existing document (that ID names it); a folder without unique ID, or with an urn:uuid one, is an
 * existing folder. Both are referenced by ObjectRef. A submission set is a RegistryPackage with
 * the submission set node as objectType, a folder one with the folder node; an
 * ExternalIdentifier's id is its identification scheme. RequestDocumentV3 turns the request into
 * ebRIM 3.0.
 */
public class MetadataCreator
{
	public static final String RS21 = "urn:oasis:names:tc:ebxml-regrep:registry:xsd:2.1";
	public static final String RIM21 = "urn:oasis:names:tc:ebxml-regrep:rim:xsd:2.1";

	/**
	 * When built from items, documents[i] is the metadata of items[i]; createDocument relies on
	 * this index match to write the entry UUID back to the item.
	 */
	protected DocumentMetadata[] documents = null;
	protected SourceDocumentItem[] items = null;
	protected SubmissionSetMetadata submission_set = null;
	protected FolderMetadata folder = null;
	protected String document_object_type = Identifier.DocumentEntry;

	/**
	 * Both are set by create() before any helper runs; a second create() replaces them with a new
	 * document.
	 */
	private Document doc = null;
	private Element list = null;

	public MetadataCreator(SourceDocumentItem[] items, SubmissionSetMetadata submission_set, FolderMetadata folder)
	{
		this.items = items;
		// With null items, documents also stays null and create() writes no document entries.
		if (items != null)
		{
			this.documents = new DocumentMetadata[items.length];
			for (int i = 0; i < items.length; i++)
				this.documents[i] = items[i].getMetadata();
		}
		this.submission_set = submission_set;
		this.folder = folder;
	}

	public MetadataCreator(DocumentMetadata[] documents, SubmissionSetMetadata submission_set, FolderMetadata folder)
	{
		this.documents = documents;
		this.submission_set = submission_set;
		this.folder = folder;
	}

	public MetadataCreator(DocumentMetadata document, SubmissionSetMetadata submission_set, FolderMetadata folder)
	{
		// A null document becomes a null array rather than an array holding null, so create()
		// simply skips documents.
		this(document != null ? new DocumentMetadata[]{document} : null, submission_set, folder);
	}

	/**
	 * Validates the metadata and creates the request.
	 */
	public Document create() throws MetadataCreationException, EmptyFieldException, WrongFormatException, DependingValuesException
	{
		// Validation runs before any DOM is built, so a failing check leaves doc untouched.
		validate();
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			doc = factory.newDocumentBuilder().newDocument();
		}
		catch (ParserConfigurationException e)
		{
			throw new MetadataCreationException(e);
		}
		Element root = doc.createElementNS(RS21, "rs:SubmitObjectsRequest");
		// Declaring RIM21 as the default namespace on the root lets the unprefixed elements from
		// element() serialize without a prefix.
		root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", RIM21);
		doc.appendChild(root);
		list = element(root, "LeafRegistryObjectList");

		// An existing UUID is kept; otherwise a random urn:uuid is made. Storing it back lets
		// callers such as MetadataUpdateCreator read the submission set's id afterwards.
		String ss_id = uuid(submission_set.getUUID());
		submission_set.setUUID(ss_id);
		// a submission set or document without unique ID (e.g. a key object's) gets a new one
		if (submission_set.getUniqueID() == null)
			submission_set.setUniqueID(submission_set.createUniqueID());
		// Entries without a patient ID are left alone, since such an entry may be an existing
		// document named by its unique or parent document ID.
		for (int i = 0; documents != null && i < documents.length; i++)
			if (documents[i].getUniqueID() == null && documents[i].getPatientID() != null)
				documents[i].setUniqueID(documents[i].createUniqueID());
		String folder_id = null;
		// The folder is written first so that its id is known when each document adds its folder
		// membership.
		if (folder != null)
			folder_id = createFolder();
		if (documents != null)
		{
			for (int i = 0; i < documents.length; i++)
				createDocument(i, ss_id, folder_id);
		}
		createSubmissionSet(ss_id);
		// The folder's HasMember gets the status Original only when its unique ID is set and is
		// not an urn:uuid; otherwise the status is null and slot() writes none.
		if (folder_id != null)
			association("HasMember", ss_id, folder_id, folder.getUniqueID() != null && !isReference(folder.getUniqueID()) ? "Original" : null);
		if (submission_set.getSubmissionSetReferenceID() != null)
		{
			// A referenced earlier submission set becomes the source of a HasMember to this one,
			// marked Reference, and its id gets an ObjectRef.
			objectRef(submission_set.getSubmissionSetReferenceID());
			association("HasMember", submission_set.getSubmissionSetReferenceID(), ss_id, "Reference");
		}
		return doc;
	}

	/**
	 * Checks the submission set, a new folder and every new document entry.
	 */
	protected void validate() throws EmptyFieldException, WrongFormatException, DependingValuesException
	{
		if (submission_set == null)
			throw new EmptyFieldException("SubmissionSet", "SubmissionSet");
		new SubmissionSetValidation().validate(submission_set);
		// Existing folders and documents are only referenced, so their metadata is not validated.
		if (folder != null && isNewFolder())
			new FolderValidation().validate(folder);
		if (documents != null)
		{
			for (DocumentMetadata dm : documents)
			{
				if (!isExistingDocument(dm))
					new DocumentValidation().validate(dm);
			}
		}
	}

	private boolean isNewFolder()
	{
		// For example, createFolder true with unique ID "1.2.3" is new; the same folder with an
		// urn:uuid unique ID, or with createFolder false, is referenced instead.
		return folder.isCreateFolder() && folder.getUniqueID() != null && !isReference(folder.getUniqueID());
	}

	private static boolean isExistingDocument(DocumentMetadata dm)
	{
		// A document without a patient ID counts as existing in two cases: its unique ID is an
		// urn:uuid, or a non-empty parent document ID comes with a null or empty relationship. For
		// example, parent "urn:uuid:A" with relationship "" is existing and named A; with "RPLC"
		// it is a new entry and goes through DocumentValidation.
		return dm.getPatientID() == null && (isReference(dm.getUniqueID())
				|| (dm.getParentDocumentID() != null && dm.getParentDocumentID().length() != 0
						&& (dm.getParentDocumentRelationship() == null || dm.getParentDocumentRelationship().length() == 0)));
	}

	private static boolean isReference(String id)
	{
		return id != null && id.startsWith("urn:uuid:");
	}

	private String createFolder()
	{
		if (!isNewFolder())
		{
			// An existing folder is named by its entry UUID when set, else by its unique ID; the
			// ObjectRef lets the folder associations point at it.
			String id = folder.getUUID() != null ? folder.getUUID() : folder.getUniqueID();
			objectRef(id);
			return id;
		}
		String id = uuid(folder.getUUID());
		folder.setUUID(id);
		Element p = element(list, "RegistryPackage");
		p.setAttribute("id", id);
		p.setAttribute("objectType", Identifier.Folder);
		names(p, folder.getName(), folder.getDescription());
		if (folder.getCodeList() != null)
		{
			for (IHEClassification code : folder.getCodeList())
				classification(p, Identifier.Folder_codeList, code);
		}
		externalIdentifier(p, Identifier.Folder_patientId, folder.getPatientID(), "XDSFolder.patientId");
		externalIdentifier(p, Identifier.Folder_uniqueId, folder.getUniqueID(), "XDSFolder.uniqueId");
		return id;
	}

	private void createDocument(int index, String ss_id, String folder_id)
	{
		DocumentMetadata dm = documents[index];
		String id;
		if (isExistingDocument(dm))
		{
			// an existing document: only its membership is submitted
			id = isReference(dm.getUniqueID()) ? dm.getUniqueID() : dm.getParentDocumentID();
			objectRef(id);
			// With a folder, the id of the folder-to-document association is itself the target of
			// a HasMember from the submission set, with no status. Without a folder, the set links
			// the document directly as Reference.
			if (folder_id != null)
				association("HasMember", ss_id, association("HasMember", folder_id, id, null), null);
			else
				association("HasMember", ss_id, id, "Reference");
			return;
		}
		id = uuid(dm.getUUID());
		dm.setUUID(id);
		// items is null when the creator is built from DocumentMetadata; an item keeps a document
		// ID it already has.
		if (items != null && items[index].getDocumentID() == null)
			items[index].setDocumentID(id);

		Element e = element(list, "ExtrinsicObject");
		e.setAttribute("id", id);
		e.setAttribute("mimeType", dm.getMimeType() != null ? dm.getMimeType().getMimeType() : "application/octet-stream");
		e.setAttribute("objectType", document_object_type);
		names(e, dm.getName(), dm.getDescription());
		slot(e, "creationTime", dm.getCreationTime());
		slot(e, "languageCode", dm.getLanguageCode());
		slot(e, "serviceStartTime", dm.getServiceStartTime());
		slot(e, "serviceStopTime", dm.getServiceStopTime());
		slot(e, "sourcePatientId", dm.getSourceRecordTargetID());
		slot(e, "sourcePatientInfo", dm.getSourceRecordTargetInfo());
		slot(e, "legalAuthenticator", dm.getLegalAuthenticator());
		slot(e, "referenceIdList", dm.getReferenceIdList());
		slot(e, "hash", dm.getHash());
		slot(e, "size", dm.getSize());
		slot(e, "repositoryUniqueId", dm.getRepositoryUniqueID());
		// Each custom slot is a pair: index 0 is the slot name and index 1 its single value; a
		// null value writes no slot.
		for (String[] custom : dm.getCustomSlots())
			slot(e, custom[0], custom[1]);
		authors(e, Identifier.DocumentEntry_author, dm.getAuthor());
		classification(e, Identifier.DocumentEntry_classCode, dm.getClassCode());
		if (dm.getConfidentialityCode() != null)
		{
			for (IHEClassification code : dm.getConfidentialityCode())
				classification(e, Identifier.DocumentEntry_confidentialityCode, code);
		}
		if (dm.getEventCode() != null)
		{
			for (IHEClassification code : dm.getEventCode())
				classification(e, Identifier.DocumentEntry_eventCodeList, code);
		}
		classification(e, Identifier.DocumentEntry_formatCode, dm.getFormatCode());
		classification(e, Identifier.DocumentEntry_healthcareFacilityTypeCode, dm.getHealthcareFacilityCode());
		classification(e, Identifier.DocumentEntry_practiceSettingCode, dm.getPracticeSettingCode());
		classification(e, Identifier.DocumentEntry_typeCode, dm.getTypeCode());
		externalIdentifier(e, Identifier.DocumentEntry_patientId, dm.getPatientID(), "XDSDocumentEntry.patientId");
		externalIdentifier(e, Identifier.DocumentEntry_uniqueId, dm.getUniqueID(), "XDSDocumentEntry.uniqueId");

		// A new entry always joins the submission set with status Original, in addition to any
		// folder membership below.
		association("HasMember", ss_id, id, "Original");
		if (folder_id != null)
			association("HasMember", ss_id, association("HasMember", folder_id, id, null), null);
		// The relationship becomes the association type, from the new entry to the parent;
		// RequestDocumentV3 expands "RPLC" to its IHE URN. The parent gets an ObjectRef.
		if (dm.getParentDocumentID() != null && dm.getParentDocumentID().length() != 0)
		{
			objectRef(dm.getParentDocumentID());
			association(dm.getParentDocumentRelationship(), id, dm.getParentDocumentID(), null);
		}
	}

	private void createSubmissionSet(String id)
	{
		Element p = element(list, "RegistryPackage");
		p.setAttribute("id", id);
		p.setAttribute("objectType", Identifier.SubmissionSet);
		names(p, submission_set.getName(), submission_set.getDescription());
		slot(p, "submissionTime", submission_set.getSubmissionTime());
		if (submission_set.getIntendedRecipients() != null)
		{
			List<String> recipients = new java.util.ArrayList<String>();
			for (IntendedRecipient recipient : submission_set.getIntendedRecipients())
				recipients.add(recipient.toSlotValue());
			slot(p, "intendedRecipient", recipients);
		}
		authors(p, Identifier.SubmissionSet_author, submission_set.getAuthor());
		classification(p, Identifier.SubmissionSet_contentTypeCode, submission_set.getContentTypeCode());
		externalIdentifier(p, Identifier.SubmissionSet_uniqueId, submission_set.getUniqueID(), "XDSSubmissionSet.uniqueId");
		externalIdentifier(p, Identifier.SubmissionSet_sourceId, submission_set.getSourceID(), "XDSSubmissionSet.sourceId");
		externalIdentifier(p, Identifier.SubmissionSet_patientId, submission_set.getPatientID(), "XDSSubmissionSet.patientId");
	}

	private static String uuid(String id)
	{
		return id != null ? id : "urn:uuid:" + UUID.randomUUID();
	}

	private Element element(Element parent, String name)
	{
		Element e = doc.createElementNS(RIM21, name);
		parent.appendChild(e);
		return e;
	}

	private void objectRef(String id)
	{
		Element ref = doc.createElementNS(RIM21, "ObjectRef");
		ref.setAttribute("id", id);
		// Inserting before the first child keeps all ObjectRefs ahead of the objects; on an empty
		// list the null reference child means an append. Later refs land in front of earlier ones:
		// refs for A then B give B, A.
		list.insertBefore(ref, list.getFirstChild());
	}

	private String association(String type, String source, String target, String submission_set_status)
	{
		Element a = element(list, "Association");
		// The association's own id is returned so that a membership association can itself be the
		// target of another HasMember.
		String id = uuid(null);
		a.setAttribute("id", id);
		a.setAttribute("associationType", type);
		a.setAttribute("sourceObject", source);
		a.setAttribute("targetObject", target);
		slot(a, "SubmissionSetStatus", submission_set_status);
		return id;
	}

	private void names(Element object, String name, String description)
	{
		if (name != null)
			element(element(object, "Name"), "LocalizedString").setAttribute("value", name);
		if (description != null)
			element(element(object, "Description"), "LocalizedString").setAttribute("value", description);
	}

	private void slot(Element object, String name, String value)
	{
		if (value != null)
			slot(object, name, java.util.Collections.singletonList(value));
	}

	private void slot(Element object, String name, List<String> values)
	{
		// A null or empty list writes no Slot, for example an empty intended recipient list.
		if (values == null || values.isEmpty())
			return;
		Element slot = element(object, "Slot");
		slot.setAttribute("name", name);
		Element value_list = element(slot, "ValueList");
		for (String value : values)
			element(value_list, "Value").setTextContent(value);
	}

	private void classification(Element object, String scheme, IHEClassification code)
	{
		if (code == null)
			return;
		Element c = element(object, "Classification");
		c.setAttribute("id", uuid(null));
		c.setAttribute("classificationScheme", scheme);
		c.setAttribute("classifiedObject", object.getAttribute("id"));
		c.setAttribute("nodeRepresentation", code.getNodeRepresentation());
		// The codingScheme Slot is appended before names() adds the Name, so before the move the
		// children are Slot, Name; if either one is missing, the move changes nothing.
		slot(c, "codingScheme", code.getSchema());
		names(c, code.getValue(), null);
		// the Name belongs before the slots
		c.insertBefore(c.getLastChild(), c.getFirstChild());
	}

	private void authors(Element object, String scheme, List<AuthorMetadata> authors)
	{
		if (authors == null)
			return;
		for (AuthorMetadata author : authors)
		{
			Element c = element(object, "Classification");
			c.setAttribute("id", uuid(null));
			c.setAttribute("classificationScheme", scheme);
			c.setAttribute("classifiedObject", object.getAttribute("id"));
			// Authors carry no code, so nodeRepresentation is the empty string and the person,
			// institution and role go into slots.
			c.setAttribute("nodeRepresentation", "");
			slot(c, "authorPerson", author.getAuthorPerson());
			slot(c, "authorInstitution", author.getAuthorInstitution());
			slot(c, "authorRole", author.getAuthorRole());
		}
	}

	private void externalIdentifier(Element object, String scheme, String value, String name)
	{
		if (value == null)
			return;
		Element e = element(object, "ExternalIdentifier");
		// The id is the scheme itself, repeated on every object using that scheme;
		// RequestDocumentV3 replaces any such id with a new urn:uuid.
		e.setAttribute("id", scheme);
		e.setAttribute("identificationScheme", scheme);
		e.setAttribute("value", value);
		names(e, name, null);
	}
}
