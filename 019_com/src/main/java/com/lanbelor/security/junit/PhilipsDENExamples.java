/*
 * JUnit tests that run DENEncryption over files on disk: each test reads input bytes with
 * readFile, encrypts or decrypts them with a raw key, a password, a certificate or a keystore
 * entry, in some cases passes the result through verifyDigest, and writes the output with
 * writeFile. No test asserts anything, so a test fails only when a call throws. Log4j is set up
 * once for the class before any test runs. Most tests use absolute paths outside the project; the
 * rest use paths relative to the working directory under test/testData.
 */
package com.lanbelor.security.junit;

import com.lanbelor.security.certificate.CertificateReader;
import com.lanbelor.security.cryptographie.den.DENEncryption;
import com.lanbelor.security.cryptographie.den.DENException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.commons.ssl.util.Hex;
import org.apache.log4j.BasicConfigurator;
import org.junit.BeforeClass;
import org.junit.Test;

public class PhilipsDENExamples {

	@BeforeClass
	public static void before(){
		// BasicConfigurator attaches a console appender with a default layout, so log calls made
		// inside the code under test are printed.
		BasicConfigurator.configure();

	}

	@Test
	public void testEndosoftDecryptSymmkey() throws Exception{
		byte[] file = readFile("/Users/jdoe/Downloads/DENC/Acme_DigestPKIEncrypt.pk7");
		DENEncryption den = new DENEncryption();
		KeyStore ks = KeyStore.getInstance("JKS");
		FileInputStream ksIn = new FileInputStream("/opt/certificates/keystore_EU2014.jks");
		// The stream is closed in finally, so it is released even when load throws on a wrong
		// password or a corrupt keystore.
		try {
			ks.load(ksIn, "keystore-password".toCharArray());
		} finally {
			ksIn.close();
		}
		// The same password unlocks both the store and the key entry; getKey returns null for an
		// unknown alias, and the cast throws ClassCastException if the entry holds a key that is
		// not a PrivateKey.
		Key key = ks.getKey("server1", "keystore-password".toCharArray());
		// The decrypted bytes are written out as they are, with no verifyDigest step.
		byte[] data = den.decrypt((PrivateKey)key, file);
		writeFile(data, "/Users/jdoe/Downloads/DENC/theSecret");
	}

	@Test
	public void testEndosoftDecryptPkey() throws Exception{
		byte[] file = readFile("/Users/jdoe/Downloads/DENC/Acme_DigestPKIEncrypt.pk7");
		CertificateReader.readPrivateKey(new File("/Users/jdoe/Downloads/Certificates/pkey.der"));
		CertificateReader.readX509(new File("/Users/jdoe/Downloads/Certificates/certificate.der"));
		
		DENEncryption den = new DENEncryption();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(new File("/Users/jdoe/Downloads/Certificates/endo.p12")), "keystore-password".toCharArray());
		// This decrypt overload takes the loaded PKCS12 store, the alias and the password instead
		// of a key object.
		byte[] data = den.decrypt(file, ks,"1", "keystore-password");
		writeFile(data, "/Users/jdoe/Downloads/DENC/theSecret");
	}


		@Test
		public void testChoiDecryptSymmetricKey() throws IOException, DENException{
			byte[] file = readFile("test/testData/DEN/dummy_symmkey_digest.p7m");
			DENEncryption decryption = new DENEncryption();
			// Hex.decode turns each pair of hex digits into one byte: the concatenated string has
			// 2 + 7*4 + 2 = 32 digits, so the key is 16 bytes.
			byte[] data = decryption.decrypt(Hex.decode("01"+"ADBE"+"EFDE"+"ADBE"+"EFDE"+"ADBE"+"EFDE"+"ADBE"+"EF"), file);
			// The value returned by verifyDigest, not data, is what gets written.
			byte[] digestedData = decryption.verifyDigest(data);
			writeFile(digestedData, "test/testData/DEN/GLOBEXjdoe.pdf");
		}

	/**
	 * utility to take an encrypt a file
	*/
	@Test
	public void testEncryptWalco() throws IOException, DENException{
		byte[] clearFile = readFile("/Users/jdoe/Downloads/DEN/secret");
		DENEncryption enc = new DENEncryption();
		// The clear bytes are wrapped by digest first, and only that result is encrypted with the
		// password, so the decrypt side below needs verifyDigest to get the original bytes back.
		byte[] dd = enc.digest(clearFile);
		byte[] encryptedData = enc.encrypt(dd,  "keystore-password");
		writeFile(encryptedData, "/Users/jdoe/Downloads/DEN/secret_pass");
		
		// The encrypted bytes are read back from the file just written, so the round trip also
		// covers what was stored on disk.
		byte[] encPassFile = readFile("/Users/jdoe/Downloads/DEN/secret_pass");
		DENEncryption den1 = new DENEncryption();
		byte[] ddec = den1.decrypt("keystore-password", encPassFile);
		
		// The digest-wrapped bytes are written before verifyDigest runs, giving one output file
		// for each stage.
		writeFile(ddec, "/Users/jdoe/Downloads/DEN/secre_pass_digested");
		byte[] dfinal = den1.verifyDigest(ddec);
		writeFile(dfinal, "/Users/jdoe/Downloads/DEN/secre_pass_digested_final");

	}
	
	@Test
	public void testEncryptWalcoCert() throws IOException, DENException, NoSuchAlgorithmException, CertificateException, KeyStoreException{
		byte[] clearFile = readFile("/Users/jdoe/Downloads/DEN/secret");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(new File("/Users/jdoe/Downloads/Certificates/endo.p12")), "keystore-password".toCharArray());

		// Only the public certificate under alias "1" is needed to encrypt; no private key is read
		// from the store here.
		X509Certificate cert = (X509Certificate) ks.getCertificate("1"); 
		DENEncryption enc = new DENEncryption();
		byte[] encryptedData = enc.encrypt(clearFile, 
				cert);
		writeFile(encryptedData, "/Users/jdoe/secret_cert");
	}
	
	@Test
	public void testEncryptWalcoSymm() throws IOException, DENException{
		byte[] clearFile = readFile("/Users/jdoe/Downloads/DEN/secret");
		DENEncryption enc = new DENEncryption();
		// The key string has 48 hex digits, which decode to 24 bytes; the second argument is a
		// fixed five-byte array.
		byte[] encryptedData = enc.encrypt(clearFile, 
				Hex.decode("010203040506070801020304050607080102030405060708"), new byte[]{1,2,3,4,5});
		writeFile(encryptedData, "/Users/jdoe/Downloads/DEN/secret_symm_256");
	}
	
	
