/*
 * Checks DelegateTokenIssuer end to end. After OpenSAML is bootstrapped once for the class, the
 * test issues an assertion signed with a freshly generated self-signed certificate and its key. It
 * validates the result both as an OpenSAML object and as the DOM element the issuer keeps. It then
 * unmarshals that element again and compares its ID and delegate NameID with what was issued.
 */
package com.lanbelor.saml.issuer;

import com.lanbelor.saml.DelegateStatusContainer;
import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.security.certificate.X509CertificateCreator;
import com.lanbelor.xml.writer.XmlSerializer;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;

import junit.framework.Assert;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.xml.ConfigurationException;

public class TestDelegateTokenIssuer {

    /**
     * Runs once before any test in this class, because OpenSAML needs its builder and marshaller
     * registry filled before any SAML object is built or unmarshalled.
     */
    @BeforeClass
    public static void setUp() throws ConfigurationException {
        DefaultBootstrap.bootstrap();
    }

    @Test
    public void testIssue() throws Exception {
        ArchiveLogMessage log = new ArchiveLogMessage(new Action("ACTION"), "SUBJECT");

        DelegateTokenIssuer issuer = new DelegateTokenIssuer(log);
        X509CertificateCreator creator = new X509CertificateCreator();
		
		
		KeyPair kp = X509CertificateCreator.generateRSAKeyPair(1024);
        X509Certificate cert = creator.generateSelfSignedCertificate("CN=Tester", new Date(), new Date(), kp);
        
		// The same self-signed certificate is passed twice and paired with its own private key.
		// The fourth argument, "xspa_subject_id", is the value the test later expects back from
		// the delegate NameID.
		Assertion assertion = issuer.issue(100, "urn:oasis:names:tc:SAML:2.0:ac:classes:Kerberos", "urn:nameid:format", "xspa_subject_id", "Assertionsubject", cert, "Issuer", new String[]{
				"Audience:restriction"
		}, "Arzt", "Example Clinic", "urn:oid:1.2.3", "TREATMENT", cert, kp.getPrivate(), null, null);
        

        Assert.assertNotNull(assertion);

        SAML2Utils.validateSchema(assertion);
        SAML2Utils.validateSpec(assertion);

        SAML2Utils.validate(issuer.getAssertionElement());

        new XmlSerializer().serialize(issuer.getAssertionElement(), System.out);

        // Unmarshalling the kept element and matching IDs shows that getAssertionElement holds the
        // same assertion that issue returned.
        Assertion ass1 = (Assertion) SAML2Utils.fromElement(issuer.getAssertionElement());

        Assert.assertEquals(assertion.getID(), ass1.getID());
        
        DelegateStatusContainer subject = SAML2Utils.getDelegateNameID(ass1);
        Assert.assertEquals("xspa_subject_id", subject.getNameid().getValue());
    }

}
