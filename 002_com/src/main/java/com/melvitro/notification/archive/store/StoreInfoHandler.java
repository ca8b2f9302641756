package com.melvitro.notification.archive.store;

import com.melvitro.dto.instance.InstanceDto;
import com.melvitro.dto.patient.PatientDto;
import com.melvitro.dto.series.SeriesDto;
import com.melvitro.dto.study.StudyDto;

import java.util.Hashtable;

/**
 * What one store association has stored: its studies by study UID, each with its series.
 */
public class StoreInfoHandler {

	private final String id;
	private final StringBuilder info = new StringBuilder();
	private final Hashtable mapStyInfo = new Hashtable();

	public StoreInfoHandler(String id) {
		this.id = id;
	}

	/** Adds the patient's studies and series; series are given the folder their files end up in. */
	public void addPatient(PatientDto pat) {
		info.append(info.length() == 0 ? "" : ", ").append(pat.getPatID()).append(" ").append(pat.getDicomName());
		for (StudyDto sty : pat.getStudies()) {
			StoreStudyInfo styInfo = (StoreStudyInfo) mapStyInfo.get(sty.getStudyUID());
			if (styInfo == null)
				mapStyInfo.put(sty.getStudyUID(), styInfo = new StoreStudyInfo(sty));
			for (SeriesDto ser : sty.getSeries()) {
				StoreSeriesInfo serInfo = (StoreSeriesInfo) styInfo.getMapSerInfo().get(ser.getSeriesUID());
				if (serInfo == null)
					styInfo.getMapSerInfo().put(ser.getSeriesUID(), new StoreSeriesInfo(ser));
				else
					for (InstanceDto inst : ser.getInstances())
						serInfo.getListInst().add(inst.getSopInstanceUID());
			}
		}
	}

	public String getId() { return id; }
	/** @return the patients stored */
	public String getInfo() { return info.toString(); }
	/** @return the StoreStudyInfos by study UID */
	public Hashtable getMapStyInfo() { return mapStyInfo; }
}
