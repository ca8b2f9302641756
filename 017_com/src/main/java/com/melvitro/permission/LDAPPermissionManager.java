/*
 * Reads authorization data for the Flex client from LDAP, on top of PolicyBase. The role lookup
 * walks down the directory from the organisation entry, through the IHE-ITI-PWP, authorization
 * roles and application entries, and collects the cn of each tianiAuthorization entry below them.
 * It returns an empty array whenever a lookup step finds nothing or throws. Application lists come
 * from PolicyBase's available policies. An application's role list comes from a PolicyClient on
 * the login organisation's connection.
 */
package com.melvitro.permission;

import com.lanbelor.authorization.client.PolicyBase;
import com.lanbelor.authorization.client.PolicyClient;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.melvitro.ldap.LDAPConnectionMap;

import flashgateway.io.ASObject;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapContext;

public class LDAPPermissionManager extends PolicyBase {

	private static final long serialVersionUID = -65576261956687274L;

	/**
	 * Manual run: the object has no servletRequest, so getOrganisationRoleList uses the manager's
	 * own connection, and each role name is printed.
	 */
	public static void main(String[] args) throws NamingException{
		LDAPPermissionManager manager = new LDAPPermissionManager();
		ASObject aso = new ASObject();
		aso.put("organisation", "Example Organisation");
		aso.put("application", "TransactionBroker");
		String[] s = manager.getOrganisationRoleList(aso);
		for(int i=0; i<s.length; i++){
			System.out.println(s[i]);
		}
	}

	private LdapConnection getLdapConnection(ASObject aso) throws Exception{
		return LDAPConnectionMap.getInstance().getLoginOrganisationConnection(aso);
	}

	/**
	 * The passed object is not read, so the result is the same as getApplicationList's.
	 */
	public String[] getOrganisationApplicationList(ASObject aso) throws NamingException{
		return getAvailablePolicies();
	}

	public String[] getOrganisationRoleList(ASObject aso) throws NamingException{
		String organisation = (String)aso.get("organisation");
		String module = (String)aso.get("application");
		// Without an organisation no search runs at all.
		if(organisation == null){
			return new String[0];
		}

		Hashtable<String, Attributes> entries = new Hashtable<String, Attributes>();
		LdapContext dctx = null;
		try{
			// without a request (as from main) the manager's own connection is used
			LdapConnection connection = aso.get("servletRequest") == null ? this.connection
					: LDAPConnectionMap.getInstance().getBaseConnection(aso);
			dctx = connection.connect(null);
			String organisation_dn = null;
			// When the base DN itself names the organisation, it is used directly and no
			// organisation search runs; for example, base "o=Acme,dc=example" with organisation
			// "Acme".
			if(connection.getLdapConfiguration().getBaseDN().startsWith("o="+organisation)){
				organisation_dn = connection.getLdapConfiguration().getBaseDN();
			}else{
				entries = this.getLdapEntries(dctx, connection.getLdapConfiguration().getBaseDN(), "(&(objectclass=organization)(o="+escapeFilterValue(organisation)+"))");
				Enumeration<String> e = entries.keys();
				// Keeps the last key in enumeration order whose upper-cased form does not contain
				// IHE-ITI-PWP, so with several matches the choice follows Hashtable order.
				while(e.hasMoreElements()) {
					String rdn = e.nextElement();
					if(rdn.toUpperCase().contains("IHE-ITI-PWP")) continue;
					organisation_dn = rdn;
				}
			}
			// Each later step searches under the first DN returned by the previous one, and an
			// empty result at any level ends with an empty array.
			Hashtable<String, Attributes> entry = getLdapEntries(dctx, organisation_dn, "(cn=IHE-ITI-PWP)", SearchControls.ONELEVEL_SCOPE, null);
			if(entry == null || entry.size() == 0){
				return new String[0];
			}
			entry = getLdapEntries(dctx, entry.keys().nextElement(), "(ou=authorization roles)");
			if(entry == null || entry.size() == 0){
				return new String[0];
			}
			entry = getLdapEntries(dctx, entry.keys().nextElement(), "(ou="+escapeFilterValue(module)+")");
			if(entry == null || entry.size() == 0){
				return new String[0];
			}
			String dn = entry.keys().nextElement();
			entries = getLdapEntries(dctx, dn, "(objectclass=tianiAuthorization)");
			if(entries == null || entries.size() == 0){
				return new String[0];
			}
		}catch(Exception e){
			e.printStackTrace();
			return new String[0];
		}finally{
			// Runs on every path, the early returns included, so the context is already closed
			// when the roles are read from the collected attributes.
			if(dctx != null) dctx.close();
		}
		// One slot per collected entry, each filled with that entry's cn value; the order follows
		// Hashtable enumeration, not the directory.
		String[] roles = new String[entries.size()];
		int counter = 0;
		Enumeration<String> e = entries.keys();
		while(e.hasMoreElements()) {
			String dn = e.nextElement();
			Attributes attrs = entries.get(dn);
			roles[counter++] = (String)attrs.get("cn").get();
		}
		return roles;
	}

	/**
	 * escapes the special characters of an LDAP search filter value (RFC 4515)
	 */
	public static String escapeFilterValue(String value){
		if(value == null){
			return null;
		}
		StringBuilder sb = new StringBuilder();
		// Example: "a*(b)" becomes "a\2a\28b\29"; characters other than the five listed are copied
		// unchanged.
		for(int i=0; i<value.length(); i++){
			char c = value.charAt(i);
			switch(c){
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\0': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public String[] getApplicationList(ASObject aso) throws NamingException, IOException {
		return getAvailablePolicies();
	}

	public String[] getApplicationRoleList(ASObject aso, String application) throws Exception{
		// A new PolicyClient is built on each call, and a failure to obtain the login organisation
		// connection propagates to the caller.
		PolicyClient pc = new PolicyClient(getLdapConnection(aso));
		return pc.getModuleRoleList(application);
	}
}
