/*
 * Imports the XDM package found in the "xdm" directory into a repository whose URL comes from
 * junit.properties, with the test itself acting as the SoapResponseListener that turns SOAP
 * outcomes into assertions. One test changes only the submission set's unique id before importing.
 * The other gives the folder, the submission set and three documents fresh UUIDs, rebuilds the
 * metadata and imports that. The constructor points XdsAudit at localhost:4000. The class teardown
 * deletes "xdm", so the package must be exported beforehand and is gone once this class finishes.
 */
package com.lanbelor.exchange.junit;

import com.lanbelor.configuration.xds.dataobjects.XdsSource;
import com.lanbelor.exchange.in.xdm.XdmImport;
import com.lanbelor.exchange.in.xdm.exception.PatientIdRequestException;
import com.lanbelor.exchange.in.xdm.exception.XdmImportException;
import com.lanbelor.exchange.out.xdm.XdmSubset;
import com.lanbelor.junit.TestTools;
import com.lanbelor.soap.util.UUIDFactory;
import com.lanbelor.xds.audit.XdsAudit;
import com.lanbelor.xds.exception.MetadataParseException;
import com.lanbelor.xds.io.XdsB12Endpoint;
import com.lanbelor.xds.metadata.DocumentMetadata;
import com.lanbelor.xds.metadata.SourceDocumentItem;
import com.lanbelor.xds.query.exception.ResultParserException;
import com.lanbelor.xds.query.exception.SoapRequestException;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.metadata.FolderItem;
import com.lanbelor.xds.query.metadata.PatientContent;
import com.lanbelor.xds.query.metadata.SubmissionSetItem;
import com.lanbelor.xds.source.io.SoapResponseListener;
import com.lanbelor.xds.source.metadata.MetadataCreator;
import com.lanbelor.xds.source.metadata.validation.exception.DependingValuesException;
import com.lanbelor.xds.source.metadata.validation.exception.EmptyFieldException;
import com.lanbelor.xds.source.metadata.validation.exception.MetadataCreationException;
import com.lanbelor.xds.source.metadata.validation.exception.WrongFormatException;
import com.lanbelor.xds.util.SubmitObjectRequestDataHandler;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPException;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class XdmImportOnlineTest extends TestTools implements SoapResponseListener {	
	
	/**
	 * Set in setUpBeforeClass from the property "spirit.repository.b.url"; it stays null if the
	 * property is missing, and both tests pass it to XdsB12Endpoint.
	 */
	private static String repository_b_url=null;
	
	/**
	 * JUnit creates a new instance for each test method, so these static audit settings are
	 * applied again before every test.
	 */
	public XdmImportOnlineTest()
	{
		XdsAudit.setHost("localhost");
		XdsAudit.setPort(4000);
	}
	
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		Properties properties=readJUnitProperties("junit.properties");
		repository_b_url=properties.getProperty("spirit.repository.b.url");
	}
	
	@AfterClass
	public static void tearDownAfterClass() throws Exception {
		// After this, other classes that read "xdm" need exportXdm to run again first.
		deleteDirectory("xdm");
	}	

	/**
	 * Imports the XDM package from the xdm directory into the repository.
	 */
	@Test
	public void importXdmWithWsdl() throws Exception {
		XdmSubset[] subsets=new XdmImport().readSubsets("xdm");
		Assert.assertNotNull(subsets);
		Assert.assertEquals(1,subsets.length);
		
		// The current unique id is read and "1" is appended, so "1.2.3" becomes "1.2.31"; the
		// submitted set then carries an id different from the exported one.
		String submission_uid=new SubmitObjectRequestDataHandler().getSubmissionSetUniqueID(subsets[0].getSubmitObjectsRequest());
		//change the submission set unique id on purpose
		new SubmitObjectRequestDataHandler().setSubmissionSetUniqueID(subsets[0].getSubmitObjectsRequest(), submission_uid+"1");
		
		// Passing this as the listener routes the repository's outcome into the three callback
		// methods below.
		new XdmImport(System.out,new XdsSource("JUnitSource"),this).importSubset(subsets[0], new XdsB12Endpoint(repository_b_url,null));
	}
	
	/**
	 * Tests the change of UUIDs.
	 */
	@Test
	public void importXdmChangingUUIDs() throws FileNotFoundException, IndexOutOfBoundsException, NoSuchAlgorithmException, XdmImportException, SAXException, IOException, ParserConfigurationException, PatientIdRequestException, ResultParserException, SOAPException, SoapRequestException, MetadataParseException, MetadataCreationException, EmptyFieldException, WrongFormatException, DependingValuesException {
		// Requires one subset whose first folder holds at least three documents; get(2) throws
		// otherwise.
		XdmSubset[] subsets=new XdmImport().readSubsets("xdm");
		Assert.assertEquals(1, subsets.length);
		PatientContent content=subsets[0].toPatientContent();
		FolderItem folder=content.getFolders().get(0);
		SubmissionSetItem submission_set=folder.getSubmissionSet();
		DocumentItem doc1=folder.getDocuments().get(0);
		DocumentItem doc2=folder.getDocuments().get(1);
		DocumentItem doc3=folder.getDocuments().get(2);

		String folder_uuid="urn:uuid:"+UUIDFactory.getInstance().newUUID();
		String submission_set_uuid="urn:uuid:"+UUIDFactory.getInstance().newUUID();
		String doc1_uuid="urn:uuid:"+UUIDFactory.getInstance().newUUID();
		String doc2_uuid="urn:uuid:"+UUIDFactory.getInstance().newUUID();
		String doc3_uuid="urn:uuid:"+UUIDFactory.getInstance().newUUID();
		
		folder.setUUID(folder_uuid);
		// The submission set gets a new unique id from createUniqueID as well as a new entryUUID
		// below.
		submission_set.setUniqueID(submission_set.createUniqueID());
		submission_set.setUUID(submission_set_uuid);
		// The items must be renamed before the documents' UUIDs are changed, because
		// changeDocumentUUID matches on the old UUID read from doc1 to doc3; if that were
		// reversed, the lookups would use the new ids and leave the items unmatched.
		SourceDocumentItem[] items=subsets[0].getSourceDocumentItems();
		changeDocumentUUID(items,doc1.getUUID(),doc1_uuid);
		changeDocumentUUID(items,doc2.getUUID(),doc2_uuid);
		changeDocumentUUID(items,doc3.getUUID(),doc3_uuid);
		
		doc1.setUUID(doc1_uuid);
		doc2.setUUID(doc2_uuid);
		doc3.setUUID(doc3_uuid);
		
		// DocumentItem objects are accepted here as DocumentMetadata, so the edited query items
		// feed MetadataCreator directly.
		DocumentMetadata[] dm=new DocumentMetadata[]{doc1,doc2,doc3};
		MetadataCreator mc=new MetadataCreator(dm, submission_set, folder);
		// Wraps the regenerated metadata and the renamed items in a new subset for patient
		// "1.2.3.4.5".
		XdmSubset[] subset=new XdmSubset[]{new XdmSubset("1.2.3.4.5",mc.create(), items )};
		new XdmImport(System.out,new XdsSource("JUnitSource"),this).importSubset(subset[0],new XdsB12Endpoint(repository_b_url, null));
	}
	
	/**
	 * Replaces the document id on every item whose id equals old_uuid; when nothing matches, the
	 * items are left unchanged.
	 */
	public void changeDocumentUUID(SourceDocumentItem[] items, String old_uuid, String new_uuid ) {
		for(int i=0;i<items.length;i++) {
			if(items[i].getDocumentID().equals(old_uuid))  
				items[i].setDocumentID(new_uuid);
		}
	}

	/**
	 * Any connection error fails the test with the exception's message.
	 */
	public void onSoapConnectionError(Exception e, Document submission_set,
			SourceDocumentItem[] items) {
		Assert.fail(e.getMessage());
	}

	/**
	 * An error response fails the test, with the raw response as the message.
	 */
	public void onSoapErrorResponse(Exception ex, String response) {
		Assert.fail(response);
	}

	/**
	 * A response counts as success only if its text contains "Success", and the match is
	 * case-sensitive.
	 */
	public void onSoapSuccessResponse(String response) {
		Assert.assertTrue(response.contains("Success"));
	}

}
