/*
 * Configuration for the data store plugin, registered under the name DataStorePlugin and declaring
 * the storeDir key in the General section.
 */
package com.lanbelor.ehr.base.plugin.dataStore;

import com.lanbelor.ehr.base.config.CfgKeyDefine;
import com.lanbelor.ehr.base.config.EhrConfigBase;
import com.melvitro.archive.log.transaction.Transaction;

public class DataStorePluginCfg extends EhrConfigBase {

   public final static CfgKeyDefine storeDir = new CfgKeyDefine("DataStorePlugin", "General", "storeDir");

   DataStorePluginCfg() {
      
      super("DataStorePlugin");
   }

   @Override
   protected void afterSetLdapCfg(Transaction t) throws Exception {

   }
}
