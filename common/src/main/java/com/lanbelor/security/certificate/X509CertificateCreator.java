/*
 * Makes RSA key pairs and signed X.509 v3 certificates with Bouncy Castle. The two self-signed
 * methods and signCSR each settle the issuer, subject, serial and keys, then hand everything to
 * the private build, which adds the extensions and signs. Self-signed certificates use one
 * X500Name as both issuer and subject and sign with the pair's own private key. signCSR instead
 * takes the issuer from the CA certificate and the public key from the request. Failures reach the
 * caller as CertificateEncodingException.
 */
package com.lanbelor.security.certificate;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Creates RSA key pairs and X.509 certificates: self-signed ones, CA certificates, and
 * certificates signed from a certification request by a CA.
 */
public class X509CertificateCreator
{
	/**
	 * Always used by generateSelfSignedCertificate and signCSR, and by generateSelfSignedCA when
	 * its algorithm is null; it needs an RSA signing key.
	 */
	public static final String DEFAULT_SIGNATURE_ALGORITHM = "SHA256withRSA";

	public X509CertificateCreator()
	{
	}

	public static KeyPair generateRSAKeyPair(int keySize) throws NoSuchAlgorithmException
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// keySize goes to the generator unchanged, with a fresh SecureRandom for each pair.
		generator.initialize(keySize, new SecureRandom());
		return generator.generateKeyPair();
	}

	/**
	 * @param dn the subject, either "CN=a,O=b" or the slash form "C=AT/ST=.../CN=a/emailAddress=..."
	 */
	public X509Certificate generateSelfSignedCertificate(String dn, Date notBefore, Date notAfter, KeyPair keyPair) throws CertificateEncodingException
	{
		X500Name name = toX500Name(dn);
		// The serial is the current time in milliseconds, and with isCA false and no URLs only the
		// subject key identifier extension is written.
		return build(name, name, BigInteger.valueOf(System.currentTimeMillis()), notBefore, notAfter,
				keyPair.getPublic(), keyPair.getPrivate(), DEFAULT_SIGNATURE_ALGORITHM, false, null, null);
	}

	/**
	 * A self-signed CA certificate (basic constraints CA, key usage keyCertSign and cRLSign).
	 * @param crlDistributionPoint not written when null
	 * @param ocspUrl not written when null
	 * @param signatureAlgorithm e.g. "SHA256withRSA"
	 */
	public X509Certificate generateSelfSignedCA(String dn, Date notBefore, Date notAfter, KeyPair keyPair, String crlDistributionPoint, String ocspUrl, String signatureAlgorithm) throws CertificateEncodingException
	{
		X500Name name = toX500Name(dn);
		// Same as a plain self-signed certificate, except that isCA is true and the CRL and OCSP
		// URLs are passed on.
		return build(name, name, BigInteger.valueOf(System.currentTimeMillis()), notBefore, notAfter,
				keyPair.getPublic(), keyPair.getPrivate(), signatureAlgorithm == null ? DEFAULT_SIGNATURE_ALGORITHM : signatureAlgorithm, true, crlDistributionPoint, ocspUrl);
	}

	/**
	 * Issues a certificate for the request's subject and public key, signed by the CA.
	 * @param isCA whether the issued certificate may itself sign certificates
	 */
	public static X509Certificate signCSR(X509Certificate ca, PrivateKey caKey, PKCS10CertificationRequest request, Date notBefore, Date notAfter, long serial, boolean isCA) throws CertificateEncodingException
	{
		try {
			// verify() checks the request's signature against the public key it carries, so the
			// requester must hold the matching private key.
			if (!request.verify()) throw new CertificateEncodingException("Certification request signature is invalid");
			X500Name subject = X500Name.getInstance(request.getCertificationRequestInfo().getSubject());
			// The issuer is read from the CA certificate's encoded subject, so it equals that
			// field as encoded; the serial is the caller's.
			return build(X500Name.getInstance(ca.getSubjectX500Principal().getEncoded()), subject, BigInteger.valueOf(serial),
					notBefore, notAfter, request.getPublicKey(), caKey, DEFAULT_SIGNATURE_ALGORITHM, isCA, null, null);
		} catch (CertificateEncodingException e) {
			// Rethrown as it is, so the next catch does not wrap it a second time.
			throw e;
		} catch (Exception e) {
			throw new CertificateEncodingException(e);
		}
	}

	/**
	 * Turns the slash form "C=AT/ST=Austria/CN=x" into an X.500 name; a comma form is taken as it is.
	 */
	static X500Name toX500Name(String dn)
	{
		String s = dn.trim();
		if (s.startsWith("/")) s = s.substring(1);
		// Only a name without any comma is converted, e.g. "/C=AT/ST=Austria/CN=x" loses its
		// leading slash and becomes "C=AT,ST=Austria,CN=x".
		if (s.indexOf(',') < 0 && s.indexOf('/') >= 0) {
			// The lookahead replaces a slash only when an attribute type and '=' follow, so
			// "CN=a/b" keeps the slash inside its value.
			s = s.replaceAll("/(?=[A-Za-z.0-9]+=)", ",");
		}
		return new X500Name(s);
	}

	private static X509Certificate build(X500Name issuer, X500Name subject, BigInteger serial, Date notBefore, Date notAfter,
			PublicKey publicKey, PrivateKey signingKey, String signatureAlgorithm, boolean isCA, String crlDistributionPoint, String ocspUrl) throws CertificateEncodingException
	{
		try {
			X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, serial, notBefore, notAfter, subject, publicKey);
			JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
			// Every certificate gets a non-critical subject key identifier derived from its public
			// key.
			builder.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(publicKey));
			if (isCA) {
				// A CA gets basic constraints with no path length limit, and key usage
				// keyCertSign, cRLSign and digitalSignature, both marked critical.
				builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
				builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature));
			}
			if (crlDistributionPoint != null) {
				// One URI entry with no reasons and no CRL issuer.
				GeneralNames uri = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlDistributionPoint));
				builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
						new DistributionPoint(new DistributionPointName(uri), null, null) }));
			}
			if (ocspUrl != null) {
				builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
						AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl)));
			}
			// Signs with signingKey, which is the subject's own key when self-signed and the CA's
			// key otherwise, then converts the result to a JCA certificate.
			return new JcaX509CertificateConverter().getCertificate(
					builder.build(new JcaContentSignerBuilder(signatureAlgorithm).build(signingKey)));
		} catch (Exception e) {
			throw new CertificateEncodingException(e);
		}
	}
}
