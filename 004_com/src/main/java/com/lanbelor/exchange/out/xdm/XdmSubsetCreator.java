package com.lanbelor.exchange.out.xdm;

import com.lanbelor.xds.exception.DocumentAvailabilityException;
import com.lanbelor.xds.exception.XuaSecurityAssertionException;
import com.lanbelor.xds.io.retrieve.RepositoryUniqueIdMapperInitiatingException;
import com.lanbelor.xds.io.retrieve.RepositoryUniqueIdMappingAccessException;
import com.lanbelor.xds.io.retrieve.RepositoryUniqueIdMappingException;
import com.lanbelor.xds.metadata.DocumentMetadata;
import com.lanbelor.xds.metadata.SourceDocumentItem;
import com.lanbelor.xds.query.exception.ResultParserException;
import com.lanbelor.xds.query.exception.SoapRequestException;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.metadata.FolderItem;
import com.lanbelor.xds.query.metadata.PatientContent;
import com.lanbelor.xds.query.metadata.SubmissionSetItem;
import com.lanbelor.xds.query.stored.XdsStoredQuery;
import com.lanbelor.xds.source.metadata.MetadataCreator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.naming.NamingException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;

/**
 * Groups retrieved documents and folders by submission set UID and builds one XdmSubset for each
 * distinct UID.
 */
public class XdmSubsetCreator {

	private XdsStoredQuery query = null;
	
	public XdmSubsetCreator(XdsStoredQuery query) {
		this.query = query;
	}
	
	public XdmSubset[] createSubset(String exporting_user, PatientContent patient_content) throws Exception {
		// Null content gives null, while content with no documents and no folders gives an empty
		// array.
		if (patient_content == null) return null;
		Hashtable<String, XdmContainer> submission_set_map = new Hashtable<String, XdmContainer>();
		
		// create containers using the submission set UID
		int counter = 0; // used for naming the temporary document files
		List<DocumentItem> documents = patient_content.getDocuments();
		for (DocumentItem document : documents) { // all documents
			String ss_uid = document.getSubmissionSet().getUniqueID();
			
			if (submission_set_map.containsKey(ss_uid)) {
				submission_set_map.get(ss_uid).addDocumentItem(document); // add document
				// Every occurrence is retrieved and written to its own file, even when the same
				// document was already seen.
				submission_set_map.get(ss_uid).addDocumentFile(this.retrieveDocument(document, counter)); // retrieve document
			} else {
				XdmContainer container = new XdmContainer();
				container.addDocumentItem(document);
				container.setSubmissionSet(document.getSubmissionSet());
				container.addDocumentFile(this.retrieveDocument(document, counter)); // retrieve document
				submission_set_map.put(ss_uid, container);
			}
			counter++;
		}
		List<FolderItem> folders = patient_content.getFolders();
		for (FolderItem folder : folders) { // all folders
			String ss_uid = folder.getSubmissionSet().getUniqueID();
			
			// add submission set, if already associated with documents, else create container
			if (submission_set_map.containsKey(ss_uid)) {
				// A submission set holds one folder, so a later folder with the same UID replaces
				// the earlier one.
				submission_set_map.get(ss_uid).setFolderItem(folder);
			} else {
				XdmContainer container = new XdmContainer();
				container.setSubmissionSet(folder.getSubmissionSet());
				container.setFolderItem(folder);
				submission_set_map.put(ss_uid, container);
			}
			
			// add documents to submission folders
			documents = folder.getDocuments(); // documents of folder
			for (DocumentItem document : documents) { // all documents
				// Folder documents are grouped by their own submission set UID, which may differ
				// from the folder's UID.
				ss_uid = document.getSubmissionSet().getUniqueID();
				
				if (submission_set_map.containsKey(ss_uid)) {
					submission_set_map.get(ss_uid).addDocumentItem(document); // add document
					submission_set_map.get(ss_uid).addDocumentFile(this.retrieveDocument(document, counter)); // retreive document
				} else {
					XdmContainer container = new XdmContainer();
					container.addDocumentItem(document);
					container.setSubmissionSet(document.getSubmissionSet());
					container.addDocumentFile(this.retrieveDocument(document, counter)); // retreive document
					submission_set_map.put(ss_uid, container);
				}
				counter++;
			}
	
		}
		
		// run builder
		return this.buildSubsets(submission_set_map);
	}
	
	private XdmSubset[] buildSubsets(Hashtable<String, XdmContainer> submission_set_map) throws Exception {
		int counter = 0;
		XdmSubset subsets[] = new XdmSubset[submission_set_map.size()];
		// Hashtable enumeration order is unspecified, so the order of the subsets does not follow
		// the order of the content.
		for (Enumeration<String> e = submission_set_map.keys(); e.hasMoreElements();) { // submission set containes
			String ss_uid = e.nextElement();
			XdmContainer container = submission_set_map.get(ss_uid);
			
			Document sor = new MetadataCreator(container.getDocumentFiles(), container.getSubmissionSet(), container.getFolderItem()).create();
			
			// A container holding only a folder passes an empty file array, so XdmSubset inserts
			// no file slots for it.
			subsets[counter++] = new XdmSubset(container.getSubmissionSet().getPatientID(), container.getSubmissionSet().getUniqueID(), sor, container.getDocumentFiles()); // build sbubset
		}
		
		return subsets;
	}
	
