/*
 * Holds an object's in-memory copy with the memory behavior it was stored with.
 */
package com.lanbelor.ehr.base.plugin.dataStore.handler.store;

import com.lanbelor.ehr.base.plugin.dataStore.data.store.SDSMemBehavior;

/**
 * The copy of an object in memory.
 */
public class SDSMemObj extends SDSObjBase {

   /**
    * The only mutable field: it holds the object, an SDSClusterEntry when another member holds it
    * (see SDSRefObj.getClusterEntry), or null when the entry was rebuilt from a file head.
    */
   private Object memRef;
   private final SDSMemBehavior memBehavior;

   public SDSMemObj(Object memRef, SDSMemBehavior memBehavior, String sessionID, String appName) {
      super(sessionID, appName);
      this.memRef = memRef;
      this.memBehavior = memBehavior;
   }

   public Object getMemRef() { return memRef; }
   public void setMemRef(Object memRef) { this.memRef = memRef; }
   public SDSMemBehavior getMemBehavior() { return memBehavior; }
}
