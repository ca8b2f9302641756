/*
 * Factory that the plugin framework calls to build the CDA plugin for a session, under the name
 * "CdaPlugin".
 */
package com.lanbelor.ehr.base.plugin.cda;

import com.lanbelor.ehr.base.plugin.EhrBasePluginCreator;
import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.lanbelor.ehr.shared.exception.EhrException;

public class CdaPluginCreator extends EhrBasePluginCreator
{

    public static final String PLUGIN_NAME = "CdaPlugin";

    /**
     * Building the plugin also registers its servlet executer on the session, through the
     * CdaEhrBasePlugin constructor.
     */
    @Override
    protected CdaEhrBasePlugin createPlugin(EhrSessionBase session) throws EhrException, Exception
    {

        return new CdaEhrBasePlugin(session);
    }

    public void initCOB()
    {
    }
}
