/*
 * Carries the result of listing a data store area: the area that was listed and the items found in
 * it. These sit on top of the common response fields, which toString prints first.
 */
package com.lanbelor.ehr.base.plugin.dataStore.data;

import com.lanbelor.ehr.base.plugin.dataStore.data.store.SDSArea;
import com.lanbelor.ehr.shared.transfer.base.EhrResponseBase;

import java.util.ArrayList;

public class SDSListRsp extends EhrResponseBase {
   private static final long serialVersionUID = -5487580305089354443L;
   /**
    * Starts as an empty list, so a response made with the no-argument constructor never has a null
    * list; the other constructor and setItmes replace it with the caller's own list object.
    */
   private ArrayList<SDSListItem> itmes = new ArrayList<SDSListItem>();
   private SDSArea area = null;

   public SDSListRsp() {
   }

   public SDSListRsp(SDSArea area, ArrayList<SDSListItem> itmes) {
      this.area = area;
      this.itmes = itmes;
   }

   @Override
   public String toString() {
      StringBuffer sb = super.toStringBaseResponse(this.getClass());
      sb.append("area= " + area);
      sb.append("itmes= " + itmes);

      sb.append("\n");
      return (sb.toString());
   }

   public SDSArea getArea() {
      return (area);
   }

   public void setArea(SDSArea area) {
      this.area = area;
   }

   public ArrayList<SDSListItem> getItmes() {
      return (itmes);
   }

   public void setItmes(ArrayList<SDSListItem> itmes) {
      this.itmes = itmes;
   }
}
