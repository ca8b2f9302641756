/*
 * Names one object to read: the area comes from SDSRqBase and the store ID is held here, fixed at
 * construction.
 */
package com.lanbelor.ehr.base.plugin.dataStore.data;

import com.lanbelor.ehr.base.plugin.dataStore.data.store.SDSArea;

/**
 * Reads the object of a store ID of an area.
 */
public class SDSReadRq extends SDSRqBase {

   private static final long serialVersionUID = 1L;

   private final String storeID;

   public SDSReadRq(SDSArea area, String storeID) {
      super(area);
      this.storeID = storeID;
   }

   public String getStoreID() {
      return storeID;
   }

   /**
    * Appends the store ID and the area to the base request's text.
    */
   public String toString() {
      return toStringBaseRequest(getClass()) + " storeID= " + storeID + ", area= " + getDataStoreArea();
   }
}
