package com.lanbelor.xds.metadata;

import java.io.File;
import java.io.InputStream;

/**
 * A document to submit, with its metadata. The document ID is the ID of its ExtrinsicObject.
 */
public interface SourceDocumentItem
{
	public File getDocument();

	public InputStream getDocumentStream();

	public void setDocumentID(String document_id);

	public String getDocumentID();

	public DocumentMetadata getMetadata();

	public boolean isSigned();
}
