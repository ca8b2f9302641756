/*
 * Submits one submission set with its documents to the repository of an XDS source connection, and
 * learns the outcome through its own SoapResponseListener callbacks. send resolves the source and
 * repository devices, picks the submit URL, sets the XUA tokens and runs an XdsSourceRequest. The
 * callbacks either log success or store an error text, which send then throws.
 */
package com.lanbelor.adapter.util;

import com.lanbelor.adapter.config.BrineZaConnectionCfg;
import com.lanbelor.adapter.xua.MXUADummyTokenCfg;
import com.lanbelor.adapter.xua.MXUADummyTokenHolder;
import com.lanbelor.configuration.xds.dataobjects.XdsRepository;
import com.lanbelor.configuration.xds.dataobjects.XdsSource;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.io.XdsB12Endpoint;
import com.lanbelor.xds.metadata.SourceDocumentItem;
import com.lanbelor.xds.source.io.SoapResponseListener;
import com.lanbelor.xds.source.io.XdsSourceRequest;
import com.melvitro.archive.log.ArchiveLogMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Submits a submission set with its documents (ITI-41) to the repository of an XDS source
 * connection, with the XUA tokens given or the dummy token of the configuration; a failure answer
 * or connection error is thrown.
 */
public class XdsSrcSender implements SoapResponseListener {

	private final ArchiveLogMessage log;
	private Element[] tokens;
	private MXUADummyTokenCfg dummyTokenCfg;
	/**
	 * Set by onSoapErrorResponse or onSoapConnectionError and read by send after the request.
	 */
	private String error;

	public XdsSrcSender(ArchiveLogMessage log, MXUADummyTokenCfg dummyTokenCfg) {
		this.log = log;
		this.dummyTokenCfg = dummyTokenCfg;
	}

	public XdsSrcSender(ArchiveLogMessage log, Element[] tokens) {
		this.log = log;
		this.tokens = tokens;
	}

	public void send(XdsAuditParameter audit_parameter, Document metadata, SourceDocumentItem[] items, BrineZaConnectionCfg cfg) throws Exception {
		XdsSource source = cfg.getXdsSourceDevice();
		XdsRepository repository = cfg.getXdsRepositoryDevice();
		// A null source or repository device aborts the send before any request is built.
		if (source == null || repository == null)
			throw new Exception("XdsSrcSender: XDS source or repository of " + cfg.getName() + " not in the directory");
		String url = repository.getXdsRepositorySubmitURL(source);
		if (url == null || url.length() == 0)
			throw new Exception("XdsSrcSender: no XdsRepository URL for submit!");
		// Only the first constructor sets a dummy token configuration; with one, each send fetches
		// a fresh dummy assertion and replaces tokens. Otherwise the tokens from the second
		// constructor are used, and after the first constructor without a dummy configuration,
		// tokens stays null.
		if (dummyTokenCfg != null)
			tokens = MXUADummyTokenHolder.instnace().getDummyAssertion(dummyTokenCfg, log);
		log.addInfo("XdsSrcSender submit " + items.length + " documents to " + url + ", tokens " + (tokens == null ? 0 : tokens.length));
		XdsSourceRequest request = new XdsSourceRequest(source);
		// Registering this instance lets the callbacks fill error, which send checks once request
		// returns.
		request.addSoapResponseListener(this);
		request.request(audit_parameter, metadata, items, new XdsB12Endpoint(url, tokens));
		if (error != null)
			throw new Exception("XdsSrcSender: " + error);
	}

	public void onSoapSuccessResponse(String response) {
		log.addInfo("XdsSrcSender success");
	}

	public void onSoapErrorResponse(Exception e, String response) {
		error = "error response " + (e != null ? e.getMessage() : "") + " " + response;
	}

	public void onSoapConnectionError(Exception e, Document submission_set, SourceDocumentItem[] items) {
		error = "connection error " + e;
	}
}
