/*
 * Reuses MetadataCreator's validation and 2.1 construction for a single document entry, then
 * converts the result to ebRIM 3.0.
 */
package com.lanbelor.xds.source.metadata;

import com.lanbelor.xds.metadata.DocumentMetadataIntegrated;
import com.lanbelor.xds.metadata.FolderMetadata;
import com.lanbelor.xds.metadata.Identifier;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;
import com.lanbelor.xds.source.io.RequestDocumentV3;
import com.lanbelor.xds.source.metadata.validation.exception.DependingValuesException;
import com.lanbelor.xds.source.metadata.validation.exception.EmptyFieldException;
import com.lanbelor.xds.source.metadata.validation.exception.MetadataCreationException;
import com.lanbelor.xds.source.metadata.validation.exception.WrongFormatException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/**
 * Creates the ebRIM 3.0 request of Register On-Demand Document Entry (ITI-61): an on-demand
 * document entry in a submission set, optionally in a folder.
 */
public class MetadataOnDemandCreator extends MetadataCreator
{
	public MetadataOnDemandCreator(DocumentMetadataIntegrated document, SubmissionSetMetadata submission_set, FolderMetadata folder)
	{
		super(document, submission_set, folder);
		// Set after super() and before create() runs, so createDocument writes the on-demand type
		// as the ExtrinsicObject's objectType, which RequestDocumentV3 copies unchanged.
		document_object_type = Identifier.OnDemandDocumentEntry;
	}

	@Override
	public Document create() throws MetadataCreationException, EmptyFieldException, WrongFormatException, DependingValuesException
	{
		try
		{
			// Validation exceptions from super.create() pass through; only the converter's
			// ParserConfigurationException is wrapped in MetadataCreationException.
			return new RequestDocumentV3().convertToV3(super.create());
		}
		catch (ParserConfigurationException e)
		{
			throw new MetadataCreationException(e);
		}
	}
}
