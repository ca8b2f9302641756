/*
 * Tests XUASignedTokenIssuer part by part. Each test builds one SAML piece (an authentication
 * statement, conditions, an issuer, a subject, a name ID, a bare assertion, or a complete signed
 * token), prints it, and runs it through SAML2Utils schema and spec validation. OpenSAML is
 * bootstrapped once for the class before any builder runs, and a new log message is created before
 * each test so that every issuer gets its own. The signed-token test also parses the element back
 * into an Assertion, so that both forms are validated.
 */
package com.lanbelor.saml.issuer;

import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.security.certificate.X509CertificateCreator;
import com.lanbelor.xml.writer.XmlSerializer;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.UUID;

import junit.framework.Assert;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Subject;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.validation.ValidationException;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class TestXUASignedTokenIssuer {

    /**
     * Reassigned by setUp before each test, so no test sees the log of another test.
     */
    ArchiveLogMessage log;

    /**
     * The bootstrap has to come before any OpenSAML object is created in these tests. It is static
     * so that it runs once for the class.
     */
    @BeforeClass
    public static void setUpClass() throws ConfigurationException {
	DefaultBootstrap.bootstrap();
    }

    @Before
    public void setUp() {
	log = new ArchiveLogMessage(new Action("A"), "A");
    }

    @Test
    public void testXUASignedTokenIssuer() throws GeneralSAMLException {
	// Only checks that construction with a log object succeeds.
	XUASignedTokenIssuer tokenIssuer = new XUASignedTokenIssuer(log);
	Assert.assertNotNull(tokenIssuer);
    }

    @Test
    public void testCreateXUAToken() throws GeneralSAMLException, InvalidKeyException, CertificateEncodingException, CertificateParsingException, NoSuchAlgorithmException, NoSuchProviderException, SecurityException, SignatureException, IllegalStateException, org.opensaml.xml.signature.SignatureException, IOException, SAXException, ValidationException {
        KeyPair kp = X509CertificateCreator.generateRSAKeyPair(1024);
        X509CertificateCreator certc = new X509CertificateCreator();
        X509Certificate cert = certc.generateSelfSignedCertificate("CN=Tester", new Date(), new Date(), kp);

	XUASignedTokenIssuer tokenIssuer = new XUASignedTokenIssuer(log);
	// The two nulls and 800 are passed as they stand. The array holds a single audience
	// restriction value, and the token is signed with the fresh key and certificate.
	Element ss = tokenIssuer.createXUAToken("issuer", "subject", null, null, 800, cert, kp.getPrivate(), new String[]{"audienceRestrictions"});
	Assert.assertNotNull(ss);
	new XmlSerializer().serialize(ss, System.out);
	// The element is validated first, then parsed into an Assertion so that the schema and spec
	// checks also run on the object form.
	SAML2Utils.validate(ss);
	Assertion assertion = (Assertion) SAML2Utils.fromElement(ss);
       	SAML2Utils.validateSchema(assertion);
       SAML2Utils.validateSpec(assertion);
    }

    @Test
    public void testCreateAuthnStatementDateTime() throws GeneralSAMLException, IOException, ValidationException {
	XUASignedTokenIssuer tokenIssuer = new XUASignedTokenIssuer(log);
	// The one-argument form takes only the authentication instant. The next test covers the
	// overload that also takes an explicit authentication context class URI.
	AuthnStatement statement = tokenIssuer.createAuthnStatement(new DateTime());
	Assert.assertNotNull(statement);

	// toElement marshals the OpenSAML object to DOM only for printing; the validation below runs
	// on the object itself.
	new XmlSerializer().serialize(SAML2Utils.toElement(statement), System.out);
	SAML2Utils.validateSchema(statement);
       SAML2Utils.validateSpec(statement);

    }

    @Test
    public void testCreateAuthnStatementDateTimeString() throws GeneralSAMLException, IOException, ValidationException {
	XUASignedTokenIssuer tokenIssuer = new XUASignedTokenIssuer(log);
	AuthnStatement statement = tokenIssuer.createAuthnStatement(new DateTime(), "urn:oasis:names:tc:SAML:2.0:ac:classes:AuthenticatedTelephony");
	Assert.assertNotNull(statement);
	new XmlSerializer().serialize(SAML2Utils.toElement(statement), System.out);
	SAML2Utils.validateSchema(statement);
       SAML2Utils.validateSpec(statement);
    }

    @Test
    public void testCreateCondition() throws GeneralSAMLException, IOException, ValidationException {
	XUASignedTokenIssuer tokenIssuer = new XUASignedTokenIssuer(log);
	// Both time bounds are taken at almost the same instant, and the array supplies two audience
	// values.
	Conditions conditions = tokenIssuer.createCondition(new DateTime(),new DateTime(), new String[]{"audienceRestrictions", "Tester"});
	Assert.assertNotNull(conditions);
	new XmlSerializer().serialize(SAML2Utils.toElement(conditions), System.out);
	SAML2Utils.validateSchema(conditions);
       SAML2Utils.validateSpec(conditions);
    }

    @Test
    public void testCreateIssuer() throws IOException, GeneralSAMLException, ValidationException {
	XUASignedTokenIssuer tokenIssuer = new XUASignedTokenIssuer(log);
	// Builds an issuer from two plain strings and checks that it passes schema and spec validation
	// on its own.
	Issuer issuer = tokenIssuer.createIssuer("tester", "authority");
	Assert.assertNotNull(issuer);
	new XmlSerializer().serialize(SAML2Utils.toElement(issuer), System.out);
	SAML2Utils.validateSchema(issuer);
       SAML2Utils.validateSpec(issuer);


    }

    @Test
    public void testCreateSubject() throws GeneralSAMLException, IOException, ValidationException {
	XUASignedTokenIssuer tokenIssuer = new XUASignedTokenIssuer(log);
	// Same pattern for a subject built from two short strings.
	Subject subject = tokenIssuer.createSubject("s", "sid");
	Assert.assertNotNull(subject);
	new XmlSerializer().serialize(SAML2Utils.toElement(subject), System.out);
	SAML2Utils.validateSchema(subject);
       SAML2Utils.validateSpec(subject);

    }

    @Test
    public void testCreateNameID() throws GeneralSAMLException, IOException, ValidationException {
	XUASignedTokenIssuer tokenIssuer = new XUASignedTokenIssuer(log);
	// Same pattern for a bare NameID.
	NameID nameId = tokenIssuer.createNameID("s", "sp");
	Assert.assertNotNull(nameId);
	new XmlSerializer().serialize(SAML2Utils.toElement(nameId), System.out);
	SAML2Utils.validateSchema(nameId);
       SAML2Utils.validateSpec(nameId);
    }

    @Test
    public void testCreateAssertion() throws GeneralSAMLException, ValidationException, IOException {
	XUASignedTokenIssuer tokenIssuer = new XUASignedTokenIssuer(log);
	// The test sets the issuer, ID, issue instant and subject itself before validating. The SAML
	// 2.0 schema requires an Issuer, an ID and an IssueInstant on every Assertion.
	Assertion assertion = tokenIssuer.createAssertion();
	assertion.setIssuer(tokenIssuer.createIssuer("a", "b"));
	UUID uuid = UUID.randomUUID();
	// The underscore prefix keeps the ID a valid xs:ID, which must not start with a digit. Without
	// it, a random UUID beginning with a digit such as "3" would fail schema validation.
	assertion.setID("_"+uuid);
	assertion.setIssueInstant(new DateTime());
	assertion.setSubject(tokenIssuer.createSubject("a", "b"));

	Assert.assertNotNull(assertion);
	new XmlSerializer().serialize(SAML2Utils.toElement(assertion), System.out);
	SAML2Utils.validateSchema(assertion);
	SAML2Utils.validateSpec(assertion);

    }
}
