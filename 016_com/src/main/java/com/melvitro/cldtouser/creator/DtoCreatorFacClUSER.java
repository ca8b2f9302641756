package com.melvitro.cldtouser.creator;

import com.melvitro.cldto.base.SpiritDto;
import com.melvitro.cldto.base.creator.DtoGroupCreatorFacCl;

/**
 * Creates the user client data transfer objects (group 4); the EHR base creates none of them.
 */
public class DtoCreatorFacClUSER extends DtoGroupCreatorFacCl {

	public int getDtoGroupIndex() {
		return 4;
	}

	protected SpiritDto create(int dictIndex) {
		throw new IllegalArgumentException("no user client dto " + dictIndex);
	}
}
