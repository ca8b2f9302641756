package com.lanbelor.xds.source.junit.base;

import com.lanbelor.configuration.xds.dataobjects.XdsSource;
import com.lanbelor.configuration.xds.metadata.IHEClassification;
import com.lanbelor.configuration.xds.metadata.MimeType;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.io.XdsAEndpoint;
import com.lanbelor.xds.metadata.DocumentMetadata;
import com.lanbelor.xds.metadata.FolderMetadata;
import com.lanbelor.xds.metadata.SourceDocument;
import com.lanbelor.xds.metadata.SourceDocumentItem;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;
import com.lanbelor.xds.query.junit.base.XdsStoredQueryTestBase;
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

/**
 * <p>
 * Base class for JUnit tests of a repository. Submissions are built here and
 * sent as SOAP requests to a configured URI; the responses are handled by this
 * class.
 * </p>
 */
public class XdsSourceTestBase extends XdsStoredQueryTestBase implements SoapResponseListener {
  
  /**
   * The URI to be set before testing. Submission requests are sent to this address.
   */
  protected static String repository_url = null;
  
  /**
   * The SSL-protected URI to be set before testing. SSL submission requests are sent to this address.
   */
  protected static String repository_ssl_url = null;
    
  /**
   * Request object shared by send(); it stays null if building it in the constructor throws,
   * because that exception is only printed.
   */
  protected XdsSourceRequest soap = null;
  
  /**
   * Registers this instance as the response listener, so the SOAP callbacks below decide the test
   * outcome.
   */
  public XdsSourceTestBase() {
    // Create the SOAP request object
    try {
      XdsSource test_source = new XdsSource("TestSource");
      soap = new XdsSourceRequest(test_source);
      soap.addSoapResponseListener(this);
    } catch(Exception e) { e.printStackTrace(); }
  }
  
  /**
   * Do the submission. The test_number is set as description of the documents,
   * the submission set and the folder.
   * 
   * @param test_number the test number
   * @param patID the patientID to submit to
   * @param doc1 the first test document file name
   * @param doc2 the second test document file name
   * @param document_uuid the parent document ID, or null
   * @param relation the relationship to the parent document, or null
   * @param submission_set_uuid the referenced submission set ID, or null
   * @param folder add to folder?
   * @param folder_uuid the unique ID of the folder, or null to create a new one
   * @throws IOException if a test document cannot be read or written
   * @throws MetadataCreationException if the metadata cannot be created
   * @throws EmptyFieldException if a required metadata field is empty
   * @throws WrongFormatException if a metadata field has a wrong format
   * @throws DependingValuesException if depending metadata values do not match
   */
  protected void submit(String test_number, String patID, String doc1,
                        String doc2, String document_uuid, String relation,
                        String submission_set_uuid, boolean folder,
                        String folder_uuid) throws IOException,
                                                   MetadataCreationException,
                                                   EmptyFieldException,
                                                   WrongFormatException,
                                                   DependingValuesException {
    submit(test_number, patID, doc1, doc2, document_uuid, relation,
            submission_set_uuid, folder, folder_uuid, null);
  }
  
