/*
 * Carries out configuration reloads requested through a Flash remoting object. A target that is a
 * URL or an absolute path is fetched over HTTP(S) with the caller's cookies, and any other target
 * is taken as a class name that is instantiated and asked to reload itself. When a cluster is in
 * use, the request is broadcast through the session group handler instead of being run locally.
 * reloadFromCluster performs the same kinds of reload from a bare string, without a request and so
 * without cookies. Each HTTP reload, and every reloadFromCluster call, is recorded in a
 * Transaction that is always stopped in a finally block.
 */
package com.lanbelor.reload;

import com.lanbelor.cfgmapper.CfgMapper;
import com.lanbelor.cluster.FlashApplication;
import com.lanbelor.cluster.FlashGroupHandler_Session;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.configuration.reload.ConfigurationReload;
import com.lanbelor.susi.core.SUSICfgAccess;
import com.lanbelor.susi.core.SusiCfg;
import com.lanbelor.susi.soap.connection.URLConnectionSetup;
import com.lanbelor.translog.log.msg.STLSysOut;
import com.melvitro.archive.log.transaction.Transaction;
import com.melvitro.log.base.Action;

import flashgateway.io.ASObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class FlashConfigurationReloader {
	private static final Logger logger = Logger.getLogger(FlashConfigurationReloader.class.getName());

	public FlashConfigurationReloader() {
	}

	/**
	 * Reloads the configuration of a service, either cluster-wide or locally.
	 * 
	 * @param aso
	 *            holds the service and the servlet request
	 * @throws Exception
	 */
	public void reloadConfiguration(ASObject aso) throws Exception {
		// The ASObject must hold the target under "service" and the HttpServletRequest under
		// "servletRequest".
		String service = (String) aso.get("service");

		HttpServletRequest request = (HttpServletRequest) aso.get("servletRequest");

		// In cluster mode this member does not reload directly, and the target and request are
		// handed to the group handler's broadcast.
		if (FlashApplication.getInstance().getGroupMember().isClusterUsed()) {
			logger.info("call cluster reload for service: " + service);
			((FlashGroupHandler_Session) FlashApplication.getInstance().getGroupMember()
					.getHandler("FlashGroupHandler_Session")).broadcastReload(service, request);
		} else {
			logger.info("call local reload for service: " + service);
			reloadConfiguration(service, request);
		}
	}

	/**
	 * 
	 * @param service
	 * @param request
	 * @throws Exception
	 */
	private void reloadConfiguration(String service, HttpServletRequest request) throws Exception {
		System.out.println("\n\nreloadConfiguration ->" + service + "<-");
		// Null or empty targets are ignored without error.
		if (service == null || service.length() == 0) {
			return;
		}
		String reload_url = null;

		// Targets starting with "http" (which includes "https") are used as complete URLs.
		if (service.startsWith("http")) {
			reloadRequest(service, request);
		} else if (service.startsWith("/")) {
			String scheme = request.getScheme();
			String host = request.getLocalAddr();
			int port = request.getLocalPort();

			reload_url = scheme + "://" + host + ":" + port + request.getContextPath() + service;
			reloadRequest(reload_url, request);
		} else {
			// reload via Java method
			Class<?> instance = Class.forName(service, false, FlashConfigurationReloader.class.getClassLoader());
			// Only ConfigurationReload implementations are instantiated, and anything else is
			// rejected before construction.
			if (!ConfigurationReload.class.isAssignableFrom(instance)) {
				throw new IllegalArgumentException("not a ConfigurationReload class: " + service);
			}
			// The class needs an accessible no-argument constructor, and the boolean result of the
			// reload is discarded on this path.
			ConfigurationReload reload_class = (ConfigurationReload) instance.newInstance();
			reload_class.reloadConfiguration();
		}
	}

	/**
	 * 
	 * @param reloadURL
	 * @param request
	 * @throws Exception
	 */
	private void reloadRequest(String reloadURL, HttpServletRequest request) throws Exception {
		// The transaction is created before the try so the finally block can stop it, including
		// when an exception is rethrown.
		Transaction t = new Transaction(new Action("FlashConfigurationReload"), "", "TransactionBroker");
		try {
			// The URL is passed through CfgMapper.rplc before it is logged and connected to.
			reloadURL = CfgMapper.rplc(reloadURL);

			t.addInfo("reloadRequest call with url: " + reloadURL);

			URL url = null;
			// For https the connection target comes from the "flashReload" endpoint of the
			// "flashRemoting" settings, not from reloadURL, which is then only logged.
			if (reloadURL.startsWith("https")) {
				SusiCfg cfg = (SusiCfg) new SUSICfgAccess("flashRemoting").cs();
				WSE wse = cfg.filter().wsEndoint("flashReload");
				url = new URLConnectionSetup().setup(wse, new STLSysOut(), null);
			} else {
				url = new URL(reloadURL);
				// Plain URLs must point to this machine because the caller's session cookies are
				// attached below.
				checkThisMachine(url);
			}

			URLConnection connection = url.openConnection();
			// Output is enabled so a request body is sent before the response is read.
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setAllowUserInteraction(false);

			// Each request cookie is added as its own Cookie header in name=value form, and a
			// request without cookies sends none.
			Cookie[] cookies = request.getCookies();
			if (cookies != null) {
				for (int i = 0; i < cookies.length; i++) {
					connection.addRequestProperty("Cookie", cookies[i].getName() + "=" + cookies[i].getValue());
				}
			}

			// Opening and closing the output stream completes the request before the response
			// stream is opened.
			OutputStream poster = connection.getOutputStream();
			try {
				t.addInfo("Connect to: " + reloadURL);
				poster.write("".getBytes());
			} finally {
				poster.close();
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The whole response body is buffered and then logged as the transaction result.
			InputStream in = connection.getInputStream();
			try {
				getBytes(in, baos);
			} finally {
				in.close();
			}
			t.addInfo("Result: " + baos.toString());

		} catch (Exception e) {
			// Errors are recorded on the transaction, printed, and rethrown to the caller.
			t.addError(e.getMessage(), e);
			e.printStackTrace();
			throw e;
		} finally {
			t.stop();
		}
	}

	/**
	 * 
	 * @param reloadURL
	 * @throws Exception
	 */
	public void reloadFromCluster(String reloadURL) throws Exception {
		Transaction t = new Transaction(new Action("FlashConfigurationClusterReload"), "", "TransactionBroker");
		try {
			// Only targets starting with "http" are fetched, so a target starting with "/" falls
			// to the class-name branch here.
			if (reloadURL.startsWith("http")) {
				reloadURL = CfgMapper.rplc(reloadURL);

				t.addInfo("reloadFromCluster call with url: " + reloadURL);

				URL url = null;

				if (reloadURL.startsWith("https")) {
					SusiCfg cfg = (SusiCfg) new SUSICfgAccess("flashRemoting").cs();
					WSE wse = cfg.filter().wsEndoint("flashReload");
					url = new URLConnectionSetup().setup(wse, new STLSysOut(), null);
				} else {
					url = new URL(reloadURL);
					checkThisMachine(url);
				}

				// No cookies are attached here, since there is no originating request.
				URLConnection connection = url.openConnection();
				connection.setDoOutput(true);
				connection.setDoInput(true);
				connection.setAllowUserInteraction(false);

				OutputStream poster = connection.getOutputStream();
				try {
					t.addInfo("Connect to " + reloadURL);
					poster.write("".getBytes());
				} finally {
					poster.close();
				}

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				InputStream in = connection.getInputStream();
				try {
					getBytes(in, baos);
				} finally {
					in.close();
				}
				t.addInfo("Result: " + baos.toString());
			} else {
				t.addInfo("reloadFromCluster call with class: " + reloadURL);

				// reload via Java method
				Class<?> instance = Class.forName(reloadURL, false, FlashConfigurationReloader.class.getClassLoader());
				if (!ConfigurationReload.class.isAssignableFrom(instance)) {
					throw new IllegalArgumentException("not a ConfigurationReload class: " + reloadURL);
				}
				ConfigurationReload reload_class = (ConfigurationReload) instance.newInstance();
				// Unlike the local path, the reload result is recorded on the transaction.
				boolean result = reload_class.reloadConfiguration();
				t.addInfo("Result: " + result);
			}
		} catch (Exception e) {
			t.addError(e.getMessage(), e);
			e.printStackTrace();
			throw e;
		} finally {
			t.stop();
		}
	}

	/**
	 * A reload address names a service of this machine: the session cookies go with the request.
	 */
	private static void checkThisMachine(URL url) throws IOException {
		// Resolving the host may involve a name lookup, and an unknown host raises an IOException
		// to the caller.
		InetAddress address = InetAddress.getByName(url.getHost());
		if (!address.isLoopbackAddress() && !address.isAnyLocalAddress() && NetworkInterface.getByInetAddress(address) == null) {
			throw new IllegalArgumentException("not an address of this machine: " + url);
		}
	}

	/**
	 * Converts a input stream into a byte array
	 * 
	 * @param fis
	 *            input stream to convert
	 * @param os
	 *            outputstream to quickly collect the bytes
	 * @return byte array filled with data
	 * @throws Exception
	 */
	private byte[] getBytes(InputStream fis, ByteArrayOutputStream os) throws Exception {
		int bytes = 0;
		// Reads in 64 KiB chunks until end of stream. The callers ignore the returned array and
		// read the buffer they passed in.
		byte[] buffer = new byte[65536];
		while ((bytes = fis.read(buffer)) != -1) {
			os.write(buffer, 0, bytes);
		}

		return os.toByteArray();
	}

}
