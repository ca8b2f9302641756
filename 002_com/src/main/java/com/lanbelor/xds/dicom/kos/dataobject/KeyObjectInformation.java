package com.lanbelor.xds.dicom.kos.dataobject;

/**
 * What a key object says of its selection: the document title, the manufacturer that makes it and
 * the key object description.
 */
public class KeyObjectInformation {

	private final DicomCodeDefinition title;
	private final String manufacturer, description;

	public KeyObjectInformation(DicomCodeDefinition title, String manufacturer, String description) {
		this.title = title;
		this.manufacturer = manufacturer;
		this.description = description;
	}

	public DicomCodeDefinition getTitle() { return title; }
	public String getManufacturer() { return manufacturer; }
	public String getDescription() { return description; }
}
