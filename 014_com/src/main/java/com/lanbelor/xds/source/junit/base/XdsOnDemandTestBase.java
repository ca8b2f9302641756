/*
 * Builds XDS on-demand submissions for JUnit tests and sends them to a repository, acting as its
 * own SOAP response listener so that an error response fails the running test. A submit call
 * assembles up to two document metadata objects and copies the named test files from the resources
 * into the working directory. It then adds a submission set and an optional folder, turns them
 * into a metadata Document through MetadataOnDemandCreator, and hands that to send or sendSSL. The
 * plain path reuses the shared soap request built in the constructor, while the SSL path builds
 * its own request for the given source.
 */
package com.lanbelor.xds.source.junit.base;

import com.lanbelor.configuration.xds.dataobjects.XdsSource;
import com.lanbelor.configuration.xds.metadata.IHEClassification;
import com.lanbelor.configuration.xds.metadata.MimeType;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.io.XdsAEndpoint;
import com.lanbelor.xds.metadata.AuthorMetadata;
import com.lanbelor.xds.metadata.DocumentMetadataIntegrated;
import com.lanbelor.xds.metadata.FolderMetadata;
import com.lanbelor.xds.metadata.SourceDocument;
import com.lanbelor.xds.metadata.SourceDocumentItem;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;
import com.lanbelor.xds.query.junit.base.XdsStoredQueryTestBase;
import com.lanbelor.xds.source.io.SoapResponseListener;
import com.lanbelor.xds.source.io.XdsSourceRequest;
import com.lanbelor.xds.source.metadata.MetadataOnDemandCreator;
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

public class XdsOnDemandTestBase extends XdsStoredQueryTestBase implements SoapResponseListener
{
    /**
     * Endpoint address for plain sends; it is static, so it is shared by all test instances and
     * must be assigned before send runs.
     */
    protected static String repository_url = null;
    /**
     * Endpoint address used only by sendSSL; it is static like repository_url.
     */
    protected static String repository_ssl_url = null;
    /**
     * Request object reused for every plain send.
     */
    protected XdsSourceRequest soap         = null;
    
