package com.lanbelor.ehr.base.plugin;

import com.lanbelor.ehr.base.loader.LoaderData;
import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.melvitro.archive.log.transaction.Transaction;

/**
 * Answers a loader servlet request (?Act=ACTION) of a session.
 */
public interface EhrBasePluginServletExecuter {

	void executeServletRequest(LoaderData ld, EhrSessionBase session, Transaction t) throws Exception;
}
