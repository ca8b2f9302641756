package com.lanbelor.ehr.base.plugin.dataStore.data.store;

/**
 * How an object is kept on file: clean-up as in memory, and how it is written (30 bytes, 31 a
 * stream, else the serializer of ObjSerializer).
 */
public class SDSFsBehavior extends SDSMemBehavior {

   private static final long serialVersionUID = 1L;

   private int objSerializer = 0;

   public SDSFsBehavior(int[] cleanUpHandling) {
      super(cleanUpHandling);
   }

   public int getObjSerializer() {
      return objSerializer;
   }

   public void setObjSerializer(int objSerializer) {
      this.objSerializer = objSerializer;
   }

   public String toString() {
      return super.toString() + ", serializer=" + objSerializer;
   }
}
