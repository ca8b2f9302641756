package com.lanbelor.exchange.anonymization;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.ObjectOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Key generator for the SpiritExchange. Generates an RSA key pair and writes the serialized public and private key
 * as hex byte lists.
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
	 * Generates an RSA key pair and writes the serialized public and private key to files.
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
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bout);
		// The keys are stored with Java object serialization, not in an encoded key format.
		out.writeObject(key);
		return bout.toByteArray();
	}

	/**
	 * Writes the serialized key data as ASCII String
	 * @param out The output file
	 * @param key_data The serialized key
	 * @throws Exception
	 */
	private void write(File out, byte[] key_data) throws Exception {
		BufferedWriter writer = new BufferedWriter(new FileWriter(out));
		writer.write("{ ");
		for (int i = 0; i < key_data.length; i++) {
			// The mask maps a signed byte to 0..255, so -1 becomes "ff". Single digits are padded,
			// so 10 becomes "0x0a".
			String hex = Integer.toHexString(new Integer(key_data[i] & 0xff));
			if (hex.length() == 1) {
				hex = "0x0" + hex;
			} else {
				hex = "0x" + hex;
			}
			writer.write(hex);
			// A line break follows every tenth byte. A separator is written after the last byte
			// too, so the list ends with a trailing comma before " }".
			if ((i + 1) % 10 == 0) {
				writer.write(",\n");
			} else {
				writer.write(", ");
			}
		}
		writer.write(" }");
		writer.close();
	}
}
