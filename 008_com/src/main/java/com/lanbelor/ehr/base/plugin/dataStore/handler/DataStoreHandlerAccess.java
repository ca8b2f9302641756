/*
 * Hands out the handler's executions, one getter per operation, each typed by the request it takes
 * and, where there is one, the response it gives. Store, list, remove and read pair SDSStoreRq,
 * SDSListRq, SDSRemoveRq and SDSReadRq with their responses, the read also taking an
 * SDSRetrieveListener; the two check executions take an SDSCheckRq and have no typed response.
 */
package com.lanbelor.ehr.base.plugin.dataStore.handler;

import com.lanbelor.ehr.base.plugin.SHandlerExec;
import com.lanbelor.ehr.base.plugin.SHandlerExecRq;
import com.lanbelor.ehr.base.plugin.SHandlerExecRspRq;
import com.lanbelor.ehr.base.plugin.SHandlerExecRspRqUsrObj;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSCheckRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSListRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSListRsp;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSReadRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSReadRsp;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSRemoveRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSRemoveRsp;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSStoreRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSStoreRsp;
import com.lanbelor.ehr.base.plugin.dataStore.data.store.SDSRetrieveListener;
import com.lanbelor.ehr.shared.exception.EhrException;

/**
 * The executions of the data store handler.
 */
public interface DataStoreHandlerAccess {

   SHandlerExec getInitExec() throws EhrException;

   /**
    * Share data, share index and store all take an SDSStoreRq and give an SDSStoreRsp; these three
    * and getInitExec may throw EhrException when fetched, the other getters declare nothing.
    */
   SHandlerExecRspRq<SDSStoreRsp, SDSStoreRq> getShareClusterDataExec() throws EhrException;

   SHandlerExecRspRq<SDSStoreRsp, SDSStoreRq> getShareClusterIndexExec() throws EhrException;

   SHandlerExecRspRq<SDSStoreRsp, SDSStoreRq> getStoreDataExec() throws EhrException;

   SHandlerExecRspRq<SDSListRsp, SDSListRq> getListExec();

   SHandlerExecRspRq<SDSRemoveRsp, SDSRemoveRq> getRemoveDataExec();

   SHandlerExecRspRqUsrObj<SDSReadRsp, SDSReadRq, SDSRetrieveListener> getReadDataExec();

   SHandlerExecRq<SDSCheckRq> getCehckSessionStoreExec();

   SHandlerExecRq<SDSCheckRq> getCehckApplcationStoreExec();
}
