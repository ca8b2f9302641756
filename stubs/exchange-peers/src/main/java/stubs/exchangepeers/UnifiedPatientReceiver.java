package stubs.exchangepeers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the "UnifiedPatient" web application that receives the exports, on 127.0.0.1 at
 * a free port: it keeps every form field posted to it (the signal XML and the status XML), and
 * answers HTTP 500 to posts of a field it is told to refuse.
 */
public class UnifiedPatientReceiver {

	private final HttpServer server;
	private final List<String[]> posts = new ArrayList<String[]>();
	private volatile String refused = null;

	public UnifiedPatientReceiver() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws Exception {
		UnifiedPatientReceiver receiver = new UnifiedPatientReceiver();
		System.out.println("Unified patient receiver at " + receiver.getUrl());
	}

	/** The base URL; add a path and query as the receiver and status URLs. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Posts of this field (e.g. "signalxml") are answered with HTTP 500; null accepts all. */
	public void refuse(String key) {
		this.refused = key;
	}

	/** The values posted in the field, oldest first (refused posts too). */
	public synchronized List<String> getPosts(String key) {
		List<String> values = new ArrayList<String>();
		for (String[] post : posts)
			if (post[0].equals(key))
				values.add(post[1]);
		return values;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body;
		try (InputStream in = exchange.getRequestBody()) {
			body = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
		}
		String key = null;
		for (String field : body.split("&")) {
			int eq = field.indexOf('=');
			if (eq < 0)
				continue;
			key = URLDecoder.decode(field.substring(0, eq), "UTF-8");
			synchronized (this) {
				posts.add(new String[] { key, URLDecoder.decode(field.substring(eq + 1), "UTF-8") });
			}
		}
		int status = key != null && key.equals(refused) ? 500 : 200;
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}
}
