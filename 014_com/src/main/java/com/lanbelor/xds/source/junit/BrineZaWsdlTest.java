/*
 * Runs XDS submission and stored-query scenarios against a live registry and repository, using the
 * inherited submit helper and getXdsQuery. Connection settings come from two places.
 * setUpBeforeClass reads URLs from junit.properties once. setUp then runs before every test and
 * overwrites the endpoint and the plain registry and repository URLs with a fixed host, so only
 * the SSL URLs keep their property values. Several tests assert counts of folders or documents
 * that earlier submissions must already have created, so they depend on the registry's existing
 * content and on test order, which JUnit 4 does not guarantee.
 */
package com.lanbelor.xds.source.junit;

import com.lanbelor.configuration.xds.dataobjects.XdsSource;
import com.lanbelor.xds.io.XdsB12Endpoint;
import com.lanbelor.xds.metadata.Identifier;
import com.lanbelor.xds.query.exception.SoapRequestException;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.metadata.FolderContent;
import com.lanbelor.xds.query.metadata.FolderItem;
import com.lanbelor.xds.query.stored.XdsStoredQuery;

import java.util.List;
import java.util.Properties;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Overrides three inherited members (setUp, addExistingDocumentToExistingFolder and
 * provideAndRegisterWithMutualTLS) and adds per-patient scenarios grouped by the patient IDs 1.1.1
 * to 4.1.1.
 */
public class BrineZaWsdlTest extends NistXdsSourceWsdlTest 
{
    
    @SuppressWarnings("static-access")
    @BeforeClass
    public static void setUpBeforeClass() throws Exception 
    {
        // Read properties for registry and repository
        Properties properties = readJUnitProperties("junit.properties");
        
        // Properties.getProperty returns null for a missing key. The plain URLs are replaced in
        // setUp anyway, but the SSL URLs read here are the ones the TLS test uses.
        repository_url = properties.getProperty("spirit.repository.b.url");
        
        repository_ssl_url = properties.getProperty("spirit.repository.b.ssl.url");
        registry_url = properties.getProperty("spirit.registry.b.url");
        registry_ssl_url = properties.getProperty("spirit.registry.b.ssl.url");
        
    }
    
   
    @Override
    @Before
    public void setUp()
    {
        // Because @Before runs after @BeforeClass, these fixed values win for every test until a
        // test replaces the endpoint itself, as provideAndRegisterWithMutualTLS does.
        endpoint = new XdsB12Endpoint("http://xds-host.example:8081/XDS3/repository", null);
        registry_url = "http://xds-host.example:8081/XDS3/registry";
        repository_url = "http://xds-host.example:8081/XDS3/repository";
    }

    @Override
    @Test
    public void addExistingDocumentToExistingFolder() throws SoapRequestException, Exception
    {
        // Replaces the inherited scenario with one that passes the true flag but no folder UUID in
        // the last position, unlike patient1SubmitOneDocumentToExistingFolder, which passes the
        // UUID of a found folder there.
        submit("11970", "1.1.1", "1.pdf", null, null, null, null, true, null);
    }
    
    @Test
    public void patient1SubmitOneDocument() throws SoapRequestException, Exception 
    {
        submit("patient1SubmitOneDocument", "1.1.1", "1.pdf", null, null, null, null, false, null);
    }
    
    @Test
    public void patient1SubmitTwoDocumentsToNewFolder() throws SoapRequestException, Exception 
    {
        submit("patient1SubmitTwoDocumentsToNewFolder", "1.1.1", "2.pdf", "3.pdf", null, null,  null, true, null);
    }
    
    @Test
    public void patient1SubmitOneDocumentToExistingFolder() throws Exception 
    {
        XdsStoredQuery query = getXdsQuery("1.1.1");
        // check that there is only one existing folder
        List<FolderItem> folders = query.getFoldersForPatient(createAuditParameter("1.1.1"), "1.1.1", null, null, Identifier.Status_All);
        // Requires exactly one folder for 1.1.1 in any status. Any earlier folder-creating
        // submission for this patient, including the ones in this class, changes whether this
        // holds.
        Assert.assertEquals(1, folders.size());
        
        // The null arguments leave the content query unfiltered beyond the folder UUID taken from
        // the single folder found above.
        FolderContent content = query.getFolderContents(createAuditParameter("1.1.1"), folders.get(0).getUUID(), null, null, null, null);
        // check that there are two existing documents in this folder
        Assert.assertEquals(2, content.getDocuments().size());

        // The found folder's UUID goes in the last argument. The same query object then re-reads
        // that folder, and its document count must grow from 2 to 3.
        submit("patient1SubmitOneDocumentToExistingFolder", "1.1.1", "1.pdf", null, null, null,  null, true, folders.get(0).getUUID());
        
        content = query.getFolderContents(createAuditParameter("1.1.1"), folders.get(0).getUUID(), null, null, null, null);
        // check that there are now three documents in this folder
        Assert.assertEquals(3, content.getDocuments().size());
    }
    
    @Test
    public void patient2SubmitOneDocumentToNewFolder() throws SoapRequestException, Exception 
    {
        submit("patient2SubmitOneDocumentToNewFolder", "2.1.1", "1.pdf", null, null, null,  null, true, null);
    }
    
    @Test
    public void patient2SubmitTwoDocuments() throws SoapRequestException , Exception
    {
        submit("patient2SubmitTwoDocuments", "2.1.1", "2.pdf", "3.pdf", null, null, null, false, null);
    }
    
