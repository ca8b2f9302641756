package com.lanbelor.configuration.dataobjects;

import com.lanbelor.configuration.exception.ConfigurationException;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One configEntry element of a configuration document. It holds values, each an element with a
 * key attribute whose name gives the type:
 * <pre>
 * &lt;configEntry name="..." verifyClass="..."&gt;
 *   &lt;string key="k" value="v"/&gt; &lt;boolean key="k" value="true"/&gt; &lt;int key="k" value="1"/&gt;
 *   &lt;multi key="k"&gt;&lt;value value="a"/&gt;&lt;value value="b"/&gt;&lt;/multi&gt;
 *   &lt;file key="k" value="name.xml"&gt;&lt;base64 value="..."/&gt;&lt;/file&gt;
 * &lt;/configEntry&gt;
 * </pre>
 */
public class ConfigEntry {

	private final Element element;

	public ConfigEntry(Element element) {
		this.element = element;
	}

	public Element getElement() {
		return element;
	}

	public String getName() {
		return element.getAttribute("name");
	}

	/**
	 * The class name of the VerifyEntryClass that checks this entry.
	 */
	public String getVerifyClass() {
		return element.getAttribute("verifyClass");
	}

	/**
	 * @return the value element with the key, or null
	 */
	public Element getConfigElement(String key) {
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && key.equals(((Element) n).getAttribute("key")))
				return (Element) n;
		}
		return null;
	}

	/**
	 * @return the value, null when the entry has none with the key
	 */
	public String getStringValue(String key) {
		Element e = getConfigElement(key);
		return e == null ? null : e.getAttribute("value");
	}

	/**
	 * @return the value, false when the entry has none with the key
	 */
	public boolean getBooleanValue(String key) {
		String value = getStringValue(key);
		return value != null && Boolean.parseBoolean(value.trim());
	}

	/**
	 * @throws ConfigurationException when the entry has no number with the key
	 */
	public int getIntValue(String key) throws ConfigurationException {
		String value = getStringValue(key);
		if (value == null)
			throw new ConfigurationException("No value '" + key + "' in configuration entry '" + getName() + "'");
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new ConfigurationException(e);
		}
	}

	/**
	 * @return the value children of the element, or its own value as the only one; null when the
	 *         entry has none with the key
	 */
	public String[] getMultiValue(String key) {
		Element e = getConfigElement(key);
		if (e == null)
			return null;
		List<String> values = new ArrayList<String>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals("value"))
				values.add(((Element) n).getAttribute("value"));
		}
		if (values.isEmpty() && e.hasAttribute("value"))
			values.add(e.getAttribute("value"));
		return values.toArray(new String[values.size()]);
	}

	/**
	 * @return the data embedded in the base64 child of the element, or null when none is
	 */
	public byte[] getBinaryValue(String key) {
		Element e = getConfigElement(key);
		for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals("base64"))
				return Base64.getMimeDecoder().decode(((Element) n).getAttribute("value"));
		}
		return null;
	}
}
