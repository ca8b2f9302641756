package com.lanbelor.xml.writer;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes a DOM document or element to a stream, as it stands: no indentation is added, so the
 * output parses back into the same tree.
 */
public class XmlSerializer
{
	private String encoding = "UTF-8";

	public XmlSerializer()
	{
	}

	public XmlSerializer(String encoding)
	{
		this.encoding = encoding;
	}

	/**
	 * @param node a document, element or fragment
	 * @param out receives the XML in this serializer's encoding; it is flushed, not closed
	 */
	public void serialize(Node node, OutputStream out) throws IOException
	{
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.transform(new DOMSource(node), new StreamResult(out));
			out.flush();
		} catch (TransformerException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Writes with the given output format (JDK serializer).
	 */
	public void serialize(Node node, OutputStream out, com.sun.org.apache.xml.internal.serialize.OutputFormat format) throws IOException
	{
		if (format.getEncoding() == null) format.setEncoding(encoding);
		com.sun.org.apache.xml.internal.serialize.XMLSerializer serializer = new com.sun.org.apache.xml.internal.serialize.XMLSerializer(out, format);
		serializer.setNamespaces(true);
		if (node instanceof Document) serializer.serialize((Document) node);
		else if (node instanceof DocumentFragment) serializer.serialize((DocumentFragment) node);
		else serializer.serialize((Element) node);
		out.flush();
	}

	/**
	 * Writes with the given output format (Xerces serializer).
	 */
	public void serialize(Node node, OutputStream out, org.apache.xml.serialize.OutputFormat format) throws IOException
	{
		if (format.getEncoding() == null) format.setEncoding(encoding);
		org.apache.xml.serialize.XMLSerializer serializer = new org.apache.xml.serialize.XMLSerializer(out, format);
		serializer.setNamespaces(true);
		if (node instanceof Document) serializer.serialize((Document) node);
		else if (node instanceof DocumentFragment) serializer.serialize((DocumentFragment) node);
		else serializer.serialize((Element) node);
		out.flush();
	}
}
