/*
 * Builds an Overview for one named device. It looks the device up through a DicomDeviceManager
 * bound to the login organisation's LDAP connection, then adds the devices named by its
 * application entities' preferred called and calling AE titles.
 */
package com.melvitro.overview;

import com.lanbelor.configuration.dicom.dataobjects.DicomDevice;
import com.lanbelor.configuration.dicom.dataobjects.DicomNetworkAE;
import com.lanbelor.configuration.dicom.manager.DicomDeviceManager;
import com.melvitro.ldap.LDAPConnectionMap;

import flashgateway.io.ASObject;

public class OverviewCreator {

	public OverviewCreator() {
	}
	public Overview createOverview(ASObject aso, String selected_device, boolean ip_lookup) throws Exception {
		Overview overview = new Overview();
		DicomDeviceManager manager = new DicomDeviceManager(LDAPConnectionMap.getInstance().getLoginOrganisationConnection(aso));
		DicomDevice device = manager.getDeviceForName(selected_device);
		overview.addSelectedDevice(new OverviewDevice(device, ip_lookup));

		DicomNetworkAE[] ae_list = device.getNetworkAEList(); 
		for(int i = 0; i < ae_list.length; i++) {
			String[] called = ae_list[i].getDicomPreferredCalledAETitle();
			for(int x = 0; x < called.length; x++) {
				// A called AE title that cannot be resolved is printed and skipped, so the rest of
				// the overview is still built.
				try {
					DicomDevice called_d = manager.getDeviceForAE(called[x]);
					overview.addCalledDevice(new OverviewDevice(called_d, ip_lookup));
				} catch (Exception e) {
					System.out.println(e.getMessage());
				}
			}
			String[] calling = ae_list[i].getDicomPreferredCallingAETitle();
			for(int x = 0; x < calling.length; x++) {
				// Unlike the called loop, a lookup failure here is not caught and aborts the whole
				// createOverview call.
				DicomDevice calling_d = manager.getDeviceForAE(calling[x]);
				overview.addCallingDevice(new OverviewDevice(calling_d, ip_lookup));
			}
		}
		return overview;
	}
}
