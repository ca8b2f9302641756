/*
 * Carries data read from a data store as raw bytes, alongside the common response fields.
 */
package com.lanbelor.ehr.base.plugin.dataStore.data;

import com.lanbelor.ehr.shared.transfer.base.EhrResponseBase;

public class SDSReadWsRsp extends EhrResponseBase {
   private static final long serialVersionUID = -5487580305089354443L;
   private byte[] storeObj = null;

   public SDSReadWsRsp() {
   }

   public SDSReadWsRsp(byte[] eventData) {
      this.storeObj = eventData;
   }

   @Override
   public String toString() {
      StringBuffer sb = super.toStringBaseResponse(this.getClass());
      sb.append("storeData= " + this.storeObj);
      sb.append("\n");
      return (sb.toString());
   }

   /**
    * Returns the held array itself, so any change the caller makes through it shows up in this
    * response.
    */
   public byte[] getStoreObj() {
      return storeObj;
   }

   public void setStoreObj(byte[] storeObj) {
      this.storeObj = storeObj;
   }
}
