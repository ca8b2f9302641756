/*
 * Reports whether a data store removal took place, alongside the common response fields.
 */
package com.lanbelor.ehr.base.plugin.dataStore.data;

import com.lanbelor.ehr.shared.transfer.base.EhrResponseBase;

public class SDSRemoveRsp extends EhrResponseBase {
   private static final long serialVersionUID = -5487580305089354443L;
   /**
    * Stays false unless set through the one-argument constructor or setRemoved, so a response made
    * with the no-argument constructor reports that nothing was removed.
    */
   private boolean removed = false;

   public SDSRemoveRsp() {
   }

   public SDSRemoveRsp(boolean removed) {
      this.removed = removed;
   }

   @Override
   public String toString() {
      StringBuffer sb = super.toStringBaseResponse(this.getClass());
      sb.append("removed= " + this.removed);

      sb.append("\n");
      return (sb.toString());
   }

   public boolean isRemoved() {
      return removed;
   }

   public void setRemoved(boolean removed) {
      this.removed = removed;
   }
}
