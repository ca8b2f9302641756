/*
 * Builds a MapperConfiguration from an XML file by storing the name and value attributes of every
 * property element, at any depth, under that name.
 */
package com.lanbelor.hl7v3.mapping.configuration;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a mapper configuration file: &lt;mapperConfiguration&gt; with &lt;property name="..."
 * value="..."/&gt; elements.
 */
public class ConfigurationParser {

	public static MapperConfiguration parseConfigurationFile(String path) throws Exception {
		MapperConfiguration configuration = new MapperConfiguration();
		NodeList properties = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path))
				.getElementsByTagName("property");
		for (int i = 0; i < properties.getLength(); i++) {
			Element property = (Element) properties.item(i);
			// A repeated name overwrites the earlier value, since set puts into a map.
			configuration.set(property.getAttribute("name"), property.getAttribute("value"));
		}
		return configuration;
	}
}
