package com.lanbelor.xds.dicom.kos.dataobject;

/**
 * An instance a key object refers to: study, series, SOP class and instance, the AE title it is
 * retrieved from and the modality of its series (when the key object names it).
 */
public class LoadableImage {

	private final String studyUID, seriesUID, sopClassUID, sopInstanceUID, retrieveAet, modality;

	public LoadableImage(String studyUID, String seriesUID, String sopClassUID, String sopInstanceUID, String retrieveAet,
			String modality) {
		this.studyUID = studyUID;
		this.seriesUID = seriesUID;
		this.sopClassUID = sopClassUID;
		this.sopInstanceUID = sopInstanceUID;
		this.retrieveAet = retrieveAet;
		this.modality = modality;
	}

	public String getStudyUID() { return studyUID; }
	public String getSeriesUID() { return seriesUID; }
	public String getSopClassUID() { return sopClassUID; }
	public String getSopInstanceUID() { return sopInstanceUID; }
	public String getRetrieveAet() { return retrieveAet; }
	public String getModality() { return modality; }
}
