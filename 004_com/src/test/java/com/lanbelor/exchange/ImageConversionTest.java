/*
 * Checks conversion in both directions. Image2Dicom turns a BufferedImage into a Secondary Capture
 * dataset plus a JPEG thumbnail, and Dicom2Jpeg renders a dataset back to JPEG bytes, which
 * ImageIO decodes again. The generated picture is red on the left and blue on the right, so every
 * check samples one pixel on a known side. The static helpers image, patientData and write are
 * reused by the send, storage commitment and export tests.
 */
package com.lanbelor.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.exchange.dicom2image.Dicom2Jpeg;
import com.lanbelor.exchange.image2dicom.Image2Dicom;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Hashtable;

import javax.imageio.ImageIO;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmEncodeParam;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.UIDs;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Image to Secondary Capture DICOM with its thumbnail, and DICOM back to JPEG.
 */
public class ImageConversionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Left half red, right half blue. */
	public static BufferedImage image(int width, int height) {
		// The right fill starts at width / 2 and spans width - width / 2, so an odd width gives
		// its extra column to blue. For width 5, columns 0-1 are red and columns 2-4 are blue.
		BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics g = bi.getGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, width / 2, height);
		g.setColor(Color.BLUE);
		g.fillRect(width / 2, 0, width - width / 2, height);
		return bi;
	}

	/**
	 * Each call returns a new table, so a caller can remove or add entries, as the send test does
	 * with study_uid and the connection values, without affecting other tests.
	 */
	public static Hashtable<String, String> patientData() {
		Hashtable<String, String> h = new Hashtable<String, String>();
		h.put("patient_last_name", "Muster");
		h.put("patient_first_name", "Maxi");
		h.put("patient_id", "123");
		h.put("patient_birthdate", "19720101");
		h.put("patient_sex", "M");
		h.put("study_uid", "1.2.40.0.99.1.20050607");
		h.put("series_uid", "1.2.40.0.99.2");
		h.put("study_date", "20050607");
		h.put("study_time", "101010");
		h.put("study_refering_doc", "Doc");
		h.put("accession_number", "1122334455");
		h.put("study_description", "Beschreibung");
		h.put("modality", "OT");
		h.put("station", "Radiologie");
		return h;
	}

	/** Writes the dataset in the transfer syntax of its file meta information. */
	public static File write(Dataset ds, File f) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		// The dataset must already carry file meta information, because the encoding is taken from
		// the transfer syntax UID declared there.
		ds.writeFile(out, DcmEncodeParam.valueOf(ds.getFileMetaInfo().getTransferSyntaxUID()));
		out.close();
		return f;
	}

	/**
	 * Each channel may be up to 39 away from the expected colour. That absorbs JPEG coding error
	 * but still separates pure red (255,0,0) from pure blue (0,0,255), whose red and blue channels
	 * differ by 255.
	 */
	private static void assertColor(Color expected, int rgb) {
		Color c = new Color(rgb);
		assertTrue(c + " is not " + expected, Math.abs(c.getRed() - expected.getRed()) < 40
				&& Math.abs(c.getGreen() - expected.getGreen()) < 40 && Math.abs(c.getBlue() - expected.getBlue()) < 40);
	}

	@Test
	public void colorImageToDicomAndBackToJpeg() throws Exception {
		Image2Dicom i2d = new Image2Dicom();
		Dataset ds = i2d.createDataset(image(200, 100), 1, patientData(), true);
		// The thumbnail is fetched from the same converter after createDataset produced it.
		BufferedImage thumbnail = ImageIO.read(new ByteArrayInputStream(i2d.getThumbnail()));
		assertEquals(128, thumbnail.getWidth());
		// x = 100 of a 128-pixel width lies past the middle, so it is taken from the blue half.
		assertColor(Color.BLUE, thumbnail.getRGB(100, 64));

		File f = write(ds, tmp.newFile("sc.dcm"));
		// dcmdump parses the file independently of dcm4che, so photometric interpretation, patient
		// name, implicit little endian and OW pixel data are checked on the encoded bytes.
		String dump = Mains.tool(tmp.getRoot(), "dcmdump", f.getPath());
		assertTrue(dump, dump.contains("(0028,0004) CS [RGB]") && dump.contains("(0010,0010) PN [Muster^Maxi]"));
		assertTrue(dump, dump.contains("LittleEndianImplicit") && dump.contains("(7fe0,0010) OW"));

		Dataset read = Mains.read(f);
		assertEquals(UIDs.SecondaryCaptureImageStorage, read.getString(Tags.SOPClassUID));
		// x = 20 and x = 180 sit well inside the two halves of the 200-pixel width, away from the
		// colour edge where JPEG smears.
		BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(new Dicom2Jpeg().getJpegImage(read, f)));
		assertEquals(200, jpeg.getWidth());
		assertColor(Color.RED, jpeg.getRGB(20, 50));
		assertColor(Color.BLUE, jpeg.getRGB(180, 50));
	}

	/** A colour image backed by bytes, as images read from files are, gives RGB pixel data. */
	@Test
	public void colorImageWithByteRaster() throws Exception {
		// TYPE_3BYTE_BGR stores each pixel as blue, green, red bytes, so the checks below show
		// that the converter writes them red first, as RGB requires.
		BufferedImage bgr = new BufferedImage(8, 4, BufferedImage.TYPE_3BYTE_BGR);
		bgr.getGraphics().drawImage(image(8, 4), 0, 0, null);
		Dataset ds = new Image2Dicom().createDataset(bgr, 3, patientData(), true);
		assertEquals("RGB", ds.getString(Tags.PhotometricInterpretation));
		ByteBuffer pixels = ds.getByteBuffer(Tags.PixelData);
		assertEquals(8 * 4 * 3, pixels.remaining());
		int first = pixels.position();
		// Pixel 7 of the first row starts 3 * 7 = 21 bytes after pixel 0. That pixel is blue (red
		// byte 0, blue byte 255), while pixel 0 is red, the reverse.
		int last = first + 3 * 7;
		assertEquals(255, pixels.get(first) & 0xFF);
		assertEquals(0, pixels.get(first + 2) & 0xFF);
		assertEquals(0, pixels.get(last) & 0xFF);
		assertEquals(255, pixels.get(last + 2) & 0xFF);
	}

	@Test
	public void grayscaleImage() throws Exception {
		// With the last argument false, the pixel data holds one byte per pixel: 64 * 32 = 2048
		// bytes.
		Dataset ds = new Image2Dicom().createDataset(image(64, 32), 2, patientData(), false);
		assertEquals("MONOCHROME2", ds.getString(Tags.PhotometricInterpretation));
		assertEquals(64 * 32, ds.getByteBuffer(Tags.PixelData).remaining());
		// With no file passed, the in-memory dataset is rendered. Equal red and blue values show a
		// grey output, and red maps to a brighter grey than blue.
		BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(new Dicom2Jpeg().getJpegImage(ds, null)));
		Color left = new Color(jpeg.getRGB(5, 16));
		Color right = new Color(jpeg.getRGB(60, 16));
		assertEquals(left.getRed(), left.getBlue());
		assertTrue(left.getRed() > right.getRed());
	}

	@Test
	public void jpegBaselineDicomIsDecompressed() throws Exception {
		File jpg = tmp.newFile("in.jpg");
		// img2dcm stores this JPEG in a DICOM file whose transfer syntax, checked below, is JPEG
		// Baseline, so getJpegImage is given compressed pixel data.
		ImageIO.write(image(80, 40), "jpeg", jpg);
		File f = new File(tmp.getRoot(), "jpeg.dcm");
		Mains.tool(tmp.getRoot(), "img2dcm", jpg.getPath(), f.getPath());
		Dataset ds = Mains.read(f);
		assertEquals(UIDs.JPEGBaseline, ds.getFileMetaInfo().getTransferSyntaxUID());
		BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(new Dicom2Jpeg().getJpegImage(ds, f)));
		assertColor(Color.RED, jpeg.getRGB(10, 20));
		assertColor(Color.BLUE, jpeg.getRGB(70, 20));
	}
}
