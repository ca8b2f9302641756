package com.lanbelor.ehr.base.plugin.cdaTransform;

import com.lanbelor.ehr.base.plugin.EhrBasePluginAccess;
import com.lanbelor.ehr.base.plugin.cdaTransform.data.CdaRenderRq;
import com.lanbelor.ehr.base.plugin.cdaTransform.data.CdaRenderRsp;
import com.lanbelor.ehr.base.plugin.cdaTransform.data.CdaTransformRq;
import com.lanbelor.ehr.base.plugin.cdaTransform.data.CdaTransformRsp;
import com.lanbelor.ehr.shared.exception.EhrException;
import com.melvitro.archive.log.transaction.Transaction;

/**
 * Access to the CDA transform plugin of a session: rendering of CDA documents for the portal and
 * their transformation into HTML, PDF, CDA level 1 and PDF_NOE.
 */
public interface CdaTransformPluginAccess extends EhrBasePluginAccess
{
  /** Renders the CDA as the configured render type says. */
  public CdaRenderRsp renderCda(CdaRenderRq rq) throws EhrException;

  public CdaRenderRsp renderCda(CdaRenderRq rq, Transaction t) throws EhrException;

  /** Transforms the CDA into each format the request flags. */
  public CdaTransformRsp transformCda(CdaTransformRq rq) throws EhrException;

  public CdaTransformRsp transformCda(CdaTransformRq rq, Transaction t) throws EhrException;
}
