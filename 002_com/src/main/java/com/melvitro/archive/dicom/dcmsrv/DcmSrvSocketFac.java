package com.melvitro.archive.dicom.dcmsrv;

import com.melvitro.archive.config.network.DcmSSLSettings;
import com.melvitro.archive.log.ArchiveLogMessage;

import config.AEData;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;

import org.dcm4che.util.SSLContextAdapter;

/**
 * The sockets of a DICOM listener and of the associations it opens: plain ones, or TLS ones once
 * initTLSConf has loaded the key and trust store of the TLS settings.
 */
public class DcmSrvSocketFac {

	private final SSLContextAdapter ssl = SSLContextAdapter.getInstance();
	private KeyStore keyStore;
	private final ArrayList<String> listKeyStore = new ArrayList<String>();
	private final ArrayList<String> listTrustStore = new ArrayList<String>();

	public SSLContextAdapter getSsl() { return ssl; }

	/** @return the key store loaded, null for plain sockets */
	public KeyStore getKeyStore() { return keyStore; }

	public ArrayList<String> getListKeyStore() { return listKeyStore; }
	public ArrayList<String> getListTrustStore() { return listTrustStore; }

	public void initTLSConf(DcmSSLSettings settings) throws Exception {
		char[] keyPw = settings.getKeyStorePassword() == null ? new char[0] : settings.getKeyStorePassword().toCharArray();
		keyStore = ssl.loadKeyStore(settings.getKeyStore(), keyPw);
		ssl.setKey(keyStore, keyPw);
		listKeyStore.add(settings.getKeyStore());
		if (settings.getTrustStore() != null) {
			char[] trustPw = settings.getTrustStorePassword() == null ? null : settings.getTrustStorePassword().toCharArray();
			ssl.setTrust(ssl.loadKeyStore(settings.getTrustStore(), trustPw));
			listTrustStore.add(settings.getTrustStore());
		}
	}

	/**
	 * @return a socket connected to the AE's host and port
	 */
	public Socket createSocket(AEData aeData, ArchiveLogMessage log) throws Exception {
		log.addFine("createSocket to " + aeData + (keyStore == null ? "" : " (TLS)"));
		if (keyStore != null)
			return ssl.createSocket(aeData.getHostName(), aeData.getPort(), null);
		Socket s = new Socket();
		s.connect(new InetSocketAddress(aeData.getHostName(), aeData.getPort()), 10000);
		return s;
	}
}
