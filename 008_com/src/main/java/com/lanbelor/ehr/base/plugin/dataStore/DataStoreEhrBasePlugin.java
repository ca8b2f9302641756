/*
 * Implements the data store plugin for one session, turning each store, read, list, remove,
 * cluster-share and store-check call into a request for the matching executor of the handler
 * registered as "DataStoreHandler". Before dispatch, the store, read, list, remove and share paths
 * fill an empty state ID with the session ID, which ties requests built without one to the calling
 * session. The web-service variants rebuild a full request against the session or application
 * area, copying the caller's store ID, behaviours and state ID, then reuse the ordinary methods
 * with no transaction. The application area is static and so shared by every instance, while each
 * instance keeps its own session area.
 */
package com.lanbelor.ehr.base.plugin.dataStore;

import com.lanbelor.ehr.base.plugin.EhrBasePlugin;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSCheckRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSListRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSListRsp;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSReadRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSReadRsp;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSReadWsRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSReadWsRsp;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSRemoveRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSRemoveRsp;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSRemoveWsRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSStoreRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSStoreRsp;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSStoreWsRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.store.SDSArea;
import com.lanbelor.ehr.base.plugin.dataStore.data.store.SDSAreaFac;
import com.lanbelor.ehr.base.plugin.dataStore.data.store.SDSRetrieveListener;
import com.lanbelor.ehr.base.plugin.dataStore.handler.DataStoreHandlerAccess;
import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.lanbelor.ehr.base.tool.EhrLogTool;
import com.lanbelor.ehr.shared.exception.EhrException;
import com.lanbelor.ehr.shared.transfer.base.TransferObjBase;
import com.melvitro.archive.log.transaction.Transaction;

