/*
 * Authenticates a login name against the directory of the shared LDAP connection. It first looks
 * up exactly one user entry for the name, then proves the password by opening and closing a
 * separate bind as that entry's DN, and only then fills in the user's subject, organisation and
 * roles. Roles come from a subtree search for authorization entries that list the user as
 * occupant, grouped by the organisation and module parts of each entry's DN. A single shared
 * instance is handed out, and logout only writes a log line.
 */
package com.lanbelor.authentication;

import com.lanbelor.ldap.action.LdapActionHandler;
import com.lanbelor.ldap.connection.LdapConnectionClient;
import com.lanbelor.ldap.connection.config.LdapConfiguration;
import com.lanbelor.ldap.connection.config.LdapConfigurationProperties;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.lanbelor.ldap.connection.module.SimpleLdapConnection;
import com.lanbelor.organisation.manager.OrganisationManager;
import com.lanbelor.user.dataobject.OrganisationalRoles;
import com.lanbelor.user.dataobject.PolicyModuleRoles;
import com.lanbelor.user.dataobject.SpiritUser;
import com.lanbelor.user.exception.WrongUserException;
import com.lanbelor.user.manager.UserManager;
import com.sun.security.auth.UserPrincipal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

import org.apache.log4j.Logger;
import org.bouncycastle.crypto.InvalidCipherTextException;

/**
 * Logs users in against the directory of the default connection: the user with the login name
 * (uid) binds with his password; his entry, his home organisation and the authorization roles he
 * occupies (roleOccupant of the role entries below the IHE-ITI-PWP roots) make the SpiritUser.
 */
public class SpiritLoginClient {

	private static final Logger logger = Logger.getLogger(SpiritLoginClient.class);

	private static final SpiritLoginClient instance = new SpiritLoginClient();

	public static SpiritLoginClient getInstance() {
		return instance;
	}

	/**
	 * @param device who logs in from where, for the log
	 */
	public SpiritUser login(String name, String password, String device) throws LoginException, IOException,
			WrongUserException, NamingException, InvalidCipherTextException {
		LdapConnection connection = LdapConnectionClient.getInstance().getLdapConnection();
		SpiritUser[] users;
		try {
			// IO and naming failures pass through unchanged, and any other failure of the search
			// is rethrown as a NamingException carrying its text.
			users = new UserManager(connection).searchForLoginName(name);
		} catch (IOException | NamingException e) {
			throw e;
		} catch (Exception e) {
			throw new NamingException(e.toString());
		}
		// No match and several matches are both refused, so a login name held by two entries
		// cannot log in.
		if (users.length != 1) {
			logger.info("login of " + name + " from " + device + " refused: no single user of that name");
			throw new WrongUserException("No single user with the login name " + name);
		}
		SpiritUser user = users[0];
		LdapConfiguration c = connection.getLdapConfiguration();
		// An empty password is refused before the bind, because an LDAP simple bind with a DN and
		// no password can succeed as an unauthenticated bind without checking anything.
		if (password == null || password.isEmpty()) {
			logger.info("login of " + name + " from " + device + " refused: empty password");
			throw new LoginException("Wrong password for " + name);
		}
		try {
			// Uses the same host, port, base DN and SSL setting as the shared connection, but
			// binds as the user's DN with the given password. The connection is closed straight
			// away, since it only serves as the password check.
			new SimpleLdapConnection(new LdapConfigurationProperties(c.getHost(), c.getPort(), c.getBaseDN(), user.getDN(),
					password, null, c.isSSL(), null)).connect(null).close();
		} catch (AuthenticationException e) {
			logger.info("login of " + name + " from " + device + " refused: " + e.getMessage());
			throw new LoginException("Wrong password for " + name);
		}

		Subject subject = new Subject();
		subject.getPrincipals().add(new UserPrincipal(name));
		user.setSubject(subject);
		String home = user.getOrganisationDN();
		// A user without a home organisation DN is attached to the organisation at the
		// configuration's base DN.
		user.setOrganisation(new OrganisationManager(connection).getOrganisationForDN(home == null ? c.getBaseDN() : home));
		user.setOrganisationalRoles(getOrganisationalRoles(connection, user.getDN()));
		logger.info("login of " + name + " from " + device);
		return user;
	}

	/**
	 * The roles the user occupies, by organisation and module.
	 */
	public static List<OrganisationalRoles> getOrganisationalRoles(LdapConnection connection, String userDN) throws NamingException,
			IOException {
		LdapActionHandler handler = new LdapActionHandler(connection);
		Map<String, List<String>> roles = new LinkedHashMap<String, List<String>>();
		LdapContext dctx = handler.openConnection();
		try {
			// The attribute list 1.1 requests no attributes, so only the DNs of the matching role
			// entries are used. The user DN goes in as filter argument {0}, so JNDI escapes it.
			for (String dn : handler.getLdapEntries(dctx, connection.getActualBaseDN(),
					"(&(objectClass=tianiAuthorization)(roleOccupant={0}))", new Object[] {userDN}, SearchControls.SUBTREE_SCOPE, new String[] {"1.1"}).keySet()) {
				// cn=<role>,ou=<module>,ou=authorization roles,cn=IHE-ITI-PWP,<organisation>
				LdapName name = new LdapName(dn);
				// Names with fewer than five RDNs cannot hold a role, a module, the two fixed
				// levels and an organisation, so they are skipped.
				if (name.size() < 5) {
					continue;
				}
				// LdapName counts RDNs from the right. For cn=doctor,ou=ehr,ou=authorization
				// roles,cn=IHE-ITI-PWP,o=hospital,dc=x the size is 6, so getPrefix(2) is
				// o=hospital,dc=x and RDN 4 has the value ehr, which gives the key
				// o=hospital,dc=x, a newline, then ehr.
				String key = name.getPrefix(name.size() - 4) + "\n" + name.getRdn(name.size() - 2).getValue();
				if (!roles.containsKey(key)) {
					roles.put(key, new ArrayList<String>());
				}
				// The leftmost RDN's value, doctor in the example, is the role name. Entries of
				// one organisation and module share a list, and the LinkedHashMap keeps the order
				// in which they were found.
				roles.get(key).add((String) name.getRdn(name.size() - 1).getValue());
			}
		} finally {
			dctx.close();
		}
		List<OrganisationalRoles> list = new ArrayList<OrganisationalRoles>();
		for (Map.Entry<String, List<String>> e : roles.entrySet()) {
			// The key is split at its first line break back into the organisation DN and the
			// module.
			String organisationDN = e.getKey().substring(0, e.getKey().indexOf('\n'));
			String module = e.getKey().substring(e.getKey().indexOf('\n') + 1);
			// The organisation's name is the value of its leftmost RDN, so o=hospital,dc=x gives
			// hospital.
			String organisationName = new LdapName(organisationDN).getRdn(new LdapName(organisationDN).size() - 1).getValue().toString();
			list.add(new OrganisationalRoles(organisationName, organisationDN, new PolicyModuleRoles(module, e.getValue())));
		}
		return list;
	}

	/**
	 * @param device who logs out from where, for the log
	 */
	public void logout(SpiritUser user, String device) throws Exception {
		// Nothing is unbound or released here; the call only records who logged out from where.
		logger.info("logout of " + user.getDN() + " from " + device);
	}
}
