package com.melvitro.adapter.xds;

import com.lanbelor.configuration.xds.metadata.MimeType;
import com.lanbelor.xds.metadata.DocumentMetadata;
import com.lanbelor.xds.metadata.SourceDocument;

import java.io.File;
import java.nio.file.Files;

/**
 * A document received as attachment, kept in a temporary file until the submission is done; its
 * content ID is the id of its document entry.
 */
public class DocItem extends SourceDocument {

	public DocItem(byte[] data, String mimeType, String id) throws Exception {
		super(File.createTempFile("xdsRepAdapter", ".doc"), new DocumentMetadata());
		Files.write(getDocument().toPath(), data);
		setDocumentID(id);
		getMetadata().setMimeType(new MimeType(mimeType, null));
		getMetadata().setUUID(id);
	}

	public String toString() {
		return "DocItem " + getDocumentID() + " " + getDocument().length() + " bytes";
	}
}
