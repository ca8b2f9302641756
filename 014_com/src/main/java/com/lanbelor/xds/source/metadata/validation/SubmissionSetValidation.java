/*
 * Requires a non-empty patient ID and passes the submission time to DocumentValidation's DTM
 * check.
 */
package com.lanbelor.xds.source.metadata.validation;

import com.lanbelor.xds.metadata.SubmissionSetMetadata;
import com.lanbelor.xds.source.metadata.validation.exception.DependingValuesException;
import com.lanbelor.xds.source.metadata.validation.exception.EmptyFieldException;
import com.lanbelor.xds.source.metadata.validation.exception.WrongFormatException;

/**
 * Checks a submission set: a patient ID and the submission time in HL7 DTM format.
 */
public class SubmissionSetValidation
{
	public void validate(SubmissionSetMetadata ssm) throws EmptyFieldException, WrongFormatException, DependingValuesException
	{
		if (DocumentValidation.isEmpty(ssm.getPatientID()))
			throw new EmptyFieldException("SubmissionSet", "patientId");
		// A null time passes; otherwise the time must be four digits plus up to five digit pairs,
		// so 10 digits pass and 9 fail.
		DocumentValidation.checkTime("SubmissionSet", "submissionTime", ssm.getSubmissionTime());
	}
}
