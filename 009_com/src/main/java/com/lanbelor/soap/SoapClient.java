package com.lanbelor.soap;

import com.lanbelor.generalpurpose.utils.cfg.SSysCfgImpl;
import com.lanbelor.soap.exception.SoapFaultException;
import com.lanbelor.soap.fault.Fault;
import com.lanbelor.soap.fault.FaultReason;
import com.lanbelor.soap.io.HttpSOAPConnection;
import com.lanbelor.soap.util.SoapMessagePrinter;
import com.lanbelor.xml.writer.XmlSerializer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class SoapClient extends SoapMessageCreator
{
	/**
	 * Holds only the last call of this instance; concurrent calls on one client overwrite each
	 * other.
	 */
	private long duration = 0;
	/**
	 * Read from system configuration at construction; a non-numeric value makes parseInt throw and
	 * the constructor fail.
	 */
	private int connectTimeout = Integer.parseInt(SSysCfgImpl.instance().getSoapConnectionTimeout());
	private int readTimeout = Integer.parseInt(SSysCfgImpl.instance().getSoapReadTimeout());
	private SoapMessagePrinter message_printer = SoapMessagePrinter.getInstance();
	private OutputStream out = null;

	private String service = null;
	
	public SoapClient ()
	{
		super ();
	}
	
	public SoapClient (String _service)
	{
		super ();
		if (_service == null) {
			String cls = this.getClass().getName();
		} else {
			service = _service;
		}
	}
	
	public SoapMessagePrinter getSoapMessagePrinter()
	{
		return this.message_printer;
	}
	
	/**
	 * Sets the stream to which requests and responses are logged; null is ignored.
	 * @param out
	 */
	public void setLogOutputStream(OutputStream out)
	{
		// Once a stream is set, this setter cannot switch logging off again.
		if ( out != null )
		{
			this.out = out;
		}
	}
	
	public OutputStream getLogOutputStream()
	{
		return this.out;
	}
	
	/**
	 * @return Returns the duration of the last associated message
	 */
	public long getDuration() {
		return duration;
	}

	public void setConnectionTimeout(int timeout)
	{
		this.connectTimeout = timeout;
	}

	public void setReadTimeout(int timeout)
	{
		this.readTimeout = timeout;
	}

	/**
	 * This method takes a soap message and calls it on the specified endpoint (url)
	 * @param request contains the soap message with the request
	 * @param endpoint is the server url to which the request must be send
	 * @return the soap response
	 * @throws SOAPException thrown when the call fails
	 */
	public SOAPMessage request(SOAPMessage request, String endpoint) throws SOAPException, SSLException, MalformedURLException, SoapFaultException {
		// An invalid URL string fails here, before any connection is opened.
		return this.request(request, new URL(endpoint));
	}
	
	/**
	 * This method takes a soap message and calls it on the specified endpoint (url)
	 * @param request contains the soap message with the request
	 * @param endpoint is the server url to which the request must be send
	 * @return the soap response
	 * @throws SOAPException thrown when the call fails
	 */
	public SOAPMessage request(SOAPMessage request, URL endpoint) throws SOAPException, SSLException, SoapFaultException {
		return this.request(request, endpoint, null);
	}
	
	/**
	 * This method takes a soap message and calls it on the specified endpoint (url)
	 * @param request contains the soap message with the request
	 * @param endpoint is the server url to which the request must be send
	 * @param session cookie value
	 * @return the soap response
	 * @throws SOAPException thrown when the call fails
	 */
	public SOAPMessage request(SOAPMessage request, String endpoint, String session) throws SOAPException, SSLException, MalformedURLException, SoapFaultException {
		return this.request(request, new URL(endpoint), session);
	}
	
	/**
	 * This method takes a soap message and calls it on the specified endpoint (url)
	 * @param request contains the soap message with the request
	 * @param endpoint is the server url to which the request must be send
	 * @param session cookie value
	 * @return the soap response
	 * @throws SOAPException thrown when the call fails
	 */
	public SOAPMessage request(SOAPMessage request, URL endpoint, String session) throws SOAPException, SSLException, SoapFaultException {
		return this.request(request, endpoint, session, null);
	}
	
	/**
	 * This method takes a soap message and calls it on the specified endpoint (url)
	 * @param request contains the soap message with the request
	 * @param endpoint is the server url to which the request must be send
	 * @param session cookie value
	 * @param authorization basic authorisation method
	 * @return the soap response
	 * @throws SOAPException thrown when the call fails
	 */
	public SOAPMessage request(SOAPMessage request, String endpoint, String session, String authorization) throws SOAPException, SSLException, MalformedURLException, SoapFaultException {
		return this.request(request, new URL(endpoint), session, authorization);
	}
	
	/**
	 * This method takes a soap message and calls it on the specified endpoint (url)
	 * @param request contains the soap message with the request
	 * @param endpoint is the server url to which the request must be send
	 * @param session cookie value
	 * @param authorization basic authorisation method
	 * @return the soap response
	 * @throws SOAPException thrown when the call fails
	 */
	public SOAPMessage request(SOAPMessage request, URL endpoint, String session, String authorization) throws SOAPException, SSLException, SoapFaultException {
		// The connection and server certificates from MSoapRsp are dropped here; use mRequest to
		// keep them.
		return this.mRequest (request, endpoint, session, authorization).getSoapMsg();
	}

	/**
	 * This method takes a soap message and calls it on the specified endpoint (url)
	 * @param request contains the soap message with the request
	 * @param endpoint is the server url to which the request must be send
	 * @param session cookie value
	 * @param authorization is the basic authorization http header 
	 * @return the soap response
	 * @throws SOAPException thrown when the call fails
	 * @throws SoapFaultException thrown when the response contains a soap fault
	 */
	public MSoapRsp mRequest(SOAPMessage request, URL endpoint, String session, String authorization) throws SOAPException, SSLException, SoapFaultException {
		
		long calltimer = 0L;		
		
		SOAPMessage response = null;
		
		try {
			this.printSOAPMessage(request, endpoint, "CLIENT REQUEST");
			
			// Started after the request is logged, so logging time is not counted; the duration
			// covers connect, call and close.
			calltimer = System.currentTimeMillis();
			/* call the service on the specified endpoint */
			HttpSOAPConnection conn = new HttpSOAPConnection(this.service);
			
			conn.setConnectionTimeout(this.connectTimeout);
			conn.setReadTimeout(this.readTimeout);
			
			response = conn.call(request, endpoint, session, authorization);
			
			conn.close();
			
			this.duration = (System.currentTimeMillis()-calltimer);
			
			// An empty reply skips logging and the fault check; request() then returns null.
			if (response == null) {
				return new MSoapRsp (null, conn, conn.getConnectedServerCerts(), this.duration);
			}
			
			try {
				/* access the body once before printing; failures are ignored */
				response.getSOAPBody();
			} catch (Exception e) { 
			}
			
			this.printSOAPMessage(response, endpoint, "CLIENT RESPONSE");
			
			// Checked after the response is logged, so a faulting response still appears in the
			// log before SoapFaultException is thrown.
			this.parseForSoapFault(response.getSOAPBody().getOwnerDocument());
			
			return new MSoapRsp (response, conn, conn.getConnectedServerCerts(), this.duration);
		} catch (SOAPException e) {
			// Duration is also recorded for failed calls, so getDuration reflects the last
			// attempt.
			this.duration = (System.currentTimeMillis()-calltimer);
			
			// Check if not end-point is valid cert and has not been responding
			this.checkSSL(endpoint);
			
			// Reached only when the probe raised no SSLException; a failed handshake replaces this
			// SOAPException with that SSLException.
			throw e;
		}
	}
	
	private void checkSSL(URL url) throws SSLException {
		
		// Plain http endpoints are not probed; the protocol is compared case-insensitively.
		if (!url.getProtocol().toLowerCase().equals("https")) return;
		
		SSLSocketFactory factory = null;
		SSLSocket socket = null;
		
		try {
			factory = (SSLSocketFactory)HttpsURLConnection.getDefaultSSLSocketFactory();
			
			/* an url without explicit port reports -1 */
			int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
			System.out.println("Opening connection to " + url.getHost() + ":" + port + "...");
			// A separate socket from the SOAP connection, used only to test the endpoint's
			// certificate with the default trust settings.
			socket = (SSLSocket)factory.createSocket(url.getHost(), port);
			// Set before the handshake so the probe gives up after 10 seconds instead of blocking
			// the failing request indefinitely.
			socket.setSoTimeout(10000);
	
			System.out.println("Starting SSL handshake...");
			socket.startHandshake();
	
			System.out.println("No errors, certificate is already trusted");
		} catch (MalformedURLException e) {
		} catch (UnknownHostException e) {
		} catch (SocketException e) {
			// Could not open a connection to end-point
  		} catch (IOException e) {
  			// SSLException is itself an IOException, so handshake failures land here and are
  			// rethrown wrapped, reaching the caller of mRequest.
  			throw new SSLException(e);
		} finally {
			// Closed whether or not the handshake succeeded.
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void printSOAPMessage ( SOAPMessage message, URL endpoint, String message_type )
	throws SOAPException
	{
		printSOAPMessage(message, endpoint.toString(), message_type);
	}
	
	/**
	 * Writes the endpoint and the message to the log stream, if one is set.
	 * @param message
	 * @param endpoint
	 * @param message_type
	 * @throws SOAPException
	 */
	private void printSOAPMessage ( SOAPMessage message, String endpoint, String message_type )
	throws SOAPException
	{
		if (out != null)
		{
			try {
				// The endpoint line precedes every logged message; encoded with the platform
				// default charset.
				out.write(new String("URL = "+endpoint + "\n").getBytes());
				message_printer.printMessage(message, message_type, out);
			} catch (IOException e) {
				// Logging errors are swallowed so they never abort the SOAP call.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * This method checks the soap document for a Soap Fault
	 * @param envelope contains the soap document
	 * @throws SoapFaultException thrown when a Soap Fault element occurs in the document
	 */
	private void parseForSoapFault(Document envelope) throws SoapFaultException {
		// Only Fault elements in the SOAP 1.2 envelope namespace are detected; a document without
		// one returns normally.
		NodeList fault = envelope.getElementsByTagNameNS("http://www.w3.org/2003/05/soap-envelope", "Fault");
		if (fault == null || fault.getLength() == 0) {
			/* was no fault */
			return;
		}
		else {
			/* throw the right exception */
			Fault flt = new Fault(envelope);
			FaultReason reason = flt.getReason();
			
			String code_str = null;
			String msg_str = null;
			
			// Fallback text is used when the fault has no code element.
			if (flt.getCode() != null) {
				code_str = flt.getCode().getValue();
			} else {
				code_str = "UnknownFaultCode";
			}
			
			// Fallback text is used when the fault has no reason element.
			if (reason != null) {
				msg_str = reason.getValue();
			} else {
				msg_str = "UnknownFaultReason";
			}
			
			SoapFaultException exception = new SoapFaultException (code_str, msg_str);
			exception.setSoapDocument (envelope);
			
			// A serialization failure is only printed, so the SoapFaultException is still thrown.
			try {
				if (getLogOutputStream() != null) {
					new XmlSerializer ().serialize(envelope, getLogOutputStream());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			throw exception;
		}
	}
	
}