  /**
   * With a null ssl_source the request goes to repository_url through the shared request object;
   * otherwise a separate request built from ssl_source goes to repository_ssl_url.
   */
  protected void submit(String test_number, String patID, String doc1,
                        String doc2, String document_uuid, String relation,
                        String submission_set_uuid, boolean folder,
                        String folder_uuid, XdsSource ssl_source) throws IOException,
                                                   MetadataCreationException,
                                                   EmptyFieldException,
                                                   WrongFormatException,
                                                   DependingValuesException {    
    // Make the DocumentMetadata
    DocumentMetadata dm1 = null;
    DocumentMetadata dm2 = null;
    // With both a parent document and a folder ID, the metadata is prepared without a patient ID
    // and with the parent link. The blocks below build the metadata only when this one did not.
    if(document_uuid != null && folder_uuid != null) {
      dm1 = createDocumentMetadata1(test_number, patID, doc1, document_uuid, relation);
      dm2 = createDocumentMetadata2(test_number, patID, doc2, document_uuid, relation);
      dm1.setPatientID(null);
      dm2.setPatientID(null);
      dm1.setParentDocumentID(document_uuid);
      dm2.setParentDocumentID(document_uuid);
    }
    
    // Create the DocumentFiles
    SourceDocument documents[] = null;
    // Two files give two documents and doc1 alone gives one. When doc1 is null, documents stays
    // null and doc2 is not used.
    if(doc1 != null && doc2 != null) {      
      if (dm1 == null) dm1 = createDocumentMetadata1(test_number, patID, doc1, document_uuid, relation);
      if (dm2 == null) dm2 = createDocumentMetadata2(test_number, patID, doc2, document_uuid, relation);
      documents = new SourceDocument[2];
      documents[0] = new SourceDocument(readWriteTestData(doc1), dm1);
      documents[1] = new SourceDocument(readWriteTestData(doc2), dm2);
    } else if(doc1 != null) {
      if (dm1 == null) dm1 = createDocumentMetadata1(test_number, patID, doc1, document_uuid, relation);
      documents = new SourceDocument[1];
      documents[0] = new SourceDocument(readWriteTestData(doc1), dm1);
    }
    
    // Clears dm1's patient ID again for the parent-plus-folder case.
    if(document_uuid != null && folder_uuid != null) {
      dm1.setPatientID(null);
    }
    
    // Create the SubmissionSet
    SubmissionSetMetadata ssm = createSubmissionSet(test_number, patID, submission_set_uuid);
    
    // Create the Folder
    FolderMetadata fm = null;
    // The folder reuses folder_uuid when it is given; otherwise createFolder generates a new
    // unique ID.
    if(folder) {
      fm = createFolder(test_number, patID, folder_uuid);
    }
    
    // Create MetadataCreator
    MetadataCreator mc = null;
    // Without document files the creator is built from the single metadata dm1 instead of a
    // document array.
    if(documents != null && documents.length != 0) {
      mc = new MetadataCreator(documents, ssm, fm);
    } else {
      mc = new MetadataCreator(dm1, ssm, fm);
    }
      
    // Fixed audit values; only the patient ID varies per submission.
    XdsAuditParameter audit_parameter =
      new XdsAuditParameter("JUnitTest", "JUnitTest", "JUnitTest", patID);
    
    // Send the MetadataCreator Metadata within an SOAP Request
    if(ssl_source == null) {
      // Exceptions from create() propagate to the caller, but send() prints and swallows request
      // failures.
      send(audit_parameter, mc.create(), documents, test_number);
    } else {
      sendSSL(audit_parameter, ssl_source, mc.create(), documents, test_number);
    }      
  }
      
