/*
 * Parses XML from a stream, byte array, file or string, building a new namespace-aware
 * DocumentBuilder on every call, so no parser state is shared between calls. The byte and file
 * variants both go through read(InputStream), and the file variant closes its stream when done.
 * extractStyleSheetUrl works on an already parsed document and can strip the stylesheet
 * instruction from it.
 */
package com.lanbelor.xml.reader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses XML into a namespace-aware DOM document.
 */
public class XmlReader
{
	/**
	 * Captures the value of href, allowing spaces around "=" and either quote style; in
	 * type="text/xsl" href='a.xsl', group 1 is a.xsl.
	 */
	private static final Pattern HREF = Pattern.compile("href\\s*=\\s*[\"']([^\"']*)[\"']");

	public XmlReader()
	{
	}

	private DocumentBuilder builder() throws ParserConfigurationException
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder();
	}

	public Document read(InputStream in) throws SAXException, IOException, ParserConfigurationException
	{
		return builder().parse(in);
	}

	public Document read(byte[] xml) throws SAXException, IOException, ParserConfigurationException
	{
		return read(new ByteArrayInputStream(xml));
	}

	public Document read(File file) throws SAXException, IOException, ParserConfigurationException
	{
		try (InputStream in = new FileInputStream(file)) {
			return read(in);
		}
	}

	/**
	 * @param xml the XML text itself
	 */
	public Document read(String xml) throws SAXException, IOException, ParserConfigurationException
	{
		// Parsing from a Reader supplies characters directly, so any encoding declared in the XML
		// prolog does not control how this text is decoded.
		return builder().parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * Returns the href of the document's xml-stylesheet processing instruction, or null when it
	 * has none.
	 * @param remove also takes the instruction out of the document
	 */
	public static String extractStyleSheetUrl(Document document, boolean remove)
	{
		// Only the document node's own children are scanned, where prolog instructions sit, and
		// the first xml-stylesheet instruction found decides the result.
		for (Node node = document.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE
					&& "xml-stylesheet".equals(((ProcessingInstruction) node).getTarget())) {
				Matcher m = HREF.matcher(((ProcessingInstruction) node).getData());
				// Removal happens before the match is checked, so the instruction is dropped even
				// when it has no href; returning right after removal keeps the sibling walk from
				// continuing from a detached node.
				if (remove) document.removeChild(node);
				return m.find() ? m.group(1) : null;
			}
		}
		return null;
	}
}
