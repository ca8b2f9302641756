/*
 * Builds a discharge summary by forwarding every header and body value to CdaDocument unchanged,
 * keeping no state and adding no behaviour of its own.
 */
package com.lanbelor.cda.ccd.dsc;

import com.lanbelor.cda.base.CdaDocument;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.MedicalPerson;
import com.lanbelor.cda.base.data.Patient;
import com.lanbelor.cda.base.data.Person;
import com.lanbelor.cda.base.data.Section;
import com.lanbelor.cda.base.data.ServiceEvent;
import com.melvitro.cldtouser.IOrganization;

import java.util.ArrayList;
import java.util.Date;

/**
 * CDA document: discharge summary (CCD based).
 */
public class DSCDocument extends CdaDocument {

	/**
	 * Every parameter but strLevel2Config lines up with a CdaConverter getter of the same type, so
	 * values read from an existing document can be passed straight through.
	 */
	public DSCDocument(Identifier objId, String strTypeCode, String strTitle, Date datEffectiveTime,
			String strConfidentialityCode, Patient objPatient, ArrayList<Person> objGuardianList, String strAuthorDevice,
			ArrayList<MedicalPerson> objAuthorList, MedicalPerson objDataEnterer, IOrganization objCustodian,
			ArrayList<Person> objInformationRecipientList, MedicalPerson objLegalAuthenticator, ArrayList<Person> objParticipantList,
			ArrayList<Identifier> objInFulfillmentOfList, ArrayList<ServiceEvent> objDocumentationOf,
			ArrayList<Identifier> objRelatedDocumentList, Identifier objEncounter, String strLevel2Config, ArrayList<Section> objSectionList) {
		// Null stands in the first and seventh positions, which the EDES notes fill with country
		// code and locale, so this document is built without either.
		super(null, objId, strTypeCode, strTitle, datEffectiveTime, strConfidentialityCode, null, objPatient,
			objGuardianList, strAuthorDevice, objAuthorList, objDataEnterer, objCustodian, objInformationRecipientList, objLegalAuthenticator,
			objParticipantList, objInFulfillmentOfList, objDocumentationOf, objRelatedDocumentList, objEncounter, strLevel2Config, objSectionList);
	}
}