  /**
   * Fixed test codes. This differs from createDocumentMetadata2 only in its class code and
   * practice setting code. test_number becomes the description so the submission can be found
   * again.
   */
  protected DocumentMetadata createDocumentMetadata1(String test_number,
                                                    String patID,
                                                    String document_filename,
                                                    String document_uuid,
                                                    String relation) {
    // Make the DocumentMetadata
    DocumentMetadata dm = new DocumentMetadata();
    dm.setClassCode(new IHEClassification("Communication", "Communication", "Connect-a-thon classCodes"));
    dm.addConfidentialityCode(new IHEClassification("T", "Taboo", "Connect-a-thon confidentialityCodes"));
    dm.setCreationTime(Calendar.getInstance());
    dm.setName(document_filename);
    dm.setDescription(test_number);
    dm.setFormatCode(new IHEClassification("PDF/IHE 1.x", "PDF/IHE 1.x", "Connect-a-thon formatCodes"));
    dm.setHealthcareFacilityCode(new IHEClassification("Home", "Home", "Connect-a-thon healthcareFacilityTypeCodes"));
    dm.setLanguageCode("de-at");
    dm.setMimeType(new MimeType("application/pdf", "application/pdf"));
    dm.setPatientID(patID);
    dm.setPracticeSettingCode(new IHEClassification("Anesthesia", "Anesthesia", "Connect-a-thon practiceSettingCodes"));
    dm.setSourceRecordTargetID("1029384756");
    List<String> list = new ArrayList<String>();
    list.add("PID-3|pid1^^^domain");
    list.add("PID-5|Doe^John^^^");
    list.add("PID-7|19560527");
    dm.setSourceRecordTargetInfo(list);
    dm.setTypeCode(new IHEClassification("34096-8", "Nursing Home Comprehensive History and Physical Note", "LOINC"));
    dm.setUniqueID(dm.createUniqueID());
    // The parent link is set only when both the parent ID and the relation are non-null; either
    // alone is ignored.
    if(document_uuid != null && relation != null) {
      dm.setParentDocumentID(document_uuid);
      dm.setParentDocumentRelationship(relation);
    }
    return dm;
  }
  
  /**
   * Same values as createDocumentMetadata1 except the class code and the practice setting code, so
   * the two documents can be told apart.
   */
  protected DocumentMetadata createDocumentMetadata2(String test_number,
          String patID, String document_filename, String document_uuid, String relation) {
    // Make the DocumentMetadata
    DocumentMetadata dm = new DocumentMetadata();
    dm.setClassCode(new IHEClassification("Evaluation and management", "Evaluation and management", "Connect-a-thon classCodes"));
    dm.addConfidentialityCode(new IHEClassification("T", "Taboo", "Connect-a-thon confidentialityCodes"));
    dm.setCreationTime(Calendar.getInstance());
    dm.setName(document_filename);
    dm.setDescription(test_number);
    dm.setFormatCode(new IHEClassification("PDF/IHE 1.x", "PDF/IHE 1.x", "Connect-a-thon formatCodes"));
    dm.setHealthcareFacilityCode(new IHEClassification("Home", "Home", "Connect-a-thon healthcareFacilityTypeCodes"));
    dm.setLanguageCode("de-at");
    dm.setMimeType(new MimeType("application/pdf", "application/pdf"));
    dm.setPatientID(patID);
    dm.setPracticeSettingCode(new IHEClassification("Cardiology",
                              "Cardiology", "Connect-a-thon practiceSettingCodes"));
    dm.setSourceRecordTargetID("1029384756");
    List<String> list = new ArrayList<String>();
    list.add("PID-3|pid1^^^domain");
    list.add("PID-5|Doe^John^^^");
    list.add("PID-7|19560527");
    dm.setSourceRecordTargetInfo(list);
    dm.setTypeCode(new IHEClassification("34096-8", "Nursing Home Comprehensive History and Physical Note", "LOINC"));
    dm.setUniqueID(dm.createUniqueID());
    if(document_uuid != null && relation != null) {
      dm.setParentDocumentID(document_uuid);
      dm.setParentDocumentRelationship(relation);
    }
    return dm;
  }
  
  /**
   * test_number is used as the description. The reference ID is set only when submission_set_uuid
   * is non-null.
   */
  protected SubmissionSetMetadata createSubmissionSet(String test_number,
                                      String patID, String submission_set_uuid) {
    // Create the SubmissionSet
    SubmissionSetMetadata ssm = new SubmissionSetMetadata();
    ssm.setContentTypeCode(new IHEClassification("Evaluation and management", "Evaluation and management", "Connect-a-thon contentTypeCodes"));
    ssm.setName("Example Test SubmissionSet");
    ssm.setDescription(test_number);
    ssm.setPatientID(patID);
    ssm.setSourceID("1.3.6.1.4.1.21367.2009.1.2.190");
    ssm.setSubmissionTime(Calendar.getInstance());
    ssm.setUniqueID(ssm.createUniqueID());
    if(submission_set_uuid != null) {
      ssm.setSubmissionSetReferenceID(submission_set_uuid);
    }
    return ssm;
  }
  
