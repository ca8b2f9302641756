/*
 * Throws EmptyFieldException for a null or empty folder patient ID and checks nothing else;
 * MetadataCreator runs it only for a new folder.
 */
package com.lanbelor.xds.source.metadata.validation;

import com.lanbelor.xds.metadata.FolderMetadata;
import com.lanbelor.xds.source.metadata.validation.exception.DependingValuesException;
import com.lanbelor.xds.source.metadata.validation.exception.EmptyFieldException;
import com.lanbelor.xds.source.metadata.validation.exception.WrongFormatException;

/**
 * Checks a folder: a patient ID.
 */
public class FolderValidation
{
	public void validate(FolderMetadata fm) throws EmptyFieldException, WrongFormatException, DependingValuesException
	{
		if (DocumentValidation.isEmpty(fm.getPatientID()))
			throw new EmptyFieldException("Folder", "patientId");
	}
}
