/*
 * Reads the registry objects of an ebRIM SOAP answer or submission and turns them into submission
 * set, folder, document and association items. Each public SOAP entry point first takes the body's
 * first element, rejects a Failure status through checkStatus, then sorts objects with
 * parseObjects before the per-kind parsers read attributes, slots, classifications and external
 * identifiers. parseAll also filters by patient and status and joins the results through HasMember
 * associations in createDocumentRelationShip. The parser keeps no state between calls.
 */
package com.lanbelor.xds.query;

import com.lanbelor.configuration.xds.metadata.IHEClassification;
import com.lanbelor.configuration.xds.metadata.MimeType;
import com.lanbelor.xds.metadata.AuthorMetadata;
import com.lanbelor.xds.metadata.Identifier;
import com.lanbelor.xds.query.exception.ResultParserException;
import com.lanbelor.xds.query.metadata.AssociationItem;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.metadata.FolderItem;
import com.lanbelor.xds.query.metadata.PatientContent;
import com.lanbelor.xds.query.metadata.SubmissionSetItem;

import java.util.ArrayList;
import java.util.List;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Turns the registry objects of an ebRIM answer (AdhocQueryResponse, ebRIM 3.0) or submission
 * (SubmitObjectsRequest, ebRIM 2.1 or 3.0) into submission set, folder, document and
 * association items. Elements are found by local name, so both ebRIM versions are read.
 */
public class ResultParser
{
	/**
	 * Everything a SOAP answer holds, with documents and folders joined to their submission sets.
	 * 
	 * @throws ResultParserException when the answer reports a failure
	 */
	public PatientContent parseAll(SOAPMessage message) throws ResultParserException, SOAPException
	{
		// With no patient filter and deprecated objects kept, the whole answer is returned.
		return parseAll(null, getBodyElement(message), true);
	}

	/**
	 * @param patientID only objects of this patient, null for all
	 * @param root the answer or submission
	 * @param includeDeprecated false leaves out objects of status Deprecated
	 */
	public PatientContent parseAll(String patientID, Element root, boolean includeDeprecated) throws ResultParserException
	{
		// The status check runs before any object is read, so a Failure answer yields no partial
		// content.
		checkStatus(root);
		ResultParsedObjects objects = parseObjects(root);
		// Each kind is filtered before the join, so associations that point at dropped objects
		// find nothing and are skipped.
		List<SubmissionSetItem> submission_sets = filter(parseSubmissionSets(objects), patientID, includeDeprecated);
		List<FolderItem> folders = filter(parseFolders(objects), patientID, includeDeprecated);
		List<DocumentItem> documents = filter(parseDocuments(patientID, objects), patientID, includeDeprecated);
		PatientContent content = new PatientContent();
		content.setPatientID(patientID);
		// Associations are read without a type filter; createDocumentRelationShip keeps only
		// HasMember.
		return createDocumentRelationShip(parseAssociations(objects, null), submission_sets, folders, documents, content);
	}

	public List<SubmissionSetItem> parseSubmissionSet(SOAPMessage message) throws ResultParserException, SOAPException
	{
		// Unlike parseAll, the single-kind methods apply no patient or status filter.
		return parseSubmissionSets(parseObjects(checkStatus(getBodyElement(message))));
	}

	public List<FolderItem> parseFolder(SOAPMessage message) throws ResultParserException, SOAPException
	{
		return parseFolders(parseObjects(checkStatus(getBodyElement(message))));
	}

	public List<DocumentItem> parseDocument(SOAPMessage message) throws ResultParserException, SOAPException
	{
		return parseDocuments(null, parseObjects(checkStatus(getBodyElement(message))));
	}

	public List<AssociationItem> parseDocumentRelationShip(SOAPMessage message) throws ResultParserException, SOAPException
	{
		return parseAssociations(parseObjects(checkStatus(getBodyElement(message))), null);
	}

