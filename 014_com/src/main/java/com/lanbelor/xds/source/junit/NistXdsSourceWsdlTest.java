/*
 * Integration tests that run registry stored queries and submissions through the inherited helpers
 * against a remote repository and registry fixed in setUpBeforeClass. Several tests assert exact
 * counts of folders, documents or submission sets for a patient and pick earlier uploads by name
 * or description, so they depend on what earlier submissions left on the server, while JUnit does
 * not guarantee method order. Temporary PDFs are removed after each test.
 */
package com.lanbelor.xds.source.junit;

import com.lanbelor.configuration.xds.dataobjects.XdsSource;
import com.lanbelor.xds.metadata.Identifier;
import com.lanbelor.xds.query.exception.SoapRequestException;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.metadata.FolderContent;
import com.lanbelor.xds.query.metadata.FolderItem;
import com.lanbelor.xds.query.metadata.SubmissionSetItem;
import com.lanbelor.xds.query.stored.XdsStoredQuery;
import com.lanbelor.xds.source.junit.base.XdsSourceWsdlTestBase;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class NistXdsSourceWsdlTest extends XdsSourceWsdlTestBase
{
	/**
	 * Shared across tests, so submissions for one patient change what later queries on that
	 * patient return.
	 */
	private static String pat1 = "9e0068b0f77e432^^^&1.3.6.1.4.1.21367.2005.3.7&ISO";
	private static String pat2 = "ae89f7f2abdd4f0^^^&1.3.6.1.4.1.21367.2005.3.7&ISO";
	private static String pat3 = "9d5578309f3a49c^^^&1.3.6.1.4.1.21367.2005.3.7&ISO";
	private static String pat4 = "93dba8a81d114fa^^^&1.3.6.1.4.1.21367.2005.3.7&ISO";
    
	/**
	 * Assigned from a static method, so these inherited fields are static and the values hold for
	 * every test in the class.
	 */
	@BeforeClass
	public static void setUpBeforeClass() throws Exception
	{
		repository_url = "http://129.6.24.109:9080/axis2/services/xdsrepositoryb?localwsdl";
		repository_ssl_url = "https://129.6.24.109:9443/axis2/services/xdsrepositoryb?localwsdl";
		
		registry_url = "http://129.6.24.109:9080/axis2/services/xdsregistryb?localwsdl";
		registry_ssl_url = "https://129.6.24.109:9443/axis2/services/xdsregistryb?localwsdl";
	}
	
    @Before
    public void setUp() throws Exception
    {
    
    }

    @After
    public void tearDown() throws Exception
    {
    	// Tests use different file names, so all three are removed; delete just returns false for
    	// a missing file.
    	new File("1.pdf").delete();
    	new File("2.pdf").delete();
    	new File("3.pdf").delete();
    }

    @Test
    public void createFolder() throws Exception
    {
    	submit("11969", pat1, null, null, null, null, null, true, null);
    }

    @Test
    public void createFolderWithInitialDocument() throws SoapRequestException, Exception
    {
    	submit("11970", pat1, "1.pdf", null, null, null, null, true, null);
    }

    @Test
    public void addDocumentToFolder() throws Exception
    {
    	XdsStoredQuery query = getXdsQuery("11938.11971");
    	List<FolderItem> folders = query.getFoldersForPatient(createAuditParameter(pat1), pat1, null, null, Identifier.Status_All);
    	// Exactly two folders for pat1 are expected, which holds only if earlier folder
    	// submissions for pat1 already exist on the server.
    	Assert.assertEquals(2L, folders.size());
    	
    	for (int i = 0; i < folders.size(); i ++)
    	{
    		FolderContent content = query.getFolderContents(createAuditParameter(pat1), folders.get(i).getUUID(), null, null, null, null);
    		// Only folders that still hold no documents receive 2.pdf, with the folder UUID passed
    		// as the last argument.
    		if (content.getDocuments().size() == 0)
    		{
    			submit("11971", pat1, "2.pdf", null, null, null, null, true, folders.get(i).getUUID());
    		}
    	}
    }
    
    @Test
    public void submitReplaceTransformationForExistingDocument() throws Exception
    {
    	XdsStoredQuery query = getXdsQuery("11936.11736");
    	
    	List<DocumentItem> documents = query.getDocumentsForPatient(createAuditParameter(pat1), pat1, null, null, null, null, null, null, null, null, null, null, null, Identifier.Status_All);
    	Assert.assertEquals(2L, documents.size());
    	String uuid = null;
    	for (int i = 0; i < documents.size(); i++)
    	{
    		// If no document has this name, uuid stays null and is passed on; if several do, the
    		// last one in the list wins.
    		if (documents.get(i).getName().equals("1.pdf"))
    		{
    			uuid = documents.get(i).getUUID();
    		}
    	}
    	submit("11736", pat1, "2.pdf", null, uuid, "XFRM_RPLC", null, false, null);
    }
    
    @Test
    public void submitAddByReferenceToSubmissionSet() throws Exception
    {
    	XdsStoredQuery query = getXdsQuery("11937.11978");
    	List<SubmissionSetItem> ssets = query.getSubmissionSetsForPatient(createAuditParameter(pat1), pat1, null, null, null, null, Identifier.Status_All);
    	// get(0) depends on the order the registry returns; the set found for pat1 is referenced
    	// in a submission for pat2.
    	Assert.assertEquals(4L, ssets.size());
    	
    	submit("11978", pat2, "3.pdf", null, null, null, ssets.get(0).getUUID(), false, null);
    }
    
    @Test
    public void provideAndRegisterWithMutualTLS() throws Exception
    {
    	XdsSource ssl_source = new XdsSource("TestSource");
    	// The same keystore file serves as both private and trusted store, and this source goes to
    	// submit as an extra final argument.
    	ssl_source.setXdsPrivateKeystore(getBytes(getInputStream("testData/cert/nist/keystore")));
    	ssl_source.setXdsPrivateKeystorePassword("changeit");
    	ssl_source.setXdsTrustedKeystore(getBytes(getInputStream("testData/cert/nist/keystore")));
    	ssl_source.setXdsTrustedKeystorePassword("changeit");
    	
    	submit("12046", pat4, "3.pdf", null, null, null, null, false, null, ssl_source);
    }
    
    @Test
    public void submitOneDocument() throws Exception
    {
    	submit("12049", pat3, "1.pdf", null, null, null, null, false, null);
    }
    
    @Test
    public void submitTwoDocuments() throws SoapRequestException, Exception
    {
    	// A second file name puts two documents into a single submission.
    	submit("12047", pat3, "2.pdf", "3.pdf", null, null, null, false, null);
    }
    
    @Test
    public void addExistingDocumentToExistingFolder() throws Exception
    {
    	XdsStoredQuery query = getXdsQuery("11936.11973");
    	List<DocumentItem> documents = query.getDocumentsForPatient(	createAuditParameter(pat1), pat1, 
																	null, null, null, null, 
    																null, null, null, null, 
																	null, null, null, Identifier.Status_All);
    	Assert.assertEquals(3L, documents.size());
    	String document_uuid = null;
    	for (int i = 0; i < documents.size(); i++)
    	{
    		// Selects the document described as "11736", the string
    		// submitReplaceTransformationForExistingDocument passes as its first argument; a null
    		// description would throw NullPointerException.
    		if (documents.get(i).getDescription().equals("11736"))
    		{
    			document_uuid = documents.get(i).getUUID();
    		}
    	}
    	
    	query = getXdsQuery("11938.11973");
    	List<FolderItem> folders = query.getFoldersForPatient(createAuditParameter(pat1), pat1, null, null, Identifier.Status_All);
    	Assert.assertEquals(2L, folders.size());
    	String folder_uuid = null;
    	for (int i = 0; i < folders.size(); i ++)
    	{
    		if (folders.get(i).getDescription().equals("11969"))
    		{
    			folder_uuid = folders.get(i).getUUID();
    		}
    	}
    	
    	// No file is uploaded; the existing document and folder UUIDs found above are passed
    	// instead, and either stays null if nothing matched.
    	submit("11973", pat1, null, null, document_uuid, null, null, true, folder_uuid);
    }
    
    @Test
    public void replaceExistingDocument() throws Exception
    {
    	XdsStoredQuery query = getXdsQuery("11936.11974");
    	List<DocumentItem> documents = query.getDocumentsForPatient(	createAuditParameter(pat3), pat3,
   																	null, null, null, null,
    																null, null, null, null,
    																null, null, null, Identifier.Status_All);
    	// The expected pat3 counts of three, four and five in this and the next two tests assume
    	// those tests run in this order.
    	Assert.assertEquals(3L, documents.size());
    	String uuid = null;
    	for (int i = 0; i < documents.size(); i++)
    	{
    		if (documents.get(i).getName().equals("1.pdf"))
    		{
    			uuid = documents.get(i).getUUID();
    		}
    	}
    	
    	// "RPLC" submits 2.pdf as a replacement of the document named 1.pdf.
    	submit("11974", pat3, "2.pdf", null, uuid, "RPLC", null, false, null);
    }
    
    @Test
    public void submitTransformationForExistingDocument() throws Exception
    {
    	XdsStoredQuery query = getXdsQuery("11936.11975");
    	List<DocumentItem> documents = query.getDocumentsForPatient(	createAuditParameter(pat3), pat3,
    																null, null, null, null, 
    																null, null, null, null, 
    																null, null, null, Identifier.Status_All);
    	Assert.assertEquals(4L, documents.size());
    	String uuid = null;
    	for (int i = 0; i < documents.size(); i++)
    	{
    		if (documents.get(i).getName().equals("3.pdf"))
    		{
    			uuid = documents.get(i).getUUID();
    		}
    	}
    	
    	// "XFRM" submits 1.pdf as a transformation of the document named 3.pdf.
    	submit("11975", pat3, "1.pdf", null, uuid, "XFRM", null, false, null);
    }
    
    @Test
    public void submitAddendumForExistingDocument() throws Exception
    {
    	XdsStoredQuery query = getXdsQuery("11936.11977");
    	List<DocumentItem> documents = query.getDocumentsForPatient(	createAuditParameter(pat3), pat3,
    																null, null, null, null, 
    																null, null, null, null, 
    																null, null, null, Identifier.Status_All);
    	Assert.assertEquals(5L, documents.size());
    	String uuid = null;
    	for (int i = 0; i < documents.size(); i++)
    	{
    		if (documents.get(i).getName().equals("2.pdf"))
    		{
    			uuid = documents.get(i).getUUID();
    		}
    	}
    	
    	// "APND" submits 1.pdf as an addendum to the document named 2.pdf.
    	submit("11977", pat3, "1.pdf", null, uuid, "APND", null, false, null);
    }
    
    
}
