package com.melvitro.console;

import static org.junit.Assert.assertEquals;

import com.lanbelor.authorization.PolicyTemplate;
import com.lanbelor.authorization.client.PolicyBase;
import com.lanbelor.authorization.manager.PolicyManager;
import com.lanbelor.ldap.connection.LdapConnectionClient;
import com.lanbelor.ldap.connection.config.LdapConfigurationReader;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.lanbelor.ldap.directory.LocalDirectory;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldif.LDIFReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.ldap.LdapContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.session.DefaultSessionIdManager;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The console as it runs: the local directory with a clinic, its users, roles and policies, and
 * the web application in Jetty on a free port of 127.0.0.1, in a class loader of its own (so that
 * two of them are two nodes).
 */
public class Console {

	public static final String CLINIC = "o=Clinic,dc=example,dc=org";

	/**
	 * Starts the directory, loads the clinic and its users, creates the roles Administrator
	 * (alice, its policy from admin-policy.xml) and Viewer (bob, the module's template).
	 */
	public static InMemoryDirectoryServer startDirectory() throws Exception {
		InMemoryDirectoryServer server = LocalDirectory.start(0);
		System.setProperty(LdapConfigurationReader.SETTINGS_PROPERTY, LocalDirectory.writeSettings(server).getPath());
		server.importFromLDIF(false, new LDIFReader(Console.class.getResourceAsStream("/console.ldif")));
		LdapConnection connection = LdapConnectionClient.getInstance().getLdapConnection();
		PolicyBase roles = new PolicyBase(connection);
		roles.createAuthorizationRole(CLINIC, "TransactionBroker", "Administrator");
		roles.createAuthorizationRole(CLINIC, "TransactionBroker", "Viewer");
		String base = "ou=TransactionBroker,ou=authorization roles,cn=IHE-ITI-PWP," + CLINIC;
		occupy(connection, "cn=Administrator," + base, "cn=Alice Adler,ou=People," + CLINIC);
		occupy(connection, "cn=Viewer," + base, "cn=Bob Berger,ou=People," + CLINIC);

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		PolicyTemplate admin = new PolicyTemplate("Administrator", "TransactionBroker", null, null,
				factory.newDocumentBuilder().parse(Console.class.getResourceAsStream("/admin-policy.xml")));
		admin.setDN("cn=Administrator," + base);
		connection.setActualBaseDN(CLINIC);
		new PolicyManager(connection).writePolicy(admin, false);
		return server;
	}

	private static void occupy(LdapConnection connection, String role, String user) throws Exception {
		LdapContext dctx = connection.connect(null);
		try {
			dctx.modifyAttributes(role, new ModificationItem[] {new ModificationItem(DirContext.ADD_ATTRIBUTE,
					new BasicAttribute("roleOccupant", user))});
		} finally {
			dctx.close();
		}
	}

	/**
	 * Starts the web application (a copy of src/main/webapp, so what it writes stays in the
	 * copy) with the test's class path but Jetty's own in its own class loader.
	 */
	public static Server start(File webapp) throws Exception {
		copy(Paths.get("src/main/webapp"), webapp.toPath());
		List<String> classpath = new ArrayList<String>();
		for (String p : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator))
			if (!p.contains("/org/eclipse/jetty/") && !p.contains("/org/mortbay/") && !p.contains("servlet-api"))
				classpath.add(p);
		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		// the session cookie carries the session id as it is (no worker name), as the console's
		// session migration between nodes reads it
		DefaultSessionIdManager ids = new DefaultSessionIdManager(server);
		ids.setWorkerName("");
		server.setSessionIdManager(ids);
		WebAppContext context = new WebAppContext(webapp.getAbsolutePath(), "/console");
		context.setExtraClasspath(String.join(";", classpath));
		server.setHandler(context);
		server.start();
		return server;
	}

	private static void copy(Path from, Path to) throws Exception {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Path target = to.resolve(from.relativize(f).toString());
				if (Files.isDirectory(f))
					Files.createDirectories(target);
				else
					Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/**
	 * Runs the JDK's keytool in dir, e.g. to make a PKCS12 key store with a key pair.
	 */
	public static void keytool(File dir, String... args) throws Exception {
		String[] command = new String[args.length + 1];
		command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		System.arraycopy(args, 0, command, 1, args.length);
		assertEquals(0, new ProcessBuilder(command).directory(dir).inheritIO().start().waitFor());
	}

	public static String url(Server server, String path) {
		return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/console" + path;
	}

	/**
	 * A browser: keeps its cookies.
	 */
	public static class Client {
		public final CookieManager cookies = new CookieManager();
		public int status;

		/**
		 * One call through the gateway.
		 * @param params name, value, name, value ...
		 * @return the answer (JSON)
		 */
		public String call(Server server, String service, String method, String... params) throws Exception {
			StringBuilder form = new StringBuilder("_service=" + service + "&_method=" + method);
			for (int i = 0; i < params.length; i += 2)
				form.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
			return post(url(server, "/gateway"), "application/x-www-form-urlencoded", form.toString().getBytes("UTF-8"));
		}

		public String post(String url, String type, byte[] body) throws Exception {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setRequestProperty("Cookie", String.join("; ", cookies.getCookieStore().getCookies().stream()
					.map(Object::toString).toArray(String[]::new)));
			if (body != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", type);
				try (OutputStream out = c.getOutputStream()) {
					out.write(body);
				}
			}
			status = c.getResponseCode();
			cookies.put(c.getURL().toURI(), c.getHeaderFields());
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
				if (in != null)
					in.transferTo(answer);
			}
			return answer.toString("UTF-8");
		}
	}
}