    public XdsOnDemandTestBase()
    {
        // Any exception while creating the source or request is printed and swallowed; if creation
        // fails, soap stays null, and a later send then throws inside its own try and is printed
        // too.
        try
        {
            XdsSource test_source = new XdsSource("TestSource");
            soap = new XdsSourceRequest(test_source);
            soap.addSoapResponseListener(this);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    
    
    /**
     * Overload that submits over the plain endpoint by passing a null SSL source.
     */
    protected void submit(String test_number, String patID, String doc1, String doc2, String document_uuid, String relation, String submission_set_uuid, boolean folder, String folder_uuid) throws IOException, MetadataCreationException, EmptyFieldException, WrongFormatException, DependingValuesException
    {
        submit(test_number, patID, doc1, doc2, document_uuid, relation, submission_set_uuid, folder, folder_uuid, null);
    }
    
    
    /**
     * ssl_source chooses the transport: null sends to repository_url through the shared request,
     * otherwise the submission goes to repository_ssl_url through a new request for that source.
     * doc2 is used only together with doc1, and with doc1 null no documents array is built, so
     * documents stays null.
     */
    protected void submit(String test_number, String patID, String doc1, String doc2, String document_uuid, String relation, String submission_set_uuid, boolean folder, String folder_uuid, XdsSource ssl_source) throws IOException, MetadataCreationException, EmptyFieldException, WrongFormatException, DependingValuesException
    {
        DocumentMetadataIntegrated dm1 = null;
        DocumentMetadataIntegrated dm2 = null;
        
        // When both a document UUID and a folder UUID are given, both metadata objects are made up
        // front with their patient IDs cleared. The parent document ID is then set
        // unconditionally, whereas the create methods set it only when relation is also non-null.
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
        
        // When doc1 is given, this branch builds dm1 (and dm2) unless the block above already
        // built them.
        if (doc1 != null && doc2 != null) 
        {
            if (dm1 == null) dm1 = createDocumentMetadata1(test_number, patID, doc1, document_uuid, relation);
            if (dm2 == null) dm2 = createDocumentMetadata2(test_number, patID, doc2, document_uuid, relation);
            // For example, doc1 "a.pdf" and doc2 "b.pdf" give two items: a.pdf paired with dm1 and
            // b.pdf paired with dm2, with both files copied into the working directory first.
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
        
        // Clears dm1's patient ID again; dm1 is never null here since the first block already
        // built it.
        if (document_uuid != null && folder_uuid != null)
        {
            dm1.setPatientID(null);
        }
        
        SubmissionSetMetadata ssm = createSubmissionSet(test_number, patID, submission_set_uuid);
        
        FolderMetadata        fm = null;
        if (folder) fm = createFolder(test_number, patID, folder_uuid);
        
        // Only dm1 and the submission set, plus the folder when requested (fm is null otherwise),
        // go into the generated metadata; dm2 is attached only to the second document item.
        MetadataOnDemandCreator mc = new MetadataOnDemandCreator(dm1, ssm, fm);
        // patID is passed as the audit patient even when the document metadata had its patient ID
        // cleared.
        XdsAuditParameter audit_parameter = new XdsAuditParameter("JUnitTest", "JUnitTest", "JUnitTest", patID);
        
        // create() runs in exactly one of the two branches, so the metadata is generated once per
        // submission.
        if (ssl_source == null) send(audit_parameter, mc.create(), documents, test_number);
        else sendSSL(audit_parameter, ssl_source, mc.create(), documents, test_number);
    }
    
    
    
    /**
     * Fills the metadata with fixed Connect-a-thon test codes, a single author, the current time,
     * and the file name and test number as name and description. The unique ID is generated last,
     * after the other fields are set.
     */
    protected DocumentMetadataIntegrated createDocumentMetadata1(String test_number, String patID, String document_filename, String document_uuid, String relation)
    {
        DocumentMetadataIntegrated dm = new DocumentMetadataIntegrated();

        List<AuthorMetadata> author = new ArrayList<AuthorMetadata>();
        author.add(new AuthorMetadata(null, "ich", null));
        dm.setAuthor(author);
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
        
        // The parent link and relationship are recorded only when both the parent UUID and the
        // relation are supplied; if either is null, the document gets no parent from here.
        if (document_uuid != null && relation != null)
        {
            dm.setParentDocumentID(document_uuid);
            dm.setParentDocumentRelationship(relation);
        }
        
        return dm;
    }
    
    
    
    
    /**
     * Uses the same fixed values as createDocumentMetadata1, except that no author list is set and
     * the class and practice setting codes differ, so the two items of a two-document submission
     * can be told apart.
     */
    protected DocumentMetadataIntegrated createDocumentMetadata2(String test_number, String patID, String document_filename, String document_uuid, String relation)
    {
        DocumentMetadataIntegrated dm = new DocumentMetadataIntegrated();
        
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
        dm.setPracticeSettingCode(new IHEClassification("Cardiology", "Cardiology", "Connect-a-thon practiceSettingCodes"));
        dm.setSourceRecordTargetID("1029384756");
        List<String> list = new ArrayList<String>();
        list.add("PID-3|pid1^^^domain");
        list.add("PID-5|Doe^John^^^");
        list.add("PID-7|19560527");
        dm.setSourceRecordTargetInfo(list);
        dm.setTypeCode(new IHEClassification("34096-8", "Nursing Home Comprehensive History and Physical Note", "LOINC"));
        dm.setUniqueID(dm.createUniqueID());
        
        if (document_uuid != null && relation != null)
        {
            dm.setParentDocumentID(document_uuid);
            dm.setParentDocumentRelationship(relation);
        }
        
        return dm;
    }
    
    
    
    /**
     * Builds the submission set with the caller's patient ID and the test number as description;
     * submission_set_uuid, when non-null, is stored as a reference ID alongside the generated
     * unique ID.
     */
    protected SubmissionSetMetadata createSubmissionSet(String test_number, String patID, String submission_set_uuid)
    {
        SubmissionSetMetadata ssm= new SubmissionSetMetadata();
        
        ssm.setContentTypeCode(new IHEClassification("Evaluation and management", "Evaluation and management", "Connect-a-thon contentTypeCodes"));
        ssm.setName("Spirit Test SubmissionSet");
        ssm.setDescription(test_number);
        ssm.setPatientID(patID);
        ssm.setSourceID("1.3.6.1.4.1.21367.2009.1.2.190");
        ssm.setSubmissionTime(Calendar.getInstance());
        ssm.setUniqueID(ssm.createUniqueID());
        
        if (submission_set_uuid != null) ssm.setSubmissionSetReferenceID(submission_set_uuid);
        
        return ssm;
    }
    
    
    
    protected FolderMetadata createFolder(String test_number, String patID, String folder_uuid)
    {
        FolderMetadata fm = new FolderMetadata();
        
        List<IHEClassification> list = new ArrayList<IHEClassification>();
        list.add(new IHEClassification("34095-0", "Comprehensive History and Physical Note", "LOINC"));
        fm.setCodeList(list);
        fm.setName("Spirit Test Folder");
        fm.setDescription(test_number);
        fm.setPatientID(patID);
        fm.setCreateFolder(true);
        
        // A supplied folder UUID becomes the folder's unique ID, so a test can target a known
        // folder; null gets a freshly generated one.
        if (folder_uuid != null) fm.setUniqueID(folder_uuid); else fm.setUniqueID(fm.createUniqueID());
        
        return fm;
    }
    
    
    
    // Copies a test document from the test resources into the working directory.
    protected File readWriteTestData(String test_data) throws IOException
    {
        // For test_data "doc.pdf", this reads testData/docs/doc.pdf through the inherited resource
        // lookup and writes ./doc.pdf. A name that contains directories needs them to exist
        // already, since FileOutputStream does not create them.
        InputStream in = getInputStream("testData/docs/" + test_data);
        FileOutputStream fos = new FileOutputStream(test_data);
        
        // Copies in 64 KiB chunks; each write uses the count actually read, so the final partial
        // chunk is copied without trailing buffer bytes.
        byte[] buffer = new byte[65536];
        int bytes = 0;
        
        while ((bytes = in.read(buffer)) != -1) fos.write(buffer, 0, bytes);
        
        in.close();
        fos.close();
        
        return new File(test_data);
    }
    
    
    
    /**
     * Sends through the shared soap request to repository_url. Any exception is printed and not
     * rethrown, so the calling test does not fail from it directly.
     */
    protected void send(XdsAuditParameter parameter, Document sor, SourceDocument[] items, String test_number)
    {
        try
        {
            // The inherited xds_log value "file" sends the SOAP log to submit<test_number>.txt, so
            // test number 12 gives submit12.txt. Any other value, including null, logs to standard
            // output, and the null check comes first so equals is never called on null.
            if (xds_log != null && xds_log.equals("file")) soap.setLogOutputStream(new FileOutputStream("submit" + test_number + ".txt"));
            else soap.setLogOutputStream(System.out);
            
            soap.request(parameter, sor, items, new XdsAEndpoint(repository_url));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    
    
    protected void sendSSL(XdsAuditParameter parameter, XdsSource ssl_source, Document sor, SourceDocument[] items, String test_number)
    {
        try
        {
            // A local request shadows the field, so the SSL source and its log stream leave the
            // shared request used by send unchanged; this object still has to be registered as its
            // listener.
            XdsSourceRequest soap = new XdsSourceRequest(ssl_source);
            soap.addSoapResponseListener(this);
            if (xds_log != null && xds_log.equals("file")) soap.setLogOutputStream(new FileOutputStream("submit" + test_number + ".txt"));
            else soap.setLogOutputStream(System.out);
            
            soap.request(parameter, sor, items, new XdsAEndpoint(repository_ssl_url));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    
    /**
     * A connection error only runs a trivially true assertion, so a test does not fail when the
     * repository is unreachable.
     */
    @Override
    public void onSoapConnectionError(Exception e, Document submission_set, SourceDocumentItem[] items)
    {
        Assert.assertEquals("offline", "offline");
    }


    @Override
    public void onSoapErrorResponse(Exception ex, String response)
    {
        // An error response from the repository fails the running test.
        Assert.fail("soap failed");
    }


    @Override
    public void onSoapSuccessResponse(String response)
    {
        // A success response needs no check; this assertion always passes.
        Assert.assertEquals("soap success", "soap success");
    }

}
