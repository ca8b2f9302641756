/*
 * Parses the sample role mapping with RoleMappingParser and looks up the "Administrator" role. The
 * test has no assertions and passes when parsing and lookup throw nothing.
 */
package com.lanbelor.saml.issuer;

import com.lanbelor.junit.TestTools;
import com.lanbelor.saml.issuer.epsos.rolemapping.RoleMappingParser;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.DefaultBootstrap;
import org.opensaml.xml.ConfigurationException;
import org.w3c.dom.Document;

public class TestRoleMapping extends TestTools {

	/**
	 * OpenSAML is bootstrapped once for the whole class here, whereas TestIdentityAssertion
	 * repeats it in each test.
	 */
	@BeforeClass
	public static void setUp() throws ConfigurationException {
		DefaultBootstrap.bootstrap();
	}

	@Test
	public void test() throws FactoryConfigurationError, Exception {

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setIgnoringElementContentWhitespace(true);
		dbf.setValidating(true);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(getInputStream("testData/sample-role-mapping.xml"));

		ArchiveLogMessage log = new ArchiveLogMessage(new Action("TESTER"), "TESTER");

		// getInstance selects a parser by the format name "EPSOSv1". parse() takes no arguments,
		// so the document and logger are set on the parser before it is called.
		RoleMappingParser parser = RoleMappingParser.getInstance("EPSOSv1");
		parser.setDocument(doc);
		parser.setLogger(log);
		parser.parse();
		parser.searchAndCreate("Administrator");
	}
}
