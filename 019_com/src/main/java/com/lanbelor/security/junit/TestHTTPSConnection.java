/*
 * Opens HTTPS connections through the ClientHTTPSSocket handler registry, using key and trust
 * managers that HttpsSocketSetup builds from raw JKS bytes. Each test reads both store files into
 * memory and builds the managers from them. It then registers a handler under the name XDS with
 * one cipher suite and one protocol, asks that handler for a URL to a remote server, and reads the
 * response in 1000-byte chunks. The tests differ only in store files, suite, protocol and target,
 * and each one registers again under the same name.
 */
package com.lanbelor.security.junit;

import com.lanbelor.security.ssl.ClientHTTPSSocket;
import com.lanbelor.security.ssl.HttpsSocketSetup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.Security;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

import org.apache.log4j.BasicConfigurator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;

public class TestHTTPSConnection {


/**
 * Sizes the buffer from the file length, cast to int, and fills it with a single read call before
 * closing the stream.
 */
private static byte[] readFile(String fname) throws Exception {
File f = new File(fname);
int len = (int)f.length();
byte[] data = new byte[len];
FileInputStream fin = new FileInputStream(f);
fin.read(data);
fin.close();
return data;
}

    @Test
    public void testMauro() {
try{
Security.addProvider(new BouncyCastleProvider());
    BasicConfigurator.configure();
    String dir = "/opt/certificates/";
    byte[] keysb = readFile(dir+"keystore_EU2014.jks");
    byte[] trustb = readFile(dir+"truststore_EU2014.jks");

// The singleton turns the key-store bytes into key managers and the trust-store bytes into trust
// managers, opening both with the same store password.
KeyManager[] km  = HttpsSocketSetup.getInstance().getPrivateKeyManager(keysb, "changeit".toCharArray());
TrustManager[] tm = HttpsSocketSetup.getInstance().getTrustedKeyManager(trustb, "changeit".toCharArray());

// Registers the managers, suite and protocol under the name XDS; getSSLHandler below looks the
// handler up by that same string, so the two names must match.
ClientHTTPSSocket.initSSLHandler("XDS", km, tm, null, "TLS_RSA_WITH_AES_256_CBC_SHA", "TLSv1");


URL u = ClientHTTPSSocket.getSSLHandler("XDS").Connect("https://host6.example:8443/");

InputStream in = u.openConnection().getInputStream();
try {
byte b[] = new byte[1000];
int len=-1;
// read returns -1 only at end of stream. Each pass prints how many bytes arrived, and the data
// itself is discarded.
while((len = in.read(b))!=-1){
System.out.println("read bytes:"+len);
} 
} finally {
in.close();
}

}catch(Exception e){e.printStackTrace(); throw new RuntimeException(e);}
}


    @Test
    public void test() {
try{
Security.addProvider(new BouncyCastleProvider());
    BasicConfigurator.configure();
    String dir = "/opt/jboss-as-7.1.1.Final/spirit/configuration";
    byte[] keysb = readFile(dir+"/"+"keystore_EU2014.jks");
    byte[] trustb = readFile(dir+"/"+"truststore_EU2014.jks");

KeyManager[] km  = HttpsSocketSetup.getInstance().getPrivateKeyManager(keysb, "changeit".toCharArray());
TrustManager[] tm = HttpsSocketSetup.getInstance().getTrustedKeyManager(trustb, "changeit".toCharArray());

// Same setup as testMauro except for the AES-128 suite and the store location.
ClientHTTPSSocket.initSSLHandler("XDS", km, tm, null, "TLS_RSA_WITH_AES_128_CBC_SHA", "TLSv1");


URL u = ClientHTTPSSocket.getSSLHandler("XDS").Connect("https://203.0.113.55:10011/");

InputStream in = u.openConnection().getInputStream();
try {
byte b[] = new byte[1000];
int len=-1;
while((len = in.read(b))!=-1){
System.out.println("read bytes:"+len);
} 
} finally {
in.close();
}

}catch(Exception e){e.printStackTrace(); throw new RuntimeException(e);}
}

    @Test
    public void test1() {
try{
Security.addProvider(new BouncyCastleProvider());
    BasicConfigurator.configure();
    String dir = "/opt/jboss-as-7.1.1.Final/spirit/configuration";
    byte[] keysb = readFile("/opt/jboss-as-7.1.1.Final/certs/s1.keystore");
    byte[] trustb = readFile("/opt/jboss-as-7.1.1.Final/certs/truststore_ALL.jks");

KeyManager[] km  = HttpsSocketSetup.getInstance().getPrivateKeyManager(keysb, "changeit".toCharArray());
TrustManager[] tm = HttpsSocketSetup.getInstance().getTrustedKeyManager(trustb, "changeit".toCharArray());

// This test offers an ECDH_RSA suite over TLSv1.2, unlike the RSA suites over TLSv1 in the other
// two tests.
ClientHTTPSSocket.initSSLHandler("XDS", km, tm, null, "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA", "TLSv1.2");


URL u = ClientHTTPSSocket.getSSLHandler("XDS").Connect("https://www.google.com:443");

InputStream in = u.openConnection().getInputStream();
ByteArrayOutputStream baos = new ByteArrayOutputStream();
try {
byte b[] = new byte[1000];
int len=-1;
while((len = in.read(b))!=-1){
	System.out.println("read bytes:"+len);
	// Only the first len bytes are copied, because a short read leaves older data in the rest of
	// the buffer.
	baos.write(b, 0, len);
}
} finally {
in.close();
}


// Decodes the collected body with the platform default charset before printing it.
System.out.println(new String(baos.toByteArray()));
}catch(Exception e){e.printStackTrace(); throw new RuntimeException(e);}
}

	
	
}
