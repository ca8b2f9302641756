package com.lanbelor.xds.dicom.kos.dataobject;

import org.dcm4che.data.Dataset;

/**
 * Reads the instances a key object references from where the archive keeps them while it stores.
 */
public interface FlSyncReader {

	Dataset getDs(FlSyncReaderInfo info) throws Exception;

	/** An instance handed to the reader instead of read by it. */
	void addInstance(Dataset ds);
}
