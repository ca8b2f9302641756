package com.lanbelor.ldap.dns;

import com.lanbelor.ldap.connection.config.LdapConfiguration;
import com.lanbelor.ldap.connection.config.LdapConfigurationProperties;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Finds the LDAP servers of a DNS domain through its SRV records (_ldap._tcp.&lt;domain&gt;).
 */
public class LdapLookup {

	/**
	 * @return the SRV records of the domain's LDAP service, null when it has none
	 */
	public Attribute findLdapServerInDomain(String domain) throws NamingException {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
		env.put(Context.PROVIDER_URL, "dns:");
		DirContext dns = new InitialDirContext(env);
		try {
			return dns.getAttributes("_ldap._tcp." + domain, new String[] {"SRV"}).get("SRV");
		} finally {
			dns.close();
		}
	}

	/**
	 * @param records SRV records ("priority weight port target")
	 * @return a configuration for each server, with SSL on port 636
	 */
	public LdapConfiguration[] parseResult(Attribute records) throws NamingException {
		if (records == null)
			return new LdapConfiguration[0];
		LdapConfiguration[] servers = new LdapConfiguration[records.size()];
		for (int i = 0; i < servers.length; i++) {
			String[] srv = ((String) records.get(i)).trim().split("\\s+");
			String host = srv[3].endsWith(".") ? srv[3].substring(0, srv[3].length() - 1) : srv[3];
			int port = Integer.parseInt(srv[2]);
			servers[i] = new LdapConfigurationProperties(host, port, "", null, null, null, port == 636, null);
		}
		return servers;
	}
}
