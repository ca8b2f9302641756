/*
 * Operations that share a store request's data or index across the cluster; the plugin fills a
 * missing state ID and runs both without a transaction.
 */
package com.lanbelor.ehr.base.plugin.dataStore;

import com.lanbelor.ehr.base.plugin.EhrBasePluginAccess;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSStoreRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSStoreRsp;
import com.lanbelor.ehr.shared.exception.EhrException;

public interface DataStorePluginClusterAccess extends EhrBasePluginAccess {

   public SDSStoreRsp shareClusterData(SDSStoreRq rq) throws EhrException;

   public SDSStoreRsp shareClusterIndex(SDSStoreRq rq) throws EhrException;
}
