/*
 * Answers a servlet request by decoding a Base64 key from the SDSId parameter and resolving the
 * data store area and store ID it names. It reads that entry through the session's data store
 * plugin and writes its bytes to the response with its content type and, by default, its file
 * name. getKey produces the matching key from an area and store ID, so links built with it can be
 * resolved here. A wrong action, a missing or malformed key, an unknown scope, an absent entry or
 * a wrong stored type each end in an EhrException.
 */
package com.lanbelor.ehr.base.plugin.dataStore;

import com.lanbelor.ehr.base.loader.LoaderData;
import com.lanbelor.ehr.base.plugin.EhrBasePluginServletExecuter;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSReadRq;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSReadRsp;
import com.lanbelor.ehr.base.plugin.dataStore.data.SDSServletExecStoreObjBase;
import com.lanbelor.ehr.base.plugin.dataStore.data.store.SDSArea;
import com.lanbelor.ehr.base.plugin.dataStore.data.store.SDSAreaFac;
import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.lanbelor.ehr.shared.exception.EhrException;
import com.lanbelor.ehr.shared.exception.EhrExceptionCode;
import com.lanbelor.generalpurpose.utils.base64.Base64Util;
import com.melvitro.archive.log.transaction.Transaction;

public class DataStoreServletExecuter implements EhrBasePluginServletExecuter {
   public static final String ACTION_SDS_Load = "SDSLoad";
   public static final String ACTION_SDS_ID = "SDSId";
   public static final String ACTION_SDS_FILE = "SDSFile";

   @Override
   public void executeServletRequest(LoaderData ld, EhrSessionBase session, Transaction t) throws Exception {

      // Only the SDSLoad action is served; any other value is logged to the transaction and
      // rejected.
      String action = ld.getParameter("Act");
      if (!action.equals(ACTION_SDS_Load)) {
         t.addError("DataStoreServletExecuter.executeServletRequest: found ACTION= " + action + //
               "expected ACTION= " + ACTION_SDS_Load);
         throw new EhrException(EhrExceptionCode.PLUGIN_SERVEXEC, "DataStoreServletExecuter ACTION_MISSMATCH");
      }
      String key = ld.getParameter(ACTION_SDS_ID);

      if (key == null) {
         throw new EhrException(EhrExceptionCode.PLUGIN_SERVEXEC, "DataStoreServletExecuter ACTION_SDS_ID == NULL");
      }

      //remove the file name from the URL (if any)
      int dotIndex = key.lastIndexOf(".");
      // A key sent as an encoded value followed by .pdf keeps only the part before the last dot;
      // standard Base64 output has no dots, so the encoded key itself is not cut.
      if (dotIndex > -1) {
         key = key.substring(0, dotIndex);
      }
      key = Base64Util.decodeB64(key);

      if (t.getLog().shouldLogFinest()) {
         t.addFinest("DataStoreServletExecuter executeServletRequest found decoded key :" + key);
      }

      // key layout: scope,areaName,areaPath,storeID
      String[] values = key.split(",");

      // Exactly four comma-separated values are required, so a store ID or area name containing a
      // comma is rejected. String.split also drops trailing empty strings, so a key ending in an
      // empty store ID yields three values and fails here too.
      if (values.length != 4) {
         throw new EhrException(EhrExceptionCode.PLUGIN_SERVEXEC, "DataStoreServletExecuter keyValues.length != 4, key :" + key);
      }

      SDSArea area = null;
      // Scopes 0 and 1 both pass values[2] (the path) before values[1] (the name) to the factory;
      // any other scope leaves area null and reaches the exception at the end.
      if ("0".equals(values[0])) {
         area = SDSAreaFac.getSDSArea(0, values[2], values[1], true, true);
      }
      if ("1".equals(values[0])) {
         area = SDSAreaFac.getSDSArea(1, values[2], values[1], true, true);
      }
      if (area != null) {
         String id = values[3];
         if (t.getLog().shouldLogFinest()) {
            t.addFinest("DataStoreServletExecuter executeServletRequest try to laodData with id :" + id + ", from " + area);
         }
         SDSReadRq rq = new SDSReadRq(area, id);
         SDSReadRsp rsp = ((DataStoreEhrBasePlugin) session.getPluginAccess(DataStorePluginCreator.PLUGIN_NAME)).readData(rq, null, t);
         if ((rsp != null) && (rsp.getStoreObj() != null)) {
            if (!(rsp.getStoreObj() instanceof SDSServletExecStoreObjBase)) {
               throw new EhrException(EhrExceptionCode.PLUGIN_SERVEXEC, "DataStoreServletExecuter executeServletRequest " + //
                     "SDSReadRsp.getStoreObj NOT instanceof SDSServletExecStoreObjBase :" + rsp.getStoreObj());
            }
            SDSServletExecStoreObjBase obj = (SDSServletExecStoreObjBase) rsp.getStoreObj();
            ld.onSetContentType(obj.getContentType());
            // The file name is set when SDSFile is absent, empty or "true" in any case; any other
            // value, such as "false", sends only the content type and data.
            if ((ld.getParameter(ACTION_SDS_FILE) == null) ||//
                  ld.getParameter(ACTION_SDS_FILE).equals("") ||//
                  (ld.getParameter(ACTION_SDS_FILE).equalsIgnoreCase("true"))) {
               ld.onSetFileName(obj.getFilename());
            }
            ld.getOutStream().write(obj.getData());
            return;
         }
         throw new EhrException(EhrExceptionCode.PLUGIN_SERVEXEC, "DataStoreServletExecuter executeServletRequest SDSObj not found :" + rq);
      }

      throw new EhrException(EhrExceptionCode.PLUGIN_SERVEXEC, "DataStoreServletExecuter unsupported SDSAreaScope" + values[0]);
   }

   /**
    * Builds scope,areaName,areaPath,storeID and Base64-encodes it. For example, scope 1, name A,
    * path p and store ID 42 give the text 1,A,p,42 before encoding, which executeServletRequest
    * splits back into the same four values.
    */
   public static String getKey(SDSArea area, String storeID) throws Exception {
      String key = area.getUsedDataStoreScope() + "," + area.getAreaName() + "," + area.getAreaPath() + "," + storeID;
      return Base64Util.encodeB64(key);
   }
}
