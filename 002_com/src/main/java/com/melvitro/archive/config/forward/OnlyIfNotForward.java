package com.melvitro.archive.config.forward;

/**
 * The condition of a forward: "only" names a forward type that runs instead of this one, ifCalling
 * the calling AE titles (comma separated) the forward is restricted to.
 */
public class OnlyIfNotForward {

	private final String only;
	private final String ifCalling;

	public OnlyIfNotForward(String only, String ifCalling) {
		this.only = only;
		this.ifCalling = ifCalling;
	}

	public String getOnly() { return only; }
	public String getIfCalling() { return ifCalling; }
}
