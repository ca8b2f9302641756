package com.lanbelor.security.soap.wsse11;

import com.lanbelor.security.soap.SoapSecurity;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;

/**
 * Converts between a SOAP 1.2 message and its envelope as a DOM document.
 */
public class SoapToDocument {

	public SoapToDocument() {
	}

	public Document toDocument(SOAPMessage message) throws SOAPException {
		return SoapSecurity.toDocument(message);
	}

	public SOAPMessage toSoap(Document envelope) throws SOAPException {
		return SoapSecurity.toSoap(envelope);
	}
}
