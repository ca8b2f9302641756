package com.lanbelor.xds.ssl;

import com.lanbelor.configuration.xds.dataobjects.XdsSource;
import com.lanbelor.security.ssl.HttpsSocketSetup;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

/**
 * Sets up HTTPS with the key store and trusted store of an XDS source.
 */
public class XdsSSLSocketSetup
{
	private static final XdsSSLSocketSetup instance = new XdsSSLSocketSetup();

	private XdsSSLSocketSetup()
	{
	}

	public static XdsSSLSocketSetup getInstance()
	{
		return instance;
	}

	/**
	 * @return true when the source has both stores and HTTPS now uses them, false when it has none
	 */
	public boolean setupSSL(XdsSource source) throws Exception
	{
		if (!source.isSecurePossible())
			return false;
		HttpsSocketSetup setup = HttpsSocketSetup.getInstance();
		KeyManager[] keys = setup.getPrivateKeyManager(source.getXdsPrivateKeystoreBinary(), password(source.getXdsPrivateKeystorePassword()));
		TrustManager[] trusted = setup.getTrustedKeyManager(source.getXdsTrustedKeystoreBinary(), password(source.getXdsTrustedKeystorePassword()));
		setup.setupSSL(keys, trusted);
		return true;
	}

	private static char[] password(String password)
	{
		return password != null ? password.toCharArray() : new char[0];
	}
}
