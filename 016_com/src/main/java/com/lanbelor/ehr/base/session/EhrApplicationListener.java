package com.lanbelor.ehr.base.session;

import com.lanbelor.susi.core.SusiCfg;
import com.melvitro.archive.log.transaction.Transaction;

/**
 * EhrApplicationListener
 *
 *
 */
public interface EhrApplicationListener {
    /** Called before Destroy */
    void beforeDestroy(Transaction t);

    /** Called after Destroy */
    void afterDestroy(Transaction t);

    /** Called after configuration reload */
    void afterReloadApplCfgs(SusiCfg susiCfg, Transaction t);
}
