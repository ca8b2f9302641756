package com.lanbelor.ehr.base.plugin.dataStore.data;

import com.lanbelor.ehr.shared.transfer.base.EhrRequestBase;

/**
 * Cleans the stores: of the destroyed session, of the destroyed application, of what outlived its
 * timer at the time (each null when not asked for).
 */
public class SDSCheckRq extends EhrRequestBase {

   private static final long serialVersionUID = 1L;

   private final String sessionForCheck;
   private final String applicationForCheck;
   private final Long timeForCheck;

   public SDSCheckRq(String sessionForCheck, String applicationForCheck, Long timeForCheck) {
      this.sessionForCheck = sessionForCheck;
      this.applicationForCheck = applicationForCheck;
      this.timeForCheck = timeForCheck;
   }

   public String getSessionForCheck() { return sessionForCheck; }
   public String getApplicationForCheck() { return applicationForCheck; }
   public Long getTimeForCheck() { return timeForCheck; }
}
