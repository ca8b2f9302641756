/*
 * Builds ebRIM AdhocQueryRequest DOM trees for XDS.b stored queries, sends them to the registry
 * and hands the answer to a ResultParser, and retrieves documents from repositories. A public
 * query method calls createQuery, adds its parameters through slot, codes, list, quote and
 * homeCommunity, then passes the tree to query. query audits the call, sends it with the inherited
 * createSoap and request, checks the answer's status and returns the answer element. Retrieval
 * looks up the repository endpoint by repositoryUniqueId and pulls the content out of inline text
 * or an MTOM part. The registry endpoint must be set before any query runs.
 */
package com.lanbelor.xds.query.stored;

import com.lanbelor.configuration.xds.dataobjects.XdsConsumer;
import com.lanbelor.configuration.xds.dataobjects.XdsRepository;
import com.lanbelor.configuration.xds.manager.XdsRepositoryManager;
import com.lanbelor.ldap.connection.LdapConnectionClient;
import com.lanbelor.soap.SoapClient;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.xds.audit.XdsAudit;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.exception.DocumentAvailabilityException;
import com.lanbelor.xds.io.XdsB12Endpoint;
import com.lanbelor.xds.io.retrieve.RepositoryUniqueIdMappingException;
import com.lanbelor.xds.metadata.DocumentMetadata;
import com.lanbelor.xds.metadata.SourceDocumentItem;
import com.lanbelor.xds.query.ResultParser;
import com.lanbelor.xds.query.exception.ResultParserException;
import com.lanbelor.xds.query.exception.SoapRequestException;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.metadata.FolderContent;
import com.lanbelor.xds.query.metadata.FolderItem;
import com.lanbelor.xds.query.metadata.PatientContent;
import com.lanbelor.xds.query.metadata.SubmissionSetItem;
import com.lanbelor.xds.query.stored.parameter.CodeQueryParameter;
import com.melvitro.log.base.ParticipantObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XDS.b document consumer: Registry Stored Query (ITI-18) at the registry endpoint and Retrieve
 * Document Set (ITI-43) at the repository that the document's repositoryUniqueId names. Each
 * transaction is audited.
 */
public class XdsStoredQuery extends SoapClient
{
	/**
	 * Stored query identifiers that createQuery writes into the id attribute of rim:AdhocQuery;
	 * query also records that id in the audit participant object.
	 */
	public static final String FIND_DOCUMENTS = "urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d";
	public static final String FIND_SUBMISSION_SETS = "urn:uuid:f26abbcb-ac74-4422-8a30-edb644bbc1a9";
	public static final String FIND_FOLDERS = "urn:uuid:958f3006-baad-4929-a4de-ff1114824431";
	public static final String GET_ALL = "urn:uuid:10b545ea-725c-446d-9b95-8aeb444eddf3";
	public static final String GET_FOLDER_AND_CONTENTS = "urn:uuid:b909a503-523d-4517-8acf-8e5834dfc4c7";
	public static final String GET_RELATED_DOCUMENTS = "urn:uuid:d90e5407-b356-4d91-a89f-873917b4b0e6";

	/**
	 * QUERY is used for the request root and ResponseOption, RIM for AdhocQuery, Slot, ValueList
	 * and Value, and XDSB for the retrieve request and the Document elements of its answer.
	 */
	private static final String QUERY = "urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0";
	private static final String RIM = "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0";
	private static final String XDSB = "urn:ihe:iti:xds-b:2007";

	/**
	 * The registry endpoint; while it is null, query throws before anything is sent.
	 */
	private SoapEndpoint endpoint = null;
	/**
	 * Maps each repositoryUniqueId to its endpoint; adding the same id again replaces the earlier
	 * endpoint.
	 */
	private Map<String, SoapEndpoint> repositories = new HashMap<String, SoapEndpoint>();
	/**
	 * One parser serves every query of this client.
	 */
	private ResultParser parser = new ResultParser();

	/**
	 * Leaves the registry endpoint and the repository map empty, so setSoapEndpoint and
	 * addRepository must be called before use.
	 */
	public XdsStoredQuery()
	{
	}

	/**
	 * @param endpoint the registry
	 */
	public XdsStoredQuery(SoapEndpoint endpoint)
	{
		this.endpoint = endpoint;
	}

