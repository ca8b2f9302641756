/*
 * An XDS.b registry and repository in this stub that checks and filters less than the IHE profile
 * asks. The ways it differs from a real registry are noted where they occur below.
 */
package stubs.exchangepeers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for an IHE XDS.b document registry with its document repository, on 127.0.0.1 (SOAP
 * 1.2, MTOM). It keeps what it is sent and answers from it:
 * <ul>
 * <li>Provide and Register (ITI-41), Register (ITI-42), Register On-Demand (ITI-61) and Update
 * (ITI-57) submissions: the registry objects are kept, with status Approved, and a document's
 * content (ITI-41) with its hash, size and the repository's unique ID; a replaced (RPLC) or
 * updated entry becomes Deprecated. Refused with Failure and an error list: an unknown patient, a
 * submission whose patient IDs differ, a document entry without document, a reference to an
 * object it doesn't hold.</li>
 * <li>Delete (ITI-62): the objects named and their associations are removed.</li>
 * <li>Stored queries (ITI-18) FindDocuments, FindSubmissionSets, FindFolders, GetAll,
 * GetFolderAndContents and GetRelatedDocuments, with status and code filters.</li>
 * <li>Retrieve (ITI-43): the content of the documents it holds, as MTOM parts.</li>
 * </ul>
 * <code>java -jar stubs-exchange-peers.jar PORT PATIENT_ID...</code>
 */
public class XdsRegistryRepository {

	public static final String REPOSITORY_UNIQUE_ID = "1.3.6.1.4.1.21367.2008.1.2.707";

	private static final String RIM = "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0";
	private static final String RS = "urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0";
	private static final String QUERY = "urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0";
	private static final String XDSB = "urn:ihe:iti:xds-b:2007";
	private static final String XOP = "http://www.w3.org/2004/08/xop/include";
	private static final String APPROVED = "urn:oasis:names:tc:ebxml-regrep:StatusType:Approved";
	private static final String DEPRECATED = "urn:oasis:names:tc:ebxml-regrep:StatusType:Deprecated";
	private static final String HAS_MEMBER = "urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember";
	private static final String SUBMISSION_SET = "urn:uuid:a54d6aa5-d40d-43f9-88c5-b4633d873bdd";
	private static final String FOLDER = "urn:uuid:d9d542f3-6cc4-48b6-8870-ea235fbc94c2";
	private static final String DOC_PATIENT = "urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427";
	private static final String DOC_UNIQUE = "urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab";
	private static final String SS_PATIENT = "urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446";
	private static final String FOLDER_PATIENT = "urn:uuid:f64ffdf0-4b97-4e06-b79f-a52b38ec2f8a";
	private static final String FOLDER_UNIQUE = "urn:uuid:75df8f67-9973-4fbe-a900-df66cefecc5a";
	/** stored query code parameter, classification scheme */
	private static final String[][] CODES = {
		{"$XDSDocumentEntryClassCode", "urn:uuid:41a5887f-8865-4c09-adf7-e362475b143a"},
		{"$XDSDocumentEntryTypeCode", "urn:uuid:f0306f51-975f-434e-a61c-c59651d33983"},
		{"$XDSDocumentEntryPracticeSettingCode", "urn:uuid:cccf5598-8b07-4b77-a05e-ae952c785ead"},
		{"$XDSDocumentEntryHealthcareFacilityTypeCode", "urn:uuid:f33fb8ac-18af-42cc-ae0e-ed0b0bdb91e1"},
		{"$XDSDocumentEntryEventCodeList", "urn:uuid:2c6b8cb7-8b2a-4051-b291-b1ae6a575ef4"},
		{"$XDSDocumentEntryConfidentialityCode", "urn:uuid:f4f85eac-e6cb-4883-b524-f2705394840f"},
		{"$XDSDocumentEntryFormatCode", "urn:uuid:a09d5840-386c-46f2-b5ad-9c3699a4309d"}};

	private final HttpServer server;
	private final Set<String> patients = new HashSet<String>();
	private final Document store;
	/** registry objects by id: ExtrinsicObject, RegistryPackage (with its kind), Association */
	private final Map<String, Element> objects = new LinkedHashMap<String, Element>();
	private final Map<String, String> packageKinds = new LinkedHashMap<String, String>();
	private final Map<String, byte[]> contents = new LinkedHashMap<String, byte[]>();
	private final List<String> actions = new ArrayList<String>();

