package com.lanbelor.ehr.base.mapper.interfaces;

import com.lanbelor.ehr.base.common.codemap.EhrCodeAttribute;

/**
 * Maps codes of the EHR application's code maps.
 */
public interface EhrCodeMapperToolI {

	String getPatientIdTypeOfDomain(String domId);

	String getMapValByKey(String codeMap, String code, EhrCodeAttribute attrib) throws Exception;
}