	/**
	 * Queries as the document consumer (registry endpoint set with setSoapEndpoint) and retrieves
	 * from the XDS repositories of the directory, by their repositoryUniqueId.
	 */
	public XdsStoredQuery(XdsConsumer consumer) throws Exception
	{
		// Registers every repository of the directory that has a unique ID, at its translated WSDL
		// URL; repositories without one cannot be retrieved from, and the registry endpoint stays
		// null here.
		for (XdsRepository repository : new XdsRepositoryManager(LdapConnectionClient.getInstance().getLdapConnection()).getDevicesList())
			if (repository.getXdsRepositoryUniqueID() != null)
				addRepository(repository.getXdsRepositoryUniqueID(), new XdsB12Endpoint(repository.getXdsRepositoryWsdlURLTranslated(), null));
	}

	public void setSoapEndpoint(SoapEndpoint endpoint)
	{
		this.endpoint = endpoint;
	}

	/**
	 * Names the repository endpoint of a repositoryUniqueId, where its documents are retrieved.
	 */
	public void addRepository(String repositoryUniqueId, SoapEndpoint repository)
	{
		repositories.put(repositoryUniqueId, repository);
	}

	/**
	 * Every null argument, and every empty status array, leaves its slot out of the query.
	 * Identifiers and author are quoted, while time bounds go in as given. The answer is parsed
	 * first into objects and then into document entries.
	 */
	public List<DocumentItem> getDocumentsForPatient(XdsAuditParameter audit_parameter, String patientID,
			CodeQueryParameter classCode, CodeQueryParameter practiceSettingCode, String creationTimeFrom, String creationTimeTo,
			String serviceStartTimeFrom, String serviceStopTimeTo, CodeQueryParameter healthcareFacilityTypeCode,
			CodeQueryParameter eventCodeList, CodeQueryParameter confidentialityCode, String authorPerson,
			CodeQueryParameter formatCode, String[] status) throws SoapRequestException
	{
		Element query = createQuery(FIND_DOCUMENTS);
		slot(query, "$XDSDocumentEntryPatientId", quote(patientID));
		codes(query, "$XDSDocumentEntryClassCode", classCode);
		codes(query, "$XDSDocumentEntryPracticeSettingCode", practiceSettingCode);
		slot(query, "$XDSDocumentEntryCreationTimeFrom", creationTimeFrom);
		slot(query, "$XDSDocumentEntryCreationTimeTo", creationTimeTo);
		slot(query, "$XDSDocumentEntryServiceStartTimeFrom", serviceStartTimeFrom);
		slot(query, "$XDSDocumentEntryServiceStopTimeTo", serviceStopTimeTo);
		codes(query, "$XDSDocumentEntryHealthcareFacilityTypeCode", healthcareFacilityTypeCode);
		codes(query, "$XDSDocumentEntryEventCodeList", eventCodeList);
		codes(query, "$XDSDocumentEntryConfidentialityCode", confidentialityCode);
		// quote doubles inner single quotes, so an author O'Neil becomes 'O''Neil'.
		slot(query, "$XDSDocumentEntryAuthorPerson", quote(authorPerson));
		codes(query, "$XDSDocumentEntryFormatCode", formatCode);
		// A status array {"urn:oasis:names:tc:ebxml-regrep:StatusType:Approved"} becomes the
		// single value "('urn:oasis:names:tc:ebxml-regrep:StatusType:Approved')".
		slot(query, "$XDSDocumentEntryStatus", list(status));
		return parser.parseDocuments(null, parser.parseObjects(query(audit_parameter, query)));
	}

	public List<SubmissionSetItem> getSubmissionSetsForPatient(XdsAuditParameter audit_parameter, String patientID,
			String sourceID, String submissionTimeFrom, String submissionTimeTo, String authorPerson, String[] status) throws SoapRequestException
	{
		// Built and parsed like getDocumentsForPatient, with the submission-set slots and the
		// submission-set parser.
		Element query = createQuery(FIND_SUBMISSION_SETS);
		slot(query, "$XDSSubmissionSetPatientId", quote(patientID));
		slot(query, "$XDSSubmissionSetSourceId", quote(sourceID));
		slot(query, "$XDSSubmissionSetSubmissionTimeFrom", submissionTimeFrom);
		slot(query, "$XDSSubmissionSetSubmissionTimeTo", submissionTimeTo);
		slot(query, "$XDSSubmissionSetAuthorPerson", quote(authorPerson));
		slot(query, "$XDSSubmissionSetStatus", list(status));
		return parser.parseSubmissionSets(parser.parseObjects(query(audit_parameter, query)));
	}

