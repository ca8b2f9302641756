package com.lanbelor.xds.dicom.kos.dataobject;

/**
 * A key object to create: what it says and the instances it selects.
 */
public class KeyObjectCreationData {

	private final KeyObjectInformation information;
	private final SelectedDataset[] datasets;

	public KeyObjectCreationData(KeyObjectInformation information, SelectedDataset[] datasets) {
		this.information = information;
		this.datasets = datasets;
	}

	public KeyObjectInformation getInformation() { return information; }
	public SelectedDataset[] getDatasets() { return datasets; }
}
