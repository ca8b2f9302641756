package com.lanbelor.ehr.base.plugin.dataStore.handler.store;

/**
 * A stored copy of an object, and the session and application it is cleaned up with (null when
 * not).
 */
public abstract class SDSObjBase {

   private final String sessionID;
   private final String appName;

   protected SDSObjBase(String sessionID, String appName) {
      this.sessionID = sessionID;
      this.appName = appName;
   }

   public String getSessionID() {
      return sessionID;
   }

   public String getAppName() {
      return appName;
   }
}
