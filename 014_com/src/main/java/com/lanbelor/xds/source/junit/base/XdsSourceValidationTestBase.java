/*
 * Builds the same submission metadata as XdsSourceTestBase.submit and returns the resulting DOM
 * document instead of sending it, so tests can inspect or validate metadata without a repository.
 * It reuses the inherited builders createDocumentMetadata1/2, createSubmissionSet and
 * createFolder, and readWriteTestData still copies each named test document into a file in the
 * working directory. The nine-argument overload only forwards to the ten-argument one with a null
 * SSL source.
 */
package com.lanbelor.xds.source.junit.base;

import com.lanbelor.configuration.xds.dataobjects.XdsSource;
import com.lanbelor.xds.metadata.DocumentMetadata;
import com.lanbelor.xds.metadata.FolderMetadata;
import com.lanbelor.xds.metadata.SourceDocument;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;
import com.lanbelor.xds.source.io.SoapResponseListener;
import com.lanbelor.xds.source.metadata.MetadataCreator;
import com.lanbelor.xds.source.metadata.validation.exception.DependingValuesException;
import com.lanbelor.xds.source.metadata.validation.exception.EmptyFieldException;
import com.lanbelor.xds.source.metadata.validation.exception.MetadataCreationException;
import com.lanbelor.xds.source.metadata.validation.exception.WrongFormatException;

import java.io.IOException;

import org.w3c.dom.Document;

/**
 * Used instead of XdsSourceTestBase in cases, when the SubmissionSet will be built
 * but no Web-Communication will occur.
 */
public class XdsSourceValidationTestBase extends XdsSourceTestBase implements SoapResponseListener {

  protected Document buildMetadata(String test_number, String patID, String doc1,
                                   String doc2, String document_uuid,
                                   String relation, String submission_set_uuid,
                                   boolean folder, String folder_uuid) throws IOException,
                                                   MetadataCreationException,
                                                   EmptyFieldException,
                                                   WrongFormatException,
                                                   DependingValuesException {
    return buildMetadata(test_number, patID, doc1, doc2, document_uuid,
            relation, submission_set_uuid, folder, folder_uuid, null);
  }
  
  protected Document buildMetadata(String test_number, String patID, String doc1,
                                   String doc2, String document_uuid,
                                   String relation, String submission_set_uuid,
                                   boolean folder, String folder_uuid,
                                   XdsSource ssl_source) throws IOException,
                                                   MetadataCreationException,
                                                   EmptyFieldException,
                                                   WrongFormatException,
                                                   DependingValuesException {    
    // Make the DocumentMetadata
    DocumentMetadata dm1 = null;
    DocumentMetadata dm2 = null;
    // With both a parent document ID and a folder ID, the metadata is built up front with patient
    // IDs cleared, and the parent link is set even when relation is null, which the builders alone
    // would skip.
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
    // The dm1 == null and dm2 == null checks keep the metadata from the block above, so its
    // cleared patient IDs survive; for example, doc1 "a.pdf" with a null doc2 yields a one-element
    // array.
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
    
    // Create the SubmissionSet
    SubmissionSetMetadata ssm = createSubmissionSet(test_number, patID, submission_set_uuid);
    
    // Create the Folder
    FolderMetadata fm = null;
    // A null folder_uuid makes createFolder generate a fresh unique ID, while a given one is
    // reused as the folder ID.
    if(folder) {
      fm = createFolder(test_number, patID, folder_uuid);
    }
    
    // Create MetadataCreator
    MetadataCreator mc = null;
    // Unlike submit, there is no fallback to dm1 alone: when doc1 is null, documents stays null
    // and is handed to MetadataCreator unchanged.
    mc = new MetadataCreator(documents, ssm, fm);
        
    // No exception is caught here, so the declared IO and metadata exceptions reach the calling
    // test.
    return mc.create();
  }

}
