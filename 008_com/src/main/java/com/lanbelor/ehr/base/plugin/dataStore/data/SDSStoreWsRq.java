/*
 * Carries a byte array to store through web service access, with its store ID, file and memory
 * behaviors, group behavior and overwrite flag, all fixed at construction. Unlike SDSStoreRq it
 * names no area and extends EhrRequestBase directly, and its single constructor takes both
 * behaviors, so a caller can ask for a file copy, a memory copy or both in one request.
 */
package com.lanbelor.ehr.base.plugin.dataStore.data;

import com.lanbelor.ehr.base.plugin.dataStore.data.store.GroupDistributionBehavior;
import com.lanbelor.ehr.base.plugin.dataStore.data.store.SDSFsBehavior;
import com.lanbelor.ehr.base.plugin.dataStore.data.store.SDSMemBehavior;
import com.lanbelor.ehr.shared.transfer.base.EhrRequestBase;

/**
 * Stores bytes (web service access) in the session's or the application's area.
 */
public class SDSStoreWsRq extends EhrRequestBase {

   private static final long serialVersionUID = 1L;

   /**
    * Holds the array reference passed in; the getter returns that same array.
    */
   private final byte[] storeData;
   private final String storeID;
   private final SDSFsBehavior storeFsBehav;
   private final SDSMemBehavior storeMemBehav;
   private final GroupDistributionBehavior groupBehavior;
   private final boolean overwriteIfExists;

   public SDSStoreWsRq(byte[] storeData, String storeID, SDSFsBehavior storeFsBehav, SDSMemBehavior storeMemBehav,
         GroupDistributionBehavior groupBehavior, boolean overwriteIfExists) {
      this.storeData = storeData;
      this.storeID = storeID;
      this.storeFsBehav = storeFsBehav;
      this.storeMemBehav = storeMemBehav;
      this.groupBehavior = groupBehavior;
      this.overwriteIfExists = overwriteIfExists;
   }

   public byte[] getStoreData() { return storeData; }
   public String getStoreID() { return storeID; }
   public SDSFsBehavior getStoreFsBehav() { return storeFsBehav; }
   public SDSMemBehavior getStoreMemBehav() { return storeMemBehav; }
   public GroupDistributionBehavior getGroupBehavior() { return groupBehavior; }
   public boolean isOverwriteIfExists() { return overwriteIfExists; }
}
