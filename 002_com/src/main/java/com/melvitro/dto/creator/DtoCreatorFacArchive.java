package com.melvitro.dto.creator;

import com.melvitro.cfg.DataSourceCfgs;
import com.melvitro.dto.base.DtoHandle;
import com.melvitro.dto.filelocation.FileLocationDtoHandle;
import com.melvitro.dto.instance.InstanceDtoHandle;
import com.melvitro.dto.patient.PatientDtoHandle;
import com.melvitro.dto.series.SeriesDtoHandle;
import com.melvitro.dto.study.StudyDtoHandle;

import java.util.Vector;

/**
 * The DTO group of the archive (patients, studies, series, instances, file locations) and the
 * data source it is kept in.
 */
public class DtoCreatorFacArchive {

	public String getGroupName() { return "archive"; }

	public String getDataSourceName() { return DataSourceCfgs.ARCHIVE; }

	/** @return the creator of the DTOs of the dictionary index (DtoInfoFacArchive) */
	public DtoCreator getDtoCreator(int dtoDictIndex) {
		switch (dtoDictIndex) {
		case 0: return new DtoCreator(new PatientDtoHandle());
		case 4: return new DtoCreator(new StudyDtoHandle());
		case 11: return new DtoCreator(new SeriesDtoHandle());
		case 18: return new DtoCreator(new FileLocationDtoHandle());
		case 19: return new DtoCreator(new InstanceDtoHandle());
		default: return new DtoCreator(null);
		}
	}

	/** @return the handles of the tables the database keeps */
	public Vector getAllNotNullHandles() {
		Vector v = new Vector();
		for (int i = 0; i < 44; i++)
			if (getDtoCreator(i).getDtoHandle() != null)
				v.add(getDtoCreator(i).getDtoHandle());
		return v;
	}

	/** The DTOs of one dictionary index: their handle, null where the database keeps no table. */
	public static class DtoCreator {
		private final DtoHandle handle;

		DtoCreator(DtoHandle handle) { this.handle = handle; }

		public DtoHandle getDtoHandle() { return handle; }
	}
}
