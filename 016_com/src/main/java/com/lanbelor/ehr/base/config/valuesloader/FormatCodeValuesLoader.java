package com.lanbelor.ehr.base.config.valuesloader;

import com.lanbelor.codesystem.define.CodeSystemDef;
import com.lanbelor.ehr.base.config.CodeMapValuesLoader;
import com.lanbelor.valueset.model.interfaces.SchemeSetDefinition;

/**
 * Loader that loads labeledMultiValues (String[][]) for a set of FormatCodes of a ValueSet.
 */
public class FormatCodeValuesLoader extends CodeMapValuesLoader {

    @Override
    public String[][] getLabeledMultiValues() {
        // Null language; otherwise the same XdsCodes and FormatCodes lookup as the overload below.
        return getLabeledMultiValuesForValueSet(CodeSystemDef.XdsCodes, SchemeSetDefinition.FormatCodes , null);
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
     * The parameter argument is ignored; only selectedLanguage changes the lookup. Keep both
     * methods on the same scheme set.
     */
    public String[][] getLabeledMultiValues(String parameter, String selectedLanguage) {
        return getLabeledMultiValuesForValueSet(CodeSystemDef.XdsCodes, SchemeSetDefinition.FormatCodes, selectedLanguage);
    }

}
