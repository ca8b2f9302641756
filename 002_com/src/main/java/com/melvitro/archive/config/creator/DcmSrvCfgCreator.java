package com.melvitro.archive.config.creator;

import com.lanbelor.configuration.dicom.dataobjects.DicomDevice;
import com.lanbelor.configuration.dicom.dataobjects.DicomNetworkAE;
import com.lanbelor.configuration.dicom.dataobjects.DicomNetworkConnection;
import com.lanbelor.configuration.dicom.dataobjects.DicomTransferCapabilities;

import java.net.InetAddress;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

import org.apache.log4j.Category;

/**
 * Creates the archive device when the directory lacks it: an installed ARCHIVE device with one
 * network connection on this host and one called AE on it that stores (with verification),
 * finds, moves and commits storage. The AE title and port are those of the system properties spirit.archive.aet
 * and spirit.archive.port (default SPIRIT_ARCHIVE, 11112).
 */
public class DcmSrvCfgCreator {

	private static final Category sysLog = Category.getInstance("spirit.archive.Cfg");

	private static final String[] TSX = { "1.2.840.10008.1.2.1", "1.2.840.10008.1.2" };

	/** Transfer capability common name (service.name) and SOP class. */
	private static final String[][] CAPABILITIES = {
			{ "C-Store.Verification", "1.2.840.10008.1.1" },
			{ "C-Store.CTImageStorage", "1.2.840.10008.5.1.4.1.1.2" },
			{ "C-Store.MRImageStorage", "1.2.840.10008.5.1.4.1.1.4" },
			{ "C-Store.SecondaryCaptureImageStorage", "1.2.840.10008.5.1.4.1.1.7" },
			{ "C-Find.PatientRootFind", "1.2.840.10008.5.1.4.1.2.1.1" },
			{ "C-Find.StudyRootFind", "1.2.840.10008.5.1.4.1.2.2.1" },
			{ "C-Move.PatientRootMove", "1.2.840.10008.5.1.4.1.2.1.2" },
			{ "C-Move.StudyRootMove", "1.2.840.10008.5.1.4.1.2.2.2" },
			{ "StgCmt.StorageCommitmentPushModel", "1.2.840.10008.1.20.1" } };

	public static Category getSysLog() {
		return sysLog;
	}

	/**
	 * @return a new installed archive device of the name, without connections and AEs
	 */
	public static DicomDevice getDevice(String name) {
		BasicAttributes attrs = new BasicAttributes(true);
		BasicAttribute objectclass = new BasicAttribute("objectClass");
		objectclass.add("top");
		objectclass.add("dicomDevice");
		attrs.put(objectclass);
		attrs.put("dicomDeviceName", name);
		attrs.put("dicomInstalled", "TRUE");
		attrs.put("dicomPrimaryDeviceType", "ARCHIVE");
		return new DicomDevice(null, attrs, new DicomNetworkConnection[0], new DicomNetworkAE[0]);
	}

	/**
	 * @return the device with a network connection on this host and the called AE on it
	 */
	public static DicomDevice createHostAetNC(DicomDevice device, String name) throws Exception {
		String host = InetAddress.getLocalHost().getHostName();
		DicomNetworkConnection nc = new DicomNetworkConnection(name + "-" + host, host);
		nc.setDicomPort(Integer.parseInt(System.getProperty("spirit.archive.port", "11112")));
		nc.setDicomInstalled(true);

		DicomTransferCapabilities[] tcs = new DicomTransferCapabilities[CAPABILITIES.length];
		for (int i = 0; i < tcs.length; i++)
			tcs[i] = new DicomTransferCapabilities(CAPABILITIES[i][0], CAPABILITIES[i][1], "SCP", TSX);
		DicomNetworkAE newAe = new DicomNetworkAE(System.getProperty("spirit.archive.aet", "SPIRIT_ARCHIVE"), true, true, new String[0]);
		newAe.setDicomInstalled(true);
		DicomNetworkAE ae = new DicomNetworkAE(null, newAe.getLdapAttributes(), new DicomNetworkConnection[] { nc }, tcs);

		sysLog.info("create device " + name + " with AE " + ae.getDicomAETitle() + " on " + host + ":" + nc.getDicomPort());
		return new DicomDevice(null, device.getLdapAttributes(), new DicomNetworkConnection[] { nc }, new DicomNetworkAE[] { ae });
	}
}
