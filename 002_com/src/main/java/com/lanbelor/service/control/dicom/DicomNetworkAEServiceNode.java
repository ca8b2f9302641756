package com.lanbelor.service.control.dicom;

/**
 * The process tree node of the called AEs of a connection.
 */
public class DicomNetworkAEServiceNode extends ServiceNode {

	public DicomNetworkAEServiceNode(String name) {
		super(name);
	}

	public void addDicomNetworkAE(String name, String connectClass, String state) {
		addPart("dicomNetworkAE", name, connectClass, state);
	}

	public void addDicomService(DicomTransferCapabilitiesServiceNode services) {
		addChild(services);
	}

	public void addDicomCallingAE(DicomAETitleServiceNode callingAes) {
		addChild(callingAes);
	}
}
