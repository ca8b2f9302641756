/*
 * Builds SDSArea descriptors that place data store areas either under an application folder or
 * under a per-session folder. The folders are named after the running application and, for session
 * areas, the session ID. The shared areas pass scope 0 for application and 1 for session, and they
 * leave the lock and linked-map flags at the SDSAreaBase defaults. The private variants nest an
 * ext_ subfolder, add a suffix to the name, and set both flags. getSDSArea takes every value from
 * the caller.
 */
package com.lanbelor.ehr.base.plugin.dataStore.data.store;

import com.lanbelor.ehr.base.session.EhrApplication;
import com.lanbelor.ehr.base.session.EhrSessionBase;

import java.io.File;

public class SDSAreaFac {
   public static SDSArea getSDSApplicationArea() {
      return (new SDSAreaBase(0, "appStores" + File.separatorChar + EhrApplication.getInstance().getApplicationName(), "AppStore_" + EhrApplication.getInstance().getApplicationName()));
   }

   public static SDSArea getSDSSessionArea(EhrSessionBase session) {
      return (new SDSAreaBase(1, "sessionStores" + File.separatorChar + "App_" + EhrApplication.getInstance().getApplicationName() + File.separatorChar + "SessionStore_" + session.getSessionId(), "SessionStore_" + session.getSessionId()));
   }

   public static SDSArea getPrivateSDSApplicationArea(String name, boolean useAreaLock, boolean useLinkedMap) {
      // For application demo and name cache, on a system that uses slash separators, this gives
      // the path appStores/demo/ext_cache and the name AppStore_demo_cache.
      SDSAreaBase area = new SDSAreaBase(0, "appStores" + File.separatorChar + EhrApplication.getInstance().getApplicationName() + File.separatorChar + "ext_" + name, "AppStore_" + EhrApplication.getInstance().getApplicationName() + "_" + name);
      area.setUseAreaLock(useAreaLock);
      area.setUseLinkedMap(useLinkedMap);
      return (area);
   }

   public static SDSArea getPrivateSDSSessionArea(EhrSessionBase session, String name, boolean useAreaLock, boolean useLinkedMap) {
      SDSAreaBase area = new SDSAreaBase(1, "sessionStores" + File.separatorChar + "App_" + EhrApplication.getInstance().getApplicationName() + File.separatorChar + "SessionStore_" + session.getSessionId() + File.separatorChar + "ext_" + name, "SessionStore_" + session.getSessionId() + "_" + name);
      area.setUseAreaLock(useAreaLock);
      area.setUseLinkedMap(useLinkedMap);
      return (area);
   }

   public static SDSArea getSDSArea(int scope, String path, String name, boolean useAreaLock, boolean useLinkedMap) {
      SDSAreaBase area = new SDSAreaBase(scope, path, name);
      area.setUseAreaLock(useAreaLock);
      area.setUseLinkedMap(useLinkedMap);
      return (area);
   }
}
