package com.melvitro.forward.ordermanag;

import com.melvitro.dto.base.DtoBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Forward orders of one forward type queued together for the DB flusher.
 */
public class ForwardHandle extends DtoBase {

	private static final long serialVersionUID = 1L;

	private final ArrayList list;
	private final String forwardType;

	/** @param list ForwardDtos */
	public ForwardHandle(ArrayList list, String forwardType) {
		this.list = list;
		this.forwardType = forwardType;
	}

	/** @return the ForwardDtos */
	public ArrayList getList() { return list; }
	public String getForwardType() { return forwardType; }

	protected List<?> childs() { return list; }
}
