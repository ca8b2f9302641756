/*
 * Factory that builds a CdaTransformEhrBasePlugin for a session; PLUGIN_NAME is the string callers
 * pass to getPluginAccess to reach that plugin.
 */
package com.lanbelor.ehr.base.plugin.cdaTransform;

import com.lanbelor.ehr.base.plugin.EhrBasePluginCreator;
import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.lanbelor.ehr.shared.exception.EhrException;

public class CdaTransformPluginCreator extends EhrBasePluginCreator
{
    public static final String PLUGIN_NAME = "CdaTransformPlugin";

    @Override
    protected CdaTransformEhrBasePlugin createPlugin(EhrSessionBase session) throws EhrException, Exception
    {
        return new CdaTransformEhrBasePlugin(session);
    }

    public void initCOB()
    {
    }
}