	/**
	 * Sorts the registry objects below the root by kind; a RegistryPackage is a submission set or
	 * folder by its objectType (ebRIM 2.1) or by the Classification that classifies it (3.0).
	 */
	public ResultParsedObjects parseObjects(Element root)
	{
		ResultParsedObjects objects = new ResultParsedObjects();
		// descendants searches the whole subtree, so objects nested anywhere below the root are
		// found, in document order.
		objects.extrinsicObjects.addAll(descendants(root, "ExtrinsicObject"));
		objects.associations.addAll(descendants(root, "Association"));
		objects.objectRefs.addAll(descendants(root, "ObjectRef"));
		List<Element> classifications = descendants(root, "Classification");
		for (Element p : descendants(root, "RegistryPackage"))
		{
			// objectType is the ebRIM 2.1 way; a matching Classification found below overrides it.
			String node = p.getAttribute("objectType");
			for (Element c : classifications)
			{
				// Every Classification that classifies this package and has a non-empty
				// classificationNode is checked, so when several match, the last in document order
				// decides. Classifications with only a scheme give an empty classificationNode and
				// are passed over.
				if (c.getAttribute("classifiedObject").equals(p.getAttribute("id")) && c.getAttribute("classificationNode").length() != 0)
					node = c.getAttribute("classificationNode");
			}
			// A package that is neither kind, or that has no objectType and no classifying node,
			// is dropped.
			if (Identifier.SubmissionSet.equals(node))
				objects.submissionSets.add(p);
			else if (Identifier.Folder.equals(node))
				objects.folders.add(p);
		}
		return objects;
	}

	public List<SubmissionSetItem> parseSubmissionSets(ResultParsedObjects objects)
	{
		List<SubmissionSetItem> items = new ArrayList<SubmissionSetItem>();
		for (Element p : objects.submissionSets)
		{
			SubmissionSetItem item = new SubmissionSetItem();
			// DOM getAttribute returns an empty string, not null, for an absent attribute, so a
			// missing id or status comes through as empty text.
			item.setUUID(p.getAttribute("id"));
			item.setStatus(p.getAttribute("status"));
			item.setName(getLocalized(p, "Name"));
			item.setDescription(getLocalized(p, "Description"));
			item.setUniqueID(getExternalIdentifier(p, Identifier.SubmissionSet_uniqueId));
			item.setPatientID(getExternalIdentifier(p, Identifier.SubmissionSet_patientId));
			item.setSourceID(getExternalIdentifier(p, Identifier.SubmissionSet_sourceId));
			item.setSubmissionTime(getSlot(p, "submissionTime"));
			List<IHEClassification> codes = getCodes(p, Identifier.SubmissionSet_contentTypeCode);
			// Only the first contentTypeCode classification is kept; any further ones are ignored.
			item.setContentTypeCode(codes.isEmpty() ? null : codes.get(0));
			item.setAuthor(getAuthors(p, Identifier.SubmissionSet_author));
			items.add(item);
		}
		return items;
	}

	public List<FolderItem> parseFolders(ResultParsedObjects objects)
	{
		List<FolderItem> items = new ArrayList<FolderItem>();
		for (Element p : objects.folders)
		{
			FolderItem item = new FolderItem();
			item.setUUID(p.getAttribute("id"));
			item.setStatus(p.getAttribute("status"));
			item.setName(getLocalized(p, "Name"));
			item.setDescription(getLocalized(p, "Description"));
			item.setUniqueID(getExternalIdentifier(p, Identifier.Folder_uniqueId));
			item.setPatientID(getExternalIdentifier(p, Identifier.Folder_patientId));
			item.setCodeList(getCodes(p, Identifier.Folder_codeList));
			items.add(item);
		}
		return items;
	}

