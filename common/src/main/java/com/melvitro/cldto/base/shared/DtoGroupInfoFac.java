package com.melvitro.cldto.base.shared;

import java.util.HashMap;

/**
 * The descriptions of a group of client data transfer objects, by dictionary index. Each group
 * registers itself under its group index when it is created.
 */
public class DtoGroupInfoFac {

	private static final HashMap<Integer, DtoGroupInfoFac> facs = new HashMap<Integer, DtoGroupInfoFac>();

	private final DtoInfo[] infos;

	protected DtoGroupInfoFac(int groupIndex, DtoInfo[] infos) {
		this.infos = infos;
		for (int i = 0; i < infos.length; i++)
			infos[i].setDtoDictIndex(i);
		synchronized (facs) {
			facs.put(groupIndex, this);
		}
	}

	/** @return the group's descriptions; throws when the group is not registered */
	public static DtoGroupInfoFac getInfoFac(int groupIndex) {
		synchronized (facs) {
			DtoGroupInfoFac fac = facs.get(groupIndex);
			if (fac == null)
				throw new IllegalStateException("no DtoGroupInfoFac registered for group " + groupIndex);
			return fac;
		}
	}

	public DtoInfo getDtoInfo(int dictIndex) {
		return infos[dictIndex];
	}
}
