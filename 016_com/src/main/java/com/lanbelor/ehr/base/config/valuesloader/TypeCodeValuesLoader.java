package com.lanbelor.ehr.base.config.valuesloader;

import com.lanbelor.codesystem.define.CodeSystemDef;
import com.lanbelor.ehr.base.config.CodeMapValuesLoader;
import com.lanbelor.valueset.model.interfaces.SchemeSetDefinition;

/**
 * Loader that loads labeledMultiValues (String[][]) for a set of TypeCode of a ValueSet.
 */
public class TypeCodeValuesLoader extends CodeMapValuesLoader {


    @Override
    public String[][] getLabeledMultiValues() {
        // Null language; otherwise the same XdsCodes and TypeCodes lookup as the overload below.
        return getLabeledMultiValuesForValueSet(CodeSystemDef.XdsCodes, SchemeSetDefinition.TypeCodes , null);
    }

    /**
     * defaults not mandatory but a good idea
     */
    @Override
    protected String[][] getDefaults() {
        // TODO add some default values!!!
        return null;
    }

    /**
     * The parameter argument is ignored; only selectedLanguage changes the lookup.
     */
    public String[][] getLabeledMultiValues(String parameter, String selectedLanguage) {
        return getLabeledMultiValuesForValueSet(CodeSystemDef.XdsCodes, SchemeSetDefinition.TypeCodes, selectedLanguage);
    }

}
