/*
 * Imports an IHE XDM media layout in which each entry under IHE_XDM is a subset folder holding
 * METADATA.XML and the files it references. readSubsets loads and converts each subset's metadata
 * and resolves its document files inside the subset folder, checking them against metadata hashes.
 * While doing so it can rewrite patient IDs through a PatientIdRequestListener and pass DICOM
 * files to a DicomImportNotificationListener. importSubset then sends a parsed subset through the
 * shared XdsSourceRequest to a SOAP endpoint. Listeners must be set before readSubsets, because
 * they are only consulted while subsets are parsed.
 */
package com.lanbelor.exchange.in.xdm;

import com.lanbelor.configuration.xds.dataobjects.XdsSource;
import com.lanbelor.configuration.xds.metadata.MimeType;
import com.lanbelor.exchange.in.xdm.exception.PatientIdRequestException;
import com.lanbelor.exchange.in.xdm.exception.XdmImportException;
import com.lanbelor.exchange.in.xdm.listener.DicomImportNotificationListener;
import com.lanbelor.exchange.in.xdm.listener.PatientIdRequestListener;
import com.lanbelor.exchange.out.xdm.XdmSubset;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.exception.MetadataParseException;
import com.lanbelor.xds.metadata.DocumentMetadata;
import com.lanbelor.xds.metadata.SourceDocument;
import com.lanbelor.xds.metadata.SourceDocumentItem;
import com.lanbelor.xds.query.ResultParsedObjects;
import com.lanbelor.xds.query.ResultParser;
import com.lanbelor.xds.query.exception.SoapRequestException;
import com.lanbelor.xds.query.metadata.AssociationItem;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.metadata.FolderItem;
import com.lanbelor.xds.query.metadata.PatientContent;
import com.lanbelor.xds.query.metadata.SubmissionSetItem;
import com.lanbelor.xds.source.io.RequestDocumentV2;
import com.lanbelor.xds.source.io.SoapResponseListener;
import com.lanbelor.xds.source.io.XdsSourceRequest;
import com.lanbelor.xds.util.DocumentHashCreator;
import com.lanbelor.xds.util.SubmitObjectRequestDataHandler;
import com.lanbelor.xml.reader.XmlReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XdmImport implements SoapResponseListener {
	
	/**
	 * The no-argument constructor leaves this null, and importSubset calls it, so importing needs
	 * one of the stream-taking constructors.
	 */
	private XdsSourceRequest source_request = null;
	
	/**
	 * Asked once per subset; a non-null answer is written into the subset's metadata as the new
	 * patient ID.
	 */
	private PatientIdRequestListener patient_id_request_listener = null;
	
	/**
	 * When set, every document whose type is "dcm" is handed to it, and a returned file replaces
	 * that document.
	 */
	private DicomImportNotificationListener dicom_import_listener = null;
	
	private SubmitObjectRequestDataHandler data_extractor = 
		new SubmitObjectRequestDataHandler();
	
	public XdmImport() {
	}
	
	public XdmImport(OutputStream log_stream) {
		this(log_stream, null);
	}
	
	/**
	 * A source that cannot be used is reported as IllegalArgumentException. This object registers
	 * itself for SOAP responses, so results from importSubset are printed to standard output.
	 */
	public XdmImport(OutputStream log_stream, XdsSource source) {
		//customize xds source request
		if (source != null)
			try {
				source_request = new XdsSourceRequest(source);
			} catch (Exception e) {
				throw new IllegalArgumentException("Cannot use the XDS source: " + e.getMessage(), e);
			}
		else
			source_request = new XdsSourceRequest();
		
		source_request.setLogOutputStream(log_stream);
		source_request.addSoapResponseListener(this);
	}
	
	/**
	 * Same setup, but the given listener is registered instead of this object, so this class's own
	 * SOAP callbacks are not attached.
	 */
	public XdmImport(OutputStream log_stream, XdsSource source, SoapResponseListener soap_listener) {
		if (source != null)
			try {
				source_request = new XdsSourceRequest(source);
			} catch (Exception e) {
				throw new IllegalArgumentException("Cannot use the XDS source: " + e.getMessage(), e);
			}
		else
			source_request = new XdsSourceRequest();
		
		source_request.setLogOutputStream(log_stream);	
		source_request.addSoapResponseListener(soap_listener);
	}
	
	public void setPatientIdRequestListener(PatientIdRequestListener listener) {
		this.patient_id_request_listener = listener;
	}
	
	public void removePatientIdRequestListener() {
		this.patient_id_request_listener = null;
	}
	
	public void setDicomImportNotificationListener(DicomImportNotificationListener listener) {
		this.dicom_import_listener = listener;
	}
	
	public void removeDicomImportNotificationListener() {
		this.dicom_import_listener = null;
	}
	
	/**
	 * All subsets are read and checked before any is sent, so a metadata, URI or hash error aborts
	 * before any request. They are then sent in directory-listing order, and an exception from one
	 * send stops the rest.
	 */
	public void importAllSubsets(String xdm_root, SoapEndpoint endpoint) throws FileNotFoundException, IndexOutOfBoundsException, NoSuchAlgorithmException, XdmImportException, SAXException, IOException, ParserConfigurationException, PatientIdRequestException, MetadataParseException, SoapRequestException {
		XdmSubset[] subsets = readSubsets(xdm_root);
		for (int i = 0; i < subsets.length; i++) {
			importSubset(subsets[i], endpoint);
		}
	}
	
	/**
	 * Every entry listed under IHE_XDM is treated as a subset folder, plain files included;
	 * readMetadata throws for any entry without a METADATA.XML file.
	 */
	public XdmSubset[] readSubsets(String xdm_root) throws XdmImportException, FileNotFoundException, SAXException, IOException, ParserConfigurationException, PatientIdRequestException, IndexOutOfBoundsException, NoSuchAlgorithmException {
		if (!new File(xdm_root+File.separator+"IHE_XDM").isDirectory()) {
			throw new XdmImportException("No IHE_XDM directory available! "+xdm_root+File.separator+"IHE_XDM");
		}
		
		String[] subsets_dir = new File(xdm_root+File.separator+"IHE_XDM").list();
		
		if (subsets_dir.length == 0) {
			throw new XdmImportException("No SUBSET directory available! "+xdm_root+File.separator+"IHE_XDM"+File.separator+"SUBSET..");
		}
		
		XdmSubset[] subsets = new XdmSubset[subsets_dir.length];
		
		// i advances only after the XdmSubset is built. The catch rethrows, so a failing subset
		// ends the whole read.
		for (int i = 0; i < subsets.length;) {
			String subset_directory = xdm_root+File.separator+"IHE_XDM"+File.separator+subsets_dir[i];
			Document submit_object_request = readMetadata(subset_directory);
			SourceDocumentItem[] documents = parseDocuments(subset_directory, submit_object_request);
			try {
				subsets[i] = new XdmSubset(data_extractor.getPatientID(submit_object_request), submit_object_request, documents);
				i++;
			} catch (MetadataParseException e) {
				e.printStackTrace();
				throw new XdmImportException(e.getMessage());
			}
		}
		
		return subsets;
	}
	
	/**
	 * The XDM flag is set only around this request; the reset is not in a finally block, so an
	 * exception from request leaves it set.
	 */
	public void importSubset(XdmSubset subset, SoapEndpoint endpoint) throws MetadataParseException, SoapRequestException {
		source_request.setXdmImport(true);
		// The patient ID is read from the subset's submission document, which readSubsets may
		// already have edited with a replacement ID.
		XdsAuditParameter audit_parameter = new XdsAuditParameter("Spirit XDM Importer", null,	null, data_extractor.getPatientID(subset.getSubmitObjectsRequest()));
		source_request.request(audit_parameter, subset.getSubmitObjectsRequest(), subset.getSourceDocumentItems(), endpoint);
		source_request.setXdmImport(false);
	}
	
	/**
	 * A first node whose name contains "stylesheet", such as an xml-stylesheet instruction, is
	 * removed before the document is converted by RequestDocumentV2.
	 */
	private Document readMetadata(String subset_directory) throws XdmImportException, FileNotFoundException, SAXException, IOException, ParserConfigurationException {
		File metadata = new File(subset_directory+File.separator+"METADATA.XML");
		if (!metadata.isFile()) {
			throw new XdmImportException("No METADATA.XML available! "+subset_directory+File.separator+"METADATA.XML");
		}
		Document document = new XmlReader().read(metadata);
		Node n = document.getFirstChild();
		if (n.getNodeName().contains("stylesheet")) {
			document.removeChild(n);
		}
		
		
		return new RequestDocumentV2().convertToV2(document); 
	}

	
	/**
	 * The listener is asked once, before any document is parsed, with the source record target ID,
	 * patient ID and author institution. A null answer leaves all IDs unchanged.
	 */
	private SourceDocumentItem[] parseDocuments(String subset_directory, Document submit_object_request) throws PatientIdRequestException, XdmImportException {
		String patient_id_to_change = null;
		if (patient_id_request_listener != null) {
			try {
				patient_id_to_change = 
					patient_id_request_listener.onPatientIdRequest(
							data_extractor.getSourceRecordTargetID(submit_object_request), 
							data_extractor.getPatientID(submit_object_request), 
							data_extractor.getAuthorInstitution(submit_object_request));
			} catch (MetadataParseException e) {
				e.printStackTrace();
				throw new XdmImportException(e.getMessage());
			}
		}
		
		List<SourceDocument> documents = new ArrayList<SourceDocument>();
		
		
		
		NodeList ExtrinsicObject = submit_object_request.getElementsByTagName("ExtrinsicObject");
		int extrinsicObjectLength = ExtrinsicObject.getLength();
		// An ExtrinsicObject counts as a document if its objectType matches the UUID below.
		// Failing that, it counts if it has an id whose classification scheme, looked up in the
		// submission, is the same UUID.
		for (int i = 0; i < extrinsicObjectLength; i++) {
			if (((Element)ExtrinsicObject.item(i)).getAttribute("objectType").equals("urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1")) {
				parseDocuments(subset_directory, patient_id_to_change, documents, 
						(Element)ExtrinsicObject.item(i));
			}
			// An object whose classification scheme matches is parsed here as well, unless its
			// objectType check above already matched.
			else if ( ((Element)ExtrinsicObject.item(i)).getAttribute("id").length() != 0) {
			String classificationNode = data_extractor.getClassificationSchemeForId(submit_object_request,
						((Element)ExtrinsicObject.item(i)).getAttribute("id"));
				if (classificationNode != null && classificationNode.equals("urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1")) {
					parseDocuments(subset_directory, patient_id_to_change, documents, 
						(Element)ExtrinsicObject.item(i));
				}
			}
			// This rewrite sits inside the ExtrinsicObject loop, so it repeats once per object
			// with the same value. It gives the same result as a single pass and does not run when
			// there are no ExtrinsicObjects.
			if (patient_id_to_change != null) {
				NodeList RegistryPackage = submit_object_request.getElementsByTagName("RegistryPackage");
				int registryPackageLength = RegistryPackage.getLength();
				for (int x = 0; x < registryPackageLength; x++) {
					// Two RegistryPackage objectTypes are handled, each with its own
					// ExternalIdentifier id whose value attribute receives the new patient ID.
					if (((Element)RegistryPackage.item(x)).getAttribute("objectType").equals("urn:uuid:a54d6aa5-d40d-43f9-88c5-b4633d873bdd")) {
						NodeList ExternalIdentifier = ((Element)RegistryPackage.item(x)).getElementsByTagName("ExternalIdentifier");
						int externalIdentifierLength = ExternalIdentifier.getLength();
						for (int z = 0; z < externalIdentifierLength; z++) {
							if (((Element)ExternalIdentifier.item(z)).getAttribute("id").equals("urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446")) {
								((Element)ExternalIdentifier.item(z)).setAttribute("value", patient_id_to_change);
							}
						}
					}
					if (((Element)RegistryPackage.item(x)).getAttribute("objectType").equals("urn:uuid:d9d542f3-6cc4-48b6-8870-ea235fbc94c2")) {
						NodeList ExternalIdentifier = ((Element)RegistryPackage.item(x)).getElementsByTagName("ExternalIdentifier");
						int externalIdentifierLength = ExternalIdentifier.getLength();
						for (int z = 0; z < externalIdentifierLength; z++) {
							if (((Element)ExternalIdentifier.item(z)).getAttribute("id").equals("urn:uuid:f64ffdf0-4b97-4e06-b79f-a52b38ec2f8a")) {
								((Element)ExternalIdentifier.item(z)).setAttribute("value", patient_id_to_change);
							}
						}
					}
				}
			}
		}
		
		return documents.toArray(new SourceDocumentItem[0]);
	}
	
	/**
	 * Builds one SourceDocument per Slot named URI, adds each to documents, then checks hashes and
	 * rewrites this object's patient ID. Slots are searched among all descendants of the element,
	 * not only direct children.
	 */
	private void parseDocuments(String subset_directory, String patient_id_to_change, 
			List<SourceDocument> documents, Element ExtrinsicObject) throws XdmImportException {
		SourceDocument di = null;
		
		DocumentMetadata metadata = new DocumentMetadata();
		metadata.setMimeType(new MimeType(ExtrinsicObject.getAttribute("mimeType"), ExtrinsicObject.getAttribute("mimeType")));
		
		NodeList Slot = ExtrinsicObject.getElementsByTagName("Slot");
		int slotLength = Slot.getLength();
		for (int i = 0; i < slotLength; i++) {
			if (((Element)Slot.item(i)).getAttribute("name").equals("URI")) {
				// Expects the Slot's first Value element to have a text child holding the file
				// name relative to the subset folder.
				String filename = ((Element)Slot.item(i)).getElementsByTagName("Value").item(0).getFirstChild().getNodeValue();
				File document_file = new File(subset_directory+File.separator+filename);
				// A URI such as ../OTHER/x.pdf resolves outside the subset folder and is rejected.
				if (!isInsideDirectory(new File(subset_directory), document_file)) {
					throw new XdmImportException("Document URI "+filename+" points outside of "+subset_directory);
				}
				di = new SourceDocument(document_file, null, true);
				di.setMetadata(metadata);
				
				// DICOMDIR is looked up three levels above the document. For
				// /m/IHE_XDM/SUBSET01/img.dcm the parents go to SUBSET01, then IHE_XDM, then /m,
				// giving /m/DICOMDIR. Any listener exception becomes XdmImportException.
				if (di.getDocumentType().equals("dcm") && dicom_import_listener != null) {
					try {
						File kos_changed_ae = dicom_import_listener.importDicomData(
								new File(di.getDocument().getParentFile().getParentFile().getParent()+
										File.separator+"DICOMDIR"), 
								di.getDocument());
						if (kos_changed_ae != null) {
							di.setDocument(kos_changed_ae);
						}
					} catch (Exception e) {
						e.printStackTrace();
						throw new XdmImportException("Error at dicom import! "+e.getMessage());
					}
				}
				
				di.setDocumentID(ExtrinsicObject.getAttribute("id"));
				
				documents.add(di);
			}
		}
		// di is still null only if this object had no URI slot. That case throws only when the
		// subset folder holds more than one entry, for example METADATA.XML plus a document; a
		// folder with just METADATA.XML passes.
		int files = new File(subset_directory).listFiles().length;
		if (di == null && files > 1) {
			throw new XdmImportException("Found documents in "+subset_directory+" but Metadata contains no URI!");
		}
		
		
		if (di != null) {
			//search for hash values now
			slotLength = Slot.getLength();
			// Every hash slot is compared against di, which at this point is the document from the
			// last URI slot.
			for (int i = 0; i < slotLength; i++) {
				if (((Element)Slot.item(i)).getAttribute("name").equals("hash")) {
					String hash = ((Element)Slot.item(i)).getElementsByTagName("Value").item(0).getFirstChild().getNodeValue();
					
					try {
						if (di.getDocument() != null) {
							String file_hash = DocumentHashCreator.createHash(di.getDocument());
							// Case is ignored, so uppercase and lowercase hex digests of the same
							// bytes match. The hash exceptions caught below are only printed, and
							// the document is kept.
							if (!hash.equalsIgnoreCase(file_hash)) {
								throw new XdmImportException("Document "+di.getDocument().getAbsolutePath()+" seems to be modified, calculated hash "+file_hash+" doesnt match the metadata hash "+hash);
							}
						}
					} catch (NoSuchAlgorithmException e) {
						e.printStackTrace();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		
		
		// Writes the new patient ID into this object's ExternalIdentifier with the given id; other
		// identifiers are left alone.
		if (patient_id_to_change != null) {
			NodeList ExternalIdentifier = ((Element)ExtrinsicObject).getElementsByTagName("ExternalIdentifier");
			int externalIdentifierLength = ExternalIdentifier.getLength();
			for (int i = 0; i < externalIdentifierLength; i++) {
				if (((Element)ExternalIdentifier.item(i)).getAttribute("id").equals("urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427")) {
					((Element)ExternalIdentifier.item(i)).setAttribute("value", patient_id_to_change);
				}
			}
		}
	}
	
	/**
	 * Same canonical prefix test as in the DICOMDIR extractor: ".." and links are resolved first,
	 * and an I/O failure counts as outside.
	 */
	private static boolean isInsideDirectory(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String path = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Accepts names whose last path element contains afn anywhere; for example, afn "SUBSET"
	 * accepts "SUBSET01" and "MYSUBSET".
	 */
	class DirFilter implements FilenameFilter {
		String afn;
		DirFilter(String afn) { this.afn = afn; }
		@Override
		public boolean accept(File dir, String name) {
			// Strip path information:
			String f = new File(name).getName();
			return f.indexOf(afn) != -1;
		}
	}

	/**
	 * Only reached when this object is the registered listener; it prints the connection error
	 * message and discards the submission and items.
	 */
	@Override
	public void onSoapConnectionError(Exception e, Document submission_set,
			SourceDocumentItem[] items) {
		System.out.println("No connection to repository "+e.getMessage());
	}

	@Override
	public void onSoapErrorResponse(Exception ex, String response) {
		System.out.println("Error sending to repository");
		System.out.println(response);
		ex.printStackTrace();
	}

	@Override
	public void onSoapSuccessResponse(String response) {
		System.out.println("Success sending to repository");
		System.out.println(response);
	}
	
	
	/**
	 * Reads the subsets from the first argument if given, parses each subset's metadata and merges
	 * the results across subsets. Submission sets, folders and documents are merged by UUID and
	 * associations by source and target pair, keeping the first occurrence. The merged lists are
	 * then passed to createDocumentRelationShip.
	 */
	public static void main(String[] args) throws Exception {
		XdmImport _import = new XdmImport(System.out);
		XdmSubset[] subsets = _import.readSubsets(args.length != 0 ? args[0] : "F:\\xdm2");
		
		
		ResultParser parser = new ResultParser();
		
		List<DocumentItem> ditems = new ArrayList<DocumentItem>();
		List<SubmissionSetItem> ssitems = new ArrayList<SubmissionSetItem>();
		List<FolderItem> fitems = new ArrayList<FolderItem>();
		List<AssociationItem> aitems = new ArrayList<AssociationItem>();
		
		for (int i = 0; i < subsets.length; i++) {
			Document doc = subsets[i].getSubmitObjectsRequest();
			ResultParsedObjects objects = parser.parseObjects(doc.getDocumentElement());
			List<SubmissionSetItem> ssi = parser.parseSubmissionSets(objects);
			List<FolderItem> fi = parser.parseFolders(objects);
			List<DocumentItem> di = parser.parseDocuments(null, objects);
			List<AssociationItem> ai = parser.parseAssociations(objects, null);
			// Each check scans the whole merged list, and a match sets the flag without stopping
			// the scan; the same pattern repeats for folders, documents and associations below.
			for (SubmissionSetItem subset : ssi) {
				boolean allready_added = false;
				for (SubmissionSetItem ssitem : ssitems) {
					String uuid = subset.getUUID();
					if (ssitem.getUUID().equals(uuid)) {
						allready_added = true;
					}
				}
				if (allready_added == false) {
					ssitems.add(subset);
				}
			}
			
			for (FolderItem folder : fi) {
				boolean allready_added = false;
				for (FolderItem fitem : fitems) {
					String uuid = folder.getUUID();
					if (fitem.getUUID().equals(uuid)) {
						allready_added = true;
					}
				}
				if (allready_added == false) {
					fitems.add(folder);
				}
			}
			
			for (DocumentItem document : di) {
				boolean allready_added = false;
				for (DocumentItem ditem : ditems) {
					String uuid = document.getUUID();
					if (ditem.getUUID().equals(uuid)) {
						allready_added = true;
					}
				}
				if (allready_added == false) {
					ditems.add(document);
				}
			}
			
			for (AssociationItem association : ai) {
				boolean allready_added = false;
				for (AssociationItem aitem : aitems) {
					String source = association.getSource();
					String target = association.getTarget();
					if (aitem.getSource().equals(source) && aitem.getTarget().equals(target)) {
						allready_added = true;
					}
				}
				if (allready_added == false) {
					aitems.add(association);
				}
			}
		}
		
		PatientContent content = new PatientContent();
		content = parser.createDocumentRelationShip(aitems, ssitems, fitems, ditems, content);
		
		
	}
}
