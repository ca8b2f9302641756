package com.lanbelor.xds.util;

import com.lanbelor.xds.exception.MetadataParseException;
import com.lanbelor.xds.metadata.Identifier;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads values out of a SubmitObjectsRequest (ebRIM 2.1 or 3.0, found by local name) or
 * RemoveObjectsRequest.
 */
public class SubmitObjectRequestDataHandler
{
	public String getSubmissionSetUniqueID(Document metadata) throws MetadataParseException
	{
		return getExternalIdentifier(getPackage(metadata, Identifier.SubmissionSet), Identifier.SubmissionSet_uniqueId);
	}

	public void setSubmissionSetUniqueID(Document metadata, String uniqueID) throws MetadataParseException
	{
		findExternalIdentifier(getPackage(metadata, Identifier.SubmissionSet), Identifier.SubmissionSet_uniqueId).setAttribute("value", uniqueID);
	}

	/**
	 * @return the submission set's patient ID
	 */
	public String getPatientID(Document metadata) throws MetadataParseException
	{
		return getExternalIdentifier(getPackage(metadata, Identifier.SubmissionSet), Identifier.SubmissionSet_patientId);
	}

	/**
	 * @return the entryUUIDs of the document entries (none for e.g. a status update)
	 */
	public String[] getDocumentUUIDs(Document metadata) throws MetadataParseException
	{
		List<String> ids = new ArrayList<String>();
		for (Element e : elements(metadata.getDocumentElement(), "ExtrinsicObject"))
			ids.add(e.getAttribute("id"));
		return ids.toArray(new String[0]);
	}

	/**
	 * @return the IDs of the ObjectRefs (e.g. the objects a RemoveObjectsRequest deletes)
	 */
	public List<String> getObjectRefs(Document metadata)
	{
		List<String> ids = new ArrayList<String>();
		for (Element e : elements(metadata.getDocumentElement(), "ObjectRef"))
			ids.add(e.getAttribute("id"));
		return ids;
	}

	/**
	 * @return the sourcePatientId of the first document entry, null when there is none
	 */
	public String getSourceRecordTargetID(Document metadata) throws MetadataParseException
	{
		List<Element> documents = elements(metadata.getDocumentElement(), "ExtrinsicObject");
		if (documents.isEmpty())
			throw new MetadataParseException("No document entry in the metadata");
		return getSlot(documents.get(0), "sourcePatientId");
	}

	/**
	 * @return the first authorInstitution of the submission set's or else the first document's
	 *         author, null when there is none
	 */
	public String getAuthorInstitution(Document metadata) throws MetadataParseException
	{
		String institution = getSlot(getPackage(metadata, Identifier.SubmissionSet), "authorInstitution");
		if (institution == null)
		{
			List<Element> documents = elements(metadata.getDocumentElement(), "ExtrinsicObject");
			if (!documents.isEmpty())
				institution = getSlot(documents.get(0), "authorInstitution");
		}
		return institution;
	}

	/**
	 * @return the classificationNode of the Classification that classifies the object with this
	 *         ID (e.g. as submission set), null when there is none
	 */
	public String getClassificationSchemeForId(Document metadata, String id)
	{
		for (Element c : elements(metadata.getDocumentElement(), "Classification"))
		{
			if (id.equals(c.getAttribute("classifiedObject")) && c.getAttribute("classificationNode").length() != 0)
				return c.getAttribute("classificationNode");
		}
		return null;
	}

	/**
	 * @return the RegistryPackage of this kind (submission set or folder node), marked by its
	 *         objectType (ebRIM 2.1) or by a Classification (ebRIM 3.0)
	 */
	private Element getPackage(Document metadata, String node) throws MetadataParseException
	{
		for (Element p : elements(metadata.getDocumentElement(), "RegistryPackage"))
		{
			if (node.equals(p.getAttribute("objectType")) || node.equals(getClassificationSchemeForId(metadata, p.getAttribute("id"))))
				return p;
		}
		throw new MetadataParseException("No RegistryPackage " + node + " in the metadata");
	}

	private String getExternalIdentifier(Element object, String scheme) throws MetadataParseException
	{
		return findExternalIdentifier(object, scheme).getAttribute("value");
	}

	private Element findExternalIdentifier(Element object, String scheme) throws MetadataParseException
	{
		for (Element e : elements(object, "ExternalIdentifier"))
		{
			if (scheme.equals(e.getAttribute("identificationScheme")))
				return e;
		}
		throw new MetadataParseException("No ExternalIdentifier " + scheme + " in " + object.getAttribute("id"));
	}

	private String getSlot(Element object, String name)
	{
		for (Element slot : elements(object, "Slot"))
		{
			if (name.equals(slot.getAttribute("name")))
			{
				List<Element> values = elements(slot, "Value");
				return values.isEmpty() ? null : values.get(0).getTextContent();
			}
		}
		return null;
	}

	static List<Element> elements(Element parent, String localName)
	{
		List<Element> list = new ArrayList<Element>();
		NodeList nl = parent.getElementsByTagNameNS("*", localName);
		for (int i = 0; i < nl.getLength(); i++)
			list.add((Element) nl.item(i));
		// a document built without namespaces has no local names
		if (list.isEmpty())
		{
			nl = parent.getElementsByTagName(localName);
			for (int i = 0; i < nl.getLength(); i++)
				list.add((Element) nl.item(i));
		}
		return list;
	}
}
