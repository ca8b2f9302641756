/*
 * JUnit tests that drive the signer after bootstrapping OpenSAML once for the class. Each test
 * builds its own signer and, where keys are needed, a fresh 1024-bit RSA key pair with a
 * self-signed certificate, then checks that each step returns a non-null result. The last test
 * assembles a minimal assertion whose subject confirmation data carries a holder-of-key KeyInfo,
 * attaches the prepared signature, signs it and prints the XML.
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
	 * Runs once before any test. Without DefaultBootstrap the signer constructor fails on a null
	 * builder factory, and BasicConfigurator gives log4j a console appender so the debug lines
	 * show.
	 */
	@BeforeClass
	public static void bootstrapOpensaml() throws ConfigurationException {
		BasicConfigurator.configure();
		DefaultBootstrap.bootstrap();
	}

	@Test
	public void testDefaultSAMLSigner() throws GeneralSAMLException {
		// The signer constructor only requires a non-null argument.
		final ArchiveLogMessage log = new ArchiveLogMessage(new Action(
				"Action"), DefaultSAMLSignerTest.class.getName());
		final DefaultSAMLSigner s = new DefaultSAMLSigner(log);
		Assert.assertNotNull(s);
	}

	@Test
	public void testGenerateKeyInfoHoK() throws GeneralSAMLException,
			InvalidKeyException, CertificateEncodingException,
			CertificateParsingException, NoSuchAlgorithmException,
			NoSuchProviderException, SecurityException, SignatureException,
			IllegalStateException {
		final ArchiveLogMessage log = new ArchiveLogMessage(new Action(
				"Action"), DefaultSAMLSignerTest.class.getName());
		final DefaultSAMLSigner signer = new DefaultSAMLSigner(log);
		final KeyPair kp = X509CertificateCreator.generateRSAKeyPair(1024);
		final X509CertificateCreator creator = new X509CertificateCreator();
		// Not-before and not-after are both taken at roughly the moment of creation, so the
		// certificate is valid only briefly. These tests build structures from it and never
		// validate it.
		final X509Certificate cert = creator.generateSelfSignedCertificate(
				"CN=Subj", new Date(), new Date(), kp);

		final KeyInfo keyInfo = signer.generateKeyInfoHoK(cert);
		Assert.assertNotNull(keyInfo);
	}

	@Test
	public void testGenerateKeyInfo() throws GeneralSAMLException,
			NoSuchAlgorithmException, NoSuchProviderException,
			InvalidKeyException, CertificateEncodingException,
			CertificateParsingException, SecurityException, SignatureException,
			IllegalStateException {
		final ArchiveLogMessage log = new ArchiveLogMessage(new Action(
				"Action"), DefaultSAMLSignerTest.class.getName());
		final DefaultSAMLSigner signer = new DefaultSAMLSigner(log);
		final KeyPair kp = X509CertificateCreator.generateRSAKeyPair(1024);
		final X509CertificateCreator creator = new X509CertificateCreator();
		final X509Certificate cert = creator.generateSelfSignedCertificate(
				"CN=Subj", new Date(), new Date(), kp);
		final KeyInfo keyInfo = signer.generateKeyInfo(cert);
		Assert.assertNotNull(keyInfo);
	}

	@Test
	public void testGenerateSignature() throws GeneralSAMLException,
			NoSuchAlgorithmException, NoSuchProviderException,
			InvalidKeyException, CertificateEncodingException,
			CertificateParsingException, SecurityException, SignatureException,
			IllegalStateException {
		final ArchiveLogMessage log = new ArchiveLogMessage(new Action(
				"Action"), DefaultSAMLSignerTest.class.getName());
		final DefaultSAMLSigner signer = new DefaultSAMLSigner(log);
		final KeyPair kp = X509CertificateCreator.generateRSAKeyPair(1024);
		final X509CertificateCreator creator = new X509CertificateCreator();
		final X509Certificate cert = creator.generateSelfSignedCertificate(
				"CN=Subj", new Date(), new Date(), kp);
		final KeyInfo keyInfo = signer.generateKeyInfo(cert);
		Assert.assertNotNull(keyInfo);

		// The two-argument overload selects RSA with SHA-1, and the private key is the one
		// matching the certificate's public key.
		final Signature s = signer.generateSignature(keyInfo, cert, kp
				.getPrivate());
		Assert.assertNotNull(s);
	}

	@Test
	public void testSignAndConvert() throws Exception {
		final ArchiveLogMessage log = new ArchiveLogMessage(new Action(
				"Action"), DefaultSAMLSignerTest.class.getName());
		final DefaultSAMLSigner signer = new DefaultSAMLSigner(log);
		final KeyPair kp = X509CertificateCreator.generateRSAKeyPair(1024);
		final X509CertificateCreator creator = new X509CertificateCreator();
		final X509Certificate cert = creator.generateSelfSignedCertificate(
				"CN=Subj", new Date(), new Date(), kp);

		final KeyInfo keyInfo = signer.generateKeyInfo(cert);
		// Two separate KeyInfo objects are built because one goes into the subject confirmation
		// and the other into the signature; a single XML object cannot have two parents.
		final KeyInfo hok = signer.generateKeyInfoHoK(cert);
		Assert.assertNotNull(keyInfo);

		final Signature s = signer.generateSignature(keyInfo, cert, kp
				.getPrivate());
		Assert.assertNotNull(s);

		final XMLObjectBuilderFactory bf = Configuration.getBuilderFactory();
		final AssertionBuilder ab = (AssertionBuilder) bf
				.getBuilder(Assertion.DEFAULT_ELEMENT_NAME);
		final org.opensaml.saml2.core.Assertion ass = ab.buildObject();

		final SubjectBuilder sb = (SubjectBuilder) bf
				.getBuilder(Subject.DEFAULT_ELEMENT_NAME);
		final org.opensaml.saml2.core.Subject subject = sb.buildObject();

		final SubjectConfirmationBuilder scb = (SubjectConfirmationBuilder) bf
				.getBuilder(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
		final org.opensaml.saml2.core.SubjectConfirmation sc = scb
				.buildObject();

		final SubjectConfirmationDataBuilder scdb = (SubjectConfirmationDataBuilder) bf
				.getBuilder(SubjectConfirmationData.DEFAULT_ELEMENT_NAME);
		final org.opensaml.saml2.core.SubjectConfirmationData scd = scdb
				.buildObject();

		// The holder-of-key KeyInfo is added as an extension child of the confirmation data.
		scd.getUnknownXMLObjects().add(hok);
		sc.setSubjectConfirmationData(scd);

		subject.getSubjectConfirmations().add(sc);
		ass.setSubject(subject);
		// The signature must be set on the assertion before signAndConvert marshals it. The same
		// instance is then passed, so signObject fills in the element that marshalling created.
		ass.setSignature(s);

		final Element el = signer.signAndConvert(ass, s);
		Assert.assertNotNull(el);

		// Prints the signed assertion for inspection only; no assertion checks its content.
		new XmlSerializer().serialize(el, System.out);
	}

}
