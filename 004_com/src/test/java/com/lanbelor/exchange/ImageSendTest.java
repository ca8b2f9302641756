/*
 * Sends generated images to a storescp process that is started before each test and destroyed
 * after it, then checks what storescp wrote to disk. One test sends through ImageImportExport
 * while a local HTTP server, whose URL is given by a system property, records the thumbnail posts.
 * The other test writes DICOM files first, truncates one of them, and checks that ImageSender
 * deletes only the files it sent.
 */
package com.lanbelor.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanbelor.exchange.image2dicom.Image2Dicom;
import com.lanbelor.inout.ImageImportExport;
import com.lanbelor.inout.ImageSender;

import java.io.File;
import java.io.FileFilter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.UIDs;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * C-STORE of generated images to dcmtk's storescp, with the thumbnail posted to a local HTTP
 * receiver.
 */
public class ImageSendTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set by startStorescp before each test: the process, the free port it listens on, and the
	 * folder it writes into.
	 */
	private Process storescp;
	private int port;
	private File received;

	@Before
	public void startStorescp() throws Exception {
		port = Dcmtk.freePort();
		received = tmp.newFolder("received");
		storescp = Dcmtk.storescp("ARCHIVE_DCM", port, received);
	}

	@After
	public void stopStorescp() {
		storescp.destroy();
	}

	/**
	 * Names ending in .log are skipped, so only stored objects are counted.
	 */
	private File[] receivedFiles() {
		return received.listFiles(new FileFilter() {
			public boolean accept(File f) {
				return !f.getName().endsWith(".log");
			}
		});
	}

	@Test
	public void sendImagesWithThumbnail() throws Exception {
		final List<String> posts = new ArrayList<String>();
		// Port 0 lets the system pick a free port, which is read back into the URL property below.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/akim/investigator/admin_picture_import.xml", exchange -> {
			// Each body is URL-decoded before it is kept, so the checks see form text rather than
			// percent escapes.
			posts.add(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), "US-ASCII"), "UTF-8"));
			// A length of -1 sends the 200 status with no body, and close ends the exchange.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		http.start();
		// This must be set before sendImage runs, because the thumbnail post goes to this URL.
		System.setProperty("com.lanbelor.inout.thumbnail.url", "http://127.0.0.1:" + http.getAddress().getPort()
				+ "/akim/investigator/admin_picture_import.xml");
		try {
			Hashtable<String, String> h = ImageConversionTest.patientData();
			// With study_uid removed and connection entries added, one table both describes the
			// patient and tells openConnection where to connect.
			h.remove("study_uid");
			h.put("host", "127.0.0.1");
			h.put("port", "" + port);
			h.put("calledAET", "ARCHIVE_DCM");
			h.put("callingAET", "ANY");
			ImageImportExport import_export = new ImageImportExport();
			import_export.openConnection(h);
			// Both images go over one opened connection and arrive with instance numbers 1 and 2,
			// as checked below. Both calls produce a post.
			import_export.sendImage(ImageConversionTest.image(40, 30), null, true, false, false);
			import_export.sendImage(ImageConversionTest.image(40, 30), null, false, false, true);
			import_export.closeConnection();
		} finally {
			// The server is stopped in finally, so a failing send does not leave it bound.
			http.stop(0);
		}

		File[] files = receivedFiles();
		Arrays.sort(files);
		assertEquals(2, files.length);
		List<String> names = new ArrayList<String>();
		for (File f : files) {
			Dataset ds = Mains.read(f);
			assertEquals(UIDs.SecondaryCaptureImageStorage, ds.getString(Tags.SOPClassUID));
			names.add(ds.getString(Tags.PatientName) + " " + ds.getString(Tags.InstanceNumber));
		}
		assertTrue(names.toString(), names.contains("Muster^Maxi 1") && names.contains("Muster^Maxi 2"));
		assertEquals(2, posts.size());
		// Only the first post is inspected: a form field named content that holds an XML document
		// with an image element.
		assertTrue(posts.get(0), posts.get(0).startsWith("content=<?xml") && posts.get(0).contains("<image>/9j/"));
	}

	@Test
	public void sendCachedImagesAndRemoveThem() throws Exception {
		List<String> cached = new ArrayList<String>();
		for (int i = 1; i <= 3; i++) {
			Dataset ds = new Image2Dicom().createDataset(ImageConversionTest.image(8, 8), i, ImageConversionTest.patientData(), false);
			ds.setFileMetaInfo(DcmObjectFactory.getInstance().newFileMetaInfo(ds, UIDs.ExplicitVRLittleEndian));
			cached.add(ImageConversionTest.write(ds, tmp.newFile("cached" + i)).getPath());
		}
		// the third file ends in its pixel data
		File cut = new File(cached.get(2));
		byte[] whole = Files.readAllBytes(cut.toPath());
		// Eight by eight grey pixels are 64 bytes of pixel data. Cutting 20 bytes leaves 44 of
		// them, so the third file cannot be read whole.
		Files.write(cut.toPath(), Arrays.copyOf(whole, whole.length - 20));
		new ImageSender("127.0.0.1", port, "ARCHIVE_DCM", "ANY").sendImages(cached);

		// Two of the three files arrive. The first is deleted once sent, while the truncated one
		// stays on disk.
		assertEquals(2, receivedFiles().length);
		assertFalse(new File(cached.get(0)).exists());
		assertTrue("a file that cannot be read whole stays cached", cut.exists());
		// The received copy is explicit VR little endian, the syntax the cached files declared,
		// and still monochrome.
		String dump = Mains.tool(received, "dcmdump", receivedFiles()[0].getPath());
		assertTrue(dump, dump.contains("LittleEndianExplicit") && dump.contains("MONOCHROME2"));
	}
}
