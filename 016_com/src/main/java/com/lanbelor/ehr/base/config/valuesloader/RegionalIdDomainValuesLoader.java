/*
 * Builds label and value pairs, one row per domain returned by
 * EhrBaseCodeSystemTool.getLinkGroupDomains(). If that lookup or the copy throws, it returns a
 * single placeholder row. Both getLabeledMultiValues overloads end in the same code, since the
 * parameterless one passes nulls that are never read.
 */
package com.lanbelor.ehr.base.config.valuesloader;

import com.lanbelor.config.interfaces.domain.Domain;
import com.lanbelor.ehr.base.config.CodeMapValuesLoader;
import com.lanbelor.ehr.base.tool.EhrBaseCodeSystemTool;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Loader that loads labeledMultiValues (String[][]) for the LinkGroup Domains.
 */
public class RegionalIdDomainValuesLoader extends CodeMapValuesLoader {

    private static final String[] REG_ID_DUMMY_VALUE = {"REG_ID_DUMMY_VALUE", "REG_ID_DUMMY_VALUE"};
    private static String[][] defaults = {REG_ID_DUMMY_VALUE};

    /**
     * This logger is registered under the CodeMapValuesLoader name, so its messages appear with
     * the base loader's.
     */
    private static final Logger logger = Logger.getLogger(CodeMapValuesLoader.class.getName());


    @Override
    public String[][] getLabeledMultiValues() {
        return getLabeledMultiValues(null, null);
    }

    public String[][] getLabeledMultiValues(String parameter, String selectedLanguage) {
        try{
            List<Domain> dom = EhrBaseCodeSystemTool.getLinkGroupDomains();
            int size = dom.size();
            logger.debug("getLabeledMultiValues: found " + size + " LinkGroupDomains");
            // The size is read once; an empty list yields a zero-length array instead of the
            // defaults.
            String[][] labeledMultiValues = new String[size][2];
            for (int i = 0; i < dom.size(); i++) {
                Domain domain = dom.get(i);
                labeledMultiValues[i][0] = domain.display();
                labeledMultiValues[i][1] = domain.domain();
            }
            return labeledMultiValues;
        }catch(Exception e){
            // Any exception, including one from a null list, ends here and returns the shared
            // defaults array.
            logger.warn("getLabeledMultiValues for RegionalIdDomain -> using hardcoded defaultValues", e);
            return defaults;
        }
    }

    /**
     * Defaults are not mandatory but a good idea
     * @return defaults
     */
    @Override
    protected String[][] getDefaults() {
        return defaults;
    }

}
