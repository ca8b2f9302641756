package com.lanbelor.configuration.dicom.dataobjects;

import com.lanbelor.ldap.objectclass.core.LdapObject;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.naming.directory.Attributes;
import javax.naming.ldap.Rdn;

/**
 * A DICOM network connection (object class dicomNetworkConnection, DICOM PS3.15 Annex H): the
 * host and port a network AE is reached on. Its entry cn=&lt;name&gt; lies below its device.
 */
public class DicomNetworkConnection extends LdapObject {
	private static final long serialVersionUID = 4120519663021876410L;

	/**
	 * A new connection with the name (cn) on the host, not yet stored; createDN places it.
	 */
	public DicomNetworkConnection(String cn, String hostname) {
		super("dicomNetworkConnection", "cn", cn);
		setDicomHostname(hostname);
	}

	public DicomNetworkConnection(String dn, Attributes attributes) {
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

	public String getDicomHostname() {
		return getValue("dicomHostname");
	}

	public void setDicomHostname(String hostname) {
		getLdapAttributes().put("dicomHostname", hostname);
	}

	/**
	 * The host as a name: an address is translated into the host name it resolves to, a name stays
	 * as it is; so it compares with the local host name.
	 * @return the stored host when it can't be resolved
	 */
	public String getDicomHostnameTranslated() {
		String hostname = getDicomHostname();
		try {
			return InetAddress.getByName(hostname).getHostName();
		} catch (UnknownHostException e) {
			return hostname;
		}
	}

	/**
	 * @return the port, -1 when the connection has none (it only initiates associations)
	 */
	public int getDicomPort() {
		String port = getValue("dicomPort");
		return port == null ? -1 : Integer.parseInt(port);
	}

	public void setDicomPort(int port) {
		getLdapAttributes().put("dicomPort", String.valueOf(port));
	}

	public void removeDicomPort() {
		clear("dicomPort");
	}

	public void setDicomInstalled(boolean installed) {
		getLdapAttributes().put("dicomInstalled", installed ? "TRUE" : "FALSE");
	}

	/**
	 * @return the TLS cipher suites, none when the connection is not a TLS one
	 */
	public String[] getDicomTLSCipherSuite() {
		return getValues("dicomTLSCyphersuite");
	}

	public void setDicomTLSCipherSuite(String[] cipherSuites) {
		set("dicomTLSCyphersuite", cipherSuites);
	}

	public void clearDicomTLSCipherSuite() {
		clear("dicomTLSCyphersuite");
	}
}
