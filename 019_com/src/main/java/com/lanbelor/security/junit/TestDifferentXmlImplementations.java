/*
 * Checks how OpenSAML marshalling and plain DOM node adoption behave when documents come from
 * different parser implementations: the standalone Apache Xerces and the copy bundled inside the
 * JDK. Class setup bootstraps OpenSAML, which fills the global Configuration registries that
 * supply the builder, marshaller and unmarshaller factories. The SAML test builds an Assertion
 * that holds an Issuer, marshals it to a DOM element, and prints each document with its
 * implementation class. It then unmarshals the element back into an object. The three adoption
 * tests each create one document per factory, serialize both, call adoptNode and assert on whether
 * the result is null.
 */
package com.lanbelor.security.junit;

import com.lanbelor.xml.writer.XmlSerializer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.impl.AssertionBuilder;
import org.opensaml.saml2.core.impl.IssuerBuilder;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.io.Marshaller;
import org.opensaml.xml.io.MarshallerFactory;
import org.opensaml.xml.io.Unmarshaller;
import org.opensaml.xml.io.UnmarshallerFactory;
import org.opensaml.xml.io.UnmarshallingException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TestDifferentXmlImplementations
{

    @BeforeClass
    public static void init() throws ConfigurationException
    {
        try
        {
            // Must run before any Configuration factory is used; until it runs, the builder
            // lookups in the SAML test find nothing registered.
            DefaultBootstrap.bootstrap();
        }
        catch (ConfigurationException e)
        {
            throw e;
        }
    }

    /**
     * testCreateAssertionWithImplAAndMarshallWithImplB - Sets the system
     * property so that the DocumentBuilderFactory implementation internal to
     * the JVM is used. Creates a SAML Assertion with a child Issuer, marshalls
     * it, prints the resulting DOM documents and unmarshalls the assertion back.
     *
     * @throws Exception
     */
    @Test
    public void testCreateAssertionWithImplAAndMarshallWithImplB() throws Exception
    {

        // JAXP reads this system property whenever DocumentBuilderFactory.newInstance is called,
        // so every later newInstance call in this JVM returns the JDK-internal Xerces factory. The
        // property is not reset here, so it stays in force for tests that run afterwards.
        System.setProperty("javax.xml.parsers.DocumentBuilderFactory", "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl");
        XMLObjectBuilderFactory bf =Configuration.getBuilderFactory();
        // getBuilder returns the builder registered for the Assertion element name; the cast
        // relies on bootstrap having registered an AssertionBuilder for that name.
        AssertionBuilder ab=  (AssertionBuilder) bf.getBuilder(Assertion.DEFAULT_ELEMENT_NAME);
        Assertion a = ab.buildObject();
        // A random UUID string gives each run a distinct assertion ID.
        a.setID (UUID.randomUUID().toString());
        
        IssuerBuilder ib=  (IssuerBuilder) bf.getBuilder(Issuer.DEFAULT_ELEMENT_NAME);
        Issuer i = ib.buildObject();
        i.setNameQualifier("Alice");
        a.setIssuer(i);
        // Newly built objects carry no cached DOM, and these checks confirm that before
        // marshalling starts.
        Assert.assertNull(i.getDOM ());
        Assert.assertNull(a.getDOM ());
        
        
        MarshallerFactory marshallerFactory = Configuration.getMarshallerFactory();

        // The marshaller is looked up from the registrations made during bootstrap, keyed by the
        // object's element or type name.
        Marshaller marshaller = marshallerFactory.getMarshaller(a);
        Element assertionElement = null;
        try
        {
            // Marshalling the parent also marshals its Issuer child and caches the created
            // elements on both objects, which the non-null checks below depend on.
            assertionElement = marshaller.marshall(a);
            

        }
        catch (Throwable e1)
        {
            // Any Throwable, including errors, is wrapped in an Exception so the test fails with
            // the original cause attached.
            e1.printStackTrace();
            throw new Exception(e1);
        }
        Assert.assertNotNull(assertionElement);

        Assert.assertNotNull(a.getDOM ());
        Assert.assertNotNull(i.getDOM ());
      
      
        // Prints the DOMImplementation class behind each owner document, showing which parser
        // implementation produced the marshalled tree.
        System.out.println ("DOM Implemnetation of a.getDOM()"+ a.getDOM().getOwnerDocument ().getImplementation ().getClass ());
        System.out.println ("DOM Implemnetation of i.getDOM()"+ i.getDOM().getOwnerDocument ().getImplementation ().getClass ());
        System.out.println ("DOM Implemnetation of assertionElement"+ assertionElement.getOwnerDocument ().getImplementation ().getClass ());
      
        System.out.println ("A's DOM");
        // Each print writes the whole owner document, not just the element it was reached from.
        printDocument (a.getDOM ().getOwnerDocument (), System.out);
        System.out.println ("I's DOM");
        printDocument (i.getDOM ().getOwnerDocument (), System.out);
        
        System.out.println ("AssertionElement's DOM");
        printDocument (assertionElement.getOwnerDocument (), System.out);
        
        UnmarshallerFactory unmarshallerFactory = Configuration
                .getUnmarshallerFactory();
        Unmarshaller unmarshaller = unmarshallerFactory
                .getUnmarshaller(assertionElement);
        XMLObject assertionBack = null;
        try
        {
            // Unmarshalling rebuilds an XMLObject from the element tree. The checks confirm the
            // result is an Assertion and that it keeps a reference to its source DOM.
            assertionBack = unmarshaller.unmarshall(assertionElement);
        }
        catch (UnmarshallingException e)
        {
            throw e;
        }
        Assert.assertTrue(assertionBack instanceof Assertion );
        Assert.assertNotNull(assertionBack.getDOM());
    }
    /**
     * This method tests that you cannot change the dom implementation of an existing DOM element
     * @throws Exception
     */
    @Test
    public void testChangeImplementation() throws Exception
    {
        // org.apache.xerces is the standalone Xerces library, while the class on the next line is
        // the copy packaged inside the JDK, so the two documents come from different DOM
        // implementations.
        DocumentBuilderFactory dbf1 = new DocumentBuilderFactoryImpl ();
        DocumentBuilderFactory dbf2 =new  com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl ();
        
        Document doc1 =dbf1.newDocumentBuilder ().newDocument ();
        Document doc2 =dbf2.newDocumentBuilder ().newDocument ();

        // Each element is created by its own document and then appended as that document's root.
        Element el1 = doc1.createElementNS("urn:a", "Ciao1"); 
        Element el2 = doc2.createElementNS("urn:a", "Ciao2");
        doc1.appendChild (el1);
        // Each document is serialized once it has its root, so both are printed before the
        // adoption attempt.
        new XmlSerializer().serialize (doc1, System.out);
        
        doc2.appendChild (el2);
        new XmlSerializer().serialize (doc2, System.out);
        
        // Under DOM Level 3, adoptNode returns null when the adoption fails, for example when the
        // source node comes from a different implementation; the assertion expects that null.
        Node ad = doc1.adoptNode (el2);
        Assert.assertNull(ad);
        
        
    }
    /**
     * This method tests that you cannot adopt a node from a DOM document of another implementation
     * @throws Exception
     */
    @Test
    public void testAdoptionFails() throws Exception
    {
        DocumentBuilderFactory dbf1 = new DocumentBuilderFactoryImpl ();
        DocumentBuilderFactory dbf2 =new  com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl ();
        
        Document doc1 =dbf1.newDocumentBuilder ().newDocument ();
        Document doc2 =dbf2.newDocumentBuilder ().newDocument ();

        Element el1 = doc1.createElementNS("urn:a", "Ciao1"); 
        Element el2 = doc2.createElementNS("urn:a", "Ciao2");
        doc1.appendChild (el1);
        new XmlSerializer().serialize (doc1, System.out);
        
        doc2.appendChild (el2);
        new XmlSerializer().serialize (doc2, System.out);
        
        // Same cross-implementation adoption as in testChangeImplementation; a null result marks a
        // refused adoption.
        Node ad = doc1.adoptNode (el2);
        Assert.assertNull(ad);
        
        
    }
    /**
     * This method tests that you can adopt a node from a DOM document of the same implementation
     * @throws Exception
     */
    @Test
    public void testAdoptionSuccess() throws Exception
    {
        DocumentBuilderFactory dbf1 = new DocumentBuilderFactoryImpl ();
        // Both factories are the standalone Xerces class, so both documents share one
        // implementation.
        DocumentBuilderFactory dbf2 =new  DocumentBuilderFactoryImpl ();
        
        Document doc1 =dbf1.newDocumentBuilder ().newDocument ();
        Document doc2 =dbf2.newDocumentBuilder ().newDocument ();

        Element el1 = doc1.createElementNS("urn:a", "Ciao1"); 
        Element el2 = doc2.createElementNS("urn:a", "Ciao2");
        doc1.appendChild (el1);
        new XmlSerializer().serialize (doc1, System.out);
        
        doc2.appendChild (el2);
        new XmlSerializer().serialize (doc2, System.out);
        
        // Adoption within one implementation detaches el2 from doc2 and returns it with doc1 as
        // its owner. The node is not appended anywhere in doc1.
        Node ad = doc1.adoptNode (el2);
        Assert.assertNotNull(ad);
        
        
    }
    
    
  
    /**
     * Writes the whole document to the given stream as indented XML, with an XML declaration,
     * UTF-8 encoding and four-space indentation.
     */
    public static void printDocument(Document doc, OutputStream out) throws IOException, TransformerException {
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        // The standard INDENT key has no width setting, so the indentation width goes through this
        // implementation-specific key.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

        // The writer encodes in UTF-8 to match the declared encoding, so the declaration and the
        // bytes agree.
        transformer.transform(new DOMSource(doc), 
            new StreamResult(new OutputStreamWriter(out, "UTF-8")));
    }
    
}
