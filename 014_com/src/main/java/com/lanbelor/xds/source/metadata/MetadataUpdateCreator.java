/*
 * Runs MetadataCreator for a submission set alone, converts the result with RequestDocumentV3,
 * then appends one rim:Association to the converted RegistryObjectList. The association relies on
 * create() having stored the submission set's entry UUID.
 */
package com.lanbelor.xds.source.metadata;

import com.lanbelor.xds.metadata.DocumentMetadata;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;
import com.lanbelor.xds.source.io.RequestDocumentV3;
import com.lanbelor.xds.source.metadata.validation.exception.DependingValuesException;
import com.lanbelor.xds.source.metadata.validation.exception.EmptyFieldException;
import com.lanbelor.xds.source.metadata.validation.exception.MetadataCreationException;
import com.lanbelor.xds.source.metadata.validation.exception.WrongFormatException;

import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Creates the ebRIM 3.0 requests of Update Document Set (ITI-57).
 */
public class MetadataUpdateCreator
{
	/**
	 * @return a submission set with an UpdateAvailabilityStatus association that changes the
	 *         document entry's status (e.g. to Deprecated)
	 */
	public Document createUpdateAvailabilityStatus(DocumentMetadata document, String new_status, SubmissionSetMetadata submission_set)
			throws MetadataCreationException, EmptyFieldException, WrongFormatException, DependingValuesException
	{
		Document v3;
		try
		{
			// The null array yields no document entries, so the validated request holds the
			// submission set, its Classification and any reference to an earlier set.
			v3 = new RequestDocumentV3().convertToV3(new MetadataCreator((DocumentMetadata[]) null, submission_set, null).create());
		}
		catch (ParserConfigurationException e)
		{
			throw new MetadataCreationException(e);
		}
		// The converter always creates exactly one RegistryObjectList, found here by its rim 3.0
		// namespace.
		Element list = (Element) v3.getElementsByTagNameNS(RequestDocumentV3.RIM30, "RegistryObjectList").item(0);
		Element a = v3.createElementNS(RequestDocumentV3.RIM30, "rim:Association");
		a.setAttribute("id", "urn:uuid:" + UUID.randomUUID());
		a.setAttribute("associationType", "urn:ihe:iti:2010:AssociationType:UpdateAvailabilityStatus");
		// Read after create(), which stored a new UUID when the metadata had none.
		a.setAttribute("sourceObject", submission_set.getUUID());
		a.setAttribute("targetObject", document.getUUID());
		// When the metadata carries no status, the original status is taken as Approved.
		slot(a, "OriginalStatus", document.getStatus() != null ? document.getStatus() : "urn:oasis:names:tc:ebxml-regrep:StatusType:Approved");
		slot(a, "NewStatus", new_status);
		list.appendChild(a);
		return v3;
	}

	/**
	 * Appends a rim:Slot holding one ValueList with a single Value, built in the parent's own
	 * document.
	 */
	private static void slot(Element parent, String name, String value)
	{
		Document doc = parent.getOwnerDocument();
		Element slot = doc.createElementNS(RequestDocumentV3.RIM30, "rim:Slot");
		slot.setAttribute("name", name);
		slot.appendChild(doc.createElementNS(RequestDocumentV3.RIM30, "rim:ValueList"))
				.appendChild(doc.createElementNS(RequestDocumentV3.RIM30, "rim:Value")).setTextContent(value);
		parent.appendChild(slot);
	}
}
