package com.lanbelor.exchange.out.xdm;

import com.lanbelor.soap.SoapClient;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.xds.metadata.DocumentMetadata;
import com.lanbelor.xds.metadata.SourceDocumentItem;
import com.lanbelor.xds.query.ResultParser;
import com.lanbelor.xds.query.exception.ResultParserException;
import com.lanbelor.xds.query.metadata.PatientContent;
import com.lanbelor.xds.util.DocumentHashCreator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Wraps one SubmitObjectsRequest together with its document files, and fills in each matching
 * DocumentEntry's file slots in the request itself.
 */
public class XdmSubset {

	private String patient_id = null;
	private String submission_set_uid = null;
	private Document submit_object_request = null;
	private SourceDocumentItem items[] = null;
	
	public XdmSubset(String patient_id, Document submit_object_request, SourceDocumentItem item) throws IndexOutOfBoundsException, NoSuchAlgorithmException, FileNotFoundException, IOException {
		this(patient_id, null, submit_object_request, item==null?null:new SourceDocumentItem[]{item});
	}
	
	public XdmSubset(String patient_id, Document submit_object_request, SourceDocumentItem[] items) throws IndexOutOfBoundsException, NoSuchAlgorithmException, FileNotFoundException, IOException  {
		this(patient_id, null, submit_object_request, items);
	}
	
	/**
	 * With a null or empty item array the request is stored unchanged. Otherwise it is edited in
	 * place, so callers holding the same Document see the inserted slots.
	 */
	public XdmSubset(String patient_id, String submission_set_uid, Document submit_object_request, SourceDocumentItem items[]) throws IndexOutOfBoundsException, NoSuchAlgorithmException, FileNotFoundException, IOException  {
		this.patient_id = patient_id;
		this.submission_set_uid = submission_set_uid;
		this.submit_object_request = submit_object_request;
		this.items = items;
		
		if (items == null || items.length == 0) {
			return;			
		}
		// This runs last, so all fields are already set; getValue and getValueList read
		// submit_object_request from the field.
		this.createFileInformation(this.patient_id, this.submit_object_request, this.items);
	}

	/**
	 * Generates a PatientContent object from this subset. It basically calls
	 * <code>new ResultParser().parseAll(this.toSoap());</code>.
	 * @return the PatientContent doc
	 * @throws ResultParserException
	 * @throws SOAPException
	 */
	public PatientContent toPatientContent() throws 
	ResultParserException, 
	SOAPException {
		return new ResultParser().parseAll(this.toSoap());
	}
	
	/**
	 * Generates a SOAPMessage containing the SubmitObjectsRequest of this object.
	 * @return the SOAPMessage using the object of this object
	 * @throws SOAPException
	 */
	public SOAPMessage toSoap() throws SOAPException {		
		// A new message is built on each call from the request as it stands now, including any
		// slots inserted by the constructor.
		return 	new SoapClient().createSoap(
				new SoapParameter(new SoapEndpoint("XdmExport", null), null),
				this.submit_object_request);
	}
	
	/**
	 * This method parses the Document if 'hash', 'size', 'URI' and 'RepositoryUniqueID'
	 * attribute is inserted and inserts these attributes into the submit_object_request 
	 * document. If those attributes already exist, these attributes are not 
	 * inserted.
	 *  
	 * @param patient_id the patient_id of this document
	 * @param submit_object_request the Document to parse
	 * @param items	the DocumentItems containing the Files for each document
	 * @throws DOMException
	 * @throws NoSuchAlgorithmException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private void createFileInformation(String patient_id, Document submit_object_request, SourceDocumentItem[] items)  throws DOMException, NoSuchAlgorithmException, FileNotFoundException, IOException {		
		NodeList list = submit_object_request.getElementsByTagName("ExtrinsicObject"); // ebRIM 2.1
		
		for (int i = 0; i < list.getLength(); i++) { // all ExtrinsicObjects
			Element extrinsicObject = (Element) list.item(i);
			if (extrinsicObject == null) continue;
			// test DocumentEntry: urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1
			if (!extrinsicObject.getAttribute("objectType").equals("urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1")) continue;
			
			String documentUUID = extrinsicObject.getAttribute("id"); // get id
			
			for (int j = 0; j < items.length; j++) { // test all items
				DocumentMetadata dm = items[j].getMetadata();
				// The entry's id attribute is matched against the item's metadata UUID. Items with
				// no metadata are skipped, and entries with no matching item are left unchanged.
				if (dm == null || documentUUID == null || !documentUUID.equals(dm.getUUID())) continue;
				NodeList classification = extrinsicObject.getElementsByTagName("Classification");
				
				File f = items[j].getDocument(); // get file
				
				// This is thrown partway through, so slots already inserted for earlier entries
				// stay in the request.
				if (f == null) throw new FileNotFoundException("Cannot create File Information without File!");
				 
				Element hash = this.getHash(extrinsicObject, DocumentHashCreator.createHash(f));
				if (hash != null) {
					// Every slot is inserted before the same first Classification, so they end up
					// in call order: hash, size, URI, repositoryUniqueId. If there is no
					// Classification, item(0) is null and DOM insertBefore appends the slot at the
					// end.
					extrinsicObject.insertBefore(hash, classification.item(0)); // insert
				}
				
				// Size in bytes as a decimal string; a 1024-byte file gives "1024".
				Element size = this.getSize(extrinsicObject, "" + f.length());
				if (size != null) {
					extrinsicObject.insertBefore(size, classification.item(0)); // insert
				}
				
				// Only the file name is used, without its directory, for example "doc3.pdf".
				Element uri = this.getURI(extrinsicObject, f.getName());
				if (uri != null) {
					extrinsicObject.insertBefore(uri, classification.item(0)); // insert
				}
				
				// Every entry gets the same fixed repository id here, whatever the file.
				Element repositoryUID = this.getRepositoryUniqueID(extrinsicObject, f.getName());
				if (repositoryUID != null) {
					extrinsicObject.insertBefore(repositoryUID, classification.item(0)); // insert
				}
			}
		}
	}
	
	/**
	 * Creates a new hash value node containing the given value
	 * @param extrinsicObject
	 * @param value
	 * @return node
	 */
	private Element getHash(Element extrinsicObject, String value) {
		return this.getSlot(extrinsicObject, "hash", value);
	}
	
