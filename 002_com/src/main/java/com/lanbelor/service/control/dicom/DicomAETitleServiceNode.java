package com.lanbelor.service.control.dicom;

/**
 * The process tree node of the calling AEs of a called AE.
 */
public class DicomAETitleServiceNode extends ServiceNode {

	public DicomAETitleServiceNode(String name) {
		super(name);
	}

	public void addDicomCallingAE(String name, String connectClass, String state) {
		addPart("dicomCallingAE", name, connectClass, state);
	}
}
