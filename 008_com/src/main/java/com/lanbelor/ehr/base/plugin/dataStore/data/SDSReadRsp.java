/*
 * Carries the object read back from a data store, which may be of any type, alongside the common
 * response fields.
 */
package com.lanbelor.ehr.base.plugin.dataStore.data;

import com.lanbelor.ehr.shared.transfer.base.EhrResponseBase;

public class SDSReadRsp extends EhrResponseBase {
   private static final long serialVersionUID = -5487580305089354443L;
   private Object storeObj = null;

   public SDSReadRsp() {
   }

   public SDSReadRsp(Object eventData) {
      this.storeObj = eventData;
   }

   @Override
   public String toString() {
      StringBuffer sb = super.toStringBaseResponse(this.getClass());
      // String concatenation prints a null object as null, so toString also works before any
      // object has been set.
      sb.append("storeData= " + this.storeObj);
      sb.append("\n");
      return (sb.toString());
   }

   public Object getStoreObj() {
      return storeObj;
   }

   public void setStoreObj(Object storeObj) {
      this.storeObj = storeObj;
   }
}