	public List<FolderItem> getFoldersForPatient(XdsAuditParameter audit_parameter, String patientID,
			String lastUpdateTimeFrom, String lastUpdateTimeTo, String[] status) throws SoapRequestException
	{
		// Built and parsed like getDocumentsForPatient, with the folder slots and the folder
		// parser.
		Element query = createQuery(FIND_FOLDERS);
		slot(query, "$XDSFolderPatientId", quote(patientID));
		slot(query, "$XDSFolderLastUpdateTimeFrom", lastUpdateTimeFrom);
		slot(query, "$XDSFolderLastUpdateTimeTo", lastUpdateTimeTo);
		slot(query, "$XDSFolderStatus", list(status));
		return parser.parseFolders(parser.parseObjects(query(audit_parameter, query)));
	}

	/**
	 * @param folderUUID the folder's entryUUID, or null when its unique ID names it
	 */
	public FolderContent getFolderContents(XdsAuditParameter audit_parameter, String folderUUID, String folderUniqueID,
			CodeQueryParameter formatCode, CodeQueryParameter confidentialityCode, String homeCommunityID) throws SoapRequestException
	{
		Element query = createQuery(GET_FOLDER_AND_CONTENTS);
		// Both identifier slots are added when both are given; a null one is left out.
		slot(query, "$XDSFolderEntryUUID", quote(folderUUID));
		slot(query, "$XDSFolderUniqueId", quote(folderUniqueID));
		codes(query, "$XDSDocumentEntryFormatCode", formatCode);
		codes(query, "$XDSDocumentEntryConfidentialityCode", confidentialityCode);
		homeCommunity(query, homeCommunityID);
		Element answer = query(audit_parameter, query);
		try
		{
			PatientContent content = parser.parseAll(null, answer, true);
			// Only the first folder of the answer is used; when the answer holds no folder, the
			// documents of the whole answer are returned without one.
			FolderItem folder = content.getFolders().isEmpty() ? null : content.getFolders().get(0);
			return new FolderContent(folder, folder != null ? folder.getDocuments() : content.getDocuments());
		}
		catch (ResultParserException e)
		{
			// Parser failures reach the caller as SoapRequestException, the one checked exception
			// these query methods declare.
			throw new SoapRequestException(e.getMessage());
		}
	}

	/**
	 * @return the document and the documents related to it by the association types
	 */
	public List<DocumentItem> getRelatedDocuments(XdsAuditParameter audit_parameter, String documentUUID, String documentUniqueID,
			String[] associationTypes, String homeCommunityID) throws SoapRequestException
	{
		Element query = createQuery(GET_RELATED_DOCUMENTS);
		slot(query, "$XDSDocumentEntryEntryUUID", quote(documentUUID));
		slot(query, "$XDSDocumentEntryUniqueId", quote(documentUniqueID));
		// Short association names are given the IHE prefix, so "RPLC" becomes
		// "urn:ihe:iti:2007:AssociationType:RPLC", while values already starting with "urn:" stay
		// as they are; a null array leaves the slot out.
		String[] types = null;
		if (associationTypes != null)
		{
			types = new String[associationTypes.length];
			for (int i = 0; i < types.length; i++)
				types[i] = associationTypes[i].startsWith("urn:") ? associationTypes[i] : "urn:ihe:iti:2007:AssociationType:" + associationTypes[i];
		}
		slot(query, "$AssociationTypes", list(types));
		homeCommunity(query, homeCommunityID);
		return parser.parseDocuments(null, parser.parseObjects(query(audit_parameter, query)));
	}