@Test
	public void testChoi() throws IOException, DENException{

		byte[] file = readFile("/Users/jdoe/Downloads/DEN/1246doc.signed.encrypted_pass_256");
		DENEncryption decryption = new DENEncryption();
		byte[] data = decryption.decrypt( "1246", file);
		byte[] digestedData = decryption.verifyDigest(data);
		writeFile(digestedData, "/Users/jdoe/Downloads/DEN/1246doc.signed.encrypted_pass_256.plain");
	}
@Test
public void testChoi2() throws IOException, DENException{

	byte[] file = readFile("/Users/jdoe/Downloads/DEN/1246doc.signed.encrypted_symm_192");
	DENEncryption dec = new DENEncryption();
	// This key string has 2 + 11*4 + 2 = 48 hex digits, which decode to 24 bytes.
	byte[] data = dec.decrypt(Hex.decode("02"+"ADBE"+"EFDE"+"ADBE"+"EFDE"+"ADBE"+"EFDE"+"ADBE"+"EFDE"+"ADBE"+"EFDE"+"ADBE"+"EF"), file);
	byte[] digestedData = dec.verifyDigest(data);
	writeFile(digestedData, "/Users/jdoe/Downloads/DEN/1246doc.signed.encrypted_symm_192.txt");
}	

@Test
public void testSimmetrycKeyMailPaul2OfMay2012() throws IOException, DENException{

	byte[] file = readFile("test/testData/DEN/globex/den-test/dummy.pdf_digest_AES 256 bit_Symmetric key (256-bits).p7m");
	DENEncryption dec = new DENEncryption();
	// Two 32-digit halves are joined, giving 64 hex digits and so a 32-byte key.
	byte[] data = dec.decrypt(Hex.decode("01"+"ADBE"+"EFDE"+"ADBE"+"EFDE"+"ADBE"+"EFDE"+"ADBE"+"EF"+
			"01"+"ADBE"+"EFDE"+"ADBE"+"EFDE"+"ADBE"+"EFDE"+"ADBE"+"EF"), file);
	byte[] digestedData = dec.verifyDigest(data);
	writeFile(digestedData, "test/testData/DEN/globex/den-test/dummy.pdf_digest_AES 256 bit_Symmetric key (256-bits).p7m.pdf");
}

	
	@Test
	public void testEncryptedPassword() throws IOException, DENException{
		byte[] file = readFile("test/testData/DEN/sd_sample_password_digest.p7m");
		DENEncryption decryption = new DENEncryption();
		byte[] data = decryption.decrypt( "TEST", file);
		byte[] digestedData = decryption.verifyDigest(data);
		writeFile(digestedData, "test/testData/DEN/GLOBEXjdoe.xml");
	}

	public byte[] readFile(String file) throws IOException {
		File f = new File(file);
		FileInputStream fis = new FileInputStream(f);
		try {
		// The buffer is sized once from File.length(), cast to int, before any byte is read.
		byte[] bytes = new byte[(int) f.length()];
		// Read in the bytes
		int offset = 0;
		int numRead = 0;
		// read may return fewer bytes than requested, so the loop keeps filling the remaining
		// space until the buffer is full or read returns -1 at end of stream; for example, a
		// 10-byte file read as 6 and then 4 bytes ends with offset 10.
		while (offset < bytes.length
				&& (numRead = fis.read(bytes, offset, bytes.length - offset)) >= 0) {
			offset += numRead;
		}
		// Hitting end of stream before offset reaches the buffer length means fewer bytes came in
		// than File.length() reported.
		if (offset < bytes.length) {
			throw new IOException("Could not completely read file "+f.getName());
		}
		return bytes;
		} finally {
			// The stream is closed in finally on both the normal and the exception path.
			fis.close();
		}
	}

	
	
	 /**
	  * Creates or truncates the target file and writes the bytes one at a time, flushing and
	  * closing the stream in finally.
	  */
	 public void writeFile(byte[] data, String filename) throws IOException {
		 try{
		 FileOutputStream fos = new FileOutputStream(new File(filename));
		 try {
		 for (int i = 0; i < data.length; i++) {
		 fos.write(data[i]);
		 }
		 fos.flush();
		 } finally {
		 fos.close();
		 }
		 }catch (Exception e) {
			 // Any failure, including an IOException from open or write, is replaced by a new
			 // IOException that has no message and no cause.
			 throw new IOException();
		 }
		 }
	 

}
