package com.lanbelor.soap.fault;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The first SOAP 1.2 Fault of an envelope: its Code and Reason. Either is null when the Fault
 * lacks it, and both are null when the envelope has no Fault.
 */
public class Fault
{
	public static final String SOAP12_NS = "http://www.w3.org/2003/05/soap-envelope";

	private FaultCode code = null;
	private FaultReason reason = null;

	public Fault(Document envelope)
	{
		Element fault = (Element) envelope.getElementsByTagNameNS(SOAP12_NS, "Fault").item(0);
		if (fault == null) return;
		Element codeElement = child(fault, "Code");
		if (codeElement != null) code = new FaultCode(text(child(codeElement, "Value")));
		Element reasonElement = child(fault, "Reason");
		if (reasonElement != null) reason = new FaultReason(text(child(reasonElement, "Text")));
	}

	public FaultCode getCode()
	{
		return code;
	}

	public FaultReason getReason()
	{
		return reason;
	}

	static Element child(Element parent, String localName)
	{
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && SOAP12_NS.equals(n.getNamespaceURI()) && localName.equals(n.getLocalName())) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String text(Element e)
	{
		return e == null ? null : e.getTextContent().trim();
	}
}
