/*
 * Exercises DefaultSAMLSigner against a throwaway self-signed certificate. Each test builds its
 * own signer around an ArchiveLogMessage, generates an RSA key pair and a certificate from it, and
 * checks that the signer's KeyInfo, Signature and signed-element outputs are non-null. The last
 * test goes furthest: it places the holder-of-key KeyInfo inside a SubjectConfirmationData,
 * attaches the Signature to an Assertion, and passes both to signAndConvert. OpenSAML must be
 * bootstrapped once before any builder is looked up, which the class-level setup does.
 */
package com.lanbelor.saml.signer;

import com.lanbelor.security.certificate.X509CertificateCreator;
import com.lanbelor.xml.writer.XmlSerializer;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.apache.log4j.BasicConfigurator;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.Configuration;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.SubjectConfirmationData;
import org.opensaml.saml2.core.impl.AssertionBuilder;
import org.opensaml.saml2.core.impl.SubjectBuilder;
import org.opensaml.saml2.core.impl.SubjectConfirmationBuilder;
import org.opensaml.saml2.core.impl.SubjectConfirmationDataBuilder;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.Signature;
import org.w3c.dom.Element;

public class DefaultSAMLSignerTest {

	/**
	 * Runs once before all tests. log4j gets a console appender on the root logger, so the
	 * signer's logging has somewhere to go. OpenSAML registers its builders, marshallers and
	 * unmarshallers; without that, the builder factory used in testSignAndConvert would hand back
	 * no Assertion builder.
	 */
	@BeforeClass
	public static void bootstrapOpensaml() throws ConfigurationException {
		BasicConfigurator.configure();
		DefaultBootstrap.bootstrap();
	}

	@Test
	public void testDefaultSAMLSigner() throws GeneralSAMLException {
		// Each test creates its own log message and signer, so no signer state is shared between
		// tests; here only a non-null constructor result is checked.
		ArchiveLogMessage l = new ArchiveLogMessage(new Action("Action"),
				DefaultSAMLSignerTest.class.getName());
		DefaultSAMLSigner s = new DefaultSAMLSigner(l);
		Assert.assertNotNull(s);
	}

	@Test
	public void testGenerateKeyInfoHoK() throws GeneralSAMLException,
			InvalidKeyException, CertificateEncodingException,
			CertificateParsingException, NoSuchAlgorithmException,
			NoSuchProviderException, SecurityException, SignatureException,
			IllegalStateException {
		ArchiveLogMessage l = new ArchiveLogMessage(new Action("Action"),
				DefaultSAMLSignerTest.class.getName());
		DefaultSAMLSigner signer = new DefaultSAMLSigner(l);
		KeyPair kp = X509CertificateCreator.generateRSAKeyPair(1024);
		X509CertificateCreator creator = new X509CertificateCreator();
		X509Certificate cert = creator.generateSelfSignedCertificate(
				"CN=Subj", new Date(), new Date(), kp);
		// Only non-null is asserted; the content of the returned KeyInfo is not inspected.
		KeyInfo a = signer.generateKeyInfoHoK(cert);
		Assert.assertNotNull(a);
	}

	@Test
	public void testGenerateKeyInfo() throws GeneralSAMLException,
			NoSuchAlgorithmException, NoSuchProviderException,
			InvalidKeyException, CertificateEncodingException,
			CertificateParsingException, SecurityException, SignatureException,
			IllegalStateException {
		ArchiveLogMessage l = new ArchiveLogMessage(new Action("Action"),
				DefaultSAMLSignerTest.class.getName());
		DefaultSAMLSigner signer = new DefaultSAMLSigner(l);
		KeyPair kp = X509CertificateCreator.generateRSAKeyPair(1024);
		X509CertificateCreator creator = new X509CertificateCreator();
		X509Certificate cert = creator.generateSelfSignedCertificate(
				"CN=Subj", new Date(), new Date(), kp);
		KeyInfo a = signer.generateKeyInfo(cert);
		Assert.assertNotNull(a);
	}

