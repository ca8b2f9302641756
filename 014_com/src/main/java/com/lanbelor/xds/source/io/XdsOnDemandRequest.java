package com.lanbelor.xds.source.io;

import com.lanbelor.configuration.exception.ConfigurationException;
import com.lanbelor.configuration.xds.dataobjects.XdsSource;
import com.lanbelor.configuration.xds.xml.XdsSourceConfiguration;
import com.lanbelor.security.ssl.HttpsSocketSetup;
import com.lanbelor.soap.SoapClient;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.soap.parameter.SoapTransactionParameter;
import com.lanbelor.xds.audit.XdsAudit;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.exception.MetadataParseException;
import com.lanbelor.xds.io.XdsB12Endpoint;
import com.lanbelor.xds.ssl.XdsSSLSocketSetup;
import com.lanbelor.xds.util.SubmitObjectRequestDataHandler;
import com.lanbelor.xml.writer.XmlSerializer;
import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.base.ParticipantObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;

public class XdsOnDemandRequest extends SoapClient 
{
	private XdsSource xdsSource = null;
	private SubmitObjectRequestDataHandler data_extractor = new SubmitObjectRequestDataHandler();
	private List<SoapResponseListener> listeners = new ArrayList<SoapResponseListener>();
	
	/**
	 * Initialize the XDS-Source Handler.
	 * The source configurations will be set on init call
	 * 
	 * @param source
	 * @throws Exception - Source cannot be null
	 */
	public XdsOnDemandRequest(XdsSource source) throws Exception
	{
		init(source);
	}
	
	/**
	 * Initialize the XDS-Source Handler.
	 * The source configurations will be set on init call
	 * 
	 * @param source
	 * @throws Exception - Source cannot be null
	 */
	public XdsOnDemandRequest(XdsSourceConfiguration source) throws Exception
	{
		init(source);
	}
	
	/**
	 * Initialize the XDS-Source Handler.
	 * The source configurations will be set on init call
	 * 
	 * @param source
	 * @throws Exception - Source cannot be null
	 */
	public XdsOnDemandRequest(XdsSource source, OutputStream log_stream) throws Exception
	{ 
		init(source);
		setLogOutputStream(log_stream);
	}
	
	/**
	 * Initialize the xdsSource
	 * 
	 * @param source
	 * @throws Exception
	 */
	private void init(XdsSource source) throws Exception
	{
		if(source == null)
			throw new Exception("Source cannot be null");
		
		try
		{
			// A failure here does not stop construction. The exception is printed, and the source
			// is still stored below.
			boolean setup = XdsSSLSocketSetup.getInstance().setupSSL(source);
			if(setup)
				System.out.println("-------------------> XDS-Source with SSL <-------------------");
			else
				System.out.println("-------------------> XDS-Source without SSL <-------------------");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			System.out.println("-------------------> XDS-Source without SSL <-------------------");
		}
		this.xdsSource = source;
	}
	
