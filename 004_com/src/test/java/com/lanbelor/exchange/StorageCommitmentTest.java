/*
 * Runs CStore against a StorageCommitmentPeer that stores files in a temporary folder and sends
 * the commitment result to the host and port listed for the calling AE title in its requesters
 * map. The result arrives asynchronously and shows up only as a log message. A handler on the
 * service logger therefore collects messages into a list that awaitLog polls under its lock. The
 * test also checks that unknown called AE titles are refused, using dcmtk's echoscu and storescu
 * as outside clients.
 */
package com.lanbelor.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanbelor.exchange.image2dicom.Image2Dicom;
import com.lanbelor.exchange.in.dicom.cstore.CStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.UIDs;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.stgcmtpeer.StorageCommitmentPeer;

/**
 * C-STORE with storage commitment: the archive stand-in stores the files, answers the N-ACTION
 * and reports the result to the commitment server CStore started.
 */
public class StorageCommitmentTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** held, so that the logger with the handler is not collected */
	private final Logger logger = Logger.getLogger("com.lanbelor.dicom.service");
	/**
	 * Logging threads write this list while awaitLog reads it, so every access holds its lock.
	 */
	private final List<String> logs = new ArrayList<String>();
	private final Handler handler = new Handler() {
		public void publish(LogRecord record) {
			synchronized (logs) {
				logs.add(record.getMessage());
			}
		}

		public void flush() {
		}

		public void close() {
		}
	};

	/**
	 * Runs after each test: it stops collecting messages and deletes cstore.log from the working
	 * directory.
	 */
	@After
	public void removeLog() {
		logger.removeHandler(handler);
		new File("cstore.log").delete();
	}

	/**
	 * Polls up to 100 times with 50 ms pauses, about five seconds, and returns the first message
	 * that contains the text.
	 */
	private String awaitLog(String text) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			synchronized (logs) {
				for (String log : logs) {
					if (log.contains(text)) {
						return log;
					}
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no log with " + text + " in " + logs);
	}

	@Test
	public void storeWithCommitment() throws Exception {
		logger.addHandler(handler);
		int commitment_port = Dcmtk.freePort();
		// Maps the calling AE title to host:port, so the peer knows where to send its event
		// report. The port is chosen before CStore starts listening on it.
		Map<String, String> requesters = new ConcurrentHashMap<String, String>();
		requesters.put("XDM_DICOM", "127.0.0.1:" + commitment_port);
		File archive = tmp.newFolder("archive");
		StorageCommitmentPeer peer = new StorageCommitmentPeer("ARCHIVE", archive, requesters);
		// Passing 0 lets the peer choose its port, which start returns.
		int port = peer.start(0);
		try {
			CStore cstore = new CStore("XDM_DEVICE", "127.0.0.1", commitment_port, "XDM_DICOM");
			File[] files = new File[3];
			String[] iuids = new String[3];
			for (int i = 0; i < 3; i++) {
				Dataset ds = new Image2Dicom().createDataset(ImageConversionTest.image(8, 8), i + 1,
						ImageConversionTest.patientData(), true);
				if (i == 1) {
					// The second file uses explicit VR little endian, so files in both transfer
					// syntaxes are stored and committed.
					ds.setFileMetaInfo(DcmObjectFactory.getInstance().newFileMetaInfo(ds, UIDs.ExplicitVRLittleEndian));
				}
				if (i == 2) {
					// a SOP class the archive does not take: not stored, so not committed
					ds.putXX(Tags.SOPClassUID, "1.2.840.10008.5.1.4.1.1.2");
					// The file meta information is rebuilt from the dataset after the SOP class
					// change, so it carries the new class.
					ds.setFileMetaInfo(DcmObjectFactory.getInstance().newFileMetaInfo(ds, UIDs.ImplicitVRLittleEndian));
				}
				iuids[i] = ds.getString(Tags.SOPInstanceUID);
				files[i] = ImageConversionTest.write(ds, tmp.newFile("img" + i + ".dcm"));
			}

			// The third file is not sent, but its UID still appears in the commitment result: the
			// first two UIDs are COMMITTED and the third is FAILED 112, one failure in all.
			String log = cstore.store(files, "127.0.0.1", port, "ARCHIVE", "XDM_DICOM", false);
			assertTrue(log, log.contains("stored " + files[0]) && log.contains("stored " + files[1])
					&& log.contains("not sent " + files[2]));
			assertEquals(2, archive.list().length);
			String report = awaitLog("items failed in NEventReport");
			assertTrue(report, report.contains("1 items failed") && report.contains(iuids[0] + "=COMMITTED")
					&& report.contains(iuids[1] + "=COMMITTED") && report.contains(iuids[2] + "=FAILED 112"));

			try {
				// Sending to the called AE title OTHER must fail at association time with an
				// IOException.
				cstore.store(files, "127.0.0.1", port, "OTHER", "XDM_DICOM", false);
				fail("association to an unknown AE title accepted");
			} catch (IOException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("refused the association"));
			}

			// dcmtk's echoscu reaches the commitment server, storescu the archive stand-in
			Mains.tool(tmp.getRoot(), "echoscu", "-aec", "XDM_DICOM", "127.0.0.1", "" + commitment_port);
			Mains.tool(tmp.getRoot(), "storescu", "-aec", "ARCHIVE", "127.0.0.1", "" + port, files[0].getPath());
			// Exit code 1 is expected here, because echoscu to the AE title OTHER must be refused.
			Mains.run(tmp.getRoot(), 1, java.util.Arrays.asList("echoscu", "-aec", "OTHER", "127.0.0.1", "" + commitment_port));
		} finally {
			// The peer is stopped in finally, so its port is released even when an assertion
			// fails.
			peer.stop();
		}
	}
}
