package com.lanbelor.security.certificate;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collection;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

/**
 * Reads certificates, private keys and key stores from files or bytes.
 */
public class CertificateReader
{
	public CertificateReader()
	{
	}

	/**
	 * @param file an X.509 certificate, DER or PEM
	 */
	public static X509Certificate readX509(File file) throws CertificateException, IOException
	{
		try (InputStream in = new FileInputStream(file)) {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}

	/**
	 * @param file a private key: PKCS#8 DER, or PEM (PKCS#8 or traditional RSA)
	 */
	public static PrivateKey readPrivateKey(File file) throws IOException, NoSuchAlgorithmException
	{
		byte[] data = Files.readAllBytes(file.toPath());
		if (new String(data, 0, data.length, "US-ASCII").contains("-----BEGIN")) {
			try (PEMParser parser = new PEMParser(new InputStreamReader(new ByteArrayInputStream(data), "US-ASCII"))) {
				Object o = parser.readObject();
				JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
				if (o instanceof PEMKeyPair) return converter.getKeyPair((PEMKeyPair) o).getPrivate();
				if (o instanceof PrivateKeyInfo) return converter.getPrivateKey((PrivateKeyInfo) o);
				throw new IOException("No private key in " + file);
			}
		}
		PrivateKeyInfo info = PrivateKeyInfo.getInstance(data);
		try {
			return KeyFactory.getInstance(info.getPrivateKeyAlgorithm().getAlgorithm().getId()).generatePrivate(new PKCS8EncodedKeySpec(data));
		} catch (java.security.spec.InvalidKeySpecException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Reads a key store whose type isn't known: JKS or PKCS#12, or else X.509 certificates (DER or
	 * PEM), which come back as the trusted entries of a new key store.
	 */
	public KeyStore readUnknownCertificate(byte[] data, char[] password) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException
	{
		for (String type : new String[] { "JKS", "PKCS12" }) {
			KeyStore ks = KeyStore.getInstance(type);
			try {
				ks.load(new ByteArrayInputStream(data), password);
				return ks;
			} catch (IOException | CertificateException | NoSuchAlgorithmException e) {
				// not of this type
			}
		}
		Collection<? extends Certificate> certs = CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(data));
		if (certs.isEmpty()) throw new KeyStoreException("Neither a key store nor certificates");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		int i = 0;
		for (Certificate c : certs) ks.setCertificateEntry("cert" + i++, c);
		return ks;
	}
}
