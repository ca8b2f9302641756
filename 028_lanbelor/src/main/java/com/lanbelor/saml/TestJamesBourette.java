/*
 * Reads a captured SOAP message from test/testData/partner_in.txt, takes its first SAML 2
 * assertion and verifies that assertion's XML signature. The certificate used for verification is
 * taken from the signature's own KeyInfo. Data flows from the DOM message through SoapSecurity and
 * SAML2Utils into an OpenSAML Assertion, then to DefaultSignatureValidator. Bootstrapping runs
 * first so that unmarshalling works.
 */
package com.lanbelor.saml;

import com.lanbelor.saml.sign.validators.DefaultSignatureValidator;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.security.soap.SoapSecurity;
import com.lanbelor.security.soap.SoapSecurityException;
import com.lanbelor.xml.reader.XmlReader;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.xml.signature.X509Certificate;
import org.opensaml.xml.signature.X509Data;
import org.opensaml.xml.util.Base64;
import org.opensaml.xml.validation.ValidationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class TestJamesBourette {

	 /**
     * Init XMLObjectBuilerFactory
     */
    @BeforeClass 
    public static void setUpBeforeClass() throws Exception {
        DefaultBootstrap.bootstrap();
    }
	
	@Test
	public void test() throws FileNotFoundException, SAXException, IOException, ParserConfigurationException, SOAPException, SoapSecurityException, GeneralSAMLException, ValidationException {
		
		Document message = (new XmlReader()).read(new File("test/testData/partner_in.txt"));
		SoapSecurity ss = new SoapSecurity();
		
		// get(0) throws if the message carries no SAML 2 assertion, which fails the test.
		List<Element> assertions = ss.getSAML2Assertions(message);
		
		Assertion assertion = (Assertion) SAML2Utils.fromElement(assertions.get(0));
		
		
		DefaultSignatureValidator sigVal = new DefaultSignatureValidator( new ArchiveLogMessage (new Action("a"),"s"));
		
		
		// Follows the first X509Data and its first certificate; the value is the Base64 text of
		// the encoded certificate.
		String keyInfo = ((X509Certificate)((X509Data) assertion.getSignature().getKeyInfo().getX509Datas().get(0)).getX509Certificates().get(0)).getValue();
        

		ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(keyInfo));
		// The variable starts as null because it is only assigned inside the try block.
		java.security.cert.X509Certificate signingCertificate=null;
		
		// Any parse failure is turned into a ValidationException, which the test method already
		// declares.
		try {
			signingCertificate  = SAML2Utils.readX509(bais);
		} catch (Exception e) {
			throw new ValidationException("Unable to build an X509Structure");
		}

		sigVal.validate(assertion.getSignature(), signingCertificate);

	}

}