	/**
	 * @param patientID only documents of this patient, null for all
	 */
	public List<DocumentItem> parseDocuments(String patientID, ResultParsedObjects objects)
	{
		List<DocumentItem> items = new ArrayList<DocumentItem>();
		for (Element e : objects.extrinsicObjects)
		{
			DocumentItem item = new DocumentItem();
			item.setUUID(e.getAttribute("id"));
			item.setStatus(e.getAttribute("status"));
			// The same mimeType attribute fills both MimeType constructor arguments.
			item.setMimeType(new MimeType(e.getAttribute("mimeType"), e.getAttribute("mimeType")));
			item.setName(getLocalized(e, "Name"));
			item.setDescription(getLocalized(e, "Description"));
			item.setUniqueID(getExternalIdentifier(e, Identifier.DocumentEntry_uniqueId));
			item.setPatientID(getExternalIdentifier(e, Identifier.DocumentEntry_patientId));
			// The check runs right after the patient ID is read, so other patients' entries are
			// skipped before their slots and codes are parsed; when a patient is given, an entry
			// with no patient ID is also skipped.
			if (patientID != null && !patientID.equals(item.getPatientID()))
				continue;
			item.setCreationTime(getSlot(e, "creationTime"));
			item.setServiceStartTime(getSlot(e, "serviceStartTime"));
			item.setServiceStopTime(getSlot(e, "serviceStopTime"));
			item.setLanguageCode(getSlot(e, "languageCode"));
			item.setSourceRecordTargetID(getSlot(e, "sourcePatientId"));
			item.setSourceRecordTargetInfo(getSlotValues(e, "sourcePatientInfo"));
			item.setLegalAuthenticator(getSlot(e, "legalAuthenticator"));
			item.setHash(getSlot(e, "hash"));
			item.setSize(getSlot(e, "size"));
			item.setRepositoryUniqueID(getSlot(e, "repositoryUniqueId"));
			// Single-valued codes take the first matching classification, or null when there is
			// none; confidentiality and event codes keep every match.
			item.setClassCode(first(getCodes(e, Identifier.DocumentEntry_classCode)));
			item.setFormatCode(first(getCodes(e, Identifier.DocumentEntry_formatCode)));
			item.setHealthcareFacilityCode(first(getCodes(e, Identifier.DocumentEntry_healthcareFacilityTypeCode)));
			item.setPracticeSettingCode(first(getCodes(e, Identifier.DocumentEntry_practiceSettingCode)));
			item.setTypeCode(first(getCodes(e, Identifier.DocumentEntry_typeCode)));
			item.setConfidentialityCode(getCodes(e, Identifier.DocumentEntry_confidentialityCode));
			item.setEventCode(getCodes(e, Identifier.DocumentEntry_eventCodeList));
			item.setAuthor(getAuthors(e, Identifier.DocumentEntry_author));
			items.add(item);
		}
		return items;
	}

	/**
	 * @param type only associations of this type (e.g. "RPLC"), null for all
	 */
	public List<AssociationItem> parseAssociations(ResultParsedObjects objects, String type)
	{
		List<AssociationItem> items = new ArrayList<AssociationItem>();
		for (Element a : objects.associations)
		{
			String association_type = a.getAttribute("associationType");
			// Keeps the text after the last colon: a URN ending in AssociationType:HasMember gives
			// HasMember, and a value with no colon stays whole because lastIndexOf returns -1 and
			// the substring starts at 0.
			association_type = association_type.substring(association_type.lastIndexOf(':') + 1);
			// The type is compared after shortening, so callers pass the short form, such as RPLC.
			if (type != null && !type.equals(association_type))
				continue;
			items.add(new AssociationItem(a.getAttribute("id"), association_type, a.getAttribute("sourceObject"), a.getAttribute("targetObject")));
		}
		return items;
	}

