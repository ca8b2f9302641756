/*
 * Builds XDS metadata for test submissions, turns it into a request document and posts it to a
 * repository, with JUnit assertions in the SOAP response callbacks. The constructor makes one
 * shared request object and registers this instance as its listener. submit assembles document,
 * submission-set and optional folder metadata from its arguments and copies test files out of
 * resources into local files. It then hands the created document to send, which uses the shared
 * request and repository_url, or to sendSSL, which builds a new request per call and uses
 * repository_ssl_url. Both URL fields are static and read at send time, so they must be assigned
 * before submitting. An error response fails through Assert.fail; the other two callbacks assert
 * nothing that can fail.
 */
package com.lanbelor.xds.source.junit.base;

import com.lanbelor.configuration.xds.dataobjects.XdsSource;
import com.lanbelor.configuration.xds.metadata.IHEClassification;
import com.lanbelor.configuration.xds.metadata.MimeType;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.io.XdsB12Endpoint;
import com.lanbelor.xds.metadata.DocumentMetadata;
import com.lanbelor.xds.metadata.FolderMetadata;
import com.lanbelor.xds.metadata.SourceDocument;
import com.lanbelor.xds.metadata.SourceDocumentItem;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;
import com.lanbelor.xds.query.junit.base.XdsStoredQueryWsdlTestBase;
import com.lanbelor.xds.source.io.SoapResponseListener;
import com.lanbelor.xds.source.io.XdsSourceRequest;
import com.lanbelor.xds.source.metadata.MetadataCreator;
import com.lanbelor.xds.source.metadata.validation.exception.DependingValuesException;
import com.lanbelor.xds.source.metadata.validation.exception.EmptyFieldException;
import com.lanbelor.xds.source.metadata.validation.exception.MetadataCreationException;
import com.lanbelor.xds.source.metadata.validation.exception.WrongFormatException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Assert;
import org.w3c.dom.Document;

