/*
 * Sends IHE update-document-set and delete-document-set SOAP requests, audits the outcome and
 * reports it to registered listeners. Construction sets up SSL from either an XdsSource or an
 * XdsSourceConfiguration and keeps the source, whose write-audit flag later decides whether
 * successes are audited. Each request method fills the audit parameter with participant objects
 * from the metadata, derives a SoapTransactionParameter from it, sends through the inherited
 * createSoap and request, and classifies the reply by searching its serialized XML for the ebXML
 * success or failure status. Exceptions while sending are printed, audited with outcome "4" or as
 * an SSL failure, passed to listeners and end in a null return.
 */
package com.lanbelor.xds.source.io;

import com.lanbelor.configuration.exception.ConfigurationException;
import com.lanbelor.configuration.xds.dataobjects.XdsSource;
import com.lanbelor.configuration.xds.xml.XdsSourceConfiguration;
import com.lanbelor.security.ssl.HttpsSocketSetup;
import com.lanbelor.soap.SoapClient;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.soap.parameter.SoapTransactionParameter;
import com.lanbelor.xds.audit.XdsAudit;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.exception.MetadataParseException;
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

public class XdsUpdateRequest extends SoapClient
{
	/**
	 * Set by whichever init overload ran; the response checks read its write-audit flag, so it
	 * must be non-null before a reply is checked.
	 */
	private XdsSource xdsSource = null;
	/**
	 * Reads the submission set unique ID, document UUIDs and object references out of request
	 * metadata for the audit record.
	 */
	private SubmitObjectRequestDataHandler xdsDataExtractor = new SubmitObjectRequestDataHandler();
	/**
	 * Called in registration order; adding the same listener twice makes it fire twice, and
	 * removal drops one occurrence.
	 */
	private List<SoapResponseListener> listeners = new ArrayList<SoapResponseListener>();
	
	public XdsUpdateRequest(XdsSource source) throws Exception
	{
		init(source);
	}
	
	public XdsUpdateRequest(XdsSourceConfiguration source) throws Exception
	{
		init(source);
	}
	
	public XdsUpdateRequest(XdsSource source, OutputStream log_stream) throws Exception
	{
		init(source);
		setLogOutputStream(log_stream);
	}

