package com.melvitro.cldtoarchive.shared;

import com.melvitro.cldto.base.shared.DtoGroupInfoFac;
import com.melvitro.cldto.base.shared.DtoInfo;

/**
 * The descriptions of the archive's data transfer objects (group 1), by dictionary index (0-43):
 * among them the patient (0), its demographics (1), the study (4), the series (11), the file
 * location (18), the instance (19) and the study's mandants (43). The archive's database keeps
 * patient, study, series, file location and instance (see DtoCreatorFacArchive).
 */
public class DtoInfoFacArchive extends DtoGroupInfoFac {

	public static final int GROUP_INDEX = 1;

	private static final String[] NAMES = new String[44];
	static {
		NAMES[0] = "Patient";
		NAMES[1] = "DMG";
		NAMES[4] = "Study";
		NAMES[11] = "Series";
		NAMES[18] = "FileLocation";
		NAMES[19] = "Instance";
		NAMES[43] = "StudyMandant";
	}

	private static DtoInfoFacArchive instance = null;

	private DtoInfoFacArchive() {
		super(GROUP_INDEX, infos());
	}

	private static DtoInfo[] infos() {
		DtoInfo[] infos = new DtoInfo[44];
		for (int i = 0; i < infos.length; i++)
			infos[i] = new DtoInfo(NAMES[i] != null ? NAMES[i] : "Dto" + i, new String[0]);
		return infos;
	}

	public static synchronized DtoInfoFacArchive getInstance() {
		if (instance == null)
			instance = new DtoInfoFacArchive();
		return instance;
	}
}
