/*
 * Encrypts byte arrays into CMS EnvelopedData for one recipient, given as a password, a
 * certificate or a symmetric key, and opens them again with the matching secret; separately, it
 * wraps data in CMS DigestedData and checks it. Each public encrypt builds a recipient info
 * generator and passes it to the private encrypt, which encrypts the content with AES-256-CBC.
 * Each public decrypt chooses a recipient type and a BouncyCastle Recipient and passes them to the
 * private decrypt, which tries every recipient of that type. Failures surface as DENException,
 * with the library error as cause.
 */
package com.lanbelor.security.cryptographie.den;

import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Collection;

import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.DigestedData;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSDigestedData;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.KEKRecipientInformation;
import org.bouncycastle.cms.KeyTransRecipientInformation;
import org.bouncycastle.cms.PasswordRecipientInformation;
import org.bouncycastle.cms.Recipient;
import org.bouncycastle.cms.RecipientInfoGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKEKEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKEKRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JcePasswordEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JcePasswordRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * DEN documents: CMS (PKCS#7) EnvelopedData encrypted with AES for a password, a certificate or
 * a symmetric key (its length chooses AES-128, -192 or -256), and CMS DigestedData (SHA-256) that
 * proves the content unchanged.
 */
public class DENEncryption {

	private static final Logger LOG = Logger.getLogger(DENEncryption.class);
	/**
	 * The iteration count for deriving the key-encryption key from the password; it is stored in
	 * the document with the salt, so decryption needs only the password.
	 */
	private static final int PASSWORD_ITERATIONS = 1024;

	public DENEncryption() {
		// Registers BouncyCastle on each construction; adding a provider that is already installed
		// leaves the provider list unchanged.
		Security.addProvider(new BouncyCastleProvider());
	}

	/** Wraps the data in a DigestedData with its SHA-256 digest. */
	public byte[] digest(byte[] data) throws DENException {
		try {
			// Hashes the raw bytes; the DigestedData stores the content as id-data together with
			// this hash and the SHA-256 identifier.
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
			DigestedData digested = new DigestedData(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256),
					new ContentInfo(CMSObjectIdentifiers.data, new DEROctetString(data)), hash);
			return new ContentInfo(CMSObjectIdentifiers.digestedData, digested).getEncoded();
		} catch (Exception e) {
			throw new DENException("Unable to digest the data", e);
		}
	}

	/**
	 * @return the content of the DigestedData
	 * @throws DENException when the digest does not match the content
	 */
	public byte[] verifyDigest(byte[] digestedData) throws DENException {
		boolean valid;
		byte[] content;
		try {
			CMSDigestedData digested = new CMSDigestedData(digestedData);
			// Recomputes the digest of the content with the algorithm named inside the structure
			// and compares it with the stored one.
			valid = digested.verify(new JcaDigestCalculatorProviderBuilder().build());
			content = (byte[]) digested.getDigestedContent().getContent();
		} catch (Exception e) {
			throw new DENException("Not a readable DigestedData", e);
		}
		// Checked outside the try, so this message is not caught and rewrapped as an unreadable
		// structure.
		if (!valid) {
			throw new DENException("The digest does not match the content");
		}
		return content;
	}

	public byte[] encrypt(byte[] data, String password) throws DENException {
		// A fresh random 16-byte salt per call makes two encryptions of the same data with the
		// same password differ.
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		return encrypt(data, new JcePasswordRecipientInfoGenerator(CMSAlgorithm.AES256_CBC, password.toCharArray())
				.setSaltAndIterationCount(salt, PASSWORD_ITERATIONS));
	}

	public byte[] encrypt(byte[] data, X509Certificate certificate) throws DENException {
		try {
			return encrypt(data, new JceKeyTransRecipientInfoGenerator(certificate));
		} catch (DENException e) {
			throw e;
		} catch (Exception e) {
			throw new DENException("Unusable certificate", e);
		}
	}

	/**
	 * @param key an AES key of 16, 24 or 32 bytes
	 * @param keyId the identifier the receiver knows the key by
	 */
	public byte[] encrypt(byte[] data, byte[] key, byte[] keyId) throws DENException {
		// The key identifier is written into the recipient info so the receiver can find the
		// matching key.
		return encrypt(data, new JceKEKRecipientInfoGenerator(keyId, new SecretKeySpec(key, "AES")));
	}

	private byte[] encrypt(byte[] data, RecipientInfoGenerator recipient) throws DENException {
		try {
			CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
			generator.addRecipientInfoGenerator(recipient);
			// The content key is random and always AES-256-CBC, whatever the recipient; only that
			// key is wrapped for the recipient.
			return generator.generate(new CMSProcessableByteArray(data),
					new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).build()).getEncoded();
		} catch (Exception e) {
			throw new DENException("Unable to encrypt", e);
		}
	}

	/** Decrypts for the holder of the certificate's private key. */
	public byte[] decrypt(PrivateKey key, byte[] data) throws DENException {
		return decrypt(data, KeyTransRecipientInformation.class, new JceKeyTransEnvelopedRecipient(key));
	}

	/** Decrypts with the private key of that alias in the key store. */
	public byte[] decrypt(byte[] data, KeyStore keyStore, String alias, String password) throws DENException {
		try {
			// getKey returns null for a missing alias, and a secret key entry is no PrivateKey;
			// both end in the check below.
			Key key = keyStore.getKey(alias, password.toCharArray());
			if (!(key instanceof PrivateKey)) {
				throw new DENException("No private key " + alias + " in the key store");
			}
			return decrypt((PrivateKey) key, data);
		} catch (DENException e) {
			throw e;
		} catch (Exception e) {
			throw new DENException("Unable to read the key " + alias, e);
		}
	}

	/** Decrypts with the symmetric (key-encryption) key. */
	public byte[] decrypt(byte[] symmetricKey, byte[] data) throws DENException {
		return decrypt(data, KEKRecipientInformation.class, new JceKEKEnvelopedRecipient(new SecretKeySpec(symmetricKey, "AES")));
	}

	/** Decrypts with the password. */
	public byte[] decrypt(String password, byte[] data) throws DENException {
		return decrypt(data, PasswordRecipientInformation.class, new JcePasswordEnvelopedRecipient(password.toCharArray()));
	}

	private byte[] decrypt(byte[] data, Class<? extends RecipientInformation> type, Recipient recipient) throws DENException {
		Collection<RecipientInformation> recipients;
		try {
			// Parse errors are reported apart from key errors, which the loop below handles.
			recipients = new CMSEnvelopedData(data).getRecipientInfos().getRecipients();
		} catch (Exception e) {
			throw new DENException("Not a readable EnvelopedData", e);
		}
		Exception last = null;
		for (RecipientInformation info : recipients) {
			// Recipients of other kinds are skipped; for example, a private key never tries a
			// password recipient.
			if (!type.isInstance(info)) {
				continue;
			}
			try {
				// The first recipient that opens returns the content; a wrong key throws, is
				// logged at debug and kept as the cause.
				return info.getContent(recipient);
			} catch (Exception e) {
				LOG.debug("Recipient " + info.getRID() + " does not open with this key", e);
				last = e;
			}
		}
		// Reached when no recipient of this type opened; if none of that type existed, the cause
		// is null.
		throw new DENException("No recipient of the document opens with this key", last);
	}
}
