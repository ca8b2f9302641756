package com.lanbelor.exchange.in.xdm.listener;

import com.lanbelor.exchange.in.xdm.exception.PatientIdRequestException;

/**
 * Asked, when XDM media are read, for the patient ID of the affinity domain that the imported
 * documents are to carry.
 */
public interface PatientIdRequestListener {

	/**
	 * @param sourceRecordTargetId the source patient ID of the documents
	 * @param patientId the patient ID of the media's submission set
	 * @param authorInstitution the author institution of the media, null when there is none
	 * @return the patient ID to import the documents with, null to keep theirs
	 */
	public String onPatientIdRequest(String sourceRecordTargetId, String patientId, String authorInstitution) throws PatientIdRequestException;
}
