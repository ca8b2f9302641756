package com.lanbelor.service.control.dicom;

/**
 * The process tree node of the network connections of a device.
 */
public class DicomNetworkConnectionServiceNode extends ServiceNode {

	public DicomNetworkConnectionServiceNode(String name) {
		super(name);
	}

	public void addDicomConnection(String name, String connectClass, String state) {
		addPart("dicomConnection", name, connectClass, state);
	}

	public void addDicomNetworkAE(DicomNetworkAEServiceNode aes) {
		addChild(aes);
	}
}