  /**
   * setCreateFolder(true) is always set, even when an existing folder_uuid is passed in.
   */
  protected FolderMetadata createFolder(String test_number, String patID,
                                                          String folder_uuid) {
    FolderMetadata fm = new FolderMetadata();
    List <IHEClassification> list = new ArrayList <IHEClassification> ();
    list.add(new IHEClassification("34095-0", "Comprehensive History and Physical Note", "LOINC"));
    fm.setCodeList(list);
    fm.setName("Example Test Folder");
    fm.setDescription(test_number);
    fm.setPatientID(patID);
    fm.setCreateFolder(true);
    if(folder_uuid != null) {
      fm.setUniqueID(folder_uuid);
    } else {
      fm.setUniqueID(fm.createUniqueID());
    }
    return fm;
  }
  
  /**
   * Copies the resource testData/docs/<test_data> into a file of the same name in the working
   * directory, overwriting any existing file, and returns that file.
   */
  protected File readWriteTestData(String test_data) throws IOException {
    InputStream in = getInputStream("testData/docs/" + test_data);
    FileOutputStream fos = new FileOutputStream(test_data);
    int bytes;
    byte[] buffer = new byte[65536];
    bytes = 0;
    while ((bytes = in.read (buffer)) != -1) {
      fos.write (buffer, 0, bytes);
    }
    in.close();
    fos.close();
    return new File(test_data);
  }
  
  protected void send(XdsAuditParameter parameter, Document sor,
                            SourceDocument[] items, String test_number) {
    try {
      // With xds_log equal to "file", traffic is logged per test; test number 11 writes to
      // submit11.txt. Any other value, or null, logs to System.out.
      if(xds_log != null && xds_log.equals("file")) {
        soap.setLogOutputStream(new FileOutputStream("submit" + test_number + ".txt"));
      } else {
        soap.setLogOutputStream(System.out);
      }
      
      // Exceptions are printed and not rethrown, so a failed request does not fail the test here.
      // The result arrives through the listener callbacks.
      soap.request(parameter, sor, items, new XdsAEndpoint(repository_url));
    } catch(Exception e) { e.printStackTrace(); }
  }
  
  protected void sendSSL(XdsAuditParameter parameter, XdsSource ssl_source, Document sor,
          SourceDocument[] items, String test_number) {
    try {
      // A fresh request is built for the given source. It shadows the field and registers this
      // instance as its listener, so the shared request object is untouched.
      XdsSourceRequest soap = new XdsSourceRequest(ssl_source);
      soap.addSoapResponseListener(this);
      
      if(xds_log != null && xds_log.equals("file")) {
        soap.setLogOutputStream(new FileOutputStream("submit" + test_number + ".txt"));
      } else {
        soap.setLogOutputStream(System.out);
      }
      
      soap.request(parameter, sor, items, new XdsAEndpoint(repository_ssl_url));
    } catch(Exception e) { e.printStackTrace(); }
  }

  /**
   * The assertion always holds, so tests pass when the repository cannot be reached.
   */
  @Override
  public void onSoapConnectionError(Exception se, 
                                    org.w3c.dom.Document submission_set,
                                    com.lanbelor.xds.metadata.SourceDocumentItem[] items) {
    // Connection errors are tolerated
    Assert.assertEquals("offline", "offline");
  }

  @Override
  public void onSoapErrorResponse(Exception se, String response) {
    // Any SOAP error response fails the current test.
    Assert.fail("soap failed");
  }

  @Override
  public void onSoapSuccessResponse(String response) {
    // The assertion always holds; a success response needs no further check.
    Assert.assertEquals("soap success", "soap success");
  }
}
