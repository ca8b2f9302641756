/*
 * Carries one row of an area's listing as a read-only value: the store ID, a creation time,
 * whether the object has a file copy and a memory copy, its group behavior as a plain int, and the
 * cluster entry when there is one.
 */
package com.lanbelor.ehr.base.plugin.dataStore.data;

import com.lanbelor.ehr.base.plugin.dataStore.handler.cluster.SDSClusterEntry;

import java.io.Serializable;

/**
 * An object of an area as listed.
 */
public class SDSListItem implements Serializable {

   private static final long serialVersionUID = 1L;

   private final String storeID;
   private final long creaTime;
   private final boolean fs;
   private final boolean mem;
   private final int groupBehavior;
   private final SDSClusterEntry clusterEntry;

   public SDSListItem(String storeID, long creaTime, boolean fs, boolean mem, int groupBehavior, SDSClusterEntry clusterEntry) {
      this.storeID = storeID;
      this.creaTime = creaTime;
      this.fs = fs;
      this.mem = mem;
      this.groupBehavior = groupBehavior;
      this.clusterEntry = clusterEntry;
   }

   public String getStoreID() { return storeID; }
   public long getCreaTime() { return creaTime; }
   public boolean isFs() { return fs; }
   public boolean isMem() { return mem; }
   public int getGroupBehavior() { return groupBehavior; }
   public SDSClusterEntry getClusterEntry() { return clusterEntry; }

   /**
    * Builds text such as "d1 mem" or "i1 fs", with " at " and the entry appended only when
    * clusterEntry is not null; the cluster test looks for these pieces in a listing.
    */
   public String toString() {
      return storeID + (fs ? " fs" : "") + (mem ? " mem" : "") + (clusterEntry != null ? " at " + clusterEntry : "");
   }
}