	private void init(XdsSourceConfiguration source) throws ConfigurationException
	{
		if(source == null)
			throw new IllegalArgumentException("Source configuration cannot be null");
		
		if(source.isSSLPossible())
		{
			try 
			{
				System.out.println("**************************");
				System.out.println("**                      **");
				System.out.println("*   XdsSource with ssl   *");
				System.out.println("**                      **");
				System.out.println("**************************");
				// Key and trust managers are both loaded before either is installed. Any failure
				// while loading or installing, including a null password, is printed and
				// swallowed, so the constructor still returns normally.
				KeyManager[] private_certificate = HttpsSocketSetup.getInstance().getPrivateKeyManager(source.getPrivateCertificate(), source.getPrivateCertificatePassword().toCharArray());
				TrustManager[] trusted_certificate = HttpsSocketSetup.getInstance().getTrustedKeyManager(source.getTrustedCertificate(), source.getTrustedCertificatePassword().toCharArray());
				HttpsSocketSetup.getInstance().setupSSL(private_certificate, trusted_certificate);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		this.xdsSource = source.getXdsSource();
	}
	
	/**
	 * Add a Response listener
	 * 
	 * @param listener
	 */
	public void addSoapResponseListener(SoapResponseListener listener)
	{
		this.listeners.add(listener);
	}
	
	/**
	 * Remove a Response listener
	 * 
	 * @param listener
	 */
	public void removeSoapResponseListener(SoapResponseListener listener)
	{
		this.listeners.remove(listener);
	}
	
	/**
	 * TO ONLY BE CALLED FROM THIS CLASS!!
	 * FireListeners that the response was successful
	 * 
	 * @param response
	 */
	private void onSuccess(String response)
	{
		 // Listeners run in registration order on the calling thread. Adding or removing a
		 // listener from inside a callback makes the ArrayList iterator throw
		 // ConcurrentModificationException.
		 for(SoapResponseListener listener : this.listeners) 
		 {
			 listener.onSoapSuccessResponse(response);
		 }	 
	}
	
	/**
	 * TO ONLY BE CALL FROM THIS CLASS!!
	 * FireListeners that the response was not successful
	 * 
	 * @param response
	 */
	private void onError(Exception e, String response)
	{
		 for(SoapResponseListener listener : this.listeners) 
		 {
			 listener.onSoapErrorResponse(e, response);
		 }	
	}
	
	/**
	 * Register the on demand document
	 * 
	 * @param auditParameter
	 * @param metadata
	 * @param endpoint
	 * @return
	 */
	public SOAPMessage registerOnDemandDocumentEntry(XdsAuditParameter auditParameter, Document metadata, XdsB12Endpoint endpoint)
	{
		// If the metadata cannot be parsed, the audit still goes ahead, using this initial value
		// as the participant ID.
		String submission_uid = "";
		try 
		{
			submission_uid = data_extractor.getSubmissionSetUniqueID(metadata);
		}
		catch (MetadataParseException e1) 
		{
			e1.printStackTrace();
		} 
		auditParameter.setParticipantObject(new ParticipantObject(submission_uid, null, null, null, null));
		try 
		{
			// Destination must be set before auditParameterToTransactionParameter, which copies
			// getDestination() into the transaction parameter.
			auditParameter.setDestination(endpoint.getEndpoint());
			auditParameter.setAssertion(endpoint.getSecurityTokens());
			SoapTransactionParameter transaction = auditParameterToTransactionParameter(auditParameter);
			SoapParameter soap_parameter = new SoapParameter(endpoint, "urn:ihe:iti:2010:RegisterOnDemandDocumentEntry", null, null, null, transaction);
			
			SOAPMessage message = createSoapAttachment(soap_parameter, metadata, null);
			SOAPMessage response = request(message, endpoint.getEndpoint());
			// Duration is recorded before checkResponse, so the audit it writes includes it. Every
			// catch also sets it before logging.
			auditParameter.setDuration(getDuration());
			return checkResponse(response, auditParameter);
		} 
		catch (SOAPException e) 
		{
			e.printStackTrace();
			auditParameter.setDuration(getDuration());
			XdsAudit.logRegisterDocumentSetB(auditParameter, "4");
			this.onError(e, e.getMessage());
		}
		catch(SSLException e)
		{
			e.printStackTrace();
			auditParameter.setDuration(getDuration());
			XdsAudit.logSSLFailure(auditParameter);
			this.onError(e, e.getMessage());
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			auditParameter.setDuration(getDuration());
			XdsAudit.logRegisterDocumentSetB(auditParameter, "4");
			this.onError(e, e.getMessage());
		}
		// Returns null after any exception. The cause reaches callers only through onError.
		return null;
	}	
	
	/**
	 * Transforms the audit parameter to a transaction parameter for the soap client.
	 * 
	 * @param audit_parameter
	 * @return
	 */
	private SoapTransactionParameter auditParameterToTransactionParameter(XdsAuditParameter audit_parameter)
	{
		String user = null;
		String user_id = null;
		String organisation = null;
		String organisation_id = null;
		
		ActiveParticipant ap = audit_parameter.getUser();
		if(ap != null)
		{
			user = ap.getName();
			user_id = ap.getId();
		}
		ap = audit_parameter.getOrganization();
		if(ap != null)
		{
			organisation = ap.getName();
			organisation_id = ap.getId();
		}
		return new SoapTransactionParameter(audit_parameter.getTransactionID(), 
				audit_parameter.getDestination(), 
				user, 
				user_id, 
				audit_parameter.getUserType(), 
				organisation, 
				organisation_id);
	}
	
	/**
	 * Check if the request was successful
	 * 
	 * @param message
	 * @return
	 * @throws SOAPException
	 */
	private SOAPMessage checkResponse(SOAPMessage message, XdsAuditParameter audit_parameter) throws SOAPException
	{
		String response = this.getResponseMessage(message);
		
		// Success is found by a plain substring search on the serialized envelope, so the
		// attribute must appear exactly as status="..." with double quotes. If neither the Success
		// nor the Failure string is present, nothing is audited, no listener fires, and the
		// response is still returned.
		if( response.indexOf("status=\"urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success\"") != -1)
		{
			// Only the success audit depends on isWriteAudit. The failure branch always logs.
			if(xdsSource.isWriteAudit())
				XdsAudit.logRegisterDocumentSetB(audit_parameter, "0");
			this.onSuccess(response);
		}
		else if(response.indexOf("status=\"urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Failure\"") != -1)
		{
			XdsAudit.logRegisterDocumentSetB(audit_parameter, "4");
			// A null exception marks a registry Failure status, as opposed to a transport or
			// processing error.
			this.onError(null, response);
		}
		return message;
	}
	
	/**
	 * Generates a soap-Message as String
	 * 
	 * @param responsemessage
	 * @return
	 * @throws SOAPException
	 */
	protected String getResponseMessage(SOAPMessage responsemessage) throws SOAPException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();	
		
		XmlSerializer xml_formater = new XmlSerializer();
		try
		{
			// The whole owner document is serialized, not just the body, so the status checks
			// match anywhere in the envelope. toString() decodes with the platform default
			// charset.
			xml_formater.serialize(responsemessage.getSOAPBody().getOwnerDocument(), baos);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new SOAPException(e.getMessage());
		}
		return baos.toString();
	}

}
