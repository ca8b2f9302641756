package com.lanbelor.license;

/**
 * Stand-in for the licence server's answer to a licence check.
 */
public enum ValidationStatus {
	VALID(true), EXPIRING(true), TIME_RUNNING_OUT(true), TIME_RAN_OUT(false), NO_VALID_TIME(false),
	NO_VALID_PROFILE_PARAMETER(false), NO_LICENSE(false);

	private final boolean activated;

	ValidationStatus(boolean activated) {
		this.activated = activated;
	}

	public boolean isActivated() {
		return activated;
	}
}
