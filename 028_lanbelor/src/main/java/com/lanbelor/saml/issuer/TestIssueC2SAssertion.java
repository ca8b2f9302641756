/*
 * Smoke test for C2SAssertionIssuer. After bootstrapping OpenSAML, it loads an NPI mapping
 * document from disk and issues an assertion for "sampleuser" with the value 60 and a single
 * audience. It then checks that both the returned assertion and the signed element are non-null
 * before printing the element.
 */
package com.lanbelor.saml.issuer;

import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.writer.XmlSerializer;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.junit.Assert;
import org.junit.Test;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.xml.ConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class TestIssueC2SAssertion {
	@Test
	public void testIssueC2SAssertion() throws GeneralSAMLException, FileNotFoundException, SAXException, IOException, ParserConfigurationException, ConfigurationException {

		DefaultBootstrap.bootstrap();
		ArchiveLogMessage log = new ArchiveLogMessage(new Action("Issue"), "Issue");

		C2SAssertionIssuer issuer = new C2SAssertionIssuer(log);
		Assert.assertNotNull(issuer);

		// The path is resolved against the working directory rather than loaded through TestTools,
		// so the test must run from the directory that contains test/testData.
		Document mapping = new XmlReader().read(new File("test/testData/c2s/npi-mappings.xml"));
		Assert.assertNotNull(mapping);

		// Four optional arguments are null; the mapping document goes in as the last argument, not
		// through a setter as with IdentityAssertion.
		Assertion back = issuer.issue("urn_example-issuer:sts", "sampleuser", 60, new String[] {
			"Audience"
		}, null, null, null, null, "TREATMENT", mapping);
		Assert.assertNotNull(back);

		Element  element = issuer.getSignedElement();
		Assert.assertNotNull(element);

		new XmlSerializer().serialize(element, System.out);
	}
}
