package com.lanbelor.ehr.base.plugin.dataStore.data.store;

import java.io.Serializable;

/**
 * How long an object stays in the store before the timer clean removes it.
 */
public class SDSStoreTimerClean implements Serializable {

   private static final long serialVersionUID = 1L;

   private final int timeInSeconds;

   public SDSStoreTimerClean(int timeInSeconds) {
      this.timeInSeconds = timeInSeconds;
   }

   public int getTimeInSeconds() {
      return timeInSeconds;
   }

   public String toString() {
      return timeInSeconds + " s";
   }
}