final class DataStoreEhrBasePlugin extends EhrBasePlugin<DataStorePluginCfg> implements DataStorePluginAccess,
      DataStorePluginManagAccess, DataStorePluginClusterAccess, DataStorePluginWsAccess {

   private static final EhrLogTool ehrLog = EhrLogTool.getInstance();
   /**
    * One application area for the whole class, fetched when the class loads and returned by
    * getApplicationArea to every session's plugin.
    */
   private static SDSArea appArea = SDSAreaFac.getSDSApplicationArea();
   /**
    * Area bound to the session given to the constructor; it is the target of the session-scoped
    * web-service calls.
    */
   private SDSArea sessionArea = null;

   /**
    * Registers DataStoreServletExecuter with the session under the SDSLoad action so servlet
    * requests with that action are answered from the store, then fetches the session's area.
    */
   DataStoreEhrBasePlugin(EhrSessionBase session) throws Exception {
      super(new DataStorePluginCfg(), session);

      session.addServletExecuter(DataStoreServletExecuter.ACTION_SDS_Load, new DataStoreServletExecuter());

      sessionArea = SDSAreaFac.getSDSSessionArea(session);

   }

   /**
    * Runs the handler's init executor with the given transaction once the plugin is initialised;
    * the println goes to standard output, not to the EHR log.
    */
   protected void afterInitPlugin(Transaction t) throws Exception {
      System.out.println("DataStoreEhrBasePlugin.afterInitPlugin -> init handler ..... Transaction :" + t);
      dataStoreHandler().getInitExec().execBase(t);
   }

   public String getPluginName() {
      return DataStorePluginCreator.PLUGIN_NAME;
   }

   public String getPluginVendor() {
      return "Tiani-Spirit";
   }

   public String getPluginVersion() {
      return "1.0";
   }

   /**
    * Fetches the handler by name each time it is needed; the cast throws ClassCastException if
    * whatever is registered under that name does not implement DataStoreHandlerAccess.
    */
   private DataStoreHandlerAccess dataStoreHandler() throws EhrException {
      return (DataStoreHandlerAccess) getHandler("DataStoreHandler");
   }

   /**
    * Overloads without a transaction pass null for it; the state ID is filled here and the
    * delegated overload then finds it already set.
    */
   public SDSRemoveRsp removeData(SDSRemoveRq rq) throws EhrException {
      checkStateID(rq);
      return removeData(rq, null);
   }

   public SDSRemoveRsp removeData(SDSRemoveRq rq, Transaction t) throws EhrException {
      checkStateID(rq);
      return (SDSRemoveRsp) dataStoreHandler().getRemoveDataExec().execBase(rq, t);
   }

   public SDSStoreRsp storeData(SDSStoreRq rq) throws EhrException {
      checkStateID(rq);
      return storeData(rq, null);
   }

   public SDSStoreRsp storeData(SDSStoreRq rq, Transaction t) throws EhrException {
      checkStateID(rq);
      return (SDSStoreRsp) dataStoreHandler().getStoreDataExec().execBase(rq, t);
   }

   public SDSListRsp listArea(SDSListRq rq, Transaction t) throws EhrException {
      checkStateID(rq);
      return (SDSListRsp) dataStoreHandler().getListExec().execBase(rq, t);
   }

   public SDSReadRsp readData(SDSReadRq rq, Transaction t) throws EhrException {
      checkStateID(rq);
      return readData(rq, null, t);
   }

   public SDSReadRsp readData(SDSReadRq rq) throws EhrException {
      checkStateID(rq);
      return readData(rq, null, null);
   }

   /**
    * The retrieve listener and transaction go straight to the read executor, and the shorter
    * overloads show that either may be null.
    */
   public SDSReadRsp readData(SDSReadRq rq, SDSRetrieveListener retListner, Transaction t) throws EhrException {
      checkStateID(rq);
      return (SDSReadRsp) dataStoreHandler().getReadDataExec().execBase(rq, retListner, t);
   }

   public SDSReadRsp readData(SDSReadRq rq, SDSRetrieveListener retListner) throws EhrException {
      checkStateID(rq);
      return readData(rq, retListner, null);
   }

   /**
    * Only an absent state ID is replaced, so a caller-supplied one is kept: a request with a null
    * state ID gets the current session's ID, while one carrying another ID is sent as it is.
    */
   private void checkStateID(TransferObjBase obj) {
      if (obj.getStateID() == null) {
         obj.setStateID(getSession().getSessionId());
      }
   }

   public SDSArea getApplicationArea() throws EhrException {
      return appArea;
   }

   public SDSArea getSessionArea() throws EhrException {
      return sessionArea;
   }

   @Override
   public SDSArea getPrivateApplicationArea(String name) throws EhrException {
      return SDSAreaFac.getPrivateSDSApplicationArea(name, true, true);
   }

   @Override
   public SDSArea getPrivateSessionArea(String name) throws EhrException {
      return SDSAreaFac.getPrivateSDSSessionArea(getSession(), name, true, true);
   }

   /**
    * Unlike the request methods, neither store check fills in the state ID before dispatch.
    */
   @Override
   public void checkSessionStoreForClean(SDSCheckRq rq, Transaction t) throws EhrException {
      dataStoreHandler().getCehckSessionStoreExec().execBase(rq, t);
   }

   @Override
   public void checkApplicationStoreForClean(SDSCheckRq rq, Transaction t) throws EhrException {
      dataStoreHandler().getCehckApplcationStoreExec().execBase(rq, t);
   }

   /**
    * Both cluster-share calls run their executor with a null transaction.
    */
   @Override
   public SDSStoreRsp shareClusterData(SDSStoreRq rq) throws EhrException {
      checkStateID(rq);
      return (SDSStoreRsp) dataStoreHandler().getShareClusterDataExec().execBase(rq, null);
   }

   @Override
   public SDSStoreRsp shareClusterIndex(SDSStoreRq rq) throws EhrException {
      checkStateID(rq);
      return (SDSStoreRsp) dataStoreHandler().getShareClusterIndexExec().execBase(rq, null);
   }

   /**
    * SDSStoreRq takes area, data, file-system behaviour, store ID and overwrite flag in its
    * constructor, so memory behaviour, group behaviour and state ID are copied afterwards with
    * setters.
    */
   @Override
   public SDSStoreRsp storeSessionData(SDSStoreWsRq rq) throws EhrException {
      SDSStoreRq newRq = new SDSStoreRq(getSessionArea(), rq.getStoreData(), //
            rq.getStoreFsBehav(), rq.getStoreID(), rq.isOverwriteIfExists());
      newRq.setStoreMemBehav(rq.getStoreMemBehav());
      newRq.setGroupBehavior(rq.getGroupBehavior());
      newRq.setStateID(rq.getStateID());
      return storeData(newRq, null);
   }

   @Override
   public SDSStoreRsp storeAppData(SDSStoreWsRq rq) throws EhrException {
      SDSStoreRq newRq = new SDSStoreRq(getApplicationArea(), rq.getStoreData(), //
            rq.getStoreFsBehav(), rq.getStoreID(), rq.isOverwriteIfExists());
      newRq.setStoreMemBehav(rq.getStoreMemBehav());
      newRq.setGroupBehavior(rq.getGroupBehavior());
      newRq.setStateID(rq.getStateID());
      return storeData(newRq, null);
   }

   /**
    * The (Transaction) cast picks the readData(rq, Transaction) overload, because a bare null
    * would be ambiguous against readData(rq, SDSRetrieveListener) and not compile. The stored
    * object is cast to byte[], so an entry holding any other type throws ClassCastException.
    */
   @Override
   public SDSReadWsRsp readSessionData(SDSReadWsRq rq) throws EhrException {
      SDSReadRq newRq = new SDSReadRq(getSessionArea(), rq.getStoreID());
      newRq.setStateID(rq.getStateID());
      SDSReadRsp rsp = readData(newRq, (Transaction) null);
      SDSReadWsRsp wRsp = new SDSReadWsRsp((byte[]) rsp.getStoreObj());
      wRsp.setStateID(rsp.getStateID());
      return wRsp;
   }

   /**
    * Same as readSessionData but against the application area; the returned state ID is the one
    * from the read response.
    */
   @Override
   public SDSReadWsRsp readAppData(SDSReadWsRq rq) throws EhrException {
      SDSReadRq newRq = new SDSReadRq(getApplicationArea(), rq.getStoreID());
      newRq.setStateID(rq.getStateID());
      SDSReadRsp rsp = readData(newRq, (Transaction) null);
      SDSReadWsRsp wRsp = new SDSReadWsRsp((byte[]) rsp.getStoreObj());
      wRsp.setStateID(rsp.getStateID());
      return wRsp;
   }

   /**
    * Removal by web service needs only the store ID, and removeData fills the state ID from the
    * session if the caller sent none.
    */
   @Override
   public SDSRemoveRsp removeSessionData(SDSRemoveWsRq rq) throws EhrException {
      SDSRemoveRq remRq = new SDSRemoveRq(getSessionArea(), rq.getStoreID());
      remRq.setStateID(rq.getStateID());
      return removeData(remRq);
   }

   @Override
   public SDSRemoveRsp removeAppData(SDSRemoveWsRq rq) throws EhrException {
      SDSRemoveRq remRq = new SDSRemoveRq(getApplicationArea(), rq.getStoreID());
      remRq.setStateID(rq.getStateID());
      return removeData(remRq);
   }
}
