/*
 * Builds a request in the endpoint's SOAP protocol, or SOAP 1.2 when there is no endpoint, by
 * filling the header in a fixed order (addressing, then Security, then the extra block) and
 * copying the body document in. createSoapAttachment runs createSoap first and then adds XOP
 * holders and MIME parts to the finished message. Both end with saveChanges, so the message they
 * return can be sent at once; the helpers mustUnderstand and addAddressing keep the attribute form
 * matching the envelope's version.
 */
package com.lanbelor.soap;

import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapAttachment;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.soap.util.UUIDFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds SOAP request messages: a WS-Addressing header (To, Action, MessageID, ReplyTo or
 * RelatesTo), the endpoint's security tokens in a WS-Security header, an optional extra header
 * block, and the given document as the body.
 */
public class SoapMessageCreator
{
	public static final String WSA_NS = "http://www.w3.org/2005/08/addressing";
	public static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	public static final String XOP_NS = "http://www.w3.org/2004/08/xop/include";
	public static final String ANONYMOUS = "http://www.w3.org/2005/08/addressing/anonymous";

	public SoapMessageCreator()
	{
	}

	public SOAPMessage createSoap(SoapParameter parameter, Document body) throws SOAPException
	{
		SoapEndpoint endpoint = parameter.getEndpoint();
		String protocol = endpoint != null ? endpoint.getProtocol() : SOAPConstants.SOAP_1_2_PROTOCOL;
		SOAPMessage message = MessageFactory.newInstance(protocol).createMessage();
		SOAPEnvelope envelope = message.getSOAPPart().getEnvelope();
		// A new envelope may lack a header; adding one gives every later appendChild a parent.
		SOAPHeader header = envelope.getHeader() != null ? envelope.getHeader() : envelope.addHeader();
		Document owner = envelope.getOwnerDocument();
		String envNs = envelope.getNamespaceURI();

		if (endpoint != null && endpoint.getEndpoint() != null && endpoint.getEndpoint().toLowerCase().startsWith("http")) {
			addAddressing(header, envNs, "To", endpoint.getEndpoint(), true);
		}
		if (parameter.getAction() != null) {
			addAddressing(header, envNs, "Action", parameter.getAction(), true);
		}
		// Without a given id, a fresh one of the form "urn:uuid:" plus the 36-character UUID is
		// used.
		addAddressing(header, envNs, "MessageID", parameter.getMessageId() != null ? parameter.getMessageId()
				: "urn:uuid:" + UUIDFactory.getInstance().newUUID(), false);
		// RelatesTo and ReplyTo are exclusive: a reply carries only RelatesTo, and any other
		// message carries a ReplyTo whose Address falls back to the anonymous address.
		if (parameter.getRelatesTo() != null) {
			addAddressing(header, envNs, "RelatesTo", parameter.getRelatesTo(), false);
		} else {
			Element replyTo = addAddressing(header, envNs, "ReplyTo", null, false);
			Element address = owner.createElementNS(WSA_NS, "wsa:Address");
			address.setTextContent(parameter.getReplyTo() != null ? parameter.getReplyTo() : ANONYMOUS);
			replyTo.appendChild(address);
		}

		// The Security element is written only when there is at least one token; null tokens are
		// skipped, and importNode copies each token, so the endpoint's own elements stay in their
		// document.
		if (endpoint != null && endpoint.getSecurityTokens() != null && endpoint.getSecurityTokens().length > 0) {
			Element security = owner.createElementNS(WSSE_NS, "wsse:Security");
			// The attribute takes the envelope's namespace and the header's prefix, so it matches
			// what the header itself uses.
			security.setAttributeNS(envNs, header.getPrefix() + ":mustUnderstand", mustUnderstand(envNs));
			for (Element token : endpoint.getSecurityTokens()) {
				if (token != null) security.appendChild(owner.importNode(token, true));
			}
			header.appendChild(security);
		}
		if (parameter.getSoapHeaderInformation() != null) {
			header.appendChild(owner.importNode(parameter.getSoapHeaderInformation(), true));
		}

		SOAPBody soapBody = envelope.getBody();
		// A null or empty body document leaves the SOAP body empty.
		if (body != null && body.getDocumentElement() != null) {
			soapBody.appendChild(owner.importNode(body.getDocumentElement(), true));
		}
		// Commits the changes so the MIME headers that HttpSOAPConnection.call sends match the
		// content.
		message.saveChanges();
		return message;
	}

	/**
	 * As createSoap; each attachment becomes an element {xopNamespace}xopTagName appended to the
	 * body's first element (or to the body itself when it has none), holding an xop:Include of a
	 * MIME part or, when inline, the base64 content. Null entries are skipped.
	 */
	public SOAPMessage createSoapAttachment(SoapParameter parameter, Document body, SoapAttachment[] attachments) throws SOAPException
	{
		SOAPMessage message = createSoap(parameter, body);
		if (attachments == null) return message;
		// Holders go under the body's first child, so a body built from a document lands inside
		// that document's root element.
		Element root = (Element) message.getSOAPBody().getFirstChild();
		if (root == null) root = message.getSOAPBody();
		Document owner = message.getSOAPPart().getEnvelope().getOwnerDocument();
		for (SoapAttachment attachment : attachments) {
			if (attachment == null) continue;
			// Angle brackets are stripped: "<a@b>" becomes "a@b", which then serves as the element
			// id, as the href "cid:a@b" and, bracketed again, as the part's Content-ID.
			String id = attachment.getContentId().replaceAll("^<|>$", "");
			Element holder = owner.createElementNS(attachment.getXopNamespace(), attachment.getXopTagName());
			holder.setAttribute("id", id);
			// Inline content is read fully into memory and written as base64 text, and no MIME
			// part is added.
			if (attachment.isInline()) {
				try {
					ByteArrayOutputStream content = new ByteArrayOutputStream();
					attachment.getDataHandler().writeTo(content);
					holder.setTextContent(Base64.getEncoder().encodeToString(content.toByteArray()));
				} catch (IOException e) {
					throw new SOAPException(e);
				}
			} else {
				Element include = owner.createElementNS(XOP_NS, "xop:Include");
				include.setAttribute("href", "cid:" + id);
				holder.appendChild(include);
				AttachmentPart part = message.createAttachmentPart(attachment.getDataHandler());
				part.setContentType(attachment.getMimeType());
				part.setContentId("<" + id + ">");
				message.addAttachmentPart(part);
			}
			root.appendChild(holder);
		}
		// createSoap has already saved, so the attachments added since need a second save.
		message.saveChanges();
		return message;
	}

	private static String mustUnderstand(String envNs)
	{
		// SOAP 1.2 takes "true" for mustUnderstand, and any other namespace takes "1".
		return SOAPConstants.URI_NS_SOAP_1_2_ENVELOPE.equals(envNs) ? "true" : "1";
	}

	/**
	 * Returns the element so that callers can add children to it, as ReplyTo does; a null value
	 * leaves it empty.
	 */
	private Element addAddressing(SOAPHeader header, String envNs, String name, String value, boolean mustUnderstand)
	{
		Element element = header.getOwnerDocument().createElementNS(WSA_NS, "wsa:" + name);
		if (value != null) element.setTextContent(value);
		if (mustUnderstand) element.setAttributeNS(envNs, header.getPrefix() + ":mustUnderstand", mustUnderstand(envNs));
		header.appendChild(element);
		return element;
	}
}
