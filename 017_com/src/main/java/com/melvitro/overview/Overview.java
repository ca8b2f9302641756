/*
 * Collects device elements built by OverviewDevice into one DOM document rooted at an overview
 * element. The selected device is copied directly under the root. Preferred called and calling
 * devices are copied into one preferredCalled and one preferredCalling group, each created on
 * first use, and a device is skipped when its group already holds its name. The has-methods tell
 * whether either group exists, and writeXML serializes the whole document.
 */
package com.melvitro.overview;

import java.io.OutputStream;
import java.io.OutputStreamWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Overview {
	private DocumentBuilder builder = DocumentBuilderFactoryImpl.newInstance().newDocumentBuilder();
	protected Document document = builder.newDocument();
	protected Element root = (Element)document.appendChild(
			document.createElement("overview"));

	public Overview() throws Exception {
	}
	public Element getElement() {
		return root;
	}
	
	public void addSelectedDevice(OverviewDevice device) {
		// The device element belongs to its own document, so it must be deep-copied into this one
		// before it can be appended.
		Node node = document.importNode(device.getElement(), true);
		root.appendChild(node);
	}
	public void addCallingDevice(OverviewDevice device) {
		NodeList list = getElement().getElementsByTagName("preferredCalling");
		if(list.getLength() == 0) {
			Node el = document.createElement("preferredCalling");
			Node node = document.importNode(device.getElement(), true);
			el.appendChild(node);
			root.appendChild(el);
		} else {
			Node el = list.item(0);
			// Each name element under the group is compared with the new device's name, and a
			// match returns without adding the device.
			NodeList added_devices = ((Element)el).getElementsByTagName("name");
			for(int i = 0; i < added_devices.getLength(); i++) {
				if (added_devices.item(i).getFirstChild().getNodeValue().equals(device.getName()))
					return;
			}
			Node node = document.importNode(device.getElement(), true);
			el.appendChild(node);
			// el is already a child of root, so appending it again only moves the group to the end
			// of root.
			root.appendChild(el);
		}
	}
	public boolean hasPreferredCallingDevice() {
		return (getElement().getElementsByTagName("preferredCalling").getLength() != 0);
	}
	public void addCalledDevice(OverviewDevice device) {
		NodeList list = getElement().getElementsByTagName("preferredCalled");
		if(list.getLength() == 0) {
			Node el = document.createElement("preferredCalled");
			Node node = document.importNode(device.getElement(), true);
			el.appendChild(node);
			root.appendChild(el);
		} else {
			Node el = list.item(0);
			NodeList added_devices = ((Element)el).getElementsByTagName("name");
			for(int i = 0; i < added_devices.getLength(); i++) {
				if (added_devices.item(i).getFirstChild().getNodeValue().equals(device.getName()))
					return;
			}
			Node node = document.importNode(device.getElement(), true);
			el.appendChild(node);
			root.appendChild(el);
		}
	}
	public boolean hasPreferredCalledDevice() {
		return (getElement().getElementsByTagName("preferredCalled").getLength() != 0);
	}
	public void writeXML(OutputStream stream) throws Exception {
		Transformer transformer = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // Serializing the owner document writes the overview element as the document element,
        // indented and encoded as UTF-8.
        transformer.transform( new DOMSource( root.getOwnerDocument() ), new StreamResult( new OutputStreamWriter( stream, "utf-8" )));
	}
}
