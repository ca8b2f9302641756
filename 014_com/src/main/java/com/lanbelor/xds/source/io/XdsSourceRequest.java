package com.lanbelor.xds.source.io;

import com.lanbelor.configuration.xds.dataobjects.XdsSource;
import com.lanbelor.configuration.xds.xml.XdsSourceConfiguration;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.io.SoapSecurityEndpoint;
import com.lanbelor.soap.parameter.SoapAttachment;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.soap.parameter.SoapTransactionParameter;
import com.lanbelor.xds.audit.XdsAudit;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.exception.MetadataParseException;
import com.lanbelor.xds.io.offline.XdsOfflineSourceRequest;
import com.lanbelor.xds.io.offline.mail.EbMessageServiceParameter;
import com.lanbelor.xds.io.offline.mail.MailConnectorParameter;
import com.lanbelor.xds.io.offline.mail.MimeMessageBuilder;
import com.lanbelor.xds.metadata.SourceDocumentItem;
import com.lanbelor.xds.query.exception.SoapRequestException;
import com.lanbelor.xds.util.SubmitObjectRequestDataHandler;
import com.sun.mail.iap.ConnectionException;
import com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl;
import com.melvitro.log.base.ActiveParticipant;
import com.melvitro.log.base.ParticipantObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.SSLException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XdsSourceRequest extends XdsOfflineSourceRequest 
{
	private RequestDocumentV3 v3_creator = new RequestDocumentV3();
	private List<SoapResponseListener> listeners = new ArrayList<SoapResponseListener>();
	/**
	 * This flag persists across requests until reset. It changes content IDs, adds import audits
	 * and chooses which audit the error paths write.
	 */
	private boolean is_xdm_import = false;
	private SubmitObjectRequestDataHandler data_extractor = new SubmitObjectRequestDataHandler();
	
	/**
	 * Initialize the XDS-Source Handler for offlineMode
	 */
	public XdsSourceRequest()
	{
		
	}
	
	/**
	 * Initialize the XDS-Source Handler.
	 * The source configurations will be set on init call
	 * 
	 * @param source
	 * @throws Exception - Source cannot be null
	 */
	public XdsSourceRequest(XdsSource source) throws Exception
	{
		super(source);
	}
	
	/**
	 * Initialize the XDS-Source Handler.
	 * The source configurations will be set on init call
	 * 
	 * @param source
	 * @throws Exception - Source cannot be null
	 */
	public XdsSourceRequest(XdsSourceConfiguration source) throws Exception
	{
		super(source);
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
	 * Set this to true if the import is used with XDM Document.
	 * Will set the doucment uniqueID as content-id of the attachment
	 * 
	 * @param is_xdm_import
	 */
	public void setXdmImport(boolean is_xdm_import)
	{
		this.is_xdm_import = is_xdm_import;
	}
	
	/**
	 * TO ONLY BE CALLED FROM THIS CLASS!!
	 * FireListeners that the response was successful
	 * 
	 * @param response
	 */
	private void onSuccess(String response)
	{
		 for(SoapResponseListener listener : this.listeners) 
		 {
			 listener.onSoapSuccessResponse(response);
		 }	 
	}
	
	/**
	 * TO ONLY BE CALLED FROM THIS CLASS!!
	 * FireListeners that the response was not successful
	 * 
	 * @param response
	 */
	protected void onError(Exception e, String response)
	{
		 for(SoapResponseListener listener : this.listeners) 
		 {
			 listener.onSoapErrorResponse(e, response);
		 }	
	}

	/**
	 * Makes a xdsb request
	 * 
	 * @param audit_parameter - Audit Parameter
	 * @param metadata - Metadata document
	 * @param item - put your Request document item here
	 * @return
	 */
	public SOAPMessage request(XdsAuditParameter audit_parameter, Document metadata, SourceDocumentItem item, SoapEndpoint endpoint) throws SoapRequestException, MetadataParseException
	{
		// A null item becomes a null array, not an array holding one null.
		return request(audit_parameter, metadata, item != null? new SourceDocumentItem[]{item} : null, endpoint, null);
	}
	
	/**
	 * Makes a xdsb request
	 * 
	 * @param audit_parameter - Audit Parameter
	 * @param metadata - Metadata document
	 * @param item - put your Request document item here
	 * @return
	 */
	public SOAPMessage request(XdsAuditParameter audit_parameter, Document metadata, SourceDocumentItem item, SoapEndpoint endpoint, String homeCommunityID) throws SoapRequestException, MetadataParseException
	{
		return request(audit_parameter, metadata, item != null? new SourceDocumentItem[]{item} : null, endpoint, homeCommunityID);
	}
	
	/**
	 * Makes a xdsb request
	 * 
	 * @param audit_parameter - Audit Parameter
	 * @param metadata - Metadata document
	 * @param items - document items to send
	 * @return
	 */
	public SOAPMessage request(XdsAuditParameter audit_parameter, Document metadata, SourceDocumentItem[] items, SoapEndpoint endpoint) throws SoapRequestException, MetadataParseException
	{
		return request(audit_parameter, metadata, items, endpoint, null);
	}
	
	/**
	 * Makes a xdsb request
	 * 
	 * @param audit_parameter - Audit Parameter
	 * @param metadata - Metadata document
	 * @param items - document items to send
	 * @return
	 */
	public SOAPMessage request(XdsAuditParameter audit_parameter, Document metadata, SourceDocumentItem[] items, SoapEndpoint endpoint, String homeCommunityID) throws SoapRequestException, MetadataParseException
	{
		// A metadata parse failure propagates from here before any network activity or audit.
		String submission_uid = data_extractor.getSubmissionSetUniqueID(metadata);		
		audit_parameter.setParticipantObject(new ParticipantObject(submission_uid, null, null, null, null));
		
		// Any endpoint that is not a SoapSecurityEndpoint, including null, is rejected before
		// anything is sent.
		if(endpoint instanceof SoapSecurityEndpoint)
		{
			return xdsBRequest(audit_parameter, metadata, items, endpoint, homeCommunityID);
		}
		else
		{
			throw new SoapRequestException("Cant make a submit without a repository url. URL and WsdlParameter are null!");
		}
		
	}
	
	/**
	 * Make a xds.b request
	 * 
	 * @param metadata
	 * @param items
	 * @return
	 */
	private SOAPMessage xdsBRequest(XdsAuditParameter auditParameter, Document metadata, SourceDocumentItem[] items, SoapEndpoint endpoint, String homeCommunityID)
	{
		try
		{
			auditParameter.setDestination(endpoint.getEndpoint());
			auditParameter.setAssertion(endpoint.getSecurityTokens());
			
			// If conversion fails, createV3Document throws and the request fails below.
			metadata = createV3Document(metadata, items);
			
			SoapAttachment[] attachments = createSoapAttachment(items, "urn:ihe:iti:xds-b:2007", "Document");		
			SoapTransactionParameter transaction = auditParameterToTransactionParameter(auditParameter);
			SoapParameter soapParameter = null;
			
			// The choice depends on array length only. Remote items leave null slots but keep the
			// length, so a request whose items are all remote still goes out as
			// ProvideAndRegister.
			if(attachments == null || attachments.length == 0)
				soapParameter = new SoapParameter(endpoint, "urn:ihe:iti:2007:RegisterDocumentSet-b", null, null, null, transaction);
			else
				soapParameter = new SoapParameter(endpoint, "urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b", null, null, null, transaction);
			
			// The header block is added only for a non-empty ID. Its role and relay attributes sit
			// in the SOAP 1.2 envelope namespace.
			if(homeCommunityID != null && homeCommunityID.length() != 0)
			{
				DocumentBuilderFactory documentFactory = DocumentBuilderFactoryImpl.newInstance();
				documentFactory.setNamespaceAware(true);
				Document homeCommunityBlock = documentFactory.newDocumentBuilder().getDOMImplementation().createDocument("urn:ihe:iti:xdr:2014", "ihe:homeCommunityBlock", null);
				Element homeCommunityBlockElement = homeCommunityBlock.getDocumentElement();
				homeCommunityBlockElement.setAttributeNS("http://www.w3.org/2003/05/soap-envelope", "role", "urn:ihe.net:iti:xd:id");
				homeCommunityBlockElement.setAttributeNS("http://www.w3.org/2003/05/soap-envelope", "relay", "true");
				Element homeCommunityId = homeCommunityBlock.createElementNS("urn:ihe:iti:xdr:2014", "homeCommunityId");
				homeCommunityId.setTextContent(homeCommunityID);
				homeCommunityBlockElement.appendChild(homeCommunityId);
				soapParameter.setSoapHeaderInformation(homeCommunityBlockElement);
			}
			
			SOAPMessage message = createSoapAttachment(soapParameter, metadata, attachments);
			
			SOAPMessage response = request(message, endpoint.getEndpoint());
			auditParameter.setDuration(getDuration());
			return checkResponse(response, auditParameter);
		}
		catch (SOAPException e) 
		{
			e.printStackTrace();
			auditParameter.setDuration(getDuration());
			if(is_xdm_import)
				XdsAudit.logDocumentImport(auditParameter, "4");
			else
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
		catch(Exception e)
		{
			e.printStackTrace();
			auditParameter.setDuration(getDuration());
			if(is_xdm_import)
				XdsAudit.logDocumentImport(auditParameter, "4");
			else
				XdsAudit.logRegisterDocumentSetB(auditParameter, "4");
			this.onError(e, e.getMessage());
		}
		return null;
	}
	
	public SoapAttachment[] createSoapAttachment(SourceDocumentItem[] items, String xop_namespace, String xop_tagname)
	{	
		if(items != null)
		{
			SoapAttachment attachments[] = new SoapAttachment[items.length];
			for(int i=0; i<items.length; i++)
			{
				// An item with no patient ID and a urn:uuid: unique ID is treated as remote and
				// gets no attachment. Its slot stays null, so indices still line up with items.
				if(items[i].getMetadata().getPatientID() == null &&
					items[i].getMetadata().getUniqueID() != null && 
							items[i].getMetadata().getUniqueID().startsWith("urn:uuid:")){
					// Remote-Document, Document is not added to the Attachment-List
				}else{
					
					// Every non-remote item must carry a MIME type, or this line throws and the
					// whole request is treated as failed.
					String mime_type = items[i].getMetadata().getMimeType().getMimeType();
					String content_id = null;
					// Content IDs are wrapped in angle brackets, as a MIME Content-ID value. The
					// index counts skipped items too, so a non-urn:uuid document at position 2
					// becomes <theDocument2>.
					if(is_xdm_import)
						content_id = "<" + items[i].getDocumentID() + ">";
					else if(items[i].getDocumentID() != null && items[i].getDocumentID().startsWith("urn:uuid:"))
						content_id = "<" + items[i].getDocumentID() + ">";
					else
						content_id = "<theDocument" +i+ ">";
					
					attachments[i] = new SoapAttachment(new DataHandler(new ByteArrayDataSource(items[i].getDocumentStream(), mime_type)),
														mime_type, 
														content_id,
														xop_namespace, 
														xop_tagname,
														false);
				}
			}
			return attachments;
		}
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
		boolean success = false;
		
		String response = getResponseMessage(message);
		Document soap = message.getSOAPBody().getOwnerDocument();
		// Success requires exactly one rs:3.0 RegistryResponse whose status contains "Success".
		// Zero or several responses, or an empty status, count as failure.
		NodeList nl = soap.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", "RegistryResponse");
		if(nl != null && nl.getLength() == 1)
		{
			String status = ((Element)nl.item(0)).getAttribute("status");
			if(status != null && status.length() != 0 && status.contains("Success"))
				success = true;
		}
		
		if(success)
		{
			// The success audit depends on isWriteAudit. The failure audits below are always
			// written.
			if(getXdsSource().isWriteAudit())
			{
				XdsAudit.logRegisterDocumentSetB(audit_parameter, "0");
				// On an XDM import, both the register audit and the import audit are written, with
				// the same outcome code.
				if(is_xdm_import)
					XdsAudit.logDocumentImport(audit_parameter, "0");
			}
			this.onSuccess(response);
		}
		else
		{
			XdsAudit.logRegisterDocumentSetB(audit_parameter, "4");
			if(is_xdm_import)
				XdsAudit.logDocumentImport(audit_parameter, "4");
			this.onError(null, response);
		}
		return message;
	}
	
	/**
	 * Sends a send email request. You only need to init this class without setting a source. 
	 * Just email account.
	 * 
	 * @param connector_parameter
	 * @param ebms_parameter
	 * @return
	 */
	public String smtpSoapRequest(MailConnectorParameter connector_parameter, EbMessageServiceParameter ebms_parameter)
	{
		// Returns either the email info or an exception message, so callers cannot tell success
		// from failure by type. Runtime exceptions are not caught here.
		try
		{
			MimeMessageBuilder mmb = new MimeMessageBuilder(connector_parameter);
			MimeMessage message = mmb.ebMessageService(ebms_parameter);
			Transport.send(message);
			return getEmailInfo(message);
		}
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
			return e.getMessage();
		}
		catch (ConnectionException e) 
		{
			e.printStackTrace();
			return e.getMessage();
		}
		catch (SOAPException e) 
		{
			e.printStackTrace();
			return e.getMessage();
		}
		catch(MessagingException e)
		{
			e.printStackTrace();
			return e.getMessage();
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return e.getMessage();
		}
	}
	
	/** 
	 *  Creates the xds.b v3 document
	 *    
	 * @return
	 */
	private Document createV3Document(Document metadata, SourceDocumentItem[] items)
	{
		try
		{
			//this document always exist
			Document v3 = v3_creator.createDocument(metadata);
			
			// Without items, the bare v3 document is sent as a register-only request. With items,
			// it is wrapped in ProvideAndRegisterDocumentSetRequest.
			if(items == null || items.length == 0)
				return v3;
			
			DocumentBuilderFactory factory = DocumentBuilderFactoryImpl.newInstance();
			Document ProvideAndRegisterDocumentSetRequest = factory.newDocumentBuilder().getDOMImplementation().createDocument("urn:ihe:iti:xds-b:2007", "ProvideAndRegisterDocumentSetRequest", null);
			Element root = ProvideAndRegisterDocumentSetRequest.getDocumentElement();
			// Declares the default namespace as a plain attribute, so the serialized root carries
			// the declaration.
			root.setAttribute("xmlns", "urn:ihe:iti:xds-b:2007");
			
			// A deep import is required because a node owned by another document cannot be
			// appended directly.
			Node v3_import = ProvideAndRegisterDocumentSetRequest.importNode(v3.getDocumentElement(), true);
			root.appendChild(v3_import);
			
			return ProvideAndRegisterDocumentSetRequest;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	private class ByteArrayDataSource implements DataSource 
	{
		private byte[] data;
		private String type;

		/**
		 * The whole stream is read into memory in 64 KiB chunks and is not closed here. If reading
		 * fails, the constructor throws.
		 */
		public ByteArrayDataSource(InputStream in, String type) 
		{
			this.type = type;
			try 
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				byte[] buffer = new byte[65536];
				int bytes = 0;

				while ((bytes = in.read(buffer)) != -1)
					baos.write(buffer, 0, bytes);

				this.data = baos.toByteArray();
			} 
			catch (Exception ex) 
			{
				ex.printStackTrace();
				throw new RuntimeException(ex);
			}
		}

		public InputStream getInputStream() throws IOException 
		{
			if (this.data == null)
				throw new IOException("no data");

			return new ByteArrayInputStream(this.data);
		}

		/**
		 * The data source is read-only. Attachment content can only be read, never written back.
		 */
		public OutputStream getOutputStream() throws IOException 
		{
			throw new IOException("cannot do this");
		}

		public String getContentType() 
		{
			return this.type;
		}

		public String getName() 
		{
			return "xdsDocument";
		}
	}
}