	/**
	 * Creates a new size node containing the given size value
	 * @param extrinsicObject
	 * @param value
	 * @return node
	 */
	private Element getSize(Element extrinsicObject, String value) {
		return this.getSlot(extrinsicObject, "size", value);
	}
	
	/**
	 * Creates a new URI node containing the given value
	 * @param extrinsicObject
	 * @param value
	 * @return node
	 */
	private Element getURI(Element extrinsicObject, String value) {
		return this.getSlot(extrinsicObject, "URI", value);
	}
	
	/**
	 * Creates a new repositoryUniqueId node containing the fixed repository
	 * unique ID; the given value is ignored.
	 * @param extrinsicObject
	 * @param value
	 * @return node
	 */
	private Element getRepositoryUniqueID(Element extrinsicObject, String value) {
		return this.getSlot(extrinsicObject, "repositoryUniqueId", "1.3.6.1.4.1.21367.2008.1.2.707"); // repository uid ... not document id!
	}
	
	/**
	 * Creates a new slot node containing the given value. If a node with 
	 * the given name already exists, NULL (null) is returned. 
	 * @param extrinsicObject
	 * @param name the name of the slot
	 * @param value the value of this slot
	 * @return node
	 */
	private Element getSlot(Element extrinsicObject, String name, String value) {
		// This search covers every descendant Slot in the namespace, not only direct children. A
		// matching name anywhere below the entry stops the insert.
		NodeList nl = extrinsicObject.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:rim:xsd:2.1", "Slot");
		
		int nodes = nl.getLength();
		for (int i = 0; i < nodes; i++) {
			Element slot = (Element) nl.item(i);
			String slotName = slot.getAttribute("name");
			if (slotName.equals(name))
				return null;
		}
		
		// The slot must be created from the entry's own document, or inserting it would fail with
		// a wrong-document DOM error. getValue and getValueList use submit_object_request, which
		// is that same document.
		Element slot = extrinsicObject.getOwnerDocument().createElementNS("urn:oasis:names:tc:ebxml-regrep:rim:xsd:2.1", "Slot");
		slot.setAttribute("name", name);
		slot.appendChild(this.getValueList(this.getValue(value)));
		return slot;
	}
	
	/**
	 * Creates a 'ValueList' Node with the given child
	 * @param value the child
	 * @return Element
	 */
	private Element getValueList(Element value) {
		Element valueList = this.submit_object_request.createElementNS("urn:oasis:names:tc:ebxml-regrep:rim:xsd:2.1", "ValueList");
		valueList.appendChild(value);
		return valueList;
	}
	
	/**
	 * Creates a value node with the given text
	 * @param value the value's text
	 * @return Element
	 */
	private Element getValue(String value) {
		Element element = this.submit_object_request.createElementNS("urn:oasis:names:tc:ebxml-regrep:rim:xsd:2.1", "Value");
		element.appendChild(this.submit_object_request.createTextNode(value));
		return element;
	}
	
	/**
	 * Returns the assigned Patient ID or NULL (null) if the object was 
	 * not initialized with the patient ID.
	 * @return the patient ID or NULL (null)
	 */
	public String getPatientId() {
		return this.patient_id;
	}
	
	/**
	 * Returns the assigned Submission Set UID or NULL (null) if the object was 
	 * not initialized with the Submission Set UID.
	 * @return the Submission Set UID ID or NULL (null)
	 */
	public String getSubmissionSetUID() {
		return this.submission_set_uid;
	}
	
	/**
	 * Returns the SubmitObjectsRequest object corresponding to this object.
	 * It must not necessary be the same as initially assigned, as it was parsed
	 * and updated by the constructor of this class. 
	 * @return the SubmitObjectsRequest
	 */
	public Document getSubmitObjectsRequest() {
		return this.submit_object_request;
	}
	
	/**
	 * Returns all assigned SourceDocumentItems.
	 * @return all assigned SourceDocumentItems
	 */
	public SourceDocumentItem[] getSourceDocumentItems() {
		// Returns the array held by this object, not a copy.
		return this.items;
	}
	
}
