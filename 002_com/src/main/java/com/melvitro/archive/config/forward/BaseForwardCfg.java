package com.melvitro.archive.config.forward;

/**
 * The configuration a forward group runs its orders with: its name.
 */
public class BaseForwardCfg {

	private final String groupName;

	public BaseForwardCfg(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupName() { return groupName; }
}
