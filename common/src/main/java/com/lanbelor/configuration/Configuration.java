package com.lanbelor.configuration;

import com.lanbelor.configuration.dataobjects.ConfigEntry;
import com.lanbelor.configuration.dataobjects.ConfigNode;
import com.lanbelor.configuration.exception.ConfigurationException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A named configuration: an XML document of nested configurationNode elements that hold
 * configEntry elements (see {@link ConfigEntry}), stored as one tianiConfigurationData entry.
 * A value is found by the names of the nodes down to it and its key.
 */
public class Configuration implements Serializable {
	private static final long serialVersionUID = -7350466125883540139L;

	private final String name;
	private String dn;
	private final Attributes attributes;
	private final Document document;
	private String modifyTimestamp;

	/**
	 * @param name the configuration name
	 * @param dn the DN of its entry, null when not stored yet
	 * @param attributes the attributes of its entry (for entryCSN, modifiersName, modifyTimestamp), may be null
	 * @param document the configuration document
	 */
	public Configuration(String name, String dn, Attributes attributes, Document document) {
		this.name = name;
		this.dn = dn;
		this.attributes = attributes;
		this.document = document;
		this.modifyTimestamp = getAttribute("modifyTimestamp");
	}

	public String getName() {
		return name;
	}

	public String getDN() {
		return dn;
	}

	public void setDN(String dn) {
		this.dn = dn;
	}

	public Document getDocument() {
		return document;
	}

	public Node getNode() {
		return document.getDocumentElement();
	}

	private String getAttribute(String id) {
		try {
			Attribute a = attributes == null ? null : attributes.get(id);
			return a == null ? null : (String) a.get();
		} catch (NamingException e) {
			return null;
		}
	}

	public String getEntryCSN() {
		return getAttribute("entryCSN");
	}

	public String getModifiersName() {
		return getAttribute("modifiersName");
	}

	/**
	 * The time of the stored entry this copy was read from; writing checks it when asked to.
	 */
	public String getModifyTimestamp() {
		return modifyTimestamp;
	}

	public void setModifyTimestamp(String modifyTimestamp) {
		this.modifyTimestamp = modifyTimestamp;
	}

	/**
	 * @param path the names of the nested configurationNode elements, from the top
	 */
	public ConfigNode getConfigNode(String[] path) throws ConfigurationException {
		ConfigNode node = new ConfigNode(document.getDocumentElement());
		for (int i = 0; i < path.length && node != null; i++)
			node = node.getConfigNode(path[i]);
		if (node == null)
			throw new ConfigurationException("No node " + String.join("/", path) + " in configuration " + name);
		return node;
	}

	/**
	 * @return the entries of the node that hold a value with the key
	 */
	public ConfigEntry[] getConfigEntriesContainingConfigElementWithKey(String[] path, String key)
			throws ConfigurationException {
		List<ConfigEntry> found = new ArrayList<ConfigEntry>();
		for (ConfigEntry entry : getConfigNode(path).getConfigEntries()) {
			if (entry.getConfigElement(key) != null)
				found.add(entry);
		}
		return found.toArray(new ConfigEntry[found.size()]);
	}

	/**
	 * @return the first entry of the node that holds a value with the key, else an entry
	 *         without values
	 * @throws ConfigurationException when there is no node at the path
	 */
	private ConfigEntry getConfigEntry(String[] path, String key) throws ConfigurationException {
		ConfigEntry[] entries = getConfigEntriesContainingConfigElementWithKey(path, key);
		return entries.length != 0 ? entries[0] : new ConfigEntry(document.createElement("configEntry"));
	}

	/**
	 * @return the value, null when the node holds none with the key
	 */
	public String getStringValue(String[] path, String key) throws ConfigurationException {
		return getConfigEntry(path, key).getStringValue(key);
	}

	/**
	 * @return the value, false when the node holds none with the key
	 */
	public boolean getBooleanValue(String[] path, String key) throws ConfigurationException {
		return getConfigEntry(path, key).getBooleanValue(key);
	}

	public int getIntValue(String[] path, String key) throws ConfigurationException {
		return getConfigEntry(path, key).getIntValue(key);
	}

	/**
	 * @return the embedded file data, null when the node holds none with the key
	 */
	public byte[] getBinaryValue(String[] path, String key) throws ConfigurationException {
		return getConfigEntry(path, key).getBinaryValue(key);
	}

	public String getStringValue(String node, String subNode, String key) throws ConfigurationException {
		return getStringValue(new String[] {node, subNode}, key);
	}

	public boolean getBooleanValue(String node, String subNode, String key) throws ConfigurationException {
		return getBooleanValue(new String[] {node, subNode}, key);
	}

	public int getIntValue(String node, String subNode, String key) throws ConfigurationException {
		return getIntValue(new String[] {node, subNode}, key);
	}

	public byte[] getBinaryValue(String node, String subNode, String key) throws ConfigurationException {
		return getBinaryValue(new String[] {node, subNode}, key);
	}
}
