/*
 * Sends one prepared SOAP request to an HTTP or HTTPS endpoint through the inherited SoapClient
 * and returns the response message, timing the call and, at FINEST level, logging the client's
 * captured wire output. Before the first HTTPS send, setupSSL loads key and trust store bytes,
 * their passwords, a cipher list and a TLS version from configuration, then installs them through
 * HttpsSocketSetup or ClientHTTPSSocket. The store data, the passwords and the done flag are
 * static, so every instance of the loaded class shares one setup. Calling setSettupSSlDone(false)
 * makes the next HTTPS send load it all again.
 */
package com.melvitro.forward.send;

import com.lanbelor.configuration.Configuration;
import com.lanbelor.configuration.manager.ConfigurationManager;
import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.security.pki.ca.crl.CRLReader;
import com.lanbelor.security.ssl.ClientHTTPSSocket;
import com.lanbelor.security.ssl.HttpsSocketSetup;
import com.lanbelor.soap.MSoapRsp;
import com.lanbelor.soap.SoapClient;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.security.cert.X509CRL;
import java.util.logging.Level;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;
import javax.xml.soap.SOAPMessage;

public class FQSoapSender extends SoapClient{
    private String endpoint = null;
    private SOAPMessage request = null;
	/**
	 * Holds SoapClient's log output only when FINEST is enabled; rq's finally block uses null here
	 * as the sign that there is nothing to dump.
	 */
	private ByteArrayOutputStream baos = null;
	private ArchiveLogMessage log = null;
    /**
     * Once true, setupSSL skips all configuration loading for every instance until
     * setSettupSSlDone resets it.
     */
    private static boolean settupSSlDone = false;
	  private static String truststore_pass;
	  private static String keystore_pass;
	  // java shares stuff if running in same jvm...
	  private static byte[] keystore;
	  private static byte[] truststore;
	  /**
	   * The comma-separated ciphersuites value split into parts; it stays null until the first
	   * HTTPS setup completes.
	   */
	  private static String[] ciphers;

	
	/**
	 * rq needs the four-argument constructor, because endpoint and request stay null here.
	 */
	public FQSoapSender() {
		   
	}	
	
	public FQSoapSender(ArchiveLogMessage log){
		this.log = log;
	}
	
	/**
	 * log must not be null, since shouldLog is called on it. A timeout of "5000" sets both the
	 * connection and read timeouts to 5000, and "5000,30000" sets 5000 and 30000; parts after the
	 * second are ignored. A non-numeric part throws NumberFormatException.
	 */
	public FQSoapSender(String endpoint, SOAPMessage request, ArchiveLogMessage log, String timeout) throws Exception{
		super("SpiritProxyFQService");
		this.log = log;
	    if (log.shouldLog(Level.FINEST)) {
	    	baos = new ByteArrayOutputStream();
	    	super.setLogOutputStream(baos);
	    }
		this.endpoint = endpoint;
		this.request = request;
		// A null timeout leaves SoapClient's own timeouts in place.
		if(timeout !=null){
			String[] timeouts = timeout.split(",");
			if(timeouts.length > 1){
				log.fine("set connection timeout to :" + timeouts[0] +  " and read timeout to :" + timeouts[1]);
				setConnectionTimeout(Integer.parseInt(timeouts[0]));
				setReadTimeout(Integer.parseInt(timeouts[1]));
			}
			else{
				log.fine("set connection and read timeout to :" + timeouts[0]);
				setConnectionTimeout(Integer.parseInt(timeouts[0]));
				setReadTimeout(Integer.parseInt(timeouts[0]));
				
			}
		}
	}
	
	public SOAPMessage rq() throws Exception{		
		return rq("url:" + endpoint);
	}	
	/**
	 * timerMsg only labels the transaction timer and does not affect the request.
	 */
	public SOAPMessage rq(String timerMsg) throws Exception{
		TransactionTimer tm = log.addOrCreateTransactionTimer("*** FQSoapSender(" + timerMsg + ")");
		// This runs before the try, so an exception from SSL setup skips the finally block and the
		// timer is not stopped.
		setupSSL(endpoint);// will check if it is set OR url is other protocol
		try{
			SOAPMessage rsp = null;
			log.addInfo("****** FQSoapSender TO ******:" + endpoint);
			if(log.shouldLog(Level.FINEST)){
				log.addFinest("FQSoapSender process to endpoint :" + endpoint);
			}

			URL u = new URL(endpoint);
			
			MSoapRsp mRsp = mRequest(request, u, null, null);
			// A null MSoapRsp is turned into an exception that names the endpoint.
			if(mRsp == null){
				throw new Exception("FQSoapSender received NULL SoapResponse from :" + endpoint );
			}
			rsp = mRsp.getSoapMsg();
			return rsp;
		}
		finally{
			// This block runs on both success and failure, so the captured exchange is logged even
			// when the send throws. The dump is timed as a child of the call's timer.
			if(baos != null){
				TransactionTimer tmLog = tm.addChild("FQSoapSender.processSoapRq.LogProxyRqAndRsp");
				log.addFinest("FQSoapSender :");
				log.addFinest(" log :\n" + new String(baos.toByteArray()));
				tmLog.stopTimer();
			}
			tm.stopTimer();
		}
	}

