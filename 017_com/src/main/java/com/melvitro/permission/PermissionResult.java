/*
 * Serializable reply sent to the client, carrying either per-key permission flags or role
 * occupants depending on the constructor used, while the other field stays null.
 */
package com.melvitro.permission;

import java.io.Serializable;

public class PermissionResult implements Serializable{

	private static final long serialVersionUID = -2242906901160946652L;

	private String[] occupants = null;
	private boolean[] permissionResult = null;

	public PermissionResult(boolean[] permissionResult){
		this.permissionResult = permissionResult;
	}

	public boolean[] getPermissionResult() {
		return permissionResult;
	}

	public PermissionResult(String[] occupants){
		this.occupants = occupants;
	}

	public String[] getRoleOccupants(){
		return occupants;
	}
}
