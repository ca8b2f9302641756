package com.melvitro.dto.instance;

import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.DtoHandle;
import com.melvitro.dto.filelocation.FileLocationDto;
import com.melvitro.dto.series.SeriesDto;

import java.sql.ResultSet;

/**
 * Reads instances (table instance) under their series. Field 6: the SOP instance UID. The file
 * locations of the series hang on it first: they hold the instance, so they take its SOP class and
 * transfer syntax.
 */
public class InstanceDtoHandle extends DtoHandle {

	public String getTable() { return "instance"; }
	public String getParentTable() { return "series"; }
	public String getParentColumn() { return "series_fk"; }

	public String column(int field) {
		return field == 6 ? "sop_iuid" : super.column(field);
	}

	public void attach(DtoBase parent, DtoBase dto) {
		InstanceDto inst = (InstanceDto) dto;
		((SeriesDto) parent).getInstances().add(inst);
		for (FileLocationDto fl : ((SeriesDto) parent).getFileLocations())
			fl.addTsx(inst.getSopClassUID(), inst.getTsx());
	}

	public DtoBase read(ResultSet rs) throws Exception {
		InstanceDto d = new InstanceDto();
		d.setPk(rs.getLong("pk"));
		d.setSopInstanceUID(rs.getString("sop_iuid"));
		d.setSopClassUID(rs.getString("sop_cuid"));
		d.setInstanceNumber(rs.getString("inst_no"));
		d.setTsx(rs.getString("tsuid"));
		return d;
	}
}
