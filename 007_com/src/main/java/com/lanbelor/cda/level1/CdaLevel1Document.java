/*
 * Wraps a file as a level 1 CDA document. The constructor passes only header fields to
 * CdaDocument, then sets the template ids, the user, the bytes and the media type.
 */
package com.lanbelor.cda.level1;

import com.lanbelor.cda.base.CdaDocument;
import com.lanbelor.cda.base.data.Patient;
import com.melvitro.cldtouser.SpiritUserClientDto;

import java.util.ArrayList;

import org.w3c.dom.Document;

/**
 * CDA level 1 document: the user's file (e.g. a PDF) base64 encoded as non XML body, under the
 * template ids given.
 */
public class CdaLevel1Document extends CdaDocument {

	public CdaLevel1Document(SpiritUserClientDto objUser, Patient objPatient, ArrayList<String> objTemplateIdList, String strCountryCode,
			String strLocale, String strTypeCode, String strTitle, String strConfidentialityCode, byte[] byteFile, String strMimeType) {
		super(strCountryCode, null, strTypeCode, strTitle, null, strConfidentialityCode, strLocale, objPatient, null, null, null, null,
			null, null, null, null, null, null, null, null, null, null);
		this.objTemplateIdList = objTemplateIdList;
		setUser(objUser);
		this.byteFile = byteFile;
		this.strMediaType = strMimeType;
	}

	/**
	 * Throws before delegating when either the bytes or the MIME type is null, so the base builder
	 * never runs for an incomplete file.
	 */
	@Override
	public Document getCda() throws Exception {
		if( this.byteFile == null || this.strMediaType == null )
			throw new Exception("CdaLevel1Document: the file and its MIME type are required.");
		return super.getCda();
	}
}
