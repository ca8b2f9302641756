/*
 * Drives the import dialog against an in-memory LDAP directory and a storage commitment peer that
 * acts as the archive. The directory holds a PACS device with one network connection and an
 * ARCHIVE AE, plus a VIEWER workstation device. The dialog must offer only the archive, fill in
 * host and port when the AE is chosen, and on import call its listener. The listener extracts the
 * DICOMDIR files and sends them with a CStore created with the port that the peer has for the
 * calling AE XDM_DICOM.
 */
package com.lanbelor.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.exchange.image2dicom.Image2Dicom;
import com.lanbelor.exchange.in.dicom.DicomImportDialog;
import com.lanbelor.exchange.in.dicom.DicomImportListener;
import com.lanbelor.exchange.in.dicom.cstore.CStore;
import com.lanbelor.exchange.in.dicom.ddir.DicomDirFileExtractor;
import com.lanbelor.ldap.connection.config.LdapConfigurationReader;
import com.lanbelor.ldap.directory.LocalDirectory;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.dict.UIDs;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.stgcmtpeer.StorageCommitmentPeer;

/**
 * The import dialog offers the archives of the directory's DICOM configuration, fills host and
 * port from the chosen AE, and its listener sends the files of a DICOMDIR to that archive.
 */
public class DicomImportDialogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private InMemoryDirectoryServer server;
	private DicomImportDialog dialog;

	@Before
	public void startDirectory() throws Exception {
		server = LocalDirectory.start(0);
		// The settings property points LdapConfigurationReader at a file LocalDirectory writes for
		// this server; it is cleared again in stop.
		System.setProperty(LdapConfigurationReader.SETTINGS_PROPERTY, LocalDirectory.writeSettings(server).getPath());
	}

	@After
	public void stop() throws Exception {
		if (dialog != null) {
			dialog.dispose();
		}
		server.shutDown(true);
		System.clearProperty(LdapConfigurationReader.SETTINGS_PROPERTY);
		// The send leaves cstore.log in the working directory, so the file is deleted after each
		// test.
		new File("cstore.log").delete();
	}

	/** the components of the type in the dialog, in the order they were added */
	private static <T> List<T> find(Container c, Class<T> type, List<T> found) {
		// Depth-first walk: each component is added before those inside it, so indexes follow the
		// order of adding and nesting.
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				find((Container) child, type, found);
			}
		}
		return found;
	}

	@Test
	public void importsTheFilesOfADicomDirIntoTheChosenArchive() throws Exception {
		// The commitment port is found free before the peer starts; the peer binds port 0 and
		// returns the port it got.
		int commitment_port = Dcmtk.freePort();
		Map<String, String> requesters = new ConcurrentHashMap<String, String>();
		requesters.put("XDM_DICOM", "127.0.0.1:" + commitment_port);
		File archive = tmp.newFolder("archive");
		StorageCommitmentPeer peer = new StorageCommitmentPeer("ARCHIVE", archive, requesters);
		int port = peer.start(0);

		String devices = "cn=Devices,cn=DICOM Configuration,dc=example,dc=org";
		String device = "dicomDeviceName=PACS," + devices;
		// The ARCHIVE AE reaches its hostname and port through the connection entry it references,
		// and it accepts associations but does not initiate them.
		server.add("dn: " + device, "objectClass: dicomDevice", "dicomDeviceName: PACS", "dicomInstalled: TRUE",
				"dicomPrimaryDeviceType: ARCHIVE");
		server.add("dn: cn=dicom," + device, "objectClass: dicomNetworkConnection", "cn: dicom",
				"dicomHostname: 127.0.0.1", "dicomPort: " + port);
		server.add("dn: dicomAETitle=ARCHIVE," + device, "objectClass: dicomNetworkAE", "dicomAETitle: ARCHIVE",
				"dicomNetworkConnectionReference: cn=dicom," + device, "dicomAssociationInitiator: FALSE",
				"dicomAssociationAcceptor: TRUE");
		// VIEWER is a workstation device with no AE entry.
		server.add("dn: dicomDeviceName=VIEWER," + devices, "objectClass: dicomDevice", "dicomDeviceName: VIEWER",
				"dicomInstalled: TRUE", "dicomPrimaryDeviceType: WSD");

		File dir = tmp.newFolder("DICOM", "ST1");
		for (int i = 1; i <= 2; i++) {
			Dataset ds = new Image2Dicom().createDataset(ImageConversionTest.image(8, 8), i, ImageConversionTest.patientData(), true);
			ds.setFileMetaInfo(DcmObjectFactory.getInstance().newFileMetaInfo(ds, UIDs.ExplicitVRLittleEndian));
			ImageConversionTest.write(ds, new File(dir, "IMG" + i));
		}
		Mains.tool(tmp.getRoot(), "dcmmkdir", "+r", "DICOM");
		final File dicomdir = new File(tmp.getRoot(), "DICOMDIR");

		final List<String> events = new ArrayList<String>();
		final CStore cstore = new CStore("XDM_DEVICE", "127.0.0.1", commitment_port, "XDM_DICOM");
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					dialog = new DicomImportDialog(null, new Rectangle(0, 0, 800, 800), "Dicom Import", false);
					dialog.addDicomImportListener(new DicomImportListener() {
						public void onDicomImportSuccess() {
							events.add("success");
							try {
								File[] files = new DicomDirFileExtractor().extractFiles(dicomdir);
								// The success callback itself sends the DICOMDIR files without
								// TLS, with the host, port and AE titles the dialog holds, and
								// shows CStore's result in the dialog. Any exception is rethrown
								// unchecked.
								dialog.setLogText(cstore.store(files, dialog.getHost(), dialog.getPort(),
										dialog.getCalledAETitle(), dialog.getCallingAETitle(), false));
							} catch (Exception e) {
								throw new RuntimeException(e);
							}
						}

						public void onDicomImportFailed(Exception e) {
							events.add("failed " + e);
						}

						public void onDicomImportCanceled() {
							events.add("canceled");
						}
					});
					dialog.importDicomDirImages(dicomdir);
				}
			});
			// importDicomDirImages has returned on the event thread by now, and the dialog must be
			// showing.
			assertTrue(dialog.isShowing());

			// The order from find fixes the roles: combo 0 picks the device and combo 1 the AE,
			// while field 1 holds the host and field 2 the port.
			final List<JComboBox> combos = find(dialog, JComboBox.class, new ArrayList<JComboBox>());
			final List<JTextField> fields = find(dialog, JTextField.class, new ArrayList<JTextField>());
			final List<JButton> buttons = new ArrayList<JButton>();
			for (JButton b : find(dialog, JButton.class, new ArrayList<JButton>())) {
				if (b.getText().length() != 0) {
					buttons.add(b); // import and cancel, not the combo boxes' arrows
				}
			}
			assertEquals("only the archive is offered", 2, combos.get(0).getItemCount());
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					// Selecting on the event thread lets the dialog's listeners fill in host and
					// port before the asserts below read them.
					combos.get(0).setSelectedItem("PACS");
					combos.get(1).setSelectedItem("ARCHIVE");
				}
			});
			// The host field must read localhost, although the directory stores 127.0.0.1.
			assertEquals("localhost", fields.get(1).getText());
			assertEquals("" + port, fields.get(2).getText());

			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					// The first labelled button starts the import; doClick runs its listeners on
					// the event thread before invokeAndWait returns.
					buttons.get(0).doClick();
				}
			});
			// Exactly one success event must have come, the dialog must close with OK status, the
			// second button must now read "close", and both images must be in the archive folder.
			assertEquals("[success]", events.toString());
			assertEquals(DicomImportDialog.CLOSE_STATUS_OK, dialog.getCloseStatus());
			assertEquals("close", buttons.get(1).getText());
			assertEquals(2, archive.list().length);
		} finally {
			// The peer is stopped even when an assertion fails, and the dialog is disposed in
			// stop.
			peer.stop();
		}
	}
}
