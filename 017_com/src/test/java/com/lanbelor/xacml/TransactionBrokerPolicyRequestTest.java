/*
 * Logs users into the console's test directory and checks which permissions a
 * TransactionBrokerPolicyRequest grants for the role each user takes. The directory, with its
 * Administrator and Viewer roles, is started once for the class and its settings property is
 * cleared afterwards. The tests cover the permissions of both roles, the refusal of an empty
 * password, and the output of the request's main method.
 */
package com.lanbelor.xacml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanbelor.authentication.SpiritLoginClient;
import com.lanbelor.ldap.connection.LdapConnectionClient;
import com.lanbelor.ldap.connection.config.LdapConfigurationReader;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.lanbelor.user.dataobject.SpiritUser;
import com.melvitro.console.Console;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.security.auth.login.LoginException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TransactionBrokerPolicyRequestTest {

	private static InMemoryDirectoryServer directory;

	@BeforeClass
	public static void start() throws Exception {
		directory = Console.startDirectory();
	}

	@AfterClass
	public static void stop() {
		directory.shutDown(true);
		System.clearProperty(LdapConfigurationReader.SETTINGS_PROPERTY);
	}

	/**
	 * Takes the first organisation in which the user occupies roles and that organisation's first
	 * role for the module, and sets both on the user before building the request.
	 */
	private static TransactionBrokerPolicyRequest request(String name, String password) throws Exception {
		SpiritUser user = SpiritLoginClient.getInstance().login(name, password, "test");
		String[] roles = user.getOrganisationalRoles()[0].getAuthorizationRolesForModule(TransactionBrokerPolicyRequest.MODULE);
		user.setRoleForModule(TransactionBrokerPolicyRequest.MODULE, roles[0]);
		user.setLoginOrganisation(user.getOrganisation());
		LdapConnection connection = LdapConnectionClient.getInstance().getLdapConnection();
		// The connection's base DN is pointed at that organisation before the request is built on
		// it.
		connection.setActualBaseDN(user.getOrganisationalRoles()[0].getOrganisationDN());
		return new TransactionBrokerPolicyRequest(connection, user, null);
	}

	@Test
	public void rolesAreAllowedWhatTheirStoredPoliciesPermit() throws Exception {
		TransactionBrokerPolicyRequest admin = request("alice", "alice-secret");
		assertEquals("Administrator", admin.getUserRole());
		assertTrue(admin.hasDicomConfigurationWrite());
		assertTrue(admin.hasDicomConfigurationRemove());
		assertTrue(admin.hasUserConfigurationAdd());
		assertTrue(admin.hasHL7ConfigurationRead());
		// The administrator is granted HL7 reading but neither HL7 writing nor organisation
		// attaching, so these answers must differ from the granted ones above.
		assertFalse(admin.hasHL7ConfigurationWrite());
		assertFalse(admin.hasUserOrganisationAttach());

		TransactionBrokerPolicyRequest viewer = request("bob", "bob-secret");
		assertEquals("Viewer", viewer.getUserRole());
		assertTrue(viewer.hasDicomConfigurationRead());
		assertTrue(viewer.hasAuditLogRead());
		assertFalse(viewer.hasDicomConfigurationWrite());
		assertFalse(viewer.hasUserConfigurationAdd());
	}

	@Test(expected = LoginException.class)
	public void anEmptyPasswordIsRefused() throws Exception {
		// The login name is a valid one here, so the empty password is the only thing that can
		// cause the LoginException.
		SpiritLoginClient.getInstance().login("alice", "", "test");
	}

	@Test
	public void mainChecksTheAdministratorItLogsIn() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			TransactionBrokerPolicyRequest.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// "\R" splits on any kind of line break; the first printed line is not checked, and the
		// next four hold the role and three answers.
		String[] lines = printed.toString().trim().split("\\R");
		assertEquals("Administrator", lines[1]);
		assertEquals("true", lines[2]);
		assertEquals("false", lines[3]);
		assertEquals("false", lines[4]);
	}
}
