/*
 * Parses a metadata XML test resource once per class and exports an XDM package into the "xdm"
 * directory, made from that metadata and three PDF files copied out of test resources into the
 * working directory. The class setup first deletes "xdm" so the export starts from an empty
 * target. The import tests in the sibling classes read the package from "xdm", so exportXdm must
 * run before them. The ignored test instead builds minimal metadata from scratch and exports it
 * the same way.
 */
package com.lanbelor.exchange.junit;

import com.lanbelor.configuration.xds.metadata.IHEClassification;
import com.lanbelor.configuration.xds.metadata.MimeType;
import com.lanbelor.exchange.out.xdm.XdmExport;
import com.lanbelor.exchange.out.xdm.XdmSubset;
import com.lanbelor.junit.TestTools;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.metadata.DocumentMetadata;
import com.lanbelor.xds.metadata.SourceDocument;
import com.lanbelor.xds.metadata.SourceDocumentItem;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;
import com.lanbelor.xds.query.ResultParser;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.metadata.FolderItem;
import com.lanbelor.xds.query.metadata.PatientContent;
import com.lanbelor.xds.source.metadata.MinMetadataCreator;
import com.lanbelor.xds.util.OIDFactory;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.writer.XmlSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;
import org.w3c.dom.Document;

public class XdmExportTest extends TestTools {

	/**
	 * Parsed once in setUpBeforeClass and shared by all instances; exportXdm uses it both as the
	 * source for ResultParser and as the submit request stored in the subset, while xdmMinimum
	 * does not use it.
	 */
	private static Document submit_object_request =null;

	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		// Removes output left by earlier runs, so the package read later by the import tests comes
		// only from this run's export.
		deleteDirectory("xdm");
		try {
			// If reading fails, the exception is printed and rethrown, so the class setup
			// fails instead of exportXdm.
			submit_object_request=new XmlReader().read(getInputStream("testData/METADATA.XML"));
		}
		catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	@AfterClass
	public static void tearDownAfterClass() throws Exception {

	}
	
	/**
	 * Tests the export of an XDM package which contains three PDF documents and the corresponding metadata.
	 */
	@Test
	public void exportXdm() throws Exception{
		// Turns the request's root element into a PatientContent; the assertion below requires
		// exactly one folder in it.
		PatientContent pc=new ResultParser().parseAll(null, submit_object_request.getDocumentElement(), false);
		List<FolderItem> fi=pc.getFolders();
		Assert.assertEquals(1,fi.size());
		List<DocumentItem> di=fi.get(0).getDocuments();
		Assert.assertEquals(1,fi.size());
		// All three PDFs are paired with the metadata of the folder's first document, so di.get(0)
		// throws if that folder holds no documents.
		SourceDocumentItem[] items=new SourceDocumentItem[3];
		items[0]=new SourceDocument(readWriteTestData("1.pdf"),di.get(0));
		items[1]=new SourceDocument(readWriteTestData("2.pdf"),di.get(0));
		items[2]=new SourceDocument(readWriteTestData("3.pdf"),di.get(0));		
		// The patient id "1.2.3.4.5" given here is the value XdmImportTest later expects from
		// getPatientId.
		XdmSubset[] subset=new XdmSubset[]{new XdmSubset("1.2.3.4.5",submit_object_request, items)};
		Assert.assertNotNull(subset);

		XdsAuditParameter ap=new XdsAuditParameter("JUnit", "JUnit", "JUnit", "1.2.3.4.5");
		ap.setOrganization("ExampleOrg");
		ap.setOrganizationID("o=exampleorg,c=at");
		
		// Writes the single subset into the "xdm" directory, using the audit parameters built
		// above.
		new XdmExport().exportSubmission(ap,"xdm", subset, null);
	}
	
	/**
	 * Copies a resource from testData/docs into a file of the same name in the working directory,
	 * overwriting any existing file, and returns a File for that copy.
	 */
	protected File readWriteTestData(String test_data) throws IOException {
		InputStream in=getInputStream("testData/docs/"+test_data);
		FileOutputStream fos=new FileOutputStream(test_data);
		byte[] buffer=new byte[64*1024];
		int bytes=0;
		// read returns -1 at end of stream, and only the bytes actually read are written; a 100
		// KiB file, for example, is copied as 64 KiB and then 36 KiB.
		while((bytes=in.read(buffer))!=-1) {
			fos.write(buffer,0,bytes);
		}
		in.close();
		fos.close();
		return new File(test_data);
	}

	/**
	 * Points at 1.pdf and 2.pdf in the working directory, which exportXdm's readWriteTestData
	 * creates.
	 */
	@Ignore
	@Test
	public void xdmMinimum() throws Exception {
		SubmissionSetMetadata subSet=new SubmissionSetMetadata();
		// Each run gets a fresh OID prefixed with "urn:uuid:", so repeated runs never reuse a
		// submission set UUID.
		subSet.setUUID("urn:uuid:"+OIDFactory.getInstance().newOID());
		subSet.setSourceID("1.2.3.4.5");
		subSet.setSubmissionTime(new GregorianCalendar());

		SourceDocument[] docs=new SourceDocument[2];

		DocumentMetadata doc1=new DocumentMetadata();
		doc1.setUUID("urn:uuid:"+OIDFactory.getInstance().newOID());
		doc1.setMimeType(new MimeType("application/pdf", "application/pdf"));
		// Only doc1 carries a class code; doc2 is left with name, description and MIME type alone.
		doc1.setClassCode(new IHEClassification("56444-3","HealthcareCommunication","2.16.840.1.113883.6.1"));
		doc1.setName("Doc1");
		doc1.setDescription("Doc1");
		
		DocumentMetadata doc2=new DocumentMetadata();
		doc2.setUUID("urn:uuid:"+OIDFactory.getInstance().newOID());
		doc2.setMimeType(new MimeType("application/pdf", "application/pdf"));
		doc2.setName("Doc2");
		doc2.setDescription("Doc2");

		docs[0]=new SourceDocument(new File("1.pdf"),doc1);
		docs[1]=new SourceDocument(new File("2.pdf"),doc2);
		
		// Builds the submit request from the two documents and the submission set; the third
		// argument is passed as null.
		MinMetadataCreator mc=new MinMetadataCreator(docs,subSet,null);
		Document doc=mc.create();
		
		// Prints the generated metadata to standard output before it is exported.
		new XmlSerializer().serialize(doc, System.out);
		XdmSubset[] subset=new XdmSubset[]{new XdmSubset("1.2.3.4.5",doc,docs)};
		
		XdsAuditParameter ap=new XdsAuditParameter("JUnit", "JUnit", "JUnit", "1.2.3.4.5");
		ap.setOrganization("ExampleOrg");
		ap.setOrganizationID("o=exampleorg,c=at");
		
		new XdmExport().exportSubmission(ap,"xdm", subset, null);
	}
}
