package com.lanbelor.xds.dicom.kos.dataobject;

/**
 * An instance selected for a key object: its frame (-1 the whole instance), the AE title and
 * retrieve location UID it is retrieved from, and where it is read.
 */
public class SelectedDataset {

	private final int frame;
	private final String retrieveAet, retrieveLocationUid;
	private final FlSyncReaderInfo readerInfo;

	public SelectedDataset(int frame, String retrieveAet, String retrieveLocationUid, FlSyncReaderInfo readerInfo) {
		this.frame = frame;
		this.retrieveAet = retrieveAet;
		this.retrieveLocationUid = retrieveLocationUid;
		this.readerInfo = readerInfo;
	}

	public int getFrame() { return frame; }
	public String getRetrieveAet() { return retrieveAet; }
	public String getRetrieveLocationUid() { return retrieveLocationUid; }
	public FlSyncReaderInfo getReaderInfo() { return readerInfo; }
}
