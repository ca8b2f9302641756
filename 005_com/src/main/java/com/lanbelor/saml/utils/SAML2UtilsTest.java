/*
 * Tests SAML2Utils conversions between DOM and OpenSAML objects. It parses sample SAML files into
 * a Response and checks its ID, and it writes a purpose-of-transaction value to an Assertion and
 * reads it back. It also marshals an Assertion to an Element under four pairings of the
 * JDK-internal and standalone Apache Xerces DOM implementations. In those tests, buildAssertion
 * parses the minimal sample with one implementation, and an anonymous ParserPool on the same or
 * the other implementation is installed in OpenSAML's global Configuration. The output is then
 * printed and compared with the sample through XMLUnit. The pool replacement is process-wide, so
 * it persists into whichever tests run after.
 */
package com.lanbelor.saml.utils;

import com.lanbelor.junit.TestTools;
import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.xml.reader.XmlReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.validation.Schema;

import org.HdrHistogram.Histogram;
import org.LatencyUtils.LatencyStats;
import org.custommonkey.xmlunit.XMLAssert;
import org.custommonkey.xmlunit.XMLUnit;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.impl.AssertionBuilder;
import org.opensaml.saml2.core.impl.AttributeStatementBuilder;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.parse.ParserPool;
import org.opensaml.xml.parse.XMLParserException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SAML2UtilsTest extends TestTools {

	/**
	 * OpenSAML must be bootstrapped before fromElement can find unmarshallers or the builder
	 * factory can supply builders.
	 */
	@BeforeClass
	public static void init() throws ConfigurationException {
		org.opensaml.DefaultBootstrap.bootstrap();
	}

	@Test
	public void testUnmarshall() throws GeneralSAMLException,
			ParserConfigurationException, SAXException, IOException {

		XmlReader reader = new XmlReader();

		// The parsed root goes to fromElement, and the cast to Response succeeds only if the
		// sample's root element unmarshals to a Response; otherwise a ClassCastException fails the
		// test.
		Document element = reader.read(getInputStream("testData/assertionwithpolicy.xml"));

		Response r = (Response) SAML2Utils.fromElement(element.getDocumentElement());

		Assert.assertEquals(r.getID(), "c7063513-9b55-4e8d-be5e-d5888040be7e");

	}

	@Test
	public void testUnmarshall2() throws GeneralSAMLException,
			ParserConfigurationException, SAXException, IOException {

		XmlReader reader = new XmlReader();

		Document element = reader.read(getInputStream("testData/assertionUnsigned.xml"));
		// Same check against the unsigned sample; both samples are expected to carry the same
		// Response ID.
		Response r = (Response) SAML2Utils.fromElement(element.getDocumentElement());

		Assert.assertEquals(r.getID(), "c7063513-9b55-4e8d-be5e-d5888040be7e");

	}

	@Test
	public void testSetPOTAttribute() throws Exception {
		
		org.opensaml.DefaultBootstrap.bootstrap();

		XMLObjectBuilderFactory bf = Configuration.getBuilderFactory();
		AssertionBuilder ab = (AssertionBuilder) bf
				.getBuilder(Assertion.DEFAULT_ELEMENT_NAME);
		Assertion ass = ab.buildObject();
		AttributeStatementBuilder asb = (AttributeStatementBuilder) bf
				.getBuilder(AttributeStatement.DEFAULT_ELEMENT_NAME);
		// The assertion gets one empty AttributeStatement before the setter runs; the test then
		// reads the value back and requires it to equal the one written.
		AttributeStatement a = asb.buildObject();
		ass.getAttributeStatements().add(a);
		String pot = "TEST_PURPOSE";
		SAML2Utils.setPurposeOfTransaction(ass, pot);
		String newpot = SAML2Utils.getPurposeOfTransaction(ass);
		Assert.assertNotNull(newpot);
		Assert.assertEquals(pot, newpot);
	}



	@Test
	public void testMarshallWithSAMEDomImplementationCOM_SUN_ORG_APACHE()
			throws SAXException, IOException, ParserConfigurationException,
			GeneralSAMLException, XMLParserException, TransformerException {
		Assertion a = buildAssertion(new com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl());

		// This pool creates a fresh DocumentBuilder on every request and never reuses one.
		// setSchema and returnBuilder throw IllegalStateException, so the test fails if
		// marshalling calls either of them, and getSchema reports no schema.
		ParserPool pp = new ParserPool() {
			private DocumentBuilderFactory dbf = new com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl();

			public void setSchema(Schema newSchema) {
				throw new IllegalStateException("setSchema called");
			}

			public void returnBuilder(DocumentBuilder builder) {
				throw new IllegalStateException("return Builder called");
			}

			public Document parse(Reader input) throws XMLParserException {
				try {
					return dbf.newDocumentBuilder()
							.parse(new InputSource(input));
				} catch (Exception e) {
					throw new XMLParserException(e);
				}
			}

			public Document parse(InputStream input) throws XMLParserException {
				try {
					return dbf.newDocumentBuilder().parse(input);
				} catch (Exception e) {
					e.printStackTrace();
					throw new XMLParserException(e);
				}
			}

			public Document newDocument() throws XMLParserException {
				try {
					return dbf.newDocumentBuilder().newDocument();
				} catch (ParserConfigurationException e) {
					throw new XMLParserException(e);
				}
			}

			public Schema getSchema() {
				return null;
			}

			@Override
			public DocumentBuilder getBuilder() throws XMLParserException {
				try {
					return dbf.newDocumentBuilder();
				} catch (ParserConfigurationException e) {
					throw new XMLParserException(e);
				}
			}
		};
		// Replaces the global pool that the getParserPool call below reads back; it stays in
		// effect after this test ends.
		Configuration.setParserPool(pp);

		// The two instanceof checks pin which implementation produced the assertion's DOM and
		// which one the pool's builders use. That way the test really marshals with the pairing
		// its name states; here both are the JDK-internal Xerces.
		DOMImplementation targetDOMImpl = a.getDOM().getOwnerDocument()
				.getImplementation();
		DOMImplementation parserDOMImpl = Configuration.getParserPool()
				.getBuilder().getDOMImplementation();

		Assert.assertTrue(targetDOMImpl instanceof com.sun.org.apache.xerces.internal.dom.DOMImplementationImpl);
		Assert.assertTrue(parserDOMImpl instanceof com.sun.org.apache.xerces.internal.dom.DOMImplementationImpl);

		// The element is printed, then its whole owner document is compared with the same file the
		// assertion was parsed from, so marshalling must reproduce the input.
		Element el = SAML2Utils.toElement(a);
		Assert.assertNotNull(el);
		printDocument(el.getOwnerDocument(), System.out);
		checkControlXML("test/testData/assertionMinimal.xml", el);

	}

	@Test
	public void testMarshallWithSAMEDomImplementationORG_APACHE()
			throws SAXException, IOException, ParserConfigurationException,
			GeneralSAMLException, XMLParserException, TransformerException {
		// Both sides use the standalone Apache Xerces here.
		Assertion a = buildAssertion(new org.apache.xerces.jaxp.DocumentBuilderFactoryImpl());
		ParserPool pp = new ParserPool() {
			private DocumentBuilderFactory dbf = new org.apache.xerces.jaxp.DocumentBuilderFactoryImpl();

			public void setSchema(Schema newSchema) {
				throw new IllegalStateException("setSchema called");
			}

			public void returnBuilder(DocumentBuilder builder) {
				throw new IllegalStateException("return Builder called");
			}

			public Document parse(Reader input) throws XMLParserException {
				try {
					return dbf.newDocumentBuilder()
							.parse(new InputSource(input));
				} catch (Exception e) {
					throw new XMLParserException(e);
				}
			}

			public Document parse(InputStream input) throws XMLParserException {
				try {
					return dbf.newDocumentBuilder().parse(input);
				} catch (Exception e) {
					e.printStackTrace();
					throw new XMLParserException(e);
				}
			}

			public Document newDocument() throws XMLParserException {
				try {
					return dbf.newDocumentBuilder().newDocument();
				} catch (ParserConfigurationException e) {
					throw new XMLParserException(e);
				}
			}

			public Schema getSchema() {
				return null;
			}

			@Override
			public DocumentBuilder getBuilder() throws XMLParserException {
				try {
					return dbf.newDocumentBuilder();
				} catch (ParserConfigurationException e) {
					throw new XMLParserException(e);
				}
			}
		};
		Configuration.setParserPool(pp);

		DOMImplementation targetDOMImpl = a.getDOM().getOwnerDocument()
				.getImplementation();
		DOMImplementation parserDOMImpl = Configuration.getParserPool()
				.getBuilder().getDOMImplementation();

		Assert.assertTrue(targetDOMImpl instanceof org.apache.xerces.dom.DOMImplementationImpl);
		Assert.assertTrue(parserDOMImpl instanceof org.apache.xerces.dom.DOMImplementationImpl);

		Element el = SAML2Utils.toElement(a);
		Assert.assertNotNull(el);
		printDocument(el.getOwnerDocument(), System.out);
		checkControlXML("test/testData/assertionMinimal.xml", el);

	}

	@Test
	public void testMarshallWithDIFFERENT_DomImplementationORG_APACHE_FIRST()
			throws SAXException, IOException, ParserConfigurationException,
			GeneralSAMLException, XMLParserException, TransformerException {
		// Mixed pairing: the assertion's DOM comes from Apache Xerces and the pool from the
		// JDK-internal copy.
		Assertion a = buildAssertion(new org.apache.xerces.jaxp.DocumentBuilderFactoryImpl());
		ParserPool pp = new ParserPool() {
			private DocumentBuilderFactory dbf = new com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl();

			public void setSchema(Schema newSchema) {
				throw new IllegalStateException("setSchema called");
			}

			public void returnBuilder(DocumentBuilder builder) {
				throw new IllegalStateException("return Builder called");
			}

			public Document parse(Reader input) throws XMLParserException {
				try {
					return dbf.newDocumentBuilder()
							.parse(new InputSource(input));
				} catch (Exception e) {
					throw new XMLParserException(e);
				}
			}

			public Document parse(InputStream input) throws XMLParserException {
				try {
					return dbf.newDocumentBuilder().parse(input);
				} catch (Exception e) {
					e.printStackTrace();
					throw new XMLParserException(e);
				}
			}

			public Document newDocument() throws XMLParserException {
				try {
					return dbf.newDocumentBuilder().newDocument();
				} catch (ParserConfigurationException e) {
					throw new XMLParserException(e);
				}
			}

			public Schema getSchema() {
				return null;
			}

			@Override
			public DocumentBuilder getBuilder() throws XMLParserException {
				try {
					return dbf.newDocumentBuilder();
				} catch (ParserConfigurationException e) {
					throw new XMLParserException(e);
				}
			}
		};
		Configuration.setParserPool(pp);

		DOMImplementation targetDOMImpl = a.getDOM().getOwnerDocument()
				.getImplementation();
		DOMImplementation parserDOMImpl = Configuration.getParserPool()
				.getBuilder().getDOMImplementation();

		// The Apache factory parses into a deferred DOM by default, so the source implementation
		// is checked against the narrower DeferredDOMImplementationImpl type.
		Assert.assertTrue(targetDOMImpl instanceof org.apache.xerces.dom.DeferredDOMImplementationImpl);
		Assert.assertTrue(parserDOMImpl instanceof com.sun.org.apache.xerces.internal.dom.DOMImplementationImpl);

		Element el = SAML2Utils.toElement(a);
		Assert.assertNotNull(el);
		printDocument(el.getOwnerDocument(), System.out);
		checkControlXML("test/testData/assertionMinimal.xml", el);

	}

	@Test
	public void testMarshallWithDIFFERENT_DomImplementationCOM_SUN_FIRST()
			throws SAXException, IOException, ParserConfigurationException,
			GeneralSAMLException, XMLParserException, TransformerException {
		// Reverse mix: a JDK-internal source DOM with an Apache-backed pool.
		Assertion a = buildAssertion(new com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl());
		ParserPool pp = new ParserPool() {
			private DocumentBuilderFactory dbf = new org.apache.xerces.jaxp.DocumentBuilderFactoryImpl();

			public void setSchema(Schema newSchema) {
				throw new IllegalStateException("setSchema called");
			}

			public void returnBuilder(DocumentBuilder builder) {
				throw new IllegalStateException("return Builder called");
			}

			public Document parse(Reader input) throws XMLParserException {
				try {
					return dbf.newDocumentBuilder()
							.parse(new InputSource(input));
				} catch (Exception e) {
					throw new XMLParserException(e);
				}
			}

			public Document parse(InputStream input) throws XMLParserException {
				try {
					return dbf.newDocumentBuilder().parse(input);
				} catch (Exception e) {
					e.printStackTrace();
					throw new XMLParserException(e);
				}
			}

			public Document newDocument() throws XMLParserException {
				try {
					return dbf.newDocumentBuilder().newDocument();
				} catch (ParserConfigurationException e) {
					throw new XMLParserException(e);
				}
			}

			public Schema getSchema() {
				return null;
			}

			@Override
			public DocumentBuilder getBuilder() throws XMLParserException {
				try {
					return dbf.newDocumentBuilder();
				} catch (ParserConfigurationException e) {
					throw new XMLParserException(e);
				}
			}
		};
		Configuration.setParserPool(pp);

		DOMImplementation targetDOMImpl = a.getDOM().getOwnerDocument()
				.getImplementation();
		DOMImplementation parserDOMImpl = Configuration.getParserPool()
				.getBuilder().getDOMImplementation();

		Assert.assertTrue(targetDOMImpl instanceof com.sun.org.apache.xerces.internal.dom.DOMImplementationImpl);
		Assert.assertTrue(parserDOMImpl instanceof org.apache.xerces.dom.DOMImplementationImpl);

		Element el = SAML2Utils.toElement(a);
		Assert.assertNotNull(el);
		printDocument(el.getOwnerDocument(), System.out);
		checkControlXML("test/testData/assertionMinimal.xml", el);

	}

	@Test
	public void testPerformanceSAMLToElement() throws Exception {
		// No pool is installed here, so toElement uses whatever pool the global Configuration
		// holds at that moment, possibly one left by an earlier marshalling test.
		Assertion a = buildAssertion(new com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl());
		Assertion b = buildAssertion(new org.apache.xerces.jaxp.DocumentBuilderFactoryImpl());

		// Each of 1000 calls is timed with System.nanoTime and recorded in nanoseconds. The
		// Apache-parsed assertion b is timed first, then the JDK-parsed a.
		LatencyStats myOpStatsb = new LatencyStats();
		for (int i = 0; i < 1000; i++) {
			long startTime = System.nanoTime();
			SAML2Utils.toElement(b);
			myOpStatsb.recordLatency(System.nanoTime() - startTime);
		}
		Histogram intervalHistogramb = myOpStatsb.getIntervalHistogram();
		// Values are divided by 1,000,000 on output, so percentiles print in milliseconds; a call
		// recorded as 2,500,000 ns appears as 2.5.
		intervalHistogramb.outputPercentileDistribution(System.out, 1000000.0);
		myOpStatsb.stop();

		LatencyStats myOpStats = new LatencyStats();
		for (int i = 0; i < 1000; i++) {
			long startTime = System.nanoTime();
			SAML2Utils.toElement(a);
			myOpStats.recordLatency(System.nanoTime() - startTime);
		}
		Histogram intervalHistogram = myOpStats.getIntervalHistogram();
		intervalHistogram.outputPercentileDistribution(System.out, 1000000.0);
		myOpStats.stop();
	}

	/**
	 * Sets the passed factory to namespace-aware, which OpenSAML unmarshalling needs to match
	 * elements by namespace. The sample path is resolved against the working directory.
	 */
	private Assertion buildAssertion(
			final DocumentBuilderFactory documentBuilderFactoryImpl)
			throws SAXException, IOException, ParserConfigurationException,
			GeneralSAMLException {
		DocumentBuilderFactory dbf = documentBuilderFactoryImpl;
		dbf.setNamespaceAware(true);
		javax.xml.parsers.DocumentBuilder db = dbf.newDocumentBuilder();
		org.w3c.dom.Document doc = db.parse(new File(
				"test/testData/assertionMinimal.xml"));
		Assertion a = (Assertion) SAML2Utils.fromElement(doc
				.getDocumentElement());
		return a;
	}

	/**
	 * Parses with the platform's default factory, namespace-aware, so the control document does
	 * not depend on the pairing under test.
	 */
	public static Document readGenericFile(String path) throws SAXException,
			IOException, ParserConfigurationException {
		javax.xml.parsers.DocumentBuilderFactory dbf = javax.xml.parsers.DocumentBuilderFactory
				.newInstance();
		dbf.setNamespaceAware(true);
		javax.xml.parsers.DocumentBuilder db = dbf.newDocumentBuilder();
		return db.parse(new File(path));
	}

	public static void checkControlXML(String path, Element toBeChecked)
			throws SAXException, IOException, ParserConfigurationException,
			TransformerException {

		Document controlXml = readGenericFile(path);

		// These XMLUnit settings are static and stay in force for later XMLUnit use in the same
		// JVM. Attribute order, comments, whitespace and text-versus-CDATA differences are
		// ignored, and unmatched nodes are compared rather than reported as missing.
		XMLUnit.setIgnoreAttributeOrder(true);
		XMLUnit.setIgnoreComments(true);
		XMLUnit.setIgnoreWhitespace(true);
		XMLUnit.setIgnoreDiffBetweenTextAndCDATA(true);
		XMLUnit.setNormalize(false);
		XMLUnit.setCompareUnmatched(true);

		// assertXMLEqual passes when the documents are similar, not necessarily identical, and it
		// compares the element's whole owner document rather than just the element.
		XMLAssert.assertXMLEqual(controlXml, toBeChecked.getOwnerDocument());
	}

	public static void printDocument(Document doc, OutputStream out)
			throws IOException, TransformerException {
		// An identity transform writes doc with an XML declaration, UTF-8 encoding and four-space
		// indentation; the indent-amount key is the Apache XSLT processor's output property.
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer = tf.newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
		transformer.setOutputProperty(OutputKeys.METHOD, "xml");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.setOutputProperty(
				"{http://xml.apache.org/xslt}indent-amount", "4");

		transformer.transform(new DOMSource(doc), new StreamResult(
				new OutputStreamWriter(out, "UTF-8")));
	}

}
