package com.melvitro.notification.archive.store;

import com.melvitro.dto.study.StudyDto;

import java.util.Hashtable;

/**
 * A study stored by a store association, with its series.
 */
public class StoreStudyInfo {

	private final StudyDto study;
	private final Hashtable mapSerInfo = new Hashtable();

	public StoreStudyInfo(StudyDto study) {
		this.study = study;
	}

	public String getInfo() { return study.toString(); }
	/** @return the StoreSeriesInfos by series UID */
	public Hashtable getMapSerInfo() { return mapSerInfo; }
}
