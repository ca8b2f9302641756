/*
 * Pairs one module name with a list of its role names, filled only by the constructors.
 */
package com.lanbelor.user.dataobject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The authorization roles a user has in one module.
 */
public class PolicyModuleRoles implements Serializable {
	private static final long serialVersionUID = 1L;

	private String module;
	private List<String> roles = new ArrayList<String>();

	public PolicyModuleRoles(String module, String role) {
		this.module = module;
		roles.add(role);
	}

	public PolicyModuleRoles(String module, List roles) {
		this.module = module;
		for (Object role : roles) {
			// Each element is cast to String, so a list holding anything else throws
			// ClassCastException part-way through.
			this.roles.add((String) role);
		}
	}

	public String getModule() {
		return module;
	}

	public String[] getRoles() {
		// Returns a new array on each call, so changing it leaves the held list alone.
		return roles.toArray(new String[0]);
	}
}
