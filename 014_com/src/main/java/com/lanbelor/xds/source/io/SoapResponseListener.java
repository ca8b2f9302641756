package com.lanbelor.xds.source.io;

import com.lanbelor.xds.metadata.SourceDocumentItem;

import org.w3c.dom.Document;

/**
 * Told the outcome of an XDS source request.
 */
public interface SoapResponseListener
{
	/**
	 * The registry or repository answered Success.
	 */
	public void onSoapSuccessResponse(String response);

	/**
	 * The request failed or the answer was a failure; the exception is null for a failure answer.
	 */
	public void onSoapErrorResponse(Exception e, String response);

	/**
	 * The registry or repository could not be reached.
	 */
	public void onSoapConnectionError(Exception e, Document submission_set, SourceDocumentItem[] items);
}