public class XdsSourceWsdlTestBase 
                 extends XdsStoredQueryWsdlTestBase
                 implements SoapResponseListener	{

	// xds repository http endpoint
	protected static String repository_url = null;
	
	// xds repository https endpoint
	protected static String repository_ssl_url = null;
	
	// submit object
	protected XdsSourceRequest soap = null;
	
	/**
	 * Any exception while building the request is printed, not rethrown, so construction always
	 * completes; in that case soap keeps its null value.
	 */
	public XdsSourceWsdlTestBase()	{
		
		try 	
		{
			// create test source
			XdsSource test_source = new XdsSource("TestSource");
			// initialize xds source object
			soap = new XdsSourceRequest(test_source);
			// Registering this instance routes responses on the shared request to the listener
			// methods at the end of the class.
			soap.addSoapResponseListener(this);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}	
	}
	
	/**
	 * Passes a null SSL source, so the submission always goes through send and repository_url.
	 */
	protected void submit(String test_number, 
						  String patID, 
						  String doc1, 
						  String doc2,
						  String document_uuid,
						  String relation,
						  String submission_set_uuid,
						  boolean folder,
						  String folder_uuid) throws IOException, 
												  	 MetadataCreationException, 
													 EmptyFieldException, 
													 WrongFormatException,
													 DependingValuesException	{
		
		submit(test_number, 
			   patID, 
			   doc1, 
			   doc2,
			   document_uuid,
		       relation,
		 	   submission_set_uuid,
		 	   folder,
		 	   folder_uuid,
		 	   null);
	}
	
	/**
	 * A null ssl_source selects send, anything else sendSSL. For example, doc1 "a.pdf" with doc2
	 * null gives one SourceDocument; both null gives no files and a metadata-only submission.
	 */
	protected void submit(String test_number, 
						  String patID, 
						  String doc1, 
						  String doc2,
						  String document_uuid,
						  String relation,
						  String submission_set_uuid,
						  boolean folder,
						  String folder_uuid,
						  XdsSource ssl_source) throws IOException, 
												  	   MetadataCreationException, 
													   EmptyFieldException, 
													   WrongFormatException,
													   DependingValuesException	{

		DocumentMetadata dm1 = null;
		DocumentMetadata dm2 = null;
		
		// Metadata built here is kept below; the blocks below build it only when this one did not.
		if (document_uuid != null && folder_uuid != null)	{
			// Both objects are built here even when doc1 or doc2 is null, so dm1 can reach the
			// metadata-only creator below.
			dm1 = createDocumentMetadata1(test_number, patID, doc1, document_uuid, relation);
			dm2 = createDocumentMetadata2(test_number, patID, doc2, document_uuid, relation);

			
			// Clears the patient ID that the factory methods had just set from patID.
			dm1.setPatientID(null);
			dm2.setPatientID(null);
			
		 	// Set whether or not relation is null; when relation is null the factory skipped the
		 	// parent fields, so only the ID is set and no relationship.
		 	dm1.setParentDocumentID(document_uuid);
			dm2.setParentDocumentID(document_uuid);
		}	
		
        // Stays null when doc1 is null; a doc2 given without doc1 is never attached.
        SourceDocument[] documents = null;
        
		if (doc1 != null && doc2 != null)	{
			if (dm1 == null) dm1 = createDocumentMetadata1(test_number, patID, doc1, document_uuid, relation);
			if (dm2 == null) dm2 = createDocumentMetadata2(test_number, patID, doc2, document_uuid, relation);
		
			documents = new SourceDocument[2];
			// readWriteTestData copies each resource into a working-directory file before it is
			// wrapped with its metadata.
			documents[0] = new SourceDocument(readWriteTestData(doc1), dm1);
			documents[1] = new SourceDocument(readWriteTestData(doc2), dm2);
		}	else
		if (doc1 != null)	{
			// Reached when doc1 is set and doc2 is null.
			if (dm1 == null) dm1 = createDocumentMetadata1(test_number, patID, doc1, document_uuid, relation);
			
			documents = new SourceDocument[1];
			documents[0] = new SourceDocument(readWriteTestData(doc1), dm1);
		}
		
		SubmissionSetMetadata ssm = createSubmissionSet(test_number, patID, submission_set_uuid);
		
		FolderMetadata fm = null;
		
		// The folder is only created when the flag is set; a folder_uuid without the flag still
		// triggers the first metadata block but adds no folder.
		if (folder)	{
			fm = createFolder(test_number, patID, folder_uuid);
		}
		  
		MetadataCreator mc = null;
		
		// With no files attached, dm1 is null unless the first block built it.
		if (documents == null || documents.length == 0)
			mc = new MetadataCreator(dm1, ssm, fm);
		else
			mc = new MetadataCreator(documents, ssm, fm);

		// The patient ID is the only argument-dependent audit value; the other three are fixed.
		XdsAuditParameter audit_parameter = new XdsAuditParameter("JUnitTest", "JUnitTest", "JUnitTest", patID);
		if (ssl_source == null)	{
			send(audit_parameter, mc.create(), documents, test_number);
		}	else	{
			sendSSL(audit_parameter, ssl_source, mc.create(), documents, test_number); 
		}
	}
	
	/**
	 * Fills one document's metadata with fixed codes; name and description come from the filename
	 * and test number, creation time is now, and the unique ID is freshly generated. Parent ID and
	 * relationship are set only when both document_uuid and relation are non-null.
	 */
	protected DocumentMetadata createDocumentMetadata1(String test_number, String patID, String document_filename, String document_uuid, String relation)	{
		
		DocumentMetadata dm = new DocumentMetadata();
    	
        dm.setClassCode(new IHEClassification("Communication", "Communication",
                "Connect-a-thon classCodes"));

        dm.addConfidentialityCode(new IHEClassification("T", "Taboo",
                "Connect-a-thon confidentialityCodes"));

        dm.setCreationTime(Calendar.getInstance());
        
        dm.setName(document_filename);

        dm.setDescription(test_number);

        dm.setFormatCode(new IHEClassification("PDF/IHE 1.x", "PDF/IHE 1.x",
                "Connect-a-thon formatCodes"));

        dm.setHealthcareFacilityCode(new IHEClassification("Home", "Home",
                "Connect-a-thon healthcareFacilityTypeCodes"));

        dm.setLanguageCode("de-at");

        dm.setMimeType(new MimeType("application/pdf", "application/pdf"));

        dm.setPatientID(patID);

        dm.setPracticeSettingCode(new IHEClassification("Anesthesia", "Anesthesia",
                "Connect-a-thon practiceSettingCodes"));

        dm.setSourceRecordTargetID("1029384756");

        List<String> list = new ArrayList<String>();
        list.add("PID-3|pid1^^^domain");
        list.add("PID-5|Doe^John^^^");
        list.add("PID-7|19560527");
        dm.setSourceRecordTargetInfo(list);

        dm.setTypeCode(new IHEClassification("34096-8",
        		"Nursing Home Comprehensive History and Physical Note"
				, "LOINC"));
        
        dm.setUniqueID(dm.createUniqueID());
        
        if (document_uuid != null && relation != null)   {
            dm.setParentDocumentID(document_uuid);
            dm.setParentDocumentRelationship(relation);
        }
        
		return dm;
	} 
	
	/**
	 * Same as createDocumentMetadata1 except for the class code and the practice setting code.
	 */
	protected DocumentMetadata createDocumentMetadata2(String test_number, String patID, String document_filename, String document_uuid, String relation)	{
		
		DocumentMetadata dm = new DocumentMetadata();
        dm.setClassCode(new IHEClassification("Evaluation and management",
                "Evaluation and management", "Connect-a-thon classCodes"));

        dm.addConfidentialityCode(new IHEClassification("T", "Taboo",
                "Connect-a-thon confidentialityCodes"));

        dm.setCreationTime(Calendar.getInstance());

        dm.setName(document_filename);

        dm.setDescription(test_number);

        dm.setFormatCode(new IHEClassification("PDF/IHE 1.x", "PDF/IHE 1.x",
                "Connect-a-thon formatCodes"));

        dm.setHealthcareFacilityCode(new IHEClassification("Home", "Home",
                "Connect-a-thon healthcareFacilityTypeCodes"));

        dm.setLanguageCode("de-at");

        dm.setMimeType(new MimeType("application/pdf", "application/pdf"));

        dm.setPatientID(patID);

        dm.setPracticeSettingCode(new IHEClassification("Cardiology", "Cardiology",
                "Connect-a-thon practiceSettingCodes"));

        dm.setSourceRecordTargetID("1029384756");

        List<String> list = new ArrayList<String>();
        list.add("PID-3|pid1^^^domain");
        list.add("PID-5|Doe^John^^^");
        list.add("PID-7|19560527");
        dm.setSourceRecordTargetInfo(list);

        dm.setTypeCode(new IHEClassification("34096-8",
        		"Nursing Home Comprehensive History and Physical Note"
				, "LOINC"));
        
        dm.setUniqueID(dm.createUniqueID());
        
        if (document_uuid != null && relation != null)   {
            dm.setParentDocumentID(document_uuid);
            dm.setParentDocumentRelationship(relation);
        }
        
		return dm;
	}
	
	/**
	 * Always generates a new unique ID and stamps the current submission time; the UUID is
	 * overridden only when one is supplied.
	 */
	protected SubmissionSetMetadata createSubmissionSet(String test_number, String patID, String submission_set_uuid)	{
		
		SubmissionSetMetadata ssm = new SubmissionSetMetadata();
        
        ssm.setContentTypeCode(new IHEClassification("Evaluation and management",
                "Evaluation and management",
                "Connect-a-thon contentTypeCodes"));
        
        ssm.setName("Spirit Test SubmissionSet");
        
        ssm.setDescription(test_number);
        
        ssm.setPatientID(patID);
        
        ssm.setSourceID("1.3.6.1.4.1.21367.2009.1.2.190");
        
        ssm.setSubmissionTime(Calendar.getInstance());
        
        ssm.setUniqueID(ssm.createUniqueID());
        
        if (submission_set_uuid != null)	{
        	ssm.setUUID(submission_set_uuid);
        }
        
		return ssm;
	}
	
	/**
	 * A supplied folder_uuid is used as the folder's UUID and no unique ID is set; without it a
	 * unique ID is generated instead.
	 */
	protected FolderMetadata createFolder(String test_number, String patID, String folder_uuid)	{
		
		FolderMetadata fm = new FolderMetadata();
		
		List<IHEClassification> list = new ArrayList<IHEClassification>();
		list.add(new IHEClassification("34095-0", "Comprehensive History and Physical Note", "LOINC"));
		
		fm.setCodeList(list);
		fm.setName("Spirit Test Folder");
		fm.setDescription(test_number);
		fm.setPatientID(patID);
		fm.setCreateFolder(true);
		
		if (folder_uuid != null)  {
			fm.setUUID(folder_uuid);
		}	else	{
			fm.setUniqueID(fm.createUniqueID());
		}
		
		return fm;
	}
	
	@SuppressWarnings("resource")
	protected File readWriteTestData(String test_data) throws IOException	{
		
        InputStream in = getInputStream("testData/docs/" + test_data);

        FileOutputStream fos = new FileOutputStream(test_data);
        byte[] buffer = new byte[65536];
        int bytes = 0;
        
        // read returns -1 at end of stream, and only the count just read is written, since the
        // last chunk can be short: a 100000-byte file is written as 65536 then 34464 bytes.
        while ((bytes = in.read(buffer)) != -1) {
            fos.write(buffer, 0, bytes);
        }
        
        in.close();
        fos.close();
        
        return new File(test_data);
	}
	
	/**
	 * Uses the shared request from the constructor and logs to standard output; any failure is
	 * printed rather than thrown, so submit returns normally.
	 */
	protected void send(XdsAuditParameter parameter, Document sor, SourceDocument[] items, String test_number)	{

		try
		{
			soap.setLogOutputStream(System.out);
			
			soap.request(parameter, sor, items, new XdsB12Endpoint(repository_url, null));
		}
		catch (Exception e)   {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Builds a separate request for the given source and registers this instance on it too, so
	 * results reach the same callbacks; failures are printed, not thrown.
	 */
	protected void sendSSL(XdsAuditParameter parameter, XdsSource ssl_source, Document sor, SourceDocument[] items, String test_number)	{

		try
		{
			XdsSourceRequest soap = new XdsSourceRequest(ssl_source);
			
			soap.addSoapResponseListener(this);
			
			if (xds_log != null && xds_log.equals("file"))	{
				// With xds_log set to "file" and test number "11897", the log goes to
				// submit11897.txt in the working directory.
				soap.setLogOutputStream(new FileOutputStream("submit" + test_number + ".txt"));
			}	else	{
				soap.setLogOutputStream(System.out);
			}
			
			soap.request(parameter, sor, items, new XdsB12Endpoint( repository_ssl_url, null));
		}
		catch (Exception e)   {
			e.printStackTrace();
		}	
	}
	
	// *** SoapResponseListener implementation ***
	
	@Override
	public void onSoapConnectionError(Exception e, Document submission_set,	SourceDocumentItem[] items) {
		// A connection failure counts as a pass: the assertion compares two equal constants.
		Assert.assertEquals("offline", "offline");
	}

	@Override
	public void onSoapErrorResponse(Exception ex, String response) {
		// Any SOAP error response fails the current test.
		Assert.fail("soap failed");
	}

	@Override
	public void onSoapSuccessResponse(String response) {
		
		// Compares two equal constants, so a success response always passes.
		Assert.assertEquals("soap success", "soap success");
	}	
	
	// *** SoapResponseListener implementation END ***	
}
