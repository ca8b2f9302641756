/*
 * Unit tests for DefaultSAMLAssertionValidator. One end-to-end test issues and signs an assertion
 * with a freshly generated self-signed certificate, then validates both its DOM element form and
 * its OpenSAML object form. The other tests build unsigned assertions through XUASignedTokenIssuer
 * and push one timing or audience value into or out of range. They then call checkDates or
 * checkAudienceRestrictionIsIn directly. Tests that declare SamlValidationException as expected
 * pass only if the validator throws; the others pass only if it returns normally.
 */
package com.lanbelor.saml;

import com.lanbelor.junit.TestTools;
import com.lanbelor.saml.issuer.XUASignedTokenIssuer;
import com.lanbelor.saml.issuer.epsos.IdentityAssertion;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.saml.validators.DefaultSAMLAssertionValidator;
import com.lanbelor.saml.validators.SamlValidationException;
import com.lanbelor.security.certificate.X509CertificateCreator;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.BasicConfigurator;
import org.joda.time.DateTime;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.xml.ConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Test the Whole assertion validator
 *
 */
public class TestDefaultSAMLAssertionValidator extends TestTools {
	

	/**
	 * Runs once before all tests. DefaultBootstrap registers the OpenSAML builders and marshallers
	 * that createAssertion and issue use, and BasicConfigurator attaches a console appender to the
	 * log4j root logger.
	 */
	@BeforeClass
    public static void setUp() throws ConfigurationException {
        DefaultBootstrap.bootstrap();
        BasicConfigurator.configure();

    }
	
	
	@Test
	public void test() throws Exception {

		// Namespace awareness is needed for namespace-based DOM lookups on the parsed role mapping
		// document; validation and whitespace dropping are switched on as well.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setIgnoringElementContentWhitespace(true);
		dbf.setValidating(true);

		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(getInputStream("testData/sample-role-mapping.xml"));
		
		// A 1024-bit RSA key pair and a certificate self-signed for CN=Tester serve as both the
		// signing credential and the trusted certificate, so no keystore is involved.
		KeyPair kp = X509CertificateCreator.generateRSAKeyPair(1024);
		X509CertificateCreator certCreator = new X509CertificateCreator();
		X509Certificate cer = certCreator.generateSelfSignedCertificate("CN=Tester", new Date(), new Date(), kp);
		DefaultBootstrap.bootstrap();
	    
	    Assertion assertion = null;
	    ArchiveLogMessage log = new ArchiveLogMessage(new Action("TESTER"),"TESTER");
	    // The role mapping document is handed over before issue, which builds the assertion and is
	    // given cer and the private key of the same pair.
	    IdentityAssertion xua = new IdentityAssertion(log);
		xua.setXmlRoleMappingFile(doc);
	    assertion = xua.issue("tester", "urn:oasis:names:tc:SAML:2.0:nameid-format:entity", "issuer", 50,  new String[]{"a"}, "urn:oasis:names:tc:SAML:2.0:ac:classes:Kerberos", "xspaSubject", "Arzt", "xspaSpeciality", "xspaOrganization", null, "xspaType", "xspaLocality","TREATMENT", cer, kp.getPrivate(), null );
		// The DOM form of the assertion produced by the preceding issue call is read here, so this
		// call must follow issue.
		Element assertionAsElement = xua.getSignedAssertionElement();
		
		DefaultSAMLAssertionValidator v = new DefaultSAMLAssertionValidator(log);
		
	    // Both forms are checked against the same one-element certificate array, which holds the
	    // certificate whose private key signed the assertion.
	    v.validate(assertionAsElement,  new X509Certificate[] { cer });

	    v.validate(assertion, new X509Certificate[] { cer });

	}
	
	@Test(expected=SamlValidationException.class)
	public void testFailIssueInstant() throws GeneralSAMLException, SamlValidationException {
		
		
		
		ArchiveLogMessage log = new ArchiveLogMessage(new Action("TESTER"),"TESTER");
		XUASignedTokenIssuer xua = new XUASignedTokenIssuer(log);
		Assertion assertion = xua.createAssertion();
		// The leading underscore keeps the ID a valid XML NCName, since a UUID string can begin
		// with a digit.
		assertion.setID("_" + UUID.randomUUID().toString());
		// The issue instant lies ten minutes ahead: a run at 12:00 stamps 12:10. No conditions or
		// authentication statement are set, and the test passes only if checkDates throws.
		assertion.setIssueInstant(new DateTime().plusMinutes(10));
		
		DefaultSAMLAssertionValidator v = new DefaultSAMLAssertionValidator(log);
		
		v.checkDates(assertion);
	}
	
