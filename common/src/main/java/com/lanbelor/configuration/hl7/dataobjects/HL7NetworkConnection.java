package com.lanbelor.configuration.hl7.dataobjects;

import com.lanbelor.ldap.objectclass.core.LdapObject;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.naming.directory.Attributes;
import javax.naming.ldap.Rdn;

/**
 * A network connection of an HL7 device (object class hl7NetworkConnection): a host and port the
 * device listens on (MLLP), or, where the host is a URL, an HL7 v3 endpoint the device sends to.
 * Its entry cn=&lt;name&gt; lies below its device.
 */
public class HL7NetworkConnection extends LdapObject {
	private static final long serialVersionUID = -2218436604512357795L;

	public HL7NetworkConnection(String cn, String hostname, int port) {
		super("hl7NetworkConnection", "cn", cn);
		setHL7Hostname(hostname);
		setHL7Port(port);
		setHL7Encrypted(false);
	}

	public HL7NetworkConnection(String dn, Attributes attributes) {
		super(dn, attributes);
	}

	/**
	 * Places the connection below its device.
	 */
	public void createDN(String parentDN) {
		setDN("cn=" + Rdn.escapeValue(getCN()) + "," + parentDN);
	}

	public String getCN() {
		return getValue("cn");
	}

	public String getHL7Hostname() {
		return getValue("hl7Hostname");
	}

	public void setHL7Hostname(String hostname) {
		getLdapAttributes().put("hl7Hostname", hostname);
	}

	/**
	 * The host as a name: an address is translated into the host name it resolves to; a name, or a
	 * URL, stays as it is.
	 */
	public String getHL7HostnameTranslated() {
		String hostname = getHL7Hostname();
		if (isURL())
			return hostname;
		try {
			return InetAddress.getByName(hostname).getHostName();
		} catch (UnknownHostException e) {
			return hostname;
		}
	}

	/**
	 * @return whether the host is the URL of an HL7 v3 endpoint rather than a host to listen on
	 */
	public boolean isURL() {
		String hostname = getHL7Hostname();
		return hostname != null && hostname.matches("(?i)https?://.*");
	}

	public int getHL7Port() {
		String port = getValue("hl7Port");
		return port == null ? -1 : Integer.parseInt(port);
	}

	public void setHL7Port(int port) {
		getLdapAttributes().put("hl7Port", String.valueOf(port));
	}

	public boolean isHL7Encrypted() {
		return "TRUE".equalsIgnoreCase(getValue("hl7Encrypted"));
	}

	public void setHL7Encrypted(boolean encrypted) {
		getLdapAttributes().put("hl7Encrypted", encrypted ? "TRUE" : "FALSE");
	}

	public String[] getHL7CipherSuite() {
		return getValues("hl7CipherSuite");
	}

	public void setHL7CipherSuite(String[] cipherSuites) {
		set("hl7CipherSuite", cipherSuites);
	}

	public void clearHL7CipherSuite() {
		clear("hl7CipherSuite");
	}
}
