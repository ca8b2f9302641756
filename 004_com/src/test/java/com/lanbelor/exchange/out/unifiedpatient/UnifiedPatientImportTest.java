/*
 * Exports DICOM files with UnifiedPatientImport to a local receiver, reading posts back by the two
 * names given to the exporter. Signal posts carry the image references and status posts carry
 * numeric codes. Setup writes two 16 x 16 grey images and starts a fresh receiver for each test;
 * individual tests then replace one image or make the receiver refuse.
 */
package com.lanbelor.exchange.out.unifiedpatient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.exchange.ImageConversionTest;
import com.lanbelor.exchange.image2dicom.Image2Dicom;

import java.io.File;
import java.util.List;

import org.dcm4che.data.Dataset;
import org.dcm4che.dict.Tags;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.exchangepeers.UnifiedPatientReceiver;

/**
 * Export of two DICOM images to the UnifiedPatient receiver, with its status posts, and the
 * retries and error folder when the receiver refuses them.
 */
public class UnifiedPatientImportTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private UnifiedPatientReceiver receiver;
	/**
	 * Filled in by start, so tests can check that every SOP instance UID reaches the receiver.
	 */
	private File[] files = new File[2];
	private String[] instances = new String[2];

	@Before
	public void start() throws Exception {
		receiver = new UnifiedPatientReceiver();
		for (int i = 0; i < 2; i++) {
			Dataset ds = new Image2Dicom().createDataset(ImageConversionTest.image(16, 16), i + 1, ImageConversionTest.patientData(), false);
			instances[i] = ds.getString(Tags.SOPInstanceUID);
			files[i] = ImageConversionTest.write(ds, tmp.newFile("image" + i + ".dcm"));
		}
	}

	@After
	public void stop() {
		receiver.stop();
	}

	private UnifiedPatientImport exporter(File errors) {
		// The receive and status URLs both point at the receiver, paired with the names under
		// which posts are read back, and the errors folder collects failed exports.
		return new UnifiedPatientImport(receiver.getUrl() + "/up13/x.web?CID=Receive", "signalxml", receiver.getUrl() + "/up13/x.web?CID=Status",
				"statusxml", "1", "0", null, errors.getPath(), null);
	}

	private List<String> statusCodes() {
		List<String> statuses = receiver.getPosts("statusxml");
		List<String> codes = new java.util.ArrayList<String>();
		for (String status : statuses) {
			// Takes the first code in each post, either as element text or as a status attribute.
			// For <x status="11"/>, group 1 is null and group 2 gives 11. Posts with neither form
			// are skipped.
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("<status>(\\d+)</status>|status=\"(\\d+)\"").matcher(status);
			if (m.find())
				codes.add(m.group(1) != null ? m.group(1) : m.group(2));
		}
		return codes;
	}

	@Test
	public void twoImagesArePosted() throws Exception {
		// One export of both files must produce exactly one signal post that names both instances.
		exporter(tmp.newFolder("errors")).importToUnifiedPatient(files);
		List<String> signals = receiver.getPosts("signalxml");
		assertEquals(1, signals.size());
		for (String instance : instances)
			assertTrue(signals.get(0), signals.get(0).contains(instance));
		// containsAll ignores order and any extra codes, so only the presence of these six is
		// required.
		assertTrue(statusCodes().toString(), statusCodes().containsAll(List.of("1", "2", "3", "10", "11", "14")));
	}

	/** An image without study time, which the standard allows, is posted with the other. */
	@Test
	public void anImageWithoutStudyTimeIsPosted() throws Exception {
		Dataset ds = new Image2Dicom().createDataset(ImageConversionTest.image(16, 16), 3, ImageConversionTest.patientData(), false);
		// Image 3 replaces the second file, so two images are still exported, one of them without
		// study time.
		ds.remove(Tags.StudyTime);
		instances[1] = ds.getString(Tags.SOPInstanceUID);
		files[1] = ImageConversionTest.write(ds, tmp.newFile("image3.dcm"));
		exporter(tmp.newFolder("errors")).importToUnifiedPatient(files);
		List<String> signals = receiver.getPosts("signalxml");
		assertEquals(1, signals.size());
		for (String instance : instances)
			assertTrue(signals.get(0), signals.get(0).contains(instance));
	}

	@Test
	public void aRefusingReceiverGetsTheRetriesThenTheErrorFolderIsWritten() throws Exception {
		receiver.refuse("signalxml");
		File errors = tmp.newFolder("errors");
		exporter(errors).importToUnifiedPatient(files);
		// Three signal posts arrive, and afterwards codes 12 and 15 appear while 14, which the
		// successful export sends, does not.
		assertEquals(3, receiver.getPosts("signalxml").size());
		assertTrue(statusCodes().toString(), statusCodes().containsAll(List.of("12", "15")) && !statusCodes().contains("14"));
		// A single subfolder is written for the failed export, holding a non-empty error.log and
		// import.xml.
		File[] logged = errors.listFiles();
		assertEquals(1, logged.length);
		assertTrue(new File(logged[0], "error.log").length() > 0);
		assertTrue(new File(logged[0], "import.xml").length() > 0);
	}
}
