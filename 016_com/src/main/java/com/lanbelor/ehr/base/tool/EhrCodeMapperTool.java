/*
 * Implements EhrCodeMapperToolI with no mapping at all. Both methods return null for any input, so
 * every domain or code-map lookup made through this class yields null.
 */
package com.lanbelor.ehr.base.tool;

import com.lanbelor.ehr.base.common.codemap.EhrCodeAttribute;
import com.lanbelor.ehr.base.mapper.interfaces.EhrCodeMapperToolI;

/**
 * EhrCodeMapperTool<br>
 * Currently does not have a codemapping<br>
 *
 */
public class EhrCodeMapperTool implements EhrCodeMapperToolI {

    @Override
    public String getPatientIdTypeOfDomain(String domId) {
        return null;
    }

    @Override
    public String getMapValByKey(String codeMap, String code, EhrCodeAttribute attrib) throws Exception {
        return null;
    }

}
