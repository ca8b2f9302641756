package com.lanbelor.exchange;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * dcmtk's storescp as the storage peer, on a free loopback port.
 */
public class Dcmtk {

	public static int freePort() throws IOException {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/** Waits until something listens on the port. */
	public static void awaitPort(int port) throws Exception {
		for (int i = 0; i < 100; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				return;
			} catch (IOException e) {
				Thread.sleep(50);
			}
		}
		throw new IOException("nothing listens on port " + port);
	}

	/** storescp that writes what it receives into dir. */
	public static Process storescp(String aet, int port, File dir) throws Exception {
		Process p = new ProcessBuilder("storescp", "-aet", aet, "-od", dir.getPath(), "" + port)
				.redirectErrorStream(true).redirectOutput(new File(dir, "storescp.log")).start();
		awaitPort(port);
		return p;
	}
}
