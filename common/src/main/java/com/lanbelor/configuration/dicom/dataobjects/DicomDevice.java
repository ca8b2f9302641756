package com.lanbelor.configuration.dicom.dataobjects;

import com.lanbelor.ldap.objectclass.core.LdapObject;

import javax.naming.directory.Attributes;

/**
 * A DICOM device (object class dicomDevice, DICOM PS3.15 Annex H) with its network AEs and network
 * connections. Its entry dicomDeviceName=&lt;name&gt; lies below the devices root.
 */
public class DicomDevice extends LdapObject {
	private static final long serialVersionUID = -773512044530329641L;

	private final DicomNetworkConnection[] networkConnections;
	private final DicomNetworkAE[] networkAEs;
	private ApplicationProcess applicationProcess;

	public DicomDevice(String dn, Attributes attributes, DicomNetworkConnection[] networkConnections, DicomNetworkAE[] networkAEs) {
		super(dn, attributes);
		this.networkConnections = networkConnections;
		this.networkAEs = networkAEs;
	}

	public String getDicomDeviceName() {
		return getValue("dicomDeviceName");
	}

	/**
	 * @return the application process that names the device, null when there is none
	 */
	public ApplicationProcess getApplicationProcess() {
		return applicationProcess;
	}

	public void setApplicationProcess(ApplicationProcess applicationProcess) {
		this.applicationProcess = applicationProcess;
	}

	public DicomNetworkAE[] getNetworkAEList() {
		return networkAEs;
	}

	public DicomNetworkConnection[] getNetworkConnectionList() {
		return networkConnections;
	}

	/**
	 * @return the kinds of the device, such as ARCHIVE
	 */
	public String[] getDicomPrimaryDeviceType() {
		return getValues("dicomPrimaryDeviceType");
	}

	public String[] getDicomInstitutionName() {
		return getValues("dicomInstitutionName");
	}

	public String[] getDicomInstitutionAddress() {
		return getValues("dicomInstitutionAddress");
	}

	public String[] getDicomInstitutionDepartmentName() {
		return getValues("dicomInstitutionDepartmentName");
	}

	public String getDicomStationName() {
		return getValue("dicomStationName");
	}
}
