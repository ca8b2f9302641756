package com.lanbelor.ehr.base.plugin.dataStore;

import com.lanbelor.ehr.base.plugin.EhrBasePluginAccess;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSListRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSListRsp;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSReadRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSReadRsp;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSRemoveRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSRemoveRsp;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSStoreRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSStoreRsp;
import com.lanbelor.ehr.base.plugin.dataStore.data.store.SDSArea;
import com.lanbelor.ehr.base.plugin.dataStore.data.store.SDSRetrieveListener;
import com.lanbelor.ehr.shared.exception.EhrException;
import com.melvitro.archive.log.transaction.Transaction;

public interface DataStorePluginAccess extends EhrBasePluginAccess {

   /**
    * Returns the area that is used to store data across sessions.
    */
   public SDSArea getApplicationArea() throws EhrException;

   /**
    * Returns the area that is local to the session.
    */
   public SDSArea getSessionArea() throws EhrException;

   /**
    * Returns a private Application SDSArea
    * 
    * @param name
    *            The name of the private SDSArea.
    */
   public SDSArea getPrivateApplicationArea(String name) throws EhrException;

   /**
    * Returns a private Session SDSArea
    * 
    * @param name
    *            The name of the private SDSArea.
    */
   public SDSArea getPrivateSessionArea(String name) throws EhrException;

   public SDSStoreRsp storeData(SDSStoreRq rq) throws EhrException;

   public SDSStoreRsp storeData(SDSStoreRq rq, Transaction t) throws EhrException;

   public SDSListRsp listArea(SDSListRq rq, Transaction t) throws EhrException;

   public SDSRemoveRsp removeData(SDSRemoveRq rq) throws EhrException;

   public SDSRemoveRsp removeData(SDSRemoveRq rq, Transaction t) throws EhrException;

   public SDSReadRsp readData(SDSReadRq rq, Transaction t) throws EhrException;

   public SDSReadRsp readData(SDSReadRq rq) throws EhrException;

   public SDSReadRsp readData(SDSReadRq rq, SDSRetrieveListener retListner, Transaction t) throws EhrException;

   public SDSReadRsp readData(SDSReadRq rq, SDSRetrieveListener retListner) throws EhrException;

}