	/**
	 * Joins the items by their HasMember associations: documents and folders get the
	 * submission set that holds them, folders their documents. Folders and the documents in no
	 * folder go into the content.
	 */
	public PatientContent createDocumentRelationShip(List<AssociationItem> associations, List<SubmissionSetItem> submission_sets,
			List<FolderItem> folders, List<DocumentItem> documents, PatientContent content)
	{
		List<DocumentItem> in_folder = new ArrayList<DocumentItem>();
		for (AssociationItem a : associations)
		{
			// Other types, such as RPLC, are read but take no part in the join.
			if (!"HasMember".equals(a.getType()))
				continue;
			// Both ends are looked up in each list, and the pair that resolves decides the case
			// below.
			SubmissionSetItem ss = find(submission_sets, a.getSource());
			FolderItem folder = find(folders, a.getSource());
			DocumentItem document = find(documents, a.getTarget());
			FolderItem target_folder = find(folders, a.getTarget());
			// Cases are checked in order: submission set to document, submission set to folder,
			// then folder to document. A document linked to several submission sets keeps the last
			// one processed.
			if (ss != null && document != null)
				document.setSubmissionSet(ss);
			else if (ss != null && target_folder != null)
				target_folder.setSubmissionSet(ss);
			else if (folder != null && document != null && !folder.getDocuments().contains(document))
			{
				folder.addDocument(document);
				in_folder.add(document);
			}
		}
		content.getSubmissionSets().addAll(submission_sets);
		content.getFolders().addAll(folders);
		for (DocumentItem document : documents)
		{
			// Documents reached through any folder are left out of the top-level list, so a
			// document appears there only when it is in no folder.
			if (!in_folder.contains(document))
				content.getDocuments().add(document);
		}
		// When no patient was requested, it is taken from the first submission set, else the first
		// document, else the first folder; with nothing parsed it stays null.
		if (content.getPatientID() == null)
		{
			if (!submission_sets.isEmpty())
				content.setPatientID(submission_sets.get(0).getPatientID());
			else if (!documents.isEmpty())
				content.setPatientID(documents.get(0).getPatientID());
			else if (!folders.isEmpty())
				content.setPatientID(folders.get(0).getPatientID());
		}
		return content;
	}

	private Element getBodyElement(SOAPMessage message) throws SOAPException, ResultParserException
	{
		// Whitespace text and comments in the body are skipped, and the first element child is
		// taken as the answer.
		NodeList nl = message.getSOAPBody().getChildNodes();
		for (int i = 0; i < nl.getLength(); i++)
		{
			if (nl.item(i).getNodeType() == Node.ELEMENT_NODE)
				return (Element) nl.item(i);
		}
		throw new ResultParserException("The SOAP body is empty");
	}

	/**
	 * @throws ResultParserException with the registry's errors when the answer's status is Failure
	 */
	private Element checkStatus(Element root) throws ResultParserException
	{
		// endsWith accepts both the full ebRIM status URN and a bare Failure; a root with no
		// status attribute gives an empty string and passes.
		if (root.getAttribute("status").endsWith("Failure"))
		{
			StringBuilder errors = new StringBuilder("Registry answered Failure:");
			for (Element error : descendants(root, "RegistryError"))
				errors.append(' ').append(error.getAttribute("errorCode")).append(' ').append(error.getAttribute("codeContext"));
			throw new ResultParserException(errors.toString());
		}
		return root;
	}

	private <T> List<T> filter(List<T> items, String patientID, boolean includeDeprecated)
	{
		List<T> kept = new ArrayList<T>();
		for (T item : items)
		{
			// Any item that is neither a DocumentItem nor a FolderItem is treated as a
			// SubmissionSetItem.
			String status = item instanceof DocumentItem ? ((DocumentItem) item).getStatus()
					: item instanceof FolderItem ? ((FolderItem) item).getStatus() : ((SubmissionSetItem) item).getStatus();
			String patient = item instanceof DocumentItem ? ((DocumentItem) item).getPatientID()
					: item instanceof FolderItem ? ((FolderItem) item).getPatientID() : ((SubmissionSetItem) item).getPatientID();
			// A null status is always kept; when includeDeprecated is false, only statuses ending
			// in Deprecated are dropped.
			if (!includeDeprecated && status != null && status.endsWith("Deprecated"))
				continue;
			// When a patient is given, items whose patient ID is null or different are dropped.
			if (patientID != null && !patientID.equals(patient))
				continue;
			kept.add(item);
		}
		return kept;
	}