	/**
	 * @param port 0 for a free one
	 * @param patients the patient IDs the registry knows (as CX, e.g. "1^^^&amp;1.2.3&amp;ISO")
	 */
	public XdsRegistryRepository(int port, String... patients) throws Exception {
		this.patients.addAll(Arrays.asList(patients));
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		store = dbf.newDocumentBuilder().newDocument();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws Exception {
		XdsRegistryRepository peer = new XdsRegistryRepository(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
		System.out.println("XDS.b registry and repository at " + peer.getUrl() + ", repositoryUniqueId " + REPOSITORY_UNIQUE_ID);
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/xds";
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public synchronized void addPatient(String patientId) {
		patients.add(patientId);
	}

	/** The SOAP actions (or body element names) of the requests received, oldest first. */
	public synchronized List<String> getActions() {
		return new ArrayList<String>(actions);
	}

	/** The registry objects held, by id. */
	public synchronized Map<String, Element> getObjects() {
		return new LinkedHashMap<String, Element>(objects);
	}

	/** The document contents held, by document unique ID. */
	public synchronized Map<String, byte[]> getContents() {
		return new LinkedHashMap<String, byte[]>(contents);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] answer;
		String contentType;
		try {
			MimeHeaders headers = new MimeHeaders();
			headers.addHeader("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
			SOAPMessage request;
			try (InputStream in = exchange.getRequestBody()) {
				request = MessageFactory.newInstance(SOAPConstants.SOAP_1_2_PROTOCOL).createMessage(headers, new ByteArrayInputStream(in.readAllBytes()));
			}
			SOAPMessage response = MessageFactory.newInstance(SOAPConstants.SOAP_1_2_PROTOCOL).createMessage();
			Element body = firstElement(request.getSOAPBody());
			String action = action(request, body);
			synchronized (this) {
				actions.add(action);
				Element result = answer(request, body, action, response);
				response.getSOAPBody().appendChild(response.getSOAPPart().importNode(result, true));
			}
			response.saveChanges();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			response.writeTo(out);
			answer = out.toByteArray();
			contentType = response.getMimeHeaders().getHeader("Content-Type")[0];
		} catch (Exception e) {
			e.printStackTrace();
			answer = ("<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\"><env:Body><env:Fault><env:Code><env:Value>env:Sender</env:Value></env:Code>"
					+ "<env:Reason><env:Text xml:lang=\"en\">" + String.valueOf(e).replace("&", "&amp;").replace("<", "&lt;")
					+ "</env:Text></env:Reason></env:Fault></env:Body></env:Envelope>").getBytes("UTF-8");
			contentType = "application/soap+xml; charset=UTF-8";
			exchange.getResponseHeaders().set("Content-Type", contentType);
			exchange.sendResponseHeaders(500, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	private static String action(SOAPMessage request, Element body) throws Exception {
		NodeList nl = request.getSOAPHeader() == null ? null : request.getSOAPHeader().getElementsByTagNameNS("http://www.w3.org/2005/08/addressing", "Action");
		if (nl != null && nl.getLength() != 0)
			return nl.item(0).getTextContent().trim();
		return body.getLocalName();
	}

	private Element answer(SOAPMessage request, Element body, String action, SOAPMessage response) throws Exception {
		String name = body.getLocalName();
		if (name.equals("ProvideAndRegisterDocumentSetRequest"))
			return register(first(body, RIM, "RegistryObjectList"), documents(request, body), action);
		if (name.equals("SubmitObjectsRequest"))
			return register(first(body, RIM, "RegistryObjectList"), null, action);
		if (name.equals("RemoveObjectsRequest"))
			return remove(body);
		if (name.equals("AdhocQueryRequest"))
			return query(body);
		if (name.equals("RetrieveDocumentSetRequest"))
			return retrieve(body, response);
		throw new IllegalArgumentException("Unknown request " + name);
	}

	/** document contents of a Provide and Register request, by document entry id */
	private static Map<String, byte[]> documents(SOAPMessage request, Element body) throws Exception {
		Map<String, byte[]> documents = new LinkedHashMap<String, byte[]>();
		for (Element document : children(body, XDSB, "Document")) {
			Element include = first(document, XOP, "Include");
			byte[] content = null;
			if (include == null) {
				content = Base64.getMimeDecoder().decode(document.getTextContent().trim());
			} else {
				String cid = java.net.URLDecoder.decode(include.getAttribute("href").replaceFirst("^cid:", ""), "UTF-8");
				for (Iterator<?> it = request.getAttachments(); it.hasNext();) {
					AttachmentPart part = (AttachmentPart) it.next();
					if (part.getContentId() != null && part.getContentId().replaceAll("^<|>$", "").equals(cid)) {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						part.getDataHandler().writeTo(out);
						content = out.toByteArray();
					}
				}
			}
			if (content != null)
				documents.put(document.getAttribute("id"), content);
		}
		return documents;
	}

	private Element register(Element list, Map<String, byte[]> documents, String action) throws Exception {
		List<String[]> errors = new ArrayList<String[]>();
		if (list == null) {
			errors.add(new String[]{"XDSRegistryMetadataError", "No RegistryObjectList"});
			return registryResponse(errors);
		}
		List<Element> submitted = children(list, RIM, null);
		Set<String> ids = new HashSet<String>();
		Map<String, String> kinds = new LinkedHashMap<String, String>();
		for (Element e : submitted) {
			ids.add(e.getAttribute("id"));
			if (e.getLocalName().equals("Classification") && !e.getAttribute("classificationNode").isEmpty())
				kinds.put(e.getAttribute("classifiedObject"), e.getAttribute("classificationNode"));
		}
		String patient = null;
		for (Element e : submitted) {
			String scheme = e.getLocalName().equals("ExtrinsicObject") ? DOC_PATIENT
					: SUBMISSION_SET.equals(kinds.get(e.getAttribute("id"))) ? SS_PATIENT
					: FOLDER.equals(kinds.get(e.getAttribute("id"))) ? FOLDER_PATIENT : null;
			if (scheme == null)
				continue;
			String pid = externalIdentifier(e, scheme);
			if (pid == null || !patients.contains(pid))
				errors.add(new String[]{"XDSUnknownPatientId", "Unknown patient ID " + pid + " of " + e.getAttribute("id")});
			else if (patient != null && !patient.equals(pid))
				errors.add(new String[]{"XDSPatientIdDoesNotMatch", "Patient ID " + pid + " of " + e.getAttribute("id") + " differs from " + patient});
			patient = pid != null ? pid : patient;
			if (documents != null && e.getLocalName().equals("ExtrinsicObject") && !documents.containsKey(e.getAttribute("id")))
				errors.add(new String[]{"XDSMissingDocument", "No document for document entry " + e.getAttribute("id")});
		}
		if (!kinds.containsValue(SUBMISSION_SET))
			errors.add(new String[]{"XDSRegistryMetadataError", "No submission set"});
		for (Element e : submitted) {
			for (String ref : references(e)) {
				if (!ids.contains(ref) && !objects.containsKey(ref))
					errors.add(new String[]{"XDSUnresolvedReferenceException", "Unknown object " + ref});
			}
		}
		if (!errors.isEmpty())
			return registryResponse(errors);

		for (Element e : submitted) {
			String id = e.getAttribute("id");
			String kind = kinds.get(id);
			if (e.getLocalName().equals("ObjectRef"))
				continue;
			if (e.getLocalName().equals("Classification") && kind == null && !e.getAttribute("classificationNode").isEmpty())
				continue;
			Element kept = (Element) store.importNode(e, true);
			if (!e.getLocalName().equals("Association"))
				kept.setAttribute("status", APPROVED);
			if (e.getLocalName().equals("ExtrinsicObject"))
				storeDocument(kept, documents);
			if (kind != null)
				packageKinds.put(id, kind);
			objects.put(id, kept);
		}
		for (Element e : submitted) {
			String type = e.getAttribute("associationType");
			if (type.endsWith(":RPLC") || type.endsWith(":XFRM_RPLC"))
				setStatus(e.getAttribute("targetObject"), DEPRECATED);
			if (type.endsWith(":UpdateAvailabilityStatus"))
				setStatus(e.getAttribute("targetObject"), slot(e, "NewStatus"));
			// ITI-57: a new version of an entry (same logical ID) deprecates the one it replaces
			String lid = e.getAttribute("lid");
			if (!lid.isEmpty() && !lid.equals(e.getAttribute("id")) && objects.containsKey(lid)) {
				for (Element o : objects.values()) {
					if (!o.getAttribute("id").equals(e.getAttribute("id")) && (lid.equals(o.getAttribute("lid")) || lid.equals(o.getAttribute("id"))))
						o.setAttribute("status", DEPRECATED);
				}
			}
		}
		return registryResponse(errors);
	}

	private void storeDocument(Element entry, Map<String, byte[]> documents) throws Exception {
		if (documents == null)
			return;
		byte[] content = documents.get(entry.getAttribute("id"));
		// A document unique ID that is already held is overwritten here without error. An XDS.b
		// registry instead refuses a unique ID it already holds, with
		// XDSDuplicateUniqueIdInRegistry or XDSNonIdenticalHash.
		contents.put(externalIdentifier(entry, DOC_UNIQUE), content);
		StringBuilder hash = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(content))
			hash.append(String.format("%02x", b));
		// The hash and size slots are computed from the content received, and they replace any
		// submitted values. An XDS.b repository instead checks submitted values against the
		// content and refuses a mismatch.
		addSlot(entry, "hash", hash.toString());
		addSlot(entry, "size", String.valueOf(content.length));
		addSlot(entry, "repositoryUniqueId", REPOSITORY_UNIQUE_ID);
	}

	private void setStatus(String id, String status) {
		Element e = objects.get(id);
		if (e != null && status != null)
			e.setAttribute("status", status);
	}

	private static List<String> references(Element e) {
		List<String> refs = new ArrayList<String>();
		if (e.getLocalName().equals("Association")) {
			refs.add(e.getAttribute("sourceObject"));
			refs.add(e.getAttribute("targetObject"));
		} else if (e.getLocalName().equals("ObjectRef")) {
			refs.add(e.getAttribute("id"));
		}
		return refs;
	}

	private Element remove(Element body) throws Exception {
		List<String[]> errors = new ArrayList<String[]>();
		List<String> ids = new ArrayList<String>();
		for (Element ref : descendants(body, RIM, "ObjectRef")) {
			ids.add(ref.getAttribute("id"));
			if (!objects.containsKey(ref.getAttribute("id")))
				errors.add(new String[]{"XDSUnresolvedReferenceException", "Unknown object " + ref.getAttribute("id")});
		}
		if (errors.isEmpty()) {
			for (String id : ids) {
				objects.remove(id);
				packageKinds.remove(id);
			}
			objects.values().removeIf(o -> ids.contains(o.getAttribute("sourceObject")) || ids.contains(o.getAttribute("targetObject")));
		}
		return registryResponse(errors);
	}

	/**
	 * Every query answers with the full objects, because the request's returnType is never read.
	 * So the ObjectRef answers that an XDS.b registry gives for returnType ObjectRef never occur
	 * here.
	 */
	private Element query(Element body) throws Exception {
		Element adhoc = first(body, RIM, "AdhocQuery");
		String id = adhoc.getAttribute("id");
		Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
		for (Element slot : children(adhoc, RIM, "Slot")) {
			List<String> values = new ArrayList<String>();
			for (Element v : descendants(slot, RIM, "Value"))
				values.add(v.getTextContent().trim());
			params.put(slot.getAttribute("name"), values);
		}
		List<Element> found = new ArrayList<Element>();
		if (id.equals("urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d")) { // FindDocuments
			// FindDocuments filters only by patient, status and the code parameters in CODES.
			// Other ITI-18 parameters, such as the time ranges and the author, are ignored here,
			// so they don't narrow the result as they do in a registry.
			for (Element e : entries(param(params, "$XDSDocumentEntryPatientId"), "ExtrinsicObject", null, DOC_PATIENT)) {
				if (status(e, params, "$XDSDocumentEntryStatus") && codes(e, params))
					found.add(e);
			}
		} else if (id.equals("urn:uuid:f26abbcb-ac74-4422-8a30-edb644bbc1a9")) { // FindSubmissionSets
			for (Element e : entries(param(params, "$XDSSubmissionSetPatientId"), "RegistryPackage", SUBMISSION_SET, SS_PATIENT)) {
				if (status(e, params, "$XDSSubmissionSetStatus"))
					found.add(e);
			}
		} else if (id.equals("urn:uuid:958f3006-baad-4929-a4de-ff1114824431")) { // FindFolders
			for (Element e : entries(param(params, "$XDSFolderPatientId"), "RegistryPackage", FOLDER, FOLDER_PATIENT)) {
				if (status(e, params, "$XDSFolderStatus"))
					found.add(e);
			}
		} else if (id.equals("urn:uuid:10b545ea-725c-446d-9b95-8aeb444eddf3")) { // GetAll
			String pid = param(params, "$patientId");
			for (Element e : entries(pid, "ExtrinsicObject", null, DOC_PATIENT))
				if (status(e, params, "$XDSDocumentEntryStatus"))
					found.add(e);
			for (Element e : entries(pid, "RegistryPackage", SUBMISSION_SET, SS_PATIENT))
				if (status(e, params, "$XDSSubmissionSetStatus"))
					found.add(e);
			for (Element e : entries(pid, "RegistryPackage", FOLDER, FOLDER_PATIENT))
				if (status(e, params, "$XDSFolderStatus"))
					found.add(e);
			found.addAll(associationsAmong(found));
		} else if (id.equals("urn:uuid:b909a503-523d-4517-8acf-8e5834dfc4c7")) { // GetFolderAndContents
			Element folder = objects.get(param(params, "$XDSFolderEntryUUID"));
			String unique = param(params, "$XDSFolderUniqueId");
			for (Element e : objects.values())
				if (folder == null && unique != null && unique.equals(externalIdentifier(e, FOLDER_UNIQUE)))
					folder = e;
			if (folder != null) {
				found.add(folder);
				for (Element a : associations(HAS_MEMBER)) {
					Element document = objects.get(a.getAttribute("targetObject"));
					if (a.getAttribute("sourceObject").equals(folder.getAttribute("id")) && document != null && codes(document, params)) {
						found.add(document);
						found.add(a);
					}
				}
			}
		} else if (id.equals("urn:uuid:d90e5407-b356-4d91-a89f-873917b4b0e6")) { // GetRelatedDocuments
			Element document = objects.get(param(params, "$XDSDocumentEntryEntryUUID"));
			String unique = param(params, "$XDSDocumentEntryUniqueId");
			for (Element e : objects.values())
				if (document == null && unique != null && unique.equals(externalIdentifier(e, DOC_UNIQUE)))
					document = e;
			List<String> types = values(params.get("$AssociationTypes"));
			if (document != null) {
				String doc_id = document.getAttribute("id");
				for (Element a : associations(null)) {
					String other = a.getAttribute("sourceObject").equals(doc_id) ? a.getAttribute("targetObject")
							: a.getAttribute("targetObject").equals(doc_id) ? a.getAttribute("sourceObject") : null;
					Element related = other == null ? null : objects.get(other);
					if (related != null && related.getLocalName().equals("ExtrinsicObject") && types.contains(a.getAttribute("associationType"))) {
						found.add(related);
						found.add(a);
					}
				}
				if (!found.isEmpty())
					found.add(0, document);
			}
		} else {
			return queryResponse(null, new String[]{"XDSUnknownStoredQuery", "Unknown stored query " + id});
		}
		return queryResponse(found, null);
	}

	private Element retrieve(Element body, SOAPMessage response) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element answer = doc.createElementNS(XDSB, "xdsb:RetrieveDocumentSetResponse");
		Element status = doc.createElementNS(RS, "rs:RegistryResponse");
		answer.appendChild(status);
		List<String[]> errors = new ArrayList<String[]>();
		for (Element request : descendants(body, XDSB, "DocumentRequest")) {
			String unique = first(request, XDSB, "DocumentUniqueId").getTextContent().trim();
			String repository = first(request, XDSB, "RepositoryUniqueId").getTextContent().trim();
			byte[] content = contents.get(unique);
			if (content == null || !REPOSITORY_UNIQUE_ID.equals(repository)) {
				errors.add(new String[]{"XDSDocumentUniqueIdError", "No document " + unique + " in repository " + repository});
				continue;
			}
			String mimeType = "application/octet-stream";
			for (Element e : objects.values())
				if (unique.equals(externalIdentifier(e, DOC_UNIQUE)))
					mimeType = e.getAttribute("mimeType");
			String cid = UUID.randomUUID() + "@xds";
			Element item = doc.createElementNS(XDSB, "xdsb:DocumentResponse");
			item.appendChild(doc.createElementNS(XDSB, "xdsb:RepositoryUniqueId")).setTextContent(repository);
			item.appendChild(doc.createElementNS(XDSB, "xdsb:DocumentUniqueId")).setTextContent(unique);
			item.appendChild(doc.createElementNS(XDSB, "xdsb:mimeType")).setTextContent(mimeType);
			Element include = doc.createElementNS(XOP, "xop:Include");
			include.setAttribute("href", "cid:" + cid);
			item.appendChild(doc.createElementNS(XDSB, "xdsb:Document")).appendChild(include);
			answer.appendChild(item);
			AttachmentPart part = response.createAttachmentPart();
			part.setRawContentBytes(content, 0, content.length, mimeType);
			part.setContentId("<" + cid + ">");
			response.addAttachmentPart(part);
		}
		// Any missing document makes the whole answer Failure, even when other documents are
		// returned. ITI-43 uses PartialSuccess for that case.
		status.setAttribute("status", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:" + (errors.isEmpty() ? "Success" : "Failure"));
		if (!errors.isEmpty())
			status.appendChild(errorList(doc, errors));
		return answer;
	}

	private List<Element> entries(String patient, String name, String kind, String scheme) {
		List<Element> entries = new ArrayList<Element>();
		for (Element e : objects.values()) {
			if (e.getLocalName().equals(name) && (kind == null || kind.equals(packageKinds.get(e.getAttribute("id"))))
					&& patient != null && patient.equals(externalIdentifier(e, scheme)))
				entries.add(e);
		}
		return entries;
	}

	private List<Element> associations(String type) {
		List<Element> list = new ArrayList<Element>();
		for (Element e : objects.values())
			if (e.getLocalName().equals("Association") && (type == null || type.equals(e.getAttribute("associationType"))))
				list.add(e);
		return list;
	}

	private List<Element> associationsAmong(List<Element> found) {
		Set<String> ids = new HashSet<String>();
		for (Element e : found)
			ids.add(e.getAttribute("id"));
		List<Element> list = new ArrayList<Element>();
		for (Element a : associations(null))
			if (ids.contains(a.getAttribute("sourceObject")) && ids.contains(a.getAttribute("targetObject")))
				list.add(a);
		return list;
	}

	/**
	 * If the status parameter is left out, every status matches here. ITI-18 requires that
	 * parameter for FindDocuments, FindSubmissionSets, FindFolders and GetAll, and a registry
	 * answers its absence with an error.
	 */
	private static boolean status(Element e, Map<String, List<String>> params, String name) {
		List<String> wanted = values(params.get(name));
		return wanted.isEmpty() || wanted.contains(e.getAttribute("status"));
	}

	/** each code parameter present: the entry has one of its codes */
	private static boolean codes(Element e, Map<String, List<String>> params) {
		for (String[] code : CODES) {
			if (!params.containsKey(code[0]))
				continue;
			List<String> held = new ArrayList<String>();
			for (Element c : children(e, RIM, "Classification"))
				if (code[1].equals(c.getAttribute("classificationScheme")))
					held.add(c.getAttribute("nodeRepresentation") + "^^" + slot(c, "codingScheme"));
			// Each Value element of one Slot must match here, so the values are ANDed. A second
			// Slot of the same name has already replaced the first in params. ITI-18 instead ORs
			// the values within one Slot and ANDs repeated Slots.
			for (String value : params.get(code[0])) {
				List<String> wanted = values(Arrays.asList(value));
				wanted.retainAll(held);
				if (wanted.isEmpty())
					return false;
			}
		}
		return true;
	}

	/** the values of a stored query parameter: 'a' or ('a','b') */
	private static List<String> values(List<String> raw) {
		List<String> values = new ArrayList<String>();
		if (raw != null) {
			for (String r : raw)
				for (String v : r.replaceAll("^\\(|\\)$", "").split(","))
					if (!v.trim().isEmpty())
						values.add(v.trim().replaceAll("^'|'$", ""));
		}
		return values;
	}

	private static String param(Map<String, List<String>> params, String name) {
		List<String> values = values(params.get(name));
		return values.isEmpty() ? null : values.get(0);
	}

	private Element registryResponse(List<String[]> errors) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element response = doc.createElementNS(RS, "rs:RegistryResponse");
		response.setAttribute("status", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:" + (errors.isEmpty() ? "Success" : "Failure"));
		if (!errors.isEmpty())
			response.appendChild(errorList(doc, errors));
		return response;
	}

	private Element queryResponse(List<Element> found, String[] error) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element response = doc.createElementNS(QUERY, "query:AdhocQueryResponse");
		response.setAttribute("status", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:" + (error == null ? "Success" : "Failure"));
		if (error != null) {
			response.appendChild(errorList(doc, Arrays.<String[]>asList(error)));
			return response;
		}
		Element list = doc.createElementNS(RIM, "rim:RegistryObjectList");
		response.appendChild(list);
		for (Element e : found) {
			list.appendChild(doc.importNode(e, true));
			String kind = packageKinds.get(e.getAttribute("id"));
			if (kind != null) {
				Element c = doc.createElementNS(RIM, "rim:Classification");
				c.setAttribute("id", "urn:uuid:" + UUID.randomUUID());
				c.setAttribute("classifiedObject", e.getAttribute("id"));
				c.setAttribute("classificationNode", kind);
				list.appendChild(c);
			}
		}
		return response;
	}

	private static Element errorList(Document doc, List<String[]> errors) {
		Element list = doc.createElementNS(RS, "rs:RegistryErrorList");
		for (String[] error : errors) {
			Element e = doc.createElementNS(RS, "rs:RegistryError");
			e.setAttribute("errorCode", error[0]);
			e.setAttribute("codeContext", error[1]);
			e.setAttribute("severity", "urn:oasis:names:tc:ebxml-regrep:ErrorSeverityType:Error");
			list.appendChild(e);
		}
		return list;
	}

	private void addSlot(Element entry, String name, String value) {
		for (Element slot : children(entry, RIM, "Slot"))
			if (slot.getAttribute("name").equals(name))
				entry.removeChild(slot);
		Element slot = store.createElementNS(RIM, "rim:Slot");
		slot.setAttribute("name", name);
		slot.appendChild(store.createElementNS(RIM, "rim:ValueList")).appendChild(store.createElementNS(RIM, "rim:Value")).setTextContent(value);
		entry.insertBefore(slot, entry.getFirstChild());
	}

	private static String slot(Element e, String name) {
		for (Element slot : children(e, RIM, "Slot"))
			if (slot.getAttribute("name").equals(name))
				return descendants(slot, RIM, "Value").isEmpty() ? null : descendants(slot, RIM, "Value").get(0).getTextContent();
		return null;
	}

	private static String externalIdentifier(Element e, String scheme) {
		for (Element ei : children(e, RIM, "ExternalIdentifier"))
			if (scheme.equals(ei.getAttribute("identificationScheme")))
				return ei.getAttribute("value");
		return null;
	}

	private static Element firstElement(Node parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE)
				return (Element) n;
		throw new IllegalArgumentException("Empty SOAP body");
	}

	private static Element first(Element parent, String ns, String name) {
		List<Element> list = descendants(parent, ns, name);
		return list.isEmpty() ? null : list.get(0);
	}

	private static List<Element> children(Element parent, String ns, String name) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && ns.equals(n.getNamespaceURI()) && (name == null || name.equals(n.getLocalName())))
				list.add((Element) n);
		return list;
	}

	private static List<Element> descendants(Element parent, String ns, String name) {
		List<Element> list = new ArrayList<Element>();
		NodeList nl = parent.getElementsByTagNameNS(ns, name);
		for (int i = 0; i < nl.getLength(); i++)
			list.add((Element) nl.item(i));
		return list;
	}
}