	@Test
	public void testOkIssueInstant() throws GeneralSAMLException, SamlValidationException {
		
		
		
		ArchiveLogMessage log = new ArchiveLogMessage(new Action("TESTER"),"TESTER");
		XUASignedTokenIssuer xua = new XUASignedTokenIssuer(log);
		Assertion assertion = xua.createAssertion();
		assertion.setID("_" + UUID.randomUUID().toString());
		// Every value is current: the conditions span now to now plus 20 minutes and the
		// authentication instant is now, so checkDates must return normally.
		assertion.setIssueInstant(new DateTime());
		
		assertion.setConditions(xua.createCondition(new DateTime(), new DateTime().plusMinutes(20), null));
		AuthnStatement authnStatement = xua.createAuthnStatement(new DateTime());

		assertion.getAuthnStatements().add(authnStatement);
		DefaultSAMLAssertionValidator v = new DefaultSAMLAssertionValidator(log);
		
		v.checkDates(assertion);
	}
	
	
	
	@Test(expected=SamlValidationException.class)
	public void testFailNotBefore() throws GeneralSAMLException, SamlValidationException {
		
		
		
		ArchiveLogMessage log = new ArchiveLogMessage(new Action("TESTER"),"TESTER");
		XUASignedTokenIssuer xua = new XUASignedTokenIssuer(log);
		Assertion assertion = xua.createAssertion();
		assertion.setID("_" + UUID.randomUUID().toString());
		assertion.setIssueInstant(new DateTime());
		
		// notBefore starts ten minutes ahead while notOnOrAfter is 20 minutes ahead, so only the
		// lower bound of the window is out of range.
		assertion.setConditions(xua.createCondition(new DateTime().plusMinutes(10), new DateTime().plusMinutes(20), null));
		AuthnStatement authnStatement = xua.createAuthnStatement(new DateTime());

		assertion.getAuthnStatements().add(authnStatement);
		DefaultSAMLAssertionValidator v = new DefaultSAMLAssertionValidator(log);
		
		v.checkDates(assertion);
	}

	
	@Test
	public void testOkNotBefore() throws GeneralSAMLException, SamlValidationException {
		
		
		
		ArchiveLogMessage log = new ArchiveLogMessage(new Action("TESTER"),"TESTER");
		XUASignedTokenIssuer xua = new XUASignedTokenIssuer(log);
		Assertion assertion = xua.createAssertion();
		assertion.setID("_" + UUID.randomUUID().toString());
		assertion.setIssueInstant(new DateTime());
		
		// notBefore is taken a moment before checkDates runs, so a lower bound equal to the
		// creation time must be accepted.
		assertion.setConditions(xua.createCondition(new DateTime(), new DateTime().plusMinutes(20), null));
		AuthnStatement authnStatement = xua.createAuthnStatement(new DateTime());

		assertion.getAuthnStatements().add(authnStatement);
		DefaultSAMLAssertionValidator v = new DefaultSAMLAssertionValidator(log);
		
		v.checkDates(assertion);
	}
	
	@Test(expected=SamlValidationException.class)
	public void testFailNotAfter() throws GeneralSAMLException, SamlValidationException {
		
		
		
		ArchiveLogMessage log = new ArchiveLogMessage(new Action("TESTER"),"TESTER");
		XUASignedTokenIssuer xua = new XUASignedTokenIssuer(log);
		Assertion assertion = xua.createAssertion();
		assertion.setID("_" + UUID.randomUUID().toString());
		assertion.setIssueInstant(new DateTime());
		
		// Both bounds are out of range: notBefore is ten minutes ahead and notOnOrAfter is 20
		// minutes back. The expected exception can therefore come from either check.
		assertion.setConditions(xua.createCondition(new DateTime().plusMinutes(10), new DateTime().minusMinutes(20), null));
		AuthnStatement authnStatement = xua.createAuthnStatement(new DateTime());

		assertion.getAuthnStatements().add(authnStatement);
		DefaultSAMLAssertionValidator v = new DefaultSAMLAssertionValidator(log);
		
		v.checkDates(assertion);
	}
	
	@Test
	public void testOkNotAfter() throws GeneralSAMLException, SamlValidationException {
		
		
		
		ArchiveLogMessage log = new ArchiveLogMessage(new Action("TESTER"),"TESTER");
		XUASignedTokenIssuer xua = new XUASignedTokenIssuer(log);
		Assertion assertion = xua.createAssertion();
		assertion.setID("_" + UUID.randomUUID().toString());
		assertion.setIssueInstant(new DateTime());
		
		// A 30-minute window from now, e.g. 12:00 to 12:30, keeps the current time before
		// notOnOrAfter.
		assertion.setConditions(xua.createCondition(new DateTime(), new DateTime().plusMinutes(30), null));
		AuthnStatement authnStatement = xua.createAuthnStatement(new DateTime());

		assertion.getAuthnStatements().add(authnStatement);
		DefaultSAMLAssertionValidator v = new DefaultSAMLAssertionValidator(log);
		
		v.checkDates(assertion);
	}
	
