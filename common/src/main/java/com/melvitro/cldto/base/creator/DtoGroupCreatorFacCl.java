package com.melvitro.cldto.base.creator;

import com.melvitro.cldto.base.SpiritDto;

import java.util.HashMap;

/**
 * Creates the client data transfer objects of a group by dictionary index; the groups' creators
 * are registered here.
 */
public abstract class DtoGroupCreatorFacCl {

	private static final HashMap<Integer, DtoGroupCreatorFacCl> facs = new HashMap<Integer, DtoGroupCreatorFacCl>();

	public static void registerDtoGroupCreatorFac(DtoGroupCreatorFacCl fac) {
		synchronized (facs) {
			facs.put(fac.getDtoGroupIndex(), fac);
		}
	}

	/** @return a new object of the group and index */
	public static SpiritDto createDto(int groupIndex, int dictIndex) {
		DtoGroupCreatorFacCl fac;
		synchronized (facs) {
			fac = facs.get(groupIndex);
		}
		if (fac == null)
			throw new IllegalStateException("no DtoGroupCreatorFacCl registered for group " + groupIndex);
		return fac.create(dictIndex);
	}

	public abstract int getDtoGroupIndex();

	protected abstract SpiritDto create(int dictIndex);
}
