/*
 * Web-service form of the store operations, split into session and application variants. Callers
 * give only the store ID, data and behaviours, and the plugin supplies the target area itself.
 * Reads return the stored value as a byte array inside SDSReadWsRsp.
 */
package com.lanbelor.ehr.base.plugin.dataStore;

import com.lanbelor.ehr.base.plugin.EhrBasePluginAccess;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSReadWsRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSReadWsRsp;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSRemoveRsp;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSRemoveWsRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSStoreRsp;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSStoreWsRq;
import com.lanbelor.ehr.shared.exception.EhrException;

public interface DataStorePluginWsAccess extends EhrBasePluginAccess {

   public SDSStoreRsp storeSessionData(SDSStoreWsRq rq) throws EhrException;

   public SDSStoreRsp storeAppData(SDSStoreWsRq rq) throws EhrException;

   public SDSReadWsRsp readSessionData(SDSReadWsRq rq) throws EhrException;

   public SDSReadWsRsp readAppData(SDSReadWsRq rq) throws EhrException;

   public SDSRemoveRsp removeSessionData(SDSRemoveWsRq rq) throws EhrException;

   public SDSRemoveRsp removeAppData(SDSRemoveWsRq rq) throws EhrException;

}
