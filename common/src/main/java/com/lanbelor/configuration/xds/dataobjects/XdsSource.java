package com.lanbelor.configuration.xds.dataobjects;

import com.lanbelor.cfgmapper.CfgMapper;
import com.lanbelor.configuration.xds.dataobjects.base.XdsDomainClientDevice;

import java.io.IOException;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
 * An XDS document source device: its source ID (the OID its submission sets carry), the
 * repositories it prefers and whether it writes ATNA audits.
 */
public class XdsSource extends XdsDomainClientDevice
{
	private static final long serialVersionUID = 7701243338869164452L;

	public static final String TYPE = "Document Source";

	private boolean writeAudit = true;

	public XdsSource(String name)
	{
		super(name, TYPE);
	}

	public XdsSource(String dn, Attributes attributes) throws NamingException, IOException
	{
		super(dn, attributes);
	}

	public String getName()
	{
		return getXdsDeviceName();
	}

	public String getXdsSourceId()
	{
		return getValue("xdsSourceId");
	}

	/**
	 * @return the source ID with its configuration variables replaced
	 */
	public String getXdsSourceIdTranslated()
	{
		return CfgMapper.rplc(getXdsSourceId());
	}

	public void setXdsSourceId(String xdsSourceId)
	{
		getLdapAttributes().put("xdsSourceId", xdsSourceId);
	}

	public void clearXdsSourceId()
	{
		clear("xdsSourceId");
	}

	public String[] getXdsPreferredRepository()
	{
		return getValues("xdsPreferredRepository");
	}

	public void setXdsPreferredRepository(String[] values)
	{
		set("xdsPreferredRepository", values);
	}

	public void clearXdsPreferredRepository()
	{
		clear("xdsPreferredRepository");
	}

	public boolean isWriteAudit()
	{
		return writeAudit;
	}

	public void setWriteAudit(boolean writeAudit)
	{
		this.writeAudit = writeAudit;
	}
}
