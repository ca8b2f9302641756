/*
 * Maps series rows to SeriesDto and links each one to its study through study_fk. attach appends
 * the series to the study's list, so the parent must be a StudyDto.
 */
package com.melvitro.dto.series;

import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.DtoHandle;
import com.melvitro.dto.study.StudyDto;

import java.sql.ResultSet;

/**
 * Reads series (table series) under their study. Field 4: the series instance UID.
 */
public class SeriesDtoHandle extends DtoHandle {

	public String getTable() { return "series"; }
	public String getParentTable() { return "study"; }
	public String getParentColumn() { return "study_fk"; }

	public String column(int field) {
		return field == 4 ? "series_iuid" : super.column(field);
	}

	/**
	 * Casts both arguments; any other parent or child type fails with a ClassCastException.
	 */
	public void attach(DtoBase parent, DtoBase dto) {
		((StudyDto) parent).getSeries().add((SeriesDto) dto);
	}

	public DtoBase read(ResultSet rs) throws Exception {
		SeriesDto d = new SeriesDto();
		d.setPk(rs.getLong("pk"));
		d.setSeriesUID(rs.getString("series_iuid"));
		d.setModality(rs.getString("modality"));
		return d;
	}
}
