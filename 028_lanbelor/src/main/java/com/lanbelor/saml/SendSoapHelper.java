/*
 * Adds WS-Addressing 2005/08 headers to an outgoing SOAP header and sends the message through the
 * inherited request call. Callers build the message, add these headers, call saveChanges, and then
 * call send.
 */
package com.lanbelor.saml;

import com.lanbelor.soap.SoapClient;
import com.lanbelor.soap.exception.SoapFaultException;
import com.lanbelor.soap.util.UUIDFactory;

import java.net.MalformedURLException;

import javax.net.ssl.SSLException;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

public class SendSoapHelper extends SoapClient {

	public SendSoapHelper() {
		super();
	}

	/**
	 * Adds To only for http-style destinations, then Action and MessageID, then RelatesTo, or
	 * ReplyTo when relatesTo is null. A null to throws here, because it is lower-cased before
	 * anything else.
	 */
	public void addAddressingToSoapHeader(SOAPHeader soapHeader,
			  String soapAction, String to, String messageID, String relatesTo, String replyTo)
			  throws SOAPException {

			 soapHeader.addNamespaceDeclaration(
			 	"addressing", "http://www.w3.org/2005/08/addressing");

			 String destination = to;

			 // The prefix check also passes https; a value ending in ?wsdl or ?localwsdl is
			 // written without that suffix, and any other destination gets no To element.
			 if (destination.toLowerCase().startsWith("http")) {
			  SOAPElement To = soapHeader.addChildElement("To", "addressing");
			  destination = destination.replace("?wsdl", "").replace("?localwsdl", "");
			  To.addTextNode(destination);
			  // mustUnderstand uses the SOAP 1.2 envelope namespace with value 1, so the receiver
			  // must process To, and Action below, or fault.
			  To.addAttribute(new QName("http://www.w3.org/2003/05/soap-envelope",
			    "mustUnderstand", "env"), "1");
			 }

			 SOAPElement Action = soapHeader.addChildElement("Action", "addressing");
			 Action.addTextNode(soapAction);
			 Action.addAttribute(new QName("http://www.w3.org/2003/05/soap-envelope",
			   "mustUnderstand", "env"), "1");

			 SOAPElement MessageID = soapHeader.addChildElement("MessageID", "addressing");
			 // A null messageID gets a generated, upper-cased UUID prefixed with uuid:; an empty
			 // string is written as given.
			 if (messageID != null) {
			  MessageID.addTextNode(messageID);
			 } else {
			  MessageID.addTextNode("uuid:" + UUIDFactory.getInstance().newUUID().toString().toUpperCase());  
			 }

			 if (relatesTo != null) {
			  SOAPElement RelatesTo = soapHeader.addChildElement("RelatesTo",
			    "addressing");
			  RelatesTo.addTextNode(relatesTo);
			 } else {
			  SOAPElement ReplyTo = soapHeader.addChildElement("ReplyTo", "addressing");
			  // A null or empty replyTo falls back to the WS-Addressing anonymous address.
			  if (replyTo == null || replyTo.length() == 0) {
			   ReplyTo.addChildElement("Address", "addressing").addTextNode("http://www.w3.org/2005/08/addressing/anonymous");
			  } else {
			   ReplyTo.addChildElement("Address", "addressing").addTextNode(replyTo);
			  }
			 }
			}

	public SOAPMessage send(SOAPMessage toSoap, String endpoint)
			throws SSLException, MalformedURLException, SOAPException,
			SoapFaultException {
		// Passes straight through to the inherited request, which throws SoapFaultException and
		// the other declared exceptions.
		return request(toSoap, endpoint);
	}
	
}
