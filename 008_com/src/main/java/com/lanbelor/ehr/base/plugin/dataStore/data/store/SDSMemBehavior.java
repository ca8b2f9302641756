package com.lanbelor.ehr.base.plugin.dataStore.data.store;

import java.io.Serializable;
import java.util.Arrays;

/**
 * How an object is kept in memory: when it is cleaned up (1 after it is read, 2 with its session, 5
 * with its application) and after how long (timer, null for never).
 */
public class SDSMemBehavior implements Serializable {

   private static final long serialVersionUID = 1L;

   public static final int cleanUpAfterRead = 1;
   public static final int cleanUpSessionDestroy = 2;
   public static final int cleanUpApplicationDestroy = 5;

   private final int[] cleanUpHandling;
   private SDSStoreTimerClean storeTimerClean = null;

   public SDSMemBehavior(int[] cleanUpHandling) {
      this.cleanUpHandling = cleanUpHandling;
   }

   public int[] getCleanUpHandling() {
      return cleanUpHandling;
   }

   public SDSStoreTimerClean getStoreTimerClean() {
      return storeTimerClean;
   }

   public void setStoreTimerClean(SDSStoreTimerClean storeTimerClean) {
      this.storeTimerClean = storeTimerClean;
   }

   public String toString() {
      return getClass().getSimpleName() + " cleanUp=" + Arrays.toString(cleanUpHandling) + ", timer=" + storeTimerClean;
   }
}
