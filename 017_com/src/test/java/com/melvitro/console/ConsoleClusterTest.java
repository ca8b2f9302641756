/*
 * Runs two console nodes in one JVM that join one group over loopback, with an in-memory directory
 * behind them. The tests check that a session made on one node is honoured or ended on the other,
 * and that a configuration reload reaches both nodes. Setup copies the group resource into a
 * temporary folder and points system properties at it. Node a starts at once and node b only
 * through b(). The name-ascending order runs aFailedGroupJoinIsTriedAgain, then
 * nodesShareSessionsUntilTheyAreDestroyed, then reloadsGoToEveryNode, so b first starts inside the
 * session test, after a login on a.
 */
package com.melvitro.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanbelor.cluster.FlashApplication;
import com.lanbelor.ldap.connection.config.LdapConfigurationReader;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpCookie;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * Two nodes of the console in one group on loopback: sessions and reloads go to both.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConsoleClusterTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static InMemoryDirectoryServer directory;
	private static Server a;
	private static Server b;

	/**
	 * Binds port 0 so the system picks an unused port, and returns that port after the socket
	 * closes, which leaves it free for a node to bind.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		directory = Console.startDirectory();
		File groups = folder.newFolder("groups");
		try (InputStream in = ConsoleClusterTest.class.getResourceAsStream("/groups/SpiritBackend.xml")) {
			Files.copy(in, new File(groups, "SpiritBackend.xml").toPath());
		}
		int portA = freePort();
		int portB = freePort();
		System.setProperty("lanbelor.groups.cfgDir", groups.getPath());
		// Both node addresses go into the host list so each node can find the other. The port
		// property then says which of the two the next node to start takes: here portA, for node
		// a.
		System.setProperty("lanbelor.groups.backend.hosts", "127.0.0.1[" + portA + "],127.0.0.1[" + portB + "]");
		System.setProperty("lanbelor.groups.backend.port", String.valueOf(portA));
		a = Console.start(folder.newFolder("a"));
		// Kept so that b() can switch the port property to portB when the second node starts
		// later.
		portOfB = portB;
	}

	private static int portOfB;

	/** The second node, started once it is needed: it joins a group that already has sessions. */
	private static synchronized Server b() throws Exception {
		// The first caller starts node b and every later call returns the same server. stop() also
		// goes through here, so there is a node b to stop even if no test started one.
		if (b == null) {
			System.setProperty("lanbelor.groups.backend.port", String.valueOf(portOfB));
			b = Console.start(folder.newFolder("b"));
		}
		return b;
	}

	@AfterClass
	public static void stop() throws Exception {
		b().stop();
		a.stop();
		directory.shutDown(true);
		// Clears the properties set during the run, among them the directory settings property and
		// console.reloads, which the reload test reads. Both nodes share the JVM's properties, so
		// leftovers could reach later tests in the same JVM.
		for (String p : new String[] {LdapConfigurationReader.SETTINGS_PROPERTY, "lanbelor.groups.cfgDir",
				"lanbelor.groups.backend.hosts", "lanbelor.groups.backend.port", "console.reloads"})
			System.clearProperty(p);
	}

	/** Another browser that comes with the session cookie of the first. */
	private static Console.Client sameSession(Console.Client client) {
		Console.Client other = new Console.Client();
		// Copies every cookie into the new client's store with no URI, so the copy presents the
		// first client's session to either node.
		for (HttpCookie c : client.cookies.getCookieStore().getCookies())
			other.cookies.getCookieStore().add(null, c);
		return other;
	}

	private static String stations(Console.Client client, Server node) throws Exception {
		return client.call(node, "com.melvitro.additional.StationNameService", "getStationNameList");
	}

	/** A node whose group cannot be joined does not start, and starts when it is tried again. */
	@Test
	public void aFailedGroupJoinIsTriedAgain() throws Exception {
		File groups = folder.newFolder("broken");
		File cfg = new File(groups, "Broken_SpiritGroup.xml");
		// A file holding only an empty config element, in a group folder of its own, gives a group
		// whose join is expected to fail.
		Files.write(cfg.toPath(), "<config/>".getBytes());
		String cfgDir = System.getProperty("lanbelor.groups.cfgDir");
		System.setProperty("lanbelor.groups.cfgDir", groups.getPath());
		try {
			// The first attempt returns null while the broken file is there. Deleting the file and
			// asking again must yield an instance with a group member, so a failed join is not
			// remembered.
			assertNull(FlashApplication.getInstance("Console", "Broken"));
			cfg.delete();
			assertNotNull(FlashApplication.getInstance("Console", "Broken").getGroupMember());
			FlashApplication.getInstance().destroy();
		} finally {
			// Restores the shared folder setting so that node b, started later, reads the real
			// group file.
			System.setProperty("lanbelor.groups.cfgDir", cfgDir);
		}
	}

	@Test
	public void nodesShareSessionsUntilTheyAreDestroyed() throws Exception {
		Console.Client alice = new Console.Client();
		alice.call(a, "com.melvitro.user.UserService", "login", "name", "alice", "password", "alice-secret");
		assertEquals(200, alice.status);
		// a node that joins later is given the sessions there are
		Console.Client aliceOnB = sameSession(alice);
		// By test order this is the first call of b(), so b joins with alice's session already on
		// a and must accept her cookie. The second call checks that the session is still valid
		// there.
		String answer = stations(aliceOnB, b());
		assertEquals(answer, 200, aliceOnB.status);
		stations(aliceOnB, b());
		assertEquals(200, aliceOnB.status);

		Console.Client bob = new Console.Client();
		bob.call(a, "com.melvitro.user.UserService", "login", "name", "bob", "password", "bob-secret");
		Console.Client bobOnB = sameSession(bob);
		// Bob's cookie was copied before the logout, so bobOnB still sends the old session to b.
		// The 500 with "No User found" shows that the logout on a ended the session on b too.
		bob.call(a, "com.melvitro.user.UserService", "logout");
		assertEquals(200, bob.status);
		answer = stations(bobOnB, b());
		assertEquals(500, bobOnB.status);
		assertTrue(answer, answer.contains("No User found"));
	}

	@Test
	public void reloadsGoToEveryNode() throws Exception {
		AtomicInteger posts = new AtomicInteger();
		HttpServer endpoint = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Counts every request to /reload and answers 200 with no body, which is what the length
		// -1 means.
		endpoint.createContext("/reload", e -> {
			posts.incrementAndGet();
			e.sendResponseHeaders(200, -1);
			e.close();
		});
		endpoint.start();
		try {
			// Makes sure node b runs, so a reload sent to a must reach two nodes.
			b();
			Console.Client client = new Console.Client();
			client.call(a, "com.melvitro.user.UserService", "login", "name", "bob", "password", "bob-secret");
			client.call(a, "com.lanbelor.reload.FlashConfigurationReloader", "reloadConfiguration", "service",
					"http://127.0.0.1:" + endpoint.getAddress().getPort() + "/reload");
			assertEquals(200, client.status);
			// One request per node: a reload sent only to a gives a count of 2 when b also
			// receives it.
			assertEquals(2, posts.get());
			client.call(a, "com.lanbelor.reload.FlashConfigurationReloader", "reloadConfiguration", "service",
					ConsoleTest.CountingReload.class.getName());
			// This time the reload names a class instead of a URL. With both nodes in one JVM, the
			// console.reloads property is expected to read 2, one for each node.
			assertEquals(Integer.valueOf(2), Integer.getInteger("console.reloads"));
		} finally {
			endpoint.stop(0);
		}
	}
}
