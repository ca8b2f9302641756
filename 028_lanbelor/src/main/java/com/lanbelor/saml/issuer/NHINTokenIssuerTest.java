/*
 * Three JUnit tests for the NHIN assertion path, each reading settings from the
 * ServerXUAConfiguration singleton. The first issues a signed assertion with NHIN_TokenIssuer,
 * prints it, and validates it against the configured trusted certificates. The second validates an
 * assertion read from a test data file. The third bootstraps OpenSAML, wraps a stored document as
 * a SOAP message, and checks that ServerXUAHandler extracts an OpenSAML authentication assertion
 * from it. Any failure shows up as a thrown exception, because the validators signal rejection by
 * throwing rather than by returning a result.
 */
package com.lanbelor.saml.issuer;

import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.saml.utils.ServerXUAHandler;
import com.lanbelor.saml.validators.DefaultSAMLAssertionValidator;
import com.lanbelor.saml.validators.SamlValidationException;
import com.lanbelor.security.soap.SoapSecurity;
import com.lanbelor.security.soap.SoapSecurityException;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.writer.XmlSerializer;
import com.lanbelor.xua.configuration.server.ServerXUAConfiguration;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPException;

import org.junit.Assert;
import org.junit.Test;
import org.opensaml.DefaultBootstrap;
import org.opensaml.xml.ConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class NHINTokenIssuerTest {

	@Test
	public void test() throws GeneralSAMLException, IOException, SamlValidationException {
		ServerXUAConfiguration conf = ServerXUAConfiguration.getInstance();
		ArchiveLogMessage l = new ArchiveLogMessage(new Action("NHIN"), "NHIN");
		NHIN_TokenIssuer i = new NHIN_TokenIssuer(l);
		// The configured issuer certificate doubles as the holder-of-key certificate. The patient
		// id is null, so the assertion gets no XACML resource-id attribute.
		Element retu = i.issueNHIN("CN=Jane Q. Sample,O=1.22.333.4444,UID=jsample", "John R. Example", "Administrator", "Family Medical Clinic", "http://familymedicalclinic.org", "TREATMENT", "urn:oid:1.2.3.4", null, conf.getIssuer_certificate(), "http://www.wsaTo.org","Execute");
		new XmlSerializer().serialize(retu,System.out);
		DefaultSAMLAssertionValidator v = new DefaultSAMLAssertionValidator(l);
		// Rejection of the freshly signed assertion throws SamlValidationException, which fails
		// the test.
		v.validate(retu, conf.getTrusted_certs());
	}
	
	@Test
	public void testFromNHIN() throws FileNotFoundException, SAXException, IOException, ParserConfigurationException, GeneralSAMLException, SamlValidationException {
		Document doc = new XmlReader().read(new File ("test/testData/inland3.xml"));
		ServerXUAConfiguration conf = ServerXUAConfiguration.getInstance();
		ArchiveLogMessage l = new ArchiveLogMessage(new Action("NHIN"), "NHIN");
		DefaultSAMLAssertionValidator v = new DefaultSAMLAssertionValidator(l);
		// Validates the root element of the parsed file, so the file's document element must
		// itself be the assertion.
		v.validate(doc.getDocumentElement(), conf.getTrusted_certs());
	}
	
	@Test
	public void testAegisNoConditions_OnlySAMLResultContainer() throws FileNotFoundException, SAXException, IOException, ParserConfigurationException, GeneralSAMLException, SOAPException, SoapSecurityException, ConfigurationException {
		// Initialize OPENSAML
		DefaultBootstrap.bootstrap();

		Document doc = new XmlReader().read(new File ("test/testData/inland4"));
		ServerXUAHandler handler = new ServerXUAHandler(SoapSecurity.toSoap(doc));
		// createSAMLResultContainer has to run first; the container read on the next line is the
		// one it builds.
		handler.createSAMLResultContainer();
		Assert.assertNotNull(handler.getSAMLResultContainer().getAuthnAssertionOpensaml());
	}

}