	/**
	 * This method retrieves a document using the XdsStoredQuery object
	 * and stores it into a local file, building a SourceDocumentItem object 
	 * using the DocumentItem (carrying the metadata)
	 * @param document the DocumentItem
	 * @param counter the number used in the name of the local file
	 * @return a SourceDocumentItem carrying the metadata and the document file
	 * @throws MalformedURLException
	 * @throws IOException
	 * @throws RepositoryUniqueIdMappingAccessException
	 * @throws RepositoryUniqueIdMappingException
	 * @throws NamingException
	 * @throws XuaSecurityAssertionException
	 * @throws DocumentAvailabilityException
	 * @throws RepositoryUniqueIdMapperInitiatingException
	 * @throws DOMException
	 * @throws ParserConfigurationException
	 * @throws SOAPException
	 * @throws SoapRequestException
	 * @throws ResultParserException
	 */
	private SourceDocumentItem retrieveDocument(DocumentItem document, int counter) throws 
	MalformedURLException, 
	IOException,
	RepositoryUniqueIdMappingAccessException, 
	RepositoryUniqueIdMappingException,
	NamingException,
	XuaSecurityAssertionException, 
	DocumentAvailabilityException, 
	RepositoryUniqueIdMapperInitiatingException, 
	DOMException, 
	ParserConfigurationException, 
	SOAPException, 
	SoapRequestException, 
	ResultParserException {
		InputStream doc = this.query.retrieveDocument(null, document).getDocumentStream();
		
		// write doc to file
		String tmp_file = null;
		try {
		      // The checks are substring tests in this order, and the first match wins.
		      // "application/pdf" gives .pdf, and "text/xml" gives .xml because "xml" is tested
		      // before "text". Any other type, such as an image, gets no extension.
		      if (document.getMimeType().getMimeType().indexOf("pdf") != -1)   tmp_file = "doc"+counter+".pdf";
		 else if (document.getMimeType().getMimeType().indexOf("xml") != -1)   tmp_file = "doc"+counter+".xml";
		 else if (document.getMimeType().getMimeType().indexOf("dicom") != -1) tmp_file = "doc"+counter+".dcm";
		 else if (document.getMimeType().getMimeType().indexOf("text") != -1)  tmp_file = "doc"+counter+".txt";
		 else                                                                   tmp_file = "doc"+counter;
		
		// The file name is relative, so it resolves against the working directory.
		FileOutputStream fos = new FileOutputStream(tmp_file); // write to 
		try {
		// Copies the stream in 64 KiB chunks until read returns -1.
		byte[] buffer = new byte[65536];
	    int bytes = 0;
	    while ((bytes = doc.read(buffer)) != -1) {
	    		fos.write(buffer, 0, bytes);
	    }
		} finally {
	    fos.close();
		}
		} finally {
			if (doc != null) doc.close();
		}
	    File f = new File(tmp_file);
	    // deletes the file on exit
	    f.deleteOnExit();
		
		return new XdmDocumentItem(f, document);
	}
	
	private class XdmDocumentItem implements SourceDocumentItem {

		private File document = null;
		private InputStream document_stream = null;
		private DocumentMetadata metadata = null;
		private String document_id = null;
		
		public XdmDocumentItem(File f, DocumentMetadata dm) {
			if (f == null) throw new IllegalArgumentException("file is null");
			this.document = f;
			this.metadata = dm;
			// The document id is taken from the metadata UUID, the same value
			// createFileInformation matches against the ExtrinsicObject id.
			this.setDocumentID(dm.getUUID());
		}
		
		@Override
		public File getDocument() {
			return this.document;
		}

		/**
		 * Unless document_stream is set, each call opens a new FileInputStream, which the caller
		 * must close. If opening fails, the trace is printed and null is returned.
		 */
		public InputStream getDocumentStream() {
			if (this.document_stream != null) return this.document_stream;
			if (this.document != null) {
				try {
					return new FileInputStream(this.document);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		public void setDocumentID(String document_id) {
			this.document_id = document_id;
			
		}

		@Override
		public String getDocumentID() {
			return this.document_id;
		}

		@Override
		public DocumentMetadata getMetadata() {
			return this.metadata;
		}

		public boolean isSigned() {
			return false;
		}
		
	}
	
	/**
	 * This class is used for temporary storing submission set 
	 * information inside the containers
	 */
	private class XdmContainer {
		Vector<DocumentItem> document_items = new Vector<DocumentItem>();
		SubmissionSetItem submission_set = null;
		FolderItem folder = null;
		Vector<SourceDocumentItem> files = new Vector<SourceDocumentItem>();
		
		public void addDocumentItem(DocumentItem item) {
			this.document_items.add(item);
		}
		
		public void setSubmissionSet(SubmissionSetItem item) {
			this.submission_set = item;
		}
		
		public void setFolderItem(FolderItem item) {
			this.folder = item;
		}
		
		public void addDocumentFile(SourceDocumentItem item) {
			this.files.add(item);
		}
		
		public SubmissionSetItem getSubmissionSet() {
			return this.submission_set;
		}
		
		public FolderItem getFolderItem() {
			return this.folder;
		}
		
		public SourceDocumentItem[] getDocumentFiles() {
			// Returns a new array on each call, in the order the items were added.
			return this.files.toArray(new SourceDocumentItem[0]);
		}
		
	}
	
}
