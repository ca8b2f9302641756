package com.lanbelor.configuration.xds.xml;

import com.lanbelor.configuration.exception.ConfigurationException;
import com.lanbelor.configuration.xds.dataobjects.XdsSource;

/**
 * The TLS configuration of an XDS source: its private key store and trusted store.
 */
public class XdsSourceConfiguration
{
	private XdsSource source = null;

	public XdsSourceConfiguration(XdsSource source)
	{
		this.source = source;
	}

	public XdsSource getXdsSource()
	{
		return source;
	}

	/**
	 * @return true when both stores and their passwords are configured
	 * @throws ConfigurationException when only some of them are
	 */
	public boolean isSSLPossible() throws ConfigurationException
	{
		int given = (getPrivateCertificate().length != 0 ? 1 : 0) + (getPrivateCertificatePassword() != null ? 1 : 0)
				+ (getTrustedCertificate().length != 0 ? 1 : 0) + (getTrustedCertificatePassword() != null ? 1 : 0);
		if (given != 0 && given != 4)
			throw new ConfigurationException("Incomplete TLS configuration of XDS source " + source.getName());
		return given == 4;
	}

	public byte[] getPrivateCertificate() { return source.getXdsPrivateKeystoreBinary(); }
	public String getPrivateCertificatePassword() { return source.getXdsPrivateKeystorePassword(); }
	public byte[] getTrustedCertificate() { return source.getXdsTrustedKeystoreBinary(); }
	public String getTrustedCertificatePassword() { return source.getXdsTrustedKeystorePassword(); }
}
