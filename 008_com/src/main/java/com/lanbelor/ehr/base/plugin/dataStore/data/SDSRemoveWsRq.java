package com.lanbelor.ehr.base.plugin.dataStore.data;

import com.lanbelor.ehr.shared.transfer.base.EhrRequestBase;

/**
 * Removes the bytes of a store ID (web service access) of the session's or the application's area.
 */
public class SDSRemoveWsRq extends EhrRequestBase {

   private static final long serialVersionUID = 1L;

   private final String storeID;

   public SDSRemoveWsRq(String storeID) {
      this.storeID = storeID;
   }

   public String getStoreID() {
      return storeID;
   }
}
