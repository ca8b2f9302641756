package com.lanbelor.ehr.base.plugin.dataStore.data.store;

import java.io.Serializable;

/**
 * An area of the data store: its name, its folder below the store's folder, its scope (0
 * application, 1 session), whether its folder is locked for this process, and whether it keeps
 * the order of its objects.
 */
public interface SDSArea extends Serializable {

   String getAreaName();

   String getAreaPath();

   int getUsedDataStoreScope();

   boolean useAreaLock();

   boolean useLinkedMap();
}
