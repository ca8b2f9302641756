/*
 * Supplies the labelled choices of patient demographics query algorithm, looked up in the Base
 * code system's PDQ_Algorithm value set through the inherited getLabeledMultiValuesForValueSet.
 * Twelve fixed label and code pairs are kept as defaults and handed to the base class through
 * getDefaults.
 */
package com.lanbelor.ehr.base.config.valuesloader;

import com.lanbelor.codesystem.define.CodeSystemDef;
import com.lanbelor.ehr.base.config.CodeMapValuesLoader;
import com.lanbelor.valueset.model.interfaces.SchemeSetDefinition;

/**
 * Loader that loads labeledMultiValues (String[][]) for a set of PDQAlgorithms of a ValueSet.
 */
public class PDQAlgorithmValuesLoader extends CodeMapValuesLoader {

    /**
     * Each pair is {display label, code}, the same column order the other loaders build: label
     * first, stored value second.
     */
    private static final String[] IHE              = {"IHE (v2/v3)","IHE"};
    private static final String[] QARD             = {"QUERY ALL, RETURN DOMINANT (v2/v3)","QARD"};
    private static final String[] QARA             = {"QUERY ALL, RETURN ALL (v2/v3)","QARA"};
    private static final String[] LINK             = {"QUERY ALL, RETURN LINKED (v2/v3)","LINK"};
    private static final String[] QARD_NOPIX       = {"QUERY ALL, RETURN DOMINANT, NO PIX (v2)","QARD_NOPIX"};
    private static final String[] NOPIX            = {"QUERY ALL, NO PIX (v2)","NOPIX"};
    private static final String[] QARA_PIX         = {"QUERY ALL, RETURN ALL INCLUDING PIX (v3)","QARA_PIX"};
    private static final String[] QARD_PIX         = {"QUERY ALL, RETURN DOMINANT INCLUDING PIX (v3)","QARD_PIX"};
    private static final String[] QARA_SOUNDEX     = {"QUERY ALL, RETURN ALL, PHONETIC QUERY (v3)","QARA_SOUNDEX"};
    private static final String[] QARD_SOUNDEX     = {"QUERY ALL, RETURN DOMINANT, PHONETIC QUERY (v3)","QARD_SOUNDEX"};
    private static final String[] QARA_PIX_SOUNDEX = {"QUERY ALL, RETURN ALL INCLUDING PIX, PHONETIC QUERY (v3)","QARA_PIX_SOUNDEX"};
    private static final String[] QARD_PIX_SOUNDEX = {"QUERY ALL, RETURN DOMINANT INCLUDING PIX, PHONETIC QUERY (v3)","QARD_PIX_SOUNDEX"};

    /**
     * Row order here is the order of the fallback list; a new algorithm needs its pair added both
     * above and here.
     */
    private static final String[][] defaults = {
            IHE,
            QARD,
            QARA,
            LINK,
            QARD_NOPIX,
            NOPIX,
            QARA_PIX,
            QARD_PIX,
            QARA_SOUNDEX,
            QARD_SOUNDEX,
            QARA_PIX_SOUNDEX,
            QARD_PIX_SOUNDEX
    };


    @Override
    public String[][] getLabeledMultiValues() {
        // No language is passed, so this lookup runs without a selected language.
        return getLabeledMultiValuesForValueSet(CodeSystemDef.Base, SchemeSetDefinition.PDQ_Algorithm , null);
    }

    @Override
    protected String[][] getDefaults() {
        return defaults;
    }

    public String[][] getLabeledMultiValues(String parameter, String selectedLanguage) {
        // The parameter argument is not used; only the language reaches the value set lookup.
        return getLabeledMultiValuesForValueSet(CodeSystemDef.Base, SchemeSetDefinition.PDQ_Algorithm, selectedLanguage);
    }

}
