package com.lanbelor.configuration.xds.dataobjects;

/**
 * An XDS document source device: its name, its source ID (the OID its submission sets carry),
 * whether it writes ATNA audits and, for TLS, its private key store and trusted store (binary,
 * with their passwords).
 */
public class XdsSource
{
	private String name = null;
	private String xdsSourceId = null;
	private boolean writeAudit = true;
	private byte[] xdsPrivateKeystore = null;
	private String xdsPrivateKeystorePassword = null;
	private byte[] xdsTrustedKeystore = null;
	private String xdsTrustedKeystorePassword = null;

	public XdsSource(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public String getXdsSourceIdTranslated()
	{
		return xdsSourceId;
	}

	public void setXdsSourceId(String xdsSourceId)
	{
		this.xdsSourceId = xdsSourceId;
	}

	/**
	 * @return true when both key stores for TLS are set
	 */
	public boolean isSecurePossible()
	{
		return xdsPrivateKeystore != null && xdsTrustedKeystore != null;
	}

	public boolean isWriteAudit()
	{
		return writeAudit;
	}

	public void setWriteAudit(boolean writeAudit)
	{
		this.writeAudit = writeAudit;
	}

	public byte[] getXdsPrivateKeystoreBinary()
	{
		return xdsPrivateKeystore;
	}

	public void setXdsPrivateKeystore(byte[] keystore)
	{
		this.xdsPrivateKeystore = keystore;
	}

	public String getXdsPrivateKeystorePassword()
	{
		return xdsPrivateKeystorePassword;
	}

	public void setXdsPrivateKeystorePassword(String password)
	{
		this.xdsPrivateKeystorePassword = password;
	}

	public byte[] getXdsTrustedKeystoreBinary()
	{
		return xdsTrustedKeystore;
	}

	public void setXdsTrustedKeystore(byte[] keystore)
	{
		this.xdsTrustedKeystore = keystore;
	}

	public String getXdsTrustedKeystorePassword()
	{
		return xdsTrustedKeystorePassword;
	}

	public void setXdsTrustedKeystorePassword(String password)
	{
		this.xdsTrustedKeystorePassword = password;
	}
}
