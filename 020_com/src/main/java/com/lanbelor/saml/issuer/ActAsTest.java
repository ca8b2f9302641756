/*
 * Checks that an ActAs object holding a SecurityTokenReference with one Reference child can be
 * turned into a DOM element and back. Each test first registers the ActAs builder, marshaller and
 * unmarshaller with the global OpenSAML configuration. It then assembles Reference,
 * SecurityTokenReference and ActAs through builders taken from the shared builder factory. The
 * marshalling test serialises the resulting element with an indenting transformer and prints it.
 * The unmarshalling test passes the element to SAML2Utilities.fromElement and checks that the
 * reference URI survives the round trip.
 */
package com.lanbelor.saml.issuer;

import com.lanbelor.saml.SAML2Utilities;
import com.lanbelor.saml.assertion.builders.GeneralSAMLException;
import com.lanbelor.wstrust.WSTrustLib;
import com.lanbelor.wstrust.claims.ActAs;
import com.lanbelor.wstrust.claims.ActAsBuilder;
import com.lanbelor.wstrust.claims.ActAsMarshaller;
import com.lanbelor.wstrust.claims.ActAsUnmarshaller;

import java.io.IOException;
import java.io.StringWriter;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.ws.wssecurity.Reference;
import org.opensaml.ws.wssecurity.SecurityTokenReference;
import org.opensaml.ws.wssecurity.impl.ReferenceBuilder;
import org.opensaml.ws.wssecurity.impl.SecurityTokenReferenceBuilder;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class ActAsTest {
	
	/**
	 * Runs once before both tests, so the library setup comes before any use of the builder
	 * factory.
	 */
	@BeforeClass
	public static void initialize() throws ConfigurationException {
		WSTrustLib.init();
	}
	
	@Test
	public void testMarshall() throws GeneralSAMLException, TransformerFactoryConfigurationError, TransformerException {
		XMLObjectBuilderFactory bf = Configuration.getBuilderFactory();
		// Registration is repeated in each test rather than done once. This lets the ActAsBuilder
		// cast below and the marshaller lookup inside toElement work whichever test runs first.
		bf.registerBuilder(ActAs.DEFAULT_ELEMENT_NAME, new ActAsBuilder());
		Configuration.registerObjectProvider(ActAs.DEFAULT_ELEMENT_NAME, new ActAsBuilder(), new ActAsMarshaller(), new ActAsUnmarshaller());
		SecurityTokenReferenceBuilder builderwsse = (SecurityTokenReferenceBuilder) bf.getBuilder(SecurityTokenReference.ELEMENT_NAME);
		SecurityTokenReference str = builderwsse.buildObject();
		ReferenceBuilder refBuilder = (ReferenceBuilder) bf.getBuilder(Reference.ELEMENT_NAME);
		Reference reference= refBuilder.buildObject();
		reference.setURI("_2341234123412341234");
		// The Reference goes into the generic child list of the token reference. The unmarshalling
		// test reads it back as element 0 of that list, so it must stay the first child.
		str.getUnknownXMLObjects().add(reference);
		ActAsBuilder aab = (ActAsBuilder) bf.getBuilder(ActAs.DEFAULT_ELEMENT_NAME);
		ActAs aa =  aab.buildObject();
		aa.setSecurityTokenReference(str);
		Element element = null;
		element = SAML2Utilities.toElement(aa);
		Assert.assertNotNull(element);
		
		// After the not-null assertion nothing about the content is checked. The indented XML is
		// printed for inspection, so this part fails only if the transform throws.
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		StreamResult result = new StreamResult(new StringWriter());
		DOMSource source = new DOMSource(element);
		transformer.transform(source, result);
		String xmlString = result.getWriter().toString();
		System.out.println(xmlString);
	
	}
	
	@Test
	public void testUnmarshall() throws ParserConfigurationException, SAXException, IOException, GeneralSAMLException, TransformerFactoryConfigurationError, TransformerException {
		XMLObjectBuilderFactory bf = Configuration.getBuilderFactory();
		bf.registerBuilder(ActAs.DEFAULT_ELEMENT_NAME, new ActAsBuilder());
		Configuration.registerObjectProvider(ActAs.DEFAULT_ELEMENT_NAME, new ActAsBuilder(), new ActAsMarshaller(), new ActAsUnmarshaller());
		SecurityTokenReferenceBuilder builderwsse = (SecurityTokenReferenceBuilder) bf.getBuilder(SecurityTokenReference.ELEMENT_NAME);
		SecurityTokenReference str = builderwsse.buildObject();
		ReferenceBuilder refBuilder = (ReferenceBuilder) bf.getBuilder(Reference.ELEMENT_NAME);
		Reference reference= refBuilder.buildObject();
		reference.setURI("_2341234123412341234");
		str.getUnknownXMLObjects().add(reference);
		ActAsBuilder aab = (ActAsBuilder) bf.getBuilder(ActAs.DEFAULT_ELEMENT_NAME);
		ActAs aa =  aab.buildObject();
		aa.setSecurityTokenReference(str);
		Element element = null;
		element = SAML2Utilities.toElement(aa);
		
		XMLObject object = SAML2Utilities.fromElement(element);
		Assert.assertNotNull(object);
		// The cast assumes fromElement chose the ActAs unmarshaller registered above. If it
		// produced another type, a ClassCastException fails the test.
		SecurityTokenReference sec = ((ActAs) object).getSecurityTokenReference();
		Assert.assertNotNull(sec);
		Reference ref = ((Reference)sec.getUnknownXMLObjects().get(0));
		Assert.assertNotNull(ref);
		Assert.assertEquals("_2341234123412341234",ref.getURI());
	
	}
}
