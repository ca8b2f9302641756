package com.lanbelor.ehr.base.plugin.dataStore.data;

import com.lanbelor.ehr.base.plugin.dataStore.data.store.SDSArea;

/**
 * Removes the object of a store ID of an area; one that comes from another member of the cluster
 * is not sent on.
 */
public class SDSRemoveRq extends SDSRqBase {

   private static final long serialVersionUID = 1L;

   private final String storeID;
   private boolean clusterRemove = false;

   public SDSRemoveRq(SDSArea area, String storeID) {
      super(area);
      this.storeID = storeID;
   }

   public String getStoreID() { return storeID; }
   public boolean isCalledFromCluster() { return clusterRemove; }
   public void setClusterRemove(boolean clusterRemove) { this.clusterRemove = clusterRemove; }

   public String toString() {
      return toStringBaseRequest(getClass()) + " storeID= " + storeID + ", area= " + getDataStoreArea();
   }
}