	@Test
	public void testGenerateSignature() throws GeneralSAMLException,
			NoSuchAlgorithmException, NoSuchProviderException,
			InvalidKeyException, CertificateEncodingException,
			CertificateParsingException, SecurityException, SignatureException,
			IllegalStateException {
		ArchiveLogMessage l = new ArchiveLogMessage(new Action("Action"),
				DefaultSAMLSignerTest.class.getName());
		DefaultSAMLSigner signer = new DefaultSAMLSigner(l);
		KeyPair kp = X509CertificateCreator.generateRSAKeyPair(1024);
		X509CertificateCreator creator = new X509CertificateCreator();
		X509Certificate cert = creator.generateSelfSignedCertificate(
				"CN=Subj", new Date(), new Date(), kp);
		KeyInfo a = signer.generateKeyInfo(cert);
		Assert.assertNotNull(a);
		// The KeyInfo built from cert and the private half of the pair that cert was made from are
		// passed together, so the key the signature declares matches the key that signs.
		Signature s = signer.generateSignature(a, cert, kp.getPrivate());
		Assert.assertNotNull(s);
	}

	@Test
	public void testSignAndConvert() throws Exception {
		ArchiveLogMessage l = new ArchiveLogMessage(new Action("Action"),
				DefaultSAMLSignerTest.class.getName());
		DefaultSAMLSigner signer = new DefaultSAMLSigner(l);
		KeyPair kp = X509CertificateCreator.generateRSAKeyPair(1024);
		X509CertificateCreator creator = new X509CertificateCreator();
		X509Certificate cert = creator.generateSelfSignedCertificate(
				"CN=Subj", new Date(), new Date(), kp);
		KeyInfo a = signer.generateKeyInfo(cert);
		// Two KeyInfos come from the same certificate. The one from generateKeyInfo feeds the
		// Signature, and the holder-of-key one is embedded in the subject confirmation below.
		KeyInfo hok = signer.generateKeyInfoHoK(cert);
		Assert.assertNotNull(a);
		Signature s = signer.generateSignature(a, cert, kp.getPrivate());
		Assert.assertNotNull(s);

		// Depends on the class-level bootstrap; each builder is looked up by its element's default
		// QName and cast to the concrete builder class.
		XMLObjectBuilderFactory bf = Configuration.getBuilderFactory();

		AssertionBuilder ab = (AssertionBuilder) bf
				.getBuilder(Assertion.DEFAULT_ELEMENT_NAME);

		Assertion ass = ab.buildObject();

		SubjectBuilder sb = (SubjectBuilder) bf
				.getBuilder(Subject.DEFAULT_ELEMENT_NAME);

		Subject subject = sb.buildObject();

		SubjectConfirmationBuilder scb = (SubjectConfirmationBuilder) bf
				.getBuilder(SubjectConfirmation.DEFAULT_ELEMENT_NAME);

		SubjectConfirmation sc = scb.buildObject();

		SubjectConfirmationDataBuilder scdb = (SubjectConfirmationDataBuilder) bf
				.getBuilder(SubjectConfirmationData.DEFAULT_ELEMENT_NAME);

		SubjectConfirmationData scd = scdb.buildObject();

		// The holder-of-key KeyInfo goes in as an arbitrary child of SubjectConfirmationData,
		// which is then nested through SubjectConfirmation and Subject into the Assertion.
		scd.getUnknownXMLObjects().add(hok);

		sc.setSubjectConfirmationData(scd);

		subject.getSubjectConfirmations().add(sc);

		ass.setSubject(subject);

		// The Signature is attached to the assertion before signAndConvert, which also receives
		// the same Signature object.
		ass.setSignature(s);

		Element el = signer.signAndConvert(ass, s);

		Assert.assertNotNull(el);
		// The resulting element is written to standard output for inspection; nothing about its
		// content is asserted beyond non-null.
		new XmlSerializer().serialize(el, System.out);
	}
}
