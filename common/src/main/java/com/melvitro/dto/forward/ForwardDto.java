package com.melvitro.dto.forward;

import com.melvitro.dto.base.DtoBase;

/** An order of the forward queue, run in its forward group. */
public class ForwardDto extends DtoBase {

	private static final long serialVersionUID = 1L;

	private String forwardGroup;

	public String getForwardGroup() { return forwardGroup; }
	public void setForwardGroup(String forwardGroup) { this.forwardGroup = forwardGroup; }

	public String toString() { return "ForwardDto[group=" + forwardGroup + "]"; }
}
