/*
 * Reads the package that exportXdm writes to "xdm" and checks it offline: the patient id, three
 * documents with their file names and ids, the parsed PatientContent, and that metadata can be
 * regenerated after new UUIDs are assigned. No repository is contacted. Each test reads the
 * directory anew, so changes one test makes in memory do not carry over to another.
 */
package com.lanbelor.exchange.junit;

import com.lanbelor.exchange.in.xdm.XdmImport;
import com.lanbelor.exchange.out.xdm.XdmSubset;
import com.lanbelor.junit.TestTools;
import com.lanbelor.soap.util.UUIDFactory;
import com.lanbelor.xds.metadata.DocumentMetadata;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.metadata.FolderItem;
import com.lanbelor.xds.query.metadata.PatientContent;
import com.lanbelor.xds.query.metadata.SubmissionSetItem;
import com.lanbelor.xds.source.metadata.MetadataCreator;

import org.junit.Assert;
import org.junit.Test;

public class XdmImportTest extends TestTools {

	/**
	 * Read with your XDM Importer the XDM Package you have created with
	 * exportXdm method.
	 * 
	 * @throws Exception
	 *             any exception
	 */
	@Test
	public void importXdmSubset() throws Exception {
		XdmSubset[] subsets = new XdmImport().readSubsets("xdm");
		Assert.assertEquals(1, subsets.length);
		Assert.assertEquals("1.2.3.4.5", subsets[0].getPatientId());
		Assert.assertEquals(3, subsets[0].getSourceDocumentItems().length);
		// The exported files are expected under DOC0000n.PDF names, numbered in the order of the
		// items array, not under the source names 1.pdf to 3.pdf.
		Assert.assertEquals("DOC00001.PDF", subsets[0].getSourceDocumentItems()[0].getDocument().getName());
		Assert.assertEquals("DOC00002.PDF", subsets[0].getSourceDocumentItems()[1].getDocument().getName());
		Assert.assertEquals("DOC00003.PDF", subsets[0].getSourceDocumentItems()[2].getDocument().getName());
		// The item ids are zero-based (document0 to document2), while the file names above are
		// one-based.
		Assert.assertEquals("document0", subsets[0].getSourceDocumentItems()[0].getDocumentID());
		Assert.assertEquals("document1", subsets[0].getSourceDocumentItems()[1].getDocumentID());
		Assert.assertEquals("document2", subsets[0].getSourceDocumentItems()[2].getDocumentID());
	}

	/**
	 * Read with your XDM Importer the XDM Package you have created with
	 * exportXdm method.
	 * 
	 * @throws Exception
	 *             any exception
	 */
	@Test
	public void importXdmPatientContent() throws Exception {
		XdmSubset[] subsets = new XdmImport().readSubsets("xdm");
		Assert.assertEquals(1, subsets.length);
		PatientContent content = subsets[0].toPatientContent();
		Assert.assertEquals("1.2.3.4.5", content.getPatientID());
		// The documents are expected only inside the single folder, with none listed at patient
		// level.
		Assert.assertEquals(0, content.getDocuments().size());
		Assert.assertEquals(1, content.getFolders().size());
		Assert.assertEquals(3, content.getFolders().get(0).getDocuments().size());
		FolderItem folder = content.getFolders().get(0);
		DocumentItem doc1 = folder.getDocuments().get(0);
		DocumentItem doc2 = folder.getDocuments().get(1);
		DocumentItem doc3 = folder.getDocuments().get(2);
		// Each item id must equal one of the folder documents' UUIDs, in any order, so the check
		// does not depend on items and folder documents sharing an order.
		String[] ids = { doc1.getUUID(), doc2.getUUID(), doc3.getUUID() };
		Assert.assertTrue(assertObjectAtLeastOneOfEquals(ids, subsets[0].getSourceDocumentItems()[0].getDocumentID()));
		Assert.assertTrue(assertObjectAtLeastOneOfEquals(ids, subsets[0].getSourceDocumentItems()[1].getDocumentID()));
		Assert.assertTrue(assertObjectAtLeastOneOfEquals(ids, subsets[0].getSourceDocumentItems()[2].getDocumentID()));
	}

	/**
	 * Read with your XDM Importer the XDM Package you have created with
	 * exportXdm method.
	 * 
	 * @throws Exception
	 *             any exception
	 */
	@Test
	public void metadataRecreationTest() throws Exception {
		XdmSubset[] subsets = new XdmImport().readSubsets("xdm");
		Assert.assertEquals(1, subsets.length);
		PatientContent content = subsets[0].toPatientContent();
		FolderItem folder = content.getFolders().get(0);
		SubmissionSetItem submission_set = folder.getSubmissionSet();
		DocumentItem doc1 = folder.getDocuments().get(0);
		DocumentItem doc2 = folder.getDocuments().get(1);
		DocumentItem doc3 = folder.getDocuments().get(2);
		// Unlike the online test, the source items are not renamed here, because nothing is
		// submitted and only the creator's output is checked.
		String folder_uuid = "urn:uuid:" + UUIDFactory.getInstance().newUUID();
		String submission_set_uuid = "urn:uuid:" + UUIDFactory.getInstance().newUUID();
		String doc1_uuid = "urn:uuid:" + UUIDFactory.getInstance().newUUID();
		String doc2_uuid = "urn:uuid:" + UUIDFactory.getInstance().newUUID();
		String doc3_uuid = "urn:uuid:" + UUIDFactory.getInstance().newUUID();
		folder.setUUID(folder_uuid);

		submission_set.setUUID(submission_set_uuid);

		doc1.setUUID(doc1_uuid);
		doc2.setUUID(doc2_uuid);
		doc3.setUUID(doc3_uuid);
		DocumentMetadata[] dm = new DocumentMetadata[] { doc1, doc2, doc3 };
		MetadataCreator mc = new MetadataCreator(dm, submission_set, folder);
		// Only a non-null result is required; the content of the regenerated metadata is not
		// inspected.
		Assert.assertNotNull(mc.create());
	}

}
