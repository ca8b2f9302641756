/*
 * Implements SDSArea with a fixed scope, folder path and name, plus two flags that start false and
 * can be switched on after construction through their setters.
 */
package com.lanbelor.ehr.base.plugin.dataStore.data.store;

/**
 * An area of the data store.
 */
public class SDSAreaBase implements SDSArea {

   private static final long serialVersionUID = 1L;

   private final int scope;
   private final String path;
   private final String name;
   private boolean useAreaLock = false;
   private boolean useLinkedMap = false;

   public SDSAreaBase(int scope, String path, String name) {
      this.scope = scope;
      this.path = path;
      this.name = name;
   }

   public String getAreaName() { return name; }
   public String getAreaPath() { return path; }
   public int getUsedDataStoreScope() { return scope; }
   public boolean useAreaLock() { return useAreaLock; }
   public void setUseAreaLock(boolean useAreaLock) { this.useAreaLock = useAreaLock; }
   public boolean useLinkedMap() { return useLinkedMap; }
   public void setUseLinkedMap(boolean useLinkedMap) { this.useLinkedMap = useLinkedMap; }

   /**
    * Prints all five values, e.g. "SDSArea [name=n, path=p, scope=1, areaLock=false,
    * linkedMap=false]", so areas that differ only in a flag can be told apart.
    */
   public String toString() {
      return "SDSArea [name=" + name + ", path=" + path + ", scope=" + scope + ", areaLock=" + useAreaLock + ", linkedMap=" + useLinkedMap + "]";
   }
}
