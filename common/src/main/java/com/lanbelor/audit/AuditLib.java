package com.lanbelor.audit;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XML support of the audit messages: new documents and their text form.
 */
public final class AuditLib {

	private static DocumentBuilderFactory documents;
	private static TransformerFactory transformers;

	private AuditLib() {
	}

	/**
	 * Sets up the XML factories. Called on first use, and may be called ahead of it.
	 */
	public static synchronized void init() {
		if (documents == null) {
			documents = DocumentBuilderFactory.newInstance();
			documents.setNamespaceAware(true);
			transformers = TransformerFactory.newInstance();
		}
	}

	public static synchronized Document newDocument() {
		init();
		try {
			return documents.newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The element and its content as XML text, without an XML declaration.
	 */
	public static String toString(Element element) {
		Transformer transformer;
		synchronized (AuditLib.class) {
			init();
			try {
				transformer = transformers.newTransformer();
			} catch (TransformerException e) {
				throw new IllegalStateException(e);
			}
		}
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter out = new StringWriter();
		try {
			transformer.transform(new DOMSource(element), new StreamResult(out));
		} catch (TransformerException e) {
			throw new IllegalStateException(e);
		}
		return out.toString();
	}
}
