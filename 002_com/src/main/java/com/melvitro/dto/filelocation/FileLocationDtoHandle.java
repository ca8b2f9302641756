/*
 * Turns file_location rows into FileLocationDto objects. In a tree fetch, series_fk ties each row
 * to a series pk, and attach adds the row to that SeriesDto.
 */
package com.melvitro.dto.filelocation;

import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.DtoHandle;
import com.melvitro.dto.series.SeriesDto;

import java.sql.ResultSet;

/**
 * Reads the file locations of series (table file_location).
 */
public class FileLocationDtoHandle extends DtoHandle {

	public String getTable() { return "file_location"; }
	public String getParentTable() { return "series"; }
	public String getParentColumn() { return "series_fk"; }

	/**
	 * The parent must be a SeriesDto, or the cast throws.
	 */
	public void attach(DtoBase parent, DtoBase dto) {
		((SeriesDto) parent).addFileLocation((FileLocationDto) dto);
	}

	public DtoBase read(ResultSet rs) throws Exception {
		FileLocationDto d = new FileLocationDto();
		// Columns are read by name, so the query must return all of them; a null series_fk reads
		// as 0.
		d.setPk(rs.getLong("pk"));
		d.setSeriesPk(rs.getLong("series_fk"));
		d.setDtype(rs.getString("dtype"));
		d.setMnt(rs.getString("mnt"));
		d.setPath(rs.getString("path"));
		d.setFlName(rs.getString("fl_name"));
		d.setUrl(rs.getString("url"));
		d.setTouchedDateTime(rs.getTimestamp("touched"));
		return d;
	}
}
