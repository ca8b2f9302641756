package com.lanbelor.xds.dicom.kos.dataobject;

import org.dcm4che.data.Dataset;

/**
 * Where an instance is read: the FLCache holder of its file location, the series folder, its SOP
 * instance UID, and the reader.
 */
public class FlSyncReaderInfo {

	private final String flHolderId, serDir, sopInst;
	private final FlSyncReader reader;

	public FlSyncReaderInfo(String flHolderId, FlSyncReader reader, String serDir, String sopInst) {
		this.flHolderId = flHolderId;
		this.reader = reader;
		this.serDir = serDir;
		this.sopInst = sopInst;
	}

	public String getFlHolderId() { return flHolderId; }
	public String getSerDir() { return serDir; }
	public String getSopInst() { return sopInst; }

	public Dataset read() throws Exception {
		return reader.getDs(this);
	}
}
