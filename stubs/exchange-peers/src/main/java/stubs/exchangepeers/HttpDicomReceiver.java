package stubs.exchangepeers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for a receiver of DICOM over HTTP (the archive's HTTP C-STORE forward), on 127.0.0.1.
 * POSTs to /store by action: negotiateDicomStore answers the URLs to use (dicomStoreUrl,
 * metadataStoreUrl and retrieveUrl, all /store) with file location type LTS and the metadata
 * model (values as attributes); dicomMetadataStore keeps the XML posted and answers the series
 * path it gives the association; dicomStore (also a POST without action) keeps the file posted
 * in its folder under that series path, else under study/series UID, and answers its MD5. Every
 * answer is one XML element with status="success", or "failure" and the reason.
 */
public class HttpDicomReceiver {

	private final HttpServer server;
	private final File folder;
	private final List<String> metadata = new ArrayList<String>();
	private final HashMap<String, String> seriesPaths = new HashMap<String, String>();
	private final AtomicInteger seriesCount = new AtomicInteger();
	private volatile boolean wrongMd5;

	/** @param port 0 for a free one */
	public HttpDicomReceiver(int port, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Args: [port [folder]]; defaults: 8081 and a new temporary folder. */
	public static void main(String[] args) throws Exception {
		File folder = args.length > 1 ? new File(args[1]) : Files.createTempDirectory("httpdicom").toFile();
		HttpDicomReceiver receiver = new HttpDicomReceiver(args.length > 0 ? Integer.parseInt(args[0]) : 8081, folder);
		System.out.println("HTTP DICOM receiver at " + receiver.getUrl() + ", files in " + folder);
	}

	/** The receiver's URL, the host name of its AE. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/store";
	}

	/** @return the file kept of the instance */
	public File getFile(String seriesPath, String instUID) {
		return new File(new File(folder, seriesPath), instUID);
	}

	/** The metadata XML posted, oldest first. */
	public synchronized List<String> getMetadata() {
		return new ArrayList<String>(metadata);
	}

	/** Makes dicomStore answer an MD5 other than that of the file it got. */
	public void setWrongMd5(boolean wrongMd5) {
		this.wrongMd5 = wrongMd5;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		HashMap<String, String> q = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String p : query == null ? new String[0] : query.split("&")) {
			int eq = p.indexOf('=');
			if (eq > 0)
				q.put(p.substring(0, eq), URLDecoder.decode(p.substring(eq + 1), "UTF-8"));
		}
		byte[] body;
		try (InputStream in = exchange.getRequestBody()) {
			body = in.readAllBytes();
		}
		String action = q.get("action") == null ? "dicomStore" : q.get("action");
		String rsp;
		try {
			if (action.equals("negotiateDicomStore")) {
				rsp = "<negotiateDicomStore status=\"success\" dicomStoreUrl=\"" + getUrl() + "\" metadataStoreUrl=\"" + getUrl()
						+ "\" retrieveUrl=\"" + getUrl() + "\" fileLocationType=\"LTS\" md_valuesAsAttribute=\"true\"/>";
			} else if (action.equals("dicomMetadataStore")) {
				String path;
				synchronized (this) {
					metadata.add(new String(body, StandardCharsets.UTF_8));
					path = "series" + seriesCount.incrementAndGet();
					seriesPaths.put(q.get("assocID"), path);
				}
				rsp = "<dicomMetadataStore status=\"success\" seriesPath=\"" + path + "\"/>";
			} else if (action.equals("dicomStore")) {
				String path = q.get("seriesPath");
				if (path == null)
					path = q.get("styUID") == null ? "unsorted" : q.get("styUID") + File.separator + q.get("serUID");
				String inst = q.get("instUID") == null ? "instance" + System.nanoTime() : q.get("instUID");
				File f = getFile(path, inst);
				f.getParentFile().mkdirs();
				Files.write(f.toPath(), body);
				StringBuilder md5 = new StringBuilder(wrongMd5 ? "0" : "");
				for (byte b : MessageDigest.getInstance("MD5").digest(body))
					md5.append(String.format("%02x", b & 0xff));
				rsp = "<dicomStore status=\"success\" md5=\"" + md5.substring(0, 32) + "\" seriesPath=\"" + path + "\"/>";
			} else {
				rsp = "<response status=\"failure\" reason=\"unknown action\"/>";
			}
		} catch (Exception e) {
			rsp = "<" + action + " status=\"failure\" reason=\"" + e.toString().replace("\"", "'").replace("<", "(") + "\"/>";
		}
		byte[] out = rsp.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, out.length);
		try (OutputStream o = exchange.getResponseBody()) {
			o.write(out);
		}
	}
}