	  public  void setupSSL(String url)
	  throws Exception{
		  // Setup runs only for URLs starting with "https" and only while the shared flag is
		  // false; any other case goes to the fine-level log in the else branch.
		  if(settupSSlDone == false && url.toLowerCase().startsWith("https")){
			  log.addFine("FQSoapSender, setupSSL for url :" + url);
				  ConfigurationManager manager = new ConfigurationManager();
				  Configuration additionalDeviceConfig = manager.getConfigurationFor("SpiritProxy");

				  if(settupSSlDone){
					  log.addFine("FQSoapSender, setupSSL already done, do not again for url :" + url);
					  return;
				  }
				// if using http, then skip....
				if(url.toLowerCase().startsWith("https:") == false){
				  log.addFine("FQSoapSender, setupSSL NO ssl is used for url :" + url);
					  return;
				  }
				
				// A non-blank file path replaces the matching binary configuration value.
				String fsTrust = additionalDeviceConfig.getStringValue("Spirit-Proxy", "General","UseFileSystemTrustStore");
				String fsKey = additionalDeviceConfig.getStringValue("Spirit-Proxy", "General","UseFileSystemKeyStore");
				  byte[] bTrustFs = null;
				  if(fsTrust != null && fsTrust.trim().length() > 0){
					  log.addInfo("using FS TrustStore :" + fsTrust);
					  bTrustFs = FileSystemUtil.readFromFile(new File(fsTrust));
				  }
				  byte[] bKeyFs = null;
				  if(fsKey != null && fsKey.trim().length() > 0){
					  log.addInfo("using FS KeyStore :" + fsKey);
					  bKeyFs = FileSystemUtil.readFromFile(new File(fsKey));
				  }
				  keystore = bKeyFs != null ? bKeyFs :additionalDeviceConfig.getBinaryValue("Spirit-Proxy", "General","keystore");
				  truststore = bTrustFs != null ? bTrustFs : additionalDeviceConfig.getBinaryValue("Spirit-Proxy", "General","truststore");
				  truststore_pass = additionalDeviceConfig.getStringValue("Spirit-Proxy", "General","truststore_pass");
				  keystore_pass = additionalDeviceConfig.getStringValue("Spirit-Proxy", "General","keystore_pass");
				  
				// Both passwords must be present in configuration, because toCharArray is called
				// on them directly.
				KeyManager[] km = HttpsSocketSetup.getInstance().getPrivateKeyManager(keystore, keystore_pass.toCharArray());
				TrustManager[] tm = HttpsSocketSetup.getInstance().getTrustedKeyManager(truststore, truststore_pass.toCharArray());
				  String crlPath = additionalDeviceConfig.getStringValue("Spirit-Proxy", "General", "crlPath");
				  String ciphersuites = additionalDeviceConfig.getStringValue("Spirit-Proxy", "General", "ciphersuites");
					// ciphersuites must be present. For example, "A,B" is stored as {"A","B"},
					// while the handler below receives the unsplit string.
					ciphers = ciphersuites.split(",");
				  String tlsVersion = additionalDeviceConfig.getStringValue("Spirit-Proxy", "General", "tlsVersion");
				  boolean useStaticHttpsSocektSetup = additionalDeviceConfig.getBooleanValue("Spirit-Proxy", "General", "UseStaticHttpsSocektSetup");
				  log.addInfo("FQSoapSender use useStaticHttSocektSetup :" + useStaticHttpsSocektSetup);
				  // The static path installs only key and trust managers; the CRL, cipher suites
				  // and TLS version are used only by the ClientHTTPSSocket path.
				  if(useStaticHttpsSocektSetup){
					  HttpsSocketSetup.getInstance().setupSSL(km, tm);
				  }
				  else{
					  X509CRL crl = null;
					  if(crlPath != null && crlPath.length() > 0){
					  crl = CRLReader.readX509CRL(ProxyCodeMapper.instance().getPropFile(crlPath));
					  }
					  log.addInfo("FQSoapSender - ClientHTTPSSocket.initSSLHandler with name 'SpiritProxy' - java.protocol.handler.pkgs :" + System.getProperty("java.protocol.handler.pkgs"));
					  ClientHTTPSSocket.initSSLHandler("SpiritProxy", km, tm, crl, ciphersuites, tlsVersion);
				  }
				  // The flag is set only after the whole setup succeeds, so a failure leaves it
				  // false and the next HTTPS send tries again.
				  settupSSlDone = true;
			  }
			  else{
				  if(log.shouldLogFine()){
				  log.fine("skip setupSSL 'settupSSlDone || !url.startsWith(https)'  settupSSlDone :" + settupSSlDone + ", url :" + url);
				  }
			  }
		  }

	public static String[] getCiphers() {
		return ciphers;
	}

	/**
	 * Passing false forces the next HTTPS send to reload the stores and passwords from
	 * configuration.
	 */
	public static void setSettupSSlDone(boolean settupSSlDone) {
		FQSoapSender.settupSSlDone = settupSSlDone;
	}

	public static String getTruststore_pass() {
		return truststore_pass;
	}

	public static String getKeystore_pass() {
		return keystore_pass;
	}

	public static byte[] getKeystore() {
		return keystore;
	}

	public static byte[] getTruststore() {
		return truststore;
	}
	
}