	@Test(expected=SamlValidationException.class)
	public void testFailSession() throws Exception {
		
		
		ArchiveLogMessage log = new ArchiveLogMessage(new Action("TESTER"),"TESTER");
		XUASignedTokenIssuer xua = new XUASignedTokenIssuer(log);
		Assertion assertion = xua.createAssertion();
		assertion.setID("_" + UUID.randomUUID().toString());
		assertion.setIssueInstant(new DateTime());
		
		AuthnStatement authnStatement =  xua.createAuthnStatement(new DateTime());
		// The conditions are valid, so the only expired value is the session end ten months in the
		// past; the test expects checkDates to throw on it.
		authnStatement.setSessionNotOnOrAfter(new DateTime().minusMonths(10));
		assertion.getAuthnStatements().add(authnStatement);
		assertion.setConditions(xua.createCondition(new DateTime(), new DateTime().plusMinutes(20), null));
		
		DefaultSAMLAssertionValidator v = new DefaultSAMLAssertionValidator(log);
		
		v.checkDates(assertion);
		
	}
	
	@Test(expected=SamlValidationException.class)
	public void testFailNotOnOrAfter() throws Exception {
		
		
		ArchiveLogMessage log = new ArchiveLogMessage(new Action("TESTER"),"TESTER");
		XUASignedTokenIssuer xua = new XUASignedTokenIssuer(log);
		Assertion assertion = xua.createAssertion();
		assertion.setID("_" + UUID.randomUUID().toString());
		assertion.setIssueInstant(new DateTime());
		
		AuthnStatement authnStatement =  xua.createAuthnStatement(new DateTime());
		
		assertion.getAuthnStatements().add(authnStatement);
		// notOnOrAfter lies 20 minutes in the past, before both notBefore and now, while the issue
		// instant and authentication instant are current.
		assertion.setConditions(xua.createCondition(new DateTime(), new DateTime().minusMinutes(20), null));
		
		DefaultSAMLAssertionValidator v = new DefaultSAMLAssertionValidator(log);
		
		v.checkDates(assertion);
		
	}
	
	@Test(expected=SamlValidationException.class)
	public void testAuthStmt() throws Exception {
		
		
		ArchiveLogMessage log = new ArchiveLogMessage(new Action("TESTER"),"TESTER");
		XUASignedTokenIssuer xua = new XUASignedTokenIssuer(log);
		Assertion assertion = xua.createAssertion();
		assertion.setID("_" + UUID.randomUUID().toString());
		assertion.setIssueInstant(new DateTime());
		
		// The authentication instant is ten minutes in the future. The issue instant and
		// conditions are current, so the expected exception rests on this value alone.
		AuthnStatement authnStatement = xua.createAuthnStatement(new DateTime().plusMinutes(10));

		assertion.getAuthnStatements().add(authnStatement);
		assertion.setConditions(xua.createCondition(new DateTime(), new DateTime().plusMinutes(20), null));
		
		DefaultSAMLAssertionValidator v = new DefaultSAMLAssertionValidator(log);
		
		v.checkDates(assertion);
		
	}
	
	@Test
	public void testOkAudience() throws Exception {
		
		
		ArchiveLogMessage log = new ArchiveLogMessage(new Action("TESTER"),"TESTER");
		XUASignedTokenIssuer altaTec = new XUASignedTokenIssuer(log);
		Assertion assertion = altaTec.createAssertion();
		assertion.setID("_" + UUID.randomUUID().toString());
		assertion.setIssueInstant(new DateTime());
		
		AuthnStatement authnStatement = altaTec.createAuthnStatement(new DateTime());
		
		assertion.getAuthnStatements().add(authnStatement);
		// The third createCondition argument carries the audience list; the date tests pass null
		// for it.
		assertion.setConditions(altaTec.createCondition(new DateTime(), new DateTime().plusMinutes(20), new String[] {"a","b"}));
		
		DefaultSAMLAssertionValidator v = new DefaultSAMLAssertionValidator(log);
		
		v.checkDates(assertion);
		// b is in the list {a, b}, so checkAudienceRestrictionIsIn returns normally. It runs after
		// checkDates, so a date failure would surface first.
		v.checkAudienceRestrictionIsIn(assertion, "b");
		
	}
	
	@Test(expected=SamlValidationException.class)
	public void testFalseAudience() throws Exception {
		
		
		ArchiveLogMessage log = new ArchiveLogMessage(new Action("TESTER"),"TESTER");
		XUASignedTokenIssuer altaTec = new XUASignedTokenIssuer(log);
		Assertion assertion = altaTec.createAssertion();
		assertion.setID("_" + UUID.randomUUID().toString());
		assertion.setIssueInstant(new DateTime());
		
		AuthnStatement authnStatement = altaTec.createAuthnStatement(new DateTime());
		
		assertion.getAuthnStatements().add(authnStatement);
		assertion.setConditions(altaTec.createCondition(new DateTime(), new DateTime().plusMinutes(20), new String[] {"a","b"}));
		
		DefaultSAMLAssertionValidator v = new DefaultSAMLAssertionValidator(log);
		
		v.checkDates(assertion);
		// d is not among {a, b}, so this call is expected to throw. The checkDates call just
		// before must pass, or the test would succeed for the wrong reason.
		v.checkAudienceRestrictionIsIn(assertion, "d");
		
	}
}
