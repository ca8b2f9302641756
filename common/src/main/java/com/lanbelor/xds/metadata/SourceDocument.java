package com.lanbelor.xds.metadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * A document file with its metadata.
 */
public class SourceDocument implements SourceDocumentItem
{
	private File document = null;
	private DocumentMetadata metadata = null;
	private String document_id = null;
	private boolean signed = false;

	public SourceDocument(File document, DocumentMetadata metadata)
	{
		this(document, metadata, false);
	}

	public SourceDocument(File document, DocumentMetadata metadata, boolean signed)
	{
		this.document = document;
		this.metadata = metadata;
		this.signed = signed;
	}

	public File getDocument() { return document; }
	public void setDocument(File document) { this.document = document; }

	/**
	 * @return a new stream on the file, null when it can't be opened
	 */
	public InputStream getDocumentStream()
	{
		try
		{
			return new FileInputStream(document);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/** @return the ID set, else the UUID of its document entry (set when the metadata is created) */
	public String getDocumentID() { return document_id != null ? document_id : metadata != null ? metadata.getUUID() : null; }
	public void setDocumentID(String document_id) { this.document_id = document_id; }
	public DocumentMetadata getMetadata() { return metadata; }
	public void setMetadata(DocumentMetadata metadata) { this.metadata = metadata; }
	public boolean isSigned() { return signed; }

	/**
	 * @return the file's extension in lower case ("dcm" for a DICOM file), "" for none
	 */
	public String getDocumentType()
	{
		String name = document.getName();
		int dot = name.lastIndexOf('.');
		if (dot < 0)
			return "";
		return name.substring(dot + 1).toLowerCase();
	}
}
