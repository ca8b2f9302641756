package com.lanbelor.ehr.base.config.valuesloader;

import com.lanbelor.codesystem.define.CodeSystemDef;
import com.lanbelor.ehr.base.config.CodeMapValuesLoader;
import com.lanbelor.valueset.model.interfaces.SchemeSetDefinition;

/**
 * Loader that loads labeledMultiValues (String[][]) for a set of ContentTypeCodes of a ValueSet.
 */
public class ContentTypeCodeValuesLoader extends CodeMapValuesLoader {


    @Override
    public String[][] getLabeledMultiValues() {
        // Null language; the two-argument overload uses the same XdsCodes and ContentTypeCodes
        // pair.
        return getLabeledMultiValuesForValueSet(CodeSystemDef.XdsCodes, SchemeSetDefinition.ContentTypeCodes , null);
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
     * The parameter argument is never read; only selectedLanguage is passed on to the value-set
     * lookup.
     */
    public String[][] getLabeledMultiValues(String parameter, String selectedLanguage) {
        return getLabeledMultiValuesForValueSet(CodeSystemDef.XdsCodes, SchemeSetDefinition.ContentTypeCodes, selectedLanguage);
    }

}