	/**
	 * Rejects null; any exception from SSL setup is printed and followed by the no-SSL banner, and
	 * the source is stored regardless.
	 */
	private void init(XdsSource source) throws Exception
	{
		if (source == null)
		{
			throw new Exception("Source cannot be null");
		}
		
		try
		{
			// The returned flag only selects which banner is printed; both branches go on to store
			// the source.
			if (XdsSSLSocketSetup.getInstance().setupSSL(source))
			{
				System.out.println("-------------------> XDS-Source with SSL <-------------------");
			}
			else
			{
				System.out.println("-------------------> XDS-Source without SSL <-------------------");
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			System.out.println("-------------------> XDS-Source without SSL <-------------------");
		}
		
		xdsSource = source;
	}
	
	/**
	 * SSL is configured only when the configuration reports it possible, and certificate loading
	 * errors are printed, not rethrown. The configuration's source is stored either way.
	 */
	private void init(XdsSourceConfiguration source) throws ConfigurationException
	{
		if (source == null)
		{
			// Unlike the XdsSource overload, this throws IllegalArgumentException, which needs no
			// declaration.
			throw new IllegalArgumentException("Source configuration cannot be null");
		}

		if (source.isSSLPossible())
		{
			try
			{
				System.out.println("**************************");
				System.out.println("**                      **");
				System.out.println("*   XdsSource with ssl   *");
				System.out.println("**                      **");
				System.out.println("**************************");
				// A null password makes toCharArray throw NullPointerException, which the catch
				// below prints, leaving SSL unconfigured by this call.
				KeyManager[] private_certificate = HttpsSocketSetup.getInstance().getPrivateKeyManager(source.getPrivateCertificate(), source.getPrivateCertificatePassword().toCharArray());
				TrustManager[] trusted_certificate = HttpsSocketSetup.getInstance().getTrustedKeyManager(source.getTrustedCertificate(), source.getTrustedCertificatePassword().toCharArray());
				
				// Key and trust managers are built first, so a failure loading either keystore
				// stops before setupSSL is reached.
				HttpsSocketSetup.getInstance().setupSSL(private_certificate, trusted_certificate);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		xdsSource = source.getXdsSource();
	}
	
	public void addSoapResponseListener(SoapResponseListener listener)
	{
		this.listeners.add(listener);
	}
	
	public void removeSoapResponseListener(SoapResponseListener listener)
	{
		this.listeners.remove(listener);
	}
	
	private void onSuccess(String text)
	{
		for (SoapResponseListener listener : this.listeners)
		{
			listener.onSoapSuccessResponse(text);
		}
	}
	
	/**
	 * ex is null when the registry answered with a failure status, and text then holds the whole
	 * response; for exceptions text is the exception message.
	 */
	private void onError(Exception ex, String text)
	{
		for (SoapResponseListener listener : this.listeners)
		{
			listener.onSoapErrorResponse(ex, text);
		}
	}
	
	public SOAPMessage updateDocumentSet(XdsAuditParameter auditParameter, Document metadata, SoapEndpoint endpoint)
	{
		try
		{
			
			// A parse failure is only printed: the audit then lacks the submission set and
			// document participants, but the request below is still sent.
			String submissionUniqueID = this.xdsDataExtractor.getSubmissionSetUniqueID(metadata);
			// The submission set unique ID becomes the main participant object; each document UUID
			// becomes one document participant, so two documents give two entries.
			auditParameter.setParticipantObject(new ParticipantObject(submissionUniqueID, null, null, null, null));
			
			String[] documentUUIDs = this.xdsDataExtractor.getDocumentUUIDs(metadata);
			List<ParticipantObject> xdsDocumentParticipants = new ArrayList<ParticipantObject>();
			for (String documentUUID : documentUUIDs)
			{
				xdsDocumentParticipants.add(new ParticipantObject(documentUUID, null, null, null, null));
			}
			auditParameter.setParticipantObjectXdsDocuments(xdsDocumentParticipants);
		}
		catch (MetadataParseException e1)
		{
			e1.printStackTrace();
		}
		
		try
		{
			// Destination must be set before auditParameterToTransactionParameter runs, because
			// that method copies getDestination into the transaction.
			auditParameter.setDestination(endpoint.getEndpoint());
			auditParameter.setAssertion(endpoint.getSecurityTokens());
			
			SoapTransactionParameter transaction = auditParameterToTransactionParameter(auditParameter);
			SoapParameter soap_parameter = null;
			soap_parameter = new SoapParameter(endpoint, "urn:ihe:iti:2010:UpdateDocumentSet", null, null, null, transaction);
			
			SOAPMessage message = createSoap(soap_parameter, metadata);
			SOAPMessage response = request(message, endpoint.getEndpoint());
			// Duration is taken right after the exchange so both the success and the failure audit
			// carry it.
			auditParameter.setDuration(getDuration());
			// A reply containing neither status string is returned without any audit record or
			// listener call.
			return checkUpdateResponse(response, auditParameter);
		}
		catch (SOAPException e)
		{
			e.printStackTrace();
			auditParameter.setDuration(getDuration());
			XdsAudit.logUpdateDocumentSet(auditParameter, "4");
			onError(e, e.getMessage());
		}
		catch (SSLException e)
		{
			e.printStackTrace();
			auditParameter.setDuration(getDuration());
			XdsAudit.logSSLFailure(auditParameter);
			onError(e, e.getMessage());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			auditParameter.setDuration(getDuration());
			XdsAudit.logUpdateDocumentSet(auditParameter, "4");
			onError(e, e.getMessage());
		}
		// Reached only after a catch block, so null means an exception occurred, not a failure
		// status.
		return null;
	}
	
	public SOAPMessage deleteDocumentSet(XdsAuditParameter auditParameter, Document metadata, SoapEndpoint endpoint)
	{
		// Runs outside the try, so anything thrown here reaches the caller instead of being
		// audited or reported to listeners.
		List<String> uuids = this.xdsDataExtractor.getObjectRefs(metadata);
		List<ParticipantObject> xdsDocumentParticipants = new ArrayList<ParticipantObject>();
		
		for (String uuid : uuids)
		{
			xdsDocumentParticipants.add(new ParticipantObject(uuid, null, null, null, null));
		}
		auditParameter.setParticipantObjectXdsDocuments(xdsDocumentParticipants);
		
		try
		{
			// Unlike the update path, no security tokens are copied into the audit as an
			// assertion.
			auditParameter.setDestination(endpoint.getEndpoint());
			SoapTransactionParameter transaction = auditParameterToTransactionParameter(auditParameter);
			SoapParameter soap_parameter = null;
			soap_parameter = new SoapParameter(endpoint, "urn:ihe:iti:2010:DeleteDocumentSet", null, null, null, transaction);
			
			SOAPMessage message = createSoap(soap_parameter, metadata);
			SOAPMessage response = request(message, endpoint.getEndpoint());
			
			auditParameter.setDuration(getDuration());
			return checkDeleteResponse(response, auditParameter);
		}
		catch (SOAPException e)
		{
			e.printStackTrace();
			auditParameter.setDuration(getDuration());
			XdsAudit.logDeleteDocumentSet(auditParameter, "4");
			onError(e, e.getMessage());
		}
		catch (SSLException e)
		{
			e.printStackTrace();
			auditParameter.setDuration(getDuration());
			XdsAudit.logSSLFailure(auditParameter);
			onError(e, e.getMessage());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			auditParameter.setDuration(getDuration());
			XdsAudit.logDeleteDocumentSet(auditParameter, "4");
			onError(e, e.getMessage());
		}
		return null;
	}
	
	/**
	 * A missing user or organization leaves its name and ID null in the transaction parameter;
	 * transaction ID, destination and user type are copied as they are.
	 */
	private SoapTransactionParameter auditParameterToTransactionParameter(XdsAuditParameter audit_parameter)
	{
		String user = null;
		String user_id = null;
		String organisation = null;
		String organisation_id = null;
		
		ActiveParticipant ap = audit_parameter.getUser();
		if (ap != null)
		{
			user = ap.getName();
			user_id = ap.getId();
		}
		
		ap = audit_parameter.getOrganization();
		if (ap != null)
		{
			organisation = ap.getName();
			organisation_id = ap.getId();
		}
		
		return new SoapTransactionParameter(
				audit_parameter.getTransactionID(),
				audit_parameter.getDestination(),
				user, user_id, audit_parameter.getUserType(),
				organisation, organisation_id);
	}
	
	/**
	 * Matches the status attribute as literal text in the serialized reply, so it must appear with
	 * double quotes exactly as written. Success is audited with "0" only when the write-audit flag
	 * is set, while failure is always audited with "4"; listeners are called in both cases.
	 */
	private SOAPMessage checkUpdateResponse(SOAPMessage message, XdsAuditParameter auditParameter) throws SOAPException
	{
		String response = getResponseMessage(message);
		if (response.indexOf("status=\"urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success\"") != -1)
		{
			if (this.xdsSource.isWriteAudit())
			{
				XdsAudit.logUpdateDocumentSet(auditParameter, "0");
			}
			onSuccess(response);
		}
		else if (response.indexOf("status=\"urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Failure\"") != -1)
		{
			XdsAudit.logUpdateDocumentSet(auditParameter, "4");
			onError(null, response);
		}
		
		return message;
	}
	
	/**
	 * Mirrors checkUpdateResponse but writes delete-document-set audit records.
	 */
	private SOAPMessage checkDeleteResponse(SOAPMessage message, XdsAuditParameter auditParameter) throws SOAPException
	{
		String response = getResponseMessage(message);
		if (response.indexOf("status=\"urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success\"") != -1)
		{
			if (this.xdsSource.isWriteAudit())
			{
				XdsAudit.logDeleteDocumentSet(auditParameter, "0");
			}
			onSuccess(response);
		}
		else if (response.indexOf("status=\"urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Failure\"") != -1)
		{
			XdsAudit.logDeleteDocumentSet(auditParameter, "4");
			onError(null, response);
		}
		return message;
	}
	
	/**
	 * Serializes the owner document of the SOAP body, so the text covers the whole envelope; an
	 * IOException is rethrown as SOAPException, and the bytes become a string in the platform
	 * default charset.
	 */
	protected String getResponseMessage(SOAPMessage responsemessage) throws SOAPException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		XmlSerializer xml_formater = new XmlSerializer();
		try 
		{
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
