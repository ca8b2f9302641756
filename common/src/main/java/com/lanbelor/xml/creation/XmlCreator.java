/*
 * Static helpers that build new namespace-aware DOM documents, parse bytes or streams through
 * XmlReader, deep-copy a document and edit elements in place. Edits act directly on the nodes
 * passed in, and no method returns a copy except cloneDocument. appendElement takes the namespace
 * from its parent, so the namespace chosen for the root decides the namespace of every element
 * added below it.
 */
package com.lanbelor.xml.creation;

import com.lanbelor.xml.reader.XmlReader;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Builds and changes DOM documents. New elements take the namespace of their parent.
 */
public class XmlCreator
{
	/**
	 * @return a new document with an empty root element of that name
	 */
	public static Document createDocument(String rootName) throws ParserConfigurationException
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document document = factory.newDocumentBuilder().newDocument();
		// The root is made with createElement, so it has no namespace URI, and children later
		// added through appendElement get no namespace either.
		document.appendChild(document.createElement(rootName));
		return document;
	}

	public static Document createDocument(byte[] xml) throws SAXException, IOException, ParserConfigurationException
	{
		return new XmlReader().read(xml);
	}

	public static Document createDocument(InputStream xml) throws SAXException, IOException, ParserConfigurationException
	{
		return new XmlReader().read(xml);
	}

	public static Document cloneDocument(Document document)
	{
		// Only the root element is imported, with its whole subtree, so comments or processing
		// instructions outside the root (such as an xml-stylesheet) are not carried into the copy.
		Document copy = document.getImplementation().createDocument(null, null, null);
		copy.appendChild(copy.importNode(document.getDocumentElement(), true));
		return copy;
	}

	public static Node appendElement(Element parent, String name)
	{
		// The child gets the parent's namespace URI; a qualified name such as "p:x" also sets a
		// prefix, while a plain name leaves it unprefixed.
		Element child = parent.getOwnerDocument().createElementNS(parent.getNamespaceURI(), name);
		return parent.appendChild(child);
	}

	public static void addAttribute(Element element, String name, String value)
	{
		element.setAttribute(name, value);
	}

	public static void addAttributeNS(Element element, String namespace, String name, String value)
	{
		element.setAttributeNS(namespace, name, value);
	}

	public static void removeAttribute(Element element, String name)
	{
		element.removeAttribute(name);
	}

	/**
	 * Replaces the element's content by the text.
	 */
	public static void setContent(Element element, String text)
	{
		// setTextContent removes every child node, child elements included, and a null or empty
		// text leaves the element with no children at all.
		element.setTextContent(text);
	}
}
