/*
 * Issues one signed XSPA token from a new 1024-bit RSA key pair and self-signed certificate,
 * checks that the issuer object exists, and prints the signed element. OpenSAML is bootstrapped
 * inside the test before the issuer is created, as the class has no setup method of its own.
 */
package com.lanbelor.saml.issuer;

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

import junit.framework.Assert;

import org.junit.Test;
import org.opensaml.DefaultBootstrap;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.validation.ValidationException;
import org.xml.sax.SAXException;

public class TestXSPASignedTokenIssuer {
    @Test
    public void testIssue() throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, CertificateEncodingException, CertificateParsingException, SecurityException, SignatureException, IllegalStateException, ConfigurationException, GeneralSAMLException, ValidationException, SAXException, IOException {
	KeyPair kp = X509CertificateCreator.generateRSAKeyPair(1024);
        X509CertificateCreator creat = new X509CertificateCreator();
        X509Certificate cert = creat.generateSelfSignedCertificate("CN=Tester", new Date(), new Date(), kp);

	DefaultBootstrap.bootstrap();
	ArchiveLogMessage log = new ArchiveLogMessage(new Action("TESTER"), "TESTER");
	XSPASignedTokenIssuer issuer = new XSPASignedTokenIssuer(log);
	Assert.assertNotNull(issuer);
	// The return value of issue is not used; the signed result is read afterwards through
	// getSignedElement, so issue has to run first. The value 100 and the null are passed as they
	// stand.
	issuer.issue("issuer", "subject", 100, null, "dr. xspa subject", "Physician", "Org", "urn:oid:1.2.3", "TREATMENT", cert, kp.getPrivate());
	new XmlSerializer().serialize(issuer.getSignedElement(), System.out);
    }

}
