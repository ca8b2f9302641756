/*
 * Implements the CDA transform plugin's access interface for one session. Each render or transform
 * call looks up the session's CdaTransformHandler by name and passes the request to that handler's
 * render or transform executor. The one-argument overloads pass a null transaction; the
 * two-argument ones pass the caller's.
 */
package com.lanbelor.ehr.base.plugin.cdaTransform;

import com.lanbelor.ehr.base.plugin.EhrBasePlugin;
import com.lanbelor.ehr.base.plugin.cdaTransform.data.CdaRenderRq;
import com.lanbelor.ehr.base.plugin.cdaTransform.data.CdaRenderRsp;
import com.lanbelor.ehr.base.plugin.cdaTransform.data.CdaTransformRq;
import com.lanbelor.ehr.base.plugin.cdaTransform.data.CdaTransformRsp;
import com.lanbelor.ehr.base.plugin.cdaTransform.handler.CdaTransformHandler;
import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.lanbelor.ehr.shared.exception.EhrException;
import com.melvitro.archive.log.transaction.Transaction;

/**
 * Plugin for the CdaTransformHandler
 */
final class CdaTransformEhrBasePlugin extends EhrBasePlugin<CdaTransformPluginCfg> implements CdaTransformPluginAccess
{
  CdaTransformEhrBasePlugin(EhrSessionBase session) throws Exception
  {
    // Each plugin instance gets a configuration object of its own, which the base class holds
    // together with the session.
    super(new CdaTransformPluginCfg(), session);
  }

  public String getPluginName()
  {
    return CdaTransformPluginCreator.PLUGIN_NAME;
  }

  public String getPluginVendor()
  {
    return "Sample Vendor";
  }

  public String getPluginVersion()
  {
    return "1.0";
  }

  private CdaTransformHandler getCdaTransformHandler() throws EhrException
  {
    // The handler is looked up on every call rather than cached; the cast throws
    // ClassCastException if the handler registered under this name is of another type.
    return (CdaTransformHandler) getHandler(CdaTransformHandler.HANDLER_NAME);
  }

  public CdaRenderRsp renderCda(CdaRenderRq rq) throws EhrException
  {
    return getCdaTransformHandler().getRenderCdaExec().execBase(rq, null);
  }

  public CdaRenderRsp renderCda(CdaRenderRq rq, Transaction t) throws EhrException
  {
    return getCdaTransformHandler().getRenderCdaExec().execBase(rq, t);
  }

  public CdaTransformRsp transformCda(CdaTransformRq rq) throws EhrException
  {
    return getCdaTransformHandler().getTransformCdaExec().execBase(rq, null);
  }

  public CdaTransformRsp transformCda(CdaTransformRq rq, Transaction t) throws EhrException
  {
    return getCdaTransformHandler().getTransformCdaExec().execBase(rq, t);
  }
}
