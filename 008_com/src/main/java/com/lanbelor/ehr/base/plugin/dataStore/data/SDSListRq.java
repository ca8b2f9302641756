package com.lanbelor.ehr.base.plugin.dataStore.data;

import com.lanbelor.ehr.base.plugin.dataStore.data.store.SDSArea;

/**
 * Lists the objects of an area whose store IDs match the regular expression (all when it is null).
 */
public class SDSListRq extends SDSRqBase {

   private static final long serialVersionUID = 1L;

   private final String regExFilter;

   public SDSListRq(SDSArea area, String regExFilter) {
      super(area);
      this.regExFilter = regExFilter;
   }

   public String getRegExFilter() {
      return regExFilter;
   }
}
