package com.lanbelor.authentication.plugin.access;

import com.melvitro.cldtouser.SpiritUserClientDto;

/**
 * The user logged in to a session.
 */
public class LoggedInUser {

	private final SpiritUserClientDto user;

	public LoggedInUser(SpiritUserClientDto user) {
		this.user = user;
	}

	public SpiritUserClientDto getUser() {
		return user;
	}
}
