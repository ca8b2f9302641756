package com.lanbelor.xds.source.metadata.validation;

import com.lanbelor.xds.metadata.DocumentMetadata;
import com.lanbelor.xds.source.metadata.validation.exception.DependingValuesException;
import com.lanbelor.xds.source.metadata.validation.exception.EmptyFieldException;
import com.lanbelor.xds.source.metadata.validation.exception.WrongFormatException;

/**
 * Checks a document entry before its metadata is created: a patient ID, times in HL7 DTM
 * format, and a parent document always together with its relationship.
 */
public class DocumentValidation
{
	public void validate(DocumentMetadata dm) throws EmptyFieldException, WrongFormatException, DependingValuesException
	{
		if (isEmpty(dm.getPatientID()))
			throw new EmptyFieldException("Document", "patientId");
		checkTime("Document", "creationTime", dm.getCreationTime());
		checkTime("Document", "serviceStartTime", dm.getServiceStartTime());
		checkTime("Document", "serviceStopTime", dm.getServiceStopTime());
		if (!isEmpty(dm.getParentDocumentID()) && isEmpty(dm.getParentDocumentRelationship()))
			throw new DependingValuesException("Document", "parentDocumentRelationship", "parentDocumentID");
		if (isEmpty(dm.getParentDocumentID()) && !isEmpty(dm.getParentDocumentRelationship()))
			throw new DependingValuesException("Document", "parentDocumentID", "parentDocumentRelationship");
	}

	static boolean isEmpty(String value)
	{
		return value == null || value.length() == 0;
	}

	/**
	 * A time, when given, is HL7 DTM: yyyy[MM[dd[HH[mm[ss]]]]].
	 */
	static void checkTime(String metadata, String field, String value) throws WrongFormatException
	{
		if (value != null && !value.matches("\\d{4}(\\d{2}){0,5}"))
			throw new WrongFormatException(metadata, field, value, "yyyyMMddHHmmss");
	}
}
