/*
 * Sends a signed SOAP request to remote HTTPS endpoints and prints the reply. Each test first
 * builds its envelope: a keystore entry supplies the certificate and key, NHIN_TokenIssuer issues
 * a signed SAML assertion, and SoapSecurity adds that assertion and a timestamp to an empty SOAP
 * template and signs the message. The signature is then moved to the end of the Security header
 * and verified both before and after conversion to a SOAPMessage. Next the test loads key and
 * trust stores, registers a TLS handler under the name "XDS", and sends the message through the
 * inherited request method. The two tests differ only in keystore files, password, key alias and
 * endpoint.
 */
package com.lanbelor.saml.issuer;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.security.soap.SoapSecurity;
import com.lanbelor.security.ssl.ClientHTTPSSocket;
import com.lanbelor.security.ssl.HttpsSocketSetup;
import com.lanbelor.soap.SoapClient;
import com.lanbelor.soap.util.SoapMessagePrinter;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.writer.XmlSerializer;
import com.lanbelor.xua.configuration.server.ServerXUAConfiguration;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.log4j.BasicConfigurator;
import org.junit.Test;
import org.opensaml.saml2.core.Assertion;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TestUsingRemoteMetro extends SoapClient{
    /**
     * Reads a whole file into a byte array sized from File.length, cast to int. It supplies the
     * key store and trust store bytes handed to HttpsSocketSetup.
     */
    static private byte[] readFile(String fname) throws Exception {

	File f = new File(fname);
	int len = (int)f.length();
	byte[] data = new byte[len];
	FileInputStream fin = new FileInputStream(f);
	fin.read(data);
	fin.close();
	return data;
    }
    @Test
    public void test() throws Exception{
	    // The envelope is built outside the try block, so a failure while building it surfaces as
	    // its own exception instead of being wrapped.
	    SOAPMessage envelope = createAssertion();

	try {
	    byte[] keysb = readFile ("test/testData/keystore.jks");
	    byte[] trustb = readFile ("test/testData/cacerts.jks");
	    // Both manager sets are made from keystore bytes in memory, and the same password opens
	    // the key store and the trust store.
	    KeyManager[] km = HttpsSocketSetup.getInstance().getPrivateKeyManager(keysb, "changeit".toCharArray());
	    TrustManager[] tm = HttpsSocketSetup.getInstance().getTrustedKeyManager(trustb, "changeit".toCharArray());

	    // The handler is stored under the name "XDS" and looked up by that name on the next line,
	    // so initSSLHandler must run first. Both tests use the same name. The cipher suite and
	    // protocol version are each fixed to a single value.
	    ClientHTTPSSocket.initSSLHandler("XDS", km, tm, null, "TLS_RSA_WITH_AES_128_CBC_SHA", "TLSv1");
	    URL u = ClientHTTPSSocket.getSSLHandler("XDS").Connect("https://testhost.example:8181/NwHINEndpoint/NwHINEndpointService");
	    u.openConnection();

	    // request comes from SoapClient and sends the signed envelope to the connected URL.
	    SOAPMessage response = request(envelope, u);
	    SoapMessagePrinter printer = SoapMessagePrinter.getInstance();
            printer.printMessage(response, "Response", System.out);
	} catch (Exception e){
	    throw new SOAPException(e);
	}

    }

    @Test
    public void testToConnect33() throws Exception{
	    // Same flow as test, but with the second key store, its trust store and the second
	    // endpoint.
	    SOAPMessage envelope = createAssertion33();

	try {
	    byte[] keysb = readFile ("test/testData/healtheway/identity.jks");
	    byte[] trustb = readFile ("test/testData/healtheway/cacerts.jks");
	    KeyManager[] km = HttpsSocketSetup.getInstance().getPrivateKeyManager(keysb, "KEYSTORE_PASSWORD".toCharArray());
	    TrustManager[] tm = HttpsSocketSetup.getInstance().getTrustedKeyManager(trustb, "KEYSTORE_PASSWORD".toCharArray());

	    ClientHTTPSSocket.initSSLHandler("XDS", km, tm, null, "TLS_RSA_WITH_AES_128_CBC_SHA","TLSv1");
	    URL u = ClientHTTPSSocket.getSSLHandler("XDS").Connect("https://gateway.example:8181/Gateway/PatientDiscovery/1_0/NhinService/NhinPatientDiscovery");

	    u.openConnection();

	    SOAPMessage response = request(envelope, u);
	    SoapMessagePrinter printer = SoapMessagePrinter.getInstance();
            printer.printMessage(response, "Response", System.out);
	} catch (Exception e){
	    throw new SOAPException(e);
	}

    }


    @SuppressWarnings("empty-statement")
    private SOAPMessage createAssertion() throws Exception {
	// Configures log4j with its basic console setup before the issuer and SoapSecurity start
	// logging.
	BasicConfigurator.configure();
	 KeyStore ks= KeyStore.getInstance("JKS");
        FileInputStream ksIn = new FileInputStream(new File("test/testData/keystore.jks"));
        // The stream is closed in a finally block, so a failed load does not leave the file open.
        try { ks.load(ksIn, "changeit".toCharArray()); } finally { ksIn.close(); }
        // The certificate and the private key are both read from the alias "s1as", and the key is
        // recovered with the store password.
        X509Certificate cert = (X509Certificate) ks.getCertificate("s1as");
        PrivateKey key = (PrivateKey) ks.getKey("s1as", "changeit".toCharArray());

	ArchiveLogMessage log = new ArchiveLogMessage(new Action("NHIN"), "NHIN", "NHIN");
	// The certificate and signing key are set before issueNHIN, which is called with the same
	// certificate again as an argument.
	NHIN_TokenIssuer tokenIssuer = new NHIN_TokenIssuer(log);
	tokenIssuer.setCertificate(cert);
	tokenIssuer.setSigningKey(key);

	// issueNHIN returns a DOM element. It is parsed into an OpenSAML Assertion below because
	// addSamlToken and signSoapNHIN take the object form.
	Element retu = tokenIssuer.issueNHIN("CN=Alex G. Bell,O=1.22.333.4444,UID=abell", "Walter H.Brattain IV", "Administrator", "Family Medical Clinic", "http://familymedicalclinic.org", "TREATMENT", "urn:oid:1.2.3.4", null, cert,"http://www.wsaTo.org","Execute" );
	new XmlSerializer().serialize(retu, System.out);
        SoapSecurity soapSecurity = new SoapSecurity();


	Assertion nhinIDA = (Assertion) SAML2Utils.fromElement(retu);


	// Starts from an empty SOAP envelope on disk. Each SoapSecurity call below returns a document
	// that the next call builds on, so the order is SAML token, then timestamp, then signature.
	Document env = new XmlReader().read(new File("test/testData/soapEmpty.xml"));
	Document envAsDocument = env;

	Document envAsDocumentWithSAML = soapSecurity.addSamlToken(envAsDocument, nhinIDA);
	// The value 600 is passed to the timestamp as it stands.
	Document envwithTs = soapSecurity.addTimestamp(envAsDocumentWithSAML, 600);
        // Signs with the issuer certificate from the ServerXUAConfiguration singleton and the key
        // from the keystore. It also passes the name "Timestamp" and the WS-Security utility
        // namespace, in which that standard defines its Timestamp element.
        Document envAsDocumentWithSignature = soapSecurity.signSoapNHIN(envwithTs, nhinIDA, ServerXUAConfiguration.getInstance().getIssuer_certificate(), key, "Timestamp","http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");
        env = envAsDocumentWithSignature;


	    // Prints how many SOAP 1.2 Header elements the signed document holds; the lookup below
	    // uses only the first one.
	    System.out.println(env.getElementsByTagNameNS("http://www.w3.org/2003/05/soap-envelope", "Header").getLength());
      // Finds the first WS-Security Security element inside the first SOAP 1.2 Header.
      Element secHeader =  (Element)((Element)env.getElementsByTagNameNS("http://www.w3.org/2003/05/soap-envelope", "Header").item(0)).
              getElementsByTagNameNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Security").item(0);

              Element signature = (Element) secHeader.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature").item(0);
              // Removing and re-appending the Signature makes it the last child of the Security
              // element, after whatever the earlier steps added. The verification below runs on
              // this reordered document.
              secHeader.removeChild(signature);
              secHeader.appendChild(signature);




		new XmlSerializer().serialize(env, System.out);
		SoapSecurity sec = new SoapSecurity();
		// The DOM form is verified first, and then the same message after conversion to
		// SOAPMessage and back. A change introduced by the conversion therefore shows up as a
		// failure in the second check.
		sec.verifySecurityHeader(env, cert);
		SOAPMessage envAsSoap = SoapSecurity.toSoap(env);
			// Writes the finished message to a file. Both builder methods write to the same path,
			// so the one run last leaves its output there.
			FileOutputStream fos = new FileOutputStream("test/testData/ketha.xml");
	envAsSoap.writeTo(fos);
	fos.close();
	SoapSecurity sec2 = new SoapSecurity();
	sec2.verifySecurityHeader(SoapSecurity.toDocument(envAsSoap), cert);
	new XmlSerializer().serialize(SoapSecurity.toDocument(envAsSoap), System.out);


 	    return envAsSoap;

    }

    @SuppressWarnings("empty-statement")
    private SOAPMessage createAssertion33() throws Exception {
	// Same steps as createAssertion, but with the second keystore, its password and the alias
	// "gateway". Changes to the envelope steps have to be made in both methods.
	BasicConfigurator.configure();
	 KeyStore ks= KeyStore.getInstance("JKS");
        FileInputStream ksIn = new FileInputStream(new File("test/testData/healtheway/identity.jks"));
        try { ks.load(ksIn, "KEYSTORE_PASSWORD".toCharArray()); } finally { ksIn.close(); }
        X509Certificate cert = (X509Certificate) ks.getCertificate("gateway");
        PrivateKey key = (PrivateKey) ks.getKey("gateway", "KEYSTORE_PASSWORD".toCharArray());

	ArchiveLogMessage log = new ArchiveLogMessage(new Action("NHIN"), "NHIN", "NHIN");
	NHIN_TokenIssuer tokenIssuer = new NHIN_TokenIssuer(log);
	tokenIssuer.setCertificate(cert);
	tokenIssuer.setSigningKey(key);

	Element retu = tokenIssuer.issueNHIN("CN=Alex G. Bell,O=1.22.333.4444,UID=abell", "Walter H.Brattain IV", "Administrator", "Family Medical Clinic", "http://familymedicalclinic.org", "TREATMENT", "urn:oid:1.2.3.4", null, cert,"http://www.wsaTo.org","Execute" );
	new XmlSerializer().serialize(retu, System.out);
        SoapSecurity soapSecurity = new SoapSecurity();


	Assertion nhinIDA = (Assertion) SAML2Utils.fromElement(retu);


	Document env = new XmlReader().read(new File("test/testData/soapEmpty.xml"));
	Document envAsDocument = env;

	Document envAsDocumentWithSAML = soapSecurity.addSamlToken(envAsDocument, nhinIDA);
	Document envwithTs = soapSecurity.addTimestamp(envAsDocumentWithSAML, 600);
        Document envAsDocumentWithSignature = soapSecurity.signSoapNHIN(envwithTs, nhinIDA, ServerXUAConfiguration.getInstance().getIssuer_certificate(), key, "Timestamp","http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");
        env = envAsDocumentWithSignature;


	    System.out.println(env.getElementsByTagNameNS("http://www.w3.org/2003/05/soap-envelope", "Header").getLength());
      Element secHeader =  (Element)((Element)env.getElementsByTagNameNS("http://www.w3.org/2003/05/soap-envelope", "Header").item(0)).
              getElementsByTagNameNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Security").item(0);

              Element signature = (Element) secHeader.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature").item(0);
              secHeader.removeChild(signature);
              secHeader.appendChild(signature);




		new XmlSerializer().serialize(env, System.out);
		SoapSecurity sec = new SoapSecurity();
		sec.verifySecurityHeader(env, cert);
		// The returned SOAPMessage is the form that testToConnect33 sends, after it has passed
		// both verifications.
		SOAPMessage envAsSoap = SoapSecurity.toSoap(env);
			FileOutputStream fos = new FileOutputStream("test/testData/ketha.xml");
	envAsSoap.writeTo(fos);
	fos.close();
	SoapSecurity sec2 = new SoapSecurity();
	sec2.verifySecurityHeader(SoapSecurity.toDocument(envAsSoap), cert);
	new XmlSerializer().serialize(SoapSecurity.toDocument(envAsSoap), System.out);


 	    return envAsSoap;

    }


}
