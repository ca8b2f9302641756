/*
 * Its parts are tagged dicomDevice, and its children are connection and service nodes, which
 * ServiceNode.toXML renders below it.
 */
package com.lanbelor.service.control.dicom;

/**
 * The process tree node of the device.
 */
public class DicomDeviceServiceNode extends ServiceNode {

	/**
	 * The null name means its serviceNode element gets no name attribute.
	 */
	public DicomDeviceServiceNode() {
		super(null);
	}

	public void addDicomDevice(String name, String connectClass, String state) {
		addPart("dicomDevice", name, connectClass, state);
	}

	public void addDicomConnection(DicomNetworkConnectionServiceNode connections) {
		addChild(connections);
	}

	public void addDicomService(DicomTransferCapabilitiesServiceNode services) {
		addChild(services);
	}
}
