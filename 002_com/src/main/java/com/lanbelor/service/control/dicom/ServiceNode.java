package com.lanbelor.service.control.dicom;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A node of the process tree of a device: named parts (device, connections, AEs, services), each
 * with the class that switches it and its state ("info" running, "severe" stopped), and nodes
 * below it.
 */
public abstract class ServiceNode {

	private final String name;
	private final ArrayList<String[]> parts = new ArrayList<String[]>();
	private final ArrayList<ServiceNode> childs = new ArrayList<ServiceNode>();

	protected ServiceNode(String name) {
		this.name = name;
	}

	protected void addPart(String type, String partName, String connectClass, String state) {
		parts.add(new String[] { type, partName, connectClass, state });
	}

	protected void addChild(ServiceNode node) {
		childs.add(node);
	}

	public Element toXML(Document doc) {
		Element e = doc.createElement("serviceNode");
		if (name != null)
			e.setAttribute("name", name);
		for (String[] p : parts) {
			Element part = doc.createElement(p[0]);
			part.setAttribute("name", p[1]);
			part.setAttribute("class", p[2]);
			part.setAttribute("state", p[3]);
			e.appendChild(part);
		}
		for (ServiceNode child : childs)
			e.appendChild(child.toXML(doc));
		return e;
	}
}
