/*
 * Both checks take an SDSCheckRq and a transaction and return nothing; the plugin passes them
 * straight to its handler's check executors without filling a state ID.
 */
package com.lanbelor.ehr.base.plugin.dataStore;

import com.lanbelor.ehr.base.plugin.EhrBasePluginAccess;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSCheckRq;
import com.lanbelor.ehr.shared.exception.EhrException;
import com.melvitro.archive.log.transaction.Transaction;

/**
 * Access for checking the session and application stores for cleaning.
 *
 */
public interface DataStorePluginManagAccess extends EhrBasePluginAccess{

   public void checkSessionStoreForClean(SDSCheckRq rq, Transaction t) throws EhrException;

   public void checkApplicationStoreForClean(SDSCheckRq rq, Transaction t) throws EhrException;
}
