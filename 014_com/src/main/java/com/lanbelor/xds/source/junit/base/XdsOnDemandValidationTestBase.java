/*
 * Builds the same on-demand metadata Document that XdsOnDemandTestBase.submit builds, but returns
 * it instead of sending it, so tests can inspect the generated metadata. It reuses the inherited
 * document, submission set and folder factories. It still copies the named test files into the
 * working directory while assembling the document items.
 */
package com.lanbelor.xds.source.junit.base;

import com.lanbelor.configuration.xds.dataobjects.XdsSource;
import com.lanbelor.xds.metadata.DocumentMetadataIntegrated;
import com.lanbelor.xds.metadata.FolderMetadata;
import com.lanbelor.xds.metadata.SourceDocument;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;
import com.lanbelor.xds.source.io.SoapResponseListener;
import com.lanbelor.xds.source.metadata.MetadataOnDemandCreator;
import com.lanbelor.xds.source.metadata.validation.exception.DependingValuesException;
import com.lanbelor.xds.source.metadata.validation.exception.EmptyFieldException;
import com.lanbelor.xds.source.metadata.validation.exception.MetadataCreationException;
import com.lanbelor.xds.source.metadata.validation.exception.WrongFormatException;

import java.io.IOException;

import org.w3c.dom.Document;

public class XdsOnDemandValidationTestBase extends XdsOnDemandTestBase implements SoapResponseListener
{
    protected Document buildMetadata(String test_number, String patID, String doc1, String doc2, String document_uuid, String relation, String submission_set_uuid, boolean folder, String folder_uuid) throws IOException, MetadataCreationException, EmptyFieldException, WrongFormatException, DependingValuesException
    {
        // Delegates to the full overload with a null SSL source.
        return buildMetadata(test_number, patID, doc1, doc2, document_uuid, relation, submission_set_uuid, folder, folder_uuid, null);
    }
    
    
    /**
     * Follows submit's steps up to metadata generation. With both a document UUID and a folder
     * UUID, both metadata objects get cleared patient IDs and the parent ID; otherwise they are
     * built only as the documents need them.
     */
    protected Document buildMetadata(String test_number, String patID, String doc1, String doc2, String document_uuid, String relation, String submission_set_uuid, boolean folder, String folder_uuid, XdsSource ssl_source) throws IOException, MetadataCreationException, EmptyFieldException, WrongFormatException, DependingValuesException
    {
        DocumentMetadataIntegrated dm1 = null;
        DocumentMetadataIntegrated dm2 = null;
        
        if (document_uuid != null && folder_uuid != null)
        {
            dm1 = createDocumentMetadata1(test_number, patID, doc1, document_uuid, relation);
            dm2 = createDocumentMetadata2(test_number, patID, doc2, document_uuid, relation);
            
            dm1.setPatientID(null);
            dm2.setPatientID(null);
            
            dm1.setParentDocumentID(document_uuid);
            dm2.setParentDocumentID(document_uuid);
        }
        
        SourceDocument[] documents = null;
        
        // doc2 counts only when doc1 is also given, and each branch copies the named files from
        // the test resources into the working directory.
        if (doc1 != null && doc2 != null) 
        {
            if (dm1 == null) dm1 = createDocumentMetadata1(test_number, patID, doc1, document_uuid, relation);
            if (dm2 == null) dm2 = createDocumentMetadata2(test_number, patID, doc2, document_uuid, relation);
            documents = new SourceDocument[2];
            documents[0] = new SourceDocument(readWriteTestData(doc1), dm1);
            documents[1] = new SourceDocument(readWriteTestData(doc2), dm2);
        }
        else if (doc1 != null) 
        {
            if (dm1 == null) dm1 = createDocumentMetadata1(test_number, patID, doc1, document_uuid, relation);
            documents = new SourceDocument[1];
            documents[0] = new SourceDocument(readWriteTestData(doc1), dm1);
        }
        
        SubmissionSetMetadata ssm = createSubmissionSet(test_number, patID, submission_set_uuid);
        
        FolderMetadata        fm = null;
        // fm stays null unless folder is true; folder_uuid, when given, becomes the folder's
        // unique ID.
        if (folder) fm = createFolder(test_number, patID, folder_uuid);
        
        // With both UUIDs given, dm1 keeps the cleared patient ID and the parent link set above.
        MetadataOnDemandCreator mc = new MetadataOnDemandCreator(dm1, ssm, fm);
        
        // The returned Document carries dm1, the submission set and any folder; dm2 is not part of
        // it.
        return mc.create();
    }

}
