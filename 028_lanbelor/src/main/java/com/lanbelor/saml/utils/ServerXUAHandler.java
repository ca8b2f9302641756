package com.lanbelor.saml.utils;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.saml.validators.DefaultSAMLAssertionValidator;
import com.lanbelor.saml.validators.SamlValidationException;
import com.lanbelor.security.soap.SoapSecurity;
import com.lanbelor.security.soap.SoapSecurityException;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.writer.XmlSerializer;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.opensaml.saml2.core.Assertion;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * The receiving side of XUA: takes the SAML assertions out of the WS-Security header of a SOAP
 * request and checks them.
 */
public class ServerXUAHandler {

	private final SOAPMessage message;
	private SAMLResultContainer container;

	public ServerXUAHandler(SOAPMessage message) {
		this.message = message;
	}

	/**
	 * Reads the assertions of the WS-Security header; the first one authenticates the user.
	 * @throws GeneralSAMLException if the header holds no assertion
	 */
	public void createSAMLResultContainer() throws SOAPException, SoapSecurityException, GeneralSAMLException,
			IOException, SAXException, ParserConfigurationException {
		// Read from a copy parsed anew: OpenSAML can't unmarshal the elements of a SAAJ message
		// itself, and the copy keeps every namespace declaration the signatures cover
		ByteArrayOutputStream envelope = new ByteArrayOutputStream();
		new XmlSerializer().serialize(message.getSOAPPart(), envelope);
		List<Element> assertions = new SoapSecurity().getSAML2Assertions(
				new XmlReader().read(envelope.toByteArray()));
		if (assertions == null || assertions.isEmpty()) {
			throw new GeneralSAMLException("No SAML assertion found in the WS-Security header");
		}
		container = new SAMLResultContainer((Assertion) SAML2Utils.fromElement(assertions.get(0)));
	}

	/**
	 * @return the container made by createSAMLResultContainer
	 */
	public SAMLResultContainer getSAMLResultContainer() {
		return container;
	}

	/**
	 * Checks the dates, the signature against the trusted certificates and the issuer of an
	 * assertion.
	 * @param validateSchemaAndSpec whether the assertion is also checked against the SAML schema
	 * and specification
	 * @throws SamlValidationException if a check fails
	 */
	public static void checkAssertion(Assertion assertion, ArchiveLogMessage l, X509Certificate[] trusted,
			boolean validateSchemaAndSpec) throws GeneralSAMLException, SamlValidationException {
		DefaultSAMLAssertionValidator validator = new DefaultSAMLAssertionValidator(l);
		if (validateSchemaAndSpec) {
			validator.validate(assertion, trusted);
		} else {
			validator.checkDates(assertion);
			validator.checkSignature(assertion, trusted);
			validator.checkIssuer(assertion);
		}
	}
}
