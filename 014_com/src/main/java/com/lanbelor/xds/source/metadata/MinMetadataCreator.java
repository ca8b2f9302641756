package com.lanbelor.xds.source.metadata;

import com.lanbelor.xds.metadata.DocumentMetadata;
import com.lanbelor.xds.metadata.FolderMetadata;
import com.lanbelor.xds.metadata.SourceDocumentItem;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;

/**
 * Creates the metadata as MetadataCreator does but without validating it: the minimal metadata
 * that media (XDM) and direct exchange (XDR) allow, e.g. without a patient ID.
 */
public class MinMetadataCreator extends MetadataCreator
{
	public MinMetadataCreator(SourceDocumentItem[] items, SubmissionSetMetadata submission_set, FolderMetadata folder)
	{
		super(items, submission_set, folder);
	}

	public MinMetadataCreator(DocumentMetadata[] documents, SubmissionSetMetadata submission_set, FolderMetadata folder)
	{
		super(documents, submission_set, folder);
	}

	@Override
	protected void validate()
	{
	}
}
