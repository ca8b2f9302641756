/*
 * Collects device nodes in the order they are added and renders them under one services root.
 */
package com.lanbelor.service;

import com.lanbelor.service.control.dicom.DicomDeviceServiceNode;

import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The process tree of devices as XML: a services element with one serviceNode per device.
 */
public class ServiceXmlCreator {

	private final ArrayList<DicomDeviceServiceNode> devices = new ArrayList<DicomDeviceServiceNode>();

	public void addDevice(DicomDeviceServiceNode device) {
		devices.add(device);
	}

	/**
	 * Each call builds a new document, so no two returned roots share an owner document. Devices
	 * added after a call appear only in later calls.
	 */
	public Element getXML() throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("services");
		doc.appendChild(root);
		for (DicomDeviceServiceNode device : devices)
			root.appendChild(device.toXML(doc));
		// The root element is returned, not the document; the document is reachable through
		// getOwnerDocument.
		return root;
	}
}
