package stubs.auditrepository;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for an IHE audit record repository, the syslog server that audit messages go to. It
 * listens on 127.0.0.1 for syslog messages (RFC 5424) over UDP (RFC 5426), over TCP with octet
 * counting (RFC 6587) and, given a key, over TLS (RFC 5425), and keeps each message it receives.
 */
public class SyslogRepository implements Closeable {

	/**
	 * A received syslog message: its header fields and the message itself.
	 */
	public record Message(String transport, int priority, String timestamp, String hostName, String appName,
			String procId, String msgId, String structuredData, String msg) {
	}

	private final BlockingQueue<Message> received = new LinkedBlockingQueue<Message>();
	private final DatagramSocket udp;
	private final ServerSocket tcp;
	private final ServerSocket tls;

	/**
	 * Listens on free ports.
	 *
	 * @param tlsContext the server key for TLS, or null for no TLS
	 */
	public SyslogRepository(SSLContext tlsContext) throws IOException {
		this(0, 0, 0, tlsContext);
	}

	public SyslogRepository(int udpPort, int tcpPort, int tlsPort, SSLContext tlsContext) throws IOException {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		udp = new DatagramSocket(new InetSocketAddress(loopback, udpPort));
		tcp = new ServerSocket(tcpPort, 50, loopback);
		tls = tlsContext == null ? null : tlsContext.getServerSocketFactory().createServerSocket(tlsPort, 50, loopback);
		start(this::receiveDatagrams);
		start(() -> accept(tcp, "TCP"));
		if (tls != null) {
			start(() -> accept(tls, "TLS"));
		}
	}

	public int getUdpPort() {
		return udp.getLocalPort();
	}

	public int getTcpPort() {
		return tcp.getLocalPort();
	}

	public int getTlsPort() {
		return tls.getLocalPort();
	}

	/**
	 * The next message kept, waiting up to the time given; null if none came.
	 */
	public Message poll(long timeoutMillis) throws InterruptedException {
		return received.poll(timeoutMillis, TimeUnit.MILLISECONDS);
	}

	private static void start(Runnable task) {
		Thread t = new Thread(task, "syslog-repository");
		t.setDaemon(true);
		t.start();
	}

	private void receiveDatagrams() {
		byte[] buffer = new byte[65536];
		while (!udp.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				udp.receive(packet);
				keep("UDP", new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
			} catch (IOException | RuntimeException e) {
				if (!udp.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	private void accept(ServerSocket server, String transport) {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				start(() -> readFrames(socket, transport));
			} catch (IOException e) {
				if (!server.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reads "LENGTH SP MESSAGE" frames until the peer closes the connection.
	 */
	private void readFrames(Socket socket, String transport) {
		try (Socket s = socket; DataInputStream in = new DataInputStream(s.getInputStream())) {
			int length;
			while ((length = readLength(in)) >= 0) {
				byte[] frame = new byte[length];
				in.readFully(frame);
				keep(transport, new String(frame, StandardCharsets.UTF_8));
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
	}

	private static int readLength(InputStream in) throws IOException {
		int length = 0;
		int c = in.read();
		if (c < 0) {
			return -1;
		}
		while (c != ' ') {
			if (c < '0' || c > '9') {
				throw new IOException("Not an octet counted frame");
			}
			length = length * 10 + (c - '0');
			c = in.read();
		}
		return length;
	}

	/**
	 * Parses "&lt;PRI&gt;1 TIMESTAMP HOSTNAME APP-NAME PROCID MSGID STRUCTURED-DATA [MSG]".
	 */
	private void keep(String transport, String text) {
		if (!text.startsWith("<")) {
			throw new IllegalArgumentException("Not a syslog message: " + text);
		}
		int end = text.indexOf('>');
		int priority = Integer.parseInt(text.substring(1, end));
		String[] header = text.substring(end + 1).split(" ", 7);
		if (header.length < 7 || !header[0].equals("1")) {
			throw new IllegalArgumentException("Not an RFC 5424 message: " + text);
		}
		String rest = header[6];
		int sd = 0;
		if (rest.startsWith("-")) {
			sd = 1;
		} else {
			while (sd < rest.length() && rest.charAt(sd) == '[') {
				sd++;
				while (rest.charAt(sd) != ']') {
					sd += rest.charAt(sd) == '\\' ? 2 : 1;
				}
				sd++;
			}
		}
		String msg = sd < rest.length() ? rest.substring(sd + 1) : null;
		if (msg != null && msg.startsWith("\uFEFF")) {
			msg = msg.substring(1);
		}
		Message m = new Message(transport, priority, header[1], header[2], header[3], header[4], header[5],
				rest.substring(0, sd), msg);
		received.add(m);
		if (Boolean.getBoolean("syslog.repository.print")) {
			System.out.println(m);
		}
	}

	@Override
	public void close() throws IOException {
		udp.close();
		tcp.close();
		if (tls != null) {
			tls.close();
		}
	}

	/**
	 * Arguments: UDP port, TCP port, and for TLS its port, a key store file and its password. It
	 * prints each message it receives.
	 */
	public static void main(String[] args) throws Exception {
		SSLContext context = null;
		if (args.length >= 5) {
			char[] password = args[4].toCharArray();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(KeyStore.getInstance(new java.io.File(args[3]), password), password);
			context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);
		}
		System.setProperty("syslog.repository.print", "true");
		SyslogRepository repository = new SyslogRepository(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
				args.length >= 5 ? Integer.parseInt(args[2]) : 0, context);
		System.out.println("Audit record repository on 127.0.0.1: UDP " + repository.getUdpPort() + ", TCP "
				+ repository.getTcpPort() + (context == null ? "" : ", TLS " + repository.getTlsPort()));
		Thread.currentThread().join();
	}
}
