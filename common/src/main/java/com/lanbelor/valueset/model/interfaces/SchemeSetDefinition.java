package com.lanbelor.valueset.model.interfaces;

/**
 * The value sets of the code systems; each is the file NAME.properties in its code system's folder.
 */
public enum SchemeSetDefinition {
	Cities, ClassCodes, ConfidentialityCode, ContentTypeCodes, Countries, FolderCodes, FormatCodes, Gender,
	HealthcareFacilityTypeCode, MaritalStatus, Municipality, Nationality, PDQ_Algorithm, PracticeSettingCode, Race,
	Religion, SectionTypeCodes, SpokenLanguage, TypeCodes, WorkflowDefinition
}
