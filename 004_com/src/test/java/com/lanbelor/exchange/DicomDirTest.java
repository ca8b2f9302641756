/*
 * Builds two 16 by 16 images as DICOM files under DICOM/ST1 and has dcmmkdir write a DICOMDIR for
 * them. It then checks that DicomDirFileExtractor finds both files, once through extractFiles and
 * once through its main, whose printed lines are compared after sorting.
 */
package com.lanbelor.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.exchange.image2dicom.Image2Dicom;
import com.lanbelor.exchange.in.dicom.ddir.DicomDirFileExtractor;

import java.io.File;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.dict.UIDs;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Extracts the files a DICOMDIR made by dcmtk's dcmmkdir refers to.
 */
public class DicomDirTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void extractFilesOfDicomDir() throws Exception {
		File dir = dicomDir();

		File[] files = new DicomDirFileExtractor().extractFiles(new File(tmp.getRoot(), "DICOMDIR"));
		// Sorting makes the check independent of the DICOMDIR's record order, and canonical files
		// compare equal whether the paths are relative or absolute.
		Arrays.sort(files);
		assertEquals(2, files.length);
		assertEquals(new File(dir, "IMG1").getCanonicalFile(), files[0].getCanonicalFile());
		assertEquals(new File(dir, "IMG2").getCanonicalFile(), files[1].getCanonicalFile());
	}

	/** The main reads its DICOMDIR by a relative name, from the working directory. */
	@Test
	public void mainPrintsFilesOfDicomDirGivenByRelativeName() throws Exception {
		File dir = dicomDir();
		// The DICOMDIR is moved to the name the main reads from its working directory; if renameTo
		// returns false, the test fails here.
		assertTrue(new File(tmp.getRoot(), "DICOMDIR").renameTo(new File(tmp.getRoot(), "H:\\dicomdir")));

		String out = Mains.java(tmp.getRoot(), DicomDirFileExtractor.class);
		assertEquals(new File(dir, "IMG1").getCanonicalPath() + "\n" + new File(dir, "IMG2").getCanonicalPath(),
				out.trim().lines().sorted()
						.collect(Collectors.joining("\n")));
	}

	private File dicomDir() throws Exception {
		File dir = tmp.newFolder("DICOM", "ST1");
		Image2Dicom i2d = new Image2Dicom();
		for (int i = 1; i <= 2; i++) {
			Dataset ds = i2d.createDataset(ImageConversionTest.image(16, 16), i, ImageConversionTest.patientData(), true);
			ds.setFileMetaInfo(DcmObjectFactory.getInstance().newFileMetaInfo(ds, UIDs.ExplicitVRLittleEndian));
			ImageConversionTest.write(ds, new File(dir, "IMG" + i));
		}
		// dcmmkdir runs in the temporary root with +r, so it takes the files below DICOM and
		// writes DICOMDIR in the root, where extractFiles looks for it.
		Mains.tool(tmp.getRoot(), "dcmmkdir", "+r", "DICOM");
		return dir;
	}
}
