package com.lanbelor.ehr.base.config.valuesloader;

import com.lanbelor.codesystem.define.CodeSystemDef;
import com.lanbelor.ehr.base.config.CodeMapValuesLoader;
import com.lanbelor.valueset.model.interfaces.SchemeSetDefinition;

/**
 * Loader that loads labeledMultiValues (String[][]) for a set of WorkflowDefinitions of a ValueSet.
 */
@Deprecated
public class WorkflowDefinitionValuesLoader extends CodeMapValuesLoader {

    @Override
    public String[][] getLabeledMultiValues() {
        // Uses the XDW code system rather than XdsCodes, with a null language.
        return getLabeledMultiValuesForValueSet(CodeSystemDef.XDW, SchemeSetDefinition.WorkflowDefinition , null);
    }

    /**
     * defaults are not mandatory but a good idea
     * @return defaults
     */
    @Override
    protected String[][] getDefaults() {
        // TODO add some default values!!!
        return null;
    }

    /**
     * The parameter argument is ignored; only selectedLanguage changes the lookup. Keep XDW and
     * WorkflowDefinition in step with the no-argument version.
     */
    public String[][] getLabeledMultiValues(String parameter, String selectedLanguage) {
        return getLabeledMultiValuesForValueSet(CodeSystemDef.XDW, SchemeSetDefinition.WorkflowDefinition,
                selectedLanguage);
    }

}
