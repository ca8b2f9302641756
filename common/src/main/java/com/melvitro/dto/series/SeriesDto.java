package com.melvitro.dto.series;

import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.FLTsxInstanceList;
import com.melvitro.dto.base.FLTsxInstanceListItem;
import com.melvitro.dto.filelocation.FileLocationDto;
import com.melvitro.dto.instance.InstanceDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** A series: its UID, key and modality, its instances and the locations of its files. */
public class SeriesDto extends DtoBase {

	private static final long serialVersionUID = 1L;

	private Long pk;
	private String seriesUID;
	private String modality;
	private final ArrayList<InstanceDto> instances = new ArrayList<InstanceDto>();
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

	public ArrayList<InstanceDto> getInstances() {
		return instances;
	}

	public ArrayList<FileLocationDto> getFileLocations() {
		return fileLocations;
	}

	public void addFileLocation(FileLocationDto fl) {
		fileLocations.add(fl);
	}

	/**
	 * @param tsxOrder the transfer syntaxes that may be sent, in order of preference
	 * @param preferedDecompressTsx the syntax a compressed file would be sent in once decompressed
	 * @param allowLossyDecompress whether lossy compressed files may be decompressed
	 * @return by SOP instance UID, the file locations of the series holding the instance in a
	 *         syntax of tsxOrder: those of the instance's own location list, each with its syntax
	 *         there, or all of them in the instance's syntax when its list is empty; an instance
	 *         held in none of them has no entry
	 */
	public HashMap getFLTsxInstanceMap(ArrayList tsxOrder, String preferedDecompressTsx, boolean allowLossyDecompress) {
		HashMap<String, FLTsxInstanceList> map = new HashMap<String, FLTsxInstanceList>();
		for (Object o : instances) {
			InstanceDto inst = (InstanceDto) o;
			FLTsxInstanceList list = new FLTsxInstanceList();
			for (FileLocationDto fl : fileLocations) {
				String[] held = inst.getFlList().get(fl.getFlName());
				String tsx = held != null ? held[1] : inst.getFlList().isEmpty() ? inst.getTsx() : null;
				if (tsx != null && tsxOrder.contains(tsx))
					list.addLocation(new FLTsxInstanceListItem(fl, tsx));
			}
			if (!list.getLocationList().isEmpty())
				map.put(inst.getSopInstanceUID(), list);
		}
		return map;
	}

	protected List<?> childs() {
		return instances;
	}

	public String toString() {
		return "SeriesDto[pk=" + pk + ", uid=" + seriesUID + ", modality=" + modality + ", instances="
		        + instances.size() + ", fileLocations=" + fileLocations + "]";
	}
}
