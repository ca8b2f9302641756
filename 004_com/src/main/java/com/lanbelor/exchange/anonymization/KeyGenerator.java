package com.lanbelor.exchange.anonymization;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;

/**
 * Key generator for the SpiritExchange. Generates an RSA key pair and writes the public and private key
 * in PEM.
 * This key generator can also be used for development tests.
 */
public class KeyGenerator {

	/**
	 * Generates an RSA key pair and writes it to files.
	 * @param args
	 */
	public static void main(String[] args) {
		KeyGenerator kg = new KeyGenerator();
		try {
			kg.generateAES128Keys();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("Ready");
	}

	public KeyGenerator() {
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * Generates an RSA key pair and writes the public and private key to files.
	 * @throws Exception
	 */
	public void generateAES128Keys() throws Exception {
		// Needs the "BC" provider that the constructor registers.
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "BC");
		KeyPair keypair = kpg.generateKeyPair();
		// Files are written to fixed paths, and any existing file there is overwritten.
		write(new File("c:\\pu.key"), serializeKey(keypair.getPublic()));
		write(new File("c:\\pr.key"), serializeKey(keypair.getPrivate()));
	}

	/**
	 * Serializes the Key
	 * @param key The key to serialize
	 * @return The serialized key as byte-array
	 * @throws Exception
	 */
	private byte[] serializeKey(Object key) throws Exception {
		StringWriter text = new StringWriter();
		JcaPEMWriter out = new JcaPEMWriter(text);
		// PEM, as DatasetEncrypter and DatasetDecrypter read it from cert/SpiritPublic and
		// cert/SpiritPrivate: "PUBLIC KEY" and the traditional "RSA PRIVATE KEY".
		out.writeObject(key);
		out.close();
		return text.toString().getBytes("US-ASCII");
	}

	/**
	 * Writes the serialized key data
	 * @param out The output file
	 * @param key_data The serialized key
	 * @throws Exception
	 */
	private void write(File out, byte[] key_data) throws Exception {
		FileOutputStream writer = new FileOutputStream(out);
		writer.write(key_data);
		writer.close();
	}
}
