package com.melvitro.dto.series;

import com.melvitro.dto.filelocation.FileLocationDto;

import java.util.ArrayList;

/** A series: its UID, key and modality, its instances and the locations of its files. */
public class SeriesDto {

	private Long pk;
	private String seriesUID;
	private String modality;
	private final ArrayList<Object> instances = new ArrayList<Object>();
	private final ArrayList<FileLocationDto> fileLocations = new ArrayList<FileLocationDto>();

	public Long getPk() {
		return pk;
	}

	public void setPk(Long pk) {
		this.pk = pk;
	}

	public String getSeriesUID() {
		return seriesUID;
	}

	public void setSeriesUID(String seriesUID) {
		this.seriesUID = seriesUID;
	}

	public String getModality() {
		return modality;
	}

	public void setModality(String modality) {
		this.modality = modality;
	}

	public ArrayList<Object> getInstances() {
		return instances;
	}

	public ArrayList<FileLocationDto> getFileLocations() {
		return fileLocations;
	}

	public void addFileLocation(FileLocationDto fl) {
		fileLocations.add(fl);
	}

	public String toString() {
		return "SeriesDto[pk=" + pk + ", uid=" + seriesUID + ", modality=" + modality + ", instances="
		        + instances.size() + ", fileLocations=" + fileLocations + "]";
	}
}
