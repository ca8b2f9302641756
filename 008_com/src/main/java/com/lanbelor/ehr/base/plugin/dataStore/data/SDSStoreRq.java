/*
 * Describes one store call: the object, the area from SDSRqBase, an optional store ID, and how the
 * object is kept and shared. The file constructor sets the file behavior and the overwrite flag;
 * the memory constructor sets the memory behavior and leaves overwrite false. Setters let a caller
 * add a memory behavior to a file request, fill in the store ID, replace the data or attach a
 * group behavior before the request is handed on.
 */
package com.lanbelor.ehr.base.plugin.dataStore.data;

import com.lanbelor.ehr.base.plugin.dataStore.data.store.GroupDistributionBehavior;
import com.lanbelor.ehr.base.plugin.dataStore.data.store.SDSArea;
import com.lanbelor.ehr.base.plugin.dataStore.data.store.SDSFsBehavior;
import com.lanbelor.ehr.base.plugin.dataStore.data.store.SDSMemBehavior;

/**
 * Stores an object in an area: on file (SDSFsBehavior) and/or in memory (SDSMemBehavior), under
 * its store ID (one is made when it is null).
 */
public class SDSStoreRq extends SDSRqBase {

   private static final long serialVersionUID = 1L;

   private Object storeData = null;
   private String storeID = null;
   private SDSFsBehavior storeFsBehav = null;
   private SDSMemBehavior storeMemBehav = null;
   private GroupDistributionBehavior groupBehavior = null;
   /**
    * Only the file constructor sets this; there is no setter.
    */
   private boolean overwriteIfExists = false;

   public SDSStoreRq(SDSArea area, Object data, SDSFsBehavior fsBehav, String storeID, boolean overwriteIfExists) {
      super(area);
      this.storeData = data;
      this.storeFsBehav = fsBehav;
      this.storeID = storeID;
      this.overwriteIfExists = overwriteIfExists;
   }

   /**
    * Carries no file behavior, and none can be added later, since storeFsBehav has no setter.
    */
   public SDSStoreRq(SDSArea area, Object data, SDSMemBehavior memBehav, String storeID) {
      super(area);
      this.storeData = data;
      this.storeMemBehav = memBehav;
      this.storeID = storeID;
   }

   public String getStoreID() { return storeID; }
   public void setStoreID(String storeID) { this.storeID = storeID; }
   public Object getStoreData() { return storeData; }
   public void setStoreData(Object storeData) { this.storeData = storeData; }
   public SDSFsBehavior getStoreFsBehav() { return storeFsBehav; }
   public SDSMemBehavior getStoreMemBehav() { return storeMemBehav; }
   public void setStoreMemBehav(SDSMemBehavior storeMemBehav) { this.storeMemBehav = storeMemBehav; }
   public GroupDistributionBehavior getGroupBehavior() { return groupBehavior; }
   public void setGroupBehavior(GroupDistributionBehavior groupBehavior) { this.groupBehavior = groupBehavior; }
   public boolean isOverwriteIfExists() { return overwriteIfExists; }

   /**
    * Shows both behaviors and the group behavior; each unset one prints as "null".
    */
   public String toString() {
      return toStringBaseRequest(getClass()) + " storeID= " + storeID + ", area= " + getDataStoreArea() + ", fs= " + storeFsBehav + ", mem= " + storeMemBehav + ", " + groupBehavior;
   }
}
