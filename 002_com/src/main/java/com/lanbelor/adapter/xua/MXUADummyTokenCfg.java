package com.lanbelor.adapter.xua;

/**
 * The user, organisation and role of the XUA token an adapter creates for its own requests,
 * given as "user|organisation|role"; none when the text is empty.
 */
public class MXUADummyTokenCfg {

	private final String user, organisation, role;

	MXUADummyTokenCfg(String user, String organisation, String role) {
		this.user = user;
		this.organisation = organisation;
		this.role = role;
	}

	public static MXUADummyTokenCfg createDummyTokenFromString(String s) {
		if (s == null || s.trim().length() == 0)
			return new MXUADummyTokenCfg(null, null, null);
		String[] parts = s.split("\\|", -1);
		return new MXUADummyTokenCfg(parts[0], parts.length > 1 ? parts[1] : null, parts.length > 2 ? parts[2] : null);
	}

	public boolean isShouldCreate() { return user != null; }
	public String getUser() { return user; }
	public String getOrganisation() { return organisation; }
	public String getRole() { return role; }
}
