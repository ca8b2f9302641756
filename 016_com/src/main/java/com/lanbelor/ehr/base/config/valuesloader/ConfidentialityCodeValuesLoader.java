package com.lanbelor.ehr.base.config.valuesloader;

import com.lanbelor.codesystem.define.CodeSystemDef;
import com.lanbelor.ehr.base.config.CodeMapValuesLoader;
import com.lanbelor.valueset.model.interfaces.SchemeSetDefinition;

/**
 * Loader that loads labeledMultiValues (String[][]) for a set of ConfidentialityCodes of a ValueSet.
 */
public class ConfidentialityCodeValuesLoader extends CodeMapValuesLoader {


    @Override
    public String[][] getLabeledMultiValues() {
        // Same XdsCodes and ConfidentialityCode lookup as the overload below, but with a null
        // language.
        return getLabeledMultiValuesForValueSet(CodeSystemDef.XdsCodes, SchemeSetDefinition.ConfidentialityCode , null);
    }

    /**
     * defaults are not mandatory but a good idea
     */
    @Override
    protected String[][] getDefaults() {
        // TODO add some default values!!!
        return null;
    }

    /**
     * The parameter argument is never read; keep the code system and scheme set in step with the
     * no-argument version.
     */
    public String[][] getLabeledMultiValues(String parameter, String selectedLanguage) {
        return getLabeledMultiValuesForValueSet(CodeSystemDef.XdsCodes, SchemeSetDefinition.ConfidentialityCode, selectedLanguage);
    }

}
