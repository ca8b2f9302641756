/*
 * JUnit tests for the NHIN assertion in a SOAP envelope. The first two tests issue an assertion
 * with NHIN_TokenIssuer and convert it to an OpenSAML Assertion. They then add it, a timestamp and
 * a signature to an envelope read from test data, in two different orders. Each then verifies the
 * security header, once on the DOM and once after a round trip through SOAPMessage. The third test
 * only parses a stored request file and verifies its security header. All tests take the
 * certificate and signing key from the ServerXUAConfiguration singleton.
 */
package com.lanbelor.saml.issuer;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.security.soap.SoapSecurity;
import com.lanbelor.security.soap.SoapSecurityException;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.writer.XmlSerializer;
import com.lanbelor.xua.configuration.server.ServerXUAConfiguration;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPMessage;

import org.apache.log4j.BasicConfigurator;
import org.junit.Test;
import org.opensaml.saml2.core.Assertion;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class ValidateHealthaway {
  
  @Test
  public void testCreateAndAvalidate() throws Exception {
    // Sets up log4j console logging. Each test calls it, so running several tests in one JVM adds
    // another console appender every time.
    BasicConfigurator.configure();
    ServerXUAConfiguration conf = ServerXUAConfiguration
        .getInstance();
    ArchiveLogMessage l = new ArchiveLogMessage(new Action("NHIN"), "NHIN",
        "NHIN");
    NHIN_TokenIssuer i = new NHIN_TokenIssuer(l);
    // The same configured issuer certificate is passed here and later to verifySecurityHeader, so
    // verification checks against the key that signed the envelope.
    Element retu = i.issueNHIN("CN=Alex G. Bell,O=1.22.333.4444,UID=abell",
        "Walter H.Brattain IV", "Administrator", "Family Medical Clinic",
        "http://familymedicalclinic.org", "TREATMENT", "urn:oid:1.2.3.4",
        null, conf.getIssuer_certificate(), "http://www.wsaTo.org", "Execute");

    // populate a Soap envelope with a security header with a signed SAML
    // token as done by the initiator
    SoapSecurity soapSecurity = new SoapSecurity();
    // The DOM element is turned into an OpenSAML Assertion because both signSoapNHIN and
    // addSamlToken take the Assertion type.
    Assertion nhinIDA = (Assertion) SAML2Utils.fromElement(retu);
    Document env = new XmlReader().read(new File(
        "test/testData/soapEmpty.xml"));
    Document envAsDocument = env;
    // The timestamp has to exist before signing, because signSoapNHIN is given the local name
    // "Timestamp" and the utility namespace to locate the part it signs.
    Document envwithTs = soapSecurity.addTimestamp(envAsDocument, 600);
    Document envAsDocumentWithSignature = soapSecurity.signSoapNHIN(envwithTs,
        nhinIDA, ServerXUAConfiguration.getInstance().getIssuer_certificate(),
        ServerXUAConfiguration.getInstance().getIssuer_signing_key(),
        "Timestamp", "http://docs.oasis-open.org/wss/2004/01/"
            + "oasis-200401-wss-wssecurity-utility-1.0.xsd");
    // In this test the SAML token goes in after the signature. The second test inserts it first.
    Document envAsDocumentWithSAML = soapSecurity.addSamlToken(
        envAsDocumentWithSignature, nhinIDA);
    env = envAsDocumentWithSAML;
    new XmlSerializer().serialize(env, System.out);

    // the security header of the envelope is verified, then the envelope is
    // transformed into a soap message and then back to a document
    SoapSecurity sec = new SoapSecurity();
    // This checks the in-memory DOM directly, before any serialization.
    sec.verifySecurityHeader(env, conf.getIssuer_certificate());

    // The round trip through SOAPMessage and back to a Document checks that the signature still
    // verifies after the envelope is re-parsed by the SOAP API.
    SOAPMessage envAsSoap = SoapSecurity.toSoap(env);
    SoapSecurity sec2 = new SoapSecurity();
    sec2.verifySecurityHeader(SoapSecurity.toDocument(envAsSoap),
        conf.getIssuer_certificate());

    new XmlSerializer().serialize(SoapSecurity.toDocument(envAsSoap),
        System.out);
  }
  
  @Test
  public void testCreateAndAvalidateTimestampAssertionSignature()
      throws Exception {
    BasicConfigurator.configure();
    ServerXUAConfiguration conf = ServerXUAConfiguration
        .getInstance();
    ArchiveLogMessage l = new ArchiveLogMessage(new Action("NHIN"), "NHIN",
        "NHIN");
    NHIN_TokenIssuer i = new NHIN_TokenIssuer(l);
    Element retu = i.issueNHIN("CN=Alex G. Bell,O=1.22.333.4444,UID=abell",
        "Walter H.Brattain IV", "Administrator", "Family Medical Clinic",
        "http://familymedicalclinic.org", "TREATMENT", "urn:oid:1.2.3.4",
        null, conf.getIssuer_certificate(), "http://www.wsaTo.org", "Execute");

    // populate a Soap envelope with a security header with a signed SAML
    // token as done by the initiator
    SoapSecurity soapSecurity = new SoapSecurity();
    Assertion nhinIDA = (Assertion) SAML2Utils.fromElement(retu);
    Document env = new XmlReader().read(new File(
        "test/testData/soapEmpty.xml"));
    Document envAsDocument = env;
    // Unlike the first test, the token is added before the timestamp and signature, so it is
    // already in the header when signing happens.
    Document envAsDocumentWithSAML = soapSecurity.addSamlToken(
        envAsDocument, nhinIDA);
    Document envwithTs = soapSecurity.addTimestamp(envAsDocumentWithSAML, 600);
    Document envAsDocumentWithSignature =
        soapSecurity.signSoapNHIN(envwithTs,
            nhinIDA, ServerXUAConfiguration.getInstance()
            .getIssuer_certificate(), ServerXUAConfiguration.getInstance()
            .getIssuer_signing_key(), "Timestamp", "http://docs.oasis-open.org"
            + "/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");
    
    env = envAsDocumentWithSignature;
    // Prints how many SOAP 1.2 Header elements the envelope holds, using the 2003/05 envelope
    // namespace.
    System.out.println(env.getElementsByTagNameNS(
        "http://www.w3.org/2003/05/soap-envelope", "Header").getLength());
    
    // move the signature to the end of the security header
    Element secHeader = (Element) ((Element) env.getElementsByTagNameNS(
        "http://www.w3.org/2003/05/soap-envelope", "Header").item(0))
        .getElementsByTagNameNS("http://docs.oasis-open.org/wss/2004/"
            + "01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
            "Security").item(0);
    Element signature = (Element) secHeader.getElementsByTagNameNS(
        "http://www.w3.org/2000/09/xmldsig#", "Signature").item(0);
    // Removing and re-appending the signature makes it the last child of the Security element. The
    // verification below then runs with the signature after the token and timestamp.
    secHeader.removeChild(signature);
    secHeader.appendChild(signature);

    new XmlSerializer().serialize(env, System.out);

    // the security header of the envelope is verified, then the envelope is
    // transformed into a soap message and then back to a document
    SoapSecurity sec = new SoapSecurity();
    sec.verifySecurityHeader(env, conf.getIssuer_certificate());

    SOAPMessage envAsSoap = SoapSecurity.toSoap(env);
    
    // Writes the signed SOAPMessage to a fixed path under test data, replacing any file already
    // there.
    FileOutputStream fos = new FileOutputStream("test/testData/signedEnvelope.xml");
    envAsSoap.writeTo(fos);
    fos.close();

    SoapSecurity sec2 = new SoapSecurity();
    sec2.verifySecurityHeader(SoapSecurity.toDocument(envAsSoap),
        conf.getIssuer_certificate());

    new XmlSerializer().serialize(SoapSecurity.toDocument(envAsSoap),
        System.out);
  }
  
  @Test
  public void loadTestFromGretchen() 
      throws ParserConfigurationException, FileNotFoundException, 
      SAXException, IOException, SoapSecurityException {
    BasicConfigurator.configure();
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // Namespace awareness is required so namespaced lookups such as getElementsByTagNameNS find
    // the WS-Security and signature elements. Without it, parsed elements carry no namespace.
    dbf.setNamespaceAware(true);
    // SOAP messages carry no DTD; refuse them to keep external entities out
    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    DocumentBuilder db   = dbf.newDocumentBuilder();
    Document doc = db.parse(new FileInputStream(new File(
        "test/testData/PD-I_Request_from_INHS_to_DILHN003_ID119115.xml")));
    
    SoapSecurity sec = new SoapSecurity();
    // Unlike the other tests, no certificate is passed. What verification checks in that case is
    // decided inside verifySecurityHeader.
    sec.verifySecurityHeader(doc, null);
  }
}
