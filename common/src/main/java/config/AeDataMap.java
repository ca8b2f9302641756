package config;

import com.lanbelor.configuration.dicom.dataobjects.DicomDevice;
import com.lanbelor.configuration.dicom.dataobjects.DicomNetworkAE;
import com.lanbelor.configuration.dicom.dataobjects.DicomNetworkConnection;
import com.lanbelor.configuration.dicom.manager.DicomDeviceManager;

import java.util.HashMap;

import javax.naming.NameNotFoundException;

/**
 * The application entities of the DICOM configuration by AE title, read from the directory when
 * first asked for: host and port are those of the AE's first connection with a port.
 */
public class AeDataMap {

	private static final HashMap<String, AEData> map = new HashMap<String, AEData>();
	private static String spiritDcmDeviceName;
	private static String spiritDomain;

	/**
	 * @return the AE, null when the configuration has no AE with the title or it has no port
	 */
	public static synchronized AEData getAeData(String aet) throws Exception {
		AEData data = map.get(aet);
		if (data != null)
			return data;
		DicomDevice device;
		try {
			device = new DicomDeviceManager().getDeviceForAE(aet, false);
		} catch (NameNotFoundException e) {
			return null;
		}
		DicomNetworkAE[] aes = device.getNetworkAEList();
		for (int i = 0; i < aes.length; i++) {
			if (!aet.equals(aes[i].getDicomAETitle()))
				continue;
			DicomNetworkConnection[] nwc = aes[i].getNetworkConnectionList();
			for (int j = 0; j < nwc.length; j++) {
				if (nwc[j].getDicomPort() > 0) {
					data = new AEData(aet, nwc[j].getDicomHostname(), nwc[j].getDicomPort(), null);
					map.put(aet, data);
					return data;
				}
			}
		}
		return null;
	}

	public static synchronized void clearAeDataMap() {
		map.clear();
	}

	public static void setSpiritDcmDeviceName(String name) { spiritDcmDeviceName = name; }
	public static String getSpiritDcmDeviceName() { return spiritDcmDeviceName; }
	public static void setSpiritDomain(String domain) { spiritDomain = domain; }
	public static String getSpiritDomain() { return spiritDomain; }
}
