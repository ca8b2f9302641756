/*
 * Finds, reads, writes and removes the inetOrgPerson entries below the connection's organisation
 * root and returns them as SpiritUser objects. Each search method builds an LDAP filter from
 * escaped values and hands it to the private search, which adds the class condition, searches the
 * whole subtree and closes its own context. The write methods, addUser and changePassword, finish
 * by reading the entry back through getUserForDN, so the caller gets the stored state together
 * with the occupied roles. addUser also brings the roleOccupant values of the role entries into
 * line with the roles on the user object.
 */
package com.lanbelor.user.manager;

import com.lanbelor.authentication.SpiritLoginClient;
import com.lanbelor.ldap.connection.LdapConnectionClient;
import com.lanbelor.ldap.connection.config.LdapConfiguration;
import com.lanbelor.ldap.connection.config.LdapConfigurationProperties;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.lanbelor.ldap.connection.module.SimpleLdapConnection;
import com.lanbelor.user.dataobject.OrganisationalRoles;
import com.lanbelor.user.dataobject.SpiritUser;
import com.lanbelor.user.exception.WrongUserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * The users (inetOrgPerson entries) of the organisation the connection works in.
 */
public class UserManager extends UserBase {
	private static final long serialVersionUID = 1L;

	public UserManager(LdapConnection connection) {
		super(connection);
	}

	/**
	 * Changes the password of the user with the login name; the user binds with the old password
	 * and writes the new one.
	 */
	public SpiritUser changePassword(String name, String password, String new_password) throws Exception {
		// The login name must match exactly one entry; zero or several matches stop here, before
		// any bind, because the DN used for both the bind and the write comes from that single
		// match.
		SpiritUser[] users = searchForLoginName(name);
		if (users.length != 1) {
			throw new WrongUserException("No single user with the login name " + name);
		}
		LdapConfiguration c = connection.getLdapConfiguration();
		// A second connection binds with the user's own DN and old password, taking host, port,
		// base DN and SSL from the shared configuration; a wrong old password fails at this
		// connect, before anything is written.
		LdapContext dctx = new SimpleLdapConnection(new LdapConfigurationProperties(c.getHost(), c.getPort(), c.getBaseDN(),
				users[0].getDN(), password, null, c.isSSL(), null)).connect(null);
		try {
			dctx.modifyAttributes(users[0].getDN(), DirContext.REPLACE_ATTRIBUTE, new javax.naming.directory.BasicAttributes(
					"userPassword", new_password, true));
		} finally {
			dctx.close();
		}
		return getUserForDN(users[0].getDN());
	}

	public SpiritUser[] searchForName(String name) throws Exception {
		// One value is matched against either name: "Cole" finds an entry whose sn or givenName is
		// Cole.
		return search("(|(sn=" + value(name) + ")(givenName=" + value(name) + "))");
	}

	public SpiritUser[] searchForName(String first_name, String last_name) throws Exception {
		return search("(&(givenName=" + value(first_name) + ")(sn=" + value(last_name) + "))");
	}

	public SpiritUser[] searchForLoginName(String name) throws Exception {
		return search("(uid=" + value(name) + ")");
	}

	public SpiritUser[] searchForCN(String cn) throws Exception {
		return search("(cn=" + value(cn) + ")");
	}

	public SpiritUser[] searchForInitials(String initials) throws Exception {
		return search("(initials=" + value(initials) + ")");
	}

	public SpiritUser[] searchForOrganisation(String organisation) throws Exception {
		return search("(o=" + value(organisation) + ")");
	}

	public SpiritUser[] searchForEmployeeNumber(String number) throws Exception {
		return search("(employeeNumber=" + value(number) + ")");
	}

	public SpiritUser[] searchForMail(String mail) throws Exception {
		return search("(mail=" + value(mail) + ")");
	}

	/**
	 * @param filter an LDAP filter on the user entries
	 */
	public SpiritUser[] searchUser(String filter) throws Exception {
		// A filter without outer parentheses is wrapped, so "uid=x" becomes "(uid=x)"; unlike the
		// other searches, the filter is used without escaping.
		return search(filter.startsWith("(") ? filter : "(" + filter + ")");
	}

	public SpiritUser[] getUserList() throws Exception {
		return search("(objectClass=inetOrgPerson)");
	}

	public SpiritUser getUserForDN(String dn) throws NamingException, IOException, WrongUserException {
		LdapContext dctx = openConnection();
		try {
			Attributes entry = getLdapEntry(dctx, dn);
			// Any entry that lacks objectClass, or lacks inetOrgPerson among its values, is
			// refused, so the DN of an organisation or a role is never returned as a user.
			if (entry.get("objectClass") == null || !entry.get("objectClass").contains("inetOrgPerson")) {
				throw new WrongUserException(dn + " is no user");
			}
			SpiritUser user = new SpiritUser(dn, entry);
			user.setOrganisationalRoles(getOrganisationalRoles(dn));
			return user;
		} finally {
			dctx.close();
		}
	}