	/**
	 * @return all the registry holds for the patient: submission sets, folders and documents,
	 *         joined by their associations
	 */
	public PatientContent getAll(XdsAuditParameter audit_parameter, String patientID, String[] status) throws SoapRequestException
	{
		Element query = createQuery(GET_ALL);
		// The same status list filters documents, submission sets and folders alike.
		slot(query, "$patientId", quote(patientID));
		slot(query, "$XDSDocumentEntryStatus", list(status));
		slot(query, "$XDSSubmissionSetStatus", list(status));
		slot(query, "$XDSFolderStatus", list(status));
		try
		{
			return parser.parseAll(patientID, query(audit_parameter, query), true);
		}
		catch (ResultParserException e)
		{
			throw new SoapRequestException(e.getMessage());
		}
	}

	/**
	 * Retrieves a document (ITI-43) from the repository its repositoryUniqueId names.
	 * 
	 * @param audit_parameter null for no audit
	 * @return the document with its metadata
	 */
	public SourceDocumentItem retrieveDocument(XdsAuditParameter audit_parameter, DocumentItem document)
			throws RepositoryUniqueIdMappingException, DocumentAvailabilityException, SoapRequestException, ParserConfigurationException
	{
		// The repository mapping is checked first, so an unknown repositoryUniqueId throws before
		// any request is built or any audit is written.
		SoapEndpoint repository = repositories.get(document.getRepositoryUniqueID());
		if (repository == null)
			throw new RepositoryUniqueIdMappingException("No repository for repositoryUniqueId " + document.getRepositoryUniqueID());
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// The request holds one DocumentRequest that names the repository and the document's
		// unique ID.
		Document request = factory.newDocumentBuilder().newDocument();
		Element root = request.createElementNS(XDSB, "xdsb:RetrieveDocumentSetRequest");
		request.appendChild(root);
		Element item = request.createElementNS(XDSB, "xdsb:DocumentRequest");
		root.appendChild(item);
		item.appendChild(request.createElementNS(XDSB, "xdsb:RepositoryUniqueId")).setTextContent(document.getRepositoryUniqueID());
		item.appendChild(request.createElementNS(XDSB, "xdsb:DocumentUniqueId")).setTextContent(document.getUniqueID());
		// Without audit parameters the retrieval runs unaudited; with them, the destination is the
		// repository and the participant object is the document's unique ID.
		if (audit_parameter != null)
		{
			audit_parameter.setDestination(repository.getEndpoint());
			audit_parameter.setParticipantObject(new ParticipantObject(document.getUniqueID(), null, null, null, null));
		}
		try
		{
			// The SOAP action is the ITI-43 RetrieveDocumentSet action, and the message goes to
			// the repository endpoint.
			SOAPMessage response = request(createSoap(new SoapParameter(repository, "urn:ihe:iti:2007:RetrieveDocumentSet"), request), repository.getEndpoint());
			NodeList documents = response.getSOAPBody().getElementsByTagNameNS(XDSB, "Document");
			// An answer without any xdsb:Document is audited as a failure, and its RegistryError
			// codes are added to the exception text.
			if (documents.getLength() == 0)
			{
				audit(audit_parameter, false, true);
				throw new DocumentAvailabilityException("Repository " + document.getRepositoryUniqueID() + " returned no document " + document.getUniqueID()
						+ ": " + getErrors(response.getSOAPBody()));
			}
			// Only the first returned document is read, since one document was requested.
			byte[] content = getContent(response, (Element) documents.item(0));
			audit(audit_parameter, true, true);
			return new RetrievedDocument(document, content);
		}
		catch (DocumentAvailabilityException e)
		{
			// Rethrown as it is, so the generic catch below neither audits a second time nor wraps
			// it.
			throw e;
		}
		catch (Exception e)
		{
			// Every other failure, whether in transport, SOAP or content extraction, is audited
			// once as a failure and wrapped.
			audit(audit_parameter, false, true);
			throw new SoapRequestException(e.getMessage());
		}
	}

