/*
 * Factory for the EHR group's client objects: it reports DtoInfoFacEHR.GROUP_INDEX and, for
 * dictionary index DICT_PATIENT, creates an empty EhrPatientClientDto; any other index throws
 * IllegalArgumentException.
 */
package com.melvitro.cldtoehr.creator;

import com.melvitro.cldto.base.SpiritDto;
import com.melvitro.cldto.base.creator.DtoGroupCreatorFacCl;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;
import com.melvitro.cldtoehr.shared.DtoInfoFacEHR;

/**
 * Creates the EHR client data transfer objects.
 */
public class DtoCreatorFacClEHR extends DtoGroupCreatorFacCl {

	public int getDtoGroupIndex() {
		return DtoInfoFacEHR.GROUP_INDEX;
	}

	protected SpiritDto create(int dictIndex) {
		if (dictIndex == DtoInfoFacEHR.DICT_PATIENT)
			return new EhrPatientClientDto();
		throw new IllegalArgumentException("no EHR client dto " + dictIndex);
	}
}
