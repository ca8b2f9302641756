/*
 * Checks that FolderValidation rejects folder metadata built by the inherited createFolder with a
 * null second argument by throwing EmptyFieldException.
 */
package com.lanbelor.xds.source.junit;

import com.lanbelor.xds.metadata.FolderMetadata;
import com.lanbelor.xds.source.junit.base.XdsSourceTestBase;
import com.lanbelor.xds.source.metadata.validation.FolderValidation;
import com.lanbelor.xds.source.metadata.validation.exception.DependingValuesException;
import com.lanbelor.xds.source.metadata.validation.exception.EmptyFieldException;
import com.lanbelor.xds.source.metadata.validation.exception.WrongFormatException;

import org.junit.Test;

public class FolderMetadataValidationTest extends XdsSourceTestBase
{
	@Test(expected=EmptyFieldException.class)
	public void missingPatientID() throws EmptyFieldException, WrongFormatException, DependingValuesException 
	{
		// Any other exception type, or none at all, fails the test.
		FolderMetadata fm = createFolder("0", null, "1122");
		FolderValidation fv = new FolderValidation();
		fv.validate(fm);
	}
	
	
}