	/**
	 * @return the content of a xdsb:Document: the MIME part its xop:Include names, or its text
	 */
	private byte[] getContent(SOAPMessage response, Element document) throws SOAPException, IOException
	{
		// An MTOM answer puts an xop:Include in the Document element; without one, the content is
		// inline base64.
		NodeList includes = document.getElementsByTagNameNS("http://www.w3.org/2004/08/xop/include", "Include");
		if (includes.getLength() == 0)
			return java.util.Base64.getMimeDecoder().decode(document.getTextContent().trim());
		// The href is stripped of its "cid:" prefix and URL-decoded; for example "cid:doc1%40host"
		// becomes "doc1@host".
		String cid = ((Element) includes.item(0)).getAttribute("href").replaceFirst("^cid:", "");
		cid = java.net.URLDecoder.decode(cid, "UTF-8");
		for (Iterator<?> it = response.getAttachments(); it.hasNext();)
		{
			AttachmentPart part = (AttachmentPart) it.next();
			// Content-IDs are compared without their angle brackets, so "<doc1@host>" matches
			// "doc1@host".
			if (part.getContentId() != null && part.getContentId().replaceAll("^<|>$", "").equals(cid))
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				part.getDataHandler().writeTo(out);
				return out.toByteArray();
			}
		}
		// No part with a matching Content-ID means the content cannot be read; retrieveDocument
		// audits this as a failure.
		throw new IOException("No MIME part " + cid + " in the answer");
	}

	private Element query(XdsAuditParameter audit_parameter, Element query) throws SoapRequestException
	{
		// Checked before any audit, so a client without a registry endpoint writes no audit
		// record.
		if (endpoint == null)
			throw new SoapRequestException("No registry endpoint for the stored query");
		Element adhoc = (Element) query.getElementsByTagNameNS(RIM, "AdhocQuery").item(0);
		if (audit_parameter != null)
		{
			// The audit fields are set before sending, so the participant object holds the query
			// id and the serialized query even when the request fails.
			audit_parameter.setDestination(endpoint.getEndpoint());
			audit_parameter.setAssertion(endpoint.getSecurityTokens());
			ParticipantObject po = new ParticipantObject(adhoc.getAttribute("id"), null, null, null, toBytes(query));
			audit_parameter.setParticipantObject(po);
		}
		try
		{
			// The SOAP action is the ITI-18 RegistryStoredQuery action, and the query document
			// goes to the registry endpoint.
			SOAPMessage response = request(createSoap(new SoapParameter(endpoint, "urn:ihe:iti:2007:RegistryStoredQuery"), query.getOwnerDocument()), endpoint.getEndpoint());
			if (audit_parameter != null)
				audit_parameter.setDuration(getDuration());
			Element answer = null;
			// Takes the first element child of the SOAP body, skipping whitespace text nodes.
			for (Node n = response.getSOAPBody().getFirstChild(); n != null && answer == null; n = n.getNextSibling())
			{
				if (n.getNodeType() == Node.ELEMENT_NODE)
					answer = (Element) n;
			}
			// Any status ending in "Success" counts, so "…:ResponseStatusType:PartialSuccess"
			// passes as well as "…:Success"; a missing status attribute gives "" and fails.
			if (answer == null || !answer.getAttribute("status").endsWith("Success"))
			{
				audit(audit_parameter, false, false);
				throw new SoapRequestException("Stored query failed: " + (answer == null ? "empty answer" : getErrors(answer)));
			}
			audit(audit_parameter, true, false);
			return answer;
		}
		catch (SoapRequestException e)
		{
			// Rethrown untouched so the failure audited just above is not audited again by the
			// generic catch.
			throw e;
		}
		catch (Exception e)
		{
			audit(audit_parameter, false, false);
			throw new SoapRequestException(e.getMessage());
		}
	}

	/**
	 * Does nothing without parameters; otherwise it writes a retrieve or a stored-query audit
	 * record, with outcome "0" on success and "4" on failure.
	 */
	private static void audit(XdsAuditParameter audit_parameter, boolean success, boolean retrieve)
	{
		if (audit_parameter == null)
			return;
		if (retrieve)
			XdsAudit.logRetrieveDocument(audit_parameter, success ? "0" : "4");
		else
			XdsAudit.logStoredQuery(audit_parameter, success ? "0" : "4");
	}

	/**
	 * Lists every RegistryError in any namespace as "errorCode codeContext; ", and returns an
	 * empty string when there are none.
	 */
	private static String getErrors(Element answer)
	{
		StringBuilder errors = new StringBuilder();
		NodeList nl = answer.getElementsByTagNameNS("*", "RegistryError");
		for (int i = 0; i < nl.getLength(); i++)
		{
			Element e = (Element) nl.item(i);
			errors.append(e.getAttribute("errorCode")).append(' ').append(e.getAttribute("codeContext")).append("; ");
		}
		return errors.toString();
	}

	/**
	 * Serializes the whole query document for the audit record; an IOException gives null, which
	 * then goes into the participant object.
	 */
	private static byte[] toBytes(Element query)
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			new com.lanbelor.xml.writer.XmlSerializer().serialize(query.getOwnerDocument(), out);
			return out.toByteArray();
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/**
	 * Returns the AdhocQueryRequest root, which holds a ResponseOption asking for full LeafClass
	 * objects and an empty AdhocQuery that slot and homeCommunity fill later.
	 */
	private Element createQuery(String id) throws SoapRequestException
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document doc = factory.newDocumentBuilder().newDocument();
			Element root = doc.createElementNS(QUERY, "query:AdhocQueryRequest");
			doc.appendChild(root);
			Element option = doc.createElementNS(QUERY, "query:ResponseOption");
			option.setAttribute("returnComposedObjects", "true");
			option.setAttribute("returnType", "LeafClass");
			root.appendChild(option);
			Element adhoc = doc.createElementNS(RIM, "rim:AdhocQuery");
			adhoc.setAttribute("id", id);
			root.appendChild(adhoc);
			return root;
		}
		catch (ParserConfigurationException e)
		{
			throw new SoapRequestException(e.getMessage());
		}
	}

	/**
	 * Null passes through as null so slot skips it; for example abc becomes 'abc'.
	 */
	private static String quote(String value)
	{
		return value == null ? null : "'" + value.replace("'", "''") + "'";
	}

	/**
	 * {"A","B"} becomes "('A','B')"; a null or empty array gives null, which leaves the slot out.
	 */
	private static String list(String[] values)
	{
		if (values == null || values.length == 0)
			return null;
		StringBuilder list = new StringBuilder("(");
		for (int i = 0; i < values.length; i++)
			list.append(i == 0 ? "" : ",").append(quote(values[i]));
		return list.append(")").toString();
	}

	/**
	 * Each value from toQueryValues becomes a separate Slot with the same name, so an "and"
	 * parameter with two codes adds two slots.
	 */
	private static void codes(Element query, String name, CodeQueryParameter codes)
	{
		if (codes != null)
		{
			for (String value : codes.toQueryValues())
				slot(query, name, value);
		}
	}

	/**
	 * Sets the home attribute of the AdhocQuery only when a home community is given.
	 */
	private static void homeCommunity(Element query, String homeCommunityID)
	{
		if (homeCommunityID != null)
			((Element) query.getElementsByTagNameNS(RIM, "AdhocQuery").item(0)).setAttribute("home", homeCommunityID);
	}

	/**
	 * Appends the slot to the AdhocQuery in call order, each slot holding one Value; a null value
	 * adds nothing.
	 */
	private static void slot(Element query, String name, String value)
	{
		if (value == null)
			return;
		Document doc = query.getOwnerDocument();
		Element adhoc = (Element) query.getElementsByTagNameNS(RIM, "AdhocQuery").item(0);
		Element slot = doc.createElementNS(RIM, "rim:Slot");
		slot.setAttribute("name", name);
		Element list = doc.createElementNS(RIM, "rim:ValueList");
		list.appendChild(doc.createElementNS(RIM, "rim:Value")).setTextContent(value);
		slot.appendChild(list);
		adhoc.appendChild(slot);
	}

	/**
	 * A retrieved document: its content, held in memory, with the metadata the query found.
	 */
	private static class RetrievedDocument implements SourceDocumentItem
	{
		private DocumentMetadata metadata;
		private byte[] content;
		private String document_id;

		/**
		 * The document ID starts as the metadata's UUID until setDocumentID replaces it.
		 */
		RetrievedDocument(DocumentItem metadata, byte[] content)
		{
			this.metadata = metadata;
			this.content = content;
			this.document_id = metadata.getUUID();
		}

		/**
		 * No file backs the content; each getDocumentStream call opens a new stream over the same
		 * in-memory bytes.
		 */
		public File getDocument() { return null; }
		public InputStream getDocumentStream() { return new ByteArrayInputStream(content); }
		public void setDocumentID(String document_id) { this.document_id = document_id; }
		public String getDocumentID() { return document_id; }
		public DocumentMetadata getMetadata() { return metadata; }
		public boolean isSigned() { return false; }
	}
}
