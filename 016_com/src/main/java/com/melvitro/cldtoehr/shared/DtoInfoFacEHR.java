/*
 * Lazily created singleton describing the EHR group's one client object, EhrPatientClientDto, by
 * its field names. GROUP_INDEX and DICT_PATIENT are shared with the creator factory and the
 * patient object. PATIENT_FIELDS fixes both the patient's number of slots and the slot of each
 * field by its position, so reordering it moves the values.
 */
package com.melvitro.cldtoehr.shared;

import com.melvitro.cldto.base.shared.DtoGroupInfoFac;
import com.melvitro.cldto.base.shared.DtoInfo;

/**
 * The descriptions of the EHR client data transfer objects (group 3).
 */
public class DtoInfoFacEHR extends DtoGroupInfoFac {

	public static final int GROUP_INDEX = 3;
	public static final int DICT_PATIENT = 0;

	/** The patient's fields, in the order of its values. */
	public static final String[] PATIENT_FIELDS = { "patientID", "familyName", "givenName", "middleName", "namePrefix",
			"nameSuffix", "degree", "motherMaidenFamilyName", "motherMaidenGivenName", "birthPlace", "ssn",
			"driversLicense", "accountNumber", "multipleBirthIndicator", "birthOrder", "phoneHome", "phoneBusiness",
			"phoneMobile", "email", "birthDate", "deathDate", "gender", "deathIndicator", "race", "street", "city",
			"municipality", "state", "country", "zip", "addressType", "spokenLanguage", "maritalStatus", "religion",
			"ethnicGroup", "veteranStatus", "patientClass", "visitNumber", "admitDate", "dischargeDate",
			"primaryCareProvider", "citizenship", "identityReliability", "nationality", "mothersIdentifier",
			"lastUpdateFacility", "lastUpdateDateTime", "creator", "remark", "foreignAddressType", "foreignStreet",
			"foreignCity", "foreignMunicipality", "foreignState", "foreignCountry", "foreignZip" };

	/**
	 * Built on the first getInstance call, not when the class loads.
	 */
	private static DtoInfoFacEHR instance = null;

	private DtoInfoFacEHR() {
		super(GROUP_INDEX, new DtoInfo[] { new DtoInfo("EhrPatientClientDto", PATIENT_FIELDS) });
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance.
	 */
	public static synchronized DtoInfoFacEHR getInstance() {
		if (instance == null)
			instance = new DtoInfoFacEHR();
		return instance;
	}
}
