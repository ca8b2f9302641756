package com.lanbelor.service.control.dicom;

/**
 * The process tree node of the services of a called AE or device.
 */
public class DicomTransferCapabilitiesServiceNode extends ServiceNode {

	public DicomTransferCapabilitiesServiceNode(String name) {
		super(name);
	}

	public void addDicomService(String name, String connectClass, String state) {
		addPart("dicomService", name, connectClass, state);
	}
}
