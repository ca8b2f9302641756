package com.lanbelor.ehr.base.plugin.dataStore.data.store;

import java.io.InputStream;

/**
 * Gets a read object: the stream of its file (bytes or stream written), or the object.
 */
public interface SDSRetrieveListener {

   void readData(InputStream in, Object obj) throws Exception;
}