	/**
	 * Writes the user: a new one (without DN) below the organisation, named by its cn; an
	 * existing one with its changed and cleared attributes; he occupies the roles he is saved
	 * with and no longer the others he occupied. The flags are the console's and change nothing
	 * here.
	 */
	public SpiritUser addUser(SpiritUser user, boolean b1, boolean b2, boolean b3) throws Exception {
		LdapContext dctx = openConnection();
		String dn = user.getDN();
		try {
			// A null DN means a new user, and the escaped full name becomes its RDN value: "Cole,
			// Ann" gives "cn=Cole\, Ann,<root>", so the comma does not split the DN.
			if (dn == null) {
				dn = "cn=" + Rdn.escapeValue(user.getUserFullName()) + "," + getOrganizationRoot();
				addLdapEntry(dctx, dn, user.getValuedLdapAttributes());
			} else {
				modifyLdapEntry(dctx, dn, user.getLdapAttributes());
			}
			// Computes the role difference on LdapName values. Each role the entry already
			// occupies is either found in the wanted set and removed from it, and so kept, or has
			// this DN removed as its occupant; whatever is left in the set afterwards is added.
			// Example: wanted {Administrator}, occupied {Viewer}: the DN leaves Viewer, then joins
			// Administrator.
			Set<LdapName> roles = roleDNs(user.getOrganisationalRoles());
			for (LdapName role : roleDNs(getOrganisationalRoles(dn).toArray(new OrganisationalRoles[0]))) {
				if (!roles.remove(role)) {
					dctx.modifyAttributes(role, DirContext.REMOVE_ATTRIBUTE, new BasicAttributes("roleOccupant", dn, true));
				}
			}
			for (LdapName role : roles) {
				dctx.modifyAttributes(role, DirContext.ADD_ATTRIBUTE, new BasicAttributes("roleOccupant", dn, true));
			}
		} finally {
			dctx.close();
		}
		return getUserForDN(dn);
	}

	/**
	 * The roles the user occupies, read as at login.
	 */
	private static List<OrganisationalRoles> getOrganisationalRoles(String dn) throws NamingException, IOException {
		return SpiritLoginClient.getOrganisationalRoles(LdapConnectionClient.getInstance().getLdapConnection(), dn);
	}

	/**
	 * @return the role entries: cn=<role>,ou=<module>,ou=authorization roles,cn=IHE-ITI-PWP,<organisation>
	 */
	private static Set<LdapName> roleDNs(OrganisationalRoles[] roles) throws NamingException {
		Set<LdapName> dns = new HashSet<LdapName>();
		for (OrganisationalRoles o : roles) {
			for (String role : o.getModuleRoles().getRoles()) {
				// Role and module names are escaped as RDN values, while the organisation DN is
				// appended as given; LdapName parses the result, so a malformed DN fails here,
				// before any role is changed.
				dns.add(new LdapName("cn=" + Rdn.escapeValue(role) + ",ou=" + Rdn.escapeValue(o.getModuleRoles().getModule())
						+ ",ou=authorization roles,cn=IHE-ITI-PWP," + o.getOrganisationDN()));
			}
		}
		return dns;
	}

	public boolean removeUser(String dn) throws Exception {
		removeLdapEntry(dn);
		return true;
	}

	private SpiritUser[] search(String filter) throws NamingException, IOException {
		LdapContext dctx = openConnection();
		try {
			Hashtable<String, Attributes> entries = getLdapEntries(dctx, getOrganizationRoot(),
					"(&(objectClass=inetOrgPerson)" + filter + ")", SearchControls.SUBTREE_SCOPE, null);
			List<SpiritUser> users = new ArrayList<SpiritUser>();
			for (String dn : entries.keySet()) {
				users.add(new SpiritUser(dn, entries.get(dn)));
			}
			return users.toArray(new SpiritUser[0]);
		} finally {
			dctx.close();
		}
	}

	/**
	 * A value in a filter: special characters escaped, "*" kept as the wildcard of the search.
	 */
	private static String value(String v) {
		// The backslash is replaced first, so the backslashes added for parentheses and NUL are
		// not escaped a second time. "*" stays as it is, so "Co*" still matches as a prefix.
		// Example: "a(b" becomes "a\28b".
		return v.replace("\\", "\\5c").replace("(", "\\28").replace(")", "\\29").replace("\0", "\\00");
	}
}
