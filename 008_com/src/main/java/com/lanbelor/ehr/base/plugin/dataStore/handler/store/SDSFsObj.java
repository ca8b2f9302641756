/*
 * Points at the object's file and keeps the SDSFsBehavior it was written with, along with the
 * session and application from SDSObjBase that it is cleaned up with; all are fixed at
 * construction.
 */
package com.lanbelor.ehr.base.plugin.dataStore.handler.store;

import com.lanbelor.ehr.base.plugin.dataStore.data.store.SDSFsBehavior;

import java.io.File;

/**
 * The copy of an object on file (.sdso).
 */
public class SDSFsObj extends SDSObjBase {

   private final File fileRef;
   private final SDSFsBehavior fsBehavior;

   public SDSFsObj(File fileRef, SDSFsBehavior fsBehavior, String sessionID, String appName) {
      super(sessionID, appName);
      this.fileRef = fileRef;
      this.fsBehavior = fsBehavior;
   }

   public File getFileRef() { return fileRef; }
   public SDSFsBehavior getFsBehavior() { return fsBehavior; }
}
