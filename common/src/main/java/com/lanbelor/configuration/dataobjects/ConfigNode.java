/*
 * Wraps a configurationNode DOM element and reads its direct children again on each call, with
 * nothing cached: getChilds collects child elements with one tag name in document order,
 * getConfigNode searches them by name and getConfigEntries wraps each as an entry.
 */
package com.lanbelor.configuration.dataobjects;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One configurationNode element of a configuration document: a named group of configuration
 * nodes and entries.
 */
public class ConfigNode {

	private final Element element;

	public ConfigNode(Element element) {
		this.element = element;
	}

	public String getName() {
		return element.getAttribute("name");
	}

	/**
	 * @return the child configurationNode with the name, or null
	 */
	public ConfigNode getConfigNode(String name) {
		for (Element e : getChilds(element, "configurationNode")) {
			// The first child in document order with the name wins, so a later one with the same
			// name is never returned.
			if (name.equals(e.getAttribute("name")))
				return new ConfigNode(e);
		}
		return null;
	}

	public ConfigEntry[] getConfigEntries() {
		List<Element> childs = getChilds(element, "configEntry");
		ConfigEntry[] entries = new ConfigEntry[childs.size()];
		for (int i = 0; i < entries.length; i++)
			entries[i] = new ConfigEntry(childs.get(i));
		return entries;
	}

	/**
	 * Text and comment nodes and deeper descendants are skipped; the list is empty, never null,
	 * when no child matches.
	 */
	static List<Element> getChilds(Element parent, String name) {
		List<Element> childs = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name))
				childs.add((Element) n);
		}
		return childs;
	}
}
