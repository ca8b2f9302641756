package com.lanbelor.soap.parameter;

import javax.activation.DataHandler;

/**
 * A document sent with a SOAP message. It goes as a MIME part referenced from an element
 * {xopNamespace}xopTagName by an xop:Include, or, when inline, as that element's base64 text.
 */
public class SoapAttachment
{
	private DataHandler dataHandler;
	private String mimeType;
	private String contentId;
	private String xopNamespace;
	private String xopTagName;
	private boolean inline;

	public SoapAttachment(DataHandler dataHandler, String mimeType, String contentId, String xopNamespace, String xopTagName, boolean inline)
	{
		this.dataHandler = dataHandler;
		this.mimeType = mimeType;
		this.contentId = contentId;
		this.xopNamespace = xopNamespace;
		this.xopTagName = xopTagName;
		this.inline = inline;
	}

	public DataHandler getDataHandler() { return dataHandler; }
	public String getMimeType() { return mimeType; }
	/** @return the id in angle brackets, e.g. "&lt;urn:uuid:...&gt;" */
	public String getContentId() { return contentId; }
	public String getXopNamespace() { return xopNamespace; }
	public String getXopTagName() { return xopTagName; }
	public boolean isInline() { return inline; }
}