	private static <T> T find(List<T> items, String uuid)
	{
		for (T item : items)
		{
			String id = item instanceof DocumentItem ? ((DocumentItem) item).getUUID()
					: item instanceof FolderItem ? ((FolderItem) item).getUUID() : ((SubmissionSetItem) item).getUUID();
			// The first item with an equal UUID wins, and a null uuid argument matches nothing.
			if (id != null && id.equals(uuid))
				return item;
		}
		return null;
	}

	private static IHEClassification first(List<IHEClassification> codes)
	{
		return codes.isEmpty() ? null : codes.get(0);
	}

	private List<IHEClassification> getCodes(Element object, String scheme)
	{
		List<IHEClassification> codes = new ArrayList<IHEClassification>();
		// Only direct children are searched, so classifications that belong to nested objects are
		// not picked up.
		for (Element c : children(object, "Classification"))
		{
			if (scheme.equals(c.getAttribute("classificationScheme")))
				codes.add(new IHEClassification(c.getAttribute("nodeRepresentation"), getLocalized(c, "Name"), getSlot(c, "codingScheme")));
		}
		return codes;
	}

	private List<AuthorMetadata> getAuthors(Element object, String scheme)
	{
		List<AuthorMetadata> authors = new ArrayList<AuthorMetadata>();
		for (Element c : children(object, "Classification"))
		{
			if (scheme.equals(c.getAttribute("classificationScheme")))
				authors.add(new AuthorMetadata(getSlotValues(c, "authorInstitution"), getSlot(c, "authorPerson"), getSlotValues(c, "authorRole")));
		}
		return authors;
	}

	private String getExternalIdentifier(Element object, String scheme)
	{
		for (Element e : children(object, "ExternalIdentifier"))
		{
			// Returns the first matching external identifier's value, or null when none matches.
			if (scheme.equals(e.getAttribute("identificationScheme")))
				return e.getAttribute("value");
		}
		return null;
	}

	private String getLocalized(Element object, String name)
	{
		for (Element e : children(object, name))
		{
			// Returns the first LocalizedString of the first matching element that has one, or
			// null when there is none.
			for (Element s : children(e, "LocalizedString"))
				return s.getAttribute("value");
		}
		return null;
	}

	private String getSlot(Element object, String name)
	{
		List<String> values = getSlotValues(object, name);
		// getSlotValues never returns an empty list, so get(0) always has an element here.
		return values == null ? null : values.get(0);
	}

	private List<String> getSlotValues(Element object, String name)
	{
		// Only the first Slot with the requested name is read; any later slot with the same name
		// is ignored.
		for (Element slot : children(object, "Slot"))
		{
			if (!name.equals(slot.getAttribute("name")))
				continue;
			List<String> values = new ArrayList<String>();
			for (Element list : children(slot, "ValueList"))
			{
				for (Element value : children(list, "Value"))
					values.add(value.getTextContent());
			}
			// Values from all ValueList children are joined in order, and a slot with no values
			// gives null rather than an empty list.
			return values.isEmpty() ? null : values;
		}
		return null;
	}

	private static String localName(Node n)
	{
		// Without namespace awareness getLocalName is null and the node name is used, so a
		// prefixed name such as rim:Slot then won't match a plain local name.
		return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
	}

	private static List<Element> children(Element parent, String name)
	{
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(localName(n)))
				list.add((Element) n);
		}
		return list;
	}

	private static List<Element> descendants(Element parent, String name)
	{
		List<Element> list = new ArrayList<Element>();
		// The wildcard lists every descendant element in document order, but not the parent
		// itself.
		NodeList nl = parent.getElementsByTagName("*");
		for (int i = 0; i < nl.getLength(); i++)
		{
			if (name.equals(localName(nl.item(i))))
				list.add((Element) nl.item(i));
		}
		return list;
	}
}
