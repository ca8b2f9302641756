/*
 * Runs an embedded Jetty server whose servlet turns each SOAP POST into a SAAJ message built from
 * the request headers and body. It hands that message to XdsRepAdapterHandler with the caller's
 * address, scheme, path and host. The handler's returned text only decides the outcome: a success
 * marker gives a Success response, and any other text is echoed as the error context. start, stop
 * and getPort share the static server under the class lock, so at most one server runs per class.
 */
package com.melvitro.adapter.xds;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPMessage;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * The archive's XDS repository endpoint: an ITI-41 request (Provide and Register Document Set-b)
 * posted under /XdsRepAdapter/ is handed to XdsRepAdapterHandler and answered with a registry
 * response (rs 3.0) of its outcome. Started by the archive when the system property
 * spirit.archive.xdsRepAdapterPort names a port (0 for a free one).
 */
public class XdsRepAdapterServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final String RS = "urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0";
	private static Server server;

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		ArchiveLogMessage log = new ArchiveLogMessage(new Action("XDS_REP_ADAPTER"), "XdsRepAdapter " + req.getRemoteAddr());
		String status = "Failure", error = null;
		try {
			MimeHeaders headers = new MimeHeaders();
			// Copying every header gives SAAJ the Content-Type, which it needs to choose the SOAP
			// version and to read a multipart body.
			for (Enumeration<String> e = req.getHeaderNames(); e.hasMoreElements();) {
				String name = e.nextElement();
				headers.addHeader(name, req.getHeader(name));
			}
			SOAPMessage msg = MessageFactory.newInstance(SOAPConstants.DYNAMIC_SOAP_PROTOCOL).createMessage(headers, req.getInputStream());
			String rsp = new XdsRepAdapterHandler().xdsRepAdapterOnMessage(msg, req.getRemoteAddr(), req.getScheme(),
					req.getServletPath() + (req.getPathInfo() == null ? "" : req.getPathInfo()), req.getServerName(), log);
			// Both forms of the success marker count: the short status value and the fully
			// qualified ResponseStatusType one.
			if (rsp.indexOf("status=\"Success\"") != -1 || rsp.indexOf("ResponseStatusType:Success") != -1)
				status = "Success";
			else
				error = rsp;
		} catch (Exception e) {
			log.addError("XdsRepAdapterServlet failed", e);
			// String.valueOf turns a null exception message into the text "null", so the error
			// element is still written.
			error = String.valueOf(e.getMessage());
		} finally {
			log.log();
		}
		// The error text goes into an XML attribute, so &, < and the double quote are escaped; a<b
		// becomes a&lt;b. A response is written after a failure as well, and the HTTP status is
		// left at its default.
		String body = "<rs:RegistryResponse xmlns:rs=\"" + RS + "\" status=\"urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:" + status + "\">"
				+ (error == null ? "" : "<rs:RegistryErrorList><rs:RegistryError errorCode=\"XDSRepositoryError\" severity=\"urn:oasis:names:tc:ebxml-regrep:ErrorSeverityType:Error\" codeContext=\""
						+ error.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") + "\"/></rs:RegistryErrorList>")
				+ "</rs:RegistryResponse>";
		resp.setContentType("application/soap+xml; charset=UTF-8");
		resp.getOutputStream().write(("<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:wsa=\"http://www.w3.org/2005/08/addressing\">"
				+ "<env:Header><wsa:Action>urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-bResponse</wsa:Action></env:Header><env:Body>" + body
				+ "</env:Body></env:Envelope>").getBytes("UTF-8"));
	}

	/** Starts the endpoint when spirit.archive.xdsRepAdapterPort is set. */
	public static synchronized void start(ArchiveLogMessage log) throws Exception {
		String port = System.getProperty("spirit.archive.xdsRepAdapterPort");
		if (port == null || server != null)
			return;
		// The property must be an integer. A value of 0 lets Jetty choose a free port, which
		// getPort then reports.
		server = new Server(Integer.parseInt(port));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(XdsRepAdapterServlet.class, "/XdsRepAdapter/*");
		server.setHandler(context);
		server.start();
		log.addInfo("XdsRepAdapterServlet listens on port " + getPort());
	}

	public static synchronized void stop() throws Exception {
		if (server != null)
			server.stop();
		// Cleared even when no server was set, so that a later start can create a new one.
		server = null;
	}

	/** @return the port the endpoint listens on, -1 when not started */
	public static synchronized int getPort() {
		// Reads the port actually bound on the first connector, which differs from the configured
		// value when 0 was given.
		return server == null ? -1 : ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}
}