    @Test
    public void patient2SubmitOneDocumentAddNewFolder() throws Exception 
    {
        // The query object is created before the submit and reused after it. One more folder is
        // expected afterwards than before: the one created here.
        XdsStoredQuery query = getXdsQuery("2.1.1");
        int foldersBefore = query.getFoldersForPatient(createAuditParameter("2.1.1"), "2.1.1", null, null, Identifier.Status_All).size();
        
        // submit a document to patient 2.1.1 in a new folder
        submit("patient2SubmitOneDocumentAddNewFolder", "2.1.1", "2.pdf", null, null, null,  null, true, null);
        
        // verify that there is now one more folder
        List<FolderItem> folders = query.getFoldersForPatient(createAuditParameter("2.1.1"), "2.1.1", null, null, Identifier.Status_All);
        Assert.assertEquals(foldersBefore + 1, folders.size());
     
    }
    
    @Test
    public void patient3SubmitTwoDocuments() throws SoapRequestException, Exception 
    {
        submit("patient3SubmitTwoDocuments", "3.1.1", "1.pdf", "2.pdf", null, null, null, false, null);
    }
    
    @Test
    public void patient3SubmitOneDocumentToNewFolder() throws SoapRequestException, Exception 
    {
        submit("patient3SubmitOneDocumentToNewFolder", "3.1.1", "3.pdf", null, null, null,  null, true, null);
    }
    
    @Test
    public void patient3AddendumToDocumentInFolder() throws Exception 
    {
        XdsStoredQuery query = getXdsQuery("3.1.1");
        // Same precondition pattern as the patient 1 folder test: exactly one folder for 3.1.1,
        // holding exactly one document.
        List<FolderItem> folders = query.getFoldersForPatient(createAuditParameter("3.1.1"), "3.1.1", null, null, Identifier.Status_All);
        Assert.assertEquals(1, folders.size());
       
        FolderContent content = query.getFolderContents(createAuditParameter("3.1.1"), folders.get(0).getUUID(), null, null, null, null);
        Assert.assertEquals(1, content.getDocuments().size());

        // getDocuments needs a cast to DocumentItem to reach the UUID. That UUID and the code APND
        // go in the fifth and sixth arguments, and the same code then filters getRelatedDocuments,
        // which must return two entries for the original document.
        submit("patient3AddendumToDocumentInFolder", "3.1.1", "1.pdf", null, ((DocumentItem) content.getDocuments().get(0)).getUUID(), "APND", null, false, null);
        List<DocumentItem> addendum = query.getRelatedDocuments(createAuditParameter("3.1.1"), ((DocumentItem) content.getDocuments().get(0)).getUUID(), null, new String[]{"APND"}, null);
        Assert.assertEquals(2, addendum.size());
    }
    
    @Test
    public void patient4SubmitTwoDocumentsToNewFolder() throws SoapRequestException, Exception 
    {
        submit("patient4SubmitTwoDocumentsToNewFolder", "4.1.1", "1.pdf", "2.pdf", null, null, null, true, null);
    }
    
    @Test
    public void patient4SubmitOneDocument() throws SoapRequestException, Exception 
    {
        submit("patient4SubmitOneDocument", "4.1.1", "3.pdf", null, null, null,  null, false, null);
    }
    
    @Test
    public void patient4ReplacementToDocument() throws Exception 
    {
        XdsStoredQuery query = getXdsQuery("4.1.1");
        // The null arguments leave every other filter open. Three documents are expected, matching
        // the 2 + 1 files submitted by the other two patient 4 tests.
        List<DocumentItem> documents = query.getDocumentsForPatient(createAuditParameter("4.1.1"), "4.1.1", null, null, null, null, null, null, null, null, null, null, null, Identifier.Status_All);
        Assert.assertEquals(3, documents.size());
        
        String uuid = null;
        // The loop never breaks, so if several documents are named 3.pdf the last one's UUID is
        // kept. If none is, uuid stays null and is handed to submit as is.
        for(int i=0;i < documents.size();i++)
        {
            if (documents.get(i).getName().equals("3.pdf"))
            {
                uuid = documents.get(i).getUUID();
            }
        }
        // Same shape as the addendum test, with RPLC instead of APND and a document picked by name
        // rather than by folder position.
        submit("patient4ReplacementToDocument", "4.1.1", "1.pdf", null, uuid, "RPLC", null, false, null);
        List<DocumentItem> replacement = query.getRelatedDocuments(createAuditParameter("4.1.1"), uuid, null, new String[]{"RPLC"}, null);
        Assert.assertEquals(2, replacement.size());
    }
    
    
    @Override
    @Test
    public void provideAndRegisterWithMutualTLS() throws Exception
    {
            // The source carries a PKCS#12 private keystore and a JKS truststore loaded from test
            // resources, each with its own password, and is passed to submit as a tenth argument.
            XdsSource ssl_source = new XdsSource("TestSource");
            ssl_source.setXdsPrivateKeystore(getBytes(getInputStream("testData/cert/spirit/SpiritKeystore.p12")));
            ssl_source.setXdsPrivateKeystorePassword("secret");
            ssl_source.setXdsTrustedKeystore(getBytes(getInputStream("testData/cert/spirit/SpiritTruststore.jks")));
            ssl_source.setXdsTrustedKeystorePassword("passwd");
            // Replaces the endpoint built in setUp with one on the SSL registry URL from
            // junit.properties. If that key is absent the URL is null.
            endpoint = new XdsB12Endpoint(registry_ssl_url, null);
            submit("11743", "4", "3.pdf", null, null, null, null, false, null, ssl_source);
    }


}
