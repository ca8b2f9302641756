package com.lanbelor.ehr.base.common.interfaces;

/**
 * Look-ups in the EHR application's code systems.
 */
public interface IEhrBaseCodeSystemTool {

	String getPatientIdTypeOfDomain(String domId);
}
