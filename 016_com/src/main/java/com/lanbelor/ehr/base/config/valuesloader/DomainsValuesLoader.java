/*
 * Builds a two-column table of label and value pairs, one row per domain read from
 * EhrBaseCodeSystemTool.getDomains(). If reading or converting them throws, it returns a single
 * placeholder row instead.
 */
package com.lanbelor.ehr.base.config.valuesloader;

import com.lanbelor.config.interfaces.domain.Domain;
import com.lanbelor.config.interfaces.domain.Domains;
import com.lanbelor.ehr.base.config.CodeMapValuesLoader;
import com.lanbelor.ehr.base.tool.EhrBaseCodeSystemTool;

import org.apache.log4j.Logger;

/**
 * Loader that loads labeledMultiValues (String[][]) for a set of Domains.
 */
public class DomainsValuesLoader extends CodeMapValuesLoader{

    private static final String[] DOMAINS_DUMMY_VALUE = {"DOMAINS_DUMMY_VALUE", "DOMAINS_DUMMY_VALUE"};
    /**
     * This array is returned as is on any failure and is shared by all instances, so writing into
     * it changes later results.
     */
    private static String[][] defaults =  {DOMAINS_DUMMY_VALUE};
    private static final Logger logger = Logger.getLogger(CodeMapValuesLoader.class.getName());

    @Override
    public String[][] getLabeledMultiValues() {
        return getLabeledMultiValues(null, null);
    }

    public String[][] getLabeledMultiValues(String parameter, String selectedLanguage) {
        try{
            Domains domains = EhrBaseCodeSystemTool.getDomains();
            // An empty domain list gives a zero-length array, not the defaults.
            String[][] labeledMultiValues = new String[domains.list().size()][2];
            for(int i = 0; i < domains.list().size(); i++){
                // Column 0 holds the display text and column 1 the domain value; each list entry
                // is cast to Domain.
                labeledMultiValues[i][0] = ((Domain) domains.list().get(i)).display();
                labeledMultiValues[i][1] = ((Domain) domains.list().get(i)).domain();
            }
            return labeledMultiValues;
        }catch(Exception e){
            logger.warn("getLabeledMultiValues for DomainsValuesLoader -> using hardcoded defaultValues", e);
            return defaults;
        }
    }
    @Override
    protected String[][] getDefaults() {
        return defaults;
    }

}
