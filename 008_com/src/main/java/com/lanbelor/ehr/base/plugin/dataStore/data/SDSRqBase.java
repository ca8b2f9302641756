/*
 * Holds the area each subclass request is addressed to; subclasses pass it through the protected
 * constructor, and with no setter it stays as given.
 */
package com.lanbelor.ehr.base.plugin.dataStore.data;

import com.lanbelor.ehr.base.plugin.dataStore.data.store.SDSArea;
import com.lanbelor.ehr.shared.transfer.base.EhrRequestBase;

/**
 * A request to the data store about an area.
 */
public abstract class SDSRqBase extends EhrRequestBase {

   private static final long serialVersionUID = 1L;

   private SDSArea dataStoreArea = null;

   protected SDSRqBase(SDSArea area) {
      this.dataStoreArea = area;
   }

   public SDSArea getDataStoreArea() {
      return dataStoreArea;
   }
}
