/*
 * Integration tests that parse one fixed HL7 v2.5 QBP^Q22 query, send it to a listener on
 * localhost, and require a non-null reply. One test uses plain TCP and the other TLS. Both build
 * their link through getConnection, which wraps a plain Socket or an SSLSocket in a HAPI
 * Connection using TmedLowerLayerProtocol and activates it. Each test closes the connection in a
 * finally block after sendAndReceive. Any exception, including a missing keystore file, becomes a
 * test failure.
 */
package com.melvitro.hl7.test;

import ca.uhn.hl7v2.app.Connection;
import ca.uhn.hl7v2.llp.LLPException;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.GenericParser;

import com.lanbelor.configuration.exception.ConfigurationException;
import com.lanbelor.hl7v2.protocol.TmedLowerLayerProtocol;
import com.lanbelor.security.certificate.CertificateReader;
import com.lanbelor.security.ssl.ClientSSLSocket;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLSocket;

import org.junit.Assert;
import org.junit.Test;

public class BUG_4656{

	private static final String HOST = "localhost";
	/**
	 * A listener must already be running on these ports: 2900 for plain TCP, 2901 for TLS.
	 */
	private static final int PORT = 2900;
	private static final int SSL_PORT = 2901;
	private static final String KEY_STORE_FILE_PATH = "/usr/local/jboss9/standalone/configuration/keystore_EU2014.jks";
	private static final String KEY_STORE_PWD = "KEYSTORE_PASSWORD";
	private static final String TRUST_STORE_FILE_PATH = "/usr/local/jboss9/standalone/configuration/truststore_EU2014.jks";
	private static final String TRUST_STORE_PWD = "TRUSTSTORE_PASSWORD";
	
	@Test
	public void testUnsecureConnection() {
		try {
			GenericParser parser = new GenericParser();
			
			// Segments end with \r, the HL7 segment terminator; the doubled backslash yields ^~\&
			// on the wire.
			String msgContent = "MSH|^~\\&|SA|SF|RA|RF|20110510162900+0100||QBP^Q22^QBP_Q21|5575164|P|2.5||||||UNICODE UTF-8\rQPD|QRY_1001|QRY-1305037740407|@PID.5.2^INIT||QARA\rRCP|I\r";
			// The message is parsed before any socket opens, so a malformed message fails the test
			// without a connection attempt.
			Message msg = parser.parse(msgContent);
			
			// The plain branch of getConnection never reads the certificate, password or cipher
			// arguments, so null is passed for them.
			Connection con = getConnection(HOST, PORT, false, null, null, null, null, null, parser);
			Message ack;
			try {
				// ack is assigned only if sendAndReceive returns, so the assertion runs only after
				// a completed exchange.
				ack = con.getInitiator().sendAndReceive(msg);
			} finally {
				con.close();
			}
			
			Assert.assertNotNull(ack);
		} catch(Exception e) {
			e.printStackTrace();
			Assert.fail(e.getMessage());
		}
	}
	
	@Test
	public void testSSLConnection() {
		try {
			GenericParser parser = new GenericParser();
			
			String msgContent = "MSH|^~\\&|SA|SF|RA|RF|20110510162900+0100||QBP^Q22^QBP_Q21|5575164|P|2.5||||||UNICODE UTF-8\rQPD|QRY_1001|QRY-1305037740407|@PID.5.2^INIT||QARA\rRCP|I\r";
			Message msg = parser.parse(msgContent);
			
			Connection con = getConnection(HOST, 
										   SSL_PORT, 
										   true, 
										   Files.readAllBytes(Paths.get(KEY_STORE_FILE_PATH)), 
										   KEY_STORE_PWD, 
										   Files.readAllBytes(Paths.get(TRUST_STORE_FILE_PATH)), 
										   TRUST_STORE_PWD, 
										   new String[]{"TLS_RSA_WITH_AES_128_CBC_SHA"}, 
										   parser);
			
			Message ack;
			try {
				ack = con.getInitiator().sendAndReceive(msg);
			} finally {
				con.close();
			}
			
			Assert.assertNotNull(ack);
		} catch(Exception e) {
			e.printStackTrace();
			Assert.fail(e.getMessage());
		}
	}
	
	
	
	
	/**
	 * Returns an activated Connection, or throws. When secure is true, both passwords must be
	 * non-null, because toCharArray is called on them. The keystore bytes and the truststore bytes
	 * are each read by CertificateReader.readUnknownCertificate.
	 */
	public static Connection getConnection(String host,
			 							   int port,
			 							   boolean secure,
			 							   byte[] pvtCert,
			 							   String pvtCertPass,
			 							   byte[] trustCert,
			 							   String trustCertPass,
			 							   String[] ciphersuites,
			 							   GenericParser parser) 
					throws UnknownHostException, 
						   ConfigurationException, 
						   IOException, 
						   LLPException, 
						   KeyStoreException, 
						   CertificateException, 
						   NoSuchAlgorithmException{
		
		Connection ret = null;
		
		if(secure){
			ClientSSLSocket client = new ClientSSLSocket();
			SSLSocket socket = (SSLSocket)client.init(port, 
													  host, 
													  ciphersuites, 
													  new CertificateReader().readUnknownCertificate(pvtCert, pvtCertPass.toCharArray()),
													  pvtCertPass,
													  new CertificateReader().readUnknownCertificate(trustCert, trustCertPass.toCharArray()));
			// verifyPeer runs after init and before the socket is handed to Connection, so a
			// rejected peer throws before any HL7 traffic.
			client.verifyPeer();
			ret = new Connection(parser, new TmedLowerLayerProtocol(), socket);
		}else{
			Socket s = new Socket(host, port);
			ret = new Connection(parser, new TmedLowerLayerProtocol(), s);
		}
		
		ret.activate(); // HAPI 2.x: the connection reads its answers only once activated
		return ret; 
	}
}
